/*
 * Reads a single still image with ImageIO and, when that throws, falls back to the AWT toolkit,
 * polling until the image's size is known or loading fails. The picture is exposed as a one-frame
 * ImAnim, and rescale resizes it with an area-averaging filter before writing it as JPEG.
 */
package xpages;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JPEGImage implements ImAnim
{
	Image img = null;
	
	public void open(File ficEntree) throws IOException
	{
		try {
			// ImageIO.read returns null rather than throwing when no reader recognises the file;
			// img then stays null, so the size methods give -1 and getImageCount gives 0.
			img = ImageIO.read(ficEntree);
		}
		catch(Exception exc) {
			System.err.println(exc.getClass().getName()+": "+exc.getMessage());
			img = Toolkit.getDefaultToolkit().getImage(ficEntree.getPath());
			try{
				// attente du chargement asynchrone de l'image
				while(img.getWidth(null)==-1 || img.getHeight(null)==-1) {
					// une image illisible ne sera jamais chargée
					if ((Toolkit.getDefaultToolkit().checkImage(img, -1, -1, null)
							& (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
						throw new IOException("Image illisible : " + ficEntree.getPath());
					}
					Thread.sleep(50);
				}
			}
			catch(InterruptedException exci) {
				throw new IOException("InterruptedException: "+exci.getMessage());
			}
		}
	}

  	public int getWidth() {
   	    if (img == null) {
   	        return -1;
   	    }
   		return img.getWidth(null);
    }

    public int getHeight() {
   	    if (img == null) {
   	        return -1;
   	    }
   		return img.getHeight(null);
    }

    public int getImageCount() {
   	    if (img == null) {
   	        return 0;
   	    }
	    return 1;
    }

    public Image getImage(int numImage)
    {
    	if (numImage!=0) {
    		return null;
    	}
    	return img;
    }
    
    public boolean rescaleImplemented() {
       return true;
    }
    public void rescale(File fichierSortie, int w, int h) throws IOException
    {
		// Needs open first; the output is written as JPEG whatever the destination's extension.
		BufferedImage sourceBIm =
			getScaledBufferedImage(img, w, h);

		ImageIO.write(
 			sourceBIm,
 			"JPEG",
 			fichierSortie);
    }

	public BufferedImage getScaledBufferedImage(Image im, int largeur, int hauteur)
	{
		// The filter produces the scaled image asynchronously; drawImage returns false until it is
		// fully available, in which case eo.attendre() is called and the image is drawn again.
		Image imScaled =
		    Toolkit.getDefaultToolkit().createImage(
			new FilteredImageSource(im.getSource(),
				new AreaAveragingScaleFilter(largeur, hauteur)));

		// TYPE_INT_RGB carries no alpha, matching JPEG output.
		BufferedImage sourceBIm = new BufferedImage(
			largeur,
			hauteur,
			BufferedImage.TYPE_INT_RGB);

		Graphics2D vInter = sourceBIm.createGraphics();
		WaitingObserver eo = new WaitingObserver();

		if (!vInter.drawImage(imScaled,0,0,eo)) {
			eo.attendre();
			vInter.drawImage(imScaled,0,0,null);
		}
		vInter.dispose();
		return sourceBIm;
	}


}
