package xpages.gif;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Décodeur GIF d'animated-gif-lib, avec les informations par image dont GIFAnim a besoin
 * et, en mode indexation, les images telles que le fichier les contient : à la taille
 * de l'écran logique, indexées (IndexColorModel, index transparent conservé), sans composition.
 */
public class GifDecoder extends com.madgag.gif.fmsware.GifDecoder {

    /**
     * Read in setPixels for each frame, so it only affects frames decoded after it is set.
     */
    private boolean indexation = false;
    /**
     * One entry per decoded frame, in frame order, filled in both modes; getTransparency and
     * getDispose index them from 0.
     */
    private ArrayList<Boolean> transparences = new ArrayList<Boolean>();
    private ArrayList<Integer> disposes = new ArrayList<Integer>();

    public void setIndexation(boolean indexation) {
        this.indexation = indexation;
    }

    public int[] getGct() {
        return gct;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getBgIndex() {
        return bgIndex;
    }

    public int getTransIndex() {
        return transIndex;
    }

    public boolean getTransparency(int numImage) {
        return transparences.get(numImage);
    }

    public int getDispose(int numImage) {
        return disposes.get(numImage);
    }

    @Override
    protected void setPixels() {
        transparences.add(transparency);
        disposes.add(dispose);
        if (!indexation) {
            super.setPixels();
            return;
        }
        // Each act entry is 0xRRGGBB and the byte casts keep the low 8 bits, so 0x336699 gives
        // 0x33, 0x66, 0x99.
        byte[] r = new byte[act.length];
        byte[] v = new byte[act.length];
        byte[] b = new byte[act.length];
        for (int i = 0; i < act.length; i++) {
            r[i] = (byte) (act[i] >> 16);
            v[i] = (byte) (act[i] >> 8);
            b[i] = (byte) act[i];
        }
        // With transparency, transIndex becomes the transparent entry of the model while the
        // pixels keep that index.
        IndexColorModel palette = transparency ? new IndexColorModel(8, act.length, r, v, b, transIndex)
                                               : new IndexColorModel(8, act.length, r, v, b);
        // Logical screen size, not frame size; the frame is placed at (ix, iy).
        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, palette);
        byte[] dest = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        // hors du rectangle de l'image : transparent, sinon couleur de fond
        Arrays.fill(dest, (byte) (transparency ? transIndex : bgIndex));
        // lignes entrelacées : passes de 8 en 8 depuis 0, de 8 en 8 depuis 4, de 4 en 4 depuis 2, de 2 en 2 depuis 1
        int passe = 1;
        int pas = 8;
        int iligne = 0;
        // Source rows are read in file order (i * iw); with interlace and ih = 20 they land on
        // rows 0, 8, 16, then 4, 12, then 2, 6, ..., 18, then 1, 3, ..., 19.
        for (int i = 0; i < ih; i++) {
            int ligne = i;
            if (interlace) {
                if (iligne >= ih) {
                    passe++;
                    iligne = (passe == 2 ? 4 : (passe == 3 ? 2 : 1));
                    pas = (passe == 2 ? 8 : (passe == 3 ? 4 : 2));
                }
                ligne = iligne;
                iligne += pas;
            }
            ligne += iy;
            // Rows past the bottom are dropped and each row is clipped at the right edge; longueur
            // is 0 or less when ix >= width.
            if (ligne < height) {
                int longueur = Math.min(iw, width - ix);
                if (longueur > 0)
                    System.arraycopy(pixels, i * iw, dest, ligne * width + ix, longueur);
            }
        }
    }
}
