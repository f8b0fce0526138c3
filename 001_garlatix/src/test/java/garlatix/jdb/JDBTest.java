/*
 * Checks that JDB.testEnc accepts a password against each of the three stored formats and refuses
 * a wrong password or a null one.
 */
package garlatix.jdb;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JDBTest {

    @Test
    @SuppressWarnings("deprecation")
    void testEncAccepteLesTroisChiffrementsEtRefuseUnMauvaisMotDePasse() throws Exception {
        String sha = JDB.encryptSHA256("secret1");
        String des = JDB.encrypt("secret1");
        // crypt(3) SHA-256 avec 200000 tours ; l'ancien SHA-256 salé reste lu
        assertTrue(sha.startsWith("$5$rounds=200000$") && sha.length() <= 80, sha);
        assertTrue(JDB.testEnc("secret1", "0123f139dd21692e87eb037b94df2854e7dfdb61e391f720083e121d888e6b674f075355c1ad074f"));
        // A crypt(3) DES result is always 13 characters: 2 of salt and 11 of hash.
        assertEquals(13, des.length());
        assertTrue(JDB.testEnc("secret1", sha));
        assertTrue(JDB.testEnc("secret1", des));
        assertFalse(JDB.testEnc("secret2", sha));
        assertFalse(JDB.testEnc("secret2", des));
        // A null password must give false rather than throw.
        assertFalse(JDB.testEnc(null, sha));
    }
}
