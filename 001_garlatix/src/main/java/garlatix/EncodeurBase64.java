package garlatix;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Base64;

/**
 * Encodage en base64 des octets écrits, en lignes de 76 caractères terminées par finDeLigne.
 */
public class EncodeurBase64 {

    /** 57 octets donnent une ligne de 76 caractères */
    private static final int OCTETS_PAR_LIGNE = 57;

    /**
     * Only a line's worth of bytes is buffered: nb stays between 0 and 57, and a full buffer is
     * written at once.
     */
    private Writer sortie;
    private String finDeLigne = "\n";
    private byte[] ligne = new byte[OCTETS_PAR_LIGNE];
    private int nb = 0;

    public EncodeurBase64(Writer sortie) {
        this.sortie = sortie;
    }

    public void setFinDeLigne(String finDeLigne) {
        this.finDeLigne = finDeLigne;
    }

    public void write(byte[] b, int debut, int longueur) throws IOException {
        for (int i = debut; i < debut + longueur; i++) {
            ligne[nb++] = b[i];
            // 57 is a multiple of 3, so every full line encodes without padding to exactly 57 / 3
            // × 4 = 76 characters.
            if (nb == OCTETS_PAR_LIGNE)
                ecrireLigne();
        }
    }

    /** Écrit la dernière ligne, incomplète. */
    public void fin() throws IOException {
        // With nothing pending, no empty line is written.
        if (nb > 0)
            ecrireLigne();
        sortie.flush();
    }

    private void ecrireLigne() throws IOException {
        // Only the last line, written by fin(), can be shorter than 76 characters and end in '='
        // padding.
        sortie.write(Base64.getEncoder().encodeToString(Arrays.copyOf(ligne, nb)) + finDeLigne);
        nb = 0;
    }
}
