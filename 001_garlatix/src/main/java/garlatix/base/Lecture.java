/*
 * Holds one reading record linking an alu to the connection number it was read during, keyed by
 * numero. It converts to and from three-entry arrays in the order numero, alu, numconnection, and
 * sorts by alu, which must be non-null.
 */
package garlatix.base;

import garlatix.jdb.Record;

public class Lecture implements Record,Comparable<Lecture> {
    public String numero;
    public String alu;
    public String numconnection;
    
    public Lecture(String numero, String alu, String numconnection) {
	this.numero=numero;
	this.alu=alu;
	this.numconnection=numconnection;
    }

    public Lecture(Object[] values) {
	int i=0;
	
	if(values[i]!=null) numero=values[i].toString();
	i++;
	if(values[i]!=null) alu=values[i].toString();
	i++;
	if(values[i]!=null) numconnection=values[i].toString();
    }
    
    public int compareTo(Lecture lect) {
	return alu.compareTo(lect.alu);
    }
    
    public Object[] getFieldValues() {
	    Object v[] = new Object[3];
	    int i=0;
	    v[i] = numero;
	    i++;
	    v[i] = alu;
	    i++;
	    v[i] = numconnection;
	    return v;
    }

    public Object getKeyValue() {
	return numero;
    }
}
