/*
 * Resolves document metadata from database tables whose names carry a prefix chosen by GetInitial
 * from the caller's initialname. DiagnoseIDsFromFileName splits a file name into country, device,
 * org unit and doc type codes and maps each code to a row ID. The DocTypeDef and SubDocTypeDef
 * lookups read by ID or short name through a JDBC select built from SqlQueryModel, SqlColumnSet
 * and SqlSelect. Found definitions are kept in static sorted maps keyed by prefix plus ID, all
 * guarded by Lock, until ClearCaches swaps in empty maps. File name diagnosis reports misses in a
 * returned log, while the definition lookups throw SqlException instead.
 */
package telvilia.dais;

import java.io.File;
import java.sql.Types;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import telvilia.sql.JDBC;
import telvilia.sql.SqlColumnSet;
import telvilia.sql.SqlCommandSet;
import telvilia.sql.SqlError;
import telvilia.sql.SqlException;
import telvilia.sql.SqlQueryModel;
import telvilia.sql.SqlResult;
import telvilia.sql.SqlRow;
import telvilia.sql.SqlSelect;
import telvilia.util.UTIL_;

public class DAIS_ {

	public static final int ID_HANDLE_TYPE_SET_ID_TO_ZERO = 0 ;
	public static final int ID_HANDLE_TYPE_RESOLVE_IDs = 1 ;

	/**
	 * Cache of DocTypeDef keyed by prefix plus RID, for example "Dais12"; DocTypeDefFromName also
	 * scans its keys to search by short name.
	 */
	static private SortedMap DocTypeMapByID = new TreeMap() ;
	/**
	 * Keyed by prefix plus Code and filled together with DocTypeMapByID, so both maps hold the
	 * same DocTypeDef instance.
	 */
	static private SortedMap DocTypeMapByCode = new TreeMap() ;
	/**
	 * Keyed by prefix plus RID like the doc type map, but filled only by SubDocTypeDefFromID.
	 */
	static private SortedMap SubDocTypeMapByID = new TreeMap() ;
	/**
	 * Every read, write and replacement of the three cache maps synchronizes on this one object,
	 * which is what lets ClearCaches swap maps while other threads look things up.
	 */
	static private Object Lock = new Object() ;			// guards the caches
	static private SortedMap MIME_TYPES ;
	static {
		// Keys are lowercase suffixes without a dot, which matches ContentTypeFor lowercasing its
		// argument before the lookup; a second put for a key replaces the first value.
		MIME_TYPES = new TreeMap() ;
		MIME_TYPES.put( "art", "image/x-jg" );
		MIME_TYPES.put( "bmp", "image/bmp" );
		MIME_TYPES.put( "dib", "image/bmp" );
		MIME_TYPES.put( "gif", "image/gif" );
		MIME_TYPES.put( "ief", "image/ief" );
		MIME_TYPES.put( "dib", "image/bmp" );
		MIME_TYPES.put( "jpe", "image/jpeg" );
		MIME_TYPES.put( "jpeg", "image/jpeg" );
		MIME_TYPES.put( "jpg", "image/jpeg" );
		MIME_TYPES.put( "mac", "image/x-macpaint" );
		MIME_TYPES.put( "pbm", "image/x-portable-bitmap" );
		MIME_TYPES.put( "pct", "image/pct" );
		MIME_TYPES.put( "pgm", "image/x-portable-graymap" );
		MIME_TYPES.put( "pic", "image/pict" );
		MIME_TYPES.put( "png", "image/png" );
		MIME_TYPES.put( "pnm", "image/x-portable-anymap" );
		MIME_TYPES.put( "pnt", "image/x-macpaint" );
		MIME_TYPES.put( "ppm", "image/x-portable-pixmap" );
		MIME_TYPES.put( "psd", "image/x-photoshop" );
		MIME_TYPES.put( "qti", "image/x-quicktime" );
		MIME_TYPES.put( "qtif", "image/x-quicktime" );
		MIME_TYPES.put( "ras", "image/x-cmu-raster" );
		MIME_TYPES.put( "rgb", "image/x-rgb" );
		MIME_TYPES.put( "tif", "image/tiff" );
		MIME_TYPES.put( "tiff", "image/tiff" );
		MIME_TYPES.put( "xbm", "image/x-xbitmap" );
		MIME_TYPES.put( "xpm", "image/x-xpixmap" );
		MIME_TYPES.put( "xwd", "image/x-xwindowdump" );
		MIME_TYPES.put( "wbmp", "image/vnd.wap.wbmp" );
		MIME_TYPES.put( "doc", "application/msword" );
		MIME_TYPES.put( "htm", "text/html" );
		MIME_TYPES.put( "html", "text/html" );
		MIME_TYPES.put( "mp1", "audio/x-mpeg" );
		MIME_TYPES.put( "mp2", "audio/x-mpeg" );
		MIME_TYPES.put( "mp3", "audio/x-mpeg" );
		MIME_TYPES.put( "pdf", "application/pdf" );
		MIME_TYPES.put( "rtf", "application/rtf" );
		MIME_TYPES.put( "txt", "text/plain" );
		MIME_TYPES.put( "zip", "application/zip" );

	}


	/*
	 * Return back "Dais" or "Hro", or "" if the name contains neither
	 */
	static public String GetInitial( String initialname ) {
		// "Dais" is tested first, so a name containing both words yields "Dais"; the match is case
		// sensitive, so "dais" yields "", and a null name throws from indexOf.
		String retval = "" ;
		if ( initialname.indexOf( "Dais" ) > -1 ) {
			retval = "Dais" ;
		} else if ( initialname.indexOf( "Hro" ) > -1 ) {
			retval = "Hro" ;
		}
		return retval ;
	}	// end of GetInitial( String )



	/*
	 * Return back a Vector containing:
	 * Country ID
	 * DeviceID
	 * OrgUnitID
	 * DocTypeID
	 * followed by a String with the log of any lookup problems.
	 * 
	 * Note this does NOT return back the LanguageID.
	 * 
	 * Chars 1 and 2  This is the "country" code.
	 * Chars 3 up to the 1st underscore  This is the "device" code.
	 * After the 1st underscore up to the 2nd underscore  This is the "org unit" code.
	 * After the 2nd underscore up to the 3rd underscore  This is the "DocType" code.
	 */
	static public Vector DiagnoseIDsFromFileName(  String filename , JDBC database , String initialname ) throws SqlException {
		// The prefix is applied only to the Device and DocTypeDef table names; GlxyCountry and
		// GlxyOrgUnit are queried under fixed names.
		String init = DAIS_.GetInitial( initialname ) ;
		Vector vv = new Vector() ;
		//Fetch filename without path
		File file = new File( filename ) ;
		// Only the last path element is parsed, so directory names can't shift the code positions.
		filename = file.getName() ;
		
		int deviceid = 0 ;
		int countryid = 0 ;
		int orgunitid = 0 ;
		int doctypeid = 0 ;
		StringBuffer log = new StringBuffer() ;
		// Codes are upper-cased before they are compared with the Code columns, so the stored
		// codes must also be upper case to match.
		String temp = filename.toUpperCase() ;
		
		String countrycode = "" ;
		try {
			temp = filename.toUpperCase() ;
			int index = 1 ;
			int len = 2 ;
			// For "/in/DEABC_ORG1_INV_X.PDF" the name becomes "DEABC_ORG1_INV_X.PDF", the country
			// code is "DE" and temp keeps "ABC_ORG1_INV_X.PDF" for the next segment.
			countrycode = UTIL_.Substr( temp , 1 , len ) ;
			temp = UTIL_.Substr( temp , len+1 );
			
			SqlQueryModel query = SqlQueryModel.newInstance( database.getServerType() ) ;
			query.addColumn( "GlxyCountry.RID" ) ;
			query.addFromClause( "GlxyCountry" ) ;
			SqlColumnSet columnset = new SqlColumnSet() ;
			columnset.addForWhereColumn( "GlxyCountry.Country2Code" , countrycode , Types.VARCHAR , SqlSelect.WHERE_EQUALS ) ;
			SqlSelect select = new SqlSelect( columnset ) ;
			columnset.setQueryModel( query ) ;
			select = new SqlSelect( columnset ) ;
			// doCommands returns one entry per command, so element 0 is the SqlResult of this
			// single select.
			Vector v = database.doCommands( new SqlCommandSet( select ) ) ;
			SqlResult result = (SqlResult) v.elementAt( 0 ) ;
			int n = result.ResultVector.size() ;
			// Exactly one row is required; zero or several matching rows both leave the ID at 0
			// and add the same "not found" line to the log.
			if ( n == 1 ) {
				SqlRow row = result.getRowAt( 0 ) ;
				countryid = UTIL_.IntValueOf( row.getCellValueAt( 0 ) ) ;
			} else {
				// Perhaps the country code given is not found in the GlxyCountry table
				log.append( "Country2Code '" ) ;
				log.append( countrycode ) ;
				log.append( "' not found in GlxyCountry table" ) ;
				log.append( UTIL_.CRLF ) ;
			}
		} catch (SqlException sqe) {
			// A failure in one segment is logged and parsing goes on, so later segments are still
			// tried even though temp may not have advanced past this segment.
			log.append( sqe.getDetailDesc() ) ;
		} catch (Exception e) {
			log.append( "Unable to diagnose CountryID from code '" ) ;
			log.append( countrycode ) ;
			log.append( "'" ) ;
			log.append( UTIL_.CRLF ) ;
		}
		
		String devicecode = "" ;
		try {
			// Because the underscore must fall inside a six-character window, a device code can be
			// at most five characters long.
			int len = 6 ;		// the underscore is looked for within the first 6 chars
			devicecode = UTIL_.Substr( temp , 1 , len ) ;
			int index = devicecode.indexOf( "_" ) ;
			// Continuing the example, the window "ABC_OR" has its underscore at index 3, so the
			// code is "ABC" and temp skips the code plus the underscore to become
			// "ORG1_INV_X.PDF".
			devicecode = UTIL_.Substr( temp , 1 , index ) ;
			len = devicecode.length() ;
			temp = UTIL_.Substr( temp , len+1+1 );
			
			SqlQueryModel query = SqlQueryModel.newInstance( database.getServerType() ) ;
			// With an empty prefix the table queried is just "Device", and the same holds for
			// "DocTypeDef" below.
			query.addColumn( init + "Device.RID" ) ;
			query.addFromClause( init + "Device" ) ;
			SqlColumnSet columnset = new SqlColumnSet() ;
			columnset.addForWhereColumn( init + "Device.Code" , devicecode , Types.VARCHAR , SqlSelect.WHERE_EQUALS ) ;
			SqlSelect select = new SqlSelect( columnset ) ;
			columnset.setQueryModel( query ) ;
			select = new SqlSelect( columnset ) ;
			Vector v = database.doCommands( new SqlCommandSet( select ) ) ;
			SqlResult result = (SqlResult) v.elementAt( 0 ) ;
			int n = result.ResultVector.size() ;
			if ( n == 1 ) {
				SqlRow row = result.getRowAt( 0 ) ;
				deviceid = UTIL_.IntValueOf( row.getCellValueAt( 0 ) ) ;
			} else {
				// Perhaps the device code given is not found in the Device table
				log.append( "Code '" ) ;
				log.append( devicecode ) ;
				log.append( "' not found in " ) ;
				log.append( init ) ;
				log.append( "Device table" ) ;
				log.append( UTIL_.CRLF ) ;
			}
		} catch (SqlException sqe) {
			log.append( sqe.getDetailDesc() ) ;
		} catch (Exception e) {
			log.append( "Unable to diagnose DeviceID from code '" ) ;
			log.append( devicecode ) ;
			log.append( "'" ) ;
			log.append( UTIL_.CRLF ) ;
			log.append( UTIL_.GetStackTrace( e ) ) ;
			log.append( UTIL_.CRLF ) ;
		}
		
		String orgunitcode = "" ;
		try {
			int len = 6 ;	// the underscore is looked for within the first 6 chars
			// Same six-character window as the device code: "ORG1_INV_X.PDF" gives the code "ORG1"
			// and leaves "INV_X.PDF".
			orgunitcode = UTIL_.Substr( temp , 1 , len ) ;
			int index = orgunitcode.indexOf( "_" ) ;
			orgunitcode = UTIL_.Substr( temp , 1 , index ) ;
			len = orgunitcode.length() ;
			temp = UTIL_.Substr( temp , len+1+1 );
			
			SqlQueryModel query = SqlQueryModel.newInstance( database.getServerType() ) ;
			query.addColumn( "GlxyOrgUnit.RID" ) ;
			query.addFromClause( "GlxyOrgUnit" ) ;
			SqlColumnSet columnset = new SqlColumnSet() ;
			columnset.addForWhereColumn( "GlxyOrgUnit.Code" , orgunitcode , Types.VARCHAR , SqlSelect.WHERE_EQUALS ) ;
			SqlSelect select = new SqlSelect( columnset ) ;
			columnset.setQueryModel( query ) ;
			select = new SqlSelect( columnset ) ;
			Vector v = database.doCommands( new SqlCommandSet( select ) ) ;
			SqlResult result = (SqlResult) v.elementAt( 0 ) ;
			int n = result.ResultVector.size() ;
			if ( n == 1 ) {
				SqlRow row = result.getRowAt( 0 ) ;
				orgunitid = UTIL_.IntValueOf( row.getCellValueAt( 0 ) ) ;
			} else {
				// Perhaps the orgunit code given is not found in the GlxyOrgUnit table
				log.append( "Code '" ) ;
				log.append( orgunitcode ) ;
				log.append( "' not found in GlxyOrgUnit table" ) ;
				log.append( UTIL_.CRLF ) ;
			}
		} catch (SqlException sqe) {
			log.append( sqe.getDetailDesc() ) ;
		} catch (Exception e) {
			log.append( "Unable to diagnose OrgUnitID from code '" ) ;
			log.append( orgunitcode ) ;
			log.append( "'" ) ;
			log.append( UTIL_.CRLF ) ;
			log.append( UTIL_.GetStackTrace( e ) ) ;
			log.append( UTIL_.CRLF ) ;
		}
		
		String doctypecode = "" ;
		try {
			int len = 6 ;   // the underscore is looked for within the first 6 chars
			// The doc type segment also needs a trailing underscore within six characters, so
			// "INV_X.PDF" gives "INV"; whatever follows that underscore is not examined.
			doctypecode = UTIL_.Substr( temp , 1 , len ) ;
			int index = doctypecode.indexOf( "_" ) ;
			doctypecode = UTIL_.Substr( temp , 1 , index ) ;
			len = doctypecode.length() ;
			temp = UTIL_.Substr( temp , len+1+1 );
			
			SqlQueryModel query = SqlQueryModel.newInstance( database.getServerType() ) ;
			query.addColumn( init + "DocTypeDef.RID" ) ;
			query.addFromClause( init + "DocTypeDef" ) ;
			SqlColumnSet columnset = new SqlColumnSet() ;
			columnset.addForWhereColumn( init + "DocTypeDef.Code" , doctypecode , Types.VARCHAR , SqlSelect.WHERE_EQUALS ) ;
			SqlSelect select = new SqlSelect( columnset ) ;
			columnset.setQueryModel( query ) ;
			select = new SqlSelect( columnset ) ;
			Vector v = database.doCommands( new SqlCommandSet( select ) ) ;
			SqlResult result = (SqlResult) v.elementAt( 0 ) ;
			int n = result.ResultVector.size() ;
			if ( n == 1 ) {
				SqlRow row = result.getRowAt( 0 ) ;
				doctypeid = UTIL_.IntValueOf( row.getCellValueAt( 0 ) ) ;
			} else {
				// Perhaps the doctype code given is not found
				log.append( "Code '" ) ;
				log.append( doctypecode ) ;
				log.append( "' not found in " ) ;
				log.append( init ) ;
				log.append( "DocTypeDef table" ) ;
				log.append( UTIL_.CRLF ) ;
			}
		} catch (SqlException sqe) {
			log.append( sqe.getDetailDesc() ) ;
		} catch (Exception e) {
			log.append( "Unable to diagnose DocTypeID from code '" ) ;
			log.append( doctypecode ) ;
			log.append( "'" ) ;
			log.append( UTIL_.CRLF ) ;
			log.append( UTIL_.GetStackTrace( e ) ) ;
			log.append( UTIL_.CRLF ) ;
		}
		
		// The result is in a fixed order: Integer IDs at positions 0 to 3, with 0 meaning not
		// resolved, then the log string at 4, which stays empty only when all four lookups found
		// exactly one row.
		vv.addElement( new Integer( countryid ) ) ;
		vv.addElement( new Integer( deviceid ) ) ;
		vv.addElement( new Integer( orgunitid ) ) ;
		vv.addElement( new Integer( doctypeid ) ) ;
		vv.addElement( new String( log.toString() ) ) ;
		return vv ;
	}		// end of DiagnoseIDsFromFileName()
	


	/*
	 * Return back ShortName of DocType from the given DocType ID.
	 */
	static public String DetermineDocTypeShortName( int doctypeid , JDBC database , String initialname ) throws SqlException {
		// The int is turned into its decimal text, so the value is never empty here; an ID of 0
		// becomes "0", which is looked up and throws if no row has that RID.
		return DAIS_.DetermineDocTypeShortName( "" + doctypeid , database , initialname  ) ;
	}
	static public String DetermineDocTypeShortName( String doctypeid , JDBC database , String initialname ) throws SqlException {
		// An empty ID returns "" without touching the cache or the database; any other ID either
		// yields a short name or throws from DocTypeDefFromID.
		if (UTIL_.Empty( doctypeid )) {
			return "" ;
		} else {
			DocTypeDef doctypedef = DAIS_.DocTypeDefFromID( doctypeid , database , initialname ) ;
			return doctypedef.ForShortName ;
		}
	}


	
	/*
	 * Return DocTypeDef from the given DocType ID.
	 */
	static public DocTypeDef DocTypeDefFromID( String doctypeid , JDBC database , String initialname ) throws SqlException {
		
		String init = DAIS_.GetInitial( initialname ) ;
		
		DocTypeDef doctypedef = null ;
		
		// Check cache first
		synchronized( DAIS_.Lock ) {
			// The lookup key is built from the ID text exactly as the caller gave it, while
			// entries are stored under the prefix plus the int read back from RID.
			doctypedef = (DocTypeDef) DAIS_.DocTypeMapByID.get( init + doctypeid ) ;
		}
		if (doctypedef != null) {
			
			// The cached instance itself is returned, so the same object is shared by every caller
			// and by both cache maps.
			return doctypedef ;
			
		} else {

			// Not in cache so get the DocTypeDef from the database
			doctypedef = new DocTypeDef() ;
			StringBuffer log = new StringBuffer() ;
			try {
				
				// The query runs outside the lock, so two threads missing at once may both query,
				// and the later put simply replaces the earlier entry.
				SqlQueryModel query = SqlQueryModel.newInstance( database.getServerType() ) ;
				query.addColumn( init + "DocTypeDef.RID" ) ;				// 0
				query.addColumn( init + "DocTypeDef.ForShortName" ) ;		// 1
				query.addColumn( init + "DocTypeDef.Code" ) ;				// 2
				query.addColumn( init + "DocTypeDef.LifeCycle" ) ;			// 3
				query.addFromClause( init + "DocTypeDef" ) ;
				SqlColumnSet columnset = new SqlColumnSet() ;
				// The RID is bound as VARCHAR with the caller's text, matching the String
				// parameter of this method.
				columnset.addForWhereColumn( init + "DocTypeDef.RID" , doctypeid , Types.VARCHAR , SqlSelect.WHERE_EQUALS ) ;
				SqlSelect select = new SqlSelect( columnset ) ;
				columnset.setQueryModel( query ) ;
				select = new SqlSelect( columnset ) ;
				Vector v = database.doCommands( new SqlCommandSet( select ) ) ;
				SqlResult result = (SqlResult) v.elementAt( 0 ) ;
				int n = result.ResultVector.size() ;
				if ( n == 1 ) {
					SqlRow row = result.getRowAt( 0 ) ;
					// Column positions 0 to 3 follow the order of the addColumn calls above;
					// TranslatedName is always set to "" because no column supplies it.
					doctypedef.ID = UTIL_.IntValueOf( row.getCellValueAt( 0 ) ) ;
					doctypedef.ForShortName = row.getCellValueAtAsString( 1 ) ;
					doctypedef.TranslatedName = "" ;
					doctypedef.Code = row.getCellValueAtAsString( 2 ) ;
					doctypedef.LifeCycle = UTIL_.IntValueOf( row.getCellValueAt( 3 ) ) ;
					// Cache the new, retrieved DocTypeDef
					synchronized( DAIS_.Lock ) {
						// Only a successful single-row read is cached, so a miss is queried again
						// on every call.
						DAIS_.DocTypeMapByID.put( new String( init + doctypedef.ID ) , doctypedef ) ;
						DAIS_.DocTypeMapByCode.put( new String( init + doctypedef.Code ) , doctypedef ) ;
					}
				} else {
					// Perhaps the doctype ID given is not found
					log.append( "ID '" ) ;
					log.append( doctypeid ) ;
					log.append( "' not found in " ) ;
					log.append( init ) ;
					log.append( "DocTypeDef table" ) ;
					log.append( UTIL_.CRLF ) ;
				}
			} catch (SqlException sqe) {
				log.append( sqe.getDetailDesc() ) ;
			} catch (Exception e) {
				log.append( "Unable to diagnose DocTypeName from ID '" ) ;
				log.append( doctypeid ) ;
				log.append( "'" ) ;
				log.append( UTIL_.CRLF ) ;
				log.append( UTIL_.GetStackTrace( e ) ) ;
				log.append( UTIL_.CRLF ) ;
			}
			// The log is written only on failure, so a non-empty log means no definition was found
			// and the exception carries the collected text.
			if (!UTIL_.Empty( log )) {
				throw new SqlException( new SqlError( "DocTypeDefFromID" , log.toString() ) , null ) ;
			}
		}
		
		return doctypedef ;
		
	}	// end of DocTypeDefFromID()

	
	/*
	 * Return DocTypeDef from the given DocType Name.
	 */
	static public DocTypeDef DocTypeDefFromName( String doctypename , JDBC database , String initialname ) throws SqlException {
		String init = DAIS_.GetInitial( initialname ) ;
		
		DocTypeDef doctypedef = null ;
		
		// Check cache first
		synchronized( DAIS_.Lock ) {
			// Searching by short name needs a scan because the map is keyed by ID; only keys
			// starting with the current prefix are checked, and with an empty prefix every key
			// qualifies.
			for ( Iterator it = DAIS_.DocTypeMapByID.keySet().iterator() ; it.hasNext() ; ) {
				String key = (String) it.next() ;
				if ( key.startsWith( init ) ) {
					// This entry is from Dais or Hro respectively
					DocTypeDef def = (DocTypeDef) DAIS_.DocTypeMapByID.get( key ) ;
					// The name match is an exact, case-sensitive equals, while the database
					// fallback below compares through a WHERE equals on ForShortName.
					if (def.ForShortName.equals( doctypename )) {
						doctypedef = def ;
						break ;
					}
				} else {
					// do NOT examine this entry for the ForShortName.  It's from the other (Dais / Hro) object data
				}
			}
		}
		if (doctypedef != null) {
			
			return doctypedef ;
			
		} else {

			// Not in cache so get the DocTypeDef from the database
			doctypedef = new DocTypeDef() ;
			StringBuffer log = new StringBuffer() ;
			try {
				
				SqlQueryModel query = SqlQueryModel.newInstance( database.getServerType() ) ;
				query.addColumn( init + "DocTypeDef.RID" ) ;				// 0
				query.addColumn( init + "DocTypeDef.ForShortName" ) ;		// 1
				query.addColumn( init + "DocTypeDef.Code" ) ;				// 2
				query.addColumn( init + "DocTypeDef.LifeCycle" ) ;			// 3
				query.addFromClause( init + "DocTypeDef" ) ;
				SqlColumnSet columnset = new SqlColumnSet() ;
				columnset.addForWhereColumn( init + "DocTypeDef.ForShortName" , doctypename , Types.VARCHAR , SqlSelect.WHERE_EQUALS ) ;
				SqlSelect select = new SqlSelect( columnset ) ;
				columnset.setQueryModel( query ) ;
				select = new SqlSelect( columnset ) ;
				Vector v = database.doCommands( new SqlCommandSet( select ) ) ;
				SqlResult result = (SqlResult) v.elementAt( 0 ) ;
				int n = result.ResultVector.size() ;
				// A short name shared by several rows returns more than one row and is reported as
				// not found rather than picking one.
				if ( n == 1 ) {
					SqlRow row = result.getRowAt( 0 ) ;
					doctypedef.ID = UTIL_.IntValueOf( row.getCellValueAt( 0 ) ) ;
					doctypedef.ForShortName = row.getCellValueAtAsString( 1 ) ;
					doctypedef.TranslatedName = "" ;
					doctypedef.Code = row.getCellValueAtAsString( 2 ) ;
					doctypedef.LifeCycle = UTIL_.IntValueOf( row.getCellValueAt( 3 ) ) ;
					// Cache the new, retrieved DocTypeDef
					synchronized( DAIS_.Lock ) {
						// A definition found by name is stored by ID and by Code, so a later
						// DocTypeDefFromID call for its RID is served from the cache.
						DAIS_.DocTypeMapByID.put( new String( init + doctypedef.ID ) , doctypedef ) ;
						DAIS_.DocTypeMapByCode.put( new String( init + doctypedef.Code ) , doctypedef ) ;
					}
				} else {
					// Perhaps the doctype name given is not found
					log.append( "Name '" ) ;
					log.append( doctypename ) ;
					log.append( "' not found in " ) ;
					log.append( init ) ;
					log.append( "DocTypeDef table" ) ;
					log.append( UTIL_.CRLF ) ;
				}
			} catch (SqlException sqe) {
				log.append( sqe.getDetailDesc() ) ;
			} catch (Exception e) {
				log.append( "Unable to diagnose DocTypeName from Name '" ) ;
				log.append( doctypename ) ;
				log.append( "'" ) ;
				log.append( UTIL_.CRLF ) ;
				log.append( UTIL_.GetStackTrace( e ) ) ;
				log.append( UTIL_.CRLF ) ;
			}
			if (!UTIL_.Empty( log )) {
				throw new SqlException( new SqlError( "DocTypeDefFromName" , log.toString() ) , null ) ;
			}
		}
		
		return doctypedef ;
		
	}	// end of DocTypeDefFromName()
	
	
	
	
	
	/*
	 * Return back ShortName of SubDocType from the given SubDocType ID.
	 */
	static public String DetermineSubDocTypeShortName( int subdoctypeid , JDBC database , String initialname ) throws SqlException {
		// Like the doc type version, the int always becomes non-empty text, so only the String
		// overload can return "" for an empty ID.
		return DAIS_.DetermineSubDocTypeShortName( "" + subdoctypeid , database , initialname  ) ;
	}
	static public String DetermineSubDocTypeShortName( String subdoctypeid , JDBC database , String initialname ) throws SqlException {
		if (UTIL_.Empty( subdoctypeid )) {
			return "" ;
		} else {
			SubDocTypeDef subdoctypedef = DAIS_.SubDocTypeDefFromID( subdoctypeid , database , initialname ) ;
			return subdoctypedef.ForShortName ;
		}
	}

	
	
	/*
	 * Return SubDocTypeDef from the given SubDocType ID.
	 */
	static public SubDocTypeDef SubDocTypeDefFromID( String subdoctypeid , JDBC database , String initialname ) throws SqlException {
		
		String init = DAIS_.GetInitial( initialname ) ;
		
		SubDocTypeDef subdoctypedef = null ;
		
		// Check cache first
		synchronized( DAIS_.Lock ) {
			// Same key scheme as the doc type cache: prefix plus the ID text as passed, for
			// example "Hro7".
			subdoctypedef = (SubDocTypeDef) DAIS_.SubDocTypeMapByID.get( init + subdoctypeid ) ;
		}
		if (subdoctypedef != null) {
			
			return subdoctypedef ;
			
		} else {

			// Not in cache so get the SubDocTypeDef from the database
			subdoctypedef = new SubDocTypeDef() ;
			StringBuffer log = new StringBuffer() ;
			try {
				
				SqlQueryModel query = SqlQueryModel.newInstance( database.getServerType() ) ;
				query.addColumn( init + "SubDocTypeDef.RID" ) ;				// 0
				query.addColumn( init + "SubDocTypeDef.ForShortName" ) ;	// 1
				query.addColumn( init + "SubDocTypeDef.DocTypeID" ) ;		// 2
				query.addColumn( init + "SubDocTypeDef.LifeCycle" ) ;		// 3
				query.addFromClause( init + "SubDocTypeDef" ) ;
				SqlColumnSet columnset = new SqlColumnSet() ;
				columnset.addForWhereColumn( init + "SubDocTypeDef.RID" , subdoctypeid , Types.VARCHAR , SqlSelect.WHERE_EQUALS ) ;
				SqlSelect select = new SqlSelect( columnset ) ;
				columnset.setQueryModel( query ) ;
				select = new SqlSelect( columnset ) ;
				Vector v = database.doCommands( new SqlCommandSet( select ) ) ;
				SqlResult result = (SqlResult) v.elementAt( 0 ) ;
				int n = result.ResultVector.size() ;
				if ( n == 1 ) {
					SqlRow row = result.getRowAt( 0 ) ;
					subdoctypedef.ID = UTIL_.IntValueOf( row.getCellValueAt( 0 ) ) ;
					subdoctypedef.ForShortName = row.getCellValueAtAsString( 1 ) ;
					subdoctypedef.TranslatedName = "" ;
					// DocTypeID is read from the row as an int and is not checked against the doc
					// type cache or table.
					subdoctypedef.DocTypeID = UTIL_.IntValueOf( row.getCellValueAt( 2 ) ) ;
					subdoctypedef.LifeCycle = UTIL_.IntValueOf( row.getCellValueAt( 3 ) ) ;
					// Cache the new, retrieved SubDocTypeDef
					synchronized( DAIS_.Lock ) {
						DAIS_.SubDocTypeMapByID.put( new String( init + subdoctypedef.ID ) , subdoctypedef ) ;
					}
				} else {
					// Perhaps the subdoctype ID given is not found
					log.append( "ID '" ) ;
					log.append( subdoctypeid ) ;
					log.append( "' not found in " ) ;
					log.append( init ) ;
					log.append( "SubDocTypeDef table" ) ;
					log.append( UTIL_.CRLF ) ;
				}
			} catch (SqlException sqe) {
				log.append( sqe.getDetailDesc() ) ;
			} catch (Exception e) {
				log.append( "Unable to diagnose SubDocTypeName from ID '" ) ;
				log.append( subdoctypeid ) ;
				log.append( "'" ) ;
				log.append( UTIL_.CRLF ) ;
				log.append( UTIL_.GetStackTrace( e ) ) ;
				log.append( UTIL_.CRLF ) ;
			}
			if (!UTIL_.Empty( log )) {
				// The SqlError is labelled with the short-name method that usually calls this
				// lookup, so the label does not always name the method that failed.
				throw new SqlException( new SqlError( "DetermineSubDocTypeShortName" , log.toString() ) , null ) ;
			}
		}
		
		return subdoctypedef ;
		
	}	// end of SubDocTypeDefFromID()

	
	
	
	
	/*
	 * Return back the Content-Type for the given file suffix
	 */
	static public String ContentTypeFor( String suffix ) {
		// For "PDF" the lowercase key "pdf" gives "application/pdf"; an unknown "XYZ" falls back
		// to "application/XYZ" with its case kept, ".pdf" with its dot gives "application/.pdf",
		// and a null suffix throws from toLowerCase.
		String retval = (String) DAIS_.MIME_TYPES.get( suffix.toLowerCase() ) ;
		if (retval==null) {
			retval = "application/" + suffix ;
		}
		return retval ;
	}

	
	
	
	
	static public void Load() {
		// nothing to load
	}
	
	/*
	 * Method to clear out all loaded data in cache to force recache
	 * 
	 */
	static public void ClearCaches() {
		// The maps are replaced, not emptied, under the same lock the lookups use, so the next
		// lookup of any ID or name queries the database again; definitions already handed out stay
		// valid for their holders.
		synchronized( DAIS_.Lock ) {
			DAIS_.DocTypeMapByID = new TreeMap() ;
			DAIS_.DocTypeMapByCode = new TreeMap() ;
			DAIS_.SubDocTypeMapByID = new TreeMap() ;
		}
	}



}
