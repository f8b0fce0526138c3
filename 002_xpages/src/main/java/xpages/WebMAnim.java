/*
 * Reads the width and height of a WebM file without decoding frames. parcourir walks EBML
 * elements, recursing into the four containers on the path to the video settings and reading the
 * two pixel-size elements as big-endian integers. It stops once both sizes are known. open throws
 * when either size is still missing or zero.
 */
package xpages;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Vidéo WebM : taille lue dans les éléments EBML PixelWidth et PixelHeight
 * (Segment, Tracks, TrackEntry, Video).
 */
public class WebMAnim extends AnimVideo {

    /**
     * IDs are kept with their length marker bits, as lireVint returns them when estTaille is
     * false; for example, the one-byte ID 0xB0 is compared as 0xB0.
     */
    private static final long SEGMENT = 0x18538067L, TRACKS = 0x1654AE6BL, TRACK_ENTRY = 0xAE, VIDEO = 0xE0;
    private static final long PIXEL_WIDTH = 0xB0, PIXEL_HEIGHT = 0xBA;

    public void open(File ficEntree) throws IOException {
        RandomAccessFile f = new RandomAccessFile(ficEntree, "r");
        try {
            parcourir(f, 0, f.length());
        } finally {
            f.close();
        }
        if (largeur <= 0 || hauteur <= 0)
            throw new IOException("taille de la vidéo WebM introuvable");
    }

    private void parcourir(RandomAccessFile f, long debut, long fin) throws IOException {
        long pos = debut;
        // Stops scanning a level as soon as both sizes are set, which also ends the enclosing
        // loops.
        while (pos < fin && (largeur <= 0 || hauteur <= 0)) {
            f.seek(pos);
            long id = lireVint(f, false);
            long taille = lireVint(f, true);
            long donnees = f.getFilePointer();
            // An unknown size (-1) or one reaching past the parent is clipped to the parent's end,
            // so a live-stream Segment is still searched to the end of the file.
            long finElement = (taille < 0 || donnees + taille > fin) ? fin : donnees + taille;
            if (id == SEGMENT || id == TRACKS || id == TRACK_ENTRY || id == VIDEO) {
                parcourir(f, donnees, finElement);
            } else if (id == PIXEL_WIDTH || id == PIXEL_HEIGHT) {
                long valeur = 0;
                for (long i = 0; i < taille; i++)
                    valeur = (valeur << 8) | f.read();
                if (id == PIXEL_WIDTH)
                    largeur = (int) valeur;
                else
                    hauteur = (int) valeur;
            }
            pos = finElement;
        }
    }

    /** Entier de longueur variable EBML ; pour une taille, sans le bit de longueur (-1 si inconnue). */
    private static long lireVint(RandomAccessFile f, boolean estTaille) throws IOException {
        int premier = f.read();
        // A first byte of 0 has no length marker within 8 bits, and -1 means end of file; both are
        // rejected.
        if (premier <= 0)
            throw new IOException("élément EBML incorrect");
        // For a byte held in an int, the leading zeros are 24 plus the zeros before the marker
        // bit, so subtracting 23 gives the length; for 0x1A, 27 - 23 = 4 bytes, and for 0x80, 24 -
        // 23 = 1.
        int longueur = Integer.numberOfLeadingZeros(premier) - 23;
        // The mask 0xFF >> longueur clears the marker for sizes; for a length of 1 the mask is
        // 0x7F.
        long valeur = estTaille ? premier & (0xFF >> longueur) : premier;
        // A size whose value bits are all ones means unknown; every later byte must also be 0xFF
        // for this to hold.
        boolean inconnue = valeur == (0xFF >> longueur);
        for (int i = 1; i < longueur; i++) {
            int b = f.read();
            valeur = (valeur << 8) | b;
            inconnue = inconnue && b == 0xFF;
        }
        return (estTaille && inconnue) ? -1 : valeur;
    }
}
