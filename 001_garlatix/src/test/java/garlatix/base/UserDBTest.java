/*
 * Round trip of one user through UserDB on the database named in the ServletProperties resource,
 * found next to the Strings class. The user is added, found by name, password-checked, modified,
 * reread and deleted. After deletion a name search returns nothing and a lookup by number throws
 * JDBException.
 */
package garlatix.base;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import garlatix.Strings;
import garlatix.jdb.JDB;
import garlatix.jdb.JDBException;

class UserDBTest {

    /**
     * Creates the user table when it is missing, so the test also runs on an empty database.
     */
    static UserDB ouvrir() throws Exception {
        Properties p = new Properties();
        p.load(Strings.class.getResourceAsStream("ServletProperties"));
        UserDB db = new UserDB(p.getProperty("userDBURL"), p.getProperty("userDBUSER"), p.getProperty("userDBPASSWORD"));
        if (!db.tableExists())
            db.createDB();
        return db;
    }

    @Test
    void ajouteTrouveModifieEtSupprimeUnUtilisateur() throws Exception {
        UserDB db = ouvrir();
        User u = new User("essaiudb");
        u.nom = "Dupont";
        u.prenom = "Jean";
        u.password = JDB.encryptSHA256("motdepasse");
        u.fonction = "étudiant";
        u.valide = "0";
        db.addUser(u);

        Vector<User> trouves = db.findUsers(new User("essaiudb"));
        assertEquals(1, trouves.size());
        User lu = trouves.get(0);
        // The number is assigned by the database, and it is only known from this lookup, not from
        // the object passed to addUser.
        assertNotNull(lu.numero);
        assertEquals("étudiant", lu.fonction);
        assertEquals("0", lu.valide);
        assertTrue(db.validPassword(lu.numero, "motdepasse"));
        assertFalse(db.validPassword(lu.numero, "autre"));

        lu.nom = "Durand";
        lu.valide = "1";
        db.modUser(lu);
        User relu = db.getUser(lu.numero);
        assertEquals("Durand", relu.nom);
        assertEquals("1", relu.valide);

        db.delUser(relu);
        assertTrue(db.findUsers(new User("essaiudb")).isEmpty());
        assertThrows(JDBException.class, () -> db.getUser(relu.numero));
    }
}
