/*
 * Abstract base for report headers that holds a title and a font definition. The copy constructor
 * copies both fields. setTitle ignores empty input, and setFont packs three font parts into one
 * comma-joined string that getFontDef returns and toString prints.
 */
package telvilia.report;

import java.io.Serializable;

import telvilia.util.UTIL_;

public abstract class HeaderModel implements Header, Serializable {

	// -------------------- protected DATA --------------------
	protected String	HeaderTitle = new String();
	/**
	 * Stays null until setFont is called, so getFontDef and toString can yield null.
	 */
	protected String	HeaderFontDef = null;	
	// -------------------- PUBLIC METHODS --------------------
	
	public HeaderModel()
	{
		
	}
	
	public HeaderModel( HeaderModel orig )
	{
		this();
		this.HeaderTitle = orig.HeaderTitle;
		this.HeaderFontDef = orig.HeaderFontDef;
	}
	
	public void setTitle( String newtitle )
	{
		// A title that UTIL_.Empty reports as empty is ignored, so the previous title stays.
		if ( !UTIL_.Empty(newtitle) )
			this.HeaderTitle = newtitle;
	}
	
	public String getTitle()
	{
		return this.HeaderTitle;
	}
	
	/**
	 * Example: setFont("Arial", "bold", "12") stores "Arial,bold,12". No part is checked, so a
	 * null part is appended as the text null.
	 */
	public void setFont( String fontname, String fontstyle, String fontsize )
	{
		StringBuffer sb = new StringBuffer();
		sb.append(fontname);
		sb.append(",");
		sb.append(fontstyle);
		sb.append(",");
		sb.append(fontsize);
		this.HeaderFontDef = sb.toString();		
	}
	
	public String getFontDef()
	{
		return this.HeaderFontDef;
	}	
	
	// -------------------- OVERRIDDEN METHODS --------------------	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");			
		sb.append(this.getClass().getName());
		sb.append(": ");
		sb.append( this.HeaderTitle );
		sb.append(",");						
		sb.append( this.HeaderFontDef );				
		sb.append("}");
		return sb.toString();
	}
		
}
