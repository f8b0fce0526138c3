/*
 * Remplaçant (stubs/) de la classe de l'éditeur qui fournit la police STIX embarquée :
 * la police logique Serif, de taille 15, dessine les symboles Unicode.
 */
package jaxe.elements;

import java.awt.Font;

public class JESymbole2 {

    public static Font getSTIXFont() {
        return new Font(Font.SERIF, Font.PLAIN, 15);
    }
}
