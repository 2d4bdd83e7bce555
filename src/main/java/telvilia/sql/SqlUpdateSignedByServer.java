/*
 * Builds a signed UPDATE whose column set must come from one table and include that table's
 * identity column; the checking constructor throws SqlException otherwise. It adds to SqlUpdate a
 * signing level, starting at 2, and a time-stamping flag, and the copy constructor carries both
 * across.
 */
package telvilia.sql;

import java.util.Enumeration;

/**
 * This class represents SQL UPDATE SIGNED BY SERVER command. The column set must come
 * from a single table and contain its IDENTITY column.
 */

public class SqlUpdateSignedByServer extends SqlUpdate implements SqlCommandSignedByServer
	{
	
	private int SigningLevel;
	private boolean TimeStampingEnabled;
	
    public SqlUpdateSignedByServer( SqlColumnSet record ) throws SqlException
    {
    	super( record );
		SigningLevel = 2;
		TimeStampingEnabled = false;
		
		StringBuffer sb = new StringBuffer();
		String tablename = "";
		
		// check: the column set must be from one table only, and..
		for( Enumeration enu = record.elements(); enu.hasMoreElements(); )
			{
			  SqlColumn column = (SqlColumn)(enu.nextElement());
			  if( tablename.length()==0 )
				tablename = column.TableName;
			  if( !column.TableName.equals( tablename ) )
				{
				  sb.setLength(0);
				  sb.append("More than one table included in SqlInsertSignedByServer: ");
				  sb.append( tablename );
				  sb.append( "," );
				  sb.append( column.TableName );
				  sb.append( " !" );
				  throw new SqlException( new SqlError("createInsertSignedByServer",sb.toString()), null );
				}
			}
		// check: the column set must contain the IDENTITY column
		if( tablename.length()>0 && record.getIdentityColumn()==null )
			{
			  sb.setLength(0);
			  sb.append( tablename );
			  sb.append( " table does not have IDENTITY column");
			  throw new SqlException( new SqlError("createInsertSignedByServer",sb.toString()), null );
			}
		// check: empty table name
		if( tablename.length()==0 )
			{
			  sb.setLength(0);
			  sb.append("No column included in SqlInsertSignedByServer");
			  throw new SqlException( new SqlError("createInsertSignedByServer",sb.toString()), null );
			}
    }
	
	public SqlUpdateSignedByServer( SqlUpdateSignedByServer orig )
		{
		// Goes through SqlUpdate's copy constructor, so the table and identity checks do not run
		// again and no SqlException is declared.
		super( orig );
		setSigningLevel( orig.getSigningLevel() );
		setTimeStampingEnabled( orig.isTimeStampingEnabled() );
		}
		
	public void setSigningLevel( int signingtype )
	{
		SigningLevel = signingtype;
	}
	public int getSigningLevel()
	{
		return SigningLevel;
	}
	
	public boolean isTimeStampingEnabled()
	{
		return TimeStampingEnabled;	
	}
	
	public void setTimeStampingEnabled( boolean enabled )
	{
		TimeStampingEnabled = enabled;	
	}
	
	public String toString()
	{
	StringBuffer sb = new StringBuffer();
	sb.append("{SqlUpdateSignedByServer: ");
	sb.append("ColumnSet=");
	sb.append( ColumnSet );
	sb.append( "\n" );
	sb.append("SigningLevel=");
	sb.append(getSigningLevel());
	sb.append(", TimeStampingEnabled=" + isTimeStampingEnabled());
	sb.append("}");
	return sb.toString();
	}
	}
