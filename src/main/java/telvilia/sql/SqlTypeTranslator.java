/*
 * Maps between type systems: JDBC type codes to Java class names, loose type names to JDBC codes,
 * and JDBC codes to groups such as date-time, text, LOB, string and numeric. Every method is
 * static and keeps no state. Each group test has an int form and a SqlColumn form that reads the
 * column's ColumnType, and SqlSelect.likeSQL relies on IsOdbcLOB to leave CLOB and BLOB columns
 * out of WHERE clauses.
 */
package telvilia.sql;

import java.sql.Types;

/**
 *	Provides the means to translate from one data type system to another.
 *	For example from JDBC data types to Java data types.
 *	Or to do the opposite - from Java to JDBC
 *
 */
public class SqlTypeTranslator
    {	
	public SqlTypeTranslator()
		{
		}
	     
     /** Translates an SQL data type to a JAVA data type. Specifically from JDBC to Java.
      *  @param type the SQL data type (as an int - see java.sql.Types)
      *  @return a JAVA data type (as a String fully qualified), empty if not supported.
      */
     public static String SqlToJava( int type )
        {
        // Starts empty, so any code not matched below gives an empty name, as do TIME, the binary
        // types, OTHER, DISTINCT, STRUCT and REF. Widths are not kept exactly: TINYINT and
        // SMALLINT both give Integer, and FLOAT gives Double just like DOUBLE.
        String classname = new String();
        if( type == Types.BIT ) classname =  "java.lang.Boolean";
        else
        if( type == Types.TINYINT ) classname =  "java.lang.Integer";
        else
        if( type == Types.SMALLINT ) classname =  "java.lang.Integer";
        else
        if( type == Types.INTEGER ) classname =  "java.lang.Integer";

        else
        if( type == Types.BIGINT ) classname = "java.lang.Long";
        else
        if( type == Types.REAL ) classname = "java.lang.Float";
        else
        if( type == Types.FLOAT ) classname = "java.lang.Double";
        else
        if( type == Types.DOUBLE ) classname = "java.lang.Double";
        else
        if( type == Types.NUMERIC ) classname = "java.math.BigDecimal";
        else
        if( type == Types.DECIMAL ) classname = "java.math.BigDecimal";
        else

        if( type == Types.CHAR ) classname = "java.lang.String";
        else
        if( type == Types.VARCHAR ) classname = "java.lang.String";
        else
        if( type == Types.LONGVARCHAR ) classname = "java.lang.String";
        else

        if( type == Types.DATE ) classname = "java.util.Date";      
        else
        if( type == Types.TIME ) classname = "";
        else
        if( type == Types.TIMESTAMP ) classname = "java.sql.Timestamp";
              
         else
        if( type == Types.BINARY ) classname = "";
        else
        if( type == Types.VARBINARY ) classname = "";
        else
        if( type == Types.LONGVARBINARY ) classname = "";
        else
        if( type == Types.OTHER ) classname = "";
        else
        if( type == Types.JAVA_OBJECT ) classname = "java.lang.Object";
        else
        if( type == Types.DISTINCT ) classname = "";
        else
        if( type == Types.STRUCT ) classname = "";
        else
        if( type == Types.STRUCT ) classname = "";
        else
        if( type == Types.BLOB ) classname = "telvilia.sql.BlobData";
        else
        if( type == Types.CLOB ) classname = "java.lang.String";
        else
        if( type == Types.REF ) classname = "";	 // 2.0 API
        return classname;
        }

    /** Translates a type name to JDBC type.
	 *  @param typename a type like "integer"
     *  @return the same type in JDBC equivalent (such as Types.INTEGER), Types.CHAR if unknown
     */
	public static int TypenameToType( String typename )
		{
		// Unknown names fall back to CHAR, so "integer" gives Types.INTEGER but "int" gives
		// Types.CHAR. Matching ignores case, and a null name throws NullPointerException.
		int retval = Types.CHAR;
		if( typename.equalsIgnoreCase("char") )
            {
			retval = Types.CHAR;
            }
		else if( typename.equalsIgnoreCase("integer") )
			retval = Types.INTEGER;
		else if( typename.equalsIgnoreCase("bigint") )
			retval = Types.BIGINT;
		else if( typename.equalsIgnoreCase("float") )
			retval = Types.FLOAT;
		else if( typename.equalsIgnoreCase("decimal") )
			retval = Types.DECIMAL;

		else if( typename.equalsIgnoreCase("varchar") )
			retval = Types.VARCHAR;
		else if( typename.equalsIgnoreCase("date") )
			retval = Types.DATE;
		else if( typename.equalsIgnoreCase("datetime") )
			retval = Types.TIMESTAMP;

		else if( typename.equalsIgnoreCase("text") )
			retval = Types.LONGVARCHAR;
		else if( typename.equalsIgnoreCase("text - CLOB") )
			retval = Types.CLOB;
		else if( typename.equalsIgnoreCase("BLOB") )
			retval = Types.BLOB;
        
        // These two are not SQL types, they're local
        else if( typename.equalsIgnoreCase("logical") )
            retval = Types.CHAR;
        else if( typename.equalsIgnoreCase("object") )
            retval = Types.JAVA_OBJECT;
        
		// "logical" also yields CHAR, so the result alone cannot tell a logical type from a char
		// type; IsLogical checks the name itself instead.
		return retval;
		}
		
	/* IsOdbc... */		
	
	public static boolean IsOdbcDateTime( int type )
		{
		// TIME counts as date-time here but is neither a long date (TIMESTAMP only) nor a short
		// date (DATE only).
		boolean retval = false;
		if( type==Types.DATE )
			retval = true;
		else if( type==Types.TIME )
			retval = true;
		else if( type==Types.TIMESTAMP )
			retval = true;
		return retval;
		}
		
	public static boolean IsOdbcDateTime( SqlColumn column )
		{
		return IsOdbcDateTime( column.ColumnType );
		}
		
	public static boolean IsOdbcLongDate( int type )
		{
		boolean retval = false;
		if( type==Types.TIMESTAMP )
			retval = true;
		return retval;
		}
		
	public static boolean IsOdbcLongDate( SqlColumn column )
		{
		return IsOdbcLongDate( column.ColumnType );
		}
	
	public static boolean IsOdbcShortDate( int type )
		{
		boolean retval = false;
		if( type==Types.DATE )
			retval = true;
		return retval;
		}
		
	public static boolean IsOdbcShortDate( SqlColumn column )
		{
		return IsOdbcShortDate( column.ColumnType );
		}
	
	public static boolean IsOdbcText( int type )
		{
		// A CLOB is at once text, string, CLOB and LOB, so these groups overlap and the order of
		// tests decides which branch a CLOB column takes.
		boolean retval = false;
		if( type==Types.LONGVARCHAR )
			retval = true;
		else if( type==Types.CLOB )
			retval = true;
		return retval;
		}
		
	public static boolean IsOdbcText( SqlColumn column )
		{
		return IsOdbcText( column.ColumnType );
		}

	public static boolean IsOdbcCLOB( int type )
		{
		boolean retval = false;
		if( type==Types.CLOB )
			retval = true;
		return retval;
		}
		
	public static boolean IsOdbcCLOB( SqlColumn column )
		{
		return IsOdbcCLOB( column.ColumnType );
		}

	public static boolean IsOdbcBLOB( int type )
		{
		boolean retval = false;
		if( type==Types.BLOB )
			retval = true;
		return retval;
		}
		
	public static boolean IsOdbcBLOB( SqlColumn column )
		{
		return IsOdbcBLOB( column.ColumnType );
		}

	public static boolean IsOdbcLOB( int type )
		{
		boolean retval = false;
		// True for CLOB or BLOB only; LONGVARCHAR text is not a LOB.
		if( IsOdbcCLOB(type) || IsOdbcBLOB(type) )
			retval = true;
		return retval;
		}
		
	public static boolean IsOdbcLOB( SqlColumn column )
		{
		return IsOdbcLOB( column.ColumnType );
		}
	
	public static boolean IsOdbcString( int type )
		{
		boolean retval = false;
		// LONGVARCHAR and CLOB count as strings as well as text.
		if( type==Types.CHAR )
			retval = true;
		else if( type==Types.VARCHAR )
			retval = true;
		else if( type==Types.LONGVARCHAR )
			retval = true;
		else if( type==Types.CLOB )
			retval = true;
		return retval;
		}
		
	public static boolean IsOdbcString( SqlColumn column )
		{
		return IsOdbcString( column.ColumnType );
		}
	
	public static boolean IsOdbcNumeric( int type )
		{
		boolean retval = false;
		// Covers nine integer and fractional codes; BIT is left out, so a BIT column is neither
		// numeric nor string.
		if( type==Types.TINYINT )
			retval = true;
		else if( type==Types.SMALLINT )
			retval = true;
		else if( type==Types.INTEGER )
			retval = true;
		else if( type==Types.BIGINT )
			retval = true;
		else if( type==Types.FLOAT )
			retval = true;
		else if( type==Types.REAL )
			retval = true;
		else if( type==Types.DOUBLE )
			retval = true;
		else if( type==Types.NUMERIC )
			retval = true;
		else if( type==Types.DECIMAL )
			retval = true;
		return retval;
		}
	
	public static boolean IsOdbcNumeric( SqlColumn column )
		{
		return IsOdbcNumeric( column.ColumnType );
		}
	
	public static boolean IsLogical( DBField field )
		{
		// Compares with equals, so unlike TypenameToType the match is case-sensitive: "Logical"
		// maps to CHAR there but is not logical here. A null ColType throws NullPointerException.
		if( field.ColType.equals("logical") )
			return ( true );
		return ( false );
		}
    }
