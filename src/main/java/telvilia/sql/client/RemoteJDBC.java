package telvilia.sql.client;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import telvilia.report.ReportModel;
import telvilia.sql.BlobData;
import telvilia.sql.DBOModel;
import telvilia.sql.DCT;
import telvilia.sql.JDBC;
import telvilia.sql.Permissions;
import telvilia.sql.SqlBuLo;
import telvilia.sql.SqlColumn;
import telvilia.sql.SqlColumnSet;
import telvilia.sql.SqlCommand;
import telvilia.sql.SqlCommandSet;
import telvilia.sql.SqlCommandSignedByServer;
import telvilia.sql.SqlDelete;
import telvilia.sql.SqlError;
import telvilia.sql.SqlException;
import telvilia.sql.SqlInsert;
import telvilia.sql.SqlQueryModel;
import telvilia.sql.SqlResult;
import telvilia.sql.SqlResultSetMetaData;
import telvilia.sql.SqlRow;
import telvilia.sql.SqlSelect;
import telvilia.sql.SqlUpdate;
import telvilia.sql.SqlUtils;

/**
 * The client side JDBC of the application: it reaches the database described by a DCT
 * (driver, JDBCPrefix + Server [+ ":" + ServerPort] + JDBCSuffix, user, password) and runs plain
 * SQL and command sets (select, insert, update, delete) there. Values of commands are always
 * bound as statement parameters. A command set runs in one transaction.
 */
public class RemoteJDBC implements JDBC
{
    private static int COUNT_OF = 0;

    private final Integer ID;
    private String Name;
    private final DCT Dct;
    private volatile Connection Conn;
    private int OpenCloseMode;
    private int LogLevel;
    private String LogFileName;
    private final StringBuffer Log;
    private String MRW;
    private String TOUT;
    private SqlResultSetMetaData LastMetaData;

    public RemoteJDBC(String name, DCT dct) throws SqlException
    {
        synchronized (RemoteJDBC.class)
        {
            COUNT_OF++;
            ID = Integer.valueOf(COUNT_OF);
        }
        Name = name;
        Dct = new DCT(dct);
        OpenCloseMode = AUTO_OPEN_CLOSE_ON;
        LogLevel = LOG_NO;
        Log = new StringBuffer();
        MRW = "0";
        TOUT = "0";
        String driver = Dct.getJDBCDriver();
        if (driver != null && driver.trim().length() > 0)
        {
            try
            {
                Class.forName(driver.trim());
            }
            catch (ClassNotFoundException e)
            {
                throw new SqlException(new SqlError(name, "JDBC driver not found: " + driver), e);
            }
        }
    }

    /** JDBCPrefix + Server [+ ":" + ServerPort] + JDBCSuffix. */
    public String getURL()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(Dct.getJDBCPrefix());
        sb.append(Dct.getServer());
        if (Dct.getServerPort() != null && Dct.getServerPort().trim().length() > 0)
        {
            sb.append(":");
            sb.append(Dct.getServerPort().trim());
        }
        sb.append(Dct.getJDBCSuffix());
        return sb.toString();
    }

    public Integer getID() { return ID; }

    public String getNameOf() { return Name; }

    public void changeNameTo(String newname) { Name = newname; }

    public String getZoneName() { return Dct.getDomain(); }

    public int getServerType() { return Dct.getServerType(); }

    public String getMRW() { return MRW; }

    public String getTOUT() { return TOUT; }

    public void setMRW(String mrw) { MRW = mrw; }

    public void setTOUT(String tout) { TOUT = tout; }

    // ---------------------------------------------------------------------------------------
    // connection
    // ---------------------------------------------------------------------------------------

    public void setOpenCloseMode(int openclosemode) { OpenCloseMode = openclosemode; }

    public int getOpenCloseMode() { return OpenCloseMode; }

    public synchronized boolean isOpened()
    {
        try
        {
            return Conn != null && !Conn.isClosed();
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    public synchronized void open()
    {
        try
        {
            connect();
        }
        catch (SqlException e)
        {
            log("open failed: " + e.getMessage());
        }
    }

    private synchronized Connection connect() throws SqlException
    {
        if (isOpened()) return Conn;
        try
        {
            Conn = DriverManager.getConnection(getURL(), Dct.getUser(), Dct.getPassword());
            return Conn;
        }
        catch (SQLException e)
        {
            throw error(getURL(), e);
        }
    }

    public synchronized void close()
    {
        if (Conn == null) return;
        try
        {
            Conn.close();
        }
        catch (SQLException e)
        {
            log("close failed: " + e);
        }
        Conn = null;
    }

    /** Drops the connection at once, even in the middle of a command. */
    public void kill()
    {
        Connection c = Conn;
        Conn = null;
        if (c == null) return;
        try
        {
            c.close();
        }
        catch (SQLException e)
        {
            log("kill: " + e);
        }
    }

    /** Closes after a command in the automatic open/close mode. */
    private void release()
    {
        if (OpenCloseMode == AUTO_OPEN_CLOSE_ON) close();
    }

    // ---------------------------------------------------------------------------------------
    // logging
    // ---------------------------------------------------------------------------------------

    public void setLoggingLevel(int loglevel, String logfilename)
    {
        LogLevel = loglevel;
        LogFileName = logfilename;
    }

    public String getLog() { return Log.toString(); }

    private void log(String s)
    {
        if (LogLevel == LOG_NO) return;
        String line = new Date() + " " + Name + ": " + s;
        Log.append(line).append("\r\n");
        if (LogFileName != null && LogFileName.length() > 0)
        {
            try
            {
                PrintWriter pw = new PrintWriter(new FileWriter(LogFileName, true));
                pw.println(line);
                pw.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private void logResult(SqlResult result)
    {
        if (LogLevel >= LOG_COMMAND_AND_RESULT) log("  -> " + result);
    }

    private SqlException error(String causedby, SQLException e)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(e.getMessage());
        if (e.getSQLState() != null) sb.append(" (SQLState ").append(e.getSQLState()).append(")");
        log("error: " + sb);
        return new SqlException(new SqlError(causedby, sb.toString()), e);
    }

    private static int toInt(String s)
    {
        try
        {
            return (s == null) ? 0 : Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------
    // plain SQL
    // ---------------------------------------------------------------------------------------

    public Vector execSQL(String cmdSQL) throws SqlException
    {
        return executeSQL(cmdSQL).ResultVector;
    }

    /** The second and third arguments are the maximum row count and the time-out (seconds). */
    public Vector execSQL(String cmdSQL, String mrw, String tout) throws SqlException
    {
        return executeSQL(cmdSQL, mrw, tout).ResultVector;
    }

    public Vector execSQL(SqlQueryModel sqlQM) throws SqlException
    {
        return executeSQL(sqlQM).ResultVector;
    }

    public Vector execSQL(SqlQueryModel sqlQM, String mrw, String tout) throws SqlException
    {
        return executeSQL(sqlQM, mrw, tout).ResultVector;
    }

    public SqlResult executeSQL(String cmdSQL) throws SqlException
    {
        return executeSQL(cmdSQL, MRW, TOUT);
    }

    public SqlResult executeSQL(SqlQueryModel sqlQM) throws SqlException
    {
        return executeSQL(sqlQM, MRW, TOUT);
    }

    public SqlResult executeSQL(SqlQueryModel sqlQM, String mrw, String tout) throws SqlException
    {
        if (sqlQM == null || sqlQM.isEmpty())
            throw new SqlException("executeSQL", "Empty query");
        return executeSQL(sqlQM.getSQL(), mrw, tout);
    }

    /** A query gives its rows; any other statement the count of rows it changed (RecNO). */
    public synchronized SqlResult executeSQL(String cmdSQL, String mrw, String tout) throws SqlException
    {
        Connection c = connect();
        try
        {
            return run(c, cmdSQL, new Vector(), toInt(mrw), toInt(tout));
        }
        catch (SQLException e)
        {
            throw error(cmdSQL, e);
        }
        finally
        {
            release();
        }
    }

    private SqlResult run(Connection c, String sql, Vector params, int mrw, int tout) throws SQLException
    {
        log(sql + (params.size() > 0 ? "  " + params : ""));
        PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        try
        {
            if (mrw > 0) ps.setMaxRows(mrw);
            if (tout > 0) ps.setQueryTimeout(tout);
            bind(ps, params);
            SqlResult result = new SqlResult();
            if (ps.execute())
            {
                ResultSet rs = ps.getResultSet();
                readRows(rs, result);
                rs.close();
            }
            else
            {
                result.RecNO = ps.getUpdateCount();
                try
                {
                    ResultSet keys = ps.getGeneratedKeys();
                    if (keys != null)
                    {
                        if (keys.next())
                        {
                            Object key = keys.getObject(1);
                            if (key instanceof Number) result.LastUniqID = ((Number)key).intValue();
                        }
                        keys.close();
                    }
                }
                catch (SQLException e)
                {
                    // no generated key for this statement
                }
            }
            logResult(result);
            return result;
        }
        finally
        {
            ps.close();
        }
    }

    private void bind(PreparedStatement ps, Vector params) throws SQLException
    {
        for (int i = 0; i < params.size(); i++)
        {
            Object o = params.elementAt(i);
            int type = java.sql.Types.VARCHAR;
            if (o instanceof SqlColumn)
            {
                SqlColumn column = (SqlColumn)o;
                type = column.ColumnType;
                o = column.NewValue;
            }
            if (o == null) ps.setNull(i + 1, type == 0 ? java.sql.Types.VARCHAR : type);
            else if (o instanceof BlobData) ps.setBytes(i + 1, ((BlobData)o).getBytes());
            else if (o instanceof Date && !(o instanceof java.sql.Timestamp || o instanceof java.sql.Date || o instanceof java.sql.Time))
                ps.setTimestamp(i + 1, new java.sql.Timestamp(((Date)o).getTime()));
            else ps.setObject(i + 1, o);
        }
    }

    private void readRows(ResultSet rs, SqlResult result) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        result.MetaData = new SqlResultSetMetaData(md, getServerType());
        LastMetaData = result.MetaData;
        int n = md.getColumnCount();
        int index = 0;
        while (rs.next())
        {
            SqlRow row = new SqlRow(index++);
            for (int i = 1; i <= n; i++)
            {
                Object o = rs.getObject(i);
                if (o instanceof Blob)
                {
                    try
                    {
                        o = new BlobData((Blob)o);
                    }
                    catch (Exception e)
                    {
                        throw new SQLException("Unable to read BLOB column " + i + ": " + e);
                    }
                }
                else if (o instanceof Clob)
                {
                    Clob clob = (Clob)o;
                    o = clob.getSubString(1, (int)clob.length());
                }
                row.addElement(o);
            }
            result.ResultVector.addElement(row);
        }
        result.RecNO = result.ResultVector.size();
    }

    /**
     * Runs the statements of sqlbatch, separated by statementendsign (a line of its own or the
     * end of a statement). The result holds the rows of the last query and the sum of the rows
     * changed.
     */
    public synchronized SqlResult executeBatch(String sqlbatch, String statementendsign) throws SqlException
    {
        Connection c = connect();
        SqlResult total = new SqlResult();
        String current = "";
        try
        {
            boolean autocommit = c.getAutoCommit();
            c.setAutoCommit(false);
            try
            {
                int from = 0;
                while (from < sqlbatch.length())
                {
                    int end = sqlbatch.indexOf(statementendsign, from);
                    if (end < 0) end = sqlbatch.length();
                    current = sqlbatch.substring(from, end).trim();
                    from = end + statementendsign.length();
                    if (current.length() == 0) continue;
                    SqlResult r = run(c, current, new Vector(), 0, toInt(TOUT));
                    if (r.MetaData != null)
                    {
                        total.ResultVector = r.ResultVector;
                        total.MetaData = r.MetaData;
                    }
                    else if (r.RecNO > 0) total.RecNO += r.RecNO;
                }
                c.commit();
            }
            catch (SQLException e)
            {
                c.rollback();
                throw e;
            }
            finally
            {
                c.setAutoCommit(autocommit);
            }
            return total;
        }
        catch (SQLException e)
        {
            throw error(current, e);
        }
        finally
        {
            release();
        }
    }

    // ---------------------------------------------------------------------------------------
    // command sets
    // ---------------------------------------------------------------------------------------

    /**
     * Runs the commands in one transaction and gives one SqlResult for each, in order. If one
     * fails, nothing of the set is kept. Business logic commands (SqlBuLo) are notified after
     * the commit.
     */
    public synchronized Vector doCommands(SqlCommandSet commands) throws SqlException
    {
        Connection c = connect();
        Vector results = new Vector();
        String current = "";
        try
        {
            boolean autocommit = c.getAutoCommit();
            c.setAutoCommit(false);
            try
            {
                int n = commands.size();
                for (int i = 0; i < n; i++)
                {
                    SqlCommand command = commands.getElementAt(i);
                    current = command.toString();
                    results.addElement(doCommand(c, command));
                }
                c.commit();
            }
            catch (SQLException e)
            {
                c.rollback();
                throw e;
            }
            catch (SqlException e)
            {
                c.rollback();
                throw e;
            }
            finally
            {
                c.setAutoCommit(autocommit);
            }
        }
        catch (SQLException e)
        {
            throw error(current, e);
        }
        finally
        {
            release();
        }
        for (int i = 0; i < commands.size(); i++)
        {
            SqlCommand command = commands.getElementAt(i);
            if (command instanceof SqlBuLo)
            {
                SqlBuLo bulo = (SqlBuLo)command;
                bulo.noticeSuccessfulCommandSetOnClientSide(this, commands);
                try
                {
                    bulo.noticeSuccessfulAndCommittedCommandSetFromServer(commands);
                }
                catch (SqlException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    throw new SqlException(new SqlError(bulo.toString(), "Business logic failed after commit: " + e), e);
                }
            }
        }
        return results;
    }

    private SqlResult doCommand(Connection c, SqlCommand command) throws SQLException, SqlException
    {
        if (command instanceof SqlCommandSignedByServer
            && ((SqlCommandSignedByServer)command).getSigningLevel() != SqlCommandSignedByServer.OFF)
            throw new SqlException(new SqlError(command.toString(),
                "Commands signed by the server need the application server; this connection goes to the database directly"), null);
        if (command instanceof SqlBuLo) return new SqlResult();
        Vector params = new Vector();
        String sql;
        if (command instanceof SqlSelect) sql = selectOf((SqlSelect)command, params);
        else if (command instanceof SqlInsert) sql = insertOf(command.getColumnSet(), params);
        else if (command instanceof SqlUpdate) sql = updateOf(command.getColumnSet(), params);
        else if (command instanceof SqlDelete) sql = deleteOf(command.getColumnSet(), params);
        else throw new SqlException(new SqlError(String.valueOf(command), "Unknown command type"), null);
        if (sql == null) return new SqlResult(); // an update with nothing changed
        int mrw = command.getMRW() > 0 ? command.getMRW() : toInt(MRW);
        int tout = command.getTOUT() > 0 ? command.getTOUT() : toInt(TOUT);
        return run(c, sql, params, command instanceof SqlSelect ? mrw : 0, tout);
    }

    private String selectOf(SqlSelect select, Vector params) throws SqlException
    {
        SqlColumnSet set = select.getColumnSet();
        SqlQueryModel query = new SqlQueryModel(set.getQueryModel());
        if (query.isEmpty()) throw new SqlException(new SqlError(select.toString(), "Select without query model"), null);
        query.setDistinct(select.isDistinct() || query.isDistinct());
        for (Enumeration en = set.elements(); en.hasMoreElements();)
        {
            SqlColumn column = (SqlColumn)en.nextElement();
            if (!column.ForWhere) continue;
            try
            {
                query.addWhereClause(SqlUtils.CreateParametricWhereString(column, params));
            }
            catch (SqlException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new SqlException(new SqlError(column.getFQName(), e.toString()), e);
            }
        }
        return query.getSQL();
    }

    private static String tableOf(SqlColumnSet set) throws SqlException
    {
        for (Enumeration en = set.elements(); en.hasMoreElements();)
        {
            SqlColumn column = (SqlColumn)en.nextElement();
            if (!column.ForWhere && column.TableName != null && column.TableName.length() > 0) return column.TableName;
        }
        throw new SqlException("RemoteJDBC", "No table name in the columns: " + set);
    }

    private static String insertOf(SqlColumnSet set, Vector params) throws SqlException
    {
        String table = tableOf(set);
        StringBuffer names = new StringBuffer();
        StringBuffer values = new StringBuffer();
        for (Enumeration en = set.elements(); en.hasMoreElements();)
        {
            SqlColumn column = (SqlColumn)en.nextElement();
            if (column.ForWhere || !table.equals(column.TableName)) continue;
            boolean expression = column.SQLforNewValue != null && column.SQLforNewValue.length() > 0;
            if (!expression && column.NewValue == null) continue; // left to the database (default, identity)
            if (names.length() > 0) { names.append(","); values.append(","); }
            names.append(column.ColumnName);
            if (expression) values.append(column.SQLforNewValue);
            else { values.append("?"); params.addElement(column); }
        }
        if (names.length() == 0) throw new SqlException("RemoteJDBC", "Nothing to insert into " + table);
        return "INSERT INTO " + table + " (" + names + ") VALUES (" + values + ")";
    }

    private static String identityWhere(SqlColumnSet set, Vector params) throws SqlException
    {
        SqlColumn identity = set.getIdentityColumn();
        if (identity == null) throw new SqlException("RemoteJDBC", "No identity column in: " + set);
        if (identity.OldValue == null) throw new SqlException("RemoteJDBC", "No identity value in: " + identity.getFQName());
        params.addElement(identity.OldValue);
        return " WHERE " + identity.ColumnName + "=?";
    }

    private static String updateOf(SqlColumnSet set, Vector params) throws SqlException
    {
        String table = tableOf(set);
        StringBuffer sets = new StringBuffer();
        for (Enumeration en = set.elements(); en.hasMoreElements();)
        {
            SqlColumn column = (SqlColumn)en.nextElement();
            if (column.ForWhere || column.IsIdentity || !table.equals(column.TableName)) continue;
            boolean expression = column.SQLforNewValue != null && column.SQLforNewValue.length() > 0;
            if (!expression && (column.IsReadOnly || !column.isChanged())) continue;
            if (sets.length() > 0) sets.append(",");
            sets.append(column.ColumnName).append("=");
            if (expression) sets.append(column.SQLforNewValue);
            else { sets.append("?"); params.addElement(column); }
        }
        if (sets.length() == 0) return null;
        return "UPDATE " + table + " SET " + sets + identityWhere(set, params);
    }

    private static String deleteOf(SqlColumnSet set, Vector params) throws SqlException
    {
        return "DELETE FROM " + tableOf(set) + identityWhere(set, params);
    }

    // ---------------------------------------------------------------------------------------
    // metadata
    // ---------------------------------------------------------------------------------------

    public String[] getColumnNames() throws SqlException
    {
        if (LastMetaData == null) throw new SqlException("getColumnNames", "No query has run yet");
        try
        {
            String[] names = new String[LastMetaData.getColumnCount()];
            for (int i = 0; i < names.length; i++) names[i] = LastMetaData.getColumnName(i + 1);
            return names;
        }
        catch (SQLException e)
        {
            throw error("getColumnNames", e);
        }
    }

    public Vector getColumnClassNamesInVector() throws SqlException
    {
        String[] names = getColumnClassNames();
        Vector v = new Vector();
        for (int i = 0; i < names.length; i++) v.addElement(names[i]);
        return v;
    }

    public String[] getColumnClassNames() throws SqlException
    {
        if (LastMetaData == null) throw new SqlException("getColumnClassNames", "No query has run yet");
        try
        {
            String[] names = new String[LastMetaData.getColumnCount()];
            for (int i = 0; i < names.length; i++) names[i] = LastMetaData.getColumnClassName(i + 1);
            return names;
        }
        catch (SQLException e)
        {
            throw error("getColumnClassNames", e);
        }
    }

    /** The tables and views, one SqlRow each (TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE, REMARKS). */
    public synchronized Vector getTables() throws SqlException
    {
        Connection c = connect();
        try
        {
            DatabaseMetaData md = c.getMetaData();
            ResultSet rs = md.getTables(null, null, "%", new String[] {"TABLE", "VIEW"});
            Vector v = rowsOf(rs, 5);
            rs.close();
            return v;
        }
        catch (SQLException e)
        {
            throw error("getTables", e);
        }
        finally
        {
            release();
        }
    }

    /** The columns of a table, one SqlRow each, as DatabaseMetaData.getColumns gives them. */
    public synchronized Vector getColumns(String tablename) throws SqlException
    {
        Connection c = connect();
        try
        {
            DatabaseMetaData md = c.getMetaData();
            String name = tablename;
            if (md.storesUpperCaseIdentifiers()) name = name.toUpperCase();
            else if (md.storesLowerCaseIdentifiers()) name = name.toLowerCase();
            ResultSet rs = md.getColumns(null, null, name, "%");
            Vector v = rowsOf(rs, 6);
            rs.close();
            return v;
        }
        catch (SQLException e)
        {
            throw error("getColumns", e);
        }
        finally
        {
            release();
        }
    }

    private static Vector rowsOf(ResultSet rs, int columns) throws SQLException
    {
        Vector v = new Vector();
        int index = 0;
        while (rs.next())
        {
            SqlRow row = new SqlRow(index++);
            for (int i = 1; i <= columns; i++) row.addElement(rs.getObject(i));
            v.addElement(row);
        }
        return v;
    }

    public DBOModel getDBOModel(String tablename) throws SqlException
    {
        return new DBOModel(null, tablename, this, null);
    }

    /** The model of name in category (the callers give the category first). */
    public DBOModel getDBOModel(String category, String name) throws SqlException
    {
        return new DBOModel(category, name, this, null);
    }

    /** Report definitions are served by the application server, which this connection does not reach. */
    public ReportModel getReportModel(String userid, String reportname, Permissions permissions) throws SqlException
    {
        throw new SqlException(new SqlError(reportname, "Report definitions need the application server; this connection goes to the database directly"), null);
    }

    /**
     * A service of the application server (such as signing by the server). This connection goes
     * to the database directly, so no such service is reachable.
     */
    public Vector requestServerService(String service, String method, Vector params) throws SqlException
    {
        throw new SqlException(new SqlError(service + "." + method, "No application server is reachable through " + getURL()), null);
    }

    public synchronized Date getServerCurrentDateTime() throws SqlException
    {
        String sql;
        switch (getServerType())
        {
            case DCT.ORACLE: sql = "SELECT SYSDATE FROM DUAL"; break;
            case DCT.MSSQL:  sql = "SELECT GETDATE()"; break;
            case DCT.DB2:    sql = "VALUES CURRENT TIMESTAMP"; break;
            case DCT.DERBY:  sql = "VALUES CURRENT_TIMESTAMP"; break;
            default: throw new SqlException("getServerCurrentDateTime", "Unknown server type " + getServerType());
        }
        SqlResult result = executeSQL(sql, "1", TOUT);
        Object o = result.getRowAt(0).getCellValueAt(0);
        return new Date(((Date)o).getTime());
    }

    public String toString()
    {
        return "{RemoteJDBC: ID=" + ID + ",Name=" + Name + ",URL=" + getURL() + "}";
    }
}
