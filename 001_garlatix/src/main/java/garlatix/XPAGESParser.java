package garlatix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class XPAGESParser extends DefaultHandler {
    IndexXPAGES objetIndex;
    File toutlecours;
    String labelXPAGES;
    String nom;
    String titrepage;
    String contenu;
    StringBuffer texte;
    boolean dansTexte;

    public XPAGESParser(IndexXPAGES objetIndex, File toutlecours) {
        this.objetIndex = objetIndex;
        this.toutlecours = toutlecours;
    }

    public void parse()
        throws IOException, SAXException {
        XMLReader xr = XMLReaderFactory.createXMLReader();
        try {
            // External general entities are turned off where the parser supports it; a parser
            // without that feature is used unchanged.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (SAXException ex) {
            // fonctionnalité non prise en charge par ce parseur
        }
        xr.setContentHandler(this);
        // The reader fixes decoding to ISO-8859-1; an encoding declared in the file is not used,
        // since a character stream takes precedence.
        try (InputStreamReader lecteur = new InputStreamReader(new FileInputStream(toutlecours), "ISO-8859-1")) {
            xr.parse(new InputSource(lecteur));
        }
    }

    public void startDocument() {
    }

    public void endDocument() {
    }

    public void startElement(String uri,
        String name, String qName,
        Attributes atts) {
            // labelfichiers must be known before the first PAGE, since it goes into each page's
            // file name.
            if ("XPAGES".equals(name)) {
                labelXPAGES = atts.getValue("labelfichiers");
            } else if ("LABEL".equals(name)) {
                dansTexte=true;
                texte=null; // label de la section de tout le cours
            } else if ("PAGE".equals(name)) {
                // Ajout de la page
                nom = "site/pages_"+labelXPAGES
                    +"/"+atts.getValue("label")+".html";
                titrepage = atts.getValue("titre");
                dansTexte=true;
                contenu=null;
                texte=null;
            } else if (dansTexte && atts.getValue("titre")!=null) {
                // Incluera ce titre dans le texte indexé.
                if (texte==null) {
                    texte=new StringBuffer();
                } else {
                    texte.append(' ');
                }
                texte.append(atts.getValue("titre"));
            } else if (dansTexte && atts.getValue("mot")!=null) {
                // Incluera ce mot dans le texte indexé.
                if (texte==null) {
                    texte=new StringBuffer();
                } else {
                    texte.append(' ');
                }
                texte.append(atts.getValue("mot"));
            }else if ("COMMENTAIRE".equals(name)
                || "SOLUTION".equals(name)
                || "EQUATION".equals(name)
                || "EQUATEX".equals(name)) {
                    // Ne tient pas compte du texte de ces cellules.
                    dansTexte=false;
            }
    }

    public void endElement(String uri,
        String name, String qName) {
            if ("LABEL".equals(name)) {
                // The LABEL text is used only when labelfichiers is missing or empty.
                if ((labelXPAGES==null || "".equals(labelXPAGES)) && texte!=null) {
                    // Si le label du document du tout le cours
                    // n'est pas déjà présent, il utilisera
                    // le texte de LABEL comme label.
                    labelXPAGES=new String(texte);
                }
                dansTexte=false;
            } else if ("PAGE".equals(name)) {
                // Ajout du document à l'index de Lucene
                if (texte!=null) {
                    // A page with no text is indexed with null contents.
                    contenu=new String(texte);
                }
                objetIndex.ajouterDocument(nom,titrepage,contenu);
                dansTexte=false;
            } else if ("COMMENTAIRE".equals(name)
                || "SOLUTION".equals(name)
                || "EQUATION".equals(name)
                || "EQUATEX".equals(name)) {
                    // Reprend la prise en compte du texte après ces cellules.
                    dansTexte=true;
            }
    }

    public void characters(char[] ch, int start, int length) {
        // Each chunk is joined to the previous text with a space.
        if (dansTexte) {
            if (texte==null) {
                texte=new StringBuffer();
            } else {
                texte.append(' ');
            }
            texte.append(ch, start, length);
        }
    }
}
