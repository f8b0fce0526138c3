/*
 * Runs the administration side of the site as an HTTP servlet. It checks an administrator's login,
 * then writes HTML straight to the response to list pending and validated users, edit users and
 * their coordinates, close or delete accounts, and regenerate the sites. init loads configuration
 * fields and opens the user and coordinate tables, which all requests then share. A login POST
 * stores the User in the session under "user"; each later GET or POST action reads it back and
 * reruns administrateurAutorise before dispatching. Site generation chains three XSLT passes into
 * temporary folders that are then renamed into place.
 */
package garlatix;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.utils.SAXSourceLocator;
import org.apache.xml.utils.WrappedRuntimeException;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import garlatix.base.Connection;
import garlatix.base.ConnectionDB;
import garlatix.base.Coord;
import garlatix.base.CoordDB;
import garlatix.base.Exercice;
import garlatix.base.ExerciceDB;
import garlatix.base.Lecture;
import garlatix.base.LectureDB;
import garlatix.base.User;
import garlatix.base.UserDB;
import garlatix.jdb.JDB;
import garlatix.jdb.JDBException;

/**
 * Servlet de base pour l'administration de Garlatix.
 * Elle affiche la liste des étudiants et tuteurs, et permet de les modifier.
 * Elle peut aussi générer le site à partir du fichier XML cheminXMLSite
 * et faire l'indexation Lucene du contenu.
 * 
 * Paramètres lus dans le fichier ServletProperties :
 * baseSiteEtudiants : chemin complet de la base du site pour accès des étudiants
 * baseSiteTuteurs   : idem pour les tuteurs
 * cheminXMLSite : chemin complet du fichier XML du site
 * URLServeur    : URL du serveur
 * smtpServer    : serveur SMTP pour envoi de mail
 * emailAdmin    : courriel de l'administrateur
 * userDBURL     : URL de la base contenant les utilisateurs et coordonnées
 * userDBUSER    : utilisateur de la base des utilisateurs
 * userDBPASSWORD : mot de passe de l'utilisateur
 * indexLucene   : dossier de l'index Lucene
 */
public class Administration extends HttpServlet {

	/**
	 * Destination folders of the generated course and tutor sites. genererSite moves an existing
	 * folder aside under a unique name and renames the freshly built one to exactly this path.
	 */
	String baseSiteEtudiants, baseSiteTuteurs;
	/**
	 * URLServeur and pageLogin are always used concatenated, with nothing in between, to form the
	 * login link in the menu, in the confirmation mail and in the logout refresh. smtpServer and
	 * emailAdmin feed Mail. The three userDB values are the shared credentials for every table
	 * object created here.
	 */
	protected String URLServeur, pageLogin, smtpServer, emailAdmin, userDBURL, userDBUSER, userDBPASSWORD;
	/**
	 * Parallel to titres_formations: entry i of one belongs to entry i of the other. Both are null
	 * when the "formations" property is missing or empty. With exactly one entry, the list queries
	 * put it in the search template. With more than one, a formation column is shown and users are
	 * filtered against the list.
	 */
	protected String[] noms_formations;
	protected String[] titres_formations;
	/**
	 * Index folder handed to IndexXPAGES after the course and tutor sites have been generated.
	 */
	protected String indexLucene;
	/**
	 * Source XML of the whole site. The generation page only offers its buttons when this file
	 * exists.
	 */
	protected String cheminXMLSite;
	/**
	 * Destination of the public site. Its parent folder must exist for the public-generation
	 * button to be shown.
	 */
	protected String baseSitePublic;

	// les fonctions définies dans la base et le nom en clair
	final static String[] fonctionval = { "étudiant", "tuteur", "supertuteur", "auteur", "administrateur", "système" };
	/**
	 * Index-aligned with fonctionval. fonctionval holds the accented values that are stored,
	 * offered in the select and checked by modifierUtilisateur. The entry at the same index here
	 * is the key used to fetch the displayed label.
	 */
	final static String[] fonctionstr = { "etudiant", "tuteur", "supertuteur", "auteur", "administrateur", "systeme" };

	// les types de connexion internet autorisés
	final static String[] connectionval = { "", "modem", "cable", "ADSL", "Renater", "autre" };
	/**
	 * The leading empty string in each of these lists stands for "no value". Each select
	 * preselects it when the record's field is null, and the modify handlers accept an empty
	 * submission without a list lookup.
	 */
	final static String[] accesval      = { "", "domicile", "école", "université", "autre" };
	/**
	 * Both values are accepted by modifierUtilisateur only through its length limit of 20; the
	 * list itself only feeds the select.
	 */
	final static String[] niveauval     = { "", "scientifique", "non scientifique" };
	
	/**
	 * userDB and coordDB are built in init. connDB, lectDB and exoDB stay null until the first
	 * deletion in supprimerUtilisateur creates them, and are then reused by every later request on
	 * this servlet instance.
	 */
	UserDB        userDB = null;
	CoordDB       coordDB = null;
	ConnectionDB  connDB = null;
	LectureDB     lectDB = null;
	ExerciceDB    exoDB = null;

	/**
	 * Reads the ServletProperties resource next to this class as UTF-8, then makes sure the user
	 * and coordinate tables exist. Every request depends on the fields and DB objects set here.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		Properties props = new Properties();
		// The reader is opened in try-with-resources, so it is closed even when load or parsing
		// throws.
		try (InputStreamReader lecteur = new InputStreamReader(getClass().getResourceAsStream("ServletProperties"), "UTF-8")) {
			props.load(lecteur);
			baseSiteEtudiants = props.getProperty("baseSiteEtudiants");
			baseSiteTuteurs   = props.getProperty("baseSiteTuteurs");
			URLServeur        = props.getProperty("URLServeur");
			pageLogin         = props.getProperty("pageLogin");
			smtpServer        = props.getProperty("smtpServer");
			emailAdmin        = props.getProperty("emailAdmin");
			userDBURL         = props.getProperty("userDBURL");
			userDBUSER        = props.getProperty("userDBUSER");
			userDBPASSWORD    = props.getProperty("userDBPASSWORD");
			// Worked example: "A|B:Titre B" splits into "A" and "B:Titre B". This gives noms [A,
			// B] and titres [A, Titre B], because an entry without a colon reuses its name as its
			// title.
			String s_formations = props.getProperty("formations");
			if (s_formations == null || "".equals(s_formations)) {
				noms_formations = null;
				titres_formations = null;
			} else {
				// string de la forme "PHYS:Mécanique quantique|BIO:Biologie moléculaire"
				// d'abord séparer les formations
				String[] formations = s_formations.split("\\|");
				noms_formations = new String[formations.length];
				titres_formations = new String[formations.length];
				for (int i=0; i < formations.length; i++) {
					// Only the first two colon-separated pieces are used, so "X:a:b" gives the
					// title "a".
					String[] nom_titre = formations[i].split(":");
					noms_formations[i] = nom_titre[0];
					if (nom_titre.length > 1)
						titres_formations[i] = nom_titre[1];
					else
						titres_formations[i] = noms_formations[i];
				}
			}
			indexLucene = props.getProperty("indexLucene");
			cheminXMLSite = props.getProperty("cheminXMLSite");
			baseSitePublic = props.getProperty("baseSitePublic");
		} catch(IOException ex) {
			// On an IOException the remaining fields keep their defaults (null), and init still
			// goes on to build the table objects with whatever credentials were read.
			log(Strings.get("erreur_proprietes") + " " + ex.getMessage());
		}
		// ouvrir la connection aux bases de données: crée les tables si besoin est
		userDB = new UserDB(userDBURL, userDBUSER, userDBPASSWORD);
		try {
			if (!userDB.tableExists()) {
				log(Strings.get("info_creation_table_utilisateurs"));
				userDB.createDB();
			}
		} catch(JDBException ex) {
			log("Erreur: création de userDB : " + ex.getMessage());
			return;
		}
		// The coordinate table shares the user database URL and credentials, and is checked and
		// created in the same way.
		coordDB = new CoordDB(userDBURL, userDBUSER, userDBPASSWORD);
		try {
			if (!coordDB.tableExists()) {
				log(Strings.get("info_creation_table_coordonnees"));
				coordDB.createDB();
			}
		} catch(JDBException ex) {
			log("Erreur: création de coordDB : " + ex.getMessage());
			return;
		}
	}
	
	/**
	 * Two entry points share this method: a form carrying "login" authenticates, and a form
	 * carrying "action" runs one administrative operation for an already logged-in administrator.
	 * Anything else gets the generic "not understood" page.
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// forcer l'encodage des données reçues par la requète POST
		if (req.getCharacterEncoding() == null)
			req.setCharacterEncoding("UTF-8");
		if (req.getParameter("login") != null) { // page de connexion
			// The session is created before the credentials are checked; its id is replaced by
			// changeSessionId only after authentication succeeds.
			HttpSession session = req.getSession(true);
			String nom = req.getParameter("login");
			String password = req.getParameter("password");
			// An empty or missing name is looked up as "anonymous", like any other username.
			if (nom == null || nom.length() == 0) {
				nom = "anonymous";
			}
			// rechercher l'utilisateur dans la base
			User user = null;
			User finduser = new User(nom);
			// Only validated accounts are searched, so a pending registration fails here with the
			// same refusal as an unknown name.
			finduser.valide = "1"; // accès seulement avec compte validé
			try {
				Vector<User> v = userDB.findUsers(finduser);
				if (v.size() > 0)
					user = v.get(0);
			} catch (JDBException ex) {
				log("JDBException: " + ex.getMessage());
			}
			// Unknown user, wrong password and hashing failure all send the same refusal text;
			// only the log tells them apart.
			if (user == null) {
				log(Strings.get("utilisateur_non_trouve") + " " + nom + " -> " + Strings.get("acces_refuse"));
				envoyerErreur(resp, Strings.get("acces_refuse")); // ne pas afficher user inconnu...
				return;
			}
			try {
				// A missing password is refused before testEnc is called, so testEnc never
				// receives a null candidate.
				if (password == null || ! JDB.testEnc(password, user.password)) {
					log("mauvais mot de passe pour " + nom);
					envoyerErreur(resp, Strings.get("acces_refuse"));
					return;
				}
			} catch (NoSuchAlgorithmException ex) {
				log("NoSuchAlgorithmException: " + ex.getMessage());
				envoyerErreur(resp, Strings.get("acces_refuse"));
				return;
			}
			// vérifier si administrateur et compte actif
			if (! administrateurAutorise(user, resp))
				return;
			// sauver les données de l'utilisateur dans un objet User
			// de la session, pour le retrouver plus facilement ; nouvel identifiant de session
			req.changeSessionId();
			// changeSessionId runs just before this, so the User is bound to a fresh session id.
			// Every GET and every action afterwards reads this "user" attribute and reruns
			// administrateurAutorise on it.
			session.setAttribute("user", user);
			log(Strings.get("administration_login") + " " + user.username);
			// afficher la liste des inscriptions en attente
			envoyerPageEntree(resp);
		} else if (req.getParameter("action") != null) {
			// getSession(false) does not create a session, so an action posted after expiry or
			// logout ends on the session-expired page.
			HttpSession session = req.getSession(false);
			if (session == null) {
				log(Strings.get("erreur_pas_de_session") + " " + req.getRequestURL());
				envoyerErreur(resp, Strings.get("session_expiree"));
				return;
			}
			// A session without a User (for example one created by a failed login) is treated as
			// corrupted session data.
			User admin = (User) session.getAttribute("user");
			if (admin == null) {
				log("Administration: " + Strings.get("erreur_user_null") + " " + req.getRequestURL());
				envoyerErreur(resp, Strings.get("erreur_donnees_session"));
				return;
			}
			// The role and closing-date checks are repeated on each action, using the User kept in
			// the session. A closing date that is reached during a session therefore blocks the
			// next request.
			if (! administrateurAutorise(admin, resp))
				return;
			// déterminer ce qu'il faut faire...
			String action = req.getParameter("action");
			// Only these seven action values are recognised; every other value, including an empty
			// one, gets the "not understood" page.
			if ("modifier_util".equals(action)) {
				modifierUtilisateur(req, resp);
			} else if ("modifier_coord".equals(action)) {
				modifierCoordonnees(req, resp);
			} else if ("fermer".equals(action)) {
				fermerCompte(req, resp);
			} else if ("supprimer_util".equals(action)) {
				supprimerUtilisateur(req, resp);
			} else if ("generer_site".equals(action)) {
				genererSite(req, resp, false);
			} else if ("generer_site_public".equals(action)) {
				genererSite(req, resp, true);
			} else if ("deconnexion".equals(action)) {
				deconnexion(session, resp);
			} else {
				envoyerErreur(resp, Strings.get("requete_non_comprise"));
			}
		} else {
			envoyerErreur(resp, Strings.get("requete_non_comprise"));
		}
	}


	/**
	 * GET serves read-only pages. A visit with no query string and no logged-in administrator
	 * shows the login page. A visit with a query string in that state is treated as an expired
	 * session instead.
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		HttpSession session = req.getSession(false);
		if (session == null) {
			if (req.getQueryString() == null) {
				// afficher la page de connexion à la place
				envoyerPageConnexion(req, resp);
				return;
			}
			log(Strings.get("erreur_pas_de_session") + " " + req.getRequestURL());
			envoyerErreur(resp, Strings.get("session_expiree"));
			return;
		}
		User admin = (User) session.getAttribute("user");
		if (admin == null) {
			if (req.getQueryString() == null) {
				// afficher la page de connexion à la place
				envoyerPageConnexion(req, resp);
				return;
			}
			log("Administration: " + Strings.get("erreur_user_null") + " " + req.getRequestURL());
			envoyerErreur(resp, Strings.get("erreur_donnees_session"));
			return;
		}
		// The parameters are tested in a fixed order: numutilisateur first, then page, then
		// numcoord. A request carrying several of them is handled by the first one found.
		if (! administrateurAutorise(admin, resp))
			return;
		// paramètres de la requète
		// soit numutilisateur=n   : tuteur et étudiants associés
		// soit page=inscriptions or page=utilisateurs or page=generation
		//       optionnel : &comptes=tous (pour montrer tous les utilisateurs, pas seulement ceux
		//       dont la date de fermeture de compte n'est pas encore passée) 
		// soit numcoord=n         : coordonnees
		// soit rien : page d'entrée
		String numutilisateur = req.getParameter("numutilisateur");
		String page = req.getParameter("page");
		String numcoord = req.getParameter("numcoord");
		// liste records which list the administrator came from. It selects the highlighted menu
		// item on the edit page and builds its cancel link; "inscriptions" also turns on the
		// duplicate-name check.
		String liste = req.getParameter("liste");
		if (numutilisateur != null) {
			User utilisateur = chercherUser(numutilisateur);
			if (utilisateur == null) {
				log("Administration.doGet: numutilisateur: " + Strings.get("erreur_no_utilisateur") + ": " + numutilisateur);
				envoyerErreur(resp, Strings.get("erreur_no_utilisateur"));
				return;
			}
			envoyerPageUtilisateur(resp, utilisateur, liste);
		}
		else if (page != null) {
			if ("menu".equals(page)) {
				envoyerPageEntree(resp);
			} else if ("inscriptions".equals(page)) {
				envoyerListeInscriptions(resp);
			} else if ("utilisateurs".equals(page)) {
				envoyerListeUtilisateurs(resp, req.getParameter("comptes"), req.getParameter("tri"));
			} else if ("generation".equals(page)) {
				envoyerPageGenerationSite(resp);
			} else {
				// This message is written directly rather than looked up by key like the others.
				envoyerErreur(resp, "Erreur: page inconnue");
			}
		}
		else if (numcoord != null) {
			Coord coord = chercherCoord(numcoord);
			if (coord == null) {
				log("Administration.doGet: numcoord: " + Strings.get("erreur_no_coord") + ": " + numcoord);
				envoyerErreur(resp, Strings.get("erreur_no_coord"));
				return;
			}
			envoyerPageCoordonnees(resp, coord);
		}
		else {
			envoyerPageEntree(resp);
		}
	}

		
	/**
	 * Looks up one user by number, passing a User with only numero set to findUsers and returning
	 * the first result. It returns null both when nothing matches and when the query throws, and
	 * the log records both cases.
	 */
	public User chercherUser(String numuser) {
		User finduser = new User();
		finduser.numero = numuser;
		try {
			Vector<User> v = userDB.findUsers(finduser);
			if (v.size() != 0) {
				return v.get(0);
		    }
		} catch (JDBException ex) {
			log("Administration: chercherUser: JDBException: " + ex.getMessage());
		}
		log("Administration: chercherUser: pas d'utilisateur " + numuser);
		return null;
	}

	
	/**
	 * Same lookup pattern as chercherUser, for one coordinate record identified by its own number.
	 */
	public Coord chercherCoord(String numcoord) {
		Coord findcoord = new Coord();
		findcoord.numero = numcoord;
		try {
			Vector<Coord> v = coordDB.findCoords(findcoord);
			if (v.size() != 0) {
				return v.get(0);
		    }
		} catch (JDBException ex) {
			log("Administration: chercherCoord: JDBException: " + ex.getMessage());
		}
		log("Administration: chercherCoord: pas de coordonnées " + numcoord);
		return null;
	}

	
    /**
     * Opens the document and the contenu_admin div. Every page built this way must end with
     * piedHTML, which closes that div, body and html and flushes the writer.
     */
    public void enteteHTML(PrintWriter pw, String titre) {
		pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
		pw.println("<html>");
		pw.println("<head>");
		pw.println(" <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		pw.println(" <title>" + titre + "</title>");
		pw.println(" <link href=\"garlatix.css\" rel=\"stylesheet\" type=\"text/css\">");
		pw.println("</head>");
		pw.println("<body>");
		pw.println("<div class=\"contenu_admin\">");
		pw.println("<img src=\"logo_garlatix.png\" alt=\"logo\" align=\"right\">");
    }


    /**
     * The flush pushes everything written so far to the client; the pages rely on it instead of
     * closing the writer.
     */
    public void piedHTML(PrintWriter pw) {
	    pw.println("</div>");
		pw.println("</body>");
		pw.println("</html>");
		pw.flush();
	}

	
    /**
     * Renders a complete error page with the same headers and menu as normal pages. Passing null
     * as the current page leaves no menu item selected and wraps the menu in its div.
     */
    public void envoyerErreur(HttpServletResponse resp, String errmsg) {
    	try {
			resp.setHeader("Pragma", "no-cache");
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Expires", "0");
    		resp.setContentType("text/html; charset=UTF-8");
			PrintWriter pw = resp.getWriter();
    		enteteHTML(pw, Strings.get("titre_erreur"));
	        menu(pw, null, null);
    		pw.println("<p>" + Strings.get("une_erreur") + " " + errmsg + "</p>");
    		pw.println("<p>" + Strings.get("bouton_retour") + "</p>");
    		piedHTML(pw);
    	} catch(IOException ex) {
    		log("Administration: envoyerErreur: " + ex.getMessage());
    	}
    }

    
    /**
     * Returns true only for a User whose account is not closed and whose fonction is
     * "administrateur" or "système". On refusal it has already written the error page, so callers
     * just return.
     */
    public boolean administrateurAutorise(User u, HttpServletResponse resp) {
    	// date actuelle
		Date now = new Date();
		// date de fermeture du compte de l'utilisateur
		if (u.datefermeture != null && ! "".equals(u.datefermeture)) {
			try {
				// A date parsed as yyyy-MM-dd is midnight at the start of that day, so a closing
				// date D refuses access from 00:00 on D onward. An unparsable date is logged and
				// ignored, and the role check still applies.
				Date fermeture = new SimpleDateFormat("yyyy-MM-dd").parse(u.datefermeture); // pour passer de String à Date
				if (now.after(fermeture)) {
					log("Administration: " + Strings.get("utilisation_compte_ferme") + " " + u.username);
					envoyerErreur(resp, Strings.get("acces_refuse_compte_ferme"));
					return false;
				}
			} catch (ParseException ex) {
				log("Administration: datefermeture ParseException: " + ex.getMessage());
			}
		}		
		// vérifier la fonction de l'utilisateur
		if (! "administrateur".equals(u.fonction) && ! "système".equals(u.fonction)) {
			log(Strings.get("admin_interdite_pour") + " " + u.username);
			envoyerErreur(resp, Strings.get("acces_refuse"));
			return false;
		}
		return true;
	}

    
	/**
	 * Forwards to the JSP that holds the login form. Any failure in the forward is logged and
	 * answered with the generic "see the log" error page.
	 */
	public void envoyerPageConnexion(HttpServletRequest req, HttpServletResponse resp) {
		try {
            // demander à afficher la page JSP 
            getServletContext().getRequestDispatcher("/WEB-INF/jsp/administration.jsp").forward(req, resp);
        } catch (ServletException ex) {
            log("Administration: envoyerPageConnexion: " + ex.getClass() + ": " + ex.getMessage());
            envoyerErreur(resp, Strings.get("erreur_cf_log"));
        } catch (IOException ex) {
            log("Administration: envoyerPageConnexion: " + ex.getClass() + ": " + ex.getMessage());
            envoyerErreur(resp, Strings.get("erreur_cf_log"));
        }
	}

	
	/**
	 * Writes the navigation list. pageActuelle chooses which item gets class "selected", with
	 * "tous" standing for the all-accounts view. tri, when given, is appended to both user-list
	 * links so that switching between open and all accounts keeps the sort.
	 */
	public void menu(PrintWriter pw, String pageActuelle, String tri) {
		String opttri;
		if (tri != null)
			opttri = "&amp;tri=" + entites(tri);
		else
			opttri = "";
		// When the current page is "menu", the list is emitted without the surrounding menu div;
		// the same test below closes that div.
		if (! "menu".equals(pageActuelle))
		  pw.println("<div class=\"menu\">");
		pw.println("<ul>");
		pw.print("<li><a href=\"Administration?page=inscriptions\"");
		if ("inscriptions".equals(pageActuelle))
			pw.print(" class=\"selected\"");
		pw.println(">" + Strings.get("nouvelles_inscriptions") + "</a></li>");
		pw.print("<li><a href=\"Administration?page=utilisateurs" + opttri + "\"");
		if ("utilisateurs".equals(pageActuelle))
			pw.print(" class=\"selected\"");
		pw.println(">" + Strings.get("util_valides_cpt_ouverts") + "</a></li>");
		pw.print("<li><a href=\"Administration?page=utilisateurs&amp;comptes=tous" + opttri + "\"");
		if ("tous".equals(pageActuelle))
			pw.print(" class=\"selected\"");
		pw.println(">" + Strings.get("tous_util_valides") + "</a></li>");
		pw.print("<li><a href=\"Administration?page=generation\"");
		if ("generation".equals(pageActuelle))
			pw.print(" class=\"selected\"");
		pw.println(">" + Strings.get("generation_site") + "</a></li>");
		// The two configuration values are joined with nothing in between, so the server URL must
		// end where the login page path begins.
		pw.println("<li><a href=\"" + URLServeur + pageLogin + "\">" + Strings.get("acces_site") + "</a></li>");
		pw.println("<li>");
		// Logout is a POST form, so it goes through doPost's action branch and its session checks
		// rather than through doGet.
		pw.println("<form method=\"post\" action=\"Administration\">");
		pw.println("<input type=\"hidden\" name=\"action\" value=\"deconnexion\">");
		pw.println("<input type=\"submit\" value=\"" + Strings.get("deconnexion") + "\">");
		pw.println("</form>");
		pw.println("</li>");
		pw.println("</ul>");
		if (! "menu".equals(pageActuelle))
		  pw.println("</div>");
	}

	
	/**
	 * The entry page is the list of registrations still waiting for validation.
	 */
	public void envoyerPageEntree(HttpServletResponse resp) {
		// afficher la liste des inscriptions non validées
		envoyerListeInscriptions(resp);
	}

	
	/**
	 * Lists validated users, filtered by formation and, unless comptes is "tous", limited to
	 * accounts whose closing date has not yet been reached. tri picks the sort column, and each
	 * row gets close and delete forms that carry comptes and tri so the same view is shown again
	 * afterwards.
	 */
	public void envoyerListeUtilisateurs(HttpServletResponse resp, String comptes, String tri) {
		try {
			resp.setHeader("Pragma", "no-cache");
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Expires", "0");
			resp.setContentType("text/html; charset=UTF-8");
			Writer out = resp.getWriter();
			PrintWriter pw = new PrintWriter(out);
			enteteHTML(pw, Strings.get("admin_liste_util"));
			String liste;
			if ("tous".equals(comptes))
				liste = "tous";
			else
				liste = "utilisateurs";
	        menu(pw, liste, tri);
			pw.println("<h1>" + Strings.get("titre_administration") + "</h1>");
			pw.println("<h2>" + Strings.get("titre_utilisateurs") + "</h2>");
			pw.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\">");
			// The column-header links keep the comptes=tous choice, and each one adds its own tri
			// value, so clicking a header re-sorts the same view.
			String debut_lien = "Administration?page=utilisateurs";
			if ("tous".equals(comptes))
				debut_lien += "&amp;comptes=tous";
			pw.print(" <tr><th><a href=\"" + debut_lien + "&amp;tri=username\">" + Strings.get("nom_util") + "</a></th>");
			pw.print("<th><a href=\"" + debut_lien + "&amp;tri=nom\">" + Strings.get("nom_famille") + "</a></th>");
			pw.print("<th><a href=\"" + debut_lien + "&amp;tri=prenom\">" + Strings.get("prenom") + "</a></th>");
			pw.print("<th><a href=\"" + debut_lien + "&amp;tri=email\">" + Strings.get("email") + "</a></th>");
			pw.print("<th><a href=\"" + debut_lien + "&amp;tri=fonction\">" + Strings.get("fonction") + "</a></th>");
			// The formation column only appears when more than one formation is configured; with
			// one or none, every row would hold the same information.
			if (noms_formations != null && noms_formations.length > 1)
				pw.println("<th><a href=\"" + debut_lien + "&amp;tri=formation\">" + Strings.get("formation") + "</a></th>");
			pw.println("<th>" + Strings.get("actions") + "</th></tr>");
			User finduser = new User();
			finduser.valide = "1";
			// With exactly one configured formation, the restriction goes into the query template.
			// With several, the database returns all validated users and the loop below filters
			// them.
			if (noms_formations != null && noms_formations.length == 1)
				finduser.formation = noms_formations[0];
			SimpleDateFormat isoformatter = new SimpleDateFormat("yyyy-MM-dd");
			String maintenant = isoformatter.format(new Date());
			try {
				Vector<User> v = userDB.findUsers(finduser);
				Vector<User> selection = new Vector<User>();
				// filtrer selon formation
				for (User utilisateur : v) {
					boolean formationok;
					if (noms_formations != null && utilisateur.formation != null)
						formationok = Arrays.asList(noms_formations).contains(utilisateur.formation);
					else 
						formationok = true;
					// filtrer sur la date de fermeture: si le compte n'est pas encore fermé
					boolean dateok = (utilisateur.datefermeture == null || "".equals(utilisateur.datefermeture) ||
							"tous".equals(comptes) ||
							utilisateur.datefermeture.compareTo(maintenant) > 0);
					if (formationok && dateok)
						selection.add(utilisateur);
				}
				// Sorting happens after filtering, so only the rows actually shown are sorted.
				trier(selection, tri);
				// t1 alternates the row class between "t1" and "t2" to stripe the table.
				boolean t1 = true;
				for (User utilisateur : selection) {
					pw.println(" <tr>");
					pw.println("  <td class=\"" + (t1 ? "t1" : "t2") + "\"><a href=\"Administration?numutilisateur=" + entites(utilisateur.numero) + "&amp;liste=" + liste + "\">" + entites(utilisateur.username) + "</a></td>");
					pw.println("  <td class=\"" + (t1 ? "t1" : "t2") + "\">" + entites(utilisateur.nom) + "</td>");
					pw.println("  <td class=\"" + (t1 ? "t1" : "t2") + "\">" + entites(utilisateur.prenom) + "</td>");
					pw.println("  <td class=\"petit " + (t1 ? "t1" : "t2") + "\">" + entites(utilisateur.email) + "</td>");
					pw.println("  <td class=\"" + (t1 ? "t1" : "t2") + "\">" + entites(utilisateur.fonction) + "</td>");
					if (noms_formations != null && noms_formations.length > 1)
						pw.println("  <td class=\"" + (t1 ? "t1" : "t2") + "\">" + entites(utilisateur.formation) + "</td>");
					pw.println("  <td class=\"" + (t1 ? "t1" : "t2") + "\">");
					// The close button is offered on every row of the open-accounts view. In the
					// "tous" view it only appears for accounts that do not already carry a closing
					// date.
					if (! "tous".equals(comptes) || utilisateur.datefermeture == null || "".equals(utilisateur.datefermeture)) {
						pw.println("    <form method=\"post\" action=\"Administration\" class=\"inline\">");
						pw.println("      <input type=\"hidden\" name=\"action\" value=\"fermer\">");
						pw.println("      <input type=\"hidden\" name=\"numutilisateur\" value=\"" + utilisateur.numero + "\">");
						// comptes and tri travel in hidden fields so that fermerCompte and
						// supprimerUtilisateur can redisplay exactly this list after acting.
						if (comptes != null)
							pw.println("      <input type=\"hidden\" name=\"comptes\" value=\"" + entites(comptes) + "\">");
						if (tri != null) 
							pw.println("      <input type=\"hidden\" name=\"tri\" value=\"" + entites(tri) + "\">");
						pw.println("      <input type=\"submit\" value=\"" + Strings.get("fermer_compte") + "\">");
						pw.println("    </form>");
					}
					pw.println("    <form method=\"post\" action=\"Administration\" class=\"inline\">");
					pw.println("      <input type=\"hidden\" name=\"action\" value=\"supprimer_util\">");
					pw.println("      <input type=\"hidden\" name=\"numutilisateur\" value=\"" + utilisateur.numero + "\">");
					// page=utilisateurs tells supprimerUtilisateur to return to this list rather
					// than to the registration list.
					pw.println("      <input type=\"hidden\" name=\"page\" value=\"utilisateurs\">");
					if (comptes != null)
						pw.println("      <input type=\"hidden\" name=\"comptes\" value=\"" + entites(comptes) + "\">");
					if (tri != null) 
						pw.println("      <input type=\"hidden\" name=\"tri\" value=\"" + entites(tri) + "\">");
					pw.println("      <input type=\"submit\" value=\"" + Strings.get("supprimer") + "\">");
					pw.println("    </form>");
					pw.println("  </td>");
					pw.println(" </tr>");
					t1 = !t1; 
				}
			} catch (JDBException ex) {
				log("JDBException: " + ex.getMessage());
			}
			pw.println("</table>");
			piedHTML(pw);
		} catch (IOException ex) {
			log("Administration: envoyerListeUtilisateurs: " + ex.getMessage());
		}
	}


	/**
	 * A null or "nom" sort key uses User's own ordering through Collections.sort. Any other key
	 * sorts with UserComparator.
	 */
	public void trier(Vector<User> liste, String tri) {
		if (tri == null || "nom".equals(tri)) {
			// trier selon le nom par défaut (Comparator de User)
			Collections.sort(liste);
		} else {
			// trier selon un autre champ
			Collections.sort(liste, new UserComparator(tri));
		}
	}
		
	// pour trier selon un autre champ
	class UserComparator implements Comparator<User> {

	    /**
	     * The requested sort key, matched against the names in UserDB.fields.
	     */
	    String tri;
	
	    public UserComparator(String tri) {
	        this.tri = tri;
	    }
	
	    /**
	     * Compares two users on the field named by tri, placing null values first and ignoring
	     * case. When the values are equal on any field other than index 2, users are then ordered
	     * by nom.
	     */
	    @Override
	    public int compare(User u1, User u2) {
	    	// le numéro du champ correspondant au tri
	    	int n_champ = 2; // nom par défaut
	        if (tri != null) {
	        	String[] fields = UserDB.fields;
	        	for (int i=0; i < fields.length; i++) {
	        		if (tri.equals(fields[i]))
	        			n_champ = i;
	        	}
	        }
	        // getFieldValues is read as aligned with UserDB.fields, and the chosen value is cast
	        // to String, so the sort key must name a String-valued field.
	        Object[] champs_u1 = u1.getFieldValues();
	        String c1 = (String) champs_u1[n_champ];
	        Object[] champs_u2 = u2.getFieldValues();
	        String c2 = (String) champs_u2[n_champ];
	    	// Null values sort before non-null ones, and two nulls are equal; the same rule is
	    	// repeated below for the nom tie-break.
	    	if (c1 == null)
	    		if (c2 == null)
	    			return 0;
	    		else
	    			return -1; // u1 null avant u2
	    	if (c2 == null)
	    		return 1; // non null après null
	    	int comp = c1.compareToIgnoreCase(c2);
	    	// Example: sorting by fonction, two "tuteur" rows compare equal here and are then
	    	// ordered by nom. Sorting by index 2 itself has no further tie-break.
	    	if (n_champ != 2 && comp == 0) {
	    		// même valeur: regarder la valeur du champ nom
	    		c1 = u1.nom;
	            c2 = u2.nom;
		    	if (c1 == null)
		    		if (c2 == null)
		    			return 0;
		    		else
		    			return -1; // u1 null avant u2
		    	if (c2 == null)
		    		return 1; // non null après null
		    	return c1.compareToIgnoreCase(c2);
	    	} else {
	    		return comp;
	    	}
	    }
	}
	
	/**
	 * Lists registrations not yet validated (valide "0"), with the same formation filter as the
	 * user list but no closing-date filter and no choice of sort. Each row links to the edit page
	 * with liste=inscriptions and offers only a delete form.
	 */
	public void envoyerListeInscriptions(HttpServletResponse resp) {
		try {
			resp.setHeader("Pragma", "no-cache");
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Expires", "0");
			resp.setContentType("text/html; charset=UTF-8");
			Writer out = resp.getWriter();
			PrintWriter pw = new PrintWriter(out);
			enteteHTML(pw, Strings.get("admin_inscriptions"));
	        menu(pw, "inscriptions", null);
			pw.println("<h1>" + Strings.get("titre_administration") + "</h1>");
			pw.println("<h2>" + Strings.get("titre_inscriptions") + "</h2>");
			User finduser = new User();
			finduser.valide = "0";
			if (noms_formations != null && noms_formations.length == 1)
				finduser.formation = noms_formations[0];
			Vector<User> selection = new Vector<User>();
			try {
				Vector<User> v = userDB.findUsers(finduser);
				// filtrer selon formation
				for (User utilisateur : v) {
					boolean formationok;
					if (noms_formations != null && utilisateur.formation != null)
						formationok = Arrays.asList(noms_formations).contains(utilisateur.formation);
					else 
						formationok = true;
					if (formationok)
						selection.add(utilisateur);
				}
			} catch (JDBException ex) {
				log("JDBException: " + ex.getMessage());
			}
			// An empty result and a failed query both end here, since the selection stays empty
			// when findUsers throws.
			if (selection.size() == 0) {
				pw.println("<p>" + Strings.get("aucune") + "</p>");
			} else {
				// trier selon le nom
				Collections.sort(selection);
				// afficher
				pw.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\">");
				pw.print(" <tr><th>" + Strings.get("nom_util") + "</th><th>" + Strings.get("nom_famille")
						+ "</th><th>" + Strings.get("prenom") + "</th><th>" + Strings.get("email")
						+ "</th><th>" + Strings.get("fonction") + "</th>");
				if (noms_formations != null && noms_formations.length > 1) {
					pw.print("<th>" + Strings.get("formation") + "</th>");
				}
				pw.println("<th>" + Strings.get("actions") + "</th></tr>");
				for (User utilisateur : selection) {
					pw.println(" <tr>");
					// liste=inscriptions makes the edit page run its check for a validated account
					// with the same names.
					pw.println("  <td><a href=\"Administration?numutilisateur=" + entites(utilisateur.numero) + "&amp;liste=inscriptions\">" + entites(utilisateur.username) + "</a></td>");
					pw.println("  <td>" + entites(utilisateur.nom) + "</td>");
					pw.println("  <td>" + entites(utilisateur.prenom) + "</td>");
					pw.println("  <td class=\"petit\">" + entites(utilisateur.email) + "</td>");
					pw.println("  <td>" + entites(utilisateur.fonction) + "</td>");
					if (noms_formations != null && noms_formations.length > 1)
						pw.println("  <td>" + entites(utilisateur.formation) + "</td>");
					pw.println("  <td>");
					pw.println("    <form method=\"post\" action=\"Administration\" class=\"inline\">");
					pw.println("      <input type=\"hidden\" name=\"action\" value=\"supprimer_util\">");
					pw.println("      <input type=\"hidden\" name=\"numutilisateur\" value=\"" + utilisateur.numero + "\">");
					// page=inscriptions sends supprimerUtilisateur back to this list after it
					// cancels or deletes.
					pw.println("      <input type=\"hidden\" name=\"page\" value=\"inscriptions\">");
					pw.println("      <input type=\"submit\" value=\"" + Strings.get("supprimer") + "\">");
					pw.println("    </form>");
					pw.println("  </td>");
					pw.println(" </tr>");
				}
				pw.println("</table>");
			}
			piedHTML(pw);
		} catch (IOException ex) {
			log("envoyerListeUtilisateurs: " + ex.getMessage());
		}
	}


	/**
	 * Renders the edit form for one user, posting action modifier_util with the user's number.
	 * Below the form it shows the user's coordinates, each with an edit link, and, for students, a
	 * link to their reading history.
	 */
	public void envoyerPageUtilisateur(HttpServletResponse resp, User utilisateur, String liste) {
		try {
			resp.setHeader("Pragma", "no-cache");
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Expires", "0");
			resp.setContentType("text/html; charset=UTF-8");
			Writer out = resp.getWriter();
			PrintWriter pw = new PrintWriter(out);
    		enteteHTML(pw, Strings.get("admin_edition_util"));
	        menu(pw, liste, null);
			pw.println("<h1>" + Strings.get("titre_administration") + "</h1>");
			pw.println("<h2>" + Strings.get("titre_utilisateur") + "</h2>");
			pw.println("<form method=\"post\" action=\"Administration\">");
			pw.println("<input type=\"hidden\" name=\"action\" value=\"modifier_util\">");
			pw.println("<input type=\"hidden\" name=\"numero\" value=\"" + utilisateur.numero + "\">");
			if (liste != null)
				pw.println("<input type=\"hidden\" name=\"liste\" value=\"" + entites(liste) + "\">");
			pw.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\">");
			pw.println("<tr><td>" + Strings.get("nom_util") + "</td>");
			pw.println("<td><input type=\"text\" name=\"username\" size=\"15\" maxlength=\"15\" value=\"" + entites(utilisateur.username) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("nom_famille") + "</td>");
			pw.println("<td><input type=\"text\" name=\"nom\" size=\"30\" maxlength=\"30\" value=\"" + entites(utilisateur.nom) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("prenom") + "</td>");
			pw.println("<td><input type=\"text\" name=\"prenom\" size=\"20\" maxlength=\"20\" value=\"" + entites(utilisateur.prenom) + "\"></td></tr>");
			// on n'affiche pas le mot de passe, mais on offre la possibilité de le modifier
			pw.println("<tr><td>" + Strings.get("mdp") + "</td>");
			// The field is always sent empty; modifierUtilisateur keeps the stored password when
			// it comes back empty.
			pw.println("<td><input type=\"password\" name=\"password\" size=\"20\" maxlength=\"20\" value=\"\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("email") + "</td>");
			pw.println("<td><input type=\"text\" name=\"email\" size=\"50\" maxlength=\"50\" value=\"" + entites(utilisateur.email) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("fonction") + "</td>");
			pw.println("<td><select name=\"fonction\">");
			// The option values are the accented fonctionval strings that get stored; only the
			// visible label comes from the fonctionstr key at the same index.
			for (int i = 0; i < fonctionval.length; ++i) {
				String fonction = fonctionval[i];
				pw.print("  <option value=\"" + fonction + "\"");
				if (fonction.equals(utilisateur.fonction))
					pw.print(" selected");
				pw.println(">" + Strings.get(fonctionstr[i]) + "</option>");
			}
			pw.println("</select></td></tr>");
			pw.println("<tr><td>" + Strings.get("naissance") + "</td>");
			pw.println("<td><input type=\"text\" name=\"naissance\" size=\"10\" maxlength=\"10\" value=\"" + entites(utilisateur.naissance) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("formation") + "</td>");
			pw.println("<td><input type=\"text\" name=\"formation\" size=\"15\" maxlength=\"15\" value=\"" + entites(utilisateur.formation) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("niveau") + "</td>");
			pw.println("<td><select name=\"niveau\">");
			for (String niveau : niveauval) {
				pw.print("  <option value=\"" + niveau + "\"");
				// The empty option is preselected when the user has no niveau.
				if (niveau.equals(utilisateur.niveau) || ("".equals(niveau) && utilisateur.niveau == null))
					pw.print(" selected");
				pw.println(">" + niveau + "</option>");
			}
			pw.println("</select></td></tr>");
			pw.println("<tr><td>" + Strings.get("modules") + "</td>");
			pw.println("<td><input type=\"text\" name=\"modules\" size=\"20\" maxlength=\"20\" value=\"" + entites(utilisateur.modules) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("matiere") + "</td>");
			pw.println("<td><input type=\"text\" name=\"matiere\" size=\"40\" maxlength=\"40\" value=\"" + entites(utilisateur.matiere) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("classe") + "</td>");
			pw.println("<td><input type=\"text\" name=\"classe\" size=\"40\" maxlength=\"40\" value=\"" + entites(utilisateur.classe) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("date_inscription") + "</td>");
			pw.println("<td><input type=\"text\" name=\"dateinscription\" size=\"10\" maxlength=\"10\" value=\"" + entites(utilisateur.dateinscription) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("date_fermeture") + "</td>");
			pw.println("<td><input type=\"text\" name=\"datefermeture\" size=\"10\" maxlength=\"10\" value=\"" + entites(utilisateur.datefermeture) + "\"></td></tr>");
			User tuteur;
			// A null, "" or "0" numtuteur all mean no tutor; "0" is what modifierUtilisateur
			// stores when the empty option is chosen.
			if (utilisateur.numtuteur != null && !"".equals(utilisateur.numtuteur) && !"0".equals(utilisateur.numtuteur))
				tuteur = chercherUser(utilisateur.numtuteur);
			else
				tuteur = null;
			// rechercher les tuteurs potentiels
			User findtuteur = new User();
			// The same template is reused for two queries. Tutors whose closing date is today or
			// earlier are dropped, while supertuteurs are appended as returned, without that date
			// filter.
			findtuteur.fonction = "tuteur";
			findtuteur.valide = "1";
    		try {
    			Vector<User> tuteursValides = userDB.findUsers(findtuteur);
    			// enlever les tuteurs dont le compte est fermé
    			Vector<User> tuteurs = new Vector<User>();
    			SimpleDateFormat isoformatter = new SimpleDateFormat("yyyy-MM-dd");
    			String maintenant = isoformatter.format(new Date());
    			// filtrer selon date de fermeture
    			for (User t : tuteursValides) {
    				if (t.datefermeture != null && ! "".equals(t.datefermeture) && t.datefermeture.compareTo(maintenant) <= 0)
    					continue;
    				tuteurs.add(t);
    			}
    			// le supertuteur peut aussi être tuteur
    			findtuteur.fonction = "supertuteur";
				Vector<User> supertuteurs = userDB.findUsers(findtuteur);
				tuteurs.addAll(supertuteurs);
				pw.print("<tr><td>" + Strings.get("titre_tuteur") + "</td><td>");
	    		if (tuteurs.size() != 0) {
	    			pw.println("<select name=\"numtuteur\">");
	    			// The empty value is mapped back to "0" by modifierUtilisateur.
	    			pw.println("<option value=\"\""); // aucun tuteur associé
	    			if (tuteur == null)
	    				pw.print(" selected");
	    			pw.println(">" + Strings.get("aucun") + "</option>");
	    			// trier les tuteurs selon le nom et prénom
	    			Collections.sort(tuteurs);
	    			for (User tuteuri : tuteurs) {
	    				pw.print("<option value=\"" + tuteuri.numero + "\"");
	    				// The current tutor is preselected by matching numero.
	    				if (tuteur != null && tuteuri.numero.equals(tuteur.numero))
	    					pw.print(" selected");
	    				pw.println(">" + entites(tuteuri.prenom + " " + tuteuri.nom) + "</option>");
	    			}
	    			pw.println("</select>");
	    		} else {
	    			pw.print(Strings.get("aucun"));
	    		}
	    		pw.println("</td></tr>");
    		} catch (JDBException ex) {
				log("Administration: envoyerPageUtilisateur: findUsers: JDBException: " + ex.getMessage());
				if (tuteur == null)
					pw.println("<tr><td>" + Strings.get("titre_tuteur") + "</td><td>*" + Strings.get("erreur_majuscules") + "*</td></tr>");
				else
					pw.println("<tr><td>" + Strings.get("titre_tuteur") + "</td><td>*" + Strings.get("erreur_majuscules") + "* "
							+ entites(tuteur.prenom + " " + tuteur.nom) + "</td></tr>");
    		}
			pw.println("<tr><td>" + Strings.get("centre") + "</td>");
			pw.println("<td><input type=\"text\" name=\"centre\" size=\"20\" maxlength=\"20\" value=\"" + entites(utilisateur.centre) + "\"></td></tr>");
			// The checkbox has no value attribute; modifierUtilisateur only tests whether the
			// "valide" parameter is present, which is how a browser reports a checked box.
			pw.println("<tr><td>Valide</td><td><input name=\"valide\" type=\"checkbox\"" + ("1".equals(utilisateur.valide)?" checked":"") + "></td>");
			pw.println("</table>");
			// si non validé et l'administrateur a demandé d'afficher
			// les nouvelles inscriptions, vérifier si un compte validé
			// existe déjà avec les mêmes nom et prénom
			if ("0".equals(utilisateur.valide) && "inscriptions".equals(liste)) {
				User usertest = new User();
				usertest.nom = utilisateur.nom;
				usertest.prenom = utilisateur.prenom;
				usertest.valide = "1"; // un compte au moins est validé
				try {
					Vector<User> fusers = userDB.findUsers(usertest);
					if (fusers.size() > 0) {
						User existant = fusers.get(0);
						pw.print("<p><em>" + Strings.get("existe_meme_nom") + "</em>");
						// The existing account's formation is only shown when it is set and
						// differs from the one in this registration.
						if (existant.formation != null && ! "".equals(existant.formation)
								 && ! existant.formation.equals(utilisateur.formation))
							// indiquer la formation à laquelle l'utilisateur est déjà inscrit
							pw.print(" (" + entites(existant.formation) + ")");
						pw.print(" <a href=\"Administration?numutilisateur=" + entites(existant.numero) + "\">");
						pw.println(entites(existant.username) + "</a></p>");
					}
				}
				catch (JDBException ex) {
					// A failed query simply leaves out the duplicate notice; nothing is logged.
					;
				}
			}
			pw.println("<p><input type=\"submit\" value=\"" + Strings.get("enregistrer_champs") + "\"> ");
			// The cancel link goes back to the list named by liste; "tous" becomes the
			// all-accounts user list.
			if (liste != null) {
				pw.print(" <a href=\"Administration?page=");
				if ("inscriptions".equals(liste) || "utilisateurs".equals(liste))
					pw.print(liste);
				else if ("tous".equals(liste))
					pw.print("utilisateurs&amp;comptes=tous");
				pw.print("\">" + Strings.get("annuler") + "</a>");
			}
			pw.println("</p>");
			pw.println("</form>");
			pw.println("<hr>");
			pw.println("<h2>" + Strings.get("titre_coordonnees") + "</h2>");
			// rechercher les coordonnees
			Coord findcoord = new Coord(utilisateur.numero);
			try {
				Vector<Coord> coordonnees = coordDB.findCoords(findcoord);
				if (coordonnees.size() != 0) {
					// afficher les coordonnées dans un tableau
					for (Coord coord : coordonnees) {
						pw.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\">");
						pw.print("<tr><td rowspan=\"2\">" + Strings.get("rue") + "</td><td>" + entites(coord.rue1) + "</td></tr>");
						pw.print("<tr><td>" + entites(coord.rue2) + "</td></tr>");
						pw.print("<tr><td>" + Strings.get("code_postal") + "</td><td>" + entites(coord.codepostal) + "</td></tr>");
						pw.print("<tr><td>" + Strings.get("ville") + "</td><td>" + entites(coord.ville) + "</td></tr>");
						pw.print("<tr><td>" + Strings.get("pays") + "</td><td>" + entites(coord.pays) + "</td></tr>");
						pw.print("<tr><td>" + Strings.get("telephone") + "</td><td>" + entites(coord.telephone) + "</td></tr>");
						pw.print("<tr><td>" + Strings.get("connexion") + "</td><td>" + entites(coord.connection) + "</td></tr>");
						pw.print("<tr><td>" + Strings.get("acces") + "</td><td>" + entites(coord.acces) + "</td></tr>");
						pw.println("</table>");
						pw.println("<p><a href=\"Administration?numcoord=" + coord.numero + "\">" + Strings.get("editer_coord") + "</a></p>");
					}
				}
			} catch (JDBException ex) {
				log("Administration: envoyerPageUtilisateur: findCoords: JDBException: " + ex.getMessage());
    			pw.println("<p>" + Strings.get("erreur_cf_log") + "</p>");
			}
			// The comparison uses the accented value, matching what the fonction select stores.
			if ("étudiant".equals(utilisateur.fonction)) {
				pw.println("<hr>");
    			pw.println("<p><a href=\"Lectures?numetudiant=" + utilisateur.numero + "\">" + Strings.get("lectures_cet_etudiant") + "</a></p>");
    		}
			piedHTML(pw);
		} catch (IOException ex) {
			log("envoyerListeUtilisateurs: " + ex.getMessage());
		}
	}

	
    /**
     * Applies the edit form to the stored user. Each check that fails writes its own error page
     * and returns before anything is saved, so a rejected form changes nothing. Only after every
     * check passes are the fields copied, the record written, and, on first validation, the mails
     * sent.
     */
    public void modifierUtilisateur(HttpServletRequest req, HttpServletResponse resp) {
    	// champs du formulaire
		// numero            (non modifiable)
		// username   (nom de connexion)
		// nom        (nom de famille)
		// prenom     (pas de première lettre forcée en majuscule)
		// password   (si le mot de passe est changé)
		// email
		// fonction   (parmi une liste limitée de possibilités)
		// naissance  (year-month-day)
        // formation
		// niveau     (scientifique ou non scientifique)
        // modules
        // matiere
        // classe
		// dateinscription (year-month-day)
		// datefermeture (year-month-day)
		// numtuteur  (numero du tuteur associé s'il y a lieu)
		// centre
		// valide
		String numero         = req.getParameter("numero");
		String username       = req.getParameter("username");
		String nom            = req.getParameter("nom");
		String prenom         = req.getParameter("prenom");
		String password       = req.getParameter("password");
		String email          = req.getParameter("email");
		String fonction       = req.getParameter("fonction");
		String naissance      = req.getParameter("naissance");
		String formation      = req.getParameter("formation");
		String niveau         = req.getParameter("niveau");
		String modules        = req.getParameter("modules");
		String matiere        = req.getParameter("matiere");
		String classe         = req.getParameter("classe");
		String dateinscription = req.getParameter("dateinscription");
        String datefermeture   = req.getParameter("datefermeture");
		String numtuteur      = req.getParameter("numtuteur");
		String centre         = req.getParameter("centre");
		String valide         = req.getParameter("valide");
		String liste          = req.getParameter("liste");
		
    	// récupérer l'utilisateur dans la base de données
    	User utilisateur = chercherUser(numero);
        if (utilisateur == null) {
    		envoyerErreur(resp, Strings.get("utilisateur_introuvable"));
    		return;
    	}
        // vérifier et convertir les données du formulaire
        if (username == null) {
    		envoyerErreur(resp, Strings.get("manque_nom_utilisateur"));
    		return;
    	}
        // The format and uniqueness checks only run when the username changes, so an existing name
        // is kept even if it would fail them.
        if (utilisateur.username != null && ! utilisateur.username.equals(username)) {
	        if (username.length() > 15) {
	    		envoyerErreur(resp, Strings.get("nom_util_trop_long"));
	    		return;
	    	}
	        // caractères autorisés: lettres minuscules, chiffres, point, tiret et tiret bas
	        if (username.indexOf(' ') != -1) {
	    		envoyerErreur(resp, Strings.get("espaces_nom_utilisateur"));
	    		return;
	        }
	        // Only lowercase ASCII letters, digits, dot, hyphen and underscore are allowed.
	        // Example: "abc_1" passes, while "Abc" stops at 'A' with the characters error.
	        String autorises = "abcdefghijklmnopqrstuvwxyz0123456789.-_";
	        for (int i=0; i < username.length(); ++i) {
	        	if (autorises.indexOf(username.charAt(i)) == -1) {
	        		envoyerErreur(resp, Strings.get("caracteres_nom_utilisateurs"));
	        		return;
	        	}
	        }
			// vérifier qu'il n'existe pas déjà un autre utilisateur avec le même username
			User usertest = new User(username);
			try {
				Vector<User> fusers = userDB.findUsers(usertest);
				if (fusers.size() > 0) {
		    		envoyerErreur(resp, Strings.get("nom_deja_pris"));
		    		return;
				}
			} catch (JDBException ex) {
				envoyerErreur(resp, Strings.get("erreur_verif_nom_utilisateur") + ": " + ex.getMessage());
				return;
			}
        }
        if (nom != null && nom.length() > 30) {
    		envoyerErreur(resp, Strings.get("nom_famille_trop_long"));
    		return;
    	}
        if (prenom != null && prenom.length() > 20) {
    		envoyerErreur(resp, Strings.get("prenom_trop_long"));
    		return;
    	}
        // A non-empty password must be 5 to 20 characters, and it is hashed before being stored.
        // If SHA-256 is unavailable, UserDB.encrypt is used instead.
        if (password != null && ! "".equals(password)) {
            // password trop court?
            if (password.length() < 5) {
        		envoyerErreur(resp, Strings.get("mdp_trop_court"));
        		return;
            }
            // password trop long?
            if (password.length() > 20) {
        		envoyerErreur(resp, Strings.get("mdp_trop_long"));
        		return;
            }
            try {
                password = UserDB.encryptSHA256(password);
            } catch (NoSuchAlgorithmException ex) {
                log("modifierUtilisateur: NoSuchAlgorithmException: " + ex.getMessage());
                password = UserDB.encrypt(password);
            }
        }
        if (email != null && email.length() > 50) {
    		envoyerErreur(resp, Strings.get("mail_trop_long"));
    		return;
    	}
        // fonction must equal one of fonctionval exactly; a missing parameter fails too, since the
        // list holds no null.
        boolean trouve = Arrays.asList(fonctionval).contains(fonction);
        if (! trouve) {
    		envoyerErreur(resp, Strings.get("fonction_inconnue") + " " + entites(fonction));
    		return;
    	}
        // Dates are only checked for being empty or exactly 10 characters long; their content is
        // not parsed here.
        if (naissance != null && naissance.length() > 0 && naissance.length() != 10) {
    		envoyerErreur(resp, Strings.get("format_date_naissance"));
    		return;
    	}
        if (formation != null && formation.length() > 15) {
    		envoyerErreur(resp, Strings.get("nom_formation_trop_long"));
    		return;
    	}
        if (niveau != null && niveau.length() > 20) {
    		envoyerErreur(resp, Strings.get("niveau_trop_long"));
    		return;
    	}
        if (modules != null && modules.length() > 20) {
    		envoyerErreur(resp, Strings.get("nom_modules_trop_long"));
    		return;
    	}
        if (matiere != null && matiere.length() > 40) {
    		envoyerErreur(resp, Strings.get("nom_matiere_trop_long"));
    		return;
    	}
        if (classe != null && classe.length() > 40) {
    		envoyerErreur(resp, Strings.get("nom_classe_trop_long"));
    		return;
    	}
        if (dateinscription != null && dateinscription.length() > 0 && dateinscription.length() != 10) {
    		envoyerErreur(resp, Strings.get("format_date_inscription"));
    		return;
    	}
        if (datefermeture != null && datefermeture.length() > 0 && datefermeture.length() != 10) {
    		envoyerErreur(resp, Strings.get("format_date_fermeture"));
    		return;
    	}
        // A tutor number other than "", "0" or null must name an existing user.
        if (numtuteur != null && !"".equals(numtuteur) && !"0".equals(numtuteur)) {
        	User tuteur = chercherUser(numtuteur);
        	if (tuteur == null) {
	    		envoyerErreur(resp, Strings.get("tuteur_introuvable") + " " + entites(numtuteur));
	    		return;
        	}
        }
        if (centre != null && centre.length() > 20) {
    		envoyerErreur(resp, Strings.get("centre_trop_long"));
    		return;
    	}
        // remplacer les valeurs pour construire l'objet User
        utilisateur.username = username;
        utilisateur.nom      = nom;
        utilisateur.prenom   = prenom;
        if (password != null && !"".equals(password))
        	utilisateur.password = password;
        // on n'efface pas le mot de passe s'il n'est pas donné dans le formulaire...
        utilisateur.email    = email;
        utilisateur.fonction = fonction;
        utilisateur.naissance = naissance;
        utilisateur.formation = formation;
        utilisateur.niveau   = niveau;
        utilisateur.modules  = modules;
        utilisateur.matiere  = matiere;
        utilisateur.classe   = classe;
        utilisateur.dateinscription = dateinscription;
        utilisateur.datefermeture = datefermeture;
        // The empty "no tutor" option becomes "0"; a missing parameter stays null.
        if ("".equals(numtuteur))
        	utilisateur.numtuteur = "0"; // aucun par défaut (id > 0)
        else
        	utilisateur.numtuteur = numtuteur;
        utilisateur.centre  = centre;
        // ne pas inverser en validant un compte déjà validé...
        boolean validation = "0".equals(utilisateur.valide) && ( valide != null );
        // An unchecked box is not sent at all, so saving with the box cleared sets the account
        // back to "0".
        utilisateur.valide  = ( valide != null ) ? "1" : "0";
    	// enregistrer dans la base
        try {
    		userDB.modUser(utilisateur);
        }
        catch (JDBException ex) {
       		log("Administration: modifierUtilisateur: JDBException: " + ex.getMessage());
    		envoyerErreur(resp, Strings.get("erreur_modif_util"));
    		return;
        }
	    try {
    		resp.setContentType("text/html; charset=UTF-8");
			Writer out = resp.getWriter();
			PrintWriter pw = new PrintWriter(out);
    		enteteHTML(pw, Strings.get("admin_edition_util"));
	        menu(pw, liste, null);
			pw.println("<h1>" + Strings.get("titre_administration") + "</h1>");
			pw.println("<h2>" + Strings.get("titre_utilisateur") + "</h2>");
			pw.println("<p>" + Strings.get("modifs_enregistrees") + "</p>");
			// The mails are sent while the page is being written. An IOException from sending is
			// caught by the outer handler, which logs it and leaves the page without its footer.
			if (validation) {
				pw.println("<p>" + Strings.get("inscription_validee") + "</p>");
				// envoyer un mail à l'utilisateur validé
				envoyerMailConfirmation(utilisateur, req);
				pw.println("<p>" + Strings.get("mail_envoye_utilisateur") + "</p>");
				// The tutor notice line is only written when envoyerMailTuteur actually sent a
				// mail.
				if (envoyerMailTuteur(utilisateur, req))
					pw.println("<p>" + Strings.get("mail_envoye_tuteur") + "</p>");
			}
			if (liste != null) {
				pw.print("<p><a href=\"Administration?page=");
				if ("inscriptions".equals(liste) || "utilisateurs".equals(liste))
					pw.print(liste);
				else if ("tous".equals(liste))
					pw.print("utilisateurs&amp;comptes=tous");
				pw.println("\">" + Strings.get("revenir_liste") + "</a></p>");
			}
			piedHTML(pw);
    	}
    	catch(IOException ex) {
    		log("Administration: modifierUtilisateur: " + ex.getMessage());
    	}
    }


    /**
     * Builds the plain-text welcome mail, with the formation title, login link, username and, when
     * one is found, the tutor's name and address. It is sent from emailAdmin to the user's email
     * through smtpServer on port 25.
     */
    public void envoyerMailConfirmation(User utilisateur, HttpServletRequest req) throws IOException {
		String subject = Strings.get("inscription_formation") + " " + titreFormation(utilisateur.formation);
		String body = Strings.get("bonjour") + "\n";
		body += "\n";
		body += Strings.get("votre_inscription_validee") + "\n";
		body += Strings.get("bienvenue_formation") + " \"" + titreFormation(utilisateur.formation) + "\".\n";
		body += "\n";
		body += Strings.get("acces_au_site") + "\n";
		body += URLServeur + pageLogin + "\n";
		body += "\n";
		body += Strings.get("votre_nom_utilisateur") + " " + utilisateur.username + "\n";
		body += Strings.get("et_votre_mdp") + "\n";
		body += Strings.get("info_changement_mdp") + "\n";
		body += "\n";
		// The tutor line is added only when the tutor number is set and the tutor record is found.
		if (utilisateur.numtuteur != null && !"".equals(utilisateur.numtuteur) && !"0".equals(utilisateur.numtuteur)) {
			User tuteur = chercherUser(utilisateur.numtuteur);
			if (tuteur != null) {
				body += Strings.get("votre_tuteur") + " " + tuteur.prenom + " " + tuteur.nom + " (" + tuteur.email + ")\n";
			}
		}
		Mail courriel = new Mail(this, req.getServerName(), smtpServer, 25, emailAdmin, utilisateur.email, null);
		courriel.definirMessage(subject, body);
		courriel.envoyer(false);
    }


    /**
     * Maps a formation name to its configured title by index. Example: with noms [A, B] and titres
     * [A, Titre B], "B" gives "Titre B", while "C" or any name when nothing is configured comes
     * back unchanged, and null comes back null.
     */
    public String titreFormation(String nom_formation) {
    	String titre_formation = nom_formation;
		if (noms_formations != null) {
			for (int i=0; i < noms_formations.length; ++i) {
				if (noms_formations[i].equals(nom_formation)) {
					titre_formation = titres_formations[i];
					break;
				}
			}
		}
		return titre_formation;
	}


    /**
     * Returns false without sending when the user has no tutor, the tutor record is not found, or
     * no sender address is configured. Otherwise it mails the tutor the new student's names,
     * username and email, and returns true.
     */
    public boolean envoyerMailTuteur(User utilisateur, HttpServletRequest req) throws IOException {
    	// si l'utilisateur a un tuteur associé, lui envoyer un mail de notification
		if (utilisateur.numtuteur == null || "".equals(utilisateur.numtuteur) || "0".equals(utilisateur.numtuteur))
			return false;
		User tuteur = chercherUser(utilisateur.numtuteur);
		if (tuteur == null)
			return false;
		if (emailAdmin == null || "".equals(emailAdmin))
			return false;
		String subject = titreFormation(utilisateur.formation) + " : " + Strings.get("inscription_de") + " " + utilisateur.prenom + " " + utilisateur.nom;
		String body = Strings.get("bonjour") + "\n";
		body += "\n";
		body += Strings.get("inscription_votre_etudiant") + " \"" + titreFormation(utilisateur.formation) + "\".\n";
		body += "\n";
		body += Strings.get("son_nom") + " " + utilisateur.prenom + " " + utilisateur.nom + ".\n";
		body += Strings.get("son_nom_util") + " " + utilisateur.username + ".\n";
		body += Strings.get("son_courriel") + " " + utilisateur.email + " .\n";
		body += "\n";
		Mail courriel = new Mail(this, req.getServerName(), smtpServer, 25, emailAdmin, tuteur.email, null);
		courriel.definirMessage(subject, body);
		courriel.envoyer(false);
		return true;
    }

    
	/**
	 * Renders the edit form for one coordinate record. Its hidden numuser is compared by
	 * modifierCoordonnees with the stored owner before any change is applied.
	 */
	public void envoyerPageCoordonnees(HttpServletResponse resp, Coord coord) {
		try {
			resp.setHeader("Pragma", "no-cache");
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Expires", "0");
			resp.setContentType("text/html; charset=UTF-8");
			Writer out = resp.getWriter();
			PrintWriter pw = new PrintWriter(out);
			enteteHTML(pw, Strings.get("admin_edition_coord"));
	        menu(pw, null, null);
			pw.println("<h1>" + Strings.get("titre_administration") + "</h1>");
			pw.println("<h2>" + Strings.get("titre_coordonnees") + "</h2>");
			pw.println("<form method=\"post\" action=\"Administration\">");
			pw.println("<input type=\"hidden\" name=\"action\" value=\"modifier_coord\">");
			pw.println("<input type=\"hidden\" name=\"numero\" value=\"" + coord.numero + "\">");
			pw.println("<input type=\"hidden\" name=\"numuser\" value=\"" + coord.numuser + "\">");
			pw.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\">");
			pw.println("<tr><td rowspan=\"2\">" + Strings.get("rue") + "</td>");
			pw.println("<td><input type=\"text\" name=\"rue1\" size=\"40\" maxlength=\"100\" value=\"" + entites(coord.rue1) + "\"></td></tr>");
			pw.println("<tr>");
			pw.println("<td><input type=\"text\" name=\"rue2\" size=\"40\" maxlength=\"100\" value=\"" + entites(coord.rue2) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("code_postal") + "</td>");
			// The browser limits the postal code to 5 characters; the server only checks that it
			// parses as an integer.
			pw.println("<td><input type=\"text\" name=\"codepostal\" size=\"5\" maxlength=\"5\" value=\"" + entites(coord.codepostal) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("ville") + "</td>");
			pw.println("<td><input type=\"text\" name=\"ville\" size=\"30\" maxlength=\"50\" value=\"" + entites(coord.ville) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("pays") + "</td>");
			pw.println("<td><input type=\"text\" name=\"pays\" size=\"20\" maxlength=\"30\" value=\"" + entites(coord.pays) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("telephone") + "</td>");
			pw.println("<td><input type=\"text\" name=\"telephone\" size=\"20\" maxlength=\"20\" value=\"" + entites(coord.telephone) + "\"></td></tr>");
			pw.println("<tr><td>" + Strings.get("connexion") + "</td>");
			pw.println("<td><select name=\"connection\">");
			for (String connection : connectionval) {
				pw.print("  <option value=\"" + connection + "\"");
				// The empty option is preselected when the stored value is null; the same rule is
				// used for acces below.
				if (connection.equals(coord.connection) || ("".equals(connection) && coord.connection == null))
					pw.print(" selected");
				pw.println(">" + connection + "</option>");
			}
			pw.println("</select></td></tr>");
			pw.println("<tr><td>" + Strings.get("acces") + "</td>");
			pw.println("<td><select name=\"acces\">");
			for (String acces : accesval) {
				pw.print("  <option value=\"" + acces + "\"");
				if (acces.equals(coord.acces) || ("".equals(acces) && coord.acces == null))
					pw.print(" selected");
				pw.println(">" + acces + "</option>");
			}
			pw.println("</select></td></tr>");
			pw.println("</table>");
			pw.println("<p><input type=\"submit\" value=\"" + Strings.get("enregistrer_champs") + "\"></p>");
			pw.println("</form>");
			pw.println("<p><a href=\"Administration?numutilisateur=" + coord.numuser + "\">" + Strings.get("retour_utilisateur") + "</a></p>");
			piedHTML(pw);
		} catch (IOException ex) {
			log("envoyerPageCoordonnees: " + ex.getMessage());
		}
	}

	
    /**
     * Applies the coordinate form. The record must exist and belong to the submitted numuser, and
     * rue1 is required. Length limits and the allowed-value lists are then checked, and each
     * failure writes its own error page and returns before anything is saved.
     */
    public void modifierCoordonnees(HttpServletRequest req, HttpServletResponse resp) {
    	// coordonnees
        // numero
        // numuser
		// rue1
		// rue2
		// codepostal
		// ville
		// pays
		// telephone
		// connection
		// acces
		String numero       = req.getParameter("numero");
		String numuser      = req.getParameter("numuser");
		String rue1         = req.getParameter("rue1");
		String rue2         = req.getParameter("rue2");
		String codepostal   = req.getParameter("codepostal");
		String ville        = req.getParameter("ville");
		String pays         = req.getParameter("pays");
		String telephone    = req.getParameter("telephone");
		String connection   = req.getParameter("connection");
		String acces        = req.getParameter("acces");
        // récupérer les coordonnees dans la base de données
    	Coord coord = chercherCoord(numero);
        if (coord == null) {
    		envoyerErreur(resp, Strings.get("coordonnees_introuvables"));
    		return;
    	}
        // vérifier que les coordonnées appartiennent bien à l'utilisateur indiqué
        if (numuser == null || ! numuser.equals(coord.numuser)) {
    		envoyerErreur(resp, Strings.get("no_util_incorrect_coord") + " " + entites(numuser));
    		return;
        }
        // vérifier et convertir les données du formulaire
        if (rue1 == null) {
    		envoyerErreur(resp, Strings.get("manque_rue1"));
    		return;
        }
    	if (rue1.length() > 100) {
    		envoyerErreur(resp, Strings.get("rue1_trop_long"));
    		return;
    	}
        if (rue2 != null && rue2.length() > 100) {
    		envoyerErreur(resp, Strings.get("rue2_trop_long"));
    		return;
    	}
        // Integer.valueOf is used only as a check and its result is discarded. Example: "75001"
        // passes, "7500A" is refused; an empty code skips the check.
        if (codepostal != null && !"".equals(codepostal)) {
        	try {
        		Integer.valueOf(codepostal);
        	} catch (NumberFormatException ex) {
                envoyerErreur(resp, Strings.get("cp_entier"));
                return;        		
        	}
        }
        if (ville != null && ville.length() > 50) {
    		envoyerErreur(resp, Strings.get("ville_trop_long"));
    		return;
    	}
        if (pays != null && pays.length() > 30) {
    		envoyerErreur(resp, Strings.get("pays_trop_long"));
    		return;
    	}
        if (telephone != null && telephone.length() > 20) {
    		envoyerErreur(resp, Strings.get("telephone_trop_long"));
    		return;
    	}
    	// An empty value is accepted without a lookup; any other value must match one of
    	// connectionval exactly, and acces is checked the same way below.
    	if (connection != null && !"".equals(connection)) {
    		boolean trouve = Arrays.asList(connectionval).contains(connection);
    		if (! trouve) {
    			envoyerErreur(resp, Strings.get("connexion_inconnue") + " " + entites(connection));
    			return;
    		}
    	}
    	if (acces != null && !"".equals(acces)) {
    		boolean trouve = Arrays.asList(accesval).contains(acces);
    		if (! trouve) {
    			envoyerErreur(resp, Strings.get("acces_inconnu") + " " + entites(acces));
    			return;
    		}
    	}
        // remplacer les valeurs pour construire l'objet Coord
        coord.rue1 = rue1;
        coord.rue2 = rue2;
        // Only the postal code turns an empty string into null; the other fields are stored
        // exactly as submitted.
        if ("".equals(codepostal))
        	codepostal = null;
        coord.codepostal = codepostal;
        coord.ville = ville;
        coord.pays = pays;
        coord.telephone = telephone;
        coord.connection = connection;
        coord.acces = acces;
    	// enregistrer dans la base
        try {
    		coordDB.modCoord(coord);
        }
        catch (JDBException ex) {
       		log("Administration: modifierCoordonnees: JDBException: " + ex.getMessage());
    		envoyerErreur(resp, Strings.get("erreur_modif_coord"));
    		return;
        }
	    try {
    		resp.setContentType("text/html; charset=UTF-8");
			Writer out = resp.getWriter();
			PrintWriter pw = new PrintWriter(out);
			enteteHTML(pw, Strings.get("admin_edition_coord"));
	        menu(pw, null, null);
			pw.println("<h1>" + Strings.get("titre_administration") + "</h1>");
			pw.println("<h2>" + Strings.get("titre_coordonnees") + "</h2>");
			pw.println("<p>" + Strings.get("modifs_enregistrees") + "</p>");
			// The return link uses the submitted numuser, which has already been checked against
			// the stored record.
			pw.println("<p><a href=\"Administration?numutilisateur=" + numuser + "\">" + Strings.get("retour_utilisateur") + "</a></p>");
			piedHTML(pw);
    	}
    	catch(IOException ex) {
    		log("Administration: modifierCoordonnees: " + ex.getMessage());
    	}
    }

    
    /**
     * Fermer le compte de l'utilisateur. L'utilisateur n'est pas supprimé de la base,
     * mais la date du jour est enregistrée comme date de fermeture de son compte.
     */
    public void fermerCompte(HttpServletRequest req, HttpServletResponse resp) {
		// comptes and tri are read only so the list can be redisplayed in the same view and order.
		String numutilisateur = req.getParameter("numutilisateur");
		// paramètres du retour à la liste (optionnels)
		String comptes = req.getParameter("comptes");
		String tri = req.getParameter("tri");
    	// récupérer l'utilisateur dans la base de données
    	User utilisateur = chercherUser(numutilisateur);
        if (utilisateur == null) {
        	log("Administration: fermerCompte: " + Strings.get("erreur_no_utilisateur") + ": " + numutilisateur);
    		envoyerErreur(resp, Strings.get("erreur_no_utilisateur"));
    		return;
    	}
        // enregistrer la date de fermeture du compte dans la base de données
    	Date now = new Date();
    	// Today's date is stored in the same yyyy-MM-dd form. It takes effect at once:
    	// administrateurAutorise refuses from today's midnight, and the open-accounts list drops
    	// dates not after today.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    	String date = formatter.format(now);
    	utilisateur.datefermeture = date;
    	try {
    		userDB.modUser(utilisateur);
    	} catch (JDBException ex) {
    		log("Administration: fermerCompte: JDBException: " + ex.getMessage());
    		envoyerErreur(resp, Strings.get("erreur_enregistrement_fermeture"));
    		return;
    	}
    	// réafficher la liste des utilisateurs
        envoyerListeUtilisateurs(resp, comptes, tri);
    }


    /**
     * Supprimer l'utilisateur, ses connexions, lectures, exercices et coordonnées de la base de données,
     * après confirmation.
     */
    public void supprimerUtilisateur(HttpServletRequest req, HttpServletResponse resp) {
		// The first call shows a confirmation page. Its two submit buttons send their labels as
		// "confirmation", and those labels are compared with the same translated strings below.
		String numutilisateur = req.getParameter("numutilisateur");
		String confirmation = req.getParameter("confirmation");
		String page = req.getParameter("page");
		// paramètres du retour à la liste (optionnels)
		String comptes = req.getParameter("comptes");
		String tri = req.getParameter("tri");
        // récupérer l'utilisateur dans la base de données
    	User utilisateur = chercherUser(numutilisateur);
        if (utilisateur == null) {
        	log("Administration: supprimerUtilisateur: " + Strings.get("erreur_no_utilisateur") + ": " + numutilisateur);
    		envoyerErreur(resp, Strings.get("erreur_no_utilisateur"));
    		return;
    	}
        // The cancel label returns to the list given by page, so nothing is deleted.
        if (Strings.get("annuler").equals(confirmation)) {
        	// afficher la liste des utilisateurs sans supprimer l'utilisateur
        	if ("inscriptions".equals(page)) {
        		envoyerListeInscriptions(resp);
        	} else {
        		envoyerListeUtilisateurs(resp, comptes, tri);
        	}
        	return;
        }
        // Any value other than the "yes" label, including none, leads to the confirmation page.
        // Only the explicit yes reaches the deletion.
        if (! Strings.get("oui").equals(confirmation)) {
        	// demander si l'administrateur est vraiment sûr de vouloir supprimer l'utilisateur
        	try {
				resp.setHeader("Pragma", "no-cache");
				resp.setHeader("Cache-Control", "no-cache");
				resp.setHeader("Expires", "0");
    			resp.setContentType("text/html; charset=UTF-8");
    			PrintWriter pw = resp.getWriter();
	    		enteteHTML(pw, Strings.get("suppression_util"));
    			String liste;
    			// The highlighted menu item follows the list the request came from: "tous" when
    			// comptes asks for all accounts, otherwise the page value.
    			if ("tous".equals(comptes))
    				liste = "tous";
    			else
    				liste = page;
    	        menu(pw, liste, tri);
	    		pw.println("<h1>" + Strings.get("titre_administration") + "</h1>");
	    		pw.println("<h2>" + Strings.get("suppression_util") + "</h2>");
	    		pw.println("<p>" + Strings.get("confirmation_suppression_util_1") + " " + entites(utilisateur.username) + " (" + entites(utilisateur.prenom)
	    				+ " " + entites(utilisateur.nom) + ") " + Strings.get("confirmation_suppression_util_2") + "</p>");
	    		pw.println("<form method=\"post\" action=\"Administration\">");
	    		pw.println("<input type=\"hidden\" name=\"action\" value=\"supprimer_util\">");
	    		pw.println("<input type=\"hidden\" name=\"numutilisateur\" value=\"" + entites(numutilisateur) + "\">");
	    	    if (page != null)
	    			pw.println("<input type=\"hidden\" name=\"page\" value=\"" + entites(page) + "\">");
	    		if (comptes != null)
				    pw.println("<input type=\"hidden\" name=\"comptes\" value=\"" + entites(comptes) + "\">");
	    		if (tri != null)
				    pw.println("<input type=\"hidden\" name=\"tri\" value=\"" + entites(tri) + "\">");
	    		pw.println("<p><input type=\"submit\" name=\"confirmation\" value=\"" + Strings.get("annuler") + "\">");
	    		pw.println("<input type=\"submit\" name=\"confirmation\" value=\"" + Strings.get("oui") + "\"></p>");
	    		pw.println("</form>");
	    		piedHTML(pw);
			} catch(IOException ex) {
				log("Administration: supprimerUtilisateur: " + ex.getMessage());
			}
			return;
        }
        // supprimer les connections, lectures, exercices, coordonnées de l'utilisateur,
        // puis l'utilisateur lui-même
        try {
        	// Dependent rows are removed before the rows they refer to: readings of each
        	// connection, then the connection, then exercises and coordinates, and the user last.
        	// Each delete is issued separately, so an exception midway leaves the deletions
        	// already made in place.
        	if (connDB == null)
        		connDB = new ConnectionDB(userDBURL, userDBUSER, userDBPASSWORD);
        	if (lectDB == null)
        		lectDB = new LectureDB(userDBURL, userDBUSER, userDBPASSWORD);
        	// The connection and exercise tables are only searched when they exist; readings are
        	// only looked up for connections that were found.
        	if (connDB.tableExists()) {
		        // rechercher les connections correspondant à cet utilisateur
				Connection findconn = new Connection(null, utilisateur.numero, null, null);
        		Vector<Connection> connections = connDB.findConnections(findconn);
        		for (Connection conn : connections) {
        			// rechercher les lectures correspondant à cette connexion
        			Lecture findlect = new Lecture(null, null, conn.numero);
	        		Vector<Lecture> lectures = lectDB.findLectures(findlect);
	        		// supprimer les lectures
	        		for (Lecture lect : lectures) {
			    		lectDB.delLecture(lect);
	        		}
		    		connDB.delConnection(conn);
        		}
        	}
        	// les exercices
        	if (exoDB == null)
        		exoDB = new ExerciceDB(userDBURL, userDBUSER, userDBPASSWORD);
        	if (exoDB.tableExists()) {
        		// rechercher les exercices envoyés par cet utilisateur
        		Exercice findexo = new Exercice(utilisateur.numero);
        		Vector<Exercice> exercices = exoDB.findExercices(findexo);
        		// supprimer les exercices
        		for (Exercice exo : exercices) {
		    		exoDB.delExercice(exo);
        		}
        	}
        	// les coordonnées
	        Coord findcoord = new Coord(utilisateur.numero);
	        Vector<Coord> coordonnees = coordDB.findCoords(findcoord);
			for (Coord coord : coordonnees) {
	    		coordDB.delCoord(coord);
			}    		
	        // l'utilisateur lui-même
    		userDB.delUser(utilisateur);
    		
    	} catch (JDBException ex) {
    		log("Administration: supprimerUtilisateur: JDBException: " + ex.getMessage());
    		envoyerErreur(resp, Strings.get("erreur_suppression_util"));
    		return;
    	}    	
    	// réafficher la liste des utilisateurs
    	if ("inscriptions".equals(page)) {
    		envoyerListeInscriptions(resp);
    	} else {
    		envoyerListeUtilisateurs(resp, comptes, tri);
    	}
    }
    

    /**
     * Shows the generation page. The course-site button needs the source XML to exist, and the
     * public-site button also needs the parent folder of baseSitePublic to exist.
     */
    public void envoyerPageGenerationSite(HttpServletResponse resp) {
		try {
			resp.setHeader("Pragma", "no-cache");
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Expires", "0");
			resp.setContentType("text/html; charset=UTF-8");
			Writer out = resp.getWriter();
			PrintWriter pw = new PrintWriter(out);
			enteteHTML(pw, Strings.get("generation_site"));
	        menu(pw, "generation", null);
			pw.println("<h1>" + Strings.get("generation_site") + "</h1>");
			pw.println("<h2>" + Strings.get("creation_web_formation") + "</h2>");
			pw.println("<p>" + Strings.get("infos_creation") + "</p>");
			if (new File(cheminXMLSite).exists()) {
				pw.println("<form method=\"post\" action=\"Administration\">");
				pw.println("<input type=\"hidden\" name=\"action\" value=\"generer_site\">");
				pw.println("<p><input type=\"submit\" value=\"" + Strings.get("generer_formation") + "\"></p>");
				pw.println("</form>");
				// si le dossier parent du site public existe
				if (new File(baseSitePublic).getParentFile().exists()) {
					pw.println("<h2>" + Strings.get("creation_web_public") + "</h2>");
					pw.println("<form method=\"post\" action=\"Administration\">");
					pw.println("<input type=\"hidden\" name=\"action\" value=\"generer_site_public\">");
					pw.println("<p><input type=\"submit\" value=\"" + Strings.get("generer_public") + "\"></p>");
					pw.println("</form>");
				}
			} else {
				pw.println("<p>" + Strings.get("XML_introuvable") + "</p>");
			}
			piedHTML(pw);
		} catch (IOException ex) {
			log("envoyerPageCoordonnees: " + ex.getMessage());
		}
	}
    
    
	/**
	 * Génère le site web de la formation (ou le site public) par transformations XSLT.
	 * Pour le site de la formation, génère aussi le site des tuteurs et l'index Lucene du contenu.
	 */
	public void genererSite(HttpServletRequest req, HttpServletResponse resp, boolean sitePublic) {
		// pw is kept outside the try because the progress messages and the final result are all
		// written to it later.
		PrintWriter pw = null;
		try {
			resp.setHeader("Pragma", "no-cache");
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Expires", "0");
			resp.setContentType("text/html; charset=UTF-8");
			Writer out = resp.getWriter();
			pw = new PrintWriter(out);
			enteteHTML(pw, Strings.get("generation_site"));
	        menu(pw, "generation", null);
			pw.println("<h1>" + Strings.get("generation_site") + "</h1>");
		} catch (IOException ex) {
			log("genererSite: " + ex.getMessage());
		}
		// faire la transformation XSLT du contenu avec XPages (final)
		// le fichier XML est le fichier général, il sera transformé dans le dossier du site
		File fichierXML = new File(cheminXMLSite);
		HashMap<String, String> parametresXSL = new HashMap<String, String>();
		File fichierToutLeCours = null;
		File fichierSiteEnPage = null;
		File fichierImages     = null;
		File fichierFinal = null;
		File dossierSiteTmp = null;
		File dossierSiteTuteursTmp = null;
		// One factory is shared by all passes. The three stylesheets are read from WEB-INF/config
		// through the servlet context's real path.
		TransformerFactory tFactory = TransformerFactory.newInstance();
		File fichierXPAGES1 = new File(getServletContext().getRealPath("/WEB-INF/config/XPAGES1.xsl"));
		File fichierXPAGES2 = new File(getServletContext().getRealPath("/WEB-INF/config/XPAGES2.xsl"));
		File fichierXPAGES3 = new File(getServletContext().getRealPath("/WEB-INF/config/XPAGES3_GARLATIX.xsl"));
		try {
			// créer le dossier site temporaire à la place d'un fichier temporaire
			dossierSiteTmp = File.createTempFile("tmpsite", Long.toString(System.nanoTime()));
			if (!dossierSiteTmp.delete()) {
				throw new IOException("Impossible d'effacer le fichier temporaire: " + dossierSiteTmp.getAbsolutePath());
			}
			if (!dossierSiteTmp.mkdir()) {
				throw new IOException("Impossible de créer le dossier temporaire: " + dossierSiteTmp.getAbsolutePath());
			}
			pw.println("<p>" + Strings.get("rassemblement_contributions") + "</p>");
			pw.flush();
			// Pass 1 runs XPAGES1 on the source XML, given its URI, and writes the combined
			// document to fichierToutLeCours. Passes 2 and 3 and the tutor passes read from that
			// file.
			parametresXSL.put("jaxe-uri-xml", fichierXML.toURI().toASCIIString());
			fichierToutLeCours = File.createTempFile("tmp", ".xml");
			transformationXSLT(tFactory, fichierXPAGES1, parametresXSL, fichierXML, fichierToutLeCours);
			pw.println("<p>" + Strings.get("copie_redimensionnement") + "</p>");
			pw.flush();
			fichierFinal = new File(dossierSiteTmp, "out.html");
			fichierImages = new File(dossierSiteTmp, "images.xml");
			// The map is cleared between passes so that no parameter from one stylesheet reaches
			// the next.
			parametresXSL.clear();
			parametresXSL.put("jaxe-fichier-xml", fichierXML.getAbsolutePath());
			parametresXSL.put("jaxe-fichier-xsl", fichierXPAGES2.getAbsolutePath());
			parametresXSL.put("jaxe-fichier-destination", fichierFinal.getAbsolutePath());
			parametresXSL.put("jaxe-uri-destination", fichierFinal.toURI().toASCIIString());
			parametresXSL.put("chemin-site", fichierFinal.getParentFile().getAbsolutePath());
			fichierSiteEnPage = File.createTempFile("tmp", ".xml");
			// Pass 2 runs XPAGES2 on the combined document. Its destination parameters point into
			// the temporary site folder, and its XML result goes to fichierSiteEnPage.
			transformationXSLT(tFactory, fichierXPAGES2, parametresXSL, fichierToutLeCours, fichierSiteEnPage);
			pw.println("<p>" + Strings.get("creation_html") + "</p>");
			pw.flush();
			parametresXSL.clear();
			parametresXSL.put("jaxe-fichier-xml", fichierXML.getAbsolutePath());
			parametresXSL.put("jaxe-uri-xsl", fichierXPAGES3.toURI().toASCIIString());
			parametresXSL.put("jaxe-uri-xml", fichierXML.toURI().toASCIIString());
			parametresXSL.put("jaxe-fichier-destination", fichierFinal.getAbsolutePath());
			parametresXSL.put("jaxe-uri-destination", fichierFinal.toURI().toASCIIString());
			parametresXSL.put("chemin-site", fichierFinal.getParentFile().getAbsolutePath());
			parametresXSL.put("uri-site", fichierFinal.getParentFile().toURI().toASCIIString());
			parametresXSL.put("affichage", "web");
			// "sortie" selects which site pass 3 produces: "public" or "formation" here, and
			// "tuteurs" in the second run below.
			if (sitePublic)
				parametresXSL.put("sortie", "public");
			else
				parametresXSL.put("sortie", "formation");
			transformationXSLT(tFactory, fichierXPAGES3, parametresXSL, fichierSiteEnPage, fichierFinal);
			// The pass-3 output, images.xml and the intermediate XML are removed; what remains in
			// the temporary folder becomes the site.
			if (fichierSiteEnPage.exists())
				fichierSiteEnPage.delete();
			if (fichierImages.exists())
				fichierImages.delete();
			if (fichierFinal.exists())
				fichierFinal.delete();
			// si le site existe, renommer le dossier
			File dossierSiteFinal;
			if (sitePublic)
				dossierSiteFinal = new File(baseSitePublic);
			else
				dossierSiteFinal = new File(baseSiteEtudiants);
			// An existing site is not deleted. It is renamed to a unique name made by
			// createTempFile in the same parent, whose placeholder file is deleted first so the
			// folder can take that name.
			if (dossierSiteFinal.exists()) {
				// le renommer
				File ancienSite = File.createTempFile(dossierSiteFinal.getName(), "old", dossierSiteFinal.getParentFile());
				pw.println("<p>" + Strings.get("ancien_site_renomme") + " " + ancienSite.getName() + "</p>");
				pw.flush();
				// effacer le fichier temporaire pour renommer le dossier à sa place
				if (!ancienSite.delete()) {
					throw new IOException("Impossible d'effacer le fichier temporaire: " + ancienSite.getAbsolutePath());
				}
				if (!dossierSiteFinal.renameTo(ancienSite)) {
					throw new IOException("Impossible de déplacer le dossier de l'ancien site: " + dossierSiteFinal.getAbsolutePath() + " -> " + ancienSite.getAbsolutePath());
				}
			}
			// File.renameTo can fail, for example when the temporary folder and the destination
			// are on different file systems, and a failure here is turned into an IOException.
			if (!dossierSiteTmp.renameTo(dossierSiteFinal)) {
				throw new IOException("Impossible de déplacer le dossier temporaire: " + dossierSiteTmp.getAbsolutePath() + " -> " + dossierSiteFinal.getAbsolutePath());
			}
			// The tutor site is only built alongside the course site. It reuses the pass-1 output,
			// so only passes 2 and 3 are repeated.
			if (! sitePublic) {
				// faire une deuxième transformation XPAGES pour les pages tuteurs
				pw.println("<p>" + Strings.get("generation_site_tuteurs") + "</p>");
				pw.flush();
				// créer le dossier site temporaire à la place d'un fichier temporaire
				dossierSiteTuteursTmp = File.createTempFile("tmptuteurs", Long.toString(System.nanoTime()));
				if (!dossierSiteTuteursTmp.delete()) {
					throw new IOException("Impossible d'effacer le fichier temporaire: " + dossierSiteTuteursTmp.getAbsolutePath());
				}
				if (!dossierSiteTuteursTmp.mkdir()) {
					throw new IOException("Impossible de créer le dossier temporaire: " + dossierSiteTuteursTmp.getAbsolutePath());
				}
				pw.println("<p>" + Strings.get("copie_redimensionnement") + "</p>");
				pw.flush();
				fichierFinal = new File(dossierSiteTuteursTmp, "out.html");
				fichierImages = new File(dossierSiteTuteursTmp, "images.xml");
				parametresXSL.clear();
				parametresXSL.put("jaxe-fichier-xml", fichierXML.getAbsolutePath());
				parametresXSL.put("jaxe-fichier-xsl", fichierXPAGES2.getAbsolutePath());
				parametresXSL.put("jaxe-fichier-destination", fichierFinal.getAbsolutePath());
				parametresXSL.put("jaxe-uri-destination", fichierFinal.toURI().toASCIIString());
				parametresXSL.put("chemin-site", fichierFinal.getParentFile().getAbsolutePath());
				fichierSiteEnPage = File.createTempFile("tmp", ".xml");
				transformationXSLT(tFactory, fichierXPAGES2, parametresXSL, fichierToutLeCours, fichierSiteEnPage);
				pw.println("<p>" + Strings.get("creation_html") + "</p>");
				pw.flush();
				parametresXSL.clear();
				parametresXSL.put("jaxe-fichier-xml", fichierXML.getAbsolutePath());
				parametresXSL.put("jaxe-uri-xsl", fichierXPAGES3.toURI().toASCIIString());
				parametresXSL.put("jaxe-uri-xml", fichierXML.toURI().toASCIIString());
				parametresXSL.put("jaxe-fichier-destination", fichierFinal.getAbsolutePath());
				parametresXSL.put("jaxe-uri-destination", fichierFinal.toURI().toASCIIString());
				parametresXSL.put("chemin-site", fichierFinal.getParentFile().getAbsolutePath());
				parametresXSL.put("uri-site", fichierFinal.getParentFile().toURI().toASCIIString());
				parametresXSL.put("affichage", "web");
				parametresXSL.put("sortie", "tuteurs");
				transformationXSLT(tFactory, fichierXPAGES3, parametresXSL, fichierSiteEnPage, fichierFinal);
				if (fichierSiteEnPage.exists())
					fichierSiteEnPage.delete();
				if (fichierImages.exists())
					fichierImages.delete();
				if (fichierFinal.exists())
					fichierFinal.delete();
				// si le site existe, renommer le dossier
				File dossierSiteTuteurs = new File(baseSiteTuteurs);
				if (dossierSiteTuteurs.exists()) {
					File ancienSite = File.createTempFile(dossierSiteTuteurs.getName(), "old", dossierSiteTuteurs.getParentFile());
					pw.println("<p>" + Strings.get("ancien_site_renomme") + " " + ancienSite.getName() + "</p>");
					pw.flush();
					// effacer le fichier temporaire pour renommer le dossier à sa place
					if (!ancienSite.delete()) {
						throw new IOException("Impossible d'effacer le fichier temporaire: " + ancienSite.getAbsolutePath());
					}
					if (!dossierSiteTuteurs.renameTo(ancienSite)) {
						throw new IOException("Impossible de déplacer le dossier de l'ancien site: " + dossierSiteTuteurs.getAbsolutePath() + " -> " + ancienSite.getAbsolutePath());
					}
				}
				if (!dossierSiteTuteursTmp.renameTo(dossierSiteTuteurs)) {
					throw new IOException("Impossible de déplacer le dossier temporaire: " + dossierSiteTuteursTmp.getAbsolutePath() + " -> " + dossierSiteTuteurs.getAbsolutePath());
				}
				// indexation Lucene
				IndexXPAGES index = new IndexXPAGES(indexLucene, fichierToutLeCours);
				index.indexation();
			}
			// supprimer le fichier temporaire seulement après l'indexation
			fichierToutLeCours.delete();
		} catch(Exception ex) {
			// Any failure removes the temporary files and folders still present. A temporary
			// folder already renamed into place no longer exists under its old path, so the
			// published site is not removed. An old site already moved aside keeps its new name.
			log("genererSite: " + ex.getClass().getName() + ": " + ex.getMessage());
			// supprimer les fichiers et dossiers temporaires
			if (fichierToutLeCours != null && fichierToutLeCours.exists())
				fichierToutLeCours.delete();
			if (fichierSiteEnPage != null && fichierSiteEnPage.exists())
				fichierSiteEnPage.delete();
			if (dossierSiteTmp != null && dossierSiteTmp.exists()) {
				try {
					effacerRecursivement(dossierSiteTmp);
				} catch(IOException ex2) {
					log("genererSite: effacerRecursivement: " + ex2.getClass().getName() + ": " + ex2.getMessage());
				}
			}
			if (dossierSiteTuteursTmp != null && dossierSiteTuteursTmp.exists()) {
				try {
					effacerRecursivement(dossierSiteTuteursTmp);
				} catch(IOException ex2) {
					log("genererSite: effacerRecursivement: " + ex2.getClass().getName() + ": " + ex2.getMessage());
				}
			}
			// The exception message is shown on the progress page, which is then closed with the
			// footer.
			pw.println("<p>" + Strings.get("une_erreur") + " " + ex.getMessage() + "</p>");
			piedHTML(pw);
			return;
		}
		pw.println("<p>" + Strings.get("site_genere_sans_erreur") + "</p>");
		piedHTML(pw);
	}


    /**
     * Compiles the stylesheet, sets every map entry as a parameter, and transforms one file into
     * another. A TransformerException is rethrown as a plain Exception whose message names the
     * stylesheet and, when one can be found, a line number.
     */
    public void transformationXSLT(TransformerFactory tFactory, File fichierXSL, HashMap<String, String> parametres,
    		                       File fichierEntree, File fichierSortie) throws Exception {
		try {
			Transformer transformer = tFactory.newTransformer(new StreamSource(fichierXSL));
			// ajouter les paramètres à la transformation XSLT
			for (Map.Entry<String, String> parametre : parametres.entrySet()) {
				transformer.setParameter(parametre.getKey(), parametre.getValue());
			}
			// lancer la transformation
			StreamSource source = new StreamSource(fichierEntree);
			StreamResult result = new StreamResult(fichierSortie);
			transformer.transform(source, result);
		} catch (TransformerException ex) {
			Object location = null;
			Throwable cause = ex;
			// récupérer les éventuelles indications de localisation de l'erreur
			do {
				if (cause instanceof SAXParseException)
					location = new SAXSourceLocator((SAXParseException) cause);
				else if (cause instanceof TransformerException) {
					SourceLocator locator = ((TransformerException) cause).getLocator();
					if (locator != null)
						location = locator;
				}
				if (cause instanceof TransformerException)
					cause = ((TransformerException) cause).getCause();
				else if (cause instanceof WrappedRuntimeException)
					cause = ((WrappedRuntimeException) cause).getException();
				else if (cause instanceof SAXException)
					cause = ((SAXException) cause).getException();
				else
					cause = null;
			} while (cause != null);
			// créer un message d'erreur avec des informations supplémentaires
			String infos = "XSLT: " + fichierXSL.getName() + ": " + ex.getClass().getName() + ": " + ex.getMessage();
			// The line number belongs to the innermost location found, which may point into the
			// stylesheet or into the input.
			if (location != null)
				infos += " at line " + ((SourceLocator) location).getLineNumber();
			throw new Exception(infos, ex);
		}
	}

	
	/**
	 * The session is invalidated first, so the "user" attribute is gone before the page is
	 * written. The page has its own header, with no menu, and refreshes to the login page after 3
	 * seconds.
	 */
	public void deconnexion(HttpSession session, HttpServletResponse resp) {
		session.invalidate();
		// revenir à la page de connexion
    	try {
			resp.setHeader("Pragma", "no-cache");
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Expires", "0");
    		resp.setContentType("text/html; charset=UTF-8");
			PrintWriter pw = resp.getWriter();
			pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
			pw.println("<html>");
			pw.println("<head>");
			pw.println(" <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
			pw.println(" <meta http-equiv=\"Refresh\" content=\"3; url=" + URLServeur + pageLogin + "\">");
			pw.println(" <title>" + Strings.get("deconnexion") + "</title>");
			pw.println(" <link href=\"garlatix.css\" rel=\"stylesheet\" type=\"text/css\">");
			pw.println("</head>");
			pw.println("<body>");
			pw.println("<p>" + Strings.get("vous_deconnecte") + "</p>");
			pw.println("</body>");
			pw.println("</html>");
			pw.flush();
    	} catch(IOException ex) {
    		log("Administration: deconnexion: " + ex.getMessage());
		}
	}

	
	/**
	 * Effacer un dossier et le contenu de ses sous-dossiers
	 * @param file le dossier à effacer
	 * @throws IOException si un fichier ne peut pas être effacé
	 */
	public static void effacerRecursivement(File file)  throws IOException {
		// Children are deleted first because a folder must be empty before it can be deleted. The
		// first file that cannot be deleted stops the walk with an IOException.
		if (file.isDirectory()) {
		    for (File child : file.listFiles())
		    	effacerRecursivement(child);            
		}
		if (! file.delete()) {
		    throw new IOException("Impossible d'effacer : " + file.getPath());
		}
	}

	
	/**	
	 * Remplacer les caractères spéciaux par des entités HTML
	 * 
	 * @param texte  texte normal
	 * @return       texte transformé en entités HTML
	 */
	public static String entites(String texte) {
		// null gives an empty string, so callers can pass unset fields directly.
		if (texte == null)
			return "";
		String res = "";
		for (int i=0; i < texte.length(); ++i) {
			char c = texte.charAt(i);
			// Letters, digits, the listed punctuation and the listed lowercase accented letters
			// are copied as is. The quote, &, < and > become named entities. Other whitespace and
			// non-control characters become numeric references, and control characters that are
			// not whitespace are dropped. Example: "l'été" plus a newline becomes
			// "l&#39;été&#10;".
			if ( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') )
				res += c;
			else if (" .,;:-_=/*+()@?!%".indexOf(c) != -1)
				res += c;
			else if ("àéèêëïîôùûç".indexOf(c) != -1)
				res += c;
			else if (c == '"')
				res += "&quot;";
			else if (c == '&')
				res += "&amp;";
			else if (c == '<')
				res += "&lt;";
			else if (c == '>')
				res += "&gt;";
			else if (Character.isWhitespace(c) || ! Character.isISOControl(c))
				// les caractères de contrôle autres que les espaces sont ignorés
				res += "&#" + ((int) c) + ";";
		}
		return res;
	}


}
