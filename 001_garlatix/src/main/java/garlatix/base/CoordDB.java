package garlatix.base;

import java.util.Vector;

import garlatix.jdb.JDB;
import garlatix.jdb.JDBException;

/**
 * Unlike the other DB classes here, its settings are static; fields is public, so changing it
 * affects every CoordDB.
 */
public class CoordDB extends JDB<Coord> {

	//Les différents paramètres :
	protected static String tableName = "coordonnees";
	/**
	 * Same order as the Coord fields; codepostal is kept as text, so a leading zero stays.
	 */
	public static String[] fields = {
			"numero","numuser","rue1","rue2","codepostal","ville","pays","telephone","connection","acces"
		};
	protected static String keyField = "numero";
	protected static String createSQL = "create table coordonnees ("+
												 "numero INT NOT NULL AUTO_INCREMENT, "+
												 "numuser INT, "+
												 "rue1 VARCHAR(100), "+
												 "rue2 VARCHAR(100), "+
												 "codepostal VARCHAR(6), "+
												 "ville VARCHAR(50), "+
												 "pays VARCHAR(30), "+
												 "telephone VARCHAR(20), "+
												 "connection VARCHAR(30), "+
												 "acces VARCHAR(30), "+
													"PRIMARY KEY (numero)) DEFAULT CHARSET=UTF8;";

	//Constructeur:
	public CoordDB(String userDBURL,String userDBUSER,String userDBPASSWORD) {
		// Passes the static settings, so every instance shares one table description.
		init(userDBURL,userDBUSER,userDBPASSWORD,tableName,fields,keyField,createSQL);
	}

	//Methode necessaire pour la bibliothèque JDB
	public Coord newRecord(Object[] values) { return new Coord(values); }

	//Fonction pour ajouter, modifier, supprimer une coordonnée
	public void addCoord(Coord coord) throws JDBException { addRecord(coord); }

	public void modCoord(Coord coord) throws JDBException { modRecord(coord); }

	public void delCoord(Coord coord) throws JDBException { delRecord(coord); }

	//Fonction pour récuperer une coordonnée
	public Coord getCoord(String numero) throws JDBException { return getRecord(numero); }
		
	//Fonction pour récuperer toutes les coordonnées
	public Vector<Coord> getAllCoords() throws JDBException { return getAllRecords(); }

	//Fonction pour trouver les coordonnées correspondant à un modèle
	public Vector<Coord> findCoords(Coord coord) throws JDBException { return findRecords(coord); }
}
