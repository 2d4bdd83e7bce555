/*
 * Describes one report column: its header, SQL expression, layout strings, totalling options,
 * colours, suffix, font and an optional permission. updateData turns text settings into these
 * fields, applying defaults for width and format and converting the total and sub-total settings
 * into flags and a level. The copy constructor starts from a -1 column and then overwrites every
 * field, building a new header and, when present, a new permission. getPermissions wraps the
 * single permission, if any, in a Permissions collection, which ReportModel.considerPermissions
 * checks against a user's permissions.
 */
package telvilia.report;

import java.io.Serializable;

import telvilia.ext.DefaultEmptyModel;
import telvilia.sql.Permission;
import telvilia.sql.Permissions;
import telvilia.util.UTIL_;

public class ReportColumnModel extends DefaultEmptyModel implements Serializable 
{

	// -------------------- DATA --------------------
	public ColumnHeaderModel	Header;
	public int				Index;	// index is used as the ID
	public String 					SQL;
	public String					Width;
	public String					Justify;
	public String					Format;
	public boolean					IsTotal;
	public boolean					IsAvg;	
	/**
	 * Zero means the column takes part in no sub-total. ReportModel.subLevelIndexesInMap only
	 * collects columns whose level is above zero.
	 */
	public int						SubTotalLevel = 0;	
	public String					BgColorDef;
	public String					FgColorDef;
	public String					Suffix;
	public String					ColumnFontDef;		
	/**
	 * Null means the column has no permission rule, and ReportModel.considerPermissions keeps such
	 * a column whatever the user's permissions are.
	 */
	public Permission				ColumnPermission;		
	
	// -------------------- PUBLIC METHODS --------------------
	public ReportColumnModel( int index ) // the column with index -1 is a temporary column to be given an appropriate index when it will be added to the report model
	{
		this.Header = new ColumnHeaderModel();
		this.Index = index;	// index is used as the ID
		this.SQL = new String();
		this.Width = new String();
		this.Justify = new String();
		this.Format = new String();
		this.IsTotal = false;
		this.IsAvg = false;	
		this.SubTotalLevel = 0;	
		this.BgColorDef = null;
		this.FgColorDef = null;
		this.Suffix = new String();
		this.ColumnFontDef = null;	
		this.ColumnPermission = null;					
	}
	
	public ReportColumnModel( ReportColumnModel orig )
	{
		// Delegating to the -1 constructor initialises every field first, so when
		// orig.ColumnPermission is null the copy's permission also stays null.
		this(-1);
		this.Header = new ColumnHeaderModel( orig.Header );
		this.Index = orig.Index;	// index is used as the ID
		this.SQL = orig.SQL;
		this.Width = orig.Width;
		this.Justify = orig.Justify;
		this.Format = orig.Format;
		this.IsTotal = orig.IsTotal;
		this.IsAvg = orig.IsAvg;
		this.SubTotalLevel = orig.SubTotalLevel;		
		this.BgColorDef = orig.BgColorDef;
		this.FgColorDef = orig.FgColorDef;				
		this.Suffix = orig.Suffix;
		this.ColumnFontDef = orig.ColumnFontDef;			
		if ( orig.ColumnPermission != null )
		{
			this.ColumnPermission = new Permission( orig.ColumnPermission );
		}
	}
	
	public void updateData( String width, String justify, String format, String total, String sub, String bgcolor, String fgcolor, String suffix )
	{
		// An empty width becomes "auto" and an empty format becomes "String". Justify, colours and
		// suffix instead keep their previous values when given empty input.
		if ( UTIL_.Empty(width) )
			this.Width = "auto";
		else
			this.Width = width;			
		
		if ( !UTIL_.Empty(justify) )
			this.Justify = justify;
		
		if ( UTIL_.Empty(format) )
			this.Format = "String";
		else
			this.Format = format;
		
		// The total setting is matched ignoring case. YES sets only IsTotal, AVG sets only IsAvg,
		// NO or an empty value clears both, and any other text leaves both flags as they were.
		if ( UTIL_.Empty(total) )
		{
			this.IsTotal = false;
			this.IsAvg = false;
		}
		else
		{
			if ( total.equalsIgnoreCase("YES") )
			{
				this.IsTotal = true;
				this.IsAvg = false;	
			}
			else if ( total.equalsIgnoreCase("NO") )
			{
				this.IsTotal = false;
				this.IsAvg = false;							
			}
			else if ( total.equalsIgnoreCase("AVG") )
			{
				this.IsTotal = false;
				this.IsAvg = true;							
			}															
		}	
		
		if ( UTIL_.Empty(sub) )
		{
			this.SubTotalLevel = 0;	
		}
		else
		{
			// The level is reset before parsing, so text that is not an integer, such as "two",
			// leaves it at 0, while "2" gives level 2.
			this.SubTotalLevel = 0;
			try
			{
				int i = Integer.parseInt(sub);
				this.SubTotalLevel = i;	
			}
			catch (Exception e)
			{
			}
		}
		if ( !UTIL_.Empty(bgcolor) )
			this.BgColorDef = bgcolor;			
		if ( !UTIL_.Empty(fgcolor) )
			this.FgColorDef = fgcolor;		
		if ( !UTIL_.Empty(suffix) )
			this.Suffix = suffix;										
	}
	
	public void setFont( String fontname, String fontstyle, String fontsize )
	{
		StringBuffer sb = new StringBuffer();
		sb.append(fontname);
		sb.append(",");
		sb.append(fontstyle);
		sb.append(",");
		sb.append(fontsize);
		this.ColumnFontDef = sb.toString();		
	}
	
	public String getFontDef()
	{
		return this.ColumnFontDef;
	}
	
	/**
	 * Replaces any earlier permission; after this call hasPermission returns true.
	 */
	public void updateData( Permission permission )
	{
		this.ColumnPermission = new Permission( permission ); 
	}
	
	public boolean hasPermission()
	{
		return ( this.ColumnPermission != null );
	}

	/**
	 * Returns an empty collection when the column has no permission, never null.
	 */
	public Permissions getPermissions()
	{
		Permissions permissions = new Permissions();
		if ( this.hasPermission() )
		{
			permissions.addPermission( this.ColumnPermission );
		}
		return permissions;
	}		
	
	// -------------------- OVERRIDDEN METHODS --------------------	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");			
		sb.append(this.getClass().getName());
		sb.append(": ");		
		sb.append("Index=");
		sb.append(this.Index);
		sb.append(",");				
		sb.append("IsAvg=");
		sb.append(this.IsAvg);				
		sb.append(",");							
		sb.append("IsTotal=");
		sb.append(this.IsTotal);
		sb.append(",");				
		sb.append("SubTotalLevel=");
		sb.append( this.SubTotalLevel );		
		sb.append(",");				
		sb.append( this.Width );
		sb.append(",");								
		sb.append( this.Justify );
		sb.append(",");				
		sb.append( this.Format );
		sb.append(",");				
		sb.append("Header=");
		sb.append(this.Header);
		sb.append("Permission=");
		sb.append(this.ColumnPermission);						
		sb.append("}");
		return sb.toString();
	}	
	
}
