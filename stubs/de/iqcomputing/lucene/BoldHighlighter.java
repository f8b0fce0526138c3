/*
 * Remplaçant (stubs/) du surligneur de la bibliothèque d'outils Lucene :
 * met les termes trouvés entre <b> et </b>, par le formateur de lucene-highlighter.
 */
package de.iqcomputing.lucene;

import org.apache.lucene.search.highlight.SimpleHTMLFormatter;

public class BoldHighlighter extends SimpleHTMLFormatter {

    public BoldHighlighter() {
        super("<b>", "</b>");
    }
}
