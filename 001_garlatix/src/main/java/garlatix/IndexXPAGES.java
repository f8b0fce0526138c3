package garlatix;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.xml.sax.SAXException;

/**
 * Création de l'index Lucene des pages du cours, à partir du fichier de tout le cours
 * lu par XPAGESParser : un document par page (champs fichier, title et contents).
 */
public class IndexXPAGES {

    private String dossierIndex;
    private File toutLeCours;
    private IndexWriter writer;

    public IndexXPAGES(String dossierIndex, File toutLeCours) {
        this.dossierIndex = dossierIndex;
        this.toutLeCours = toutLeCours;
    }

    /** Crée un nouvel index dans le dossier, avec l'analyseur de Recherche. */
    public void indexation() throws IOException, SAXException {
        // The third argument, true, creates a new index and replaces any existing one in the
        // folder. Stop words are the whitespace-separated words of the stop_words message.
        writer = new IndexWriter(dossierIndex, new StandardAnalyzer(Strings.get("stop_words").split("\\s")), true);
        try {
            new XPAGESParser(this, toutLeCours).parse();
            // optimize runs only after every page has been added. close is in finally, so a failed
            // parse still releases the index.
            writer.optimize();
        } finally {
            writer.close();
        }
    }

    /** Ajoute une page à l'index (contenu null si la page n'a pas de texte). */
    public void ajouterDocument(String nom, String titre, String contenu) {
        Document doc = new Document();
        // The file name is not tokenized, so it is stored and matched as a whole.
        doc.add(new Field("fichier", nom, Field.Store.YES, Field.Index.UN_TOKENIZED));
        if (titre != null)
            doc.add(new Field("title", titre, Field.Store.YES, Field.Index.TOKENIZED));
        if (contenu != null)
            doc.add(new Field("contents", contenu, Field.Store.YES, Field.Index.TOKENIZED));
        try {
            writer.addDocument(doc);
        } catch (IOException ex) {
            // The parser's callback cannot throw IOException, so the failure is rethrown
            // unchecked. It aborts the parse, and indexation's finally still closes the writer.
            throw new RuntimeException("IndexXPAGES: " + ex.getMessage(), ex);
        }
    }
}
