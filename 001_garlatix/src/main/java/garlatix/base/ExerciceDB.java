/*
 * Maps Exercice objects onto the exercices table through the generic JDB base: the constructor
 * gives init the table name, the thirteen column names, the key column and the creation SQL, and
 * each add, mod, del, get or find method delegates to the matching JDB call. dateDernierExercice
 * runs its own SQL, using the base's openConnection, closeNoError and closeConnection helpers.
 */
package garlatix.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import garlatix.jdb.JDB;
import garlatix.jdb.JDBException;

public class ExerciceDB extends JDB<Exercice> {

	//Les différents paramètres :
	protected String tableName = "exercices";
	/**
	 * Same positions as Exercice.getFieldValues and the Exercice array constructor.
	 */
	protected String[] fields = {
			"numero","numuser","chemin","date","titre","reponse","nomimage","image","note","datereponsetuteur","reponsetuteur","nomimagetuteur","imagetuteur"
		};
	protected String keyField = "numero";
	protected String createSQL = "create table exercices ("+
												 "numero INT NOT NULL AUTO_INCREMENT, "+
												 "numuser INT, "+
												 "chemin VARCHAR(100), "+
												 "date VARCHAR(15), "+
												 "titre VARCHAR(100), "+
												 "reponse TEXT, "+
												 "nomimage VARCHAR(40), "+
												 "image MEDIUMBLOB, "+
												 "note VARCHAR(10), "+
												 "datereponsetuteur VARCHAR(15), "+
												 "reponsetuteur TEXT, "+
												 "nomimagetuteur VARCHAR(40), "+
												 "imagetuteur MEDIUMBLOB, "+
													"PRIMARY KEY (numero) "+
												 ") DEFAULT CHARSET=UTF8;";

	//Constructeur:
	public ExerciceDB(String userDBURL,String userDBUSER,String userDBPASSWORD) {
		// Field initialisers have already run at this point, so tableName, fields, keyField and
		// createSQL hold their values when init receives them.
		init(userDBURL,userDBUSER,userDBPASSWORD,tableName,fields,keyField,createSQL);
	}

	//Methode necessaire pour la bibliothèque JDB
	public Exercice newRecord(Object[] values) { return new Exercice(values); }

	//Fonction pour ajouter, modifier, supprimer un exercice
	public void addExercice(Exercice exo) throws JDBException { addRecord(exo); }

	public void modExercice(Exercice exo) throws JDBException { modRecord(exo); }

	public void delExercice(Exercice exo) throws JDBException { delRecord(exo); }

	//Fonction pour récuperer un exercice
	public Exercice getExercice(String numero) throws JDBException { return getRecord(numero); }
		
	//Fonction pour récuperer tous les exercices
	public Vector<Exercice> getAllExercices() throws JDBException { return getAllRecords(); }

	//Fonction pour trouver les exercices d'un utilisateurs
	public Vector<Exercice> findExercices(Exercice exo) throws JDBException { return findRecords(exo); }
	
	/* Retourne le résultat de la requete qui cherche la date du dernier exo
	 * fait par l'utilisateur concerné.
	 */
	public String dateDernierExercice(String numuser) throws JDBException {
		// date is a VARCHAR column, so DESC orders it as text; the newest date comes first only if
		// dates are written in a form that sorts like time, such as year-month-day.
		String sql= "SELECT date FROM exercices WHERE numuser=? ORDER BY date DESC LIMIT 1";
		String res= null;
		java.sql.Connection conn = openConnection();
		PreparedStatement st = null;
		ResultSet rs = null; 
		try {
			try {
				st = conn.prepareStatement(sql);
				st.setString(1, numuser);
				rs = st.executeQuery();
				if(rs.next()) {
					res= rs.getString(1);
				}
			} catch(SQLException ex) {
				throw new JDBException("SQLException: " + ex.getMessage());
			}
		} finally {
			// Runs whether the query succeeded or threw, so result set, statement and connection
			// are released in both cases.
			closeNoError(rs,st); 
			closeConnection(conn);
		}
		// Stays null when the user has no exercise or the stored date is SQL NULL.
		return res;
	}
}
