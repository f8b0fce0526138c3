package xpages;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

/**
 * Vidéo dont seule la taille est lue, dans l'en-tête du fichier : le décodage des images
 * n'est pas disponible, il n'y a donc ni image ni redimensionnement.
 */
public abstract class AnimVideo implements ImAnim {

    /**
     * Both sizes stay -1 until open reads them, so the getters return -1 before that.
     */
    protected int largeur = -1;
    protected int hauteur = -1;

    public int getWidth() {
        return largeur;
    }

    public int getHeight() {
        return hauteur;
    }

    public int getImageCount() {
        return 0;
    }

    public Image getImage(int numImage) {
        return null;
    }

    public boolean rescaleImplemented() {
        return false;
    }

    public void rescale(File fichierSortie, int w, int h) throws IOException {
        throw new IOException("redimensionnement non disponible pour les vidéos");
    }

    /** Position de motif dans donnees à partir de debut, ou -1. */
    protected static int chercher(byte[] donnees, int debut, byte[] motif) {
        // The loop stops at the last start where motif still fits. An empty motif matches at
        // debut, and a debut past the end gives -1.
        for (int i = debut; i <= donnees.length - motif.length; i++) {
            int j = 0;
            while (j < motif.length && donnees[i + j] == motif[j])
                j++;
            if (j == motif.length)
                return i;
        }
        return -1;
    }

    /** Les premiers octets du fichier (au plus taille). */
    protected static byte[] debutFichier(File fichier, int taille) throws IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(fichier)) {
            // This returns fewer than taille bytes when the file is shorter, so callers must check
            // offsets against the length.
            return in.readNBytes(taille);
        }
    }
}
