/*
 * Sends real messages through Mail to a GreenMail SMTP server, which is started on localhost port
 * 25 before each test and stopped after it, then parses what arrived. One test checks that a text
 * body with a binary attachment arrives with its subject, sender and bytes unchanged. The other
 * checks that over-long text lines are cut to the mail line limit without losing a word.
 */
package garlatix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

class MailTest {

    GreenMail greenMail;

    @BeforeEach
    void demarrer() {
        greenMail = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
    }

    @AfterEach
    void arreter() {
        greenMail.stop();
    }

    @Test
    void envoieUnTexteAvecUnFichierAttache() throws Exception {
        // Bytes i*7, truncated to a byte, give non-text content, so the comparison below checks
        // byte-exact transfer.
        byte[] fichier = new byte[1000];
        for (int i = 0; i < fichier.length; i++)
            fichier[i] = (byte) (i * 7);
        Mail mail = new Mail(null, "localhost", "localhost", 25, "tuteur@localhost", "etudiant@localhost", null);
        mail.definirMessage("Réponse à l'exercice", "Bonjour,\nvoici la correction.");
        mail.ajouterFichierAttache("correction.png", new ByteArrayInputStream(fichier), "image/png");
        mail.envoyer(false);

        MimeMessage[] recus = greenMail.getReceivedMessages();
        assertEquals(1, recus.length);
        assertEquals("Réponse à l'exercice", recus[0].getSubject());
        assertEquals("tuteur@localhost", recus[0].getFrom()[0].toString());
        Multipart parties = (Multipart) recus[0].getContent();
        assertEquals(2, parties.getCount());
        assertTrue(((String) parties.getBodyPart(0).getContent()).contains("voici la correction."));
        BodyPart attache = parties.getBodyPart(1);
        assertTrue(attache.getContentType().startsWith("image/png"));
        assertArrayEquals(fichier, attache.getInputStream().readAllBytes());
    }

    @Test
    void coupeChaqueLigneTropLongueJusquALaDerniere() throws Exception {
        Mail mail = new Mail(null, "localhost", "localhost", 25, "tuteur@localhost", "etudiant@localhost", null);
        // The first line is 750 × "mot " = 3000 characters and the last is 400 × "fin " trimmed =
        // 1599 characters, so both must be cut.
        mail.definirMessage("Long", "mot ".repeat(750) + "\n" + "fin ".repeat(400).trim());
        mail.envoyer(false);
        String brut = new String(greenMail.getReceivedMessages()[0].getRawInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // 998 characters is the longest line a mail message may carry, not counting the CRLF.
        for (String ligne : brut.split("\r\n"))
            assertTrue(ligne.length() <= 998, ligne);
        // The -1 limit keeps trailing empty pieces, so pieces minus one equals the number of
        // occurrences; this shows that no word was lost or duplicated by the cutting.
        assertEquals(750, brut.split("mot", -1).length - 1);
        assertEquals(400, brut.split("fin", -1).length - 1);
    }
}
