/*
 * Describes a SELECT over a column set and renders it as SQL text. The constructors take the
 * distinct flag from the column set's query model. likeSQL builds a fresh query model from that
 * same model, applies this command's distinct flag, and ANDs together one condition for each
 * column marked for the WHERE clause. MRW and TOUT are plain integer settings kept beside the
 * column set, and the static helpers convert the WHERE_ type codes to and from their names.
 */
package telvilia.sql;

import java.util.Enumeration;

import telvilia.util.UTIL_;

/**
 * This class represents a SQL SELECT command built from a set of columns.
 */

public class SqlSelect extends SqlAbstractCommand 
    {																			
	/**
	 * The WHERE_ codes run from 0 to 14 with no gaps, and WhereTypeFromString and
	 * WhereTypeToString use the constant names as the text form, so the two are inverse over that
	 * range.
	 */
	public static final int WHERE_ALL = 0;
	public static final int WHERE_STARTSWITH = 1;
	public static final int WHERE_NOTSTARTSWITH = 2;
	public static final int WHERE_CONTAINS = 3;
	public static final int WHERE_NOTCONTAINS = 4;
	public static final int WHERE_EQUALS = 5;
	public static final int WHERE_MAJOR_THAN = 6;			// >			
	public static final int WHERE_MAJOR_OR_EQ = 7;			// >=
	public static final int WHERE_MINOR_THAN = 8;			// <
	public static final int WHERE_MINOR_OR_EQ = 9;			// <=
	public static final int WHERE_LOGICAL_TRUE = 10;			// 1			
	public static final int WHERE_LOGICAL_FALSE = 11;			// 0
	public static final int WHERE_NOTEQUALS = 12;				// <>
	public static final int WHERE_ISNULL = 13;
	public static final int WHERE_ISNOTNULL = 14;
	
	/**
	 * MRW and TOUT start at 0 and here are only set, read, carried through copies and printed by
	 * toString.
	 */
	private int MRW;
	private int TOUT;
	private boolean IsDistinct;
	
    public SqlSelect( SqlColumnSet record )
    {
         	ColumnSet = new SqlColumnSet( record );
			MRW = 0;
			TOUT = 0;
			PurposeFlag = 0;
			IsDistinct = false;
			// The query model may be null, in which case the command stays non-distinct until
			// setDistinct is called.
			if( record.getQueryModel() != null )	// can be null !  
				{
				IsDistinct = record.getQueryModel().isDistinct();
				}
    }
    
    public SqlSelect( SqlSelect orig )
    {
    	this( orig.getColumnSet() );
		// These assignments run after this(...) has read the distinct flag from the query model,
		// so the original's values, including a flag changed by setDistinct, win over the model.
		MRW = orig.MRW;
		TOUT = orig.TOUT;
		PurposeFlag = orig.PurposeFlag;
		IsDistinct = orig.IsDistinct;
    }
    
    public boolean isUpdateType()
    {
    	return false;
    }

	public void setMRW( int mrow )
	{
		MRW = mrow;
	}

	/** Sets MRW from a string; a value that is not a number gives 0. */
	public void setMRW( String mrow )
	{
		// Integer.parseInt does not trim, so " 12" also gives 0, and a null string throws
		// NumberFormatException and gives 0 as well.
		int mr = 0;
		try{ mr = Integer.parseInt( mrow ); }
		catch( NumberFormatException nfe ){};
		MRW = mr;
	}

	public int getMRW()
	{
		return MRW;
	}

	public void setTOUT( int tout )
	{
		TOUT = tout;
	}

	/** Sets TOUT from a string; a value that is not a number gives 0. */
	public void setTOUT( String tout )
	{
		// Same rule as setMRW(String): null or "5s" sets TOUT to 0 rather than keeping its
		// previous value.
		int t = 0;
		try{ t = Integer.parseInt( tout ); }
		catch( NumberFormatException nfe ){};
		TOUT = t;
	}

	public int getTOUT()
	{
		return TOUT;
	}

	public void setDistinct( boolean isdistinct )
	{
		IsDistinct = isdistinct;
	}

	public boolean isDistinct()
	{
		return IsDistinct;
	}

	public static int WhereTypeFromString( String wheretypestring )
	{
		// Names match case-insensitively, so "where_equals" gives 5; an unknown name gives -1, and
		// a null argument throws NullPointerException.
		int retval = -1;
		if( wheretypestring.equalsIgnoreCase( "WHERE_ALL" ) )
			retval = WHERE_ALL;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_CONTAINS" ) )
			retval = WHERE_CONTAINS;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_EQUALS" ) )
			retval = WHERE_EQUALS;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_LOGICAL_FALSE" ) )
			retval = WHERE_LOGICAL_FALSE;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_LOGICAL_TRUE" ) )
			retval = WHERE_LOGICAL_TRUE;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_MAJOR_OR_EQ" ) )
			retval = WHERE_MAJOR_OR_EQ;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_MAJOR_THAN" ) )
			retval = WHERE_MAJOR_THAN;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_MINOR_OR_EQ" ) )
			retval = WHERE_MINOR_OR_EQ;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_MINOR_THAN" ) )
			retval = WHERE_MINOR_THAN;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_NOTCONTAINS" ) )
			retval = WHERE_NOTCONTAINS;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_NOTSTARTSWITH" ) )
			retval = WHERE_NOTSTARTSWITH;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_NOTEQUALS" ) )
			retval = WHERE_NOTEQUALS;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_STARTSWITH" ) )
			retval = WHERE_STARTSWITH;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_ISNULL" ) )
			retval = WHERE_ISNULL;
		else if( wheretypestring.equalsIgnoreCase( "WHERE_ISNOTNULL" ) )
			retval = WHERE_ISNOTNULL;
		return retval;
	}
	
	public static String WhereTypeToString( int type )
	{
		// Any code outside 0 to 14, such as the -1 from WhereTypeFromString, becomes "NOT_KNOWN",
		// which maps back to -1.
		if( type==WHERE_ALL )
			return "WHERE_ALL";
		else if( type==WHERE_STARTSWITH )
			return "WHERE_STARTSWITH";
		else if( type==WHERE_NOTSTARTSWITH )
			return "WHERE_NOTSTARTSWITH";
		else if( type==WHERE_CONTAINS )
			return "WHERE_CONTAINS";
		else if( type==WHERE_NOTCONTAINS )
			return "WHERE_NOTCONTAINS";
		else if( type==WHERE_EQUALS )
			return "WHERE_EQUALS";
		else if( type==WHERE_MAJOR_THAN )
			return "WHERE_MAJOR_THAN";
		else if( type==WHERE_MAJOR_OR_EQ )
			return "WHERE_MAJOR_OR_EQ";
		else if( type==WHERE_MINOR_THAN )
			return "WHERE_MINOR_THAN";
		else if( type==WHERE_MINOR_OR_EQ )
			return "WHERE_MINOR_OR_EQ";
		else if( type==WHERE_LOGICAL_TRUE )
			return "WHERE_LOGICAL_TRUE";
		else if( type==WHERE_LOGICAL_FALSE )
			return "WHERE_LOGICAL_FALSE";
		else if( type==WHERE_NOTEQUALS )
			return "WHERE_NOTEQUALS";
		else if( type==WHERE_ISNULL )
			return "WHERE_ISNULL";
		else if( type==WHERE_ISNOTNULL )
			return "WHERE_ISNOTNULL";
		else 
			return "NOT_KNOWN";
	}

	public String toString()
		{
		StringBuffer retval = new StringBuffer();
		retval.append("{SqlSelect: ColumnSet=");
		retval.append(ColumnSet);
		retval.append(UTIL_.CRLF);
		retval.append("MRW=");
		retval.append(MRW);
		retval.append(",TOUT=");
		retval.append(TOUT);
		retval.append("}");
		return retval.toString();
		}
		
	
	public String likeSQL()
		{
		SqlColumnSet record = getColumnSet();
		SqlQueryModel query = new SqlQueryModel( record.getQueryModel() ); 
		if( query==null || query.isEmpty() )
			{	
			return "";
			}
		// The distinct flag comes from this command, so setDistinct overrides whatever the model
		// said.
		query.setDistinct( isDistinct() );
		StringBuffer x2 = new StringBuffer();
		boolean atleastone = false;
		Enumeration enu = record.elements();
        while( enu.hasMoreElements() )
			{
                SqlColumn column = (SqlColumn)(enu.nextElement());
				
				// CLOB and BLOB columns never produce a condition, even when ForWhere is set.
				if( SqlTypeTranslator.IsOdbcLOB(column) ) continue;
				
				if( column.ForWhere==false ) continue;
			
				String x ="";
				try
					{
					// Condition text is produced per column for the query's server type; an empty
					// result adds nothing below.
					x = SqlUtils.CreateStWhereStringByType( column, query.getServerType() );
					}
				catch( Exception x1 ){ x = ""+x1; }
				if( !UTIL_.Empty(x) )
					{
					x2.append( x );
					x2.append( " AND " );
					atleastone = true;
					}
				}
		// With conditions "A=1" and "B=2" the buffer holds "A=1 AND B=2 AND ", and cutting 5
		// characters, the length of " AND ", leaves "A=1 AND B=2". The guard keeps setLength from
		// going negative when no column contributed.
		if( atleastone )
			{
			// drop the trailing " AND "
			x2.setLength( x2.length()-5 );
			query.addWhereClause( x2.toString() );
			}
		
		// When no column contributes, the query's own SQL is returned with no clause added.
		return query.likeSQL();
		}

    }
