package garlatix.base;

import garlatix.jdb.Record;

/**
 * A connection row; field order numero, numuser, debut, fin mirrors ConnectionDB.fields and must
 * be kept in step with it.
 */
public class Connection implements Record,Comparable<Connection> {
	
	public String numero;
	public String numuser;
	public String debut;
	public String fin;
	
	public Connection(String numero,String numuser,String debut,String fin) {
		this.numero = numero;
		this.numuser = numuser;
		this.debut = debut;
		this.fin = fin;
	}
	
	//Constructeur à partir d'un tableau de valeur
	public Connection(Object[] values) {
		// Reads four slots in order, so values needs at least four entries; a null slot leaves the
		// field null.
		int i = 0;

		if(values[i]!=null) numero = values[i].toString();
		i++;
		if(values[i]!=null) numuser = values[i].toString();
		i++;
		if(values[i]!=null) debut = values[i].toString();
		i++;
		if(values[i]!=null) fin = values[i].toString();
	}

	//Renvoi la valeur de difference entre deux objets Connection ,pour trier les objets par ordre croissant (utilisé dans la méthode compareTo de Comparable)
	public int compareTo(Connection conn) {
		// Compares numero as text, so "10" sorts before "9"; a null numero throws
		// NullPointerException.
		return numero.compareTo(conn.numero) ;
	}

	//Renvoie le tableau de valeurs de la Connection, fonction importante pour la bibliothèque JDB
	public Object[] getFieldValues(){
	    Object v[] = new Object[4];
	    int i = 0;
	    v[i] = numero;
	    i++;
	    v[i] = numuser;
	    i++;
	    v[i] = debut;
	    i++;
	    v[i] = fin;
	    return v;
	  }

	//Renvoie la clef primaire de la connexion
	public Object getKeyValue(){
		return numero;
	}

}
