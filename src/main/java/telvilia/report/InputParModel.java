/*
 * Holds one name and value pair for an input parameter, both starting as empty strings. The copy
 * constructor copies both, and updateData overwrites only the fields given non-empty arguments.
 */
package telvilia.report;

import java.io.Serializable;

import telvilia.util.UTIL_;

public class InputParModel implements Serializable {

	// -------------------- DATA --------------------
	public String	Name = new String();
	public String	Value = new String();	
	
	// -------------------- PUBLIC METHODS --------------------
	
	public InputParModel()
	{
		
	}
	
	public InputParModel( InputParModel orig )
	{
		this();
		this.Name = orig.Name;
		this.Value = orig.Value;
	}
	
	/**
	 * Each field is checked on its own. A call with a real name and a value that UTIL_.Empty
	 * reports empty sets Name and leaves Value as it was.
	 */
	public void updateData( String name, String value )
	{
		if ( !UTIL_.Empty(name) )
			this.Name = name;
		if ( !UTIL_.Empty(value) )
			this.Value = value;
	}
	
	// -------------------- OVERRIDDEN METHODS --------------------
		
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");			
		sb.append(this.getClass().getName());
		sb.append(": ");		
		sb.append("Name=");
		sb.append( this.Name );
		sb.append(",");				
		sb.append("Value=");				
		sb.append( this.Value );				
		sb.append("}");
		return sb.toString();
	}
		
}
