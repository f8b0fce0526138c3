/*
 * Stores Lecture rows in the lectures table through the generic JDB base, whose add, mod, del, get
 * and find calls the wrappers forward. dernieresLectures adds a report that joins lectures with
 * the connections table to give, per alu, one user's latest connection start.
 */
package garlatix.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import garlatix.jdb.JDB;
import garlatix.jdb.JDBException;

public class LectureDB extends JDB<Lecture> {

    protected String tableName="lectures";
    protected String[] fields={ "numero","alu","numconnection"};
    protected String keyField="numero";
    protected String createSQL="create table lectures (numero INT NOT NULL AUTO_INCREMENT, alu VARCHAR(100), numconnection INT, PRIMARY KEY (numero) ) DEFAULT CHARSET=UTF8;";

    public LectureDB(String userDBURL, String userDBUSER, String userDBPASSWORD) {
	init(userDBURL,userDBUSER,userDBPASSWORD,tableName,fields,keyField,createSQL);
    }
    
    public Lecture newRecord(Object[] values) { return new Lecture(values); }
    
    public void addLecture(Lecture lect) throws JDBException { addRecord(lect); }

    public void modLecture(Lecture lect) throws JDBException { modRecord(lect); }

    public void delLecture(Lecture lect) throws JDBException { delRecord(lect); }

    public Lecture getLecture(String numero) throws JDBException { return getRecord(numero); }

    public Vector<Lecture> getAllLectures() throws JDBException { return getAllRecords(); }

    public Vector<Lecture> findLectures(Lecture lect) throws JDBException { return findRecords(lect); }

    // Pour chaque alu lu par l'utilisateur, renvoie la date de la dernière connexion où il a été lu
    public String[][] dernieresLectures(String numuser) throws JDBException {
	String sql;
	// Each lecture is joined to the connection whose numero equals its numconnection, only
	// connections of numuser are kept, and each alu keeps its greatest debut; debut is a VARCHAR
	// column, so greatest means last in text order.
	sql="select l.alu, max(c.debut) from connections c, lectures l "+
	    "where c.numuser=? and l.numconnection=c.numero "+
	    "group by l.alu";
	java.sql.Connection conn=openConnection();
	PreparedStatement st=null;
	ResultSet rs=null; 
	try {
	    Vector<String[]> vres=new Vector<String[]>();
	    try {
		st=conn.prepareStatement(sql);
		st.setString(1,numuser);
		rs=st.executeQuery();
		while(rs.next()) {
		    String ligne[]=new String[2];
		    for(int i=0; i<2; i++) ligne[i]=rs.getString(i+1); 
		    vres.add(ligne);
		}
	    } catch(SQLException ex) {
		throw new JDBException("SQLException: " + ex.getMessage());
	    }
	    // copyInto fills the array row by row, each row being {alu, latest debut}; a user with no
	    // readings gets an array of length zero.
	    String[][] tres = new String[vres.size()][2];
	    vres.copyInto(tres);
	    return tres;
	} finally {
	    // The return inside try still passes through here, so statement and connection close on
	    // success and on error.
	    closeNoError(rs,st); closeConnection(conn);
	}
    }
}
