package xpages;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Vidéo MP4 : taille lue dans l'en-tête de piste (boîte tkhd) de la première piste qui en a une.
 */
public class MP4Anim extends AnimVideo {

    public void open(File ficEntree) throws IOException {
        RandomAccessFile f = new RandomAccessFile(ficEntree, "r");
        try {
            if (!parcourir(f, 0, f.length()))
                throw new IOException("en-tête de piste MP4 introuvable");
        } finally {
            f.close();
        }
    }

    /** Parcourt les boîtes de debut à fin, en descendant dans moov et trak. */
    private boolean parcourir(RandomAccessFile f, long debut, long fin) throws IOException {
        // Each box starts with a 32-bit unsigned size that includes its header, followed by a
        // 4-character type.
        long pos = debut;
        while (pos + 8 <= fin) {
            f.seek(pos);
            long taille = f.readInt() & 0xFFFFFFFFL;
            byte[] t = new byte[4];
            f.readFully(t);
            String type = new String(t, "ISO-8859-1");
            long entete = 8;
            // A size of 1 means a 64-bit size follows, making the header 16 bytes. A size of 0
            // means the box runs to fin.
            if (taille == 1) {
                taille = f.readLong();
                entete = 16;
            } else if (taille == 0) {
                taille = fin - pos;
            }
            // A size below its header length would not move pos forward, so parsing stops instead
            // of looping.
            if (taille < entete)
                return false;
            // Only moov and trak are entered. A trak without a usable tkhd lets the search go on
            // with the next box.
            if ("moov".equals(type) || "trak".equals(type)) {
                if (parcourir(f, pos + entete, pos + taille))
                    return true;
            } else if ("tkhd".equals(type)) {
                // Version 1 uses 64-bit dates and duration, 32 bytes instead of 20.
                int version = f.read();
                // drapeaux, dates, numéro de piste, durée, puis réservé, couche, groupe, volume et matrice
                f.skipBytes(3 + (version == 1 ? 32 : 20) + 52);
                // Width and height are 16.16 fixed point, and the shift keeps the integer part.
                // For example, 0x01400000 gives 320.
                int w = f.readInt() >>> 16;
                int h = f.readInt() >>> 16;
                if (w > 0 && h > 0) {
                    largeur = w;
                    hauteur = h;
                    return true;
                }
            }
            pos += taille;
        }
        return false;
    }
}
