package garlatix.jdb;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.codec.digest.Sha2Crypt;

/**
 * Classe de base des classes d'accès aux tables d'une base de données.
 */
public abstract class JDB<R extends Record>
{
	protected String DBURL;
	protected String DBUSER;
	protected String DBPASSWORD;

	protected String tableName;
	protected String[] fields;
	protected String keyField;
 
	protected String createSQL;

	/**
	 * fields must list every column in table order, since the insert names no columns and reads
	 * match result column i+1 to fields[i].
	 */
	protected void init (String DBURL, String DBUSER, String DBPASSWORD, String tableName, String[] fields, String keyField, String createSQL)
	{
		this.DBURL = DBURL;
		this.DBUSER = DBUSER;
		this.DBPASSWORD = DBPASSWORD;
		this.tableName = tableName;
		this.fields = fields;
		this.keyField = keyField;
		this.createSQL = createSQL;
	}

	/**
	 * Indique si la table gérée par cette DB existe.
	 */
	public boolean tableExists () throws JDBException
	{
		// Each public operation opens its own connection and closes it before returning, so no
		// connection is shared between calls.
		Connection conn = openConnection();

		try
		{
			DatabaseMetaData md = conn.getMetaData();
			// tableName is passed as a pattern, so an underscore or percent sign in it also
			// matches other characters.
			ResultSet rs = md.getTables(null, null, tableName, null);

			return (rs != null && rs.next());
		}
		catch (SQLException ex) {
			throw new JDBException ("getTables failed: " + ex.getMessage());
		}
		finally
		{
			closeConnection (conn); //on le referme meme si le getTables a echoue
		}
	}




	/**
	 * Ouvre et retourne une connection 'conn' sur la base de donnees
	 */
	protected Connection openConnection () throws JDBException
	{
		try
		{
			// Loading this class registers the MySQL driver with DriverManager before the
			// connection is requested.
			Class.forName("com.mysql.jdbc.Driver");

			Properties connInfo = new Properties();
			connInfo.put ("user", DBUSER);
			connInfo.put ("password", DBPASSWORD);
			// These two properties make the driver exchange strings with the server as UTF-8.
			connInfo.put ("useUnicode","true");
			connInfo.put ("characterEncoding","UTF-8");  

			Connection conn = DriverManager.getConnection (DBURL, connInfo);
			
			return conn;
		}
		catch (ClassNotFoundException ex)
		{
			throw new JDBException ("could not find the database driver class: " + ex.getMessage());
		}
		catch (SQLException ex)
		{
			throw new JDBException ("getConnection failed: " + ex.getMessage());
		}
	}


	/**
	 * Realise une query 'q' et retourne le ResultSet 'rs'
	 */
	protected static ResultSet query (String q, Statement st) throws JDBException
	{
		ResultSet rs;
		
		try
		{
			rs = st.executeQuery (q);
		}
		catch (SQLException ex)
		{
			throw new JDBException ("executeQuery failed with the query '" + q + "': " + ex.getMessage());
		}
		
		return rs;
	}
	
	
	protected static Statement newStatement(Connection conn) throws JDBException
	{
		Statement st;
		
		try
		{
			st = conn.createStatement();
		}
		catch (SQLException ex)
		{
			throw new JDBException ("createStatement failed: " + ex.getMessage());
		}
		
		return st;
	}
	
	protected static void closeStatement (Statement st) throws JDBException
	{
		try
		{
			st.close();
		}
		catch (SQLException ex)
		{
			// A failed close is only reported on stderr and is not thrown.
			System.err.println ("closeStatement failed: " + ex.getMessage());
		}
	}
	
	protected static void closeConnection (Connection conn) throws JDBException
	{	
		try
		{
			conn.close();
		}
		catch (SQLException ex)
		{
			throw new JDBException ("Connection.close failed: " + ex.getMessage());
		}
	}
	
	/**
	 * Close failures are ignored, so cleanup in a finally block cannot replace an exception
	 * already being thrown. The result set is closed before its statement.
	 */
	protected static void closeNoError (ResultSet rs, Statement st)
	{
		if (rs != null)
		{
			try { rs.close(); } catch (SQLException ex) {}
		}
			
		if (st != null)
		{
			try { st.close(); } catch (SQLException ex) {}
		}
	}


	public void createDB() throws JDBException
	{
		Connection conn = openConnection();

		String sql = createSQL;

		Statement st = null;
		try
		{
			st = newStatement(conn);
			st.execute (sql);
		}
		catch (SQLException ex)
		{
			throw new JDBException ("query '" + sql + "' failed: " + ex.getMessage());
		}
		finally
		{
			closeNoError(null, st);
			// The statement is closed before its connection.
			closeConnection(conn);
		}
	}


	/**
	 * Cree un Record a partir d'un ensemble de donnees. Ceci depend de la
	 * structure de la table, c'est a dire du Record.
	 *
	 * L'ordre des donnees passees dans le tableau doit correspondre a celui
	 * des fields ! Les Records retournent un tableau d'Object correspondant
	 * dans le meme ordre a leurs fieldValues ! 
	 */
	public abstract R newRecord (Object[] values) throws JDBException;
	


	/**
	 * Insert dans la base l'enregistrement correspondant à rec
	 */
	public void addRecord (R rec) throws JDBException
	{
		Connection conn = openConnection();
		
		//les zero et null sont transmis directement a SQL
		Object[] values = rec.getFieldValues();
	
		// With three values this gives "insert into t values (?, ?, ?);". No column list is named,
		// so the order of getFieldValues must match the table's columns.
		String sql = "insert into " + tableName + " values (";
		for (int i = 0; i < values.length; i++) //on place un champ pour chaque valeur
		{
			sql += "?";
			if (i != fields.length-1) sql += ", ";
		}
		sql += ");";
		
		PreparedStatement st = null;
		try
		{
			try
			{
				st = conn.prepareStatement(sql);
				for (int i = 0; i < values.length; i++) //on place un champ pour chaque valeur
				{
					// N.B. : les index commencent a 1 pour les setObject
					st.setObject(i+1, values[i]);
				}
			}
			catch (SQLException ex)
			{
				throw new JDBException ("prepareStatement failed: " + ex.getMessage());
			}

			try
			{
				st.execute ();
			}
			catch (SQLException ex)
			{
				throw new JDBException ("query '" + sql + "' failed: " + ex.getMessage());
			}
		}
		finally
		{
			closeNoError(null, st);
			closeConnection(conn);
		}
	}



	/**
	 * Modifie dans la base l'enregistrement de clef rec.getKeyValue()
	 * A CE STADE ON NE TRAITE PAS LE CHANGEMENT DE LA CLEF PRIMAIRE
	 */
	public void modRecord (R rec) throws JDBException
	{
		Connection conn = openConnection();
		
		Object[] values = rec.getFieldValues();
		Object keyValue = rec.getKeyValue();
	
		String sql = "update " + tableName + " set ";
		// With fields {id, name, mail} and key id this gives "update t set name = ?, mail = ?
		// where id = ?;".
		for (int i = 0; i < fields.length; i++) //on place un champ pour chaque valeur
		{
			//  on ne remet pas a jour le champs clef primaire
			if (! keyField.equals(fields[i]))
			{
				sql += fields[i] + " = ?"; 
				if (i != fields.length-1) sql += ", ";
			}
		}
		// la clef primaire en dernier champ laisse un separateur en trop
		if (sql.endsWith(", ")) sql = sql.substring(0, sql.length() - 2);
		sql += " where " + keyField + " = ?;";
		
		PreparedStatement st = null;
		try
		{
			try
			{
				st = conn.prepareStatement(sql);
				// Placeholders follow the order the set list was built, skipping the key, and the
				// key is bound last: name 1, mail 2, id 3.
				int j = 1;
				for (int i = 0; i < fields.length; i++) //on place un champ pour chaque valeur
				{
					if (! keyField.equals(fields[i]))
					{
						st.setObject(j, values[i]);
						j++;
					}
				}
				st.setObject(j, keyValue);
			}
			catch (SQLException ex)
			{
				throw new JDBException ("prepareStatement failed: " + ex.getMessage());
			}
			
			try
			{
				st.execute ();
			}
			catch (SQLException ex)
			{
				throw new JDBException ("query '" + sql + "' failed: " + ex.getMessage());
			}
		}
		finally
		{
			closeNoError(null, st);
			closeConnection(conn);
		}
	}
	
	
	/**
	 * Supprime dans la base l'enregistrement de clef rec.getKeyValue()
	 */
	public void delRecord (R rec) throws JDBException
	{
		Connection conn = openConnection();
		
		Object keyValue = rec.getKeyValue();
	
		String sql = "delete from " + tableName + " where " + keyField + " = ?;";
		
		PreparedStatement st = null;
		try
		{
			st = conn.prepareStatement(sql);
			st.setObject(1, keyValue);
			st.execute();
		}
		catch (SQLException ex)
		{
			throw new JDBException ("query '" + sql + "' failed: " + ex.getMessage());
		}
		finally
		{
			closeNoError(null, st);
			closeConnection(conn);
		}
	}


	/**
	 * Recherche l'enregistrement de clef keyValue
	 */
	public R getRecord (Object keyValue) throws JDBException
	{
		Connection conn = openConnection();
	
		String sql = "select ";
		for (int i = 0; i < fields.length; i++) //on place un champ pour chaque valeur
		{
			sql += fields[i]; 
			if (i != fields.length-1) sql += ", ";
		}
		// The select lists fields in order, so result column i+1 is fields[i] in the metadata type
		// check below.
		sql += " from " + tableName + " where " + keyField + " = ?";

		PreparedStatement st = null;
		ResultSet rs = null;
		R rec = null;
		try
		{
			try
			{
				st = conn.prepareStatement(sql);
				st.setObject(1, keyValue);
			}
			catch (SQLException ex)
			{
				throw new JDBException ("prepareStatement failed: " + ex.getMessage());
			}

			try
			{
				rs = st.executeQuery();
			}
			catch (SQLException ex)
			{
				throw new JDBException ("executeQuery failed with the query '" + sql + "': " + ex.getMessage());
			}
			if (rs == null) throw new JDBException ("query failed: " + sql);

			try
			{
				// A missing key is reported as a JDBException, never as a null return.
				if (! rs.next())
				{
					throw new JDBException ("no result for the query: " + sql);
				}
				
				Object[] values = new Object[fields.length];
				
				ResultSetMetaData meta = rs.getMetaData();
				
				for (int i = 0; i < fields.length; i++)
				{
					values[i] = rs.getObject(fields[i]);
					
					//test des MEDIUMBLOB: si le driver ne retourne pas un Blob, on le relit avec getBlob
					if ("MEDIUMBLOB".equals(meta.getColumnTypeName(i+1)))
					{
						if (values[i] != null)
						{
							if (!(values[i] instanceof Blob))
							{
								values[i] = rs.getBlob(fields[i]);
							}
						}
					}
				}
					
				rec = newRecord (values); 

				// Further rows with the same key are only reported, and the first row is the one
				// returned.
				if (rs.next())
				{
					System.err.println ("Multiple records with key value " + keyValue.toString() + " found in db");
				}
			}
			catch (SQLException ex)
			{
				throw new JDBException ("SQLException: " + ex.getMessage());
			}
		}
		finally
		{
			closeNoError(rs, st);
			closeConnection(conn);
		}
	
		return rec;
	}


	/**
	 * Retourne tous les enregistrements de la table
	 */
	public Vector<R> getAllRecords() throws JDBException
	{
		// An empty table gives an empty vector.
		Vector<R> records = new Vector<R>();

		Connection conn = openConnection();
	
		String sql = "select ";
		for (int i = 0; i < fields.length; i++) //on place un champ pour chaque valeur
		{
			sql += fields[i]; 
			if (i != fields.length-1) sql += ", ";
		}
		sql += " from " + tableName;

		Statement st = null;
		ResultSet rs = null;
		try
		{
			st = newStatement(conn);
			
			rs = query(sql, st);
			if (rs == null) throw new JDBException ("query failed: " + sql);

			R rec = null;

			try
			{
				while (rs.next())
				{				
					Object[] values = new Object[fields.length];
					
					ResultSetMetaData meta = rs.getMetaData();
				
					for (int i = 0; i < fields.length; i++)
					{
						values[i] = rs.getObject(fields[i]);

						//test des MEDIUMBLOB: si le driver ne retourne pas un Blob, on le relit avec getBlob
						if ("MEDIUMBLOB".equals(meta.getColumnTypeName(i+1)))
						{
							if (values[i] != null)
							{
								if (!(values[i] instanceof Blob))
								{
									values[i] = rs.getBlob(fields[i]);
								}
							}
						}
					}
					
					rec = newRecord (values); 
					records.add (rec);
				}
			}
			catch (SQLException ex)
			{
				throw new JDBException ("SQLException: " + ex.getMessage());
			}
		}
		finally
		{
			closeNoError(rs, st);
			closeConnection(conn);
		}	
	
		return records;
	}





	/**
	 * Recherche les enregistrements qui correspondent a rec
	 * Les champs a null dans rec sont ignorés. 
	 */
	public Vector<R> findRecords (R rec) throws JDBException
	{
		Vector<R> records = new Vector<R>();
		Connection conn;

		//recherche des noms de champs non nuls 
		Object[] values = rec.getFieldValues();

		String sql = "select ";
		for (int i = 0; i < fields.length; i++) //on place un champ pour chaque valeur
		{
			sql += fields[i]; 
			if (i != fields.length-1) sql += ", ";
		}
		sql += " from " + tableName;
		
		
		//construction de la query SQL en usant des champs non nulls de rec
		boolean mod = false;
		// Only non-null values become conditions. With fields {id, name, mail} and values {null,
		// "x", 3} this adds "where name = ? and mail = ?". If every value is null there is no
		// where clause and every row is returned.
		for (int i = 0; i < fields.length; i++)
		{
			if (values[i] != null)
			{
				if (!mod) 
				{
					mod = true;
					sql += " where ";
				}
				else 
				{
					sql += " and ";
				}
				sql += fields[i] + " = ?";
			}
		}
		
	
		conn = openConnection();
		PreparedStatement st = null;
		ResultSet rs = null;
		try
		{
			R rr;
			try
			{
				st = conn.prepareStatement (sql);
				
				// j must advance in the same non-null order as the where clause built above.
				int j = 1;
				for (int i = 0; i < fields.length; i++)
				{
					if (values[i] != null) //on ne considere que les non nulls
					{
						st.setObject(j, values[i]);
						j++;
					}
				}
			}
			catch (SQLException ex)
			{
				throw new JDBException ("prepareStatement failed: " + ex.getMessage());
			}

			try
			{
				rs = st.executeQuery();
			}
			catch (SQLException ex)
			{
				throw new JDBException ("executeQuery failed with the query '" + sql + "': " + ex.getMessage());
			}
		
			try
			{
				while (rs.next())
				{
					//construit des records a partir du ResultSet
					
					ResultSetMetaData meta = rs.getMetaData();
					
					for (int i = 0; i < fields.length; i++)
					{
						values[i] = rs.getObject(fields[i]);

						//test des MEDIUMBLOB: si le driver ne retourne pas un Blob, on le relit avec getBlob
						if ("MEDIUMBLOB".equals(meta.getColumnTypeName(i+1)))
						{
							if (values[i] != null)
							{
								if (!(values[i] instanceof Blob))
								{
									values[i] = rs.getBlob(fields[i]);
								}
							}
						}
					}
					
					rr = newRecord (values); 
					records.add (rr);
				}
			}
			catch (SQLException ex)
			{
				throw new JDBException ("SQLException: " + ex.getMessage());
			}
		}
		finally
		{
			closeNoError(rs, st);
			closeConnection(conn);			
		}
		
		return records;
	}



	public int nbRecords () throws JDBException
	{
		Connection conn = openConnection();

		String sql = "select count(*) from " + tableName;

		Statement st = null;
		ResultSet rs = null;
		int nb = 0;
		try
		{
			st = newStatement(conn);
			
			rs = query(sql, st);
			if (rs == null) throw new JDBException ("query failed: " + sql);

			try
			{
				// count(*) returns one row even for an empty table, with the value 0.
				if (! rs.next())
				{
					throw new JDBException ("no result for the query: " + sql);
				}
				nb = rs.getInt(1);
			}
			catch (SQLException ex)
			{
				throw new JDBException ("SQLException: " + ex.getMessage());
			}
		}
		finally
		{
			closeNoError(rs, st);
			closeConnection(conn);
		}
	
		return nb;
	}




	/**
	 * Depreciated, kept for safety, cf testEnc for the reason
	 */
	@Deprecated
	public static String encrypt(String password)
	{
		String letters = "0123456789abcdefghijklmnopqrstuvwxyz";  
		Random rand = new Random();
                	String salt = "" + letters.charAt(rand.nextInt(letters.length()))
                      	+ letters.charAt(rand.nextInt (letters.length()));
	      	return jcrypt.crypt (salt, password);
	}


	/**
	 * crypt(3) SHA-256 with key stretching: 16 random salt characters and 200000 rounds, in the
	 * form $5$rounds=200000$salt$hash (77 characters, for the 80 of the password column)
	 */
	public static String encryptSHA256(String password) throws NoSuchAlgorithmException
	{
		// 64 symbols, and 16 of them drawn at random make the salt. The 17-character header plus
		// 16 salt characters, a separator and a 43-character hash give the 77 characters.
		String letters = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		StringBuilder salt = new StringBuilder("$5$rounds=200000$");
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < 16; i++)
			salt.append(letters.charAt(random.nextInt(letters.length())));
		try {
			// Every JVM must support UTF-8, so the null return is not reached in practice.
			return Sha2Crypt.sha256Crypt(password.getBytes("UTF-8"), salt.toString());
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}


	/**
	 * test if an unencrypted password (unenc) corresponds to an encrypted
	 * password (enc)
	 * Three forms are read: crypt(3) SHA-256 of encryptSHA256, known by its "$5$" prefix;
	 * then by the length() of enc, the older crypt (a short string) and the older
	 * salted sha256 (a longer string).
	 */
	public static boolean testEnc(String unenc, String enc) throws NoSuchAlgorithmException
	{
		if ((null != unenc) && (null != enc))
		{
			if (enc.startsWith("$5$")) {
				// the salt and the rounds are read from enc itself
				try {
					// Sha2Crypt raises IllegalArgumentException for a malformed salt part, and
					// that counts as a mismatch.
					return Sha2Crypt.sha256Crypt(unenc.getBytes("UTF-8"), enc).equals(enc);
				} catch (UnsupportedEncodingException | IllegalArgumentException ex) {
					return false;
				}
			}
			else if (enc.length() < 20) {
				/**
				 * User encrypted with the crypt function (Java implementation).
				 * The 2 first characters of enc are the salt.
				 */
				String salt = enc.substring(0, 2);
				String unencenc = jcrypt.crypt(salt, unenc);
				return unencenc.equals(enc);
			}
			else
			{
				/**
				 * User encrypted with sha256.
				 * The salt is in headers. The input string is [16 hex] char long.
				 * The random bytes are [8 bytes] long
				 */
				byte[] bSalt = hexToBytes(enc, 0, 16);
				byte[] bRef = hexToBytes(enc, 16, 64);

				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				digest.reset();
				digest.update(bSalt); //Insert the salt into the digest
				try
				{
					byte[] bTest = digest.digest(unenc.getBytes("UTF-8")); //add the password and compute the digest
					// A null bRef, from a non-hex reference, compares unequal, so it never
					// matches.
					return Arrays.equals(bRef, bTest);
				}
				catch (UnsupportedEncodingException ex) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Reads length hex characters from offset into length/2 bytes. Returns null for an odd length
	 * or a non-hex character.
	 */
	private static byte[] hexToBytes(String s, int offset, int length) {
		if (length % 2 != 0)
			return null;
		byte[] ba = new byte[length/2];
		int j = 0;
		for (int i=offset;i<offset+length;i+=2) {
			int high = Character.digit(s.charAt(i), 16);
			int low = Character.digit(s.charAt(i+1), 16);
			if (high == -1 || low == -1) {
				return null;
			} else {
				// "3f" gives high 3 and low 15, so the byte is 0x3f. "ff" gives 0xff, which is
				// stored as -1.
				ba[j++] = (byte) (((high << 4) & 0xf0) | (low & 0x0f));
			}
		}
		return ba;
	}
}
