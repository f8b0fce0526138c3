/*
 * Remplaçant (stubs/) du moteur d'équations de l'éditeur, qui n'est pas disponible :
 * le texte de l'équation est dessiné tel quel, comme un symbole (Symbole), et enregistré en PNG.
 */
package garlatix;

import java.awt.image.BufferedImage;
import java.io.IOException;

class Equation {

    public static BufferedImage creerImage(String texte) {
        return Symbole.creerImage(texte);
    }

    public static void enregistrerImage(BufferedImage img, Object sortie) throws IOException {
        Symbole.enregistrerImage(img, sortie);
    }
}
