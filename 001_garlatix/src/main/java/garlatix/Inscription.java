package garlatix;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import garlatix.base.Coord;
import garlatix.base.CoordDB;
import garlatix.base.User;
import garlatix.base.UserDB;
import garlatix.jdb.JDBException;

/** Servlet d'inscription des nouveaux utilisateurs.
 *  Le premier inscrit devient administrateur ; pour les suivants,
 *  la demande est signalée par courriel au secrétariat.
 */
public class Inscription extends HttpServlet
{
    /** Fichier de configuration initiale. */
    static String fichierProperties = "ServletProperties";

    /** Nom de l'hôte du serveur SMTP. */
    String smtpServer;

    /** Courriel administrateur du site. */
    String emailAdmin;

    /** Courriel du secrétariat. */
    String emailSecr;

    /** URL de la base de données UTILISATEURS. */
    protected String userDBURL;

    /** Nom d'utilisateur de la base de données UTILISATEURS. */
    protected String userDBUSER;

    /** Mot de passe de la base de données UTILISATEURS. */
    protected String userDBPASSWORD;

    /** Noms des formations. */
    protected String[] noms_formations;

    /** Titres des formations. */
    protected String[] titres_formations;

    /** Base de données des utilisateurs. */
    UserDB userDB;

    /** Base de données des coordonnées des utilisateurs. */
    CoordDB coordDB;

    @Override
    public void init(ServletConfig config)
    throws ServletException
    {
        super.init(config);

        // lire les paramètres de ServletProperties :
        Properties props = new Properties();
        try (InputStreamReader lecteur = new InputStreamReader(getClass().getResourceAsStream(fichierProperties),
                                                               "UTF-8")) {
            props.load(lecteur);
            smtpServer = props.getProperty("smtpServer");
            emailAdmin = props.getProperty("emailAdmin");
            emailSecr  = props.getProperty("emailSecr");
            userDBURL = props.getProperty("userDBURL");
            userDBUSER = props.getProperty("userDBUSER");
            userDBPASSWORD = props.getProperty("userDBPASSWORD");
            // liste de formations : "nom_formation:titre_formation|..."
            String s_formations = props.getProperty("formations");
            if ((s_formations == null) || "".equals(s_formations)) {
                noms_formations = null;
                titres_formations = null;
            } else {
                // Example: "a:Titre A|b" gives names {a, b} and titles {Titre A, b}. A missing
                // title falls back to the name.
                String[] formations = s_formations.split("\\|");
                noms_formations = new String[formations.length];
                titres_formations = new String[formations.length];
                for (int i = 0; i < formations.length; i++) {
                    // Only the first two parts are used, so "x:y:z" gives name "x" and title "y".
                    String[] nom_titre = formations[i].split(":");
                    noms_formations[i] = nom_titre[0];
                    if (nom_titre.length > 1) {
                        titres_formations[i] = nom_titre[1];
                    } else {
                        titres_formations[i] = noms_formations[i];
                    }
                }
            }
                 
        } catch (IOException ex) {
            // A failed load is only logged. init goes on to open the databases with whatever
            // fields were set.
            erreur(Strings.get("erreur_proprietes") + " ", ex);
        }

        // ouvrir la base de données UTILISATEURS :
        userDB = new UserDB(userDBURL, userDBUSER, userDBPASSWORD);
        // créer cette base si elle n'existe pas :
        try {
            if (! userDB.tableExists()) {
                log(Strings.get("info_creation_table_utilisateurs"));
                userDB.createDB();
            }
        } catch (JDBException ex) {
            // A failure to create the table is logged and does not stop initialisation.
            erreur(Strings.get("erreur_creation_table_utilisateurs"), ex);
        }

        // ouvrir la base de données COORDONNEES :
        coordDB = new CoordDB(userDBURL, userDBUSER, userDBPASSWORD);
        // créer cette base si elle n'existe pas :
        try {
            if (! coordDB.tableExists()) {
                log(Strings.get("info_creation_table_coordonnees"));
                coordDB.createDB();
            }
        } catch (JDBException ex) {
            erreur(Strings.get("erreur_creation_table_coordonnees"), ex);
        }
    }

    /** Tronque une string à une taille maximale.
     *  @param s la string à tronquer.
     *  @param taille maximale de la string tronquée.
     *  @return la string donnée, trimé spaces,
     *          mais pas plus longue que 'taille'.
     *          Le null n'est pas converti en "".
     */
    protected static String tronquer(String s, int taille)
    {
        // null stays null. Otherwise the value is trimmed, then cut: "  abcdef " with taille 3
        // gives "abc".
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.length() > taille) {
            return s.substring(0, taille);
        } else {
            return s;
        }
    }

    /** Signaler une erreur.
     * @param msg une description de la cause.
     */
    protected void erreur(String msg)
    {
        log(Strings.get("erreur") + " : " + msg);
    }

    /** Signaler une exception.
     * @param msg une description de la cause.
     * @param ex l'exception.
     */
    protected void erreur(String msg, Exception ex)
    {
        // With no description, the generic error label is used so the log line still starts with
        // text.
        if (msg == null) {
            msg = Strings.get("erreur");
        }
        String nmsg = msg + " : " + ex.getClass().getName()
            + " : " + ex.getMessage();
        log(nmsg);
    }

    /** Répondre à une demande d'inscription.
     * Une seule à la fois : le nom libre et le premier utilisateur sont vérifiés avant l'ajout.
     * @param req la requête du client.
     * @param resp la réponse du serveur.
     */
    @Override
    public synchronized void doPost(HttpServletRequest req,
                       HttpServletResponse resp)
    throws ServletException, IOException
    {
        // déterminer le charset du formulaire envoyé par l'utilisateur :
        if (req.getCharacterEncoding() == null) {
            req.setCharacterEncoding("UTF-8");
        }

        // récupérer et vérifier le nom d'utilisateur :
        String username = tronquer(req.getParameter("username"), 15);
        // The name was trimmed and cut to 15 characters before these checks. A longer name is
        // shortened silently, not refused.
        if ((username == null) || "".equals(username)) {
            // l'utilisateur n'a pas donné de nom
            envoyerErreur(resp, Strings.get("manque_nom_utilisateur"));
            return;
        }

        // Spaces, accents and capitals are tested before the general whitelist only to give a more
        // precise message. The whitelist alone would reject them too.
        if (username.indexOf(' ') != -1) {
            envoyerErreur(resp, Strings.get("espaces_nom_utilisateur"));
            return;
        }

        String accents = "àâéèêëîïôöùûüçÀÂÉÈÊËÎÏÔÙÛÜÇ";
        for (int i = 0; i < accents.length(); i++) {
            if (username.indexOf(accents.charAt(i)) != -1) {
                envoyerErreur(resp, Strings.get("accents_nom_utilisateur"));
                return;
            }
        }

        String majuscules = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (int i = 0; i < majuscules.length(); i++) {
            if (username.indexOf(majuscules.charAt(i)) != -1) {
                envoyerErreur(resp, Strings.get("majuscules_nom_utilisateur"));
                return;
            }
        }

        // n'autoriser que les lettres courantes dans un nom :
        String autorises = "abcdefghijklmnopqrstuvwxyz0123456789.-_";
        // Every character must be a lowercase ASCII letter, a digit, '.', '-' or '_'.
        for (int i = 0; i < username.length(); i++) {
            if (autorises.indexOf(username.charAt(i)) == -1) {
                envoyerErreur(resp, Strings.get("caracteres_nom_utilisateurs"));
                return;
            }
        }

        // Vérifier que le nom d'utilisateur n'existe pas encore :
        User user = new User(username);
        // doPost is synchronized on this servlet instance. The free-name check here and the
        // addUser call below cannot interleave with another registration handled by the same
        // instance.
        try {
            Vector<User> fusers = userDB.findUsers(user);
            if(fusers.size() > 0) {
                // le nom d'utilisateur est déjà en cours d'utilisation
                envoyerErreur(resp, Strings.get("nom_deja_pris"));
                return;
            }
        } catch (JDBException ex) {
            erreur(Strings.get("erreur_verif_nom_utilisateur"), ex);
            envoyerErreur(resp, Strings.get("erreur_verif_nom_utilisateur"));
            return;
        }

        // récupérer le mot de passe principal :
        String motdepasse = tronquer(req.getParameter("motdepasse"), 20);
        if ((motdepasse == null) || "".equals(motdepasse)) {
            // l'utilisateur a donné de mot de passe vide
            envoyerErreur(resp, Strings.get("manque_mdp"));
            return;
        }
        // The length is measured after trimming and truncation to 20, so it ranges from 5 to 20.
        if (motdepasse.length() < 5) {
            // mot de passe trop court
            envoyerErreur(resp, Strings.get("mdp_trop_court"));
            return;
        }

        // mot de passe de répétition :
        String motdepasse2 = tronquer(req.getParameter("motdepasse2"), 20);
        // A missing repeat gives null, which never equals the password. Both values are cut to 20
        // characters, so two entries that differ only after the 20th character are accepted.
        if (! motdepasse.equals(motdepasse2)) {
            // mots de passe non identiques
            envoyerErreur(resp, Strings.get("mdp_differents"));
            return;
        }

        // vérifier le code postal :
        if (! "".equals(req.getParameter("codepostal"))) {
            try {
                // "".equals(null) is false, so a missing codepostal parameter reaches
                // Integer.valueOf(null). That throws NumberFormatException and is rejected like a
                // non-number.
                Integer.valueOf(req.getParameter("codepostal"));
            } catch (NumberFormatException ex) {
                // le code postal n'est pas un nombre
                envoyerErreur(resp, Strings.get("cp_entier"));
                return;
            }
        }

        // s'il n'y a pas d'utilisateur, l'inscription
        // est acceptée automatiquement comme admin :
        boolean premierUtilisateur = false;
        try {
            // If the count fails, the error is only logged. The request then goes on as an
            // ordinary registration, not as the administrator's.
            if (userDB.nbRecords() == 0) {
                premierUtilisateur = true;
            }
        } catch (JDBException ex) {
            erreur(Strings.get("erreur_verif_premier_util"), ex);
        }

        // remplir le reste des données du nouvel utilisateur
        initUser(user, req, premierUtilisateur);

        // vérifier la validité de l'adresse du courriel :
        if ((user.email == null)
            || (user.email.indexOf('@') == -1)
            || (user.email.indexOf('.') == -1)) {
            envoyerErreur(resp, Strings.get("mail_invalide"));
            return;
        }

        // vérifier la date de naissance :
        String jourNaissance = tronquer(req.getParameter("jourNaissance"), 2);
        String moisNaissance = tronquer(req.getParameter("moisNaissance"), 2);
        String anNaissance = tronquer(req.getParameter("anNaissance"), 4);
        // il faut une année sur 4 caractères si le jour ou le mois est donné :
        if ( (    (jourNaissance != null)
               && (! "".equals(jourNaissance))
               && (! "01".equals(jourNaissance)))
            || (    (moisNaissance != null)
                    && (! "".equals(moisNaissance))
                    && (! "01".equals(moisNaissance)))
            ){
            // Here the day or month was set to something other than empty or "01", so a
            // 4-character year is required. Day "15" with year "90" is rejected. Day "01" and
            // month "01" pass with any year.
            if ((anNaissance == null)
                || (anNaissance.length() != 4)) {
                envoyerErreur(resp, Strings.get("date_naissance_invalide"));
                return;
            }
        }

        // enregistrer l'utilisateur dans les bases de données :
        try {
            // The number is assigned by the database, so the user is read back to get it. The
            // first match replaces the local object.
            userDB.addUser(user);
            // relire l'utilisateur enregistré pour obtenir son numéro :
            Vector<User> fusers = userDB.findUsers(user);
            if(fusers.size() > 0) {
                user = fusers.get(0);
            } else {
                // The user keeps a null numero here, so no coordinates are stored below, but the
                // registration still goes on.
                erreur(Strings.get("utilisateur_non_retrouve") + " : " + user);
            }
        } catch (JDBException ex) {
            erreur(Strings.get("erreur_recherche_apres_ajout"), ex);
            envoyerErreur(resp, Strings.get("erreur_recherche_apres_ajout"));
            return;
        }

        // ajouter les coordonnées :
        Coord coord = null;

        // When coord stays null, the confirmation page lists no coordinates.
        if (user.numero == null) {
            // pas de numéro : les coordonnées ne peuvent être enregistrées
            erreur(Strings.get("erreur_ajout_coordonnees"));
        } else {
            coord = new Coord(user.numero);
            initCoord(coord, req);
            try {
                coordDB.addCoord(coord);
            } catch (JDBException ex) {
                erreur("coordDB.addCoord", ex);
                envoyerErreur(resp, Strings.get("erreur_ajout_coordonnees"));
                return;
            }
        }

        // The first user is validated at once, so no request is sent to the secretariat.
        if (! premierUtilisateur) {
            // envoyer un courriel au secrétariat
            envoyerMailAdmin(user, req);
        }

        // consigner :
        log(Strings.get("demande_inscription") + " " + user.username);

        // confirmer au demandeur :
        confirmerDemande(resp, user, coord, motdepasse, premierUtilisateur);
    }

    /** Afficher le formulaire d'inscription vide.
     *  @param req la requête du client.
     *  @param resp la réponse du serveur.
     */
    @Override
    public void doGet(HttpServletRequest req,
                      HttpServletResponse resp)
    throws ServletException, IOException
    {
        // déterminer la formation et la fonction :
        String nom_formation = req.getParameter("formation");
        if (nom_formation == null) {
            // Without a formation parameter, the first configured formation is preselected.
            if (noms_formations != null) {
                // sélectionner la première formation :
                nom_formation = noms_formations[0];
            }
        }
        // A name not found in the configuration keeps the name itself as its title.
        String titre_formation = nom_formation;
        if (noms_formations != null) {
            for (int i = 0; i < noms_formations.length; i++) {
                if (noms_formations[i].equals(nom_formation)) {
                    titre_formation = titres_formations[i];
                    break;
                }
            }
        }

        String fonction = req.getParameter("fonction");
        if (fonction == null) {
            fonction = "etudiant";
        }
        // The plain-ASCII parameter value is turned into the accented form used on the page.
        if ("etudiant".equals(fonction)) {
            fonction = "étudiant";
        }

        // envoyer le formulaire :
        req.setAttribute("nom_formation", nom_formation);
        req.setAttribute("titre_formation", titre_formation);
        req.setAttribute("fonction", fonction);
        envoyerPageFormulaire(req, resp);
    }

    /** Envoyer la page HTML du formulaire d'inscription.
     * @param req la requête du client.
     * @param resp la réponse du servlet.
     */
    public void envoyerPageFormulaire(HttpServletRequest req, HttpServletResponse resp)
    {
        try {
            // transmettre à la page JSP du formulaire :
            getServletContext().getRequestDispatcher("/WEB-INF/jsp/inscription.jsp")
                .forward(req, resp);
        } catch(ServletException ex) {
            // If the JSP cannot be forwarded to, a simple error page is written instead.
            log("Administration: envoyerPageConnexion: "
                + ex.getClass() + ": " + ex.getMessage());
            // si la page ne peut être envoyée,
            // envoyer une page d'erreur simple :
            envoyerErreur(resp, Strings.get("erreur_cf_log"));
        } catch(IOException ex) {
            log("Administration: envoyerPageConnexion: " + ex.getClass()
                + ": " + ex.getMessage());
            envoyerErreur(resp, Strings.get("erreur_cf_log"));
        }
    }

    /** Initialiser l'utilisateur avec les paramètres de la requête.
     *  @param user l'utilisateur à initialiser.
     *  @param req la requête du client.
     *  @param premierUtilisateur si l'utilisateur devient administrateur.
     */
    protected void initUser(User user, HttpServletRequest req,
                            boolean premierUtilisateur)
    {
        // récupérer le reste des données du nouvel utilisateur :
        user.nom    = tronquer(req.getParameter("nom"), 30);
        // A single-letter name is left as is. Only names of two or more characters starting with a
        // lowercase letter are capitalised.
        if ((user.nom != null) && (user.nom.length() > 1)
            && (Character.isLowerCase(user.nom.charAt(0)))){
            // mettre en majuscules la première lettre du nom :
            user.nom = user.nom.substring(0, 1).toUpperCase()
                + user.nom.substring(1);
        }
        user.prenom = tronquer(req.getParameter("prenom"), 20);
        if ((user.prenom != null) && (user.prenom.length() > 1)
            && (Character.isLowerCase(user.prenom.charAt(0)))){
            // mettre en majuscules la première lettre du prénom :
            user.prenom = user.prenom.substring(0, 1).toUpperCase()
                + user.prenom.substring(1);
        }
        // The password is read and truncated exactly as in doPost, so the stored hash is of the
        // same value that was checked.
        String motdepasse = tronquer(req.getParameter("motdepasse"), 20);
        // chiffrer le mot de passe :
        try {
            user.password = UserDB.encryptSHA256(motdepasse);
        } catch (NoSuchAlgorithmException ex) {
            erreur("initUser: NoSuchAlgorithmException", ex);
            // If SHA-256 is unavailable, the password is stored with UserDB.encrypt instead.
            user.password = UserDB.encrypt(motdepasse);
        }
        user.email = tronquer(req.getParameter("email"), 40);

        // The first user always becomes administrator, whatever the form's fonction field says.
        if (premierUtilisateur) {
            user.fonction = "administrateur";
        } else {
            user.fonction = tronquer(req.getParameter("fonction"), 20);
        }

        String jourNaissance = tronquer(req.getParameter("jourNaissance"), 2);
        String moisNaissance = tronquer(req.getParameter("moisNaissance"), 2);
        String anNaissance = tronquer(req.getParameter("anNaissance"), 4);
        // Day "01", month "01" and year "19" are taken as the form's untouched default and stored
        // as an empty birth date. Otherwise the parts are joined as year-month-day: "1990", "03",
        // "15" gives "1990-03-15".
        if ("01".equals(jourNaissance)
            && "01".equals(moisNaissance)
            && "19".equals(anNaissance)) {
            user.naissance = "";
        } else {
            // 'naissance' au format YYYY-MM-DD
            user.naissance = anNaissance + "-" + moisNaissance + "-" + jourNaissance;
        }

        user.formation = tronquer(req.getParameter("formation"), 15);
        user.niveau = tronquer(req.getParameter("niveau"), 20);
        user.modules = tronquer(req.getParameter("modules"), 20);
        user.matiere = tronquer(req.getParameter("matiere"), 40);
        user.classe = tronquer(req.getParameter("classe"), 40);

        // metre la date courante :
        Date now = new Date();
        // The registration date uses the same year-month-day layout as naissance. The formatter is
        // local, so no instance is shared between requests.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String date = formatter.format(now);
        user.dateinscription = date;

        user.centre = tronquer(req.getParameter("centre"), 20);

        if (premierUtilisateur) {
            // "1" marks the account as validated. Other accounts get "0" and wait for validation.
            user.valide = "1";
        } else {
            user.valide = "0";
        }
    }

    /** Initialiser les coordonnées avec les paramètres de la requête.
     *  @param coord les coordonnées à initialiser.
     *  @param req la requête du client.
     */
    protected void initCoord(Coord coord, HttpServletRequest req)
    {
        coord.rue1 = tronquer(req.getParameter("rue1"), 100);
        coord.rue2 = tronquer(req.getParameter("rue2"), 100);
        coord.codepostal = tronquer(req.getParameter("codepostal"), 6);
        // An empty postal code is stored as null, not as "".
        if ("".equals(coord.codepostal)) {
            coord.codepostal = null;
        }
        coord.ville = tronquer(req.getParameter("ville"), 50);
        // Unlike nom and prenom, the first character is uppercased without checking that it was
        // lowercase, for any value of two or more characters.
        if ((coord.ville != null) && (coord.ville.length() > 1)) {
            coord.ville = 
                Character.toUpperCase(coord.ville.charAt(0))
                + coord.ville.substring(1);
        }
        coord.pays = tronquer(req.getParameter("pays"), 30);
        if ((coord.pays != null) && (coord.pays.length() > 1)) {
            coord.pays =
                Character.toUpperCase(coord.pays.charAt(0))
                + coord.pays.substring(1);
        }
        coord.telephone = tronquer(req.getParameter("telephone"), 20);
        coord.connection = tronquer(req.getParameter("connection"), 30);
        coord.acces = tronquer(req.getParameter("acces"), 30);
    }

    /** Envoyer un courriel au secrétariat lui signalant
     *  une nouvelle demande d'accès.
     *  @param user l'utilisateur inscrit.
     *  @param req la requête du client.
     */
    protected void envoyerMailAdmin(User user, HttpServletRequest req)
    {
        String from = emailAdmin;
        String to = emailSecr;
        String subject = Strings.get("inscription") + " "
            + user.formation + " " + user.username;
        String body = user.prenom + " " + user.nom
            + " " + Strings.get("a_demande_inscription");
        if ("tuteur".equals(user.fonction)) {
            body += " " + Strings.get("comme_tuteur");
        }
        body += " " + Strings.get("sous_nom_utilisateur") + " '" + user.username + "'";
        body += " " + Strings.get("pour_formation") + " " + user.formation + "\n";

        Mail courriel = new Mail(this, req.getServerName(), smtpServer, 25,
                                 from, to, user.email);
        courriel.definirMessage(subject, body);
        try {
            // A mail failure is only logged. The applicant still receives the confirmation page.
            courriel.envoyer(true);
        } catch (IOException ex) {
            erreur("envoyerMailAdmin", ex);
        }
    }

    /** Échapper les caractères spéciaux HTML d'un texte.
     *  @param s le texte à échapper (peut être null).
     *  @return le texte échappé.
     */
    private static String echapperHtml(String s)
    {
        if (s == null) {
            return null;
        }
        // The ampersand is replaced first. If it came later, it would also be replaced inside the
        // entities added for <, >, quotes and apostrophes, escaping them twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Confirmer au client la réception de sa demande d'inscription
     *  en lui envoyant une page HTML.
     */
    public void confirmerDemande(HttpServletResponse resp, User user, Coord coord,
                                 String mdp, boolean premierUtilisateur)
    {
        try {
            resp.setContentType("text/html; charset=UTF-8");
            PrintWriter pw = resp.getWriter();
            pw.println("<html>");
            pw.println("<head>");
            pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
            pw.println("<title>" + Strings.get("titre_page_confirmation") + "</title>");
            pw.println("</head>");
            pw.println("<body>");
            if (premierUtilisateur) {
                pw.println("<p>" + Strings.get("inscription_validee") + "</p>");
                pw.println("<p><a href=\"Administration\">" + Strings.get("titre_administration") + "</a></p>");
            } else {
                pw.println("<p>" + Strings.get("demande_envoyee") + "</p>");
                // Only non-administrator applicants see their password echoed back, HTML-escaped.
                pw.println("<p>" + Strings.get("votre_mdp") + " '<tt>" + echapperHtml(mdp) + "</tt>'</p>");
                pw.println("<p>" + Strings.get("notez_le") + "</p>");
            }
            pw.println("<br>");
            pw.println("<pre>");

            // afficher les données de l'utilisateur, sauf le mot de passe :
            String[] userFields = UserDB.fields;
            Object [] uv = user.getFieldValues();
            for (int i = 0; i < userFields.length; i++) {
                // The values are matched to UserDB.fields by position. The password field is
                // skipped by name, and null values are not listed.
                if (    (uv[i] != null)
                        && (! "password".equals(userFields[i]))) {
                    pw.println(userFields[i] + " :  " + echapperHtml(uv[i].toString()));
                }
            }
            if (coord != null) {
                pw.println("");
                // afficher les coordonnées :
                String[] coordFields = CoordDB.fields;
                Object [] cv = coord.getFieldValues();
                for (int i = 0; i < coordFields.length; i++) {
                    if (cv[i] != null){
                        pw.println(coordFields[i] + " :  " + echapperHtml(cv[i].toString()));
                    }
                }
            }

            pw.println("</pre>");

            if (! premierUtilisateur) {
                pw.println("<br>");
                pw.println("<p>" + Strings.get("mail_quand_inscription_validee") + "</p>");
            }

            pw.println("</body>");
            pw.println("</html>");

            pw.flush();

        } catch (IOException ex) {
            erreur("confirmerDemande", ex);
        }
    }

    /** Envoyer au client la page HTML avertissant d'une erreur.
     *  @param errmsg message à inclure dans le corps de la page.
     *  @param resp la réponse du servlet.
     */
    public void envoyerErreur(HttpServletResponse resp, String errmsg)
    {
        try {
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
            erreur("envoyerErreur", ex);
        }
    }
}
