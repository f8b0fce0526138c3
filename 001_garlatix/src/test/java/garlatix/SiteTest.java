/*
 * Integration tests that drive the servlet over HTTP against the test server, its database and its
 * mail server, all inherited from ServeurTest. Before any test, preparer stores one user for each
 * login case and writes an index and two pages into each of the two site folders. The tests then
 * check four areas: login and its redirections, page reads and caching headers, refused logins,
 * and password change. They also cover exercise answers sent by multipart upload and the mails,
 * stored rows and tutor pages that follow. Requests in one test share the client's cookies, so
 * each test logs in before using the protected pages.
 */
package garlatix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import garlatix.base.Connection;
import garlatix.base.ConnectionDB;
import garlatix.base.Exercice;
import garlatix.base.ExerciceDB;
import garlatix.base.Lecture;
import garlatix.base.LectureDB;
import garlatix.base.User;
import garlatix.base.UserDB;
import garlatix.jdb.JDB;

/** Site des étudiants et des tuteurs, réponses aux exercices et pages Exercices, par HTTP. */
class SiteTest extends ServeurTest {

    /**
     * Shared by every test; opened once in preparer and also used to check passwords and to switch
     * a user's validity.
     */
    static UserDB userDB;
    static User tuteur, etudiant;
    /**
     * Sent as the uploaded file by multipart and compared byte for byte with the stored blob, the
     * mail attachment and the download, so any change to the bytes along the way fails a test.
     */
    static final byte[] IMAGE = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3, (byte) 0xFF, 10, 13, 0 };

    /**
     * Hashes the password "secret" and stores the user, then reads it back by username so the
     * returned object carries the number the database assigned; get(0) throws if the lookup finds
     * nothing.
     */
    static User creer(String username, String fonction, String formation, String valide, String numtuteur) throws Exception {
        User u = new User(username);
        u.nom = username.toUpperCase();
        u.prenom = "Prénom";
        u.password = JDB.encryptSHA256("secret");
        u.email = username + "@localhost.fr";
        u.fonction = fonction;
        u.formation = formation;
        u.valide = valide;
        u.numtuteur = numtuteur;
        userDB.addUser(u);
        return userDB.findUsers(new User(username)).get(0);
    }

    /**
     * Writes a UTF-8 file under the folder of the given site base, creating missing parent folders
     * first.
     */
    static void ecrire(String base, String chemin, String contenu) throws Exception {
        File f = new File(dossier(base), chemin);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), contenu.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each stored user covers one login case: a valid tutor, a student linked to that tutor
     * through numtuteur, a student not yet validated, one from another formation, and one whose
     * account closing date is already past.
     */
    @BeforeAll
    static void preparer() throws Exception {
        userDB = ComptesTest.userDB();
        if (!userDB.tableExists())
            userDB.createDB();
        tuteur = creer("tuteur1", "tuteur", "garlatix", "1", null);
        etudiant = creer("etud1", "étudiant", "garlatix", "1", tuteur.numero);
        creer("attente", "étudiant", "garlatix", "0", null);
        creer("ailleurs", "étudiant", "autre", "1", null);
        User ferme = creer("ferme", "étudiant", "garlatix", "1", null);
        ferme.datefermeture = "2000-01-01";
        // creer never sets the closing date, so it is set afterwards with an update.
        userDB.modUser(ferme);
        for (String base : new String[] { "baseSiteEtudiants", "baseSiteTuteurs" }) {
            ecrire(base, "index.html", "<html>accueil " + base + "</html>");
            for (int i = 1; i <= 2; i++)
                ecrire(base, "pages_c/p" + i + ".html", "<html>page " + i + " de " + base + "</html>");
        }
    }

    /**
     * The redirection field is only sent when one is given, so the null case tests the default
     * landing page.
     */
    HttpResponse<String> connecter(String login, String mdp, String redirection) throws Exception {
        if (redirection == null)
            return post("Site", "login", login, "password", mdp);
        return post("Site", "login", login, "password", mdp, "redirection", redirection);
    }

    /**
     * Fields are name/value pairs in order, so an odd count fails on champs[i + 1]; an image part
     * holding IMAGE is always added last. The body is built by hand with CRLF separators and a
     * boundary made unique with nanoTime, then posted to Site through the same client as get and
     * post.
     */
    HttpResponse<String> multipart(String... champs) throws Exception {
        String limite = "----limite" + System.nanoTime();
        ByteArrayOutputStream corps = new ByteArrayOutputStream();
        for (int i = 0; i < champs.length; i += 2) {
            corps.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + champs[i] + "\"\r\n\r\n" + champs[i + 1] + "\r\n")
                        .getBytes(StandardCharsets.UTF_8));
        }
        corps.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"schema.png\"\r\n"
                     + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        corps.write(IMAGE);
        corps.write(("\r\n--" + limite + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:8089/garlatix/Site"))
                .header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofByteArray(corps.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Follows one student session from the login page to logout and checks the page reads logged
     * for that connection.
     */
    @Test
    void connexionLecturesDernierePageEtDeconnexion() throws Exception {
        assertTrue(get("?redirection=pages_c/p1.html").body().contains("value=\"pages_c/p1.html\""));
        String avant = session();
        assertNotNull(avant);
        // les lectures de cette connexion auront les numéros 9 et 10
        LectureDB lectDB = new LectureDB(reglages.getProperty("userDBURL"), reglages.getProperty("userDBUSER"), reglages.getProperty("userDBPASSWORD"));
        // These reads are attached to connection "0", so they never count in the per-connection
        // lookups below.
        for (int i = 0; i < 8; i++)
            lectDB.addLecture(new Lecture(null, "/autre", "0"));
        HttpResponse<String> r = connecter("etud1", "secret", null);
        assertEquals(302, r.statusCode());
        assertNotEquals(avant, session());
        assertTrue(r.headers().firstValue("Location").get().endsWith("/garlatix/etudiants/index.html"));
        // p1 is requested twice here and p2 once below, yet the lookups expect 1 read for p1 and 2
        // in all, one per page.
        assertEquals("<html>page 1 de baseSiteEtudiants</html>", get("etudiants/pages_c/p1.html").body());
        String etag = get("etudiants/pages_c/p1.html").headers().firstValue("ETag").get();
        r = get("etudiants/pages_c/p2.html");
        assertTrue(r.headers().firstValue("ETag").isPresent());
        assertEquals("private, max-age=86400", r.headers().firstValue("Cache-Control").get());
        // une lecture par page et par connexion
        ConnectionDB connDB = new ConnectionDB(reglages.getProperty("userDBURL"), reglages.getProperty("userDBUSER"), reglages.getProperty("userDBPASSWORD"));
        Vector<Connection> conns = connDB.findConnections(new Connection(null, etudiant.numero, null, null));
        // The last connection of the student is taken as the one just opened.
        Connection conn = conns.get(conns.size() - 1);
        assertEquals(1, lectDB.findLectures(new Lecture(null, "/pages_c/p1", conn.numero)).size());
        assertEquals(2, lectDB.findLectures(new Lecture(null, null, conn.numero)).size());
        // la dernière page lue
        assertTrue(get("etudiants/derniere-page").headers().firstValue("Location").get().endsWith("/garlatix/etudiants/pages_c/p2.html"));
        // un étudiant est renvoyé du site des tuteurs vers le sien
        assertTrue(get("tuteurs/pages_c/p1.html").headers().firstValue("Location").get().endsWith("/garlatix/etudiants/pages_c/p1.html"));
        // Range et 304
        HttpResponse<String> partie = client.send(HttpRequest.newBuilder(URI.create("http://localhost:8089/garlatix/etudiants/pages_c/p1.html"))
                .header("Range", "bytes=0-5").build(), HttpResponse.BodyHandlers.ofString());
        // Range bounds are inclusive, so bytes 0 to 5 give the six characters "<html>".
        assertEquals(206, partie.statusCode());
        assertEquals("<html>", partie.body());
        assertEquals(304, client.send(HttpRequest.newBuilder(URI.create("http://localhost:8089/garlatix/etudiants/pages_c/p1.html"))
                .header("If-None-Match", etag).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        // The plus sign is sent as %2B so the server receives the equation "x+y" rather than a
        // space.
        assertTrue(get("Site?equation=x%2By").headers().firstValue("Content-Type").get().startsWith("image/png"));

        // Logout must close the connection row by setting its end; afterwards a page gives 403
        // with a link back to the login form that keeps the requested page.
        assertEquals(302, get("etudiants/logout").statusCode());
        assertNotNull(connDB.getConnection(conn.numero).fin);
        r = get("etudiants/pages_c/p1.html");
        assertEquals(403, r.statusCode());
        assertTrue(r.body().contains("/garlatix/?redirection=/pages_c/p1.html"));
    }

    @Test
    void connexionsRefusees() throws Exception {
        // A wrong password, an unknown name and an account not yet validated all get the same
        // message; only the other formation and the closed account get their own.
        assertTrue(connecter("etud1", "mauvais", null).body().contains("Mauvais nom d'utilisateur ou mot de passe."));
        assertTrue(connecter("inconnu", "secret", null).body().contains("Mauvais nom d'utilisateur ou mot de passe."));
        assertTrue(connecter("attente", "secret", null).body().contains("Mauvais nom d'utilisateur ou mot de passe."));
        assertTrue(connecter("ailleurs", "secret", null).body().contains("Accès refusé."));
        assertTrue(connecter("ferme", "secret", null).body().contains("ce compte est fermé"));
    }

    @Test
    void changementDeMotDePasse() throws Exception {
        // A user made only for this test, so changing its password leaves etud1 usable by the
        // other tests.
        User u = creer("mdp1", "étudiant", "garlatix", "1", null);
        connecter("mdp1", "secret", null);
        assertTrue(get("etudiants/changementmdp").body().contains("name=\"nouveaumdpbis\""));
        // The checks run in order: wrong old password, new one too short, the two copies
        // different, then a valid change answered by a 302.
        assertTrue(post("Site", "ancienmdp", "faux", "nouveaumdp", "nouveau1", "nouveaumdpbis", "nouveau1").body().contains("L'ancien mot de passe est incorrect."));
        assertTrue(post("Site", "ancienmdp", "secret", "nouveaumdp", "court", "nouveaumdpbis", "court").body().contains("trop court"));
        assertTrue(post("Site", "ancienmdp", "secret", "nouveaumdp", "nouveau1", "nouveaumdpbis", "autre12").body().contains("différents"));
        assertEquals(302, post("Site", "ancienmdp", "secret", "nouveaumdp", "nouveau1", "nouveaumdpbis", "nouveau1").statusCode());
        assertTrue(userDB.validPassword(u.numero, "nouveau1"));
    }

    @Test
    void reponsesDExercicesEtPagesExercices() throws Exception {
        connecter("etud1", "secret", null);
        // Emptying the mailboxes first makes getReceivedMessages()[0] the mail sent by this
        // answer.
        greenMail.purgeEmailFromAllMailboxes();
        String page = multipart("titreexo", "Exercice 1", "cheminpage", "pages_c/p1.html", "reponse", "Ma réponse.\n.\n.fin").body();
        assertTrue(page.contains("Votre réponse a été envoyée à votre tuteur."), page);
        ExerciceDB exoDB = new ExerciceDB(reglages.getProperty("userDBURL"), reglages.getProperty("userDBUSER"), reglages.getProperty("userDBPASSWORD"));
        // The first exercise of the student is this one, since no other answer has been sent yet
        // in this test.
        Exercice exo = exoDB.findExercices(new Exercice(etudiant.numero)).get(0);
        assertEquals("Exercice 1", exo.titre);
        assertEquals("schema.png", exo.nomimage);
        assertArrayEquals(IMAGE, exo.image.getBytes(1, (int) exo.image.length()));
        // The mail goes to the tutor the student is linked to by numtuteur.
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("tuteur1@localhost.fr", mail.getAllRecipients()[0].toString());
        // The mail is multipart: the text with a link to the exercise first, then the uploaded
        // image as a second part.
        Multipart parties = (Multipart) mail.getContent();
        String texte = (String) parties.getBodyPart(0).getContent();
        assertTrue(texte.contains("Exercices?numexercice=" + exo.numero));
        assertTrue(texte.contains("Ma réponse.\r\n.\r\n.fin"), texte);
        assertArrayEquals(IMAGE, parties.getBodyPart(1).getInputStream().readAllBytes());

        // réponse en XML : page HTML, équation et symbole en images jointes
        greenMail.purgeEmailFromAllMailboxes();
        // An XML answer is turned into an HTML page whose equation and symbol images are
        // referenced by cid.
        multipart("titreexo", "Exercice 2", "cheminpage", "pages_c/p2.html",
                  "reponse", "<?xml version=\"1.0\"?><REPONSES>On a <EQUATION texte=\"x+1\"/> et <SYMBOLE>\u2211</SYMBOLE>.</REPONSES>");
        mail = greenMail.getReceivedMessages()[0];
        String brut = new String(mail.getRawInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(brut.contains("src=\"cid:GARLATIX-1-"), brut);
        // Splitting on a text that occurs n times gives n + 1 pieces, so 3 means three PNG parts:
        // equation, symbol and the uploaded image.
        assertEquals(3, brut.split("Content-Type: image/png").length - 1);

        // le tuteur ouvre le lien du courriel : connexion puis retour à l'exercice
        client = java.net.http.HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
        HttpResponse<String> r = get("Exercices?numexercice=" + exo.numero);
        assertEquals(302, r.statusCode());
        // The redirection target is URL-encoded in the Location, "?" as %3F and "=" as %3D.
        assertTrue(r.headers().firstValue("Location").get().endsWith("/garlatix/?redirection=Exercices%3Fnumexercice%3D" + exo.numero));
        r = connecter("tuteur1", "secret", "Exercices?numexercice=" + exo.numero);
        assertEquals("http://localhost:8089/garlatix/Exercices?numexercice=" + exo.numero, r.headers().firstValue("Location").get());
        page = get("Exercices?numexercice=" + exo.numero).body();
        assertTrue(page.contains("Ma réponse.") && page.contains("name=\"note\""));
        // Read as bytes rather than text so the comparison with IMAGE is exact.
        assertArrayEquals(IMAGE, client.send(HttpRequest.newBuilder(URI.create("http://localhost:8089/garlatix/Exercices?imageexercice=" + exo.numero)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body());
        assertTrue(get("Exercices?numetudiant=" + etudiant.numero).body().contains("Exercice 2"));

        // réponse du tuteur, avec une note
        greenMail.purgeEmailFromAllMailboxes();
        // The tutor answers the exercise by number with a note; multipart still attaches IMAGE.
        page = multipart("numexercice", exo.numero, "reponse", "Bien vu.", "note", "18/20").body();
        assertTrue(page.contains("Votre réponse a été envoyée à l'étudiant."), page);
        exo = exoDB.getExercice(exo.numero);
        assertEquals("18/20", exo.note);
        assertEquals("Bien vu.", exo.reponsetuteur);
        assertEquals("etud1@localhost.fr", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());

        // l'étudiant n'est plus valide : erreur, et la réponse n'est pas envoyée
        User e = userDB.getUser(etudiant.numero);
        e.valide = "0";
        userDB.modUser(e);
        try {
            greenMail.purgeEmailFromAllMailboxes();
            page = multipart("numexercice", exo.numero, "reponse", "Encore.").body();
            assertTrue(page.contains("Mauvais numéro d'étudiant"), page);
            assertEquals(0, greenMail.getReceivedMessages().length);
        } finally {
            e.valide = "1";
            userDB.modUser(e);
        }
    }
}
