/*
 * Translates text keys using rows of the GlxyLingualDict table and caches each translation in
 * memory, keyed by TextID. Construction runs reInit, which builds a query template selecting
 * TextID, the locale's text column and DictID. It then registers an empty map for each dictionary
 * id found and, in MODE_READ_ALL_AT_NEW, loads all rows at once; in MODE_READ_ONLY_WHEN_NEED, rows
 * are fetched one key at a time on a cache miss. Rows without a DictID go to a source-code map
 * used by translateIt, and the rest go to per-dictionary maps searched by translateFor. A
 * Hungarian locale skips loading and returns every input unchanged.
 */
package telvilia.ext;

import java.sql.Types;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import telvilia.coll.Util;
import telvilia.sql.JDBC;
import telvilia.sql.SqlColumnSet;
import telvilia.sql.SqlCommandSet;
import telvilia.sql.SqlException;
import telvilia.sql.SqlQueryModel;
import telvilia.sql.SqlResult;
import telvilia.sql.SqlRow;
import telvilia.sql.SqlSelect;
import telvilia.util.UTIL_;

/** A GlxyLingualDict tabla bejegyzeseit rakja bele a tarolokba
 */
public class LingualOnlineTranslator implements Translator {

  /**
   * Loads every matching row during init, except for a Hungarian locale.
   */
  public static final int MODE_READ_ALL_AT_NEW = 1;

  /**
   * Starts with empty caches and queries one TextID on each miss.
   */
  public static final int MODE_READ_ONLY_WHEN_NEED = 2;

  TranslatorHelper Helper;

  /**
   * Locale whose language code selects the Text_ column and decides the Hungarian shortcut.
   */
  private Locale ActualLocale;

  JDBC Database;
  
  String SwName;

  int ActualMode;
  
  /**
   * When false, getWhereClause excludes a fixed list of dictionaries from the dictionary-id query
   * and from every row query.
   */
  boolean ServerSide;
  
  /**
   * True when the language code is "hu"; then nothing is loaded and translations return their
   * input.
   */
  boolean IsHungarian;

  /**
   * Maps TextID to translated text for rows whose DictID is empty.
   */
  SynchronizedTreeMap SourceCodeLingualTreeMap;
 
  /**
   * Maps each DictID to its own TextID-to-text map; only ids found by init get a map, and
   * handleLingDictRow and getEntry rely on that.
   */
  SynchronizedTreeMap DictIDTreeMap;
 
  /**
   * Dictionary ids in the order init read them, used to walk DictIDTreeMap in shortDesc and
   * toString.
   */
  Vector DictIDsVector;

  /**
   * Template shared by readAll and readOne; its column order TextID, text, DictID is what
   * handleLingDictRow reads by index.
   */
  SqlQueryModel Query;
 

  /**
   * Database starts as this jdbc; reInit replaces it with the one it is given.
   */
  public LingualOnlineTranslator(JDBC jdbc, Locale locale,TranslatorHelper helper,  String swname, int mode, boolean serverside) {
      Database = jdbc;
      ServerSide = serverside;
      if(helper != null) Helper = helper;
      reInit( jdbc, locale, swname, mode);
  }
  
  /**
   * Drops all cached entries and rebuilds the query and the dictionary list, so it can switch
   * database, locale, software name or mode at run time; a blank swname removes the SwName filter.
   */
  public void reInit(JDBC jdbc, Locale locale,  String swname, int mode) {
      this.Database = jdbc;
      this.ActualLocale = locale;
      // Reset before the test, so reinitialising away from a Hungarian locale clears the flag.
      this.IsHungarian = false;
      if(LingualTranslatorSupport.LanguageCode(ActualLocale).equals("hu"))IsHungarian = true;
      ActualMode = mode;
      this.SwName = null;
      if(!UTIL_.Empty(swname))SwName  = new String(swname);
      this.SourceCodeLingualTreeMap = new SynchronizedTreeMap();
      this.DictIDTreeMap = new SynchronizedTreeMap();
      DictIDsVector = new Vector();
      // createQuery must run before init, because readAll inside init reuses Query.
      createQuery( jdbc);
      init( jdbc);
  }
  
  protected void createQuery(JDBC database) {
      Query = SqlQueryModel.newInstance(database.getServerType());
      Query.addColumn("TextID");
      // For a locale whose language code is "de", the column is Text_de.
      String fieldname = "Text_" + LingualTranslatorSupport.LanguageCode( ActualLocale);
      Query.addColumn( fieldname);
      Query.addColumn("DictID");
      Query.setFromClause("GlxyLingualDict");
      Query.addOrderByClause("TextID");
      Query.addWhereClause(getWhereClause());

  }


   /**
    * On the client side, rows of the listed dictionaries are left out while rows with a NULL
    * DictID stay; on the server side the clause is empty and no dictionary is excluded.
    */
   private String getWhereClause(){
       // kliens oldalon ezek a szotarak kimaradnak
       if (!ServerSide) {
          StringBuffer sb = new StringBuffer();
          sb.append("(DictID IS NULL OR DictID NOT IN (");
          sb.append("'GlxyFlex',");
          sb.append("'GlxyFlexPiece',");
          sb.append("'GlxyMenuSet',");
          sb.append("'GlxyMenuPiece',");
          sb.append("'GlxyTCV',");
          sb.append("'GlxyTables',");
          sb.append("'ZoneFlex',");
          sb.append("'ZoneFlexPiece',");
          sb.append("'ZoneTCV',");
          sb.append("'ZoneTables'");
          sb.append("))");
          return sb.toString();
       } else {
           return "";
       }

  }
  
  private void init( JDBC database) {
      try{
          // Grouping by DictID yields one row per dictionary id, optionally limited to this
          // SwName.
          SqlQueryModel query = SqlQueryModel.newInstance(database.getServerType());
          query.addColumn("DictID");
          query.setFromClause("GlxyLingualDict");
          query.setGroupByClause("DictID");
          query.addWhereClause(getWhereClause());

          SqlColumnSet columnset = new SqlColumnSet();
          columnset.addForWhereColumn("DictID", null, Types.VARCHAR, SqlSelect.WHERE_ISNOTNULL);
          if(!UTIL_.Empty( SwName)) {
              columnset.addForWhereColumn( "SwName", SwName, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
          }
          columnset.setQueryModel( query);
          SqlSelect select = new SqlSelect(columnset);
          select.setMRW("0");
          select.setTOUT("0");
          Vector v = database.doCommands(new SqlCommandSet( select));
          // Only one command is sent, so its result is the first element.
          SqlResult result = (SqlResult) v.elementAt(0);
          int n = result.ResultVector.size();
          for(int i=0; i<n;i++) {
              SqlRow row = result.getRowAt(i);
              String dictid = row.getCellValueAtAsString(0);
              if(!UTIL_.Empty(dictid)) {
                  // Each id gets an empty map now so handleLingDictRow can file rows under it
                  // later.
                  DictIDTreeMap.put( (new String(dictid)), (new SynchronizedTreeMap()));
                  DictIDsVector.addElement( (new String(dictid)));
              }
          }
      // A Hungarian locale never needs the table contents, so the bulk load is skipped.
      if((ActualMode == MODE_READ_ALL_AT_NEW ) && (!IsHungarian)){
          // hu-ra nem toltom le
          readAll();
      }
      } catch(Throwable t) {
          // Any failure, including one inside readAll, goes to Util.RunExcOrErr and is not
          // rethrown, so whatever was loaded before it stays in place.
          Util.RunExcOrErr( t);
      }
  }

  /**
   * Looks up keys only in the source-code map. Empty or null input comes back unchanged. In
   * MODE_READ_ONLY_WHEN_NEED a miss triggers one database read for that key, and a final miss
   * returns the key prefixed with ???, so an unknown "Save" gives "???Save".
   */
  public String translateIt(String toTranslate) {
      if (IsHungarian) {
          // magyar szoveg forditas nelkul
          return toTranslate;
      }
      String translated = toTranslate;
      if(!UTIL_.Empty(toTranslate)) {
          try {
              translated = getEntry( toTranslate, null);
              if(translated == null) {
                  if( ActualMode == MODE_READ_ONLY_WHEN_NEED) {
                      readOne( toTranslate, null);
                      translated = getEntry( toTranslate, null);
                  }
              }
              if(translated == null) translated = new String( "???" +  toTranslate);
          } catch(Exception e) {
              // Database or lookup failures are reported and then treated like a miss.
              Util.RunExcOrErr ( e);
              translated = new String( "???" + toTranslate);
          }
      }
      return translated;
  }

  /** A MessageFormat formazza a sztringet a paramreterekkel */
  public String translateIt(String toTranslate, Object[] args) {
      // The args are applied to the translated pattern, or to the ???-prefixed key on a miss, so
      // placeholders such as {0} are still filled.
      String translated = translateIt (toTranslate);
      return MessageFormat.format(translated, args);
  }
  
    /** A dictid-ket vesszo (vagy tab, sorvege) valasztja el */
    public String translateFor(String toTranslate, String dictIDs) {
        if (IsHungarian) {
            // magyar szoveg forditas nelkul
            return toTranslate;
        }
        String translated = toTranslate;
        if(!UTIL_.Empty(toTranslate)) {
            Vector dictids = new Vector();
            // The first nextToken call switches the delimiters to comma, tab, CR and LF, so
            // "GlxyTables, ZoneTables" yields GlxyTables and then ZoneTables after trimming; a
            // blank token becomes an empty id, which getEntry treats as the source-code map.
            StringTokenizer stok = new StringTokenizer( dictIDs);
            while(stok.hasMoreTokens()) {
                String dictid = stok.nextToken(",\t\n\r").trim();
                dictids.addElement(dictid);
            }
            // The first listed id is the only one refreshed from the database on a miss.
            String maindictid = null;
            try {
                int n = dictids.size();
                // Dictionaries are tried in the listed order and the first hit wins.
                for(int i=0;i<n;i++) {
                    String dictid = (String) dictids.elementAt(i);
                    // An id that init gave no map makes getEntry throw, and the catch below turns
                    // that into a ???-prefixed result.
                    translated = getEntry( toTranslate, dictid);
                    if(maindictid == null)maindictid = dictid;
                    if(translated != null) {
                        break;
                    }
                }
                // If dictIDs holds no token, the loop never runs, translated keeps the input and
                // it is returned unchanged.
                if(translated == null) {
                    if((maindictid != null) && (ActualMode == MODE_READ_ONLY_WHEN_NEED)) {
                        readOne( toTranslate, maindictid);
                        translated = getEntry( toTranslate, maindictid);
                    }
                }
                if(translated == null) translated = new String( "???" +  toTranslate);
            } catch(Exception e) {
                Util.RunExcOrErr ( e);
                translated = new String( "???" + toTranslate);
            }
        }
        return translated;
    }

  
  /**
   * Reuses Query, so rows carry the TextID, text and DictID columns and keep the client-side
   * dictionary exclusion; each row is filed by handleLingDictRow.
   */
  private void readAll() throws SqlException {
      SqlQueryModel query = Query;
      SqlColumnSet columnset = new SqlColumnSet();
      if(!UTIL_.Empty( SwName)) {
          columnset.addForWhereColumn( "SwName", SwName, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
      }
      columnset.setQueryModel( query);
      SqlSelect select = new SqlSelect(columnset);
      select.setMRW("0");
      select.setTOUT("0");
      Vector v = Database.doCommands(new SqlCommandSet( select));
      SqlResult result = (SqlResult) v.elementAt(0);
      int n = result.ResultVector.size();
      for(int i=0; i<n;i++) {
          SqlRow row = result.getRowAt(i);
          handleLingDictRow(row);
      }
  }

  /**
   * Fetches the rows for one TextID within one dictionary, or with DictID NULL when dictid is
   * empty, so the source-code map and the dictionary maps are refreshed separately.
   */
  private void readOne(String textid, String dictid) throws SqlException {
      SqlQueryModel query = Query;
      SqlColumnSet columnset = new SqlColumnSet();
      if(!UTIL_.Empty( SwName)) {
          columnset.addForWhereColumn( "SwName", SwName, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
      }
      columnset.addForWhereColumn("TextID", textid, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
      if(!UTIL_.Empty( dictid)) {
        columnset.addForWhereColumn("DictID", dictid, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
      } else {
        columnset.addForWhereColumn("DictID", null, Types.VARCHAR, SqlSelect.WHERE_ISNULL);
      }
      columnset.setQueryModel( query);
      Vector v = Database.doCommands(new SqlCommandSet( new SqlSelect(columnset)));
      SqlResult result = (SqlResult) v.elementAt(0);
      int n = result.ResultVector.size();
      for(int i=0; i<n;i++) {
          SqlRow row = result.getRowAt(i);
          handleLingDictRow(row);
      }
  }

  /**
   * Rows with an empty translation are skipped, so their key stays a miss. A non-empty DictID must
   * already have a map from init; otherwise the map lookup returns null and put throws.
   */
  protected void handleLingDictRow(SqlRow row) {
          String textid = row.getCellValueAtAsString(0);
          String textla = row.getCellValueAtAsString(1);
          String dictid = row.getCellValueAtAsString(2);
          if(!UTIL_.Empty(textla)) {
              if(UTIL_.Empty(dictid)) {
                SourceCodeLingualTreeMap.put( textid, textla);
              } else {
                  SynchronizedTreeMap map = (SynchronizedTreeMap)DictIDTreeMap.get( dictid);
                  map.put( textid, textla);
              }
          }
  }
  
  public String getEntry(String textid, String dictid) {
      try {
          // An empty dictid selects the source-code map; a missing key returns null.
          if(UTIL_.Empty(dictid)) {
            return (String) SourceCodeLingualTreeMap.get(textid);
          } else {
              SynchronizedTreeMap map = (SynchronizedTreeMap)DictIDTreeMap.get( dictid);
              return (String) map.get(textid);
          }
      } catch (NullPointerException e) {
          StringBuffer sb = new StringBuffer();
          sb.append( "Entry was not found for textid=");
          sb.append( textid);
          sb.append(", dictid=");
          sb.append( dictid);
          throw new NullPointerException( sb.toString());
      }
  }

  /**
   * Prints source-code entries plus the total across dictionaries, so 12 and 30 give "(12+30)=42";
   * a Hungarian locale prints "(unlimited)" instead.
   */
  public String shortDesc () {
    StringBuffer sb = new StringBuffer();
    sb.append("{LingualOnlineTranslator: ");
    sb.append(ActualLocale);
    sb.append(", ");
    // A mode value other than the two constants prints no mode name.
    if( ActualMode == MODE_READ_ALL_AT_NEW) {
      sb.append( "MODE_READ_ALL_AT_NEW");
    } else if( ActualMode == MODE_READ_ONLY_WHEN_NEED) {
      sb.append( "MODE_READ_ONLY_WHEN_NEED");
    }
    sb.append(",  (");
        if(IsHungarian) {
           sb.append("unlimited)}");
           return sb.toString();
        }
    sb.append(this.SourceCodeLingualTreeMap.size());
    sb.append("+");
    int n = DictIDsVector.size();
    int m = 0;
    if(n>0) {
        for(int i=0;i<n;i++) {
            String key = (String)DictIDsVector.elementAt(i);
            SynchronizedTreeMap map = (SynchronizedTreeMap)DictIDTreeMap.get(key);
            m += map.size();
        }
    }
    sb.append(m);
    sb.append(")=");
    sb.append((this.SourceCodeLingualTreeMap.size() + m));
    sb.append("");
    sb.append( "}");
    return sb.toString();
  }

  /**
   * Like shortDesc, but lists each dictionary id on its own line, padded by UTIL_.Pad to 20
   * characters, with its entry count in a 5-character field.
   */
  public String toString () {
    StringBuffer sb = new StringBuffer();
    sb.append("{LingualOnlineTranslator: ");
    sb.append(ActualLocale);
    sb.append(", ");
    if( ActualMode == MODE_READ_ALL_AT_NEW) {
      sb.append( "MODE_READ_ALL_AT_NEW");
    } else if( ActualMode == MODE_READ_ONLY_WHEN_NEED) {
      sb.append( "MODE_READ_ONLY_WHEN_NEED");
    }
    sb.append(",  ");
    if(IsHungarian) {
        sb.append("unlimited}");
        return sb.toString();
    }
    sb.append(this.SourceCodeLingualTreeMap.size());
    sb.append("");
    int n = DictIDsVector.size();
    if(n>0) {
        for(int i=0;i<n;i++) {
            sb.append(UTIL_.CRLF);
            sb.append(UTIL_.TAB);
            String key = (String)DictIDsVector.elementAt(i);
            SynchronizedTreeMap map = (SynchronizedTreeMap)DictIDTreeMap.get(key);
            sb.append(UTIL_.Pad( key, 20));
            sb.append(" ");
            sb.append(UTIL_.ToFixLenString( map.size(), 5));
        }
    }
    sb.append( "}");
    return sb.toString();
  }

}
