/*
 * Picks the ImAnim implementation from the file name's extension, compared in lower case so .GIF
 * matches too; an unlisted extension yields null, and open must still be called on the result.
 */
package xpages;

import java.io.File;

public class ImAnimFactory {

	public static ImAnim create(File mediaFile) {
		ImAnim vImAnim = null;
		String lm = mediaFile.getName().toLowerCase();
		if (lm.endsWith(".png")) {
			vImAnim = new PNGImage();
		} else if (lm.endsWith(".jpeg") || lm.endsWith(".jpg")) {
			vImAnim = new JPEGImage();
		} else if (lm.endsWith(".gif")) {
			vImAnim = new GIFAnim();
		} else if (lm.endsWith(".mpeg") || lm.endsWith(".mpg")) {
			vImAnim = new MPEGAnim();
		} else if (lm.endsWith(".mp4")) {
			vImAnim = new MP4Anim();
		} else if (lm.endsWith(".ogg") || lm.endsWith(".ogv")) {
			vImAnim = new OggAnim();
		} else if (lm.endsWith(".webm")) {
			vImAnim = new WebMAnim();
		}

		return vImAnim;
	}

}
