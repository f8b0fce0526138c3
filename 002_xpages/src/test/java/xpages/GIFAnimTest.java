/*
 * Builds a three-frame GIF in a temporary folder with the encoder, then reads back what GIFAnim
 * produces. One check runs the command-line entry point, rescales the animation and confirms that
 * the frame count, size, loop count, delay and colours all survive. The other opens the file
 * directly and confirms that frame indices start at zero.
 */
package xpages;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xpages.fmsware.AnimatedGifEncoder;
import xpages.gif.GifDecoder;

class GIFAnimTest {

    /**
     * Palette indices 0, 1 and 2 hold these colours, and frame i is filled with index i, so every
     * pixel of frame i should read back as COULEURS[i].
     */
    static final int[] COULEURS = { 0xFF0000, 0x00FF00, 0x0000FF };

    /** GIF de trois images 20x20 (rouge, vert, bleu) sur une palette globale, répété sans fin. */
    static File creerGif(File fichier) {
        // The palette has 256 entries, and the global table holds three bytes per entry (256 × 3 =
        // 768); entries past index 2 stay black.
        byte[] r = new byte[256], v = new byte[256], b = new byte[256], gct = new byte[768];
        for (int i = 0; i < 3; i++) {
            r[i] = gct[3 * i] = (byte) (COULEURS[i] >> 16);
            v[i] = gct[3 * i + 1] = (byte) (COULEURS[i] >> 8);
            b[i] = gct[3 * i + 2] = (byte) COULEURS[i];
        }
        IndexColorModel palette = new IndexColorModel(8, 256, r, v, b);
        AnimatedGifEncoder enc = new AnimatedGifEncoder();
        enc.start(fichier.getPath());
        enc.setRepeat(0);
        enc.setDelay(100);
        enc.setGct(gct);
        for (int i = 0; i < 3; i++) {
            BufferedImage im = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_INDEXED, palette);
            byte[] pixels = new byte[400];
            Arrays.fill(pixels, (byte) i);
            im.getRaster().setDataElements(0, 0, 20, 20, pixels);
            enc.addFrame(im, new int[] { 0, 0, 20, 20 });
        }
        enc.finish();
        return fichier;
    }

    @Test
    void redimensionneUneAnimationParLaCommande(@TempDir Path dossier) {
        File source = creerGif(dossier.resolve("source.gif").toFile());
        File sortie = dossier.resolve("sortie.gif").toFile();
        // The arguments are the source, the target, a new width of 10 and a new height of 8.
        GIFAnim.main(new String[] { source.getPath(), sortie.getPath(), "10", "8" });

        GifDecoder dec = new GifDecoder();
        assertEquals(0, dec.read(sortie.getPath()));
        assertEquals(3, dec.getFrameCount());
        assertEquals(10, dec.getFrameSize().width);
        assertEquals(8, dec.getFrameSize().height);
        assertEquals(0, dec.getLoopCount());
        assertEquals(100, dec.getDelay(2));
        for (int i = 0; i < 3; i++)
            assertEquals(COULEURS[i], dec.getFrame(i).getRGB(5, 4) & 0xFFFFFF);
    }

    @Test
    void lesImagesSontComptéesDepuisZero(@TempDir Path dossier) throws Exception {
        GIFAnim ga = new GIFAnim();
        ga.open(creerGif(dossier.resolve("a.gif").toFile()));
        assertEquals(3, ga.getImageCount());
        assertEquals(20, ga.getWidth());
        assertEquals(COULEURS[0], ((BufferedImage) ga.getImage(0)).getRGB(3, 3) & 0xFFFFFF);
        assertEquals(COULEURS[2], ((BufferedImage) ga.getImage(2)).getRGB(3, 3) & 0xFFFFFF);
        // Index 3 is one past the last frame, and it gives null rather than an exception.
        assertNull(ga.getImage(3));
    }
}
