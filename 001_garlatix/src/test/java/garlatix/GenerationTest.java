/*
 * Checks site generation and search through the running application. The main test logs in as
 * admin, copies the example course XML to the configured place and deletes earlier generated sites
 * and the index. It then generates the student and tutor sites, inspects their files, queries the
 * search servlet, and finally generates the public site. The second test covers the search
 * servlet's messages for a missing session and for non-numeric parameters.
 */
package garlatix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

/** Génération des sites et de l'index depuis le XML du cours, puis recherche. */
class GenerationTest extends ServeurTest {

    /**
     * Reads the whole file and decodes it as UTF-8.
     */
    static String lire(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void generationDesSitesEtRecherche() throws Exception {
        // Registers admin with only the fields this test needs, then logs in on the same cookie
        // session.
        post("Inscription", "username", "admin", "motdepasse", "secret", "motdepasse2", "secret", "email", "admin@localhost.fr",
             "formation", "garlatix", "codepostal", "");
        post("Administration", "login", "admin", "password", "secret");
        File xml = dossier("cheminXMLSite");
        xml.getParentFile().mkdirs();
        Files.copy(new File("exemple/cours.xml").toPath(), xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Old output is deleted so the checks see only this run's files and the search starts with
        // no index.
        for (String site : new String[] { "baseSiteEtudiants", "baseSiteTuteurs", "baseSitePublic", "indexLucene" })
            if (dossier(site).exists())
                org.apache.commons.io.FileUtils.deleteDirectory(dossier(site));

        // sans index, la recherche répond par une erreur
        assertTrue(get("Recherche?requete=lumiere").body().contains("Erreur interne du moteur de recherche."));

        String gen = get("Administration?page=generation").body();
        assertTrue(gen.contains("generer_site"), gen);
        String page = post("Administration", "action", "generer_site").body();
        assertTrue(page.contains("Le site a été généré sans erreur."), page);

        String index = lire(new File(dossier("baseSiteEtudiants"), "index.html"));
        assertTrue(index.contains("Cours d'optique") && index.contains("pages_optique/lentilles.html"));
        assertTrue(index.contains("../Recherche") && !index.contains("../Lectures"));
        assertTrue(lire(new File(dossier("baseSiteTuteurs"), "index.html")).contains("../Lectures"));
        String etudiants = lire(new File(dossier("baseSiteEtudiants"), "pages_optique/lentilles.html"));
        String tuteurs = lire(new File(dossier("baseSiteTuteurs"), "pages_optique/lentilles.html"));
        // The student page carries the exercise form with its title and page path as values; "20
        // cm" appears only on the tutor page, and "Exercice facile" appears on neither.
        assertTrue(etudiants.contains("name=\"titreexo\"") && etudiants.contains("value=\"Distance focale\""));
        assertTrue(etudiants.contains("value=\"pages_optique/lentilles.html\""));
        assertTrue(etudiants.contains("Site?equation=1%2Ff+%3D+1%2Fp+%2B+1%2Fq"));
        assertFalse(etudiants.contains("20 cm"));
        assertTrue(tuteurs.contains("20 cm"));
        assertFalse(tuteurs.contains("Exercice facile"));

        // recherche : lien vers la page dans le site de l'utilisateur, termes en gras
        String res = get("Recherche?requete=convergente").body();
        assertTrue(res.contains("href=\"/garlatix/tuteurs/pages_optique/lentilles.html\">Les lentilles</a>"), res);
        assertTrue(res.contains("<b>convergente</b>"));
        // pages de résultats
        res = get("Recherche?requete=lumi%C3%A8re&maxres=1").body();
        // Splitting on the result-cell marker gives one more piece than there are matches, so
        // length minus one counts the results; with maxres=1 there must be exactly one.
        assertEquals(1, res.split("<td class=\"t1\"><a").length - 1);
        assertTrue(res.contains("debut=1") && res.contains("Résultats suivants"));
        res = get("Recherche?requete=lumi%C3%A8re&maxres=1&debut=1").body();
        assertTrue(res.contains("Résultats précédents") && !res.contains("Résultats suivants"));
        // %28 is an opening parenthesis, which makes the query fail to parse.
        assertTrue(get("Recherche?requete=%28").body().contains("Erreur dans l'analyse de la requête"));
        assertTrue(get("Recherche?requete=introuvable").body().contains("Aucun document trouvé."));
        // l'index est refermé après chaque recherche
        int avant = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++)
            get("Recherche?requete=convergente");
        assertTrue(new File("/proc/self/fd").list().length - avant < 10);

        page = post("Administration", "action", "generer_site_public").body();
        assertTrue(page.contains("Le site a été généré sans erreur."), page);
        // Pages of the public site contain no forms.
        assertFalse(lire(new File(dossier("baseSitePublic"), "pages_optique/lentilles.html")).contains("<form"));
    }

    @Test
    void erreursDeLaRecherche() throws Exception {
        // Before any login, the search answers with the expired-session message.
        assertTrue(get("Recherche?requete=x").body().contains("Votre session a expiré"));
        post("Inscription", "username", "admin", "motdepasse", "secret", "motdepasse2", "secret", "email", "admin@localhost.fr",
             "formation", "garlatix", "codepostal", "");
        post("Administration", "login", "admin", "password", "secret");
        assertTrue(get("Recherche").body().contains("name=\"requete\""));
        assertTrue(get("Recherche?requete=x&debut=abc").body().contains("Le paramètre debut doit être un nombre."));
        assertTrue(get("Recherche?requete=x&maxres=abc").body().contains("Le nombre de résultats par page doit être un nombre."));
    }
}
