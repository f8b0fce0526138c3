/*
 * Rescales by drawing the inherited img onto an ARGB buffer with bilinear interpolation, then
 * writes that buffer as PNG so the alpha channel is kept.
 */
package xpages;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Image PNG : comme JPEGImage, mais la copie redimensionnée est écrite en PNG avec sa transparence.
 */
public class PNGImage extends JPEGImage {

    @Override
    public void rescale(File fichierSortie, int w, int h) throws IOException {
        BufferedImage sortie = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sortie.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        WaitingObserver eo = new WaitingObserver();
        // drawImage returns false while img is still loading; the observer then blocks until
        // loading ends, and the second draw paints the complete image.
        if (!g.drawImage(img, 0, 0, w, h, eo)) {
            eo.attendre();
            g.drawImage(img, 0, 0, w, h, null);
        }
        g.dispose();
        ImageIO.write(sortie, "PNG", fichierSortie);
    }
}
