/*
 * Renders an UPDATE for one record and decides whether it is worth running. likeSQL takes the
 * table name from the first column and emits a SET assignment for each column that has raw SQL in
 * SQLforNewValue or else a change. It keys the WHERE on the identity column's old value.
 * checkReallyToDo applies stricter filters before reporting a change.
 */
package telvilia.sql;

import java.util.Enumeration;

import telvilia.util.UTIL_;

/**
 * This class represents a SQL UPDATE command for one record of a table. The record is represented
 * as a collection of columns with additional properties.
 */

public class SqlUpdate extends SqlAbstractCommand
	{
	
    public SqlUpdate( SqlColumnSet record )
    {
    	ColumnSet = new SqlColumnSet( record );
		PurposeFlag = 0;
    }
    
    public SqlUpdate( SqlUpdate orig )
    {
    this( orig.getColumnSet() );
	PurposeFlag = orig.PurposeFlag;
    }
	
	public String toString()
		{
		return "{SqlUpdate}";
		}
		
	public String likeSQL()
		{
		StringBuffer retval = new StringBuffer();
		retval.append("UPDATE ");
		int i = 0;
		// j counts the assignments written so far, so that a comma goes before each one but the
		// first; i only marks the first column.
		int j = 0;	// counter of really changed columns
		
        for( Enumeration enu = ColumnSet.elements(); enu.hasMoreElements(); )
			{
				SqlColumn column = (SqlColumn)(enu.nextElement());
				if( i==0 )	// first column of the record
					{
					retval.append( column.TableName );	// only once
					retval.append(" SET ");
					};
				// A non-empty SQLforNewValue wins and is written as is, even for an unchanged
				// column; otherwise NewStringValue is written only for a changed column.
				if( !UTIL_.Empty(column.SQLforNewValue) )
					{
					if( j>0 ) retval.append(",");
					retval.append(UTIL_.CRLF);
					retval.append(column.getFQName());
					retval.append("=");
					retval.append( column.SQLforNewValue );
					j++;
					}
				else if( column.isChanged() )
					{
					if( j>0 ) retval.append(",");
					retval.append(UTIL_.CRLF);
					retval.append(column.getFQName());
					retval.append("=");
					retval.append( column.NewStringValue );
					j++;
					};
				i++;
			};
		retval.append(UTIL_.CRLF);
		retval.append("WHERE ");
		if( ColumnSet.getIdentityColumn()==null )
			{
			retval.append( "..." );
			;}
		else
			{
			SqlColumn identity = ColumnSet.getIdentityColumn();
			retval.append( identity.getFQName());
			retval.append( "=" );
			retval.append( identity.OldValue );
			};
		return retval.toString();
		}
		
	public boolean checkReallyToDo()
		{
		// Tests run in order for each column, and the first hit ends the loop: raw SQL, then the
		// "SYNC: not read only" marker, then a change in a column that is not read-only and is not
		// DateFirstApp or DateLastMod in any case. likeSQL applies none of these last filters.
		boolean changed = false;
			
		for( Enumeration enu = ColumnSet.elements(); enu.hasMoreElements(); )
			{
			SqlColumn column = (SqlColumn)(enu.nextElement());
			if( !UTIL_.Empty(column.SQLforNewValue) )
				{
				changed = true; break;
				}
			else if( "SYNC: not read only".equals(column.ActuateString) )
				{
				changed = true; break;
				}
			else if( !column.IsReadOnly && !column.ColumnName.equalsIgnoreCase("DateFirstApp")
					 && !column.ColumnName.equalsIgnoreCase("DateLastMod")
					)
				{
				if( column.isChanged() )
					{
					changed = true; break;
					}
				}
			}
		return changed;
		}
	
	}
