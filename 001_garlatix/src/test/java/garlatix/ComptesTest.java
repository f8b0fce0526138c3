/*
 * Drives account management end to end through the application's HTTP forms, running the four
 * tests in a fixed order. The order matters because later tests rely on accounts made earlier,
 * above all the administrator "admin" with password "secret" registered first. The tests also read
 * and edit the database directly through UserDB, CoordDB, ConnectionDB, LectureDB and ExerciceDB,
 * both to set up cases and to check what the servlets wrote. Sent mail is read from the GreenMail
 * server inherited from ServeurTest.
 */
package garlatix;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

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

/** Inscription, administration et lectures des tuteurs, par HTTP ; le premier test inscrit l'administrateur. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ComptesTest extends ServeurTest {

    /**
     * Built from the same settings the servlets read, so the tests see the rows the server wrote.
     */
    static UserDB userDB() {
        return new UserDB(reglages.getProperty("userDBURL"), reglages.getProperty("userDBUSER"), reglages.getProperty("userDBPASSWORD"));
    }

    /**
     * The search uses a User built from the name and returns the first match, or null when there
     * is none. Tests use null to confirm that a registration was refused or that a user was
     * deleted.
     */
    static User utilisateur(String username) throws Exception {
        Vector<User> v = userDB().findUsers(new User(username));
        return v.isEmpty() ? null : v.get(0);
    }

    /**
     * Posts a complete, valid registration form. autres holds name/value pairs that replace the
     * default of the same name, e.g. ("codepostal", "01000") replaces "75001". A name with no
     * default is ignored, because the inner loop never matches it.
     */
    HttpResponse<String> inscrire(String username, String fonction, String... autres) throws Exception {
        String[] champs = { "username", username, "motdepasse", "secret", "motdepasse2", "secret",
                            "nom", "dupont", "prenom", "jean", "email", username + "@localhost.fr",
                            "jourNaissance", "12", "moisNaissance", "03", "anNaissance", "1990",
                            "formation", "garlatix", "fonction", fonction, "codepostal", "75001",
                            "rue1", "1 rue de la Paix", "ville", "paris", "pays", "france" };
        // les valeurs de autres remplacent celles des mêmes champs
        for (int i = 0; i < autres.length; i += 2)
            for (int j = 0; j < champs.length; j += 2)
                if (champs[j].equals(autres[i]))
                    champs[j + 1] = autres[i + 1];
        return post("Inscription", champs);
    }

    /**
     * Logs in on whatever cookie session the current client holds; the check is the
     * new-registrations heading on the page that comes back.
     */
    void connecterAdmin() throws Exception {
        assertTrue(post("Administration", "login", "admin", "password", "secret").body().contains("Nouvelles inscriptions"));
    }

    @Test
    @Order(1)
    void inscriptionValidationEtLectures() throws Exception {
        assertTrue(get("Inscription").body().contains("name=\"motdepasse2\""));
        // le premier utilisateur devient administrateur validé, sans courriel
        assertTrue(inscrire("admin", "étudiant").body().contains("L'inscription est validée."));
        // Although it registered as a student, the first account comes back as a validated
        // administrator.
        User admin = utilisateur("admin");
        assertEquals("administrateur", admin.fonction);
        assertEquals("1", admin.valide);
        // les suivants attendent, et le secrétariat est prévenu
        assertTrue(inscrire("tuteur1", "tuteur").body().contains("Votre demande d'inscription a été envoyée."));
        assertTrue(inscrire("etud1", "étudiant", "codepostal", "01000").body().contains("Votre demande d'inscription a été envoyée."));
        // Waits up to five seconds for two messages, one per pending registration; the first one
        // must go to the secretariat.
        assertTrue(greenMail.waitForIncomingEmail(5000, 2));
        assertEquals("secretariat@localhost", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        assertEquals("0", utilisateur("etud1").valide);

        assertTrue(get("Administration").body().contains("name=\"password\""));
        // Comparing the session ids before and after login shows that logging in gives the client
        // a new session id.
        String avant = session();
        assertNotNull(avant);
        connecterAdmin();
        assertNotEquals(avant, session());
        assertTrue(get("Administration?page=inscriptions").body().contains("etud1"));
        User tuteur = utilisateur("tuteur1");
        User etud = utilisateur("etud1");
        // Mail is purged here so that the later wait for three messages counts only what the two
        // modifications send.
        greenMail.purgeEmailFromAllMailboxes();
        // The tutor is validated first; the student's modification then names the tutor in
        // numtuteur and expects the mail to the tutor.
        post("Administration", "action", "modifier_util", "numero", tuteur.numero, "formation", "garlatix", "username", "tuteur1",
             "nom", "Martin", "prenom", "Paul", "email", "tuteur1@localhost.fr", "fonction", "tuteur", "valide", "on");
        String page = post("Administration", "action", "modifier_util", "numero", etud.numero, "formation", "garlatix", "username", "etud1",
             "nom", "Dupont", "prenom", "Jean", "email", "etud1@localhost.fr", "fonction", "étudiant",
             "numtuteur", tuteur.numero, "valide", "on").body();
        assertTrue(page.contains("Un courriel a été envoyé au tuteur."), page);
        assertEquals("1", utilisateur("etud1").valide);
        assertEquals(tuteur.numero, utilisateur("etud1").numtuteur);
        CoordDB coordDB = new CoordDB(reglages.getProperty("userDBURL"), reglages.getProperty("userDBUSER"), reglages.getProperty("userDBPASSWORD"));
        // The postal code passed to inscrire for the student was kept in the coordinates table.
        assertEquals("01000", coordDB.findCoords(new Coord(etud.numero)).get(0).codepostal);
        // l'étudiant et son tuteur reçoivent chacun un courriel
        assertTrue(greenMail.waitForIncomingEmail(5000, 3));
        java.util.Set<String> destinataires = new java.util.HashSet<String>();
        for (MimeMessage m : greenMail.getReceivedMessages())
            destinataires.add(m.getAllRecipients()[0].toString());
        assertTrue(destinataires.contains("etud1@localhost.fr"));
        assertTrue(destinataires.contains("tuteur1@localhost.fr"));

        assertTrue(get("Administration?page=utilisateurs&tri=nom").body().contains("etud1"));

        // le tuteur voit son étudiant dans Lectures
        client = java.net.http.HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
        assertTrue(get("Lectures").body().contains("name=\"login\""));
        avant = session();
        post("Lectures", "login", "tuteur1", "password", "secret");
        assertNotEquals(avant, session());
        assertTrue(get("Lectures?numtuteur=" + tuteur.numero).body().contains("Dupont"));
        assertTrue(get("Lectures?numetudiant=" + etud.numero).body().contains("Lectures de Jean Dupont"));
        // pas les lectures d'un utilisateur qui n'est pas son étudiant
        assertTrue(get("Lectures?numetudiant=" + admin.numero).body().contains("Mauvais numéro d'étudiant"));
    }

    @Test
    @Order(2)
    void verificationsDeLInscription() throws Exception {
        // Each row gives a field, a bad value and a fragment of the expected message. Every row
        // registers "nouveau" with that single override, so the username rows replace the name
        // itself.
        String[][] cas = {
            { "username", "", "Le nom d'utilisateur est manquant." },
            { "username", "a b", "ne doit pas contenir d'espaces" },
            { "username", "andré", "ne doit pas contenir d'accents" },
            { "username", "Andre", "ne doit pas contenir de majuscules" },
            { "username", "a+b", "ne doit contenir que des lettres minuscules" },
            { "username", "admin", "Ce nom d'utilisateur est déjà pris." },
            { "motdepasse", "", "Le mot de passe est manquant." },
            { "motdepasse", "abc", "Le mot de passe est trop court." },
            { "motdepasse2", "autre", "Les deux mots de passe sont différents." },
            { "codepostal", "75A", "Le code postal doit être un nombre." },
            { "email", "pas-une-adresse", "L'adresse de courriel est invalide." },
            { "anNaissance", "19", "La date de naissance est incomplète ou invalide." },
        };
        for (String[] c : cas) {
            String page = inscrire("nouveau", "étudiant", c[0], c[1]).body();
            assertTrue(page.contains(c[2]), c[0] + "=" + c[1] + " : " + page);
        }
        // None of the twelve bad submissions created the account.
        assertNull(utilisateur("nouveau"));
    }

    @Test
    @Order(3)
    void compteFermeListeFiltreeEtTriee() throws Exception {
        // zorro is a tutor whose family name "aaron" sorts before the default "dupont" kept by
        // admin. The account is validated directly in the database, without the admin page.
        inscrire("zorro", "tuteur", "nom", "aaron");
        User zorro = utilisateur("zorro");
        zorro.valide = "1";
        userDB().modUser(zorro);
        connecterAdmin();
        // tri par nom d'utilisateur ou par nom de famille
        String parUsername = get("Administration?page=utilisateurs&tri=username").body();
        assertTrue(parUsername.indexOf(">admin<") < parUsername.indexOf(">zorro<"));
        String parNom = get("Administration?page=utilisateurs&tri=nom").body();
        assertTrue(parNom.indexOf(">zorro<") < parNom.indexOf(">admin<"));

        // The list returned after closing hides closed accounts; comptes=tous shows them again.
        String liste = post("Administration", "action", "fermer", "numutilisateur", zorro.numero).body();
        assertFalse(liste.contains(">zorro<"));
        assertTrue(get("Administration?page=utilisateurs&comptes=tous").body().contains(">zorro<"));
        client = java.net.http.HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
        // A new client, so zorro's login does not run on the admin session.
        assertTrue(post("Lectures", "login", "zorro", "password", "secret").body().contains("ce compte est fermé"));

        // un administrateur au compte fermé n'entre plus
        User admin = utilisateur("admin");
        // A past closing date is set directly in the database; the finally clears it so later
        // tests can still log in as admin even if the assertion fails.
        admin.datefermeture = "2000-01-01";
        userDB().modUser(admin);
        try {
            assertTrue(post("Administration", "login", "admin", "password", "secret").body().contains("ce compte est fermé"));
        } finally {
            admin.datefermeture = null;
            userDB().modUser(admin);
        }
    }

    @Test
    @Order(4)
    void suppressionDUnUtilisateurEtDeCeQuiLuiAppartient() throws Exception {
        // Gives a new user one connection, one reading tied to it, one exercise, plus the
        // coordinates row that registration created. It then checks that deleting the user removes
        // all of them.
        String url = reglages.getProperty("userDBURL"), u = reglages.getProperty("userDBUSER"), p = reglages.getProperty("userDBPASSWORD");
        inscrire("partant", "étudiant");
        User partant = utilisateur("partant");
        ConnectionDB connDB = new ConnectionDB(url, u, p);
        LectureDB lectDB = new LectureDB(url, u, p);
        ExerciceDB exoDB = new ExerciceDB(url, u, p);
        CoordDB coordDB = new CoordDB(url, u, p);
        connDB.addConnection(new Connection(null, partant.numero, "2026-01-01T10:00", null));
        // The connection's number is assigned when it is stored, so it is read back to link the
        // reading.
        Connection conn = connDB.findConnections(new Connection(null, partant.numero, null, null)).get(0);
        lectDB.addLecture(new Lecture(null, "/pages_cours/p1", conn.numero));
        Exercice exo = new Exercice(partant.numero);
        exo.titre = "Exercice 1";
        exoDB.addExercice(exo);
        assertEquals(1, coordDB.findCoords(new Coord(partant.numero)).size());

        connecterAdmin();
        // Without confirmation the first post only asks for confirmation, and the user still
        // exists afterwards.
        assertTrue(post("Administration", "action", "supprimer_util", "numutilisateur", partant.numero)
                   .body().contains("Voulez-vous vraiment supprimer"));
        assertNotNull(utilisateur("partant"));
        post("Administration", "action", "supprimer_util", "numutilisateur", partant.numero, "confirmation", "Oui");
        assertNull(utilisateur("partant"));
        assertTrue(connDB.findConnections(new Connection(null, partant.numero, null, null)).isEmpty());
        // Readings are found through the connection number, since they belong to the connection
        // rather than directly to the user.
        assertTrue(lectDB.findLectures(new Lecture(null, null, conn.numero)).isEmpty());
        assertTrue(exoDB.findExercices(new Exercice(partant.numero)).isEmpty());
        assertTrue(coordDB.findCoords(new Coord(partant.numero)).isEmpty());
    }
}
