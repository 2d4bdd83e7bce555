/*
 * Runs one database operation, chosen by CommandType, on a background thread and reports its
 * outcome to a callback on the Swing event dispatch thread. A constructor or a start overload
 * fixes what to run: raw SQL or a query model, a single command, or a batch split by an end sign.
 * start spawns a worker whose run swaps the database's open/close mode, executes, stores either a
 * result or an exception, restores the mode and posts a callback. Callers read the outcome through
 * getResult, and stop and shutDown clear the shared thread reference that run checks before doing
 * any work.
 */
package telvilia.sql.client;

import java.util.Vector;

import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.InProgressThread;
import telvilia.ext.client.ProgressIndicator;
import telvilia.ext.client.SwingHelper;
import telvilia.sql.JDBC;
import telvilia.sql.SqlCommand;
import telvilia.sql.SqlCommandSet;
import telvilia.sql.SqlError;
import telvilia.sql.SqlException;
import telvilia.sql.SqlQueryModel;
import telvilia.sql.SqlResult;
import telvilia.util.UTIL_;

public class SqlExecThread
implements Runnable
{
  public static final int COMMAND_execSQL = 1;
  public static final int COMMAND_executeSQL = 2;
  public static final int COMMAND_doCommand = 3;
  public static final int COMMAND_BY_METHODNAME = 4;
  public static final int COMMAND_executeBatch = 5;
  /**
   * Worker created by start; run executes only if it still equals this field, so stop nulling it
   * cancels a worker that has not yet reached that check. Volatile because callers write it and
   * the worker reads it.
   */
  protected volatile Thread execThread;
  protected static final int SLEEP_INTERVAL = 50;
  protected int ModeFlag;
  /**
   * Open/close mode the database had before run replaced it with ModeFlag; run restores it after
   * execution, whether the work failed or not.
   */
  protected int LastModeFlag;
  protected String SQL;
  protected String StatementEndSign;
  protected SqlQueryModel Query;
  protected SqlCommand Command;
  protected JDBC Database;
  protected String MRW;
  protected String TOUT;
  protected ProgressIndicator Indicator;
  protected SqlCallback Callback;
  protected SqlResult Result;
  protected InProgressThread InProgress;
  /**
   * Failure captured by run, which getResult rethrows in place of Result.
   */
  protected SqlException SqlExc;
  protected int CommandType;
  /**
   * Set by shutDown; it makes run skip the work if seen early, or report SHUTDOWN instead of ready
   * or error.
   */
  protected boolean ShutDown;
  protected String WaitMessage = null;
  
  private static int COUNT_OF = 0;
  
  /**
   * Leaves SQL, command and database unset for subclasses to fill in before start.
   */
  protected SqlExecThread()
  {
    this.execThread = null;
    this.ModeFlag = JDBC.AUTO_OPEN_CLOSE_ON;
    this.LastModeFlag = JDBC.AUTO_OPEN_CLOSE_ON;
  }
  
  
  public SqlExecThread(SqlCommand command, JDBC database, int openingclosingtype, ProgressIndicator progressindicator, SqlCallback callback)
  {
    this.execThread = null;
    this.ModeFlag = JDBC.AUTO_OPEN_CLOSE_ON;
    this.LastModeFlag = JDBC.AUTO_OPEN_CLOSE_ON;
    this.SQL = null;
    this.StatementEndSign = null;
    this.Query = null;
    this.Command = command;
    this.CommandType = COMMAND_doCommand;
    this.Database = database;
    this.ModeFlag = openingclosingtype;
    this.Indicator = progressindicator;
    this.Callback = callback;
    this.SqlExc = null;
  }
  
  
  public SqlExecThread(String SQL, int commandtype, JDBC database, SqlCallback callback)
  {
    this(SQL, commandtype, database, JDBC.AUTO_OPEN_CLOSE_ON, null, callback);
  }
  

  public SqlExecThread(String SQL, int commandtype, JDBC database, int openingclosingtype, SqlCallback callback)
  {
    this(SQL, commandtype, database, openingclosingtype, null, callback);
  }
  
  
  public SqlExecThread(String SQL, int commandtype, JDBC database, int openingclosingtype, ProgressIndicator progressindicator, SqlCallback callback)
  {
    this(SQL, commandtype, database, null, null, openingclosingtype, progressindicator, callback);
  }
  
  
  public SqlExecThread(String SQL, int commandtype, JDBC database, String mrw, String tout, SqlCallback callback)
  {
    this(SQL, commandtype, database, mrw, tout, JDBC.AUTO_OPEN_CLOSE_ON, null, callback);
  }
  
  
  /**
   * SQL must not be null, because copying it with new String throws NullPointerException. Query is
   * left unset.
   */
  public SqlExecThread(String SQL, int commandtype, JDBC database, String mrw, String tout, int openingclosingtype, ProgressIndicator progressindicator, SqlCallback callback)
  {
    this.execThread = null;
    this.ModeFlag = JDBC.AUTO_OPEN_CLOSE_ON;
    this.LastModeFlag = JDBC.AUTO_OPEN_CLOSE_ON;
    this.SQL = new String(SQL);
    this.StatementEndSign = null;
    this.CommandType = commandtype;
    this.Database = database;
    this.MRW = mrw;
    this.TOUT = tout;
    this.ModeFlag = openingclosingtype;
    this.Indicator = progressindicator;
    this.Callback = callback;
    this.SqlExc = null;
  }
  
  
  /**
   * The batch text is kept as given; isEmpty treats the instance as empty if either it or the end
   * sign is null.
   */
  public SqlExecThread(String sqlbatch, String statementendsign, JDBC database, int openingclosingtype, ProgressIndicator progressindicator, SqlCallback callback)
  {
    this.execThread = null;
    this.ModeFlag = JDBC.AUTO_OPEN_CLOSE_ON;
    this.LastModeFlag = JDBC.AUTO_OPEN_CLOSE_ON;
    this.SQL = sqlbatch;
    this.StatementEndSign = statementendsign;
    this.Query = null;
    this.Command = null;
    this.CommandType = COMMAND_executeBatch;
    this.Database = database;
    this.ModeFlag = openingclosingtype;
    this.Indicator = progressindicator;
    this.Callback = callback;
    this.SqlExc = null;
  }


  /**
   * Keeps its own SqlQueryModel built from the given one and leaves SQL null, so execSQL and
   * executeSQL fall back to the query.
   */
  public SqlExecThread(SqlQueryModel query, int commandtype, JDBC database, String mrw, String tout, int openingclosingtype, ProgressIndicator progressindicator, SqlCallback callback)
  {
    this.execThread = null;
    this.ModeFlag = JDBC.AUTO_OPEN_CLOSE_ON;
    this.LastModeFlag = JDBC.AUTO_OPEN_CLOSE_ON;
    this.SQL = null;
    this.StatementEndSign = null;
    this.Query = new SqlQueryModel(query);
    this.CommandType = commandtype;
    this.Database = database;
    this.MRW = mrw;
    this.TOUT = tout;
    this.ModeFlag = openingclosingtype;
    this.Indicator = progressindicator;
    this.Callback = callback;
    this.SqlExc = null;
  }

  
  /**
   * A null argument throws NullPointerException. start shows this message and stop clears it.
   */
  public void setTranslatedWaitMessage(String waitmsg)
  {
    WaitMessage = new String(waitmsg);
  }
  
  public void enableDefaultWaitMessage()
  {
    // Installs a fixed default text after passing it through the application translator.
    setTranslatedWaitMessage(AppAssistant.Translate("Adatok olvasása folyamatban ..."));
  }

  public void setMRW(String mrw)
  {
    MRW = mrw;
  }
  
  public void setTOUT(String tout)
  {
    TOUT = tout;
  }
  
  public void setIndicator(ProgressIndicator indicator)
  {
    Indicator = indicator;
  }
  
  public void setCallback(SqlCallback callback)
  {
    Callback = callback;
  }
  
  
  /**
   * Swaps in another database wrapper for later starts without touching CommandType or the stored
   * SQL.
   */
  public void revive(JDBC database)
  {
    Database = database;
  }
  

  /**
   * Each start launches a new worker thread named after the runtime class and a counter shared by
   * all instances, e.g. "telvilia.sql.client.SqlExecThread(3)" on the third start. The progress
   * thread is created once and reused by later starts.
   */
  public void start()
  {
    ShutDown = false;
    if (WaitMessage != null)
    {
      AppAssistant.SetTranslatedWaitMessage(WaitMessage);
    }
    COUNT_OF++;

    StringBuffer sb = new StringBuffer();
    sb.append(getClass().getName());
    sb.append("(");
    sb.append(COUNT_OF);
    sb.append(")");

    this.execThread = new Thread(this, sb.toString());
    this.execThread.start();
    if (Indicator != null)
    {
      if (InProgress == null)
      {
        InProgress = new InProgressThread(Indicator);
      }
      InProgress.start();
      InProgress.on();
    }
  }
  
  /**
   * Replaces the SQL text but keeps CommandType; for execSQL and executeSQL a non-empty text takes
   * precedence over any stored query.
   */
  public void start(String otherSQL)
  {
    SQL = otherSQL;
    start();
  }
  
  /**
   * Switches this instance to single-command mode for this and every later start.
   */
  public void start(SqlCommand command)
  {
    Command = command;
    CommandType = COMMAND_doCommand;
    start();
  }
  
  /**
   * A worker that has not yet passed its first check in run returns without executing or calling
   * back; one already past it runs to completion.
   */
  public void stop()
  {
    if (InProgress != null) 
    {
      InProgress.off();
      InProgress.stop();
    }
    this.execThread = null;
    
    if (WaitMessage != null)
    {
      AppAssistant.ClearWaitMessage();
    }    
  }
  
  public void shutDown()
  {
    ShutDown = true;
    stop();
  }
  
  
  /**
   * execThread is cleared only by stop and shutDown, not by run, so this stays true after the work
   * finishes until one of them is called.
   */
  public boolean isRunning()
  {
    boolean retval;
    retval = false;
    
    if (this.execThread != null)
      retval = true;
    
    return retval;
  }
  
  
  /**
   * Decides whether run has anything to execute. For example, CommandType 1 with SQL empty and
   * Query null gives true. Any type not handled here, such as COMMAND_BY_METHODNAME, counts as
   * empty.
   */
  public boolean isEmpty()
  {
    boolean retval;
    retval = true;
    
    if (CommandType == COMMAND_execSQL || CommandType == COMMAND_executeSQL)
    {
      if (!UTIL_.Empty(SQL))
      {
        retval = false;
      }
      else
      {
        retval = (Query == null || Query.isEmpty());
      }
    }
    else if (CommandType == COMMAND_doCommand)
    {
      retval = (Command == null);
    }
    else if (CommandType == COMMAND_executeBatch)
    {
      retval = (SQL == null || StatementEndSign == null);
    }
    
    return retval;
  }
   
  
  /**
   * Each run starts with a fresh result holding an empty vector, so an empty instance still yields
   * a non-null result and a ready callback.
   */
  public void run()
  {
    Result = new SqlResult();
    Result.ResultVector = new Vector();
    boolean closeafter, error;
    closeafter = error = false;

    SqlExc = null;

    Thread thisThread = Thread.currentThread();

    // A worker from an earlier start, or one cancelled by stop or shutDown before reaching here,
    // does nothing and posts no callback.
    if (this.execThread == thisThread && !ShutDown)
    {
      LastModeFlag = Database.getOpenCloseMode();
      Database.setOpenCloseMode(ModeFlag);

      if (!error && !isEmpty())
      {
        try
        {
          switch (CommandType)
          {
            case COMMAND_execSQL:
              if (!UTIL_.Empty(SQL))
              {
                // Only the row vector is replaced here; for executeSQL the whole result object
                // comes from the database.
                Result.ResultVector = Database.execSQL(SQL, MRW, TOUT);
              }
              else
              {
                Result.ResultVector = Database.execSQL(Query, MRW, TOUT);
              }
              break;
            case COMMAND_executeSQL:
              if (!UTIL_.Empty(SQL))
              {
                Result = Database.executeSQL(SQL, MRW, TOUT);
              }
              else
              {
                Result = Database.executeSQL(Query, MRW, TOUT);
              }
              break;
            case COMMAND_doCommand:
              // The single command is wrapped in a set, and the first entry of the returned vector
              // is taken as its result.
              SqlCommandSet commandset = new SqlCommandSet(Command);
              Vector v = Database.doCommands(commandset);
              Result = (SqlResult)v.elementAt(0);
              break;
            case COMMAND_executeBatch:
              Result = Database.executeBatch(SQL, StatementEndSign);
              break;
            default:
              Result = null;
              throw new SqlException(new SqlError(SQL, "No such commandtype: " + CommandType), new Exception());
          }
        }
        catch (SqlException e)
        {
          SqlExc = e;
          error = true;
        }
        catch (Throwable t)
        {
          SqlExc = new SqlException(t);
          error = true;
        }
      }
      try
      {
        // sleep is static and pauses the current worker for 50 ms, so it runs even if stop has
        // already nulled the field.
        this.execThread.sleep(SLEEP_INTERVAL);
      }
      catch (InterruptedException ie)
      {
      }
      // Runs after a failure too, because both catch blocks let control reach this line.
      Database.setOpenCloseMode(LastModeFlag);
      if (Callback != null)
      {
        Runnable r;
        r = null;
        // ShutDown is read again here, so a shutDown during execution turns the report into
        // SHUTDOWN even if the work succeeded.
        if (!ShutDown)
        {
          if (error)
          {
            r = new Runnable()
            {
              public void run()
              {
                Callback.callback(SqlCallback.ERROR, "error");
              }
            };
          }
          else
          {
            r = new Runnable()
            {
              public void run()
              {
                Callback.callback(SqlCallback.READY_NOERROR, "ready");
              }
            };
          }
        }
        else
        {
          r = new Runnable()
          {
            public void run()
            {
              Callback.callback(SqlCallback.SHUTDOWN, "shutdown");
            }
          };
        }
        if (r != null)
        {
          // Callbacks run on the Swing event thread, so listeners may update the UI directly.
          SwingHelper.RunOnEventDispatchThread(r);
        }
      }
    }
  }
  
  
  /**
   * A stored exception is rethrown instead of returning the result.
   */
  public SqlResult getResult()
    throws SqlException
  {
    if (SqlExc != null)
      throw SqlExc;
    
    return Result;
  }
  
  
  public JDBC getDatabase()
  {
    return Database;
  }
}
