/*
 * Serves a course web site to logged-in users. POST requests handle login, exercise answers with
 * an optional uploaded image, and password changes. GET requests serve files from a per-role
 * directory, with HTTP cache validation and byte ranges, and also render equation images. `init`
 * loads the configuration fields and the four database helpers that every request shares. Login
 * stores the session attributes "user", "connection" and "jesuisvivant", and all other paths read
 * them, so a user must log in before reading pages, answering or changing a password. Exercise
 * answers are stored first and then mailed to the other party, either as plain text or as HTML
 * produced by an XSLT stylesheet with inline images.
 */
package garlatix;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import garlatix.base.Connection;
import garlatix.base.ConnectionDB;
import garlatix.base.Exercice;
import garlatix.base.ExerciceDB;
import garlatix.base.Lecture;
import garlatix.base.LectureDB;
import garlatix.base.User;
import garlatix.base.UserDB;
import garlatix.jdb.JDB;
import garlatix.jdb.JDBException;

public class Site extends HttpServlet {
    /**
     * The `baseSite*` values are filesystem roots that `envoyerPage` prefixes to the request path
     * to build the file to read. The `cheminSite*` values are URL prefixes used in redirects and
     * to test which site a request URI points at.
     */
    String baseSiteEtudiants, baseSiteTuteurs;
    /**
     * `URLServeur + pageLogin` is concatenated to build absolute reply links such as
     * "...Exercices?numexercice=12". `pageLogin` alone is the target of the login link on the 403
     * page.
     */
    String URLServeur, pageLogin;
    String cheminSiteEtudiants, cheminSiteTuteurs;
    /**
     * Mail always goes through this SMTP host on port 25. `emailAdmin` is the From address of
     * every message built in `reponseExercice`.
     */
    String smtpServer, emailAdmin;

    /**
     * The same three connection values are handed to each of the four database helpers built in
     * `init`.
     */
    protected String userDBURL, userDBUSER, userDBPASSWORD;
    // si noms_formations est null, tout le monde peut se connecter
    protected String[] noms_formations, titres_formations;

    /**
     * Each helper is created once in `init` and shared by all requests that the servlet handles.
     */
    UserDB userDB;
    LectureDB lectDB;
    ConnectionDB connDB;
    ExerciceDB exoDB;

    /**
     * Compiled once in `init` from REPONSES.xsl and used only in the XML branch of
     * `reponseExercice`. It stays null if compilation failed; the transform call then throws, and
     * that branch's generic catch reports a mail error.
     */
    Transformer reponsesXSLT;

    /**
     * Failures in each stage are logged rather than thrown, so the servlet still starts, with
     * whatever fields were set before the failure.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        Properties props = new Properties();
        try {
            // The properties are read through a UTF-8 reader, so accented values such as role
            // names or titles keep their characters instead of being read as ISO-8859-1.
            props.load(new InputStreamReader(getClass().getResourceAsStream("ServletProperties"), "UTF-8"));

            baseSiteEtudiants = props.getProperty("baseSiteEtudiants");
            baseSiteTuteurs = props.getProperty("baseSiteTuteurs");
            URLServeur = props.getProperty("URLServeur");
            pageLogin = props.getProperty("pageLogin");
            cheminSiteEtudiants = props.getProperty("cheminSiteEtudiants");
            cheminSiteTuteurs = props.getProperty("cheminSiteTuteurs");
            smtpServer = props.getProperty("smtpServer");
            emailAdmin = props.getProperty("emailAdmin");

            userDBURL = props.getProperty("userDBURL");
            userDBUSER = props.getProperty("userDBUSER");
            userDBPASSWORD = props.getProperty("userDBPASSWORD");

            // The expected form is "name:title|name:title". For example, "M1:Master 1|L3" gives
            // names {"M1","L3"} and titles {"Master 1","L3"}.
            String s_formations = props.getProperty("formations");

            if (s_formations != null && !"".equals(s_formations)) {
                // The pipe is escaped because `split` takes a regular expression, in which a bare
                // "|" means alternation.
                String[] formations = s_formations.split("\\|");
                noms_formations = new String[formations.length];
                titres_formations = new String[formations.length];

                for (int i = 0; i < formations.length; i++) {
                    // Only the first two pieces are used: "a:b:c" gives name "a" and title "b".
                    String[] nom_titre = formations[i].split(":");

                    noms_formations[i] = nom_titre[0];
                    if (nom_titre.length > 1)
                        titres_formations[i] = nom_titre[1];
                    else
                        titres_formations[i] = noms_formations[i];
                }
            } else {
                // A missing or empty property leaves both arrays null, and `login` then skips the
                // formation check entirely.
                noms_formations = null;
                titres_formations = null;
            }
        } catch (IOException ex) {
            // An IOException here leaves every later field null, but construction of the helpers
            // below still goes ahead with those nulls.
            log(Strings.get("erreur_proprietes") + " " + ex.getMessage());
        }

        userDB = new UserDB(userDBURL, userDBUSER, userDBPASSWORD);
        connDB = new ConnectionDB(userDBURL, userDBUSER, userDBPASSWORD);
        lectDB = new LectureDB(userDBURL, userDBUSER, userDBPASSWORD);
        exoDB = new ExerciceDB(userDBURL, userDBUSER, userDBPASSWORD);

        try {
            // Only the connections, lectures and exercises tables are checked and created here;
            // the users table is not.
            if (!connDB.tableExists()) {
                log(Strings.get("info_creation_table_connections"));
                connDB.createDB();
            }
            if (!lectDB.tableExists()) {
                log(Strings.get("info_creation_table_lectures"));
                lectDB.createDB();
            }
            if (!exoDB.tableExists()) {
                log(Strings.get("info_creation_table_exercices"));
                exoDB.createDB();
            }
        } catch (JDBException ex) {
            log("Erreur: tableExists/createDB: " + ex.getMessage());
        }

        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            reponsesXSLT = tFactory.newTransformer(new StreamSource(getClass().getResourceAsStream("REPONSES.xsl")));
        } catch (Exception ex) {
            log("init Site: Création du transformer XSLT pour les réponses: " + ex.getClass().getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Parameters are flattened into a single-valued map before dispatch. The first matching key
     * wins, so a request carrying both "login" and "numexercice" is treated as a login.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The encoding must be set before any parameter is read, otherwise the container decodes
        // bodies with its own default.
        if (req.getCharacterEncoding() == null)
            req.setCharacterEncoding("UTF-8");

        boolean isMultipart = ServletFileUpload.isMultipartContent(req);
        Map<String, String> parametres;
        Map<String, FileItem> fichiers;

        if (isMultipart) {
            parametres = new Hashtable<String, String>();
            fichiers = new Hashtable<String, FileItem>();
            // Items up to 1 MiB stay in memory, and the whole request is capped at 1 MiB. A larger
            // upload makes `parseRequest` throw, which produces the error page asking the user to
            // check the size.
            DiskFileItemFactory factory = new DiskFileItemFactory();
            factory.setSizeThreshold(1024 * 1024);

            ServletFileUpload upload = new ServletFileUpload(factory);
            if (req.getCharacterEncoding() == null)
                upload.setHeaderEncoding("UTF-8");
            upload.setSizeMax(1024 * 1024);

            List<FileItem> items;

            try {
                items = upload.parseRequest(req);
            } catch (FileUploadException ex) {
                log("FileUploadException: " + ex.getMessage());
                envoyerErreur(resp, Strings.get("erreur_verifier_taille"));
                return;
            }

            Iterator<FileItem> iter = items.iterator();
            while (iter.hasNext()) {
                FileItem item = iter.next();
                // gestion des paramètres
                if (item.isFormField()) {
                    // A repeated field name overwrites the earlier value, so only the last
                    // occurrence of each form field survives.
                    parametres.put(item.getFieldName(), item.getString("UTF-8"));
                } else {
                    // Only the last file per field name is kept; `reponseExercice` looks only at
                    // the field "image".
                    fichiers.put(item.getFieldName(), item);
                }
            }
        } else {
            parametres = new Hashtable<String, String>();
            // Only the first value of each parameter is kept: for "a=1&a=2", `parametres` holds
            // "a" → "1".
            Iterator<Map.Entry<String, String[]>> iter = req.getParameterMap().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String[]> entry = iter.next();
                String[] valeurs = entry.getValue();
                parametres.put(entry.getKey(), valeurs[0]);
            }

            // A null `fichiers` means no upload was possible, and `reponseExercice` checks it for
            // null before each use.
            fichiers = null;
        }

        if (parametres.get("login") != null) {
            login(req, resp, parametres);

        } else if (parametres.get("titreexo") != null || parametres.get("numexercice") != null) {
            reponseExercice(req, resp, parametres, fichiers);

        } else if (parametres.get("nouveaumdp") != null) {
            nouveauMdp(req, resp, parametres);

        } else {
            // Any other POST gets an error page while the status stays 200.
            envoyerErreur(resp, "requête non comprise");
        }
    }

    /**
     * The equation parameter is handled before anything else and needs no path. Otherwise the path
     * must be present, and the session must hold both a connection and a user. Three paths are
     * commands, and every other path is served as a file.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // si c'est une image d'équation
        if (req.getParameter("equation") != null) {
            imageEquation(req, resp, req.getParameter("equation"));
            return;
        }

        // chemin du fichier demandé, par ex. "/images/panneau.png"
        if (req.getPathInfo() != null) {
            // For a servlet mapped at /site, the request /ctx/site/cours/a.html yields
            // "/cours/a.html".
            String codereq = req.getPathInfo();  // URI - contextPath - servletName
            String userAgent = req.getHeader("User-Agent");
            HttpSession session = req.getSession(false);

            if (session == null) {
                log(Strings.get("warning_pas_de_session") + " " + codereq);

                // A request carrying the header X-moz: prefetch is a browser prefetch; here the
                // flag only changes the log line.
                boolean estPrefetch = req.getHeader("X-moz") != null && req.getHeader("X-moz").equalsIgnoreCase("prefetch");
                log("  " + Strings.get("url_utilisee") + " " + req.getRequestURL() + (estPrefetch ? "  ( X-moz = prefetch )" : ""));
            } else {
                Connection conn = (Connection) session.getAttribute("connection");
                if (conn != null) {
                    User user = (User) session.getAttribute("user");
                    if (user != null) {
                        if ("/logout".equals(codereq)) {
                            logout(resp, session);
                        } else if ("/derniere-page".equals(codereq)) {
                            dernierePage(resp, user);
                        } else if ("/changementmdp".equals(codereq)) {
                            changementMdp(req, resp);
                        } else {
                            lecturePage(req, resp, codereq, user, conn);
                        }
                        // Returning here skips the 403 page that is built below for every
                        // unauthenticated case.
                        return;
                    } else {
                        log(Strings.get("erreur_user_null") + " " + codereq);
                    }
                } else {
                    log(Strings.get("erreur_pas_de_connexion") + " " + codereq);
                }
            }

            // This point is reached when there is no session, no connection attribute or no user
            // attribute. The requested path is escaped with `echapperHTML` before it goes into the
            // href, so it comes back as the login redirection.
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            envoyerErreur(resp, Strings.get("authentification_requise_1") + " "
                    + Strings.get("authentification_requise_2")
                    + " <a href=\"" + pageLogin + "?redirection=" + echapperHTML(codereq) + "\">"
                    + Strings.get("authentification_requise_3") + "</a>");

        } else {
            // A GET with neither an equation parameter nor a path is answered with 400.
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            envoyerErreur(resp, Strings.get("requete_non_comprise"));
        }
    }

    /**
     * The checks run in a fixed order: valid account, password, formation, closing date. Then a
     * connection row is inserted and read back to obtain its number, and only after that does the
     * session receive its attributes. Each failed step writes an error page and returns before the
     * session is populated.
     */
    protected void login(HttpServletRequest req, HttpServletResponse resp, Map<String, String> parametres) throws IOException {
        // The session is created before any check, so a failed login leaves a session without
        // "user" or "connection" attributes, which `doGet` treats as not logged in.
        HttpSession session = req.getSession(true);
        String nom = parametres.get("login");
        // A missing or empty name is looked up as the account "anonymous".
        if (nom == null || nom.length() == 0)
            nom = "anonymous";
        String password = parametres.get("password");
        String redirection = parametres.get("redirection");

        User user = null;
        User finduser = new User(nom);
        finduser.valide = "1";
        try {
            Vector<User> v = userDB.findUsers(finduser);
            if (v.size() > 0)
                user = v.get(0);
        } catch (JDBException ex) {
            log("JDBException: " + ex.getMessage());
        }

        if (user == null) {
            log(Strings.get("utilisateur_non_trouve") + " " + nom + " -> " + Strings.get("acces_refuse"));
            envoyerErreur(resp, Strings.get("mauvais_nom_ou_mdp"));
            return;
        }

        try {
            // A missing password is rejected before `testEnc` is called, and `testEnc` checks the
            // submitted text against the stored `user.password`.
            if (password == null || !JDB.testEnc(password, user.password)) {
                log(Strings.get("mauvais_mot_de_passe") + " " + nom);
                envoyerErreur(resp, Strings.get("mauvais_nom_ou_mdp"));
                return;
            }
        } catch (NoSuchAlgorithmException ex) {
            log("login: NoSuchAlgorithmException: " + ex.getMessage());
            envoyerErreur(resp, Strings.get("acces_refuse"));
            return;
        }

        // The check applies only when a list is configured, the user has a formation, and the role
        // is not système, supertuteur or tuteur. With the list {"M1"}, a student in "L3" is
        // refused, a tutor in "L3" is let in, and a user with a null formation passes.
        if (noms_formations != null && user.formation != null
                && !"système".equals(user.fonction) && !"supertuteur".equals(user.fonction) && !"tuteur".equals(user.fonction)) {
            boolean trouve = Arrays.asList(noms_formations).contains(user.formation);
            if (!trouve) {
                log(Strings.get("mauvaise_formation") + " " + nom);
                envoyerErreur(resp, Strings.get("acces_refuse"));
                return;
            }
        }

        Date now = new Date();
        // Start times are stored at minute precision in the form yyyy-MM-dd'T'HH:mm;
        // `MyMegaBidouille` and `derniereConnexion` parse them back with the same pattern.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        String date = formatter.format(now);

        // The closing date parses to midnight at the start of that day in the server time zone, so
        // the account is already refused during the closing day itself. An unparsable date is
        // logged and ignored, and the login continues.
        if (user.datefermeture != null && !"".equals(user.datefermeture)) {
            try {
                SimpleDateFormat dfformatter = new SimpleDateFormat("yyyy-MM-dd");
                Date fermeture = dfformatter.parse(user.datefermeture);
                if (now.after(fermeture)) {
                    log(Strings.get("utilisation_compte_ferme") + " " + nom);
                    envoyerErreur(resp, Strings.get("acces_refuse_compte_ferme"));
                    return;
                }
            } catch (ParseException ex) {
                log("datefermeture ParseException: " + ex.getMessage());
            }
        }

        // The new row has no number yet; the number is assigned by the database and read back
        // below.
        Connection conn = new Connection(null, user.numero, date, null);
        String numconnection;

        try {
            connDB.addConnection(conn);
            numconnection = null;
        } catch (JDBException ex) {
            log("connDB.addConnection " + ex.getMessage());
            envoyerErreur(resp, Strings.get("acces_refuse"));
            return;
        }

        // récupération du numéro de la connexion en recherchant une connexion
        // avec le numéro de l'utilisateur et en prenant le numero
        // du dernier enregistrement
        try {
            // The probe is the just-inserted connection, and the last row returned is taken as the
            // newest. The number is copied into `conn` so that the session-end update in
            // `MyMegaBidouille` targets this row.
            Vector<Connection> v = connDB.findConnections(conn);
            if (v.size() != 0) {
                Connection conn2 = v.get(v.size() - 1);
                numconnection = conn2.numero;
                conn.numero = conn2.numero;
            }
        } catch (JDBException ex) {
            log("JDBException: " + ex.getMessage());
        }

        // If the row cannot be found again, access is refused even though the insert succeeded.
        if (numconnection == null) {
            log(Strings.get("connexion_non_trouvee") + " " + user.numero);
            envoyerErreur(resp, Strings.get("acces_refuse"));
            return;
        }

        // The session id changes after authentication while the attributes already stored are
        // kept, so an id obtained before login no longer reaches this session.
        req.changeSessionId(); // nouvel identifiant de session après la connexion
        session.setAttribute("user", user);
        session.setAttribute("connection", conn);
        // The listener receives the session timeout in seconds and, when the attribute is removed
        // by logout or expiry, writes the end time of this connection.
        session.setAttribute("jesuisvivant", new MyMegaBidouille(user, conn, session.getMaxInactiveInterval()));
        log("login de " + nom);

        String cheminSite;
        // A redirection beginning with "Exercices" goes to the exercise handler, as in URLServeur
        // + pageLogin + "Exercices?numexercice=12". Any other value is a file path under the
        // role's site, so "/cours/a.html" becomes cheminSiteEtudiants + "cours/a.html" for a
        // student.
        if (redirection != null) {
            if (redirection.startsWith("Exercices")) {
                resp.sendRedirect(URLServeur + pageLogin + redirection);
            } else {
                // fichier: on enlève "/" au début du nom du fichier
                if (redirection.length() > 0 && redirection.charAt(0) == '/') {
                    redirection = redirection.substring(1);
                }

                // Only the role "étudiant" uses the student site; every other role goes to the
                // tutor site.
                if ("étudiant".equals(user.fonction))
                    cheminSite = cheminSiteEtudiants;
                else
                    cheminSite = cheminSiteTuteurs;
                resp.sendRedirect(cheminSite + redirection);
            }
        } else {
            // With no redirection, the user is sent to the index.html page of their role's site.
            envoyerPageEntree(user, resp);
        }
    }

    /**
     * Non-XML text passes through unchanged. In XML text, each character outside the Basic
     * Multilingual Plane (code point above 65535, stored as two UTF-16 chars) is replaced by a
     * decimal character reference. For example, U+1D465 becomes "&#119909;", while accented
     * letters and other BMP characters are left alone.
     */
    protected String encodageSymboles(String s) {
        // une chaine non précédée de "<?xml" (donc une chaine de caractères non XML)
        // n'est pas changée
        if (!s.startsWith("<?xml"))
            return s;

        for (int index = 0; index < s.length();) {
            int cp = s.codePointAt(index);
            int cc = Character.charCount(cp);
            if (cp > 65535) {
                String entite = "&#" + cp + ";";
                // Both chars of the surrogate pair are cut out (`cc` is 2 here) and replaced by
                // the entity text.
                s = s.substring(0, index) + entite + s.substring(index + cc);
                // The index jumps past the inserted entity so its digits are not scanned again.
                index += entite.length();
            } else {
                index += cc;
            }
        }

        return s;
    }

    /**
     * Two modes exist. A student, or anyone posting without numexercice, creates a new exercise
     * and mails their tutor. Otherwise the existing exercise is loaded and the sender's answer,
     * note and image go into the tutor fields, and the student is mailed. In both modes the record
     * is saved before the mail is built, so a mail failure leaves the stored answer in place.
     */
    protected void reponseExercice(HttpServletRequest req, HttpServletResponse resp, Map<String, String> parametres, Map<String, FileItem> fichiers) {
        HttpSession session = req.getSession(false);
        if (session == null) {
            log("reponseExercice: " + Strings.get("erreur_pas_de_session") + " " + req.getRequestURL());
            envoyerErreur(resp, Strings.get("session_expiree"));
            return;
        }

        Connection conn = (Connection) session.getAttribute("connection");
        if (conn == null) {
            log("reponseExercice: " + Strings.get("erreur_pas_de_connexion_url") + " " + req.getRequestURL());
            envoyerErreur(resp, Strings.get("erreur_pas_de_connexion_identifier"));
            return;
        }

        User tuteur, etudiant;
        User user = (User) session.getAttribute("user");
        String numexercice = parametres.get("numexercice");
        String titreexo = parametres.get("titreexo");
        String cheminpage = parametres.get("cheminpage");
        String note = parametres.get("note");
        // The connection's user number is used only as a presence check; the exercise owner comes
        // from `user.numero`.
        String numuser = conn.numuser;

        if (numuser == null) {
            log("reponseExercice: " + Strings.get("erreur_pas_de_numero_utilisateur") + " " + req.getRequestURL());
            envoyerErreur(resp, Strings.get("erreur_pas_d_utilisateur_identifier"));
            return;
        }

        SimpleDateFormat isoformatter = new SimpleDateFormat("yyyy-MM-dd");
        String maintenant = isoformatter.format(new Date());
        Exercice exo;

        // The branch is chosen on role and numexercice. A non-student posting without numexercice
        // takes this branch too, becomes the "etudiant" of a new exercise, and needs a `numtuteur`
        // of their own.
        if ("étudiant".equals(user.fonction) || numexercice == null) {
            if (user.numtuteur != null) {
                tuteur = chercherUser(user.numtuteur);
            } else {
                tuteur = null;
            }

            // Without a tutor the answer is rejected before anything is stored.
            if (tuteur == null) {
                log("reponseExercice: " + Strings.get("erreur_pas_de_tuteur") + " " + numuser);
                envoyerErreur(resp, Strings.get("erreur_attribution_tuteur"));
                return;
            }

            etudiant = user;
            exo = new Exercice();
            exo.numuser = user.numero;
            exo.chemin = cheminpage;
            exo.date = maintenant;
            exo.titre = titreexo;
            // The stored answer has its supplementary characters encoded, while the mail bodies
            // below use the raw parameter.
            exo.reponse = encodageSymboles(parametres.get("reponse"));

        } else {
            // numexercice != null
            try {
                exo = exoDB.getExercice(numexercice);
            } catch (JDBException ex) {
                log("Erreur interne: exoDB.getExercice " + ex.getMessage());
                exo = null;
            }

            if (exo == null) {
                log("reponseExercice: " + Strings.get("erreur_no_exercice") + " " + numexercice);
                envoyerErreur(resp, Strings.get("erreur_no_exercice"));
                return;
            }

            // The title and path come from the stored exercise, so the mail subject and links
            // match the original submission rather than the reply form.
            titreexo = exo.titre;
            cheminpage = exo.chemin;
            exo.datereponsetuteur = maintenant;
            exo.reponsetuteur = encodageSymboles(parametres.get("reponse"));
            // The note is overwritten only when the form sends one, so a reply without a note
            // keeps any earlier mark.
            if (note != null)
                exo.note = note;
            // In this branch the sender is treated as the tutor whatever their role name, provided
            // they are not a student.
            tuteur = user;
            etudiant = chercherUser(exo.numuser);
            if (etudiant == null) {
                log("reponseExercice: " + Strings.get("erreur_mauvais_no_etudiant") + " " + exo.numuser);
                envoyerErreur(resp, Strings.get("erreur_mauvais_no_etudiant"));
                return;
            }
        }

        log(Strings.get("exercice") + " " + titreexo + " " + Strings.get("par") + " " + user.username);
        // mémorisation de l'image dans la base de données
        String nomImage = null;
        // The image is stored only when the upload stayed in memory; its name loses any
        // Windows-style directory part and may be shortened.
        if (fichiers != null && fichiers.get("image") != null) {
            FileItem item = fichiers.get("image");
            if (item.isInMemory()) {
                String nomFichier = item.getName();
                // A client that sends its full path, as in "C:\dir\x.png", ends up with "x.png".
                if (nomFichier != null && nomFichier.indexOf('\\') != -1)
                    nomFichier = nomFichier.substring(nomFichier.lastIndexOf('\\') + 1);
                // noms de fichier limités à 40 caractères
                if (nomFichier != null && nomFichier.length() > 40 && nomFichier.indexOf('.') == nomFichier.length() - 4) {
                    nomFichier = nomFichier.substring(0, 36) + nomFichier.substring(nomFichier.length() - 4);
                }
                nomImage = nomFichier;
                // This is an identity comparison. It is true in the new-exercise branch, where
                // `etudiant` is `user` itself, and false in the reply branch, where `etudiant` is
                // a separately loaded object. It decides whether the student or the tutor columns
                // are filled.
                if (user == etudiant)
                    exo.nomimage = nomImage;
                else
                    exo.nomimagetuteur = nomImage;
                // If the blob cannot be built, the failure is logged and the record is saved with
                // the image name but without the image data.
                try {
                    if (user == etudiant)
                        exo.image = new SerialBlob(item.get());
                    else
                        exo.imagetuteur = new SerialBlob(item.get());
                } catch (SerialException ex) {
                    log("Erreur: SerialException: " + ex.getMessage());
                } catch (SQLException ex) {
                    log("Erreur: SQLException: " + ex.getMessage());
                }
            }
        }

        if (numexercice == null) {
            try {
                // The record is inserted first, then searched with itself as probe; the first
                // match's number becomes the id used in reply and review links.
                exoDB.addExercice(exo);
            } catch (JDBException ex) {
                log("Erreur interne: exoDB.addExercice " + ex.getMessage());
                envoyerErreur(resp, Strings.get("erreur_cf_log"));
                return;
            }
            try {
                Vector<Exercice> vexos = exoDB.findExercices(exo);
                if (vexos.size() > 0)
                    numexercice = vexos.get(0).numero;
            } catch (JDBException ex) {
                log("Erreur: exoDB.findExercices " + ex.getMessage());
            }
        } else {
            try {
                // A reply updates the existing row in place rather than inserting a new one.
                exoDB.modExercice(exo);
            } catch (JDBException ex) {
                log("Erreur interne: exoDB.modExercice " + ex.getMessage());
                envoyerErreur(resp, Strings.get("erreur_cf_log"));
                return;
            }
        }

        String from = emailAdmin;

        String to, replyto, cheminSiteDestinataire;
        String numetudiant;

        // Mail goes to the other party, with Reply-To set to the sender. A null `numetudiant`
        // tells `envoyerInfoEmail` that the student was the sender.
        if (user == etudiant) {
            to = tuteur.email;
            replyto = user.email;
            cheminSiteDestinataire = cheminSiteTuteurs;
            numetudiant = null;
        } else {
            to = etudiant.email;
            replyto = tuteur.email;
            cheminSiteDestinataire = cheminSiteEtudiants;
            numetudiant = etudiant.numero;
        }

        // sujet du message
        String subject = "exercice";
        // With formation "M1" and title "Ondes", the subject is "exercice M1: Ondes"; empty or
        // missing parts are simply left out.
        if (etudiant.formation != null && !"".equals(etudiant.formation))
            subject += " " + etudiant.formation;
        if (titreexo != null && !"".equals(titreexo))
            subject += ": " + titreexo;

        String reponse = parametres.get("reponse");
        // nom/prénom de l'étudiant destiné au tuteur
        String infoexo;
        // The student's name is added only to mail going to the tutor.
        if (user == etudiant)
            infoexo = Strings.get("nom_etudiant") + " " + etudiant.prenom + " " + etudiant.nom;
        else
            infoexo = "";

        infoexo += "\n" + Strings.get("titre_exercice") + " " + titreexo
                + "\n" + Strings.get("url_page") + "\n" + URLServeur;

        // XML mode needs both the XML prolog at the start and a REPONSES element somewhere in the
        // text.
        boolean xml = reponse != null && reponse.startsWith("<?xml") && reponse.indexOf("<REPONSES>") != -1;
        Document doc = null;
        if (xml) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // pas d'entités externes dans la réponse envoyée par l'utilisateur
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // This feature is specific to the Xerces parser; a factory that rejects it throws
                // from `setFeature`, and the catch below falls back to plain-text mail.
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder docbuilder = dbf.newDocumentBuilder();
                doc = docbuilder.parse(new InputSource(new StringReader(reponse)));
            } catch (Exception ex) {
                log(Strings.get("envoi_mail_xml") + " " + ex.getClass().getName() + ": " + ex.getMessage());
                // A parse failure does not stop the submission; the answer is mailed as plain text
                // instead.
                xml = false;
            }
        }

        if (!xml) {
            // `bodyinfo`, shown on the confirmation page, always uses the student site path, while
            // the mail body uses the recipient's path.
            String bodyinfo = infoexo + cheminSiteEtudiants + cheminpage + "\n\n" + reponse + "\n";
            String body = infoexo + cheminSiteDestinataire + cheminpage + "\n";

            // lien pour répondre sur le site
            body += Strings.get("repondre_sur_site") + " " + URLServeur + pageLogin
                    + "Exercices?numexercice=" + numexercice + "\n\n";
            body += reponse + "\n";

            Mail courriel = new Mail(this, req.getServerName(), smtpServer, 25, from, to, replyto);

            // header + body
            courriel.definirMessage(subject, body);
            // An attachment is added only for a non-empty in-memory upload. Its MIME type comes
            // from the servlet context using the lowercased name, and a missing name gives a null
            // type.
            boolean avecimage = false;
            if (fichiers != null && fichiers.get("image") != null) {
                // il devrait y avoir au plus un fichier attaché (au plus une image d'exo)
                FileItem item = fichiers.get("image");
                if (item.isInMemory()) {
                    if (item.getSize() > 0) {
                        String nomFichier = item.getName();
                        // supprimer le chemin du fichier si nécessaire
                        if (nomFichier != null && nomFichier.indexOf('\\') != -1)
                            nomFichier = nomFichier.substring(nomFichier.lastIndexOf('\\') + 1);
                        ByteArrayInputStream streamContenu = new ByteArrayInputStream(item.get());
                        String mime;
                        if (nomFichier == null)
                            mime = null;
                        else
                            mime = getServletContext().getMimeType(nomFichier.toLowerCase());
                        courriel.ajouterFichierAttache(nomFichier, streamContenu, mime);
                        avecimage = true;
                    }
                }
            }
            try {
                // The confirmation page is written only after sending returns without an
                // IOException; on failure the user sees the mail error instead.
                courriel.envoyer(false);
                envoyerInfoEmail(resp, from, to, bodyinfo, avecimage, nomImage, numexercice, numetudiant);
            } catch (IOException ex) {
                log(Strings.get("envoi_mail_xml") + " " + ex.getClass().getName() + ": " + ex.getMessage());
                envoyerErreur(resp, Strings.get("erreur_envoi_mail"));
            }

        } else {
            // reponse xml
            try {
                ArrayList<String> listeTexteEq = new ArrayList<String>();
                ArrayList<String> listeCidEq = new ArrayList<String>();
                // Each EQUATION element gets a content id, and the id is set on the element before
                // the transform runs. Its "texte" attribute is rendered to PNG later and attached
                // under that id; the two lists stay index-aligned.
                NodeList listeEq = doc.getElementsByTagName("EQUATION");
                // One counter is shared by equations and symbols, so ids differ even within one
                // millisecond: two equations and one symbol get 1, 2 and 3.
                int nid = 1;
                for (int i = 0; i < listeEq.getLength(); i++) {
                    Element elEq = (Element) listeEq.item(i);
                    listeTexteEq.add(elEq.getAttribute("texte"));
                    // id unique à cet email
                    String cideq = "GARLATIX-" + nid + "-" + System.currentTimeMillis() + "@courriel.example";
                    nid++;
                    listeCidEq.add(cideq);
                    elEq.setAttribute("cid", cideq);
                }

                ArrayList<String> listeTexteSym = new ArrayList<String>();
                ArrayList<String> listeCidSym = new ArrayList<String>();
                NodeList listeSym = doc.getElementsByTagName("SYMBOLE");
                for (int i = 0; i < listeSym.getLength(); i++) {
                    Element elSym = (Element) listeSym.item(i);
                    Node first = elSym.getFirstChild();
                    // A SYMBOLE element with no child node is skipped and gets no id or image.
                    if (first != null) {
                        listeTexteSym.add(first.getNodeValue());
                        String cidsym = "GARLATIX-" + nid + "-" + System.currentTimeMillis() + "@courriel.example";
                        nid++;
                        listeCidSym.add(cidsym);
                        elSym.setAttribute("cid", cidsym);
                    }
                }

                Mail courriel = new Mail(this, req.getServerName(), smtpServer, 25, from, to, replyto);
                InputStream streamFichierAttache = null;
                String nomFichierAttache = null, mimeFichierAttache = null, cidFichierAttache = null;
                if (fichiers != null && fichiers.get("image") != null) {
                    // il ne devrait y avoir qu'un seul fichier image attaché par email
                    FileItem item = fichiers.get("image");
                    if (item.isInMemory()) {
                        if (item.getSize() > 0) {
                            nomFichierAttache = item.getName();
                            if (nomFichierAttache != null && nomFichierAttache.indexOf('\\') != -1)
                                nomFichierAttache = nomFichierAttache.substring(nomFichierAttache.lastIndexOf('\\') + 1);
                            streamFichierAttache = new ByteArrayInputStream(item.get());
                            if (nomFichierAttache != null)
                                mimeFichierAttache = getServletContext().getMimeType(nomFichierAttache.toLowerCase());

                            String lf = null;
                            if (nomFichierAttache != null)
                                lf = nomFichierAttache.toLowerCase();
                            // Images ending in gif, png, jpg or jpeg are shown inline, through a
                            // cid reference added before "</body>" and an HTML part attached at
                            // the end. Any other file becomes an ordinary attachment immediately.
                            if (lf != null && (lf.endsWith(".gif") || lf.endsWith(".png") || lf.endsWith(".jpg") || lf.endsWith(".jpeg"))) {
                                cidFichierAttache = "GARLATIX-attache-" + System.currentTimeMillis() + "@courriel.example";
                            } else {
                                courriel.ajouterFichierAttache(nomFichierAttache, streamFichierAttache, mimeFichierAttache);
                            }
                        }
                    }
                }

                StringWriter sw = new StringWriter();
                reponsesXSLT.transform(new DOMSource(doc), new StreamResult(sw));
                String body = sw.toString();

                String infoTuteurHTML = infoexo + cheminSiteDestinataire + cheminpage + "\n"
                        + "<a href=\"" + URLServeur + pageLogin + "Exercices?numexercice=" + numexercice + "\">"
                        + Strings.get("repondre_sur_site_html") + "</a>\n\n";
                // The recipient info block, with newlines turned into <br>, is inserted right
                // after the first literal "<body>". If the stylesheet output has no such tag,
                // nothing is inserted.
                int pdbody = body.indexOf("<body>");
                if (pdbody != -1) {
                    pdbody += "<body>".length();
                    body = body.substring(0, pdbody) + infoTuteurHTML.replace("\n", "<br>") + body.substring(pdbody);
                }

                if (cidFichierAttache != null) {
                    int pfbody = body.indexOf("</body>");
                    body = body.substring(0, pfbody) + "<br><img src=\"cid:" + cidFichierAttache
                            + "\" alt=\"" + nomFichierAttache + "\">" + body.substring(pfbody);
                }

                // header + body HTML
                courriel.definirMessage(subject, body, true);

                String infoTuteurTexte = infoexo + cheminSiteDestinataire + cheminpage + "\n"
                        + Strings.get("repondre_sur_site") + " " + URLServeur + pageLogin
                        + "Exercices?numexercice=" + numexercice + "\n\n";

                // texte alternatif
                courriel.definirTexteAlternatif(infoTuteurTexte + parametres.get("reponse"));
                // equations
                for (int i = 0; i < listeTexteEq.size(); i++) {
                    // Each equation is rendered and attached under its own id as "equationN.png",
                    // with N counting from 1. A write failure stops the remaining equations, but
                    // the mail is still sent.
                    BufferedImage img = Equation.creerImage(listeTexteEq.get(i));
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        Equation.enregistrerImage(img, out);
                    } catch (IOException ex) {
                        log(Strings.get("envoi_mail_xml") + " " + ex.getClass().getName() + ": " + ex.getMessage());
                        break;
                    }
                    byte[] beq = out.toByteArray();
                    ByteArrayInputStream streamContenu = new ByteArrayInputStream(beq);
                    // The id is wrapped in angle brackets, the form a Content-ID header takes,
                    // while the HTML refers to it without them as "cid:...".
                    courriel.ajouterFichierAttacheHTML("<" + listeCidEq.get(i) + ">", "equation" + (i + 1) + ".png", streamContenu, "image/png");
                }

                for (int i = 0; i < listeTexteSym.size(); i++) {
                    BufferedImage img = Symbole.creerImage(listeTexteSym.get(i));
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        Symbole.enregistrerImage(img, out);
                    } catch (IOException ex) {
                        log(Strings.get("envoi_mail_xml") + " " + ex.getClass().getName() + ": " + ex.getMessage());
                        break;
                    }
                    byte[] bsym = out.toByteArray();
                    ByteArrayInputStream streamContenu = new ByteArrayInputStream(bsym);
                    courriel.ajouterFichierAttacheHTML("<" + listeCidSym.get(i) + ">", "symbole" + (i + 1) + ".png", streamContenu, "image/png");
                }

                // The inline upload reuses the stream created earlier and goes after the equation
                // and symbol parts.
                if (cidFichierAttache != null)
                    courriel.ajouterFichierAttacheHTML("<" + cidFichierAttache + ">", nomFichierAttache, streamFichierAttache, mimeFichierAttache);

                // envoi du mail
                courriel.envoyer(false);
                // page de confirmation d'envoi du message
                envoyerInfoEmail(resp, from, to, null, nomFichierAttache != null,
                        nomFichierAttache, numexercice, numetudiant);

            } catch (Exception ex) {
                log(Strings.get("envoi_mail_xml") + " " + ex.getClass().getName() + ": " + ex.getMessage());
                ex.printStackTrace();
                envoyerErreur(resp, Strings.get("erreur_envoi_mail"));
            }
        }
    }

    /**
     * Reached only from `doGet` after the session's user has been found; any forward failure
     * becomes a generic error page.
     */
    public void changementMdp(HttpServletRequest req, HttpServletResponse resp) {
        try {
            getServletContext().getRequestDispatcher("/WEB-INF/jsp/changementmdp.jsp").forward(req, resp);
        } catch (ServletException ex) {
            log("Site: changementmdp: " + ex.getClass() + ": " + ex.getMessage());
            envoyerErreur(resp, Strings.get("erreur_cf_log"));
        } catch (IOException ex) {
            log("Site: changementmdp: " + ex.getClass() + ": " + ex.getMessage());
            envoyerErreur(resp, Strings.get("erreur_cf_log"));
        }
    }

    /**
     * The old password must match, and the new one must be typed twice identically and be longer
     * than five characters. The hash is then saved and the user is redirected to their entry page.
     * If the session has no user, nothing is written to the response.
     */
    protected void nouveauMdp(HttpServletRequest req, HttpServletResponse resp, Map<String, String> parametres) {
        HttpSession session = req.getSession(false);
        if (session == null) {
            log("nouveaumdp: " + Strings.get("erreur_pas_de_session") + " " + req.getRequestURL());
            envoyerErreur(resp, Strings.get("session_expiree"));
            return;
        }

        Connection conn = (Connection) session.getAttribute("connection");
        User user = (User) session.getAttribute("user");
        if (user != null) {
            String ancienmdp = parametres.get("ancienmdp");
            try {
                if (ancienmdp == null || !JDB.testEnc(ancienmdp, user.password)) {
                    log(Strings.get("ancien_mdp_incorrect_pour") + " " + user.username);
                    envoyerErreur(resp, Strings.get("ancien_mdp_incorrect"));
                    return;
                }
            } catch (NoSuchAlgorithmException ex) {
                log("nouveauMdp: NoSuchAlgorithmException: " + ex.getMessage());
                envoyerErreur(resp, Strings.get("erreur_changement_mdp"));
                return;
            }

            String nouveaumdp = parametres.get("nouveaumdp");
            String nouveaumdpbis = parametres.get("nouveaumdpbis");
            // The length rule needs at least six characters: "abcde" is refused and "abcdef" is
            // accepted.
            if (nouveaumdp == null || !nouveaumdp.equals(nouveaumdpbis) || nouveaumdp.length() <= 5) {
                // The explanation is picked by testing the same three conditions in the same
                // order, so only the first failing rule is reported.
                String explication = Strings.get("interrogation");
                if (nouveaumdp == null) {
                    explication = Strings.get("mdp_vide");
                } else if (!nouveaumdp.equals(nouveaumdpbis)) {
                    explication = Strings.get("mdp_differents");
                } else if (nouveaumdp.length() <= 5) {
                    explication = Strings.get("nouveau_mdp_trop_court");
                }
                log(Strings.get("nouveau_mdp_incorrect_pour") + " " + user.username + " (" + explication + ")");
                envoyerErreur(resp, Strings.get("nouveau_mdp_incorrect") + " (" + explication + ")");
                return;
            }

            String ancienChiffre = user.password;
            try {
                // SHA-256 is tried first; if the platform lacks it, `UserDB.encrypt` produces the
                // stored form instead.
                user.password = UserDB.encryptSHA256(nouveaumdp);
            } catch (NoSuchAlgorithmException ex) {
                log("nouveauMdp: NoSuchAlgorithmException: " + ex.getMessage());
                user.password = UserDB.encrypt(nouveaumdp);
            }

            try {
                userDB.modUser(user);
            } catch (JDBException ex) {
                log("userDB.modUser " + user.username + ": JDBException: " + ex.getMessage());
                // The in-memory user gets its old hash back, so the session copy keeps agreeing
                // with the database after a failed update.
                user.password = ancienChiffre;
                envoyerErreur(resp, Strings.get("erreur_changement_mdp"));
                return;
            }

            envoyerPageEntree(user, resp);
        }
    }

    /**
     * The path is first normalised, then classed as a countable page or not. For a student, the
     * first read of a page per connection is recorded. Finally the file is chosen from the student
     * or tutor tree according to role and URI.
     */
    protected void lecturePage(HttpServletRequest req, HttpServletResponse resp, String codereq, User u, Connection conn) {
        // modification du code si c'est un répertoire ; par ex.:
        // /formation/M1/cosmologie/ -> /formation/M1/cosmologie/index.html
        if (codereq.endsWith("/"))
            codereq += "index.html";

        // `is` is 0 for a file at the root, such as "/index.html", and such files are never
        // counted as pages.
        int is = codereq.lastIndexOf('/');
        // Only .html files outside the listed helper areas count. "/formation/M1/ch1.html" counts,
        // while "/formation/aide.html" contains "/aide" and does not.
        boolean estUnePage = is != -1 && is != 0 && codereq.endsWith(".html") && !codereq.startsWith("/images/")
                && !codereq.contains("/figure_") && !codereq.contains("/aide") && !codereq.contains("/applet")
                && !codereq.contains("/glossaire") && !codereq.contains("/images_") && !codereq.contains("/html_images/")
                && !codereq.contains("/media") && !codereq.contains("/impression") && !codereq.contains("/sommaire")
                && !codereq.startsWith("/instructions-du/");

        boolean estPrefetch = req.getHeader("X-moz") != null && req.getHeader("X-moz").equalsIgnoreCase("prefetch");

        if (estUnePage) {
            log("page: " + codereq + " pour " + u.username + (estPrefetch ? " (prefetch)" : ""));
        }

        // enregistrer la lecture de la page puisque c'est un étudiant
        if (estUnePage && !estPrefetch && u != null && "étudiant".equals(u.fonction)) {
            // l'enregistrement se fait avec codereq sans l'extension .html
            String alu = codereq.substring(0, is + 1);
            String nomfichier = codereq.substring(is + 1);
            alu += nomfichier.substring(0, nomfichier.lastIndexOf('.'));

            String numconnection = conn.numero;

            // on recherche une lecture déjà existante
            Lecture findlect = new Lecture(null, alu, numconnection);
            try {
                Vector<Lecture> v = lectDB.findLectures(findlect);
                if (v.size() == 0) {
                    Lecture lect = new Lecture(null, alu, numconnection);
                    lectDB.addLecture(lect);
                }
            } catch (JDBException ex) {
                log("Erreur: JDBException: " + ex.getMessage());
            }
        }

        // si l'utilisateur est l'étudiant, on l'envoie dans le répertoire
        // des étudiants sans tenir compte du répertoire donné dans l'URL
        if (u != null && "étudiant".equals(u.fonction) && req.getRequestURI().contains(cheminSiteTuteurs)) {
            try {
                resp.sendRedirect(req.getRequestURI().replace(cheminSiteTuteurs, cheminSiteEtudiants));
            } catch (IOException ex) {
                log("lecturePage: IOException: " + ex.getMessage());
                envoyerPage(req, resp, codereq, baseSiteEtudiants, estPrefetch);
            }
        } else if (u != null && !"étudiant".equals(u.fonction) && !req.getRequestURI().contains(cheminSiteEtudiants)) {
            envoyerPage(req, resp, codereq, baseSiteTuteurs, estPrefetch);
        } else {
            envoyerPage(req, resp, codereq, baseSiteEtudiants, estPrefetch);
        }
    }

    /**
     * `numetudiant` null means the student sent the answer. A non-null `body` is the plain-text
     * case, echoed inside <pre>; a null `body` is the XML case, which shows a review link instead.
     */
    protected void envoyerInfoEmail(HttpServletResponse resp, String from, String to, String body, boolean avecimage, String nomImage, String numexercice, String numetudiant) {
        try {
            resp.setContentType("text/html; charset=UTF-8");
            Writer out = resp.getWriter();
            PrintWriter pw = new PrintWriter(out);

            pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");

            pw.println("<html>");
            pw.println("<head>");
            pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
            pw.println("<title>" + Strings.get("titre_exercice") + "</title>");
            pw.println("</head>");
            pw.println("<body>");

            if (numetudiant == null) {
                pw.print(Strings.get("votre_reponse_vers_tuteur"));
            } else {
                pw.print(Strings.get("votre_reponse_vers_etudiant"));
            }

            pw.println(" <br><br>");

            pw.println("From: " + from + "<br>");
            pw.println("To: " + to + "<br>");

            if (body != null) {
                pw.println("<pre>");  // important pour les sauts de ligne
                String bodyhtml = body;
                // Only &, < and > are escaped. After an insertion, `i` is moved onto the entity's
                // final ';' so the loop's increment steps past it. For example, "a<b" becomes
                // "a&lt;b", and the '&' just inserted is not escaped again.
                for (int i = 0; i < bodyhtml.length(); i++) {
                    char c = bodyhtml.charAt(i);
                    if (c == '&') {
                        bodyhtml = bodyhtml.substring(0, i) + "&amp;" + bodyhtml.substring(i + 1);
                        i += 4;
                    } else if (c == '<') {
                        bodyhtml = bodyhtml.substring(0, i) + "&lt;" + bodyhtml.substring(i + 1);
                        i += 3;
                    } else if (c == '>') {
                        bodyhtml = bodyhtml.substring(0, i) + "&gt;" + bodyhtml.substring(i + 1);
                        i += 3;
                    }
                }

                pw.println(bodyhtml);
                pw.println("</pre>");

            } else {
                // reponse xml
                if (numexercice != null) {
                    pw.println("<p><a href=\"Exercices?numexercice=" + numexercice + "\">" + Strings.get("revoir_reponse") + "</a></p>");
                }
            }

            // The image note appears only when a file was attached and the exercise number is
            // known. Images with gif, png, jpg or jpeg names are shown only in the plain-text
            // case: "imageexercice" when the student sent it, "imagetuteur" otherwise. Other
            // extensions produce the message listing the accepted formats.
            if (avecimage && numexercice != null) {
                String lf = null;
                if (nomImage != null)
                    lf = nomImage.toLowerCase();

                if (lf != null && (lf.endsWith(".gif") || lf.endsWith(".png") || lf.endsWith(".jpg") || lf.endsWith(".jpeg"))) {
                    if (body != null) {
                        if (numetudiant == null) {
                            pw.println("<p><img src=\"Exercices?imageexercice=" + numexercice + "\"></p>");
                        } else {
                            pw.println("<p><img src=\"Exercices?imagetuteur=" + numexercice + "\"></p>");
                        }
                    }
                } else {
                    pw.println("<p><strong>" + Strings.get("type_fichier_incorrect") + " \"" + nomImage
                            + "\" " + Strings.get("liste_formats") + "</strong></p>");
                }
            }

            pw.println("<br>");

            // The student gets the back button, and the tutor gets a link to that student's
            // exercise list.
            if (numetudiant == null) {
                pw.println(Strings.get("bouton_retour"));
            } else {
                pw.println("<p><a href=\"Exercices?numetudiant=" + numetudiant + "\">" + Strings.get("revenir_liste_exos") + "</a></p>");
            }

            pw.println("</body>");
            pw.println("</html>");

            pw.flush();

        } catch (IOException ex) {
            log("envoyerErreur: " + ex.getMessage());
        }
    }

    /**
     * Looks up a user by number together with valide "1" and returns the first match. A null
     * number, no match or a database error all give null, and each is logged.
     */
    protected User chercherUser(String numuser) {
        if (numuser != null) {
            User finduser = new User();
            finduser.numero = numuser;
            finduser.valide = "1";
            try {
                Vector<User> v = userDB.findUsers(finduser);
                if (v.size() != 0) {
                    return v.get(0);
                }
            } catch (JDBException ex) {
                log("chercherUser: JDBException: " + ex.getMessage());
            }
        }

        log("chercherUser: pas d'utilisateur " + numuser);
        return null;
    }

    /**
     * Stored in the session under "jesuisvivant". The container calls `valueUnbound` when the
     * attribute is removed, which includes `invalidate` and session expiry, and that call writes
     * the end time of the login's connection row.
     */
    class MyMegaBidouille implements HttpSessionBindingListener {
        User user;
        Connection conn;
        /**
         * Set by `logout` just before the session is invalidated; if it is still null at
         * unbinding, the session expired.
         */
        Date datefin;
        int timeout;

        public MyMegaBidouille(User user, Connection conn, int timeout) {
            this.user = user;
            this.conn = conn;
            this.datefin = null;
            // This is the session's maximum inactive interval as read at login time.
            this.timeout = timeout;    // en secondes
        }

        public void setDateFin(Date d) {
            datefin = d;
        }

        public void valueBound(HttpSessionBindingEvent event) {}

        public void valueUnbound(HttpSessionBindingEvent event) {
            if ("jesuisvivant".equals(event.getName())) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

                // On expiry the last activity is estimated as now minus the timeout: with 1800 s,
                // a session that expires at second 5400 ends at second 3600. If the connection
                // started after that estimate, the current time is used instead, so the end never
                // precedes the start.
                if (datefin == null) {
                    long temps = new Date().getTime();
                    // soustraction du timeout
                    datefin = new Date(temps - timeout * 1000);
                    // datedebut ne doit pas être postérieure à la date de fin
                    if (conn.debut != null) {
                        try {
                            // An unparsable start time is ignored, and the estimate is kept.
                            Date datedebut = formatter.parse(conn.debut);
                            if (datedebut.after(datefin)) {
                                datefin = new Date(temps);
                            }
                        } catch (ParseException ex) {
                        }
                    }
                }
                String date = formatter.format(datefin);
                conn.fin = date;

                log(Strings.get("logout_de") + " " + user.username);
                try {
                    // The number copied into `conn` during login identifies which row receives the
                    // end time.
                    connDB.modConnection(conn);
                } catch (JDBException ex) {
                    log("Erreur: connDB.modConnection " + ex.getMessage());
                }
            }
        }
    }

    /**
     * The message is written as HTML without escaping, so callers may pass markup such as the
     * login link built in `doGet`. The no-cache headers keep error pages out of browser caches.
     * The status is whatever the caller set beforehand, 200 by default.
     */
    protected void envoyerErreur(HttpServletResponse resp, String errmsg) {
        try {
            resp.setHeader("Pragma", "no-cache");
            resp.setHeader("Cache-Control", "no-cache");
            resp.setHeader("Expires", "0");
            resp.setContentType("text/html; charset=UTF-8");
            PrintWriter pw = resp.getWriter();

            pw.println("<html>");
            pw.println("<head>");
            pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");

            pw.println("<title>" + Strings.get("titre_erreur") + "</title>");
            pw.println("</head>");
            pw.println("<body>");

            pw.println(Strings.get("une_erreur") + " " + errmsg);
            pw.println("<br>");

            pw.println(Strings.get("bouton_retour"));
            pw.println("</body>");
            pw.println("</html>");

            pw.flush();

        } catch (IOException ex) {
            log("envoyerErreur: " + ex.getMessage());
        }
    }

    protected void envoyerPageEntree(User user, HttpServletResponse resp) {
        String cheminSite;

        // As in `login`, only the role "étudiant" maps to the student site.
        if ("étudiant".equals(user.fonction))
            cheminSite = cheminSiteEtudiants;
        else
            cheminSite = cheminSiteTuteurs;

        try {
            resp.sendRedirect(cheminSite + "index.html");
        } catch (IOException ex) {
            log("envoyerPageEntree: " + ex.getMessage());
            envoyerErreur(resp, Strings.get("erreur_lecture_fichier"));
        }
    }

    /**
     * Scans the user's connections from last to first and keeps the one with the latest parseable
     * start time that has at least one recorded page read. Because the comparison is strict, among
     * equal start times the one nearer the end of the list wins. A database error returns null at
     * once.
     */
    private Connection derniereConnexion(String numuser) {
        SimpleDateFormat isoformatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        Connection findconn = new Connection(null, numuser, null, null);
        Vector<Connection> connections;

        try {
            connections = connDB.findConnections(findconn);
        } catch (JDBException ex) {
            log("Erreur: derniereConnexion: JDBException: " + ex.getMessage());
            return null;
        }

        Date derniereDate = null;
        Connection derniereConnection = null;

        for (int ic = connections.size() - 1; ic >= 0; ic--) {
            Connection conn = connections.get(ic);
            Date debut = null;
            if (conn.debut != null) {
                try {
                    debut = isoformatter.parse(conn.debut);
                } catch (ParseException ex) {
                }

                if (debut != null && (derniereDate == null || debut.after(derniereDate))) {
                    Lecture lect = new Lecture(null, null, conn.numero);
                    try {
                        Vector<Lecture> lectures = lectDB.findLectures(lect);
                        if (lectures.size() > 0) {
                            derniereDate = debut;
                            derniereConnection = conn;
                        }
                    } catch (JDBException ex) {
                        log("derniereConnexion: " + ex.getMessage());
                        return null;
                    }
                }
            }
        }

        return derniereConnection;
    }

    /**
     * The end date is set before `invalidate`, because invalidation unbinds "jesuisvivant" and the
     * listener would otherwise store an estimated time. The redirect "../" is relative to the
     * current URL.
     */
    protected void logout(HttpServletResponse resp, HttpSession session) {
        MyMegaBidouille mmb = (MyMegaBidouille) session.getAttribute("jesuisvivant");
        if (mmb != null) {
            mmb.setDateFin(new Date());
        } else {
            log("erreur: pas d'attribut jesuisvivant pour le logout");
        }

        session.invalidate();

        // redirection vers le répertoire parent
        try {
            resp.sendRedirect("../");
        } catch (IOException ex) {
            log("logout: " + ex.getMessage());
            envoyerErreur(resp, Strings.get("erreur_redirection"));
        }
    }

    /**
     * Picks the page read with the highest numeric number in the last connection that has reads,
     * then redirects there. For example, key "/formation/M1/ch1" leads to cheminSite +
     * "formation/M1/ch1.html".
     */
    protected void dernierePage(HttpServletResponse resp, User user) {
        Connection dc = derniereConnexion(user.numero);

        if (dc == null) {
            log("dernierePage: dc == null");
            envoyerErreur(resp, Strings.get("derniere_connexion_introuvable"));
            return;
        }

        Lecture findlect = new Lecture(null, null, dc.numero);
        Vector<Lecture> lectures;
        try {
            lectures = lectDB.findLectures(findlect);
        } catch (JDBException ex) {
            log("dernierePage: " + ex.getMessage());
            envoyerErreur(resp, Strings.get("derniere_lecture_introuvable"));
            return;
        }

        if (lectures.size() == 0) {
            log("dernierePage: lectures.size() == 0");
            envoyerErreur(resp, Strings.get("derniere_lecture_introuvable"));
            return;
        }

        Lecture derniere = null;

        Iterator<Lecture> i = lectures.iterator();
        while (i.hasNext()) {
            Lecture lect = i.next();
            // The numbers are compared as integers, so "10" ranks above "9" where a string
            // comparison would not.
            if (derniere == null || Integer.parseInt(derniere.numero) < Integer.parseInt(lect.numero)) {
                derniere = lect;
            }
        }

        String redirection = derniere.alu + ".html";
        // fichier: on enlève "/" au début du nom du fichier
        if (redirection.length() > 0 && redirection.charAt(0) == '/') {
            redirection = redirection.substring(1);
        }

        // The no-cache headers stop the browser from reusing this redirect, whose target changes
        // as the user reads further.
        resp.setHeader("Pragma", "no-cache");
        resp.setHeader("Cache-Control", "no-cache");
        resp.setHeader("Expires", "0");

        String cheminSite;

        if ("étudiant".equals(user.fonction))
            cheminSite = cheminSiteEtudiants;
        else
            cheminSite = cheminSiteTuteurs;

        try {
            resp.sendRedirect(cheminSite + redirection);
        } catch (IOException ex) {
            log("dernierePage: " + ex.getMessage());
            envoyerErreur(resp, Strings.get("erreur_redirection"));
            return;
        }
    }

    /**
     * The MIME type is resolved from the lowercased path, and an unknown type is a 404. The file
     * is baseSite + codereq. The conditional headers are checked in order, then the caching
     * headers are set and either the whole file or the requested ranges are sent. Errors thrown
     * here reach the single catch and produce the error page.
     */
    protected void envoyerPage(HttpServletRequest req, HttpServletResponse resp, String codereq, String baseSite, boolean prefetch) {
        try {
            ServletContext contexte = getServletContext();
            if (contexte == null) {
                throw new IOException("envoyerPage: getServletContext est null");
            }

            String mime = contexte.getMimeType(codereq.toLowerCase());

            if (mime == null) {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                throw new IOException("envoyerPage: " + Strings.get("mime_inconnu") + " " + codereq);
            }

            File inputFile = new File(baseSite + codereq);

            if (!inputFile.exists()) {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                throw new IOException(Strings.get("fichier_inexistant") + " " + inputFile.getPath());
            }

            long lastModified = inputFile.lastModified();
            // The tag combines path, size and modification time, as in "/a.html_2048_<mtime>", so
            // it changes whenever the file is replaced or edited.
            String eTag = codereq + "_" + inputFile.length() + "_" + lastModified;

            // Validate request headers for caching ---------------------------------------------------

            // If-None-Match header should contain "*" or ETag. If so, then return 304.
            String ifNoneMatch = req.getHeader("If-None-Match");
            if (ifNoneMatch != null && matches(ifNoneMatch, eTag)) {
                resp.setHeader("ETag", eTag); // Required in 304.
                resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }

            // If-Modified-Since header should be greater than LastModified. If so, then return 304.
            // This header is ignored if any If-None-Match header is specified.
            long ifModifiedSince = req.getDateHeader("If-Modified-Since");
            // The header has one-second precision, hence the 1000 ms margin. With a file time of
            // 5500 ms and a header of 5000, 6000 > 5500 gives 304.
            if (ifNoneMatch == null && ifModifiedSince != -1 && ifModifiedSince + 1000 > lastModified) {
                resp.setHeader("ETag", eTag); // Required in 304.
                resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }

            // If-Match header should contain "*" or ETag. If not, then return 412.
            String ifMatch = req.getHeader("If-Match");
            if (ifMatch != null && !matches(ifMatch, eTag)) {
                resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                return;
            }

            // If-Unmodified-Since header should be greater than LastModified. If not, then return 412.
            long ifUnmodifiedSince = req.getDateHeader("If-Unmodified-Since");
            // With a header of 5000 and a file time of 6500, 6000 <= 6500 means the file changed
            // after the header time, so 412 is returned.
            if (ifUnmodifiedSince != -1 && ifUnmodifiedSince + 1000 <= lastModified) {
                resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                return;
            }

            String range = req.getHeader("Range");

            resp.setHeader("Accept-Ranges", "bytes");  // support bytes-ranges
            resp.setHeader("ETag", eTag);

            if (!prefetch) {
                // calcul de la date actuelle et ajout d'un jour à la durée de validité
                // du cache du navigateur
                long maintenant = new Date().getTime();
                // This is 86,400,000 ms; the Expires value and the max-age of 86400 s below
                // describe the same one-day window.
                long expiration = maintenant + 24 * 3600 * 1000;    // 24 heures en millisecondes

                // ajout de l'expiration
                resp.addDateHeader("Expires", expiration);  // Re-validate after 1 day

                // date de dernière modification du fichier
                long derniereModif;
                // `lastModified` returns 0 when the time cannot be read, and the current time is
                // sent instead.
                try {
                    derniereModif = inputFile.lastModified();
                } catch (SecurityException ex) {
                    derniereModif = 0;
                }
                if (derniereModif != 0)
                    resp.addDateHeader("Last-Modified", derniereModif);
                else
                    resp.addDateHeader("Last-Modified", maintenant);

                resp.setHeader("Cache-Control", "private, max-age=86400");  // Cache the file within a day.
            } else {
                // prefetch -> ne pas sauver la page dans le cache du navigateur
                resp.setHeader("Cache-Control", "private");
            }

            // envoi du fichier entier ou des parties demandées
            if (range == null) {
                // Without a Range header the whole file goes out with status 200 and its exact
                // length.
                resp.setContentType(mime);
                resp.setContentLength((int)inputFile.length());
                OutputStream out = resp.getOutputStream();
                envoyerFichier(out, inputFile);
            } else {
                envoyerPartiesFichier(req, resp, range, inputFile, eTag, mime, true);
            }

        } catch (IOException ex) {
            log("envoyerPage: IOException: " + ex.getMessage());
            envoyerErreur(resp, Strings.get("erreur_lecture_fichier"));
        }
    }

    // Verify if ETag is matching with If-Match and If-None-Match. ----------------------------------

    private static boolean matches(String matchHeader, String toMatch) {
        // The header is split on commas with any surrounding spaces and sorted, because
        // `binarySearch` requires a sorted array. A match is the exact tag or "*".
        String[] matchValues = matchHeader.split("\\s*,\\s*");
        Arrays.sort(matchValues);
        return Arrays.binarySearch(matchValues, toMatch) > -1
                || Arrays.binarySearch(matchValues, "*") > -1;
    }

    // =========================================================================================

    protected void envoyerFichier(OutputStream outs, File inputFile) {
        try (BufferedInputStream bin = new BufferedInputStream(new FileInputStream(inputFile))) {
            BufferedOutputStream bout = new BufferedOutputStream(outs);
            int length = 1024;
            byte[] ch = new byte[length];

            while ((length = bin.read(ch)) != -1) {
                bout.write(ch, 0, length);
            }

            bout.flush();

        } catch (IOException ex) {
            log("envoyerFichier '" + inputFile.getName() + "': IOException: " + ex.getMessage());
        }
    }

    /**
     * `start` and `end` are inclusive byte offsets, so 0..99 gives a length of 100.
     */
    protected class Range {
        long start;
        long end;
        long length;
        long total; // Total length of the associated file.

        public Range(long start, long end, long total) {
            this.start = start;
            this.end = end;
            this.length = end - start + 1;
            this.total = total;
        }
    }

    // =========================================================================================

    // Return substring of given range value.
    private static long sublong(String value, int beginIndex, int endIndex) {
        String substring = value.substring(beginIndex, endIndex);
        return (substring.length() > 0) ? Long.parseLong(substring) : -1;
    }

    // Copy single part range.
    private static void envoyerUnePartie(RandomAccessFile input, OutputStream output, long start,
            long length) throws IOException {
        byte[] buffer = new byte[1024];
        int read;

        if (input.length() == length) {
            // Write full range.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } else {
            // Write partial range.
            input.seek(start);
            long toRead = length;

            while ((read = input.read(buffer)) > 0) {
                if ((toRead -= read) > 0) {
                    output.write(buffer, 0, read);
                } else {
                    output.write(buffer, 0, (int) toRead + read);
                    break;
                }
            }
        }
    }

    // =========================================================================================

    protected void envoyerPartiesFichier(HttpServletRequest req, HttpServletResponse resp, String range, File inputFile, String eTag, String mime, boolean contenu) {
        long length = inputFile.length();
        long lastModified = inputFile.lastModified();
        List<Range> ranges = new ArrayList<Range>();
        Range full = new Range(0, length - 1, length);

        String MULTIPART_BOUNDARY = "MULTIPART_BYTERANGES";

        try {
            // Validate Range header -----------------------------------------------------------------

            if (!range.matches("^bytes=\\d*-\\d*(,\\d*-\\d*)*$")) {
                resp.setHeader("Content-Range", "bytes */" + length); // Required in 416.
                resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return;
            }

            // If-Range header should either match ETag or be greater then LastModified. If not,
            // then return full file.
            String ifRange = req.getHeader("If-Range");

            // An If-Range equal to the ETag keeps the ranges. Any other value is read as a date:
            // if it is older than the file by more than a second, or is unparsable, the whole file
            // is sent instead.
            if (ifRange != null && !ifRange.equals(eTag)) {
                try {
                    long ifRangeTime = req.getDateHeader("If-Range"); // Throws IAE if invalid.
                    if (ifRangeTime != -1 && ifRangeTime + 1000 < lastModified) {
                        ranges.add(full);
                    }
                } catch (IllegalArgumentException ignore) {
                    ranges.add(full);
                }
            }

            // If any valid If-Range header, then process each part of byte range.
            if (ranges.isEmpty()) {
                // `substring(6)` drops "bytes=". On a 2000-byte file, "-500" becomes 1500-1999,
                // "1000-" becomes 1000-1999, and an end past 1999 is clamped to 1999.
                for (String part : range.substring(6).split(",")) {
                    long start = sublong(part, 0, part.indexOf("-"));
                    long end = sublong(part, part.indexOf("-") + 1, part.length());

                    if (start == -1) {
                        start = length - end;
                        end = length - 1;
                    } else if (end == -1 || end > length - 1) {
                        end = length - 1;
                    }

                    // Check if Range is syntactically valid. If not, then return 416.
                    if (start > end) {
                        resp.setHeader("Content-Range", "bytes */" + length); // Required in 416.
                        resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                        return;
                    }

                    // Add range.
                    ranges.add(new Range(start, end, length));
                }
            }

            RandomAccessFile input = null;
            OutputStream output = null;

            try {
                input = new RandomAccessFile(inputFile, "r");
                output = resp.getOutputStream();  // sortie du flux courant

                // The whole-file case keeps status 200 but still sends a Content-Range header
                // covering the entire file.
                if (ranges.isEmpty() || ranges.get(0) == full) {
                    // Return full file.
                    Range r = full;
                    resp.setContentType(mime);
                    resp.setHeader("Content-Range", "bytes " + r.start + "-" + r.end + "/" + r.total);

                    if (contenu) {
                        resp.setHeader("Content-Length", String.valueOf(r.length));
                        envoyerUnePartie(input, output, r.start, r.length);
                    }

                } else if (ranges.size() == 1) {
                    // Return single part of file.
                    Range r = ranges.get(0);
                    resp.setContentType(mime);
                    resp.setHeader("Content-Range", "bytes " + r.start + "-" + r.end + "/" + r.total);
                    resp.setHeader("Content-Length", String.valueOf(r.length));
                    resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // 206.

                    // Copy single part range.
                    if (contenu)
                        envoyerUnePartie(input, output, r.start, r.length);

                } else {
                    // Return multiple parts of file.
                    resp.setContentType("multipart/byteranges; boundary=" + MULTIPART_BOUNDARY);
                    resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // 206.

                    // Copy multi part range.
                    if (contenu) {
                        // Part headers go through the PrintWriter and are flushed before the raw
                        // bytes are written to the same stream, so each header precedes its part.
                        PrintWriter pw = new PrintWriter(output);

                        for (Range r : ranges) {
                            pw.println();
                            pw.println("--" + MULTIPART_BOUNDARY);
                            pw.println("Content-Type: " + mime);
                            pw.println("Content-Range: bytes " + r.start + "-" + r.end + "/" + r.total);
                            pw.flush();
                            envoyerUnePartie(input, output, r.start, r.length);
                        }

                        pw.println();
                        pw.println("--" + MULTIPART_BOUNDARY + "--");
                        pw.flush();
                    }
                }
            } finally {
                // Both the file and the response stream are closed, and errors while closing are
                // ignored.
                try {
                    if (input != null) {
                        input.close();
                    }

                    if (output != null) {
                        output.close();
                    }
                } catch (IOException ignore) {
                }
            }
        } catch (IOException ex) {
            log("envoyerPartiesFichier '" + inputFile.getName() + "': " + ex.getClass().getName() + ": " + ex.getMessage());
            if (ex.getCause() != null)
                log("(" + ex.getCause().getClass().getName() + ": " + ex.getCause().getMessage() + ")");
        }
    }

    // échappement des caractères spéciaux HTML
    private static String echapperHTML(String s) {
        if (s == null)
            return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Any existing session is enough; no user attribute is needed. The equation text is rendered
     * to PNG in memory first, so the exact Content-Length can be set before any byte is written.
     * On a rendering failure, the text is escaped before it is echoed on the error page.
     */
    protected void imageEquation(HttpServletRequest req, HttpServletResponse resp, String texte) {
        HttpSession session = req.getSession(false);
        if (session == null) {
            log("exo: " + Strings.get("erreur_pas_de_session") + " " + req.getRequestURL());
            envoyerErreur(resp, Strings.get("session_expiree"));
            return;
        }

        BufferedImage img = Equation.creerImage(texte);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        try {
            Equation.enregistrerImage(img, bout);
        } catch (IOException ex) {
            envoyerErreur(resp, Strings.get("erreur_creation_image") + " " + echapperHTML(texte));
            log("imageEquation: " + ex.getClass().getName() + ": " + ex.getMessage() + " (" + Strings.get("equation") + " " + texte + ")");
            return;
        }

        byte[] beq = bout.toByteArray();
        resp.setContentType("image/png");
        resp.setContentLength(beq.length);

        try {
            BufferedOutputStream out = new BufferedOutputStream(resp.getOutputStream());

            for (int i = 0; i < beq.length; i++)
                out.write(beq[i]);
            out.flush();

        } catch (IOException ex) {
            log("imageEquation: IOException: " + ex.getMessage());
        }
    }
}
