package garlatix.jdb;

//Les objets qui alimentent la base doivent implementer cette interface

 
public interface Record
{
	/**
	 * Retourne les champs du Record
	 */
	public Object[] getFieldValues();

	/**
 	* la fonction retourne la valeur de la clef primaire du record
 	*/
	public Object getKeyValue();

}
