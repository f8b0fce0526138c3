/*
 * This servlet lets tutors and higher roles log in, then shows two kinds of HTML tables. One lists
 * the students they may see, with each student's latest connection. The other lists the pages one
 * student read, with the last read date of each. init reads settings from a UTF-8 properties
 * resource, builds the three database helpers and creates the connections and readings tables when
 * they are missing. doPost checks the login and stores the User in the session under "user". doGet
 * reads that attribute back and, according to the numetudiant and numtuteur parameters, calls
 * envoyerPageLectures or envoyerPageEtudiants. Failures are logged and answered with
 * envoyerErreur's small error page instead of an exception.
 */
package garlatix;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import garlatix.base.Connection;
import garlatix.base.ConnectionDB;
import garlatix.base.LectureDB;
import garlatix.base.User;
import garlatix.base.UserDB;
import garlatix.jdb.JDB;
import garlatix.jdb.JDBException;

public class Lectures extends HttpServlet {
  /**
   * Prefixed directly to "index.html" in the student list's home link, with no separator added
   * between them.
   */
  protected String cheminSiteTuteurs;
  protected String userDBURL;
  protected String userDBUSER;
  protected String userDBPASSWORD;

  /**
   * Parallel arrays of the same length: index i holds the name and the title of one configured
   * training. Both are null when the "formations" property is absent or empty.
   */
  protected String[] noms_formations;
  protected String[] titres_formations;

  /**
   * Created once in init and shared by every request this servlet instance handles.
   */
  UserDB userDB;
  LectureDB lectDB;
  ConnectionDB connDB;
  
  @Override
  public void init(ServletConfig config) throws ServletException {
    // super.init(config) must run first so that log and getServletContext work afterwards.
    super.init(config);

    Properties props = new Properties();
    // The resource name is resolved relative to this class's package.
    try (InputStreamReader lecteur = new InputStreamReader(getClass().getResourceAsStream("ServletProperties"), "UTF-8")) {
      props.load(lecteur);
      cheminSiteTuteurs = props.getProperty("cheminSiteTuteurs");
      userDBURL = props.getProperty("userDBURL");
      userDBUSER = props.getProperty("userDBUSER");
      userDBPASSWORD = props.getProperty("userDBPASSWORD");

      // The expected form is entries separated by "|", each being "name:title" or just "name". For
      // example "L1:Licence 1|M2" gives names {L1, M2} and titles {Licence 1, M2}.
      String s_formations = props.getProperty("formations");
      if ((s_formations == null) || ("".equals(s_formations))) {
        noms_formations = null;
        titres_formations = null;
      } else {
        // split takes a regular expression, so the pipe has to be escaped to be taken literally.
        String[] formations = s_formations.split("\\|");

        noms_formations = new String[formations.length];
        titres_formations = new String[formations.length];

        for (int i = 0; i < formations.length; i++) {
          // Only the first two colon-separated parts are used, so "a:b:c" gives the name a and the
          // title b.
          String[] nom_titre = formations[i].split(":");
          noms_formations[i] = nom_titre[0]; // Le nom
          if (nom_titre.length > 1) titres_formations[i] = nom_titre[1]; // Le titre
          else titres_formations[i] = noms_formations[i]; // Le titre = le nom, s'il n'y en a pas
        }
      }
      
    } catch (IOException ex) {
      // On a read failure the fields above stay null and init goes on, building the helpers below
      // with those null settings.
      log(Strings.get("erreur_proprietes") + " " + ex.getMessage());
    }

    userDB = new UserDB(userDBURL, userDBUSER, userDBPASSWORD);
    connDB = new ConnectionDB(userDBURL, userDBUSER, userDBPASSWORD);
    lectDB = new LectureDB(userDBURL, userDBUSER, userDBPASSWORD);

    // Table creation errors are only logged; the servlet still starts.
    try {
      if (!connDB.tableExists()) {
        log(Strings.get("info_creation_table_connections"));
        connDB.createDB();
      }
      if (!lectDB.tableExists()) {
        log(Strings.get("info_creation_table_lectures"));
        lectDB.createDB();
      }
    } catch (JDBException ex) {
      log("tableExists/createDB: " + ex.getMessage());
    }
  }

  /**
   * Processes login requests
   */
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    // The encoding must be set before the first getParameter call, otherwise accented logins and
    // passwords would already be decoded with the container default.
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");

    if (req.getParameter("login") != null) {
      HttpSession session = req.getSession(true);

      // Attention ce login est présumé être un username
      String nom = req.getParameter("login"); 
      String password = req.getParameter("password");

      // An empty login is looked up as the account "anonymous", like any other name.
      if (nom == null || nom.length() == 0) {
        nom = "anonymous";
      }

      // Récupérer l'utilisateur dans la base de données
      User user = null;
      // The search template carries the username and valide "1", so invalid accounts are never
      // found; only the first match is used.
      User finduser = new User(nom);
      finduser.valide = "1"; // Seuls les comptes valides
      try {
        Vector<User> v = userDB.findUsers(finduser);
        if (v.size() > 0)
          user = v.get(0);
      } catch (JDBException ex) {
        log("JDBException: " + ex.getMessage());
      }

      // An unknown name and a database error both end here with the same refusal.
      if (user == null) {
        log(Strings.get("utilisateur_non_trouve") + " " + nom + " -> " + Strings.get("acces_refuse"));
        envoyerErreur(resp, Strings.get("acces_refuse"));
      } else {
        try {
          // A missing password is refused before testEnc is called, and the check is made against
          // the stored user.password.
          if ((password == null) || (!JDB.testEnc(password, user.password))) {
            log(Strings.get("mauvais_mot_de_passe") + " " + nom);
            envoyerErreur(resp, Strings.get("acces_refuse"));
            return;
          }
        } catch (NoSuchAlgorithmException ex) {
          log("Lectures.doPost: NoSuchAlgorithmException: " + ex.getMessage());
          envoyerErreur(resp, Strings.get("acces_refuse"));
          return;
        }

        // OK, vérifier qu'il s'agit bien d'un tuteur, pas d'un étudiant
        if (user.fonction != null
                && (user.fonction.equals("tuteur") || user.fonction.equals("supertuteur")
                || user.fonction.equals("administrateur") || user.fonction.equals("système"))) {
          // Vérifier aussi que le compte n'est pas fermé à la date du jour
          Date now = new Date();

          if (user.datefermeture != null && !"".equals(user.datefermeture)) {
            try {
              Date fermeture = new SimpleDateFormat("yyyy-MM-dd").parse(user.datefermeture);
                if (now.after(fermeture)) {
                  log(Strings.get("utilisation_compte_ferme") + " " + nom);
                  envoyerErreur(resp, Strings.get("acces_refuse_compte_ferme"));
                  return;
                }
            } catch (ParseException ex) {
              log("datefermeture ParseException: " + ex.getMessage());
            }
          }

          // The session id is renewed only once the credentials and role are accepted, just before
          // the user is stored in it.
          req.changeSessionId();
          session.setAttribute("user", user);
          log(Strings.get("lectures_login") + " " + user.username);

          // The student list is the direct answer to the POST; tri is null, so it is sorted by
          // name.
          envoyerPageEtudiants(resp, user, null);
        } else {
          log(Strings.get("utilisateur_non_tuteur") + " " + nom);
          envoyerErreur(resp, Strings.get("acces_refuse"));
        }
      }

    } else {
      envoyerErreur(resp, Strings.get("requete_non_comprise"));
    }
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    // L'utilisateur n'est pas connecté.
    HttpSession session = req.getSession(false);
    // getSession(false) never creates a session. With no session, a request without a query string
    // gets the login page, and any other request is treated as an expired session.
    if (session == null) {
      if (req.getQueryString() == null) {
        // Première visite : afficher la page de connexion
        envoyerPageConnexion(req, resp);
      } else {
        log(Strings.get("erreur_pas_de_session") + " " + req.getRequestURL());
        envoyerErreur(resp, Strings.get("session_expiree"));
      }
      return;
    }
    
    User tuteur = (User) session.getAttribute("user");
    // A session can exist without a user, for instance after a failed POST, since doPost creates
    // the session before checking the credentials.
    if (tuteur == null) { // normalement ne doit jamais arriver
      if (req.getQueryString() == null) {
        // Session sans utilisateur : afficher la page de connexion
        envoyerPageConnexion(req, resp);
      } else {
        // En ce cas la session ne contient pas d'entrée "user" et ce n'est pas normal.
        log(Strings.get("erreur_user_null")+" "+req.getRequestURL());
        envoyerErreur(resp, Strings.get("erreur_donnees_session"));
      }
      return;
    }

    // L'utilisateur est connecté, mais est-il bien un tuteur et pas un étudiant qui essaye de passer différentes pages ?
    if ("étudiant".equals(tuteur.fonction)) {
      log(Strings.get("erreur_etudiant_tente_acces") + " " + tuteur.username);
      envoyerErreur(resp, Strings.get("acces_interdit"));
      return;
    }

    String numetudiant = req.getParameter("numetudiant");
    String numtuteur = req.getParameter("numtuteur");
    String tri = req.getParameter("tri");


    if (numtuteur == null) numtuteur = tuteur.numero;
    
    // numetudiant takes priority over numtuteur when both are present.
    if (numetudiant != null) {
      User etudiant = chercherUser(numetudiant);
      if (etudiant == null) {
        log(Strings.get("erreur_mauvais_no_etudiant") + ": " + numetudiant);
        envoyerErreur(resp, Strings.get("erreur_mauvais_no_etudiant"));
        return;
      }
      // un tuteur ne voit que ses étudiants, comme dans envoyerPageEtudiants
      if ("tuteur".equals(tuteur.fonction) && !tuteur.numero.equals(etudiant.numtuteur)) {
        log(Strings.get("erreur_mauvais_no_etudiant") + ": " + numetudiant + " (" + tuteur.username + ")");
        envoyerErreur(resp, Strings.get("erreur_mauvais_no_etudiant"));
        return;
      }

      envoyerPageLectures(resp, etudiant, tuteur, tri);

    } else if (numtuteur != null) {

      // A user may only list the students for their own number, whatever numtuteur is sent.
      if (tuteur.numero.equals(numtuteur)) {
        envoyerPageEtudiants(resp, tuteur, tri);
      } else {
        log(Strings.get("erreur_mauvais_no_tuteur"));
        envoyerErreur(resp, Strings.get("erreur_mauvais_no_tuteur"));
      }

    } else {
      envoyerErreur(resp, Strings.get("requete_non_comprise"));
    }
  }

  //// Fonctions de lecture d'informations de la base de données
  //// et d'utilitaires d'interface.

  /**
   * Chercher l'utilisateur dont on a le numéro 
   */
  public User chercherUser(String numuser) {
    // Looks up a valid account by numero and returns the first match, or null both when none is
    // found and on a database error.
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
    log("chercherUser: pas d'utilisateur " + numuser);
    return null;
  }

  /***
   * Chercher les connexions d'un étudiant
   */
  public Vector<Connection> chercherConnections(String numuser) {
    // Only the user number is set in the search template.
    Connection findconn = new Connection(null, numuser, null, null);

    try {
      return connDB.findConnections(findconn);
    } catch (JDBException ex) {
      log("chercherConnections: JDBException: " + ex.getMessage());
      // Null marks a database error, which dateDerniereConnexion distinguishes from an empty
      // result.
      return null;
    }
  }

  /**
   * The no-cache headers keep the browser from serving a stale error page. errmsg is written into
   * the page as it is.
   */
  public void envoyerErreur(HttpServletResponse resp, String errmsg) {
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
      pw.println(" <link href=\"garlatix.css\" rel=\"stylesheet\" type=\"text/css\">");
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

  /**
   * Returns the latest parsed connection start, or null when there are none, when the database
   * failed, or when no start can be read. Starts at 09:15 and 14:00 on the same day give the 14:00
   * one.
   */
  private Date dateDerniereConnexion(String numuser) {
    // The formatter is built per call rather than kept in a field, because SimpleDateFormat is not
    // thread-safe and this servlet instance serves concurrent requests.
    SimpleDateFormat isoformatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    Vector<Connection> connections = chercherConnections(numuser);
    Date derniere = null;
    if (connections == null) return null; // erreur de la base, déjà signalée : date inconnue

    for (Connection conn : connections) {
      Date debut = null;
      // Le début de la connexion est une date de la forme yyyy-MM-dd'T'HH:mm
      if (conn.debut != null) {
        try {
          // DateFormat.parse reads only the leading text the pattern needs, so a trailing seconds
          // part does not make the parse fail.
          debut = isoformatter.parse(conn.debut);
        } catch (ParseException pex) {
          // date illisible : connexion ignorée
        }
      }
      if ((debut != null) && ((derniere == null) || (debut.after(derniere)))) derniere = debut;
    }
    return derniere;
  }

  /**
   * Affichage quand on n'a pas de connexion
   */
  public void envoyerPageConnexion(HttpServletRequest req, HttpServletResponse resp) {
    try {
      // The login form itself is rendered by this JSP; this servlet only forwards to it.
      getServletContext().getRequestDispatcher("/WEB-INF/jsp/lectures.jsp").forward(req, resp);

    } catch (ServletException ex) {
      log("Lectures: envoyerPageConnexion: " + ex.getClass() + ": " + ex.getMessage());
      envoyerErreur(resp, Strings.get("erreur_cf_log"));

    } catch (IOException ex) {
      log("Lectures: envoyerPageConnexion: " + ex.getClass() + ": " + ex.getMessage());
      envoyerErreur(resp, Strings.get("erreur_cf_log"));
    }
  }

  /**
   * Builds the list of valid students that the given user may see, filters out other trainings and
   * closed accounts, adds each student's last connection, and sorts by date when tri is "date" and
   * by name otherwise.
   */
  public void envoyerPageEtudiants(HttpServletResponse resp, User tuteur, String tri) {
    try {
      resp.setContentType("text/html; charset=UTF-8");
      Writer out = resp.getWriter();
      // PrintWriter does not throw on write errors, so only getWriter failures reach the
      // IOException handler below.
      PrintWriter pw = new PrintWriter(out);

      pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
      pw.println("<html>");
      pw.println("<head>");
      pw.println(" <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
      pw.println(" <title>" + Strings.get("liste_etudiants") + "</title>");
      pw.println(" <link href=\"garlatix.css\" rel=\"stylesheet\" type=\"text/css\">");

      pw.println("</head>");
      pw.println("<body>");

      if ("tuteur".equals(tuteur.fonction)) {
        pw.println("<h2>" + Strings.get("etudiants_de") + " " + tuteur.prenom + " " + tuteur.nom + "</h2>");
      } else {
        pw.println("<h2>" + Strings.get("titre_etudiants") + "</h2>");
      }

      pw.println("<table border=\"1\">");
      pw.println(" <tr><th><a href=\"Lectures?tri=nom\">" + Strings.get("titre_nom")
              + "</a></th><th><a href=\"Lectures?tri=date\">" + Strings.get("derniere_connexion") + "</a></th></tr>");


      User finduser = new User();
      finduser.fonction = "étudiant";
      if ("tuteur".equals(tuteur.fonction))
        finduser.numtuteur = tuteur.numero;
      finduser.valide = "1";

      if ((noms_formations != null) && (noms_formations.length == 1)) {
        finduser.formation = noms_formations[0];
      }
      
      SimpleDateFormat frenchformatter = new SimpleDateFormat(Strings.get("format_date"));
      SimpleDateFormat isoformatter = new SimpleDateFormat("yyyy-MM-dd");
      // Today is formatted as yyyy-MM-dd so that it compares as a string with datefermeture. A
      // closing day of 03-05 against today 03-04 keeps the student; on 03-05 itself compareTo is 0
      // and the student is removed.
      String maintenant = isoformatter.format(new Date());

      try {
        Vector<User> etudiants = userDB.findUsers(finduser);
        // Ne garder que les étudiants qui se trouvent dans les formations configurées
        // et détruire tous les étudiants dont le compte est fermé à la date d'aujourd'hui
        for (int i = 0; i<etudiants.size(); i++) {
          User etudiant = etudiants.get(i);

          // Le compte est-il dans une des formations configurées ?
          boolean formationok;
          // Students with no training are kept, and so are all students when no training is
          // configured.
          if ((noms_formations != null) && (etudiant.formation != null)) {
            formationok = Arrays.asList(noms_formations).contains(etudiant.formation);
          } else {
            formationok = true;
          }

          // compte toujours ouvert ?
          boolean dateok = etudiant.datefermeture == null
                  || "".equals(etudiant.datefermeture)
                  || (etudiant.datefermeture.compareTo(maintenant) > 0);

          if (!formationok || !dateok) {
            etudiants.remove(i);
            // Stepping back one place makes the next loop pass check the element that remove
            // shifted into index i.
            i--;
          }
        }
        
        // Chercher la dernière connexion de chaque étudiant
        Vector<Date> dates = new Vector<>();
        // dates stays parallel to etudiants, with index i being the same student in both, so every
        // swap below moves both vectors together.
        for (User etudiant : etudiants) {
          dates.add(dateDerniereConnexion(etudiant.numero));
        }

        // Trier... par date si nécessaire, sinon par compareTo
        if ("date".equals(tri)) {
          // This exchange sort puts the most recent dates first and the students who never
          // connected (null) last. For example [null, 10:00, 12:00]: at i=0 it swaps with j=1,
          // giving [10:00, null, 12:00], then with j=2, giving [12:00, null, 10:00]; at i=1 null
          // swaps with 10:00, giving [12:00, 10:00, null].
          for (int i = 0; i < dates.size(); i++) {
            for (int j = i + 1; j < dates.size(); j++) {
              Date datei = dates.get(i);
              Date datej = dates.get(j);

              if ((datei == null && datej != null) || (datei != null && datej != null && datei.compareTo(datej) < 0)) {
                // munge
                User tempUser = etudiants.get(i);
                etudiants.setElementAt(etudiants.get(j), i);
                etudiants.setElementAt(tempUser, j);

                // munge the same
                Date tempDate = dates.get(i);
                dates.setElementAt(dates.get(j), i);
                dates.setElementAt(tempDate, j);
              }
            }
          }

        } else {
          // Ascending order according to User.compareTo, with the dates moved in step.
          for (int i = 0; i < etudiants.size(); i++) {
            for (int j = i + 1; j < etudiants.size(); j++) {
              if (etudiants.get(i).compareTo(etudiants.get(j)) > 0) {
                // munge
                User tempUser = etudiants.get(i);
                etudiants.setElementAt(etudiants.get(j), i);
                etudiants.setElementAt(tempUser, j);

                // munge the same
                Date tempDate = dates.get(i);
                dates.setElementAt(dates.get(j), i);
                dates.setElementAt(tempDate, j);
              }
            }
          }
        }

        for (int i = 0; i < etudiants.size(); i++) {
          User etudiant = etudiants.get(i);
          // Even and odd rows alternate between the CSS classes t1 and t2.
          int ntab = ((i % 2 == 0) ? 1 : 2);
          pw.println(" <tr>");
          pw.println("  <td class=\"t" + ntab + "\"><a href=\"Lectures?numetudiant=" + etudiant.numero + "\">"
                  + etudiant.prenom + " " + etudiant.nom + "</a></td>");

          Date derniere = dates.get(i);
          String sdate;
          if (derniere == null) {
            sdate = Strings.get("interrogation");
          } else {
            sdate = frenchformatter.format(derniere);
          }
          pw.println("  <td class=\"t" + ntab + "\">" + sdate + "</td>");
          pw.println(" </tr>");
        }

      } catch (JDBException ex) {
        // On a database error the table is closed with the rows written so far and the page is
        // still completed.
        log("envoyerPageEtudiants: JDBException: " + ex.getMessage());
      }

      pw.println("</table>");

      pw.println("<p><a href=\"" + cheminSiteTuteurs + "index.html\">" + Strings.get("revenir_accueil") + "</a></p>");

      pw.println("</body>");
      pw.println("</html>");
      pw.flush();

    } catch (IOException ex) {
      log("envoyerPageEtudiants: IOException: " + ex.getMessage());
    }

  }

  /**
   * Lists each page the student read with its last read date, sorted by date when tri is "date"
   * and by page path otherwise.
   */
  public void envoyerPageLectures(HttpServletResponse resp, User etudiant, User tuteur, String tri) {
    try {
      resp.setContentType("text/html; charset=UTF-8");
      Writer out = resp.getWriter();
      PrintWriter pw = new PrintWriter(out);

      pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
      pw.println("<html>");
      pw.println("<head>");
      pw.println(" <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
      pw.println(" <title>" + Strings.get("lectures_etudiant") + "</title>");
      pw.println(" <link href=\"garlatix.css\" rel=\"stylesheet\" type=\"text/css\">");

      pw.println("</head>");
      pw.println("<body>");

      pw.println("<h2>" + Strings.get("lectures_de") + " " + etudiant.prenom + " " + etudiant.nom + "</h2>");

      pw.println("<table border=\"1\">");
      // The "&" between parameters is written as &amp; so the href stays valid HTML.
      pw.println(" <tr><th><a href=\"Lectures?numetudiant=" + etudiant.numero + "&amp;tri=page\">" + Strings.get("titre_page") + "</a></th>"
              + "<th><a href=\"Lectures?numetudiant=" + etudiant.numero + "&amp;tri=date\">" + Strings.get("derniere_lecture") + "</a></th></tr>");


      Vector<String> resalu = new Vector<>();
      Vector<String> resdate = new Vector<>();

      SimpleDateFormat isoformatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
      SimpleDateFormat frenchformatter = new SimpleDateFormat(Strings.get("format_date"));

      try {
        String[][] tdl = lectDB.dernieresLectures(etudiant.numero);
        for (int i = 0; i < tdl.length; i++) {
          String alu = tdl[i][0];
          if (alu.endsWith("/index")) { // le /index final n'est pas utile au tuteur
            // Since endsWith holds, lastIndexOf finds the final "/index", so "cours/chap1/index"
            // becomes "cours/chap1".
            alu = alu.substring(0, alu.lastIndexOf("/index"));
          }
          resalu.add(alu);
          resdate.add(tdl[i][1]);
        }

      } catch (JDBException ex) {
        log("envoyerPageLectures: JDBException: " + ex.getMessage());
      }

      // Trier selon date ou nom d'alu
      if ("date".equals(tri)) {
        for (int i = 0; i < resdate.size(); i++) {
          for (int j = i + 1; j < resdate.size(); j++) {
            // The date strings are compared as text, which follows time order for this fixed,
            // zero-padded format; the result is most recent first.
            if (resdate.get(i).compareTo(resdate.get(j)) < 0) {
              String temp = resalu.get(i);
              resalu.setElementAt(resalu.get(j), i);
              resalu.setElementAt(temp, j);
              // munge the same
              temp = resdate.get(i);
              resdate.setElementAt(resdate.get(j), i);
              resdate.setElementAt(temp, j);
            }
          }
        }
      } else { // trier par page
        for (int i = 0; i < resalu.size(); i++) {
          for (int j = i + 1; j < resalu.size(); j++) {
            // Ascending by page path, with the dates swapped in step.
            if (resalu.get(i).compareTo(resalu.get(j)) > 0) {
              String temp = resalu.get(i);
              resalu.setElementAt(resalu.get(j), i);
              resalu.setElementAt(temp, j);
              // munge the same
              temp = resdate.get(i);
              resdate.setElementAt(resdate.get(j), i);
              resdate.setElementAt(temp, j);
            }
          }
        }
      }

      // Afficher les résultats
      for (int i = 0; i < resalu.size(); i++) {
        int ntab = ((i % 2 == 0) ? 1 : 2);
        pw.println(" <tr>");

        String alu = resalu.get(i);
        pw.println("  <td class=\"t" + ntab + "\">" + alu + "</td>");

        if (resdate.get(i) == null) {
          pw.println("  <td class=\"t" + ntab + "\"> - </td>");

        } else {
          try {
            // A date that cannot be parsed is shown as the raw stored text instead of failing the
            // row.
            Date dalu = isoformatter.parse(resdate.get(i));
            pw.println("  <td class=\"t" + ntab + "\">" + frenchformatter.format(dalu) + "</td>");
          } catch (ParseException ex) {
            pw.println("  <td class=\"t" + ntab + "\">" + resdate.get(i) + "</td>");
          }
        }

        pw.println(" </tr>");
      }

      pw.println("</table>");

      pw.println("<p><a href=\"Lectures?numtuteur=" + tuteur.numero + "\">" + Strings.get("revenir_liste") + "</a></p>");

      pw.println("</body>");
      pw.println("</html>");
      pw.flush();

    } catch (IOException ex) {
      log("envoyerPageLectures: " + ex.getMessage());
    }

  }
  
  
}
