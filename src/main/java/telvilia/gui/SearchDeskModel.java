/*
 * Holds the state of a search panel for one database object. That state covers the object name,
 * its category, sorted maps of orders and search types, details of the current order, the names of
 * the unique ID and unique NAME fields, and the App, JDBC, DBOModel and parameters the model works
 * with. The main constructor fills in what the caller leaves null: it builds a database from App
 * and fetches the DBO model by category and object name. It fails with an Exception when either
 * unique field is missing. The two shorter constructors delegate to it with nulls, or with a
 * Properties object holding only a category.
 */
package telvilia.gui;

import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.sql.DBField;
import telvilia.sql.DBOModel;
import telvilia.sql.JDBC;
import telvilia.sql.VisualField;
import telvilia.util.UTIL_;

/* *************************************************** */
/* ************************************************** */
/*                   keresőpanel modell              */
/* ************************************************** */
/* ************************************************** */

public class SearchDeskModel extends GUIModel
{
  /* -------------------------------------------------- */
  /*                       mezői                        */
  /* -------------------------------------------------- */
  String Category;
  String ObjectName;
  /**
   * TreeMap keeps both maps iterated in key order. Neither map is filled in this class's code.
   */
  SortedMap Orders;                // az összes rendezési sorrend
  SortedMap SearchTypes;           // az összes lehetséges keresési típus
  
  VisualField VisualFieldActualOrder;
  DBField DBFieldActualOrder;
  int TypeOfActualOrder;
  
  String NameOfUniqIDField;        // az objektum egyedi azonosítójának mezőneve
  String NameOfUniqNameField;        // az objektum egyedi nevének mezőneve
  
  /**
   * Five distinct integer codes, 1 to 5, one per field kind: string, text, numeric, date and
   * logical.
   */
  final static int TYPE_STRING  = 1;
  final static int TYPE_TEXT    = 2;
  final static int TYPE_NUMERIC = 3;
  final static int TYPE_DATE    = 4;
  final static int TYPE_LOGICAL = 5;

  App App;
  JDBC Database;
  DBOModel DBOModel;
  Properties Params;
  
  /* -------------------------------------------------- */
  /*                  konstruktora                      */
  /* -------------------------------------------------- */
  public SearchDeskModel( String objectname 
                        , App app
                        , JDBC database
                        , DBOModel dbomodel
                        , Properties params 
                        )
   throws Exception                           
  {
     // Registers this model under the name "SearchDesk" in GUIModel before any field is set.
     super("SearchDesk") ;

     Orders = new TreeMap();
     SearchTypes = new TreeMap();
     
     // Throws NullPointerException when objectname is null, because the String copy constructor
     // rejects null.
     ObjectName = new String(objectname);
     App = app;
     
     // Must run after App is assigned, because the fallback database comes from App. An object
     // named "X" gets a JDBC instance tagged "SearchDesk:X".
     if (database==null)
     {
       Database = App.newJDBCInstance("SearchDesk:"+ObjectName);
     }
     else
     {
       Database = database;
     }

     // Category defaults to "Glxy". It is replaced only when params exist and their "Category"
     // value is not empty according to UTIL_.Empty.
     Category = new String( "Glxy" );
     if (params!=null)
     {
      String category = params.getProperty("Category");
      if (UTIL_.Empty(category)==false) Category=category;
     }

     // Runs after both Category and Database are settled, because the fallback DBO model is looked
     // up in that database by that category and object name.
     if (dbomodel==null)
     {
       DBOModel = Database.getDBOModel( Category, ObjectName );
     }
     else
     {
       DBOModel = dbomodel;
     }
     
     // A missing unique ID field shows up as a NullPointerException from the chained call. It is
     // rethrown as an Exception whose message names the object and appends the DBO model's
     // formatted dump on a new line.
     try
     {
      NameOfUniqIDField = DBOModel.getUniqIDField().fieldName();
     }
     catch (NullPointerException e)
     {
       StringBuffer sb = new StringBuffer();
       sb.append("'");
       sb.append(ObjectName);
       sb.append("' does not have unique ID field");  
       sb.append(UTIL_.CRLF);
       sb.append(DBOModel.toFormattedString());
       throw new Exception( sb.toString() );
     }
  
     // Same check and message format as above, this time for the unique NAME field.
     try
     {
      NameOfUniqNameField = DBOModel.getUniqNameField().fieldName();
     }
     catch (NullPointerException e)
     {
       StringBuffer sb = new StringBuffer();
       sb.append("'");
       sb.append(ObjectName);
       sb.append("' does not have unique NAME field");  
       sb.append(UTIL_.CRLF);
       sb.append(DBOModel.toFormattedString());
       throw new Exception( sb.toString() );
     }
     
     // Kept exactly as passed, possibly null. getParam handles the null case.
     Params = params;
  }


  public SearchDeskModel( String objectname 
                        , App app
                        ) 
   throws Exception
  {
    // Passes all nulls, so the database comes from App, the category is "Glxy" and the DBO model
    // is fetched from that database.
    this( objectname, app, null, null, null );
  }
  


  public SearchDeskModel( String category 
                        , String objectname 
                        , App app
                        ) 
   throws Exception
  {
    // The category travels through a one-entry Properties object, so it reaches the main
    // constructor's "Category" lookup.
    this( objectname, app, null, null, categoryParams(category) );
  }
  
  /* -------------------------------------------------- */
  /*      a kategóriát tartalmazó paraméterek           */
  /* -------------------------------------------------- */
  private static Properties categoryParams(String category)
  {
    Properties params = new Properties();
    // Properties rejects a null value, so a null category throws NullPointerException here.
    params.setProperty("Category",category);
    return params;
  }


  /* -------------------------------------------------- */
  /*                        assistant-je                */
  /* -------------------------------------------------- */
  public AppAssistant getAssistant()
  {
    // Asks App on every call, so the result always reflects App's current assistant.
    return App.getAssistant();
  }
  
  /* -------------------------------------------------- */
  /*         DBO modeljének elkérése                    */
  /* -------------------------------------------------- */
  public DBOModel getDBOModel()
  {
    return DBOModel;
  }
  
  /* -------------------------------------------------- */
  /*             adatbázisa                             */
  /* -------------------------------------------------- */
  public JDBC getDatabase()
  {
    return Database;
  }
  
  /* -------------------------------------------------- */
  /*              paramétereiből egyet elkér            */
  /* -------------------------------------------------- */
  public String getParam(String paramname)
  {
    // Returns null both when no parameters were given and when the named parameter is absent.
    if (Params==null) return null; 
    return Params.getProperty(paramname);
  }
}
