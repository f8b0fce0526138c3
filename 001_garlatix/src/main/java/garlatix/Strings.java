package garlatix;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Messages de l'application, lus dans la ressource Strings.properties (UTF-8).
 */
public class Strings {

    private static final Properties messages = new Properties();

    static {
        try {
            // A load failure is only printed; every get then returns its key.
            messages.load(new InputStreamReader(Strings.class.getResourceAsStream("Strings.properties"), "UTF-8"));
        } catch (IOException ex) {
            System.err.println("Strings: " + ex.getMessage());
        }
    }

    /**
     * Renvoie le message de la clé donnée, ou la clé elle-même si elle est inconnue.
     */
    public static String get(String cle) {
        // An unknown key returns itself, so a missing message shows as its key, never null.
        return messages.getProperty(cle, cle);
    }
}
