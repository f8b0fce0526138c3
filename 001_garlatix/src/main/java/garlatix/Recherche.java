package garlatix;

import de.iqcomputing.lucene.BoldHighlighter;
import de.iqcomputing.lucene.LuceneTools;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

import garlatix.base.User;

/**
 * Servlet de recherche par Lucene.
 */
public class Recherche extends HttpServlet {
    
    /**
     * Chemin vers la racine du site web pour les étudiants.
     */
    String cheminSiteEtudiants;
    
    /**
     * Chemin vers la racine du site web pour les tuteurs.
     */
    String cheminSiteTuteurs;
    
    /**
     * Chemin vers l'index Lucene.
     */
    String indexLucene;
    
    /**
     * Initialisation de la servlet.
     * Les chemins sont lus dans le fichier de propriétés ServletProperties.
     * @param config Données de configuration fournies par le serveur de Servlets.
     * @throws ServletException
     */
    public void init(ServletConfig config) throws ServletException {
        // Properties are read once here; if loading fails, only a log line is written and the
        // three paths stay null for every later request.
        super.init(config);

        // Récupération des propriétés dans ServletProperties
        Properties props = new Properties();
        // The resource is looked up next to this class, in the garlatix package, and read as
        // UTF-8.
        try (InputStreamReader lecteur = new InputStreamReader(getClass().getResourceAsStream("ServletProperties"), "UTF-8")) {
            props.load(lecteur);
            
            cheminSiteEtudiants = props.getProperty("cheminSiteEtudiants");
            cheminSiteTuteurs = props.getProperty("cheminSiteTuteurs");
            indexLucene = props.getProperty("indexLucene");
            
        } catch (IOException ex) {
            log(Strings.get("erreur_proprietes")+" "+ex.getMessage());
        }
    }
    
// Traitement des demandes GET (accès aux données).
////////////////////////////////////////////////////

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
        // false: a missing session is reported as expired instead of creating a new, empty one.
        HttpSession session = req.getSession(false);
        User user;

        // Vérification que les informations de session sont valides
        if (session == null) {
            log("Recherche.doGet: "+Strings.get("erreur_pas_de_session")+" "+req.getRequestURL());
            envoyerErreur(resp, Strings.get("session_expiree"));
            return;
        }
        user = (User)session.getAttribute("user");
        if (user == null) {
            log("Recherche.doGet: "+Strings.get("erreur_user_null")+" "+req.getRequestURL());
            envoyerErreur(resp, Strings.get("erreur_donnees_session"));
            return;
        }

        // Without requete the blank search form is shown; debut and maxres are only read for a
        // real search.
        String requete = req.getParameter("requete");
        String sdebut = req.getParameter("debut");
        String smaxres = req.getParameter("maxres");

        int debut, maxres;

        if (requete==null) {
            afficherPageRecherche(resp);
            return;
        }
        if (sdebut==null) {
            // debut is a 0-based hit index; negative values are clamped to 0, so a "previous" link
            // that goes below 0 lands on the first page.
            debut = 0;
        } else {
            try {
                debut = Integer.parseInt(sdebut);
                if (debut<0) debut = 0;
            } catch (NumberFormatException ex) {
                envoyerErreur(resp, Strings.get("erreur_debut"));
                return;
            }
        }
        if (smaxres==null) {
            // 50 matches the default value put in the form's maxres field.
            maxres = 50;
        } else {
            try {
                maxres = Integer.parseInt(smaxres);
                // At least one result per page, so paging always moves forward.
                if (maxres<1) maxres = 1;
            } catch (NumberFormatException ex) {
                envoyerErreur(resp, Strings.get("erreur_res_page_entier"));
                return;
            }
        }

        afficherResultats(resp, requete, debut, maxres, user);
    }
    
// Affichage de la page de formulaire de recherche.
///////////////////////////////////////////////////

    /**
     * Affichage de la page de recherche.
     * @param resp Réponse générée, qui contient la page de recherche en html.
     */
    public void afficherPageRecherche(HttpServletResponse resp) {
        try {
            resp.setContentType( "text/html; charset=UTF-8" );
            PrintWriter pw = resp.getWriter();

            afficherEntete(pw);
            
            pw.println("<div align=\"center\">");
            pw.println("<form name=\"recherche\" action=\"Recherche\" method=\"get\">");
            pw.println("<p>");
            pw.println("<input name=\"requete\" size=\"44\">");
            pw.println("</p>");
            pw.println("<p>");
            pw.println("<input name=\"maxres\" size=\"4\" value=\"50\">&nbsp;"+Strings.get("resultats_par_page")+"&nbsp;");
            pw.println("<input type=\"submit\" value=\""+Strings.get("rechercher")+"\">");
            pw.println("</p>");
            pw.println("</form>");
            pw.println("</div>");
            
            afficherPiedDePage(pw);
            
            pw.flush();
        }
        catch(IOException ex) {
            log("afficherPageRecherche: IOException:"+ex.getMessage());
        }
    }
    
// Affichage des résultats de la recherche.
///////////////////////////////////////////

    /**
     * Affichage des résultats de la recherche dans une page en format HTML.
     * @param resp Réponse générée, qui contient la page en html des résultats.
     * @param requete Identifie l'objet recherché.
     * @param debut Numéro du premier résultat (0 correspond au premier résultat) qui sera affiché.
     * @param maxres nombre de résultats maximum à afficher dans la page des résultats.
     * @param user Utilisateur ayant demandé la recherche.
     */
    public void afficherResultats(HttpServletResponse resp, String requete, int debut, int maxres, User user) {
        IndexSearcher searcher=null;
        try {
            resp.setContentType( "text/html; charset=UTF-8" );
            PrintWriter pw = resp.getWriter();
            
            boolean error = false;
            Query query=null;
            Hits hits=null;
            int nbres=0;
            Analyzer analyseur=null;
            
            try {
                // The index is opened before any HTML is written, so a failure can still be
                // answered with the error page alone.
                // Opened from the path, the searcher owns its reader and closes it with itself.
                searcher = new IndexSearcher(indexLucene);
            } catch (IOException e) {
                log("Recherche.afficherResultats: "+Strings.get("erreur_ouverture_index")+" "+e.getMessage());
                envoyerErreur(resp, Strings.get("erreur_interne_recherche"));
                return;
            }
            
            afficherEntete(pw);
            
            // The stop-word list is one localized string split on whitespace; the same analyser is
            // reused for highlighting so highlighted terms match query terms.
            analyseur = new StandardAnalyzer(Strings.get("stop_words").split("\\s"));
            try {
                // Terms without an explicit field are searched in "contents", the field also used
                // for the excerpt.
                query = QueryParser.parse(requete, "contents", analyseur);
            } catch (ParseException e) {
                pw.println("<p>"+Strings.get("erreur_analyse_requete")+entites(e.getMessage())+"</p>");
                error = true;
            }

            pw.println("<form name=\"recherche\" action=\"Recherche\" method=\"get\">");
            // maxres travels as a hidden field so a new search keeps the page size; requete is
            // escaped because it is echoed inside an attribute.
            pw.println(
                "<p><input name=\"maxres\" type=\"hidden\" value=\""+maxres+"\">"+
                "<input name=\"requete\" size=\"44\" value=\""+entites(requete)+"\"> "+
                "<input type=\"submit\" value=\""+Strings.get("rechercher")+"\"></p>");
            pw.println("</form>");

            if (!error && searcher!=null) {
                // nbres defaults to a full page and is reduced below when fewer hits remain.
                nbres = maxres;
                hits = searcher.search(query);
                if (hits.length() == 0) {
                    pw.println("<p>"+Strings.get("rien_trouve")+"</p>");
                    error = true;
                }
            }

            if (!error && searcher!=null) {
                pw.println("<table>");
                pw.println("<tr>");
                pw.println("<th>"+Strings.get("document")+"</th>");
                pw.println("<th>"+Strings.get("extrait")+"</th>");
                pw.println("</tr>");
                // Limite le nombre de résultats au nombre réel trouvé
                if (debut+maxres > hits.length()) {
                    // With 120 hits, debut 100 and maxres 50, nbres becomes 20 and rows 100 to 119
                    // are shown. A debut past the last hit gives a negative nbres and no rows.
                    nbres = hits.length() - debut; 
                }
                // Affichage de chaque document dans le tableau des résultats
                for (int i = debut; i < nbres+debut; i++) {
                    pw.println("<tr>");
                    Document doc = hits.doc(i);
                    String titredoc = doc.get("title");
                    
                    // Construit le lien vers le site web.
                    String cheminSite;
                    // Students get links into the student site; every other fonction gets the
                    // tutor site.
                    if ("étudiant".equals(user.fonction)) {
                        cheminSite = cheminSiteEtudiants;
                    } else {
                        cheminSite = cheminSiteTuteurs;
                    }
                    String fichier = doc.get("fichier");
                    // The first path segment is dropped: "site/pages_x/a.html" becomes cheminSite
                    // + "pages_x/a.html". Without a '/', indexOf gives -1 and the whole name is
                    // kept.
                    String url = cheminSite+fichier.substring(fichier.indexOf('/')+1);
                    
                    if (titredoc == null ||
                        titredoc.equals("")) {
                            // Documents with no title are listed under their URL.
                            titredoc = url;
                    }
                    // Extrait avec les termes recherchés en gras
                    String contents = doc.get("contents");
                    String resume;
                    if (contents == null) {
                        // "?" stands in for documents stored without a contents field.
                        resume = "?";
                    } else {
                        resume = LuceneTools.highlightTerms(contents,
                            new BoldHighlighter(),
                            query,
                            analyseur);
                    }
                    
                    int ntab;
                    // The integer and floating halves are equal only when i-debut is even: for 3,
                    // 1 differs from 1.5, giving t2. Rows alternate t1, t2 from the first row of
                    // each page.
                    if (((i-debut)/2)==((i-debut)/2.)) {
                        ntab=1;
                    } else {
                        ntab=2;
                    }
                    pw.println("<td class=\"t"+ntab+"\"><a href=\""+url+"\">"+titredoc+"</a></td>");
                    pw.println("<td class=\"t"+ntab+"\">"+resume+"</td>");
                    pw.println("</tr>");
                }
                
                // Controles de navigation
                if (debut>0 || debut+maxres<hits.length()) {
                    pw.println("<tr>\n<td></td><td>");
                    if (debut>0) {
                        // Lien sur les résultats précédents
                        String urlprecedents="Recherche?requete="+URLEncoder.encode(requete, "UTF-8")+"&amp;maxres="+maxres+"&amp;debut="+(debut-maxres);
                        pw.print(
                        "<a href=\""+urlprecedents+"\">"+"&lt;&lt; "+Strings.get("resultats_precedents")+"</a>");
                    }
                    if (debut+maxres<hits.length()) {
                        // Lien sur les résultats suivants
                        if (debut>0) pw.print(" &nbsp; ");
                        String urlsuivants="Recherche?requete="+URLEncoder.encode(requete, "UTF-8")+"&amp;maxres="+maxres+"&amp;debut="+(debut+maxres);
                        pw.print(
                        "<a href=\""+urlsuivants+"\">"+Strings.get("resultats_suivants")+" &gt;&gt;</a>");
                    }
                    pw.println("</td>\n</tr>");
                }

                pw.println("</table>");
            }

            afficherPiedDePage(pw);
            
            pw.flush();
        }
        catch(IOException ex) {
            log("afficherResultats: IOException:"+ex.getMessage());
        }
        finally {
            if (searcher != null) {
                try { searcher.close(); } catch (IOException ex) { log("afficherResultats: close: "+ex.getMessage()); }
            }
        }
    }

    public void afficherEntete(PrintWriter pw) {
        pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
        pw.println("<html>");
        pw.println("<head>");
        pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        pw.println("<title>"+Strings.get("recherche_pages")+"</title>");
        pw.println(" <link href=\"garlatix.css\" rel=\"stylesheet\" type=\"text/css\">");
        pw.println(" <script type=\"text/javascript\" language=\"JavaScript\">");
        pw.println("  <!--");
        pw.println("  function selection() {");
        pw.println("   document.recherche.requete.focus();");
        pw.println("  }");
        pw.println("  //-->");
        pw.println(" </script>");
        pw.println("</head>");
        pw.println("<body onLoad=\"selection()\">");
        pw.println("<div align=\"center\">");
        pw.println("<img src=\"logo.png\" alt=\"logo\" align=\"right\">");
        pw.println("<h1>"+Strings.get("recherche_pages")+"</h1>");
        pw.println("</div>");
    }
    
    public void afficherPiedDePage(PrintWriter pw) {
        pw.println("<p>"+Strings.get("recherche_avec_moteur")+" <a href=\"http://jakarta.apache.org/lucene/docs/index.html\">Lucene</a></p>");
        pw.println("</body>");
        pw.println("</html>");
    }

// Divers
/////////

    /**
     * Envoyé une page web contenant un message d'erreur.
     * @param resp Objet réponse du servlet, contient la page avec le message.
     * @param errmsg Message d'erreur à afficher
     */
    protected void envoyerErreur(HttpServletResponse resp, String errmsg) {
        try {
            // These three headers keep the error page out of browser and proxy caches.
            resp.setHeader("Pragma", "no-cache"); // pour HTTP/1.0
            resp.setHeader("Cache-Control", "no-cache"); // pour HTTP/1.1
            resp.setHeader("Expires", "0"); // proxys
            resp.setContentType("text/html; charset=UTF-8");
            PrintWriter pw = resp.getWriter();
            pw.println("<html>");
            pw.println("<head>");
            pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
            pw.println("<title>"+Strings.get("titre_erreur")+"</title>");
            pw.println("</head>");
            pw.println("<body>");
            pw.println(Strings.get("une_erreur")+" "+errmsg);
            pw.println("<br>");
            pw.println(Strings.get("bouton_retour"));
            pw.println("</body>");
            pw.println("</html>");
            pw.flush();
        }
        catch(IOException ex2) {
            log("envoyerErreur: "+ex2.getMessage());
        }
    }

    /**
     * Remplacement des caractères spéciaux du html dans la chaîne de caractères.
     * @param s Chaîne de caractères à modifier.
     * @return Chaîne de caractères modifiée.
     */
    public static String entites(String s) {
        // null yields an empty string so callers can concatenate the result directly.
        if (s == null) {
            return "";
        }
        
        String res = "";
        for (int i=0; i<s.length(); i++) { // Pour tous les caractères de la chaîne
            char c = s.charAt(i);
            if (c == '"') {
                res = res + "&quot;";
            } else if (c == '&') {
                res = res + "&amp;";
            } else if (c == '<') {
                res = res + "&lt;";
            } else if (c == '>') {
                res = res + "&gt;";
            } else {
                res = res + c;
            }
        }
        // remplacment des caractères de contrôle
        res = res.replaceAll("\\p{Cc}", "?");
        return res;
    }
}
