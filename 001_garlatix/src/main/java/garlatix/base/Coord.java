package garlatix.base;

import garlatix.jdb.Record;

/**
 * An address row, ten fields in the same order as CoordDB.fields; that order ties the array
 * constructor, getFieldValues and the table together.
 */
public class Coord implements Record,Comparable<Coord> {
	
	public String numero;
	public String numuser;
	public String rue1;
	public String rue2;
	public String codepostal;
	public String ville;
	public String pays;
	public String telephone;
	public String connection;
	public String acces;
	
	/**
	 * numero stays null until the row is stored; the table assigns it through AUTO_INCREMENT.
	 */
	public Coord(){
		numero = null;
		numuser = null;
		rue1 = null;
		rue2 = null;
		codepostal = null;
		ville = null;
		pays = null;
		telephone = null;
		connection = null;
		acces = null;
	}
	
	public Coord(String numuser){
		numero = null;
		this.numuser = numuser;
		rue1 = null;
		rue2 = null;
		codepostal = null;
		ville = null;
		pays = null;
		telephone = null;
		connection = null;
		acces = null;
	}
	
	/**
	 * numero is left null here too, so the database picks the key on insert.
	 */
	public Coord(String numuser,String rue1,String rue2,String codepostal,String ville,String pays,String telephone,String connection,String acces) {
		this.numero= null;
		this.numuser = numuser;
		this.rue1 = rue1;
		this.rue2 = rue2;
		this.codepostal = codepostal;
		this.ville = ville;
		this.pays = pays;
		this.telephone = telephone;
		this.connection = connection;
		this.acces = acces;
	}
	
	//Constructeur à partir d'un tableau de valeur
	public Coord(Object[] values) {
		// Expects at least ten slots in the order of CoordDB.fields; a shorter array throws
		// ArrayIndexOutOfBoundsException, and null slots leave fields null.
		int i = 0;

		if(values[i]!=null) numero = values[i].toString();
		i++;
		if(values[i]!=null) numuser = values[i].toString();
		i++;
		if(values[i]!=null) rue1 = values[i].toString();
		i++;
		if(values[i]!=null) rue2 = values[i].toString();
		i++;
		if(values[i]!=null) codepostal = values[i].toString();
		i++;
		if(values[i]!=null) ville = values[i].toString();
		i++;
		if(values[i]!=null) pays = values[i].toString();
		i++;
		if(values[i]!=null) telephone = values[i].toString();
		i++;
		if(values[i]!=null) connection = values[i].toString();
		i++;
		if(values[i]!=null) acces = values[i].toString();
		
	}

	//Renvoi la valeur de difference entre deux objets Coord ,pour trier les objets par ordre croissant (utilisé dans la méthode compareTo de Comparable)
	public int compareTo(Coord coord) {
		// String order on numero: "100" comes before "20"; a null numero on either side throws.
		return numero.compareTo(coord.numero) ;
	}

	
	//Renvoie le tableau de valeurs de la Coord, fonction importante pour la bibliothèque JDB
    public Object[] getFieldValues(){
    	// Size 10 must equal CoordDB.fields.length, or JDB will pair values with the wrong
    	// columns.
    	Object v[] = new Object[10];
    	int i = 0;
    	v[i] = numero;
    	i++;
    	v[i] = numuser;
    	i++;
    	v[i] = rue1;
    	i++;
    	v[i] = rue2;
    	i++;
    	v[i] = codepostal;
    	i++;
    	v[i] = ville;
    	i++;
    	v[i] = pays;
    	i++;
    	v[i] = telephone;
    	i++;
    	v[i] = connection;
    	i++;
    	v[i] = acces;
    	return v;
    }

	//Renvoie la clef primaire de la coordonnée
    public Object getKeyValue(){
    	return numero;
    }

}
