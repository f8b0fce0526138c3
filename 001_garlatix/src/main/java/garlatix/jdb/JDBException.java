/*
 * Checked exception that the table classes throw, carrying only a text message, never the
 * underlying cause.
 */
package garlatix.jdb;

public class JDBException extends Exception
{

	public JDBException(String msg) 
	{ 
		super (msg);
	}

}
