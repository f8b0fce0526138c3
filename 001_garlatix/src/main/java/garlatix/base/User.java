/*
 * Holds one user row of eighteen text fields, from login and identity data to tutor number, centre
 * and validity flag. Values move to and from an Object array in the order of UserDB.fields,
 * through getFieldValues and the array constructor, so all three must keep the same positions.
 * Sorting is by name then first name, and the key is numero.
 */
package garlatix.base;

import garlatix.jdb.Record;

public class User implements Record,Comparable<User> {
	
  public String numero;
  public String username;
  public String nom;
  public String prenom;
  public String password;
  public String email;
  public String fonction;
  public String naissance;
  public String formation;
  public String niveau;
  public String modules;
  public String matiere;
  public String classe;
  public String dateinscription;
  public String datefermeture;
  public String numtuteur;
  public String centre;
  public String valide;

	public User(){
	  numero = null;
	  username = null;
	  nom = null;
	  prenom = null;
	  password = null;
	  email = null;
	  fonction = null;
	  naissance = null;
	  formation = null;
	  niveau = null;
	  modules = null;
	  matiere = null;
	  classe = null;
	  dateinscription = null;
	  datefermeture = null;
	  numtuteur = null;
	  centre = null;
	  valide = null;
	}

	/**
	 * Sets only username; every other field, numero included, stays null.
	 */
	public User(String username){
	  numero = null;
	  this.username = username;
	  nom = null;
	  prenom = null;
	  password = null;
	  email = null;
	  fonction = null;
	  naissance = null;
	  formation = null;
	  niveau = null;
	  modules = null;
	  matiere = null;
	  classe = null;
	  dateinscription = null;
	  datefermeture = null;
	  numtuteur = null;
	  centre = null;
	  valide = null;
	}
		
	//Constructeur à partir d'un tableau de valeur
  public User(Object[] values) {
		// A null entry leaves its field null, other entries become text through toString; the
		// array needs at least eighteen entries.
		int i = 0;
		if(values[i]!=null) numero = values[i].toString();
		i++;
		if(values[i]!=null) username = values[i].toString();
		i++;
		if(values[i]!=null) nom = values[i].toString();
		i++;
		if(values[i]!=null) prenom = values[i].toString();
		i++;
		if(values[i]!=null) password = values[i].toString();
		i++;
		if(values[i]!=null) email = values[i].toString();
		i++;
		if(values[i]!=null) fonction = values[i].toString();
		i++;
		if(values[i]!=null) naissance = values[i].toString();
		i++;
		if(values[i]!=null) formation = values[i].toString();
		i++;
		if(values[i]!=null) niveau = values[i].toString();
		i++;
		if(values[i]!=null) modules = values[i].toString();
		i++;
		if(values[i]!=null) matiere = values[i].toString();
		i++;
		if(values[i]!=null) classe = values[i].toString();
		i++;
		if(values[i]!=null) dateinscription = values[i].toString();
		i++;
		if(values[i]!=null) datefermeture = values[i].toString();
		i++;
		if(values[i]!=null) numtuteur = values[i].toString();
		i++;
		if(values[i]!=null) centre = values[i].toString();
		i++;
		// For example Boolean.TRUE gives "1" and an Integer 0 gives "0", so callers see one text
		// form for this TINYINT(1) column.
		if(values[i]!=null) {
	    // valide peut être lu comme Boolean ou comme nombre ; on le ramène à "1" ou "0"
	    if (values[i] instanceof Boolean)
		valide =( ((Boolean) values[i]) ? "1" : "0");
	    else
		valide = values[i].toString();
	}
	}

	//Renvoi la valeur de difference entre deux objets User ,pour trier les objets par ordre croissant (utilisé dans la méthode compareTo de Comparable)
	public int compareTo(User u) {
		// Joins nom and prenom with no separator and compares ignoring case, so "Le"+"Blanc"
		// equals "Leb"+"Lanc"; a null part becomes the text "null", e.g. null nom and "Ana" give
		// "nullAna".
		return (nom+prenom).compareToIgnoreCase(u.nom+u.prenom) ;
	}
	
	//Renvoie le tableau de valeurs du User, fonction importante pour la bibliothèque JDB
	public Object[] getFieldValues(){
	  // Eighteen slots in the order the array constructor reads them; valide goes out as the
	  // String it holds.
	  Object v[] = new Object[18];
	  int i = 0;
	  v[i] = numero;
	  i++;
	  v[i] = username;
	  i++;
	  v[i] = nom;
	  i++;
	  v[i] = prenom;
	  i++;
	  v[i] = password;
	  i++;
	  v[i] = email;
	  i++;
	  v[i] = fonction;
	  i++;
	  v[i] = naissance;
	  i++;
	  v[i] = formation;
	  i++;
	  v[i] = niveau;
	  i++;
	  v[i] = modules;
	  i++;
	  v[i] = matiere;
	  i++;
	  v[i] = classe;
	  i++;
	  v[i] = dateinscription;
	  i++;
	  v[i] = datefermeture;
	  i++;
	  v[i] = numtuteur;
	  i++;
	  v[i] = centre;
	  i++;
	  v[i] = valide;
	  return v;
	}

	//Renvoie la clef primaire de l'utilisateur
	public Object getKeyValue(){
	  return numero;
	}

}
