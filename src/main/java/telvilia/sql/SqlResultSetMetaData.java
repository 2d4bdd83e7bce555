/*
 * Takes a snapshot of a JDBC ResultSetMetaData when the object is built and keeps it in per-column
 * arrays, so the metadata can be read after the source is gone and can be serialized. The first
 * constructor reads each property of each column in its own try block. When the driver throws any
 * Exception or Error, the default value stays and the getter name and error text are recorded in
 * NotSupportedFunctions. The copy constructor duplicates another snapshot. The ResultSetMetaData
 * getters then answer from the arrays, turning the 1-based JDBC column number into a 0-based
 * index.
 */
package telvilia.sql;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SqlResultSetMetaData implements java.sql.ResultSetMetaData, Serializable
{
	// Not-supported getter functions are stored here
	private Hashtable NotSupportedFunctions;

	/**
	 * Every per-column array below has this length, and index i holds column i+1.
	 */
	private int ColumnCount ;
	private String CatalogNames [] ;
	private String ClassNames [] ;
	private int DisplaySizes [] ;
	private String Labels [] ;
	private String Names [] ;
	private int Types [] ;
	private String TypeNames [] ;
	private int Precisions [] ;
	private int Scales [] ;
	private String SchemaNames [] ;
	private String TableNames [] ;
	private boolean IsAutoIncrements [] ;
	private boolean IsCaseSensitives [] ;
	private boolean IsCurrencies [] ;
	private boolean IsDefinitelyWritables [] ;
	private int IsNullables [] ;
	private boolean IsReadOnlies [] ;
	private boolean IsSearchables [] ;
	private boolean IsSigneds [] ;
	private boolean IsWritables [] ;

	/**
	 * Only ResultSetMetaData.getColumnCount can make construction fail. Every other getter's
	 * failure is absorbed per column. servertype decides whether the three writability flags are
	 * asked of the driver at all.
	 */
	public SqlResultSetMetaData (ResultSetMetaData rsmd, int servertype) throws SQLException
	{
		NotSupportedFunctions = new Hashtable () ;
    ColumnCount = rsmd.getColumnCount() ;
		CatalogNames = new String [ColumnCount] ;
		ClassNames = new String [ColumnCount] ;
		DisplaySizes = new int [ColumnCount] ;
		Labels = new String [ColumnCount] ;
		Names = new String [ColumnCount] ;
		Types = new int [ColumnCount] ;
		TypeNames = new String [ColumnCount] ;
		Precisions = new int [ColumnCount] ;
		Scales = new int [ColumnCount] ;
		SchemaNames = new String [ColumnCount] ;
		TableNames = new String [ColumnCount] ;
		IsAutoIncrements = new boolean [ColumnCount] ;
		IsCaseSensitives = new boolean [ColumnCount] ;
		IsCurrencies = new boolean [ColumnCount] ;
		IsDefinitelyWritables = new boolean [ColumnCount] ;
		IsNullables = new int [ColumnCount] ;
		IsReadOnlies = new boolean [ColumnCount] ;
		IsSearchables = new boolean [ColumnCount] ;
		IsSigneds = new boolean [ColumnCount] ;
		IsWritables = new boolean [ColumnCount] ;

		// Set to the name of the getter being tried just before each call, so the shared catch
		// blocks can record which call failed.
		String s = new String () ;
		for (int i=0;i<ColumnCount;i++)
		{
			// Defaults are filled in before any driver call so a failing getter leaves a defined
			// value: empty strings, -1 for numbers, columnNullableUnknown, and true for
			// definitely-writable, searchable and writable.
			CatalogNames [i] = new String () ;
			ClassNames [i] = new String () ;
			DisplaySizes [i] = -1 ;
			Labels [i] = new String () ;
			Names [i] = new String () ;
			Types [i] = -1 ;
			TypeNames [i] = new String () ;
			Precisions [i] = -1 ;
			Scales [i] = -1 ;
			SchemaNames [i] = new String () ;
			TableNames [i] = new String () ;
			IsAutoIncrements [i] = false ;
			IsCaseSensitives [i] = false ;
			IsCurrencies [i] = false ;
			IsDefinitelyWritables [i] = true ;
			IsNullables [i] = ResultSetMetaData.columnNullableUnknown ; 
			IsReadOnlies [i] = false ; 
			IsSearchables [i] = true ;
			IsSigneds [i] = false ;	
			IsWritables [i] = true ;
			
			try {
				s = "getCatalogName" ;
					// The driver is asked with i+1 because JDBC column numbers start at 1 while
					// the arrays start at 0.
					CatalogNames [i] = rsmd.getCatalogName (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}

			try {
				s = "getColumnClassName" ;
					ClassNames [i] = rsmd.getColumnClassName (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}
			
			try {
				s = "getColumnDisplaySize" ;
					DisplaySizes [i] = rsmd.getColumnDisplaySize (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}
			
			try {
				s = "getColumnLabel" ;
					Labels [i] = rsmd.getColumnLabel (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}
			
			try {
				s = "getColumnName" ;
					Names [i] = rsmd.getColumnName (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}
			
			try {
				s = "getColumnType" ;
					Types [i] = rsmd.getColumnType (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}
			
			try {
				s = "getColumnTypeName" ;
					TypeNames [i] = rsmd.getColumnTypeName (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}
			
			try {
				s = "getPrecision" ;
					Precisions [i] = rsmd.getPrecision (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}

			try {
				s = "getScale" ;
					Scales [i] = rsmd.getScale (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}

			try {
				s = "getSchemaName" ;
					SchemaNames [i] = rsmd.getSchemaName (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}

			try {
				s = "getTableName" ;
					TableNames [i] = rsmd.getTableName (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}

			try {
				s = "isAutoIncrement" ;
					IsAutoIncrements [i] = rsmd.isAutoIncrement (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}

			try {
				s = "isCaseSensitive" ;
					IsCaseSensitives [i] = rsmd.isCaseSensitive (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}

			try {
				s = "isCurrency" ;
					IsCurrencies [i] = rsmd.isCurrency (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}

			// Server types 3 and 4 keep the default writability flags
			try {
				s = "isDefinitelyWritable" ;
				// For DCT.DERBY or DCT.DB2 the driver is never asked and the defaults stay
				// (definitely writable true, read-only false, writable true). For other values the
				// driver's answer is used, then adjusted for auto-increment columns.
				if (servertype != DCT.DERBY && 
							servertype != DCT.DB2 )
				{
					IsDefinitelyWritables [i] = rsmd.isDefinitelyWritable (i+1) ; 
					// An auto-increment column is stored as not definitely writable whatever the
					// driver said. If isAutoIncrement throws here, the value already taken from
					// isDefinitelyWritable stays and the error is filed under
					// isDefinitelyWritable.
					if (rsmd.isAutoIncrement (i+1))
						IsDefinitelyWritables [i] = false ;
				}
					}
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}

			try {
				s = "isNullable" ;
					IsNullables [i] = rsmd.isNullable (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}

			try {
				s = "isReadOnly" ;
				if (servertype != DCT.DERBY && 
							servertype != DCT.DB2 )
				{
					IsReadOnlies [i] = rsmd.isReadOnly (i+1) ; 
					// Auto-increment columns are forced to read-only true. A failure of either
					// call is filed under isReadOnly, keeping whatever was assigned before it.
					if (rsmd.isAutoIncrement (i+1))
						IsReadOnlies [i] = true ;
				}
					}
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}

			try {
				s = "isSearchable" ;
					IsSearchables [i] = rsmd.isSearchable (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}

			try {
				s = "isSigned" ;
					IsSigneds [i] = rsmd.isSigned (i+1) ; }
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}

			try {
				s = "isWritable" ;
				if (servertype != DCT.DERBY && 
							servertype != DCT.DB2 )
					{
						IsWritables [i] = rsmd.isWritable (i+1) ; 
						// Auto-increment columns are forced to not writable, mirroring the
						// adjustments made to definitely-writable and read-only above.
						if (rsmd.isAutoIncrement (i+1))
							IsWritables [i] = false ;
					}
					}
			catch (Exception e) {NotSupportedFunctions.put (s, e.toString()) ;}
			catch (Error e) {NotSupportedFunctions.put (s, e.toString()) ;}
		}
	}

  /**
   * Builds a separate copy of another snapshot. The error map gets its own entries, and each
   * column value is copied element by element into new arrays. Changing the map returned by one
   * snapshot's getNotSupportedFunctions therefore does not affect the other.
   */
  public SqlResultSetMetaData (SqlResultSetMetaData srsmd)
  {
		NotSupportedFunctions = new Hashtable () ;

		// Insert not supported functions and error messages into table
		for (Enumeration enu=srsmd.NotSupportedFunctions.keys() ; enu.hasMoreElements() ;)
		{
			// The casts hold as long as only Strings go into the map, which is all the
			// constructors put there.
			String key = new String ((String)enu.nextElement()) ;
			String value = new String ((String)srsmd.NotSupportedFunctions.get(key)) ;
			NotSupportedFunctions.put (key, value) ;
		}

    ColumnCount = srsmd.getColumnCount() ;
		CatalogNames = new String [ColumnCount] ;
		ClassNames = new String [ColumnCount] ;
		DisplaySizes = new int [ColumnCount] ;
		Labels = new String [ColumnCount] ;
		Names = new String [ColumnCount] ;
		Types = new int [ColumnCount] ;
		TypeNames = new String [ColumnCount] ;
		Precisions = new int [ColumnCount] ;
		Scales = new int [ColumnCount] ;
		SchemaNames = new String [ColumnCount] ;
		TableNames = new String [ColumnCount] ;
		IsAutoIncrements = new boolean [ColumnCount] ;
		IsCaseSensitives = new boolean [ColumnCount] ;
		IsCurrencies = new boolean [ColumnCount] ;
		IsDefinitelyWritables = new boolean [ColumnCount] ;
		IsNullables = new int [ColumnCount] ;
		IsReadOnlies = new boolean [ColumnCount] ;
		IsSearchables = new boolean [ColumnCount] ;
		IsSigneds = new boolean [ColumnCount] ;
		IsWritables = new boolean [ColumnCount] ;

		for (int i=0;i<ColumnCount;i++)
		{
			// A driver getter may have returned null, and new String would throw
			// NullPointerException on it, so null is carried over as null.
			CatalogNames [i] = srsmd.CatalogNames[i] == null ? null : new String (srsmd.CatalogNames[i]) ;
			ClassNames [i] = srsmd.ClassNames[i] == null ? null : new String (srsmd.ClassNames[i]) ;
			DisplaySizes [i] = srsmd.DisplaySizes[i] ;
			Labels [i] = srsmd.Labels[i] == null ? null : new String (srsmd.Labels[i]) ;
			Names [i] = srsmd.Names[i] == null ? null : new String (srsmd.Names[i]) ;
			Types [i] = srsmd.Types[i] ;
			TypeNames [i] = srsmd.TypeNames[i] == null ? null : new String (srsmd.TypeNames[i]) ;
			Precisions [i] = srsmd.Precisions[i] ;
			Scales [i] = srsmd.Scales[i] ;
			SchemaNames [i] = srsmd.SchemaNames[i] == null ? null : new String (srsmd.SchemaNames[i]) ;
			TableNames [i] = srsmd.TableNames[i] == null ? null : new String (srsmd.TableNames[i]) ;
			IsAutoIncrements [i] = srsmd.IsAutoIncrements[i] ;
			IsCaseSensitives [i] = srsmd.IsCaseSensitives[i] ;
			IsCurrencies [i] = srsmd.IsCurrencies[i] ;
			IsDefinitelyWritables [i] = srsmd.IsDefinitelyWritables[i] ;
			IsNullables [i] = srsmd.IsNullables[i] ;
			IsReadOnlies [i] = srsmd.IsReadOnlies[i] ; 
			IsSearchables [i] = srsmd.IsSearchables[i] ;
			IsSigneds [i] = srsmd.IsSigneds[i] ;
			IsWritables [i] = srsmd.IsWritables[i] ;
		}
  }
	// Overrides =======================================================

	public String getCatalogName (int column) throws SQLException
	{
		// With three columns, column 3 reads index 2 and column 4 throws SQLException.
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			return CatalogNames [column-1] ;
	}

	public String getColumnClassName (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			return ClassNames  [column-1] ;
	}

	/**
	 * Unlike the column getters, this never throws, so callers can size loops from it without
	 * handling SQLException.
	 */
	public int getColumnCount()
	{
			return ColumnCount ;
	}

	public int getColumnDisplaySize (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			// -1 is the default kept when getColumnDisplaySize failed for this column.
			return DisplaySizes [column-1] ;
	}

	public String getColumnLabel (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			return Labels [column-1] ;
	}

	public String getColumnName (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			return Names [column-1] ;
	}

	public int getColumnType (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			// Holds the driver's java.sql.Types code, or -1 if getColumnType failed while the
			// snapshot was built.
			return Types [column-1] ;
	}

	public String getColumnTypeName (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			return TypeNames [column-1] ;
	}

	public int getPrecision (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			// -1 here means getPrecision failed, unless the driver itself reported -1.
			return Precisions [column-1] ;
	}

	public int getScale (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			return Scales [column-1] ;
	}

	public String getSchemaName (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			return SchemaNames [column-1] ;
	}

	public String getTableName (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			return TableNames [column-1] ;
	}

	public boolean isAutoIncrement (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			return IsAutoIncrements [column-1] ;
	}

	public boolean isCaseSensitive (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			return IsCaseSensitives [column-1] ;
	}

	public boolean isCurrency (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			return IsCurrencies [column-1] ;
	}

	public boolean isDefinitelyWritable (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			// For DCT.DERBY and DCT.DB2 this is always the default true. Otherwise it is false for
			// any column the driver reported as auto-increment.
			return IsDefinitelyWritables [column-1] ;
	}

	public int isNullable (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			// One of the ResultSetMetaData nullability constants. columnNullableUnknown is also
			// what remains when isNullable failed.
			return IsNullables [column-1] ;
	}

	public boolean isReadOnly (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			// For DCT.DERBY and DCT.DB2 this is always false. Otherwise it is true for any
			// auto-increment column.
			return IsReadOnlies [column-1] ;
	}

	public boolean isSearchable (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			return IsSearchables [column-1] ;
	}

	public boolean isSigned (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			return IsSigneds [column-1] ;
	}

	public boolean isWritable (int column) throws SQLException
	{
		if (column > ColumnCount) throw new SQLException ("No such column: "+column) ;
			// Follows the same server-type and auto-increment rules as isDefinitelyWritable.
			return IsWritables [column-1] ;
	}


////////////////////////////////////////////////////////////////////////////////

	public Hashtable getNotSupportedFunctions()
	{
		// Returns the live map rather than a copy. Edits by the caller change this snapshot and
		// any snapshot later copied from it.
		return NotSupportedFunctions ;
	}

	// java.sql.Wrapper: this snapshot wraps nothing but itself.
	public boolean isWrapperFor(Class iface) throws SQLException
	{
		// True for any type this object is an instance of, such as ResultSetMetaData, Serializable
		// or this class itself.
		return iface.isInstance(this);
	}

	public Object unwrap(Class iface) throws SQLException
	{
		// Accepts exactly the types isWrapperFor accepts. Anything else gets a SQLException naming
		// the requested type.
		if (iface.isInstance(this)) return this;
		throw new SQLException("Not a wrapper for " + iface.getName());
	}
}
