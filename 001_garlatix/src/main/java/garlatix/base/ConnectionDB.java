package garlatix.base;

import java.util.Vector;

import garlatix.jdb.JDB;
import garlatix.jdb.JDBException;

/**
 * Column names, key and CREATE statement are handed to JDB once in the constructor; fields must
 * keep the order used by getFieldValues and the array constructor of Connection.
 */
public class ConnectionDB extends JDB<Connection> {

	//Les différents paramètres :
	protected String tableName = "connections";
	protected String[] fields = {
			"numero","numuser","debut","fin"
		};
		protected String keyField = "numero";
		protected String createSQL = "create table connections ("+
												 "numero INT NOT NULL AUTO_INCREMENT, "+
												 "numuser INT, "+
												 "debut VARCHAR(20), "+
												 "fin VARCHAR(20), "+
													"PRIMARY KEY (numero)) DEFAULT CHARSET=UTF8;";

	//Constructeur:
	public ConnectionDB(String userDBURL,String userDBUSER,String userDBPASSWORD) {
		// Runs while fields are initialised, because field initialisers run before the constructor
		// body of this subclass.
		init(userDBURL,userDBUSER,userDBPASSWORD,tableName,fields,keyField,createSQL);
	}

	//Methode necessaire pour la bibliothèque JDB
	public Connection newRecord(Object[] values) { return new Connection(values); }

	//Fonction pour ajouter, modifier, supprimer une connection
	public void addConnection(Connection conn) throws JDBException { addRecord(conn); }

	public void modConnection(Connection conn) throws JDBException { modRecord(conn); }

	public void delConnection(Connection conn) throws JDBException { delRecord(conn); }

	//Fonction pour récuperer une connexion
	public Connection getConnection(String numero) throws JDBException { return getRecord(numero); }
		
	//Fonction pour récuperer toutes les connexions
	public Vector<Connection> getAllConnections() throws JDBException { return getAllRecords(); }

	//Fonction pour trouver les connexions correspondant à un modèle
	public Vector<Connection> findConnections(Connection conn) throws JDBException { return findRecords(conn); }
}
