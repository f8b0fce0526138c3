/*
 * Remplaçant (stubs/) des outils Lucene : rend le texte entier avec les termes de la requête
 * surlignés, en passant la main à lucene-highlighter.
 */
package de.iqcomputing.lucene;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.NullFragmenter;
import org.apache.lucene.search.highlight.QueryScorer;

public class LuceneTools {

    public static String highlightTerms(String texte, Formatter surligneur, Query requete, Analyzer analyseur)
        throws IOException {
        Highlighter highlighter = new Highlighter(surligneur, new QueryScorer(requete));
        highlighter.setTextFragmenter(new NullFragmenter());
        String resultat = highlighter.getBestFragment(analyseur.tokenStream("contents", new StringReader(texte)), texte);
        return (resultat != null ? resultat : texte);
    }
}
