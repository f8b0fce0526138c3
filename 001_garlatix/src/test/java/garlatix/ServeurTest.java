/*
 * Base class for the HTTP tests. Once per test class it loads the servlet settings, drops the
 * application tables, and starts GreenMail and a Jetty server running the web app. Before each
 * test it creates a new cookie-aware client and empties the mailboxes. get and post build URLs
 * under the /garlatix context on port 8089, and session reads the client's session cookie.
 */
package garlatix;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * L'application telle que web.xml la joint, dans Jetty sur le port 8089, avec GreenMail
 * sur le port 25 et la base garlatix_test vidée avant chaque test.
 */
public abstract class ServeurTest {

    /**
     * The static members are shared by all tests of a class. client is replaced before each test,
     * and tests may replace it again to get a client with no session.
     */
    static Server serveur;
    static GreenMail greenMail;
    static Properties reglages = new Properties();
    protected HttpClient client;

    @BeforeAll
    static void demarrer() throws Exception {
        // The same ServletProperties resource the servlets read, loaded from the garlatix package.
        reglages.load(Strings.class.getResourceAsStream("ServletProperties"));
        // The tables are dropped before the server starts, so each test class begins with no
        // stored data.
        viderBase();
        greenMail = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        serveur = new Server(8089);
        // Serves src/main/webapp under /garlatix, which matches the prefix used by get and post.
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/garlatix");
        // The web app loads classes from the test classpath before its own.
        webapp.setParentLoaderPriority(true);
        // The Jasper initializer, the instance manager and the initializer starter let the web
        // app's JSPs compile and run inside this embedded server.
        webapp.setAttribute("org.eclipse.jetty.containerInitializers",
                Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
        serveur.setHandler(webapp);
        serveur.start();
    }

    @AfterAll
    static void arreter() throws Exception {
        serveur.stop();
        greenMail.stop();
    }

    static void viderBase() throws Exception {
        try (java.sql.Connection c = DriverManager.getConnection(reglages.getProperty("userDBURL"),
                reglages.getProperty("userDBUSER"), reglages.getProperty("userDBPASSWORD"));
             Statement st = c.createStatement()) {
            for (String table : new String[] { "utilisateurs", "coordonnees", "connections", "lectures", "exercices" })
                st.execute("drop table if exists " + table);
        }
    }

    @BeforeEach
    void nouveauClient() throws Exception {
        client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Clearing the mailboxes lets each test count only the messages it caused.
        greenMail.purgeEmailFromAllMailboxes();
    }

    protected HttpResponse<String> get(String chemin) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:8089/garlatix/" + chemin)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** POST d'un formulaire : noms et valeurs alternés. */
    protected HttpResponse<String> post(String chemin, String... champs) throws Exception {
        StringBuilder corps = new StringBuilder();
        for (int i = 0; i < champs.length; i += 2) {
            if (i > 0)
                corps.append('&');
            // Names are written as given and values are URL-encoded as UTF-8; ("a", "x y", "b",
            // "é") gives a=x+y&b=%C3%A9.
            corps.append(champs[i]).append('=').append(URLEncoder.encode(champs[i + 1], StandardCharsets.UTF_8));
        }
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:8089/garlatix/" + chemin))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(corps.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Identifiant de la session du client, null sans session. */
    protected String session() {
        // The cast holds because every client in these tests is built with a CookieManager.
        for (java.net.HttpCookie c : ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies())
            if (c.getName().equals("JSESSIONID"))
                return c.getValue();
        return null;
    }

    protected static File dossier(String cle) {
        return new File(reglages.getProperty(cle));
    }
}
