package garlatix.base;

import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import garlatix.jdb.JDB;
import garlatix.jdb.JDBException;

/**
 * User table with static settings; fields is public and shared by every instance.
 */
public class UserDB extends JDB<User> {

	//Les différents paramètres:
	protected static String userTableName = "utilisateurs";
	public static String[] fields = {
			"numero","username","nom","prenom","password","email","fonction","naissance","formation","niveau","modules","matiere","classe","dateinscription","datefermeture","numtuteur","centre","valide"
		};
	protected static String userKeyField = "numero";
	protected static String userCreateSQL = "create table utilisateurs ("+
												 "numero INT NOT NULL AUTO_INCREMENT, "+
												 "username VARCHAR(15), "+
												 "nom VARCHAR(30), "+
												 "prenom VARCHAR(20), "+
												 "password VARCHAR(80), "+
												 "email VARCHAR(50), "+
												 "fonction VARCHAR(20), "+
												 "naissance VARCHAR(15), "+
												 "formation VARCHAR(15), "+
												 "niveau VARCHAR(20), "+
												 "modules VARCHAR(20), "+
												 "matiere VARCHAR(40), "+
												 "classe VARCHAR(40), "+
												 "dateinscription VARCHAR(16), "+
												 "datefermeture VARCHAR(16), "+
												 "numtuteur INT, "+
												 "centre VARCHAR(20), "+
												 "valide TINYINT(1), "+
												 "PRIMARY KEY (numero)"+
												 ") DEFAULT CHARSET=UTF8;";
	
	
	//Constructeur:
	public UserDB(String userDBURL,String userDBUSER,String userDBPASSWORD) {
		// Uses the static settings, so all UserDB objects describe the same table.
		init(userDBURL,userDBUSER,userDBPASSWORD,userTableName,fields,userKeyField,userCreateSQL);
	}

	//Fonction necessaire pour la bibliothèque JDB
	public User newRecord(Object[] values) { return new User(values); }

	//Fonction pour ajouter, modifier, supprimer un utilisateur
	public void addUser(User user) throws JDBException { addRecord(user); }

	public void modUser(User user) throws JDBException { modRecord(user); }

	public void delUser(User user) throws JDBException { delRecord(user); }

	//Fonction pour récuperer un utilisateur à partir de son numero
	public User getUser(String numuser) throws JDBException { return getRecord(numuser); }

	//Fonction pour récuperer tous les utilisateurs
	public Vector<User> getAllUsers() throws JDBException { return getAllRecords(); }

	//Fonction pour trouver les utilisateurs correspondant à un modèle
	public Vector<User> findUsers(User user) throws JDBException { return findRecords(user); }

	//Vérifie le mot de passe de l'utilisateur contre sa version chiffrée en base
	public boolean validPassword(String usernum, String password) throws JDBException {
	    // getUser result is not checked here; an unknown number gives whatever getRecord returns
	    // before password is read.
	    User user = getUser(usernum);
	    try {
		// Encoding compared by JDB.testEnc; the hashing algorithm missing from the platform
		// surfaces as JDBException.
		return JDB.testEnc(password,user.password);
	    } catch(NoSuchAlgorithmException ex) {
		throw new JDBException("NoSuchAlgorithmException: " + ex.getMessage());
	    }
	}
}
