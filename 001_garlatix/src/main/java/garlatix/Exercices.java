/*
 * Serves the exercises that students have submitted, as HTML pages or as raw image bytes, after
 * checking the user stored in the session. init reads the servlet properties once and builds the
 * two database helpers that every request uses. doGet then picks one of three requests: a
 * student's list, which only non-students get; one exercise page; or one of the exercise's two
 * attached images. Every HTML page is opened by entete and closed by pied, and errors use the same
 * frame through envoyerErreur.
 */
package garlatix;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import garlatix.base.Exercice;
import garlatix.base.ExerciceDB;
import garlatix.base.User;
import garlatix.base.UserDB;
import garlatix.jdb.JDBException;

/**
 * Pages des exercices envoyés par les étudiants : un exercice avec les réponses (et pour un
 * tuteur le formulaire de réponse, posté à Site), les images jointes, et la liste des exercices
 * d'un étudiant. Sans session, renvoie vers la page de connexion, qui ramène ici.
 */
public class Exercices extends HttpServlet {

    /**
     * Filled in init from the ServletProperties resource; a key missing from it leaves its field
     * null.
     */
    protected String URLServeur, pageLogin, cheminSiteEtudiants, cheminSiteTuteurs;
    /**
     * Both helpers get the same URL, user and password in init, and all requests handled by this
     * servlet instance share them.
     */
    protected UserDB userDB;
    protected ExerciceDB exoDB;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // The superclass stores the config first, which log and getServletContext rely on later.
        super.init(config);
        Properties props = new Properties();
        try {
            // The resource is resolved relative to this class's package and decoded as UTF-8. An
            // IOException is only logged, so the properties below may all come back null.
            props.load(new InputStreamReader(getClass().getResourceAsStream("ServletProperties"), "UTF-8"));
        } catch (IOException ex) {
            log(Strings.get("erreur_proprietes") + " " + ex.getMessage());
        }
        URLServeur = props.getProperty("URLServeur");
        pageLogin = props.getProperty("pageLogin");
        cheminSiteEtudiants = props.getProperty("cheminSiteEtudiants");
        cheminSiteTuteurs = props.getProperty("cheminSiteTuteurs");
        String url = props.getProperty("userDBURL"), util = props.getProperty("userDBUSER"), mdp = props.getProperty("userDBPASSWORD");
        userDB = new UserDB(url, util, mdp);
        exoDB = new ExerciceDB(url, util, mdp);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // false means no session is created, so an anonymous visitor is redirected without
        // receiving one.
        HttpSession session = req.getSession(false);
        User user = (session == null) ? null : (User) session.getAttribute("user");
        if (user == null) {
            // après l'identification, Site ramène l'utilisateur à cette même page
            String redirection = "Exercices" + (req.getQueryString() != null ? "?" + req.getQueryString() : "");
            resp.sendRedirect(URLServeur + pageLogin + "?redirection=" + URLEncoder.encode(redirection, "UTF-8"));
            return;
        }
        // Only the exact value "étudiant" counts as a student; any other function gets the
        // non-student view and the reply form.
        boolean etudiant = "étudiant".equals(user.fonction);
        String numexercice = req.getParameter("numexercice");
        String imageexercice = req.getParameter("imageexercice");
        String imagetuteur = req.getParameter("imagetuteur");
        String numetudiant = req.getParameter("numetudiant");

        // A student who sends numetudiant skips this branch and falls through to the other
        // parameters; with none of them, the student gets the not-understood error.
        if (numetudiant != null && !etudiant) {
            envoyerListe(resp, numetudiant);
            return;
        }
        // When several parameters are present, numexercice wins over imageexercice, which wins
        // over imagetuteur. For example, numexercice=3&imagetuteur=5 loads exercise 3.
        String numero = numexercice != null ? numexercice : (imageexercice != null ? imageexercice : imagetuteur);
        if (numero == null) {
            envoyerErreur(resp, Strings.get("requete_non_comprise"));
            return;
        }
        Exercice exo;
        try {
            // Any JDBException is logged and answered with the bad-exercise-number page.
            exo = exoDB.getExercice(numero);
        } catch (JDBException ex) {
            log("Exercices: " + ex.getMessage());
            envoyerErreur(resp, Strings.get("erreur_no_exercice"));
            return;
        }
        // This check runs before the three branches, so a student is refused an exercise owned by
        // another user for the page and both images alike.
        if (etudiant && !user.numero.equals(exo.numuser)) {
            envoyerErreur(resp, Strings.get("acces_interdit"));
            return;
        }
        // The branch order repeats the priority used for numero, so the content sent always
        // belongs to the parameter that chose the exercise.
        if (numexercice != null)
            envoyerExercice(resp, exo, etudiant);
        else if (imageexercice != null)
            envoyerImage(resp, exo.image, exo.nomimage);
        else
            envoyerImage(resp, exo.imagetuteur, exo.nomimagetuteur);
    }

    /**
     * Links point into the students' or the tutors' site depending on etudiant. Non-students also
     * get a form posted to Site, with the exercise number hidden, and a link back to the owner's
     * list.
     */
    protected void envoyerExercice(HttpServletResponse resp, Exercice exo, boolean etudiant) throws IOException {
        PrintWriter pw = entete(resp, Strings.get("titre_exercice") + " " + echapperHTML(exo.titre));
        pw.println("<p>" + Strings.get("url_page") + " <a href=\"" + (etudiant ? cheminSiteEtudiants : cheminSiteTuteurs)
                   + echapperHTML(exo.chemin) + "\">" + echapperHTML(exo.chemin) + "</a> (" + echapperHTML(exo.date) + ")</p>");
        pw.println("<h2>" + Strings.get("reponse_etudiant") + "</h2>");
        pw.println("<pre>" + echapperHTML(exo.reponse) + "</pre>");
        if (exo.nomimage != null)
            pw.println("<p><a href=\"Exercices?imageexercice=" + exo.numero + "\">" + echapperHTML(exo.nomimage) + "</a></p>");
        // The block appears as soon as either the reply or the mark is set; echapperHTML prints
        // the missing one as an empty string.
        if (exo.reponsetuteur != null || exo.note != null) {
            pw.println("<h2>" + Strings.get("reponse_tuteur") + " (" + echapperHTML(exo.datereponsetuteur) + ")</h2>");
            pw.println("<pre>" + echapperHTML(exo.reponsetuteur) + "</pre>");
            pw.println("<p>" + Strings.get("note") + " " + echapperHTML(exo.note) + "</p>");
            if (exo.nomimagetuteur != null)
                pw.println("<p><a href=\"Exercices?imagetuteur=" + exo.numero + "\">" + echapperHTML(exo.nomimagetuteur) + "</a></p>");
        }
        if (!etudiant) {
            // The form must be multipart because it carries a file input for the tutor's image.
            pw.println("<form method=\"post\" action=\"Site\" enctype=\"multipart/form-data\">");
            pw.println("<input type=\"hidden\" name=\"numexercice\" value=\"" + exo.numero + "\">");
            pw.println("<p><textarea name=\"reponse\" rows=\"10\" cols=\"70\"></textarea></p>");
            pw.println("<p>" + Strings.get("note") + " <input type=\"text\" name=\"note\" size=\"10\" maxlength=\"10\"></p>");
            pw.println("<p><input type=\"file\" name=\"image\"></p>");
            pw.println("<p><input type=\"submit\" value=\"" + Strings.get("envoyer_reponse") + "\"></p>");
            pw.println("</form>");
            pw.println("<p><a href=\"Exercices?numetudiant=" + exo.numuser + "\">" + Strings.get("revenir_liste_exos") + "</a></p>");
        }
        pied(pw);
    }

    /**
     * The student and the student's exercises are fetched in one try, so if either lookup fails
     * only the wrong-student-number page is sent. findExercices is given an Exercice built from
     * the student number.
     */
    protected void envoyerListe(HttpServletResponse resp, String numetudiant) throws IOException {
        Vector<Exercice> exos;
        User etudiant;
        try {
            etudiant = userDB.getUser(numetudiant);
            exos = exoDB.findExercices(new Exercice(numetudiant));
        } catch (JDBException ex) {
            log("Exercices: " + ex.getMessage());
            envoyerErreur(resp, Strings.get("erreur_mauvais_no_etudiant"));
            return;
        }
        PrintWriter pw = entete(resp, Strings.get("exercices_de") + " " + echapperHTML(etudiant.prenom + " " + etudiant.nom));
        pw.println("<table>");
        for (Exercice exo : exos) {
            pw.println("<tr><td><a href=\"Exercices?numexercice=" + exo.numero + "\">" + echapperHTML(exo.titre) + "</a></td><td>"
                       + echapperHTML(exo.date) + "</td><td>" + echapperHTML(exo.note) + "</td></tr>");
        }
        pw.println("</table>");
        pied(pw);
    }

    /**
     * A null blob gives a 404 with an HTML error body. Otherwise the MIME type comes from the
     * servlet context using the lowercased file name, and falls back to application/octet-stream
     * when the name is null or the type is unknown.
     */
    protected void envoyerImage(HttpServletResponse resp, Blob image, String nom) throws IOException {
        if (image == null) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            envoyerErreur(resp, Strings.get("erreur_lecture_fichier"));
            return;
        }
        try {
            // Blob positions start at 1. The whole blob is read into memory, with its long length
            // cast to int.
            byte[] octets = image.getBytes(1, (int) image.length());
            String mime = (nom != null) ? getServletContext().getMimeType(nom.toLowerCase()) : null;
            resp.setContentType(mime != null ? mime : "application/octet-stream");
            resp.setContentLength(octets.length);
            OutputStream out = resp.getOutputStream();
            out.write(octets);
            out.flush();
        } catch (SQLException ex) {
            log("Exercices: envoyerImage: " + ex.getMessage());
            envoyerErreur(resp, Strings.get("erreur_lecture_fichier"));
        }
    }

    /**
     * The headers and the UTF-8 content type are set before getWriter, because the writer's
     * encoding is fixed when it is obtained. The title goes verbatim into both title and h1, so
     * callers escape any user text first.
     */
    protected PrintWriter entete(HttpServletResponse resp, String titre) throws IOException {
        resp.setHeader("Pragma", "no-cache");
        resp.setHeader("Cache-Control", "no-cache");
        resp.setContentType("text/html; charset=UTF-8");
        PrintWriter pw = resp.getWriter();
        pw.println("<html>");
        pw.println("<head>");
        pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        pw.println("<title>" + titre + "</title>");
        pw.println("</head>");
        pw.println("<body>");
        pw.println("<h1>" + titre + "</h1>");
        return pw;
    }

    /**
     * Every page opened by entete ends here; the flush pushes the body out.
     */
    protected void pied(PrintWriter pw) {
        pw.println("</body>");
        pw.println("</html>");
        pw.flush();
    }

    /**
     * errmsg is printed without escaping; every caller here passes a message taken from Strings.
     */
    protected void envoyerErreur(HttpServletResponse resp, String errmsg) throws IOException {
        PrintWriter pw = entete(resp, Strings.get("titre_erreur"));
        pw.println(Strings.get("une_erreur") + " " + errmsg);
        pw.println("<br>");
        pw.println(Strings.get("bouton_retour"));
        pied(pw);
    }

    /**
     * Null becomes the empty string. The ampersand is replaced first so that the entities added
     * after it are not escaped again: "a<b&c" gives "a&lt;b&amp;c".
     */
    protected static String echapperHTML(String s) {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
