/*
 * Holds one uniqueness rule as a When string, a list of UniqInfoItem fields and a WHERE clause,
 * and can be copied with its item list rebuilt.
 */
package telvilia.sql;

import java.io.Serializable;
import java.util.Vector;

/**
 * Holds a uniqueness rule: when it applies, its items and an optional WHERE clause.
 */

public class UniqInfo implements Serializable
					  
    {
	public String When = new String();
	public Vector Items = new Vector();
	public String WhereClause = new String();
	
	public UniqInfo()
		{
		}
		
	UniqInfo( UniqInfo orig )
		{
		this();
		When = orig.When;
		int n = orig.Items.size();
		for( int i=0; i<n; i++ )
			{
			// Each item is rebuilt with UniqInfoItem's copy constructor, so the copy's list and
			// items are separate objects from the original's; every element must be a UniqInfoItem
			// or the cast fails.
			UniqInfoItem olditem = (UniqInfoItem)(orig.Items.elementAt(i));
			UniqInfoItem newitem = new UniqInfoItem( olditem );
			Items.addElement( newitem );
			}
		WhereClause = orig.WhereClause;
		}
		
	public String toString()
		{
		StringBuffer retval = new StringBuffer();
		retval.append( "{UniqInfo: When=");
		retval.append( When );
		retval.append( ",Items=");
		retval.append( Items );
		retval.append("}");
		return retval.toString();
		};

	}
