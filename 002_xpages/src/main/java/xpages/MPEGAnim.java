package xpages;

import java.io.File;
import java.io.IOException;

/**
 * Vidéo MPEG-1/2 : taille lue dans l'en-tête de séquence (00 00 01 B3).
 */
public class MPEGAnim extends AnimVideo {

    public void open(File ficEntree) throws IOException {
        // Only the first 1 MiB is searched.
        byte[] d = debutFichier(ficEntree, 1 << 20);
        int i = chercher(d, 0, new byte[] { 0, 0, 1, (byte) 0xB3 });
        // Seven bytes are needed, four for the start code and three for the sizes.
        if (i == -1 || i + 7 > d.length)
            throw new IOException("en-tête de séquence MPEG introuvable");
        // 12 bits de largeur puis 12 bits de hauteur
        largeur = ((d[i + 4] & 0xFF) << 4) | ((d[i + 5] & 0xF0) >> 4);
        // Example: bytes 14 00 F0 after the start code give a width of 320 and a height of 240.
        hauteur = ((d[i + 5] & 0x0F) << 8) | (d[i + 6] & 0xFF);
    }
}
