/*
 * Holds one exercise row: owner number, path, date, title, student answer with an optional image,
 * grade, and the tutor's dated reply with its own image. The row moves to and from an Object array
 * in one fixed column order, shared by getFieldValues, the array constructor and
 * ExerciceDB.fields, so all three must change together. Text columns become Strings while both
 * image columns stay Blob objects.
 */
package garlatix.base;

import java.sql.Blob;

import garlatix.jdb.Record;

public class Exercice implements Record,Comparable<Exercice> {
	public String numero;
	public String numuser;
	public String chemin;
	public String date;
	public String titre;
	public String reponse;
	public String nomimage;
	public Blob image;
	public String note;
	public String datereponsetuteur;
	public String reponsetuteur;
	public String nomimagetuteur;
	public Blob imagetuteur;
	
	public Exercice(){
		numero = null;
		numuser = null;
		chemin = null;
		date = null;
		titre = null;
		reponse = null;
		nomimage = null;
		image = null;
		note = null;
		datereponsetuteur = null;
		reponsetuteur = null;
		nomimagetuteur = null;
		imagetuteur = null;
	}
	
	public Exercice(String numuser){
		numero = null;
		this.numuser = numuser;
		chemin = null;
		date = null;
		titre = null;
		reponse = null;
		nomimage = null;
		image = null;
		note = null;
		datereponsetuteur = null;
		reponsetuteur = null;
		nomimagetuteur = null;
		imagetuteur = null;
	}
	
	
	//Constructeur à partir d'un tableau de valeur
	public Exercice(Object[] values) {
		// A null entry leaves its field null; other entries become text through toString, except
		// the two image entries, which must already be java.sql.Blob or the cast throws
		// ClassCastException.
		int i = 0;
		if(values[i]!=null) numero = values[i].toString();
		i++;
		if(values[i]!=null) numuser = values[i].toString();
		i++;
		if(values[i]!=null) chemin = values[i].toString();
		i++;
		if(values[i]!=null) date = values[i].toString();
		i++;
		if(values[i]!=null) titre = values[i].toString();
		i++;
		if(values[i]!=null) reponse = values[i].toString();
		i++;
		if(values[i]!=null) nomimage = values[i].toString();
		i++;
		if(values[i]!=null) image =  (Blob) values[i];
		i++;
		if(values[i]!=null) note = values[i].toString();
		i++;
		
		// The first nine entries are always read, and the four tutor fields only when the array is
		// longer than nine, so callers pass either exactly nine entries or all thirteen.
		if(values.length > 9){
			if(values[i]!=null) datereponsetuteur = values[i].toString();
			i++;
			if(values[i]!=null) reponsetuteur = values[i].toString();
			i++;
			if(values[i]!=null) nomimagetuteur = values[i].toString();
			i++;
			if(values[i]!=null) 	imagetuteur =  (Blob) values[i];
		}
	}

	
	//Renvoi la valeur de difference entre deux objets Exercice ,pour trier les objets par ordre croissant (utilisé dans la méthode compareTo de Comparable)
	public int compareTo(Exercice exo) {
		// Orders by chemin text, so chemin must be non-null here; two exercises with the same
		// chemin compare as 0 even when numero differs.
		return chemin.compareTo(exo.chemin) ;
	}

	
	//Renvoie le tableau de valeurs de l'Exercice, fonction importante pour la bibliothèque JDB
    public Object[] getFieldValues(){
    	Object v[] = new Object[13];
    	int i = 0;
    	v[i] = numero;
    	i++;
    	v[i] = numuser;
    	i++;
    	v[i] = chemin;
    	i++;
    	v[i] = date;
    	i++;
    	v[i] = titre;
    	i++;
    	v[i] = reponse;
    	i++;
    	v[i] = nomimage;
    	i++;
    	v[i] = image;
    	i++;
    	v[i] = note;
    	i++;
    	v[i] = datereponsetuteur;
    	i++;
    	v[i] = reponsetuteur;
    	i++;
    	v[i] = nomimagetuteur;
    	i++;
    	v[i] = imagetuteur;
    	return v;
    }

	//Renvoie la clef primaire de l'exercice
    public Object getKeyValue(){
    	return numero;
    }
}
