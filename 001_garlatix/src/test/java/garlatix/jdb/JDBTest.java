package garlatix.jdb;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JDBTest {

    @Test
    @SuppressWarnings("deprecation")
    void testEncAccepteLesDeuxChiffrementsEtRefuseUnMauvaisMotDePasse() throws Exception {
        String sha = JDB.encryptSHA256("secret1");
        String des = JDB.encrypt("secret1");
        assertEquals(80, sha.length());
        assertEquals(13, des.length());
        assertTrue(JDB.testEnc("secret1", sha));
        assertTrue(JDB.testEnc("secret1", des));
        assertFalse(JDB.testEnc("secret2", sha));
        assertFalse(JDB.testEnc("secret2", des));
        assertFalse(JDB.testEnc(null, sha));
    }
}
