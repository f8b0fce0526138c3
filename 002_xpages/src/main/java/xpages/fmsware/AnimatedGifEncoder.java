/*
 * Extends the animated-gif-lib encoder so that frames which already hold palette indices are
 * written as is. setGct and setTransparentIndex store a global table and a transparent index that
 * later frames reuse. addFrame with a rectangle places one frame at that position. The overrides
 * hook into the parent's per-frame steps. getImagePixels copies indices and picks the table,
 * analyzePixels skips quantization, and the last three overrides write the descriptor, palette and
 * pixels for the rectangle.
 */
package xpages.fmsware;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;

/**
 * Encodeur GIF animé d'animated-gif-lib, qui écrit de plus une table de couleurs globale
 * donnée, un index transparent donné, et chaque image indexée à la place de son rectangle,
 * sans requantification.
 */
public class AnimatedGifEncoder extends com.madgag.gif.fmsware.AnimatedGifEncoder {

    /** table globale (r, v, b), null si aucune n'est donnée */
    private byte[] gctDonnee = null;
    /**
     * -1 means none given, so the index computed by the parent is kept.
     */
    private int indexTransparentDonne = -1;
    /** x, y, largeur, hauteur de l'image en cours, null pour l'écran entier */
    private int[] rectangle = null;
    /**
     * Set for each frame in getImagePixels and read in analyzePixels, so these two must run in
     * that order, as the parent calls them.
     */
    private boolean indexee = false;

    public void setGct(byte[] gct) {
        gctDonnee = gct;
    }

    public void setTransparentIndex(int index) {
        indexTransparentDonne = index;
    }

    /**
     * The finally block clears the rectangle even on failure, so a later plain addFrame is written
     * at full screen size.
     */
    public boolean addFrame(BufferedImage im, int[] rectangle) {
        this.rectangle = rectangle;
        try {
            return addFrame(im);
        } finally {
            this.rectangle = null;
        }
    }

    @Override
    protected void getImagePixels() {
        indexee = image.getColorModel() instanceof IndexColorModel;
        if (!indexee) {
            super.getImagePixels();
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // An indexed raster has one band, so this gives one palette index per pixel; casting to
        // byte keeps indices 0 to 255.
        int[] indices = image.getRaster().getPixels(0, 0, w, h, (int[]) null);
        indexedPixels = new byte[indices.length];
        for (int i = 0; i < indices.length; i++)
            indexedPixels[i] = (byte) indices[i];
        if (gctDonnee != null) {
            // The given table is used as is for every indexed frame, whatever the frame's own
            // palette holds.
            colorTab = gctDonnee;
        } else {
            IndexColorModel palette = (IndexColorModel) image.getColorModel();
            colorTab = new byte[3 * palette.getMapSize()];
            for (int i = 0; i < palette.getMapSize(); i++) {
                colorTab[3 * i] = (byte) palette.getRed(i);
                colorTab[3 * i + 1] = (byte) palette.getGreen(i);
                colorTab[3 * i + 2] = (byte) palette.getBlue(i);
            }
        }
    }

    @Override
    protected void analyzePixels() {
        if (!indexee) {
            super.analyzePixels();
        } else {
            colorDepth = 8;
            // A GIF size field of 7 means 2^(7+1) = 256 table entries, matching the 8-bit depth.
            palSize = 7;
        }
        if (indexTransparentDonne != -1)
            transIndex = indexTransparentDonne;
    }

    @Override
    protected void writeImageDesc() throws IOException {
        if (rectangle == null && gctDonnee == null) {
            super.writeImageDesc();
            return;
        }
        // 0x2c is the GIF image separator that starts an image descriptor.
        out.write(0x2c);
        writeShort(rectangle != null ? rectangle[0] : 0);
        writeShort(rectangle != null ? rectangle[1] : 0);
        writeShort(rectangle != null ? rectangle[2] : width);
        writeShort(rectangle != null ? rectangle[3] : height);
        // avec une table globale donnée, pas de table locale
        out.write((firstFrame || gctDonnee != null) ? 0 : 0x80 | palSize);
    }

    @Override
    protected void writePalette() throws IOException {
        // With a given table, only the first frame writes a palette, which the parent writes as
        // the global table.
        if (firstFrame || gctDonnee == null)
            super.writePalette();
    }

    @Override
    protected void writePixels() throws IOException {
        if (rectangle == null) {
            super.writePixels();
            return;
        }
        // The screen size is saved and restored, so only this frame's pixel data uses the
        // rectangle size; the image must already have that size.
        int largeur = width;
        int hauteur = height;
        width = rectangle[2];
        height = rectangle[3];
        try {
            super.writePixels();
        } finally {
            width = largeur;
            height = hauteur;
        }
    }
}
