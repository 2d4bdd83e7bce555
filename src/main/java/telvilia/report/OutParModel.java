/*
 * Holds three strings for one output parameter, RefSqlName, RefSqlType and RefSqlConv, each
 * starting empty. The copy constructor copies all three, and toString prints them with labels.
 */
package telvilia.report;

import java.io.Serializable;

import telvilia.util.UTIL_;

public class OutParModel implements Serializable {

	// -------------------- DATA --------------------
	public String	RefSqlName = new String();
	public String	RefSqlType = new String();		
	public String	RefSqlConv = new String();			
	
	// -------------------- PUBLIC METHODS --------------------
	
	public OutParModel()
	{
		
	}
	
	public OutParModel( OutParModel orig )
	{
		this();
		this.RefSqlName = orig.RefSqlName;
		this.RefSqlType = orig.RefSqlType;			
		this.RefSqlConv = orig.RefSqlConv;		
	}
	
	/**
	 * Each argument is applied on its own, so a caller can change only the type by passing empty
	 * values for the other two. An empty argument never clears a field, so this call cannot reset
	 * a field once it is set.
	 */
	public void updateData( String refsqlname, String refsqltype, String refsqlconv )
	{
		if ( !UTIL_.Empty(refsqlname) )
			this.RefSqlName = refsqlname;
		if ( !UTIL_.Empty(refsqltype) )
			this.RefSqlType = refsqltype;	
		if ( !UTIL_.Empty(refsqlconv) )
			this.RefSqlConv = refsqlconv;			
	}
	
	// -------------------- OVERRIDDEN METHODS --------------------	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");			
		sb.append(this.getClass().getName());
		sb.append(": ");		
		sb.append("RefSqlName=");
		sb.append( this.RefSqlName );
		sb.append(",");				
		sb.append("RefSqlType=");				
		sb.append( this.RefSqlType );
		sb.append(",");				
		sb.append("RefSqlConv=");				
		sb.append( this.RefSqlConv );				
		sb.append("}");
		return sb.toString();
	}
		
}
