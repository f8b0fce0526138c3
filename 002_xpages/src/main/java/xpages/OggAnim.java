package xpages;

import java.io.File;
import java.io.IOException;

/**
 * Vidéo Ogg Theora : taille de l'image lue dans l'en-tête d'identification (0x80 "theora").
 */
public class OggAnim extends AnimVideo {

    public void open(File ficEntree) throws IOException {
        byte[] d = debutFichier(ficEntree, 1 << 16);
        int i = chercher(d, 0, new byte[] { (byte) 0x80, 't', 'h', 'e', 'o', 'r', 'a' });
        // Offsets count from the 7-byte signature, so 7 + 3 + 4 = 14 for PICW. Twenty bytes reach
        // the last byte of PICH.
        if (i == -1 || i + 20 > d.length)
            throw new IOException("en-tête Theora introuvable");
        // après la version (3 octets) et la taille en macroblocs (2 x 16 bits) : PICW et PICH sur 24 bits
        largeur = ((d[i + 14] & 0xFF) << 16) | ((d[i + 15] & 0xFF) << 8) | (d[i + 16] & 0xFF);
        hauteur = ((d[i + 17] & 0xFF) << 16) | ((d[i + 18] & 0xFF) << 8) | (d[i + 19] & 0xFF);
    }
}
