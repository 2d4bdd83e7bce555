/*
 * Holds an ordered list of SQL commands and can copy whole lists command by command. The copy
 * constructor and addElementsFrom make a new object for each command with the copy constructor of
 * its concrete type. addElementsFrom also records, in LookUp, where each merged set starts in this
 * list. realIndexOf turns the number of a merged set back into that start position.
 */
package telvilia.sql;

import java.io.Serializable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class SqlCommandSet extends Vector  implements Serializable {
	
	// maps the index of each set added by addElementsFrom to the real index of its first command
	protected SortedMap LookUp; 
	
	public SqlCommandSet(){
		LookUp = new TreeMap();
	}
	
	public SqlCommandSet(SqlCommand command){
		this();
		addElement(command);
	}
	
	/**
	 * Deep copy: each command is rebuilt rather than shared, and the LookUp entries are copied as
	 * well.
	 */
	public SqlCommandSet(SqlCommandSet other){
		this();
		int n = other.size();
		for(int i = 0 ; i < n ; i++) {
			SqlCommand orig = other.getElementAt(i);
			SqlCommand clone = null;
			
			// Subclass checks must come before their parent types. SqlInsertSignedByServer extends
			// SqlInsert, so testing SqlInsert first would copy a signed insert as a plain one and
			// lose its signing settings.
			if(orig instanceof SqlInsertSignedByServer)
				clone = new SqlInsertSignedByServer((SqlInsertSignedByServer) orig);
			else if(orig instanceof SqlInsert)
				clone = new SqlInsert((SqlInsert) orig);
			else if(orig instanceof SqlUpdateSignedByServer)
				clone = new SqlUpdateSignedByServer((SqlUpdateSignedByServer) orig);
			else if(orig instanceof SqlUpdate)
				clone = new SqlUpdate((SqlUpdate) orig);
			else if(orig instanceof SqlDelete)
				clone = new SqlDelete((SqlDelete) orig);
			else if(orig instanceof SqlSelect)
				clone = new SqlSelect((SqlSelect) orig);
			else if(orig instanceof SqlBuLo)
				clone = new SqlBuLo((SqlBuLo) orig);
			
			addElement(clone);
		} // end for
		// Copying LookUp means realIndexOf on the copy gives the same answers as on the original.
		Iterator it = other.LookUp.keySet().iterator();
		while (it.hasNext()) {
			Integer key = (Integer) it.next();
			Integer value = (Integer) other.LookUp.get(key);
			LookUp.put(new Integer(key.intValue()), new Integer(value.intValue()));
		}
	}
	
	public void addElement(SqlCommand command){
		super.addElement(command);
	}
	
	/**
	 * Appends copies of another set's commands and records where they start. For example, with 3
	 * commands already here, merging a set of 2 stores 0→3. Merging a further set of 4 then stores
	 * 1→5.
	 */
	public void addElementsFrom(SqlCommandSet othercommandset)
	{
		int n = othercommandset.size();
		for(int i = 0 ; i < n ; i++) {
			SqlCommand orig = othercommandset.getElementAt(i);
			SqlCommand clone = null;
			// The entry is made only when a first command exists, so an empty set gets no entry
			// and does not use up an added index.
			if(i==0)
			{
				int addedindex = LookUp.size();
				int realindex = size();
				LookUp.put(new Integer(addedindex), new Integer(realindex));
			}
					
			if(orig instanceof SqlInsertSignedByServer)
				clone = new SqlInsertSignedByServer((SqlInsertSignedByServer) orig);
			else if(orig instanceof SqlInsert)
				clone = new SqlInsert((SqlInsert) orig);
			else if(orig instanceof SqlUpdateSignedByServer)
				clone = new SqlUpdateSignedByServer((SqlUpdateSignedByServer) orig);
			else if(orig instanceof SqlUpdate)
				clone = new SqlUpdate((SqlUpdate) orig);
			else if(orig instanceof SqlDelete)
				clone = new SqlDelete((SqlDelete) orig);
			else if(orig instanceof SqlSelect)
				clone = new SqlSelect((SqlSelect) orig);
			else if(orig instanceof SqlBuLo)
				clone = new SqlBuLo((SqlBuLo) orig);
			
			addElement(clone);			
		} // end for
	} // end addElementsFrom method
	
	/**
	 * Throws SqlException when no set was merged under that number. The message notes when
	 * addElementsFrom has not been used at all.
	 */
	public int realIndexOf(int addedindex) throws SqlException {
		Integer realindex = (Integer) LookUp.get(new Integer(addedindex));
		if(realindex == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("Not found realindex for addedindex: ");
			sb.append(addedindex);
			
			if(LookUp.size() == 0)
				sb.append(", addElementsFrom(SqlCommandSet othercommandset) had never been called.");				
			throw new SqlException(new SqlError("realIndexOf", sb.toString()), null);
		}
		return realindex.intValue();
	}
	
	public SqlCommand getElementAt(int index){
		return (SqlCommand) elementAt(index);
	}
	
	
	/**
	 * An empty set counts as all-select and returns true.
	 */
	public boolean isAllSelect()
	{
		boolean retval = true;
		
		int n = size();
		for(int i = 0 ; i < n ; i++) {
			SqlCommand command = getElementAt(i);
			if(! (command instanceof SqlSelect)) {
				retval = false;
				break;
			}
		}
		
		return retval;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("{SqlCommandSet: ");
		
		int n = size();
		for(int i = 0 ; i < n ; i++) {
			SqlCommand command = getElementAt(i);
			sb.append(command.toString());
			if(i < n-1)
				sb.append(",");
		}
		
		sb.append("}");
		
		return sb.toString();		
	}


}
