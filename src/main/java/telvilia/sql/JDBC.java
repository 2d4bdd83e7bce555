package telvilia.sql;

import java.util.Date;
import java.util.Vector;

import telvilia.report.ReportModel;

public interface JDBC {
   /* TYPE_4: PURE JDBC driver */
   public static final int TYPE_4 = 2;

   /* TYPE_JDBCODBC: PURE JDBC driver realized over ODBC */
   public static final int TYPE_JDBCODBC = 3;
   
   /* TYPE_REMOTE: PURE JDBC driver over RMI */
   public static final int TYPE_REMOTE = 4;
   
   /* no logging */
   public static final int LOG_NO = 0;

   /* log data-access commands */
   public static final int LOG_COMMAND = 1;

   /* log data-access commands and the result */
   public static final int LOG_COMMAND_AND_RESULT = 10;

   //------------------------
   // setOpenCloseMode
   //------------------------
   /* setOpenCloseMode: the connection open/close executes automatically before/after 
                      commands */
   public static final int AUTO_OPEN_CLOSE_ON = 0;

   /* setOpenCloseMode: the connection open/close executes when open()/close() method called */
   public static final int AUTO_OPEN_CLOSE_OFF = 1;

   //------------------------
   // getTables
   //------------------------
   /* getTables method: index of column named "TABLE_CAT" among the columns of getTables() */
   public static final int TABLE_CAT = 0;

   /* getTables method: index of column named "TABLE_SCHEM" among the columns of getTables() */
   public static final int TABLE_SCHEM = 1;

   /* getTables method: index of column named "TABLE_NAME" among the columns of getTables()*/
   public static final int TABLE_NAME = 2;

   /* getTables method: index of column named "TABLE_TYPE" among the columns of getTables()*/
   public static final int TABLE_TYPE = 3;

   /* getTables method: index of column named "REMARKS" among the columns of getTables()*/
   public static final int TABLE_REMARKS = 4;

   //------------------------
   // getColumns
   //------------------------
   /*getColumns method: index of column named "COLUMN_NAME" among the columns of getColumns() */
   public static final int COLUMN_NAME = 3;

   /*getColumns method: index of column named "DATA_TYPE" among the columns of getColumns() */
   public static final int COLUMN_TYPE = 4;

   /*getColumns method: index of column named "TYPE_NAME" among the columns of getColumns() */
   public static final int COLUMN_TYPNAM = 5;

   public Integer getID();
   
   public void setLoggingLevel(int loglevel,String logfilename);

   public String getLog();

   public void setOpenCloseMode(int openclosemode);

   public int getOpenCloseMode();

   public String getNameOf();

   public void changeNameTo(String newname);

   public String getZoneName();

   public void open();

   public void close();

   /**
    * execSQL
    * @param cmdSQL command in SQL
    * @return description Vector
    * @throws SqlException
    */
   public Vector execSQL(String cmdSQL) throws SqlException;
   public Vector execSQL(String cmdSQL, String userid, String passwd) throws SqlException;
   public Vector execSQL(SqlQueryModel sqlQM) throws SqlException;
   public Vector execSQL(SqlQueryModel sqlQM, String userid, String passwd) throws SqlException;   
   
   public SqlResult executeSQL(String cmdSQL) throws SqlException;
   public SqlResult executeSQL(String cmdSQL, String userid, String passwd) throws SqlException;
   public SqlResult executeSQL(SqlQueryModel sqlQM) throws SqlException;
   public SqlResult executeSQL(SqlQueryModel sqlQM, String userid, String passwd) throws SqlException;
   
   public Vector doCommands(SqlCommandSet commands) throws SqlException;

   public boolean isOpened();

   public String[] getColumnNames() throws SqlException;

   public Vector getColumnClassNamesInVector() throws SqlException;

   public String[] getColumnClassNames() throws SqlException;

   public String getMRW();

   public String getTOUT();

   public void setMRW(String mrw);

   public void setTOUT(String tout);

   public int getServerType();

   public void kill();

   public Vector getTables() throws SqlException;

   public Vector getColumns(String tablename) throws SqlException;
   public DBOModel getDBOModel(String tablename) throws SqlException;
   public DBOModel getDBOModel(String tablename, String userid) throws SqlException;
   public ReportModel getReportModel(String userid,String reportname,Permissions permissions) throws SqlException;

   public Date getServerCurrentDateTime() throws SqlException;
   
   public SqlResult executeBatch(String path, String zipfilename) throws SqlException;
}
