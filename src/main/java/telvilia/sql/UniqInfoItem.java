package telvilia.sql;

import java.io.Serializable;

import telvilia.util.UTIL_;

/**
 * One item of a UniqInfo: a field, optionally qualified by its table name.
 */

public class UniqInfoItem implements Serializable
					  
    {
	public String TableName = new String();
	public String FieldName = new String();
	
	public UniqInfoItem()
		{
		}
	
	UniqInfoItem( UniqInfoItem orig )
		{
		this();
		TableName = orig.TableName;
		FieldName = orig.FieldName;
		}
		
	/** Returns TableName.FieldName, or only FieldName when no table name is set. */
	public String getFQName()
		{
		if( !UTIL_.Empty(TableName) )
			return ( TableName + "." + FieldName );
		else
			return ( FieldName );
		}
	
	public String toString()
		{
		StringBuffer retval = new StringBuffer();
		retval.append( "{UniqInfoItem: TableName=");
		retval.append( TableName );
		retval.append( ",FieldName=");
		retval.append( FieldName );
		retval.append("}");
		return retval.toString();
		};

	}
