package telvilia.sql;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the sql package: conditions of selection columns, date literals per server type,
 * the settings texts of the catalog tables, and small lookups.
 */
public class SqlUtils
{
    /** Operation codes of records and business logic. */
    public static final int OPERATION_NEW = 1;
    public static final int OPERATION_VIEW = 2;
    public static final int OPERATION_MODIFY = 3;
    public static final int OPERATION_DELETE = 4;

    private static final Pattern PROPERTY = Pattern.compile("<\\s*PROPERTY\\b([^>]*?)/?\\s*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\")");

    public static String OperationName(int operation)
    {
        switch (operation)
        {
            case OPERATION_NEW:    return "NEW";
            case OPERATION_VIEW:   return "VIEW";
            case OPERATION_MODIFY: return "MODIFY";
            case OPERATION_DELETE: return "DELETE";
            default:               return "UNKNOWN(" + operation + ")";
        }
    }

    /**
     * Reads the settings text of the catalog tables,
     * &lt;PROPERTIES&gt;&lt;PROPERTY key='K' value='V'/&gt;...&lt;/PROPERTIES&gt;, into Properties.
     * Values may be quoted with ' or ". Empty text gives no entry; a PROPERTY without key is an
     * error.
     */
    public static Properties ParseIntoProperties(String text) throws SqlException
    {
        Properties props = new Properties();
        if (text == null) return props;
        Matcher m = PROPERTY.matcher(text);
        while (m.find())
        {
            String key = null;
            String value = null;
            Matcher a = ATTRIBUTE.matcher(m.group(1));
            while (a.find())
            {
                String v = (a.group(2) != null) ? a.group(2) : a.group(3);
                if (a.group(1).equalsIgnoreCase("key")) key = v;
                else if (a.group(1).equalsIgnoreCase("value")) value = v;
            }
            if (key == null)
                throw new SqlException("ParseIntoProperties", "PROPERTY without key: " + m.group());
            props.setProperty(key, value == null ? "" : value);
        }
        return props;
    }

    /** The value of a setting that must be there. */
    public static String GetProperty(Properties props, String key) throws SqlException
    {
        String value = props.getProperty(key);
        if (value == null)
            throw new SqlException("GetProperty", "Missing property: " + key);
        return value;
    }

    // ---------------------------------------------------------------------------------------
    // History table settings: either a bare table name or
    // <PROPERTY key='Name' .../><PROPERTY key='SigningLevel' value='OFF|SIMPLE|CHAINED'/>
    // <PROPERTY key='TimeStamping' value='true|false'/>
    // ---------------------------------------------------------------------------------------

    private static Properties historyInfo(String info)
    {
        try
        {
            return ParseIntoProperties(info);
        }
        catch (SqlException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String DetermineText(String info)
    {
        if (info == null) return new String();
        Properties props = historyInfo(info);
        if (props.size() == 0) return info.trim();
        return props.getProperty("Name", "");
    }

    /** OFF for no history table, CHAINED (the default) when a name is given without a level. */
    public static int DetermineSigningLevel(String info)
    {
        String name = DetermineText(info);
        if (name.length() == 0) return SqlCommandSignedByServer.OFF;
        String level = historyInfo(info).getProperty("SigningLevel");
        if (level == null) return SqlCommandSignedByServer.CHAINED;
        level = level.trim();
        if (level.equalsIgnoreCase("OFF")) return SqlCommandSignedByServer.OFF;
        if (level.equalsIgnoreCase("SIMPLE")) return SqlCommandSignedByServer.SIMPLE;
        if (level.equalsIgnoreCase("CHAINED")) return SqlCommandSignedByServer.CHAINED;
        try
        {
            int i = Integer.parseInt(level);
            if (i >= SqlCommandSignedByServer.OFF && i <= SqlCommandSignedByServer.CHAINED) return i;
        }
        catch (NumberFormatException e)
        {
        }
        return SqlCommandSignedByServer.CHAINED;
    }

    public static boolean DetermineTimeStampingEnabled(String info)
    {
        if (DetermineText(info).length() == 0) return false;
        return "true".equalsIgnoreCase(historyInfo(info).getProperty("TimeStamping", "false").trim());
    }

    // ---------------------------------------------------------------------------------------
    // server types and dates
    // ---------------------------------------------------------------------------------------

    public static void CheckServerType(int servertype) throws Exception
    {
        if (servertype != DCT.ORACLE && servertype != DCT.MSSQL && servertype != DCT.DB2 && servertype != DCT.DERBY)
            throw new Exception("Not supported database server type: " + servertype);
    }

    /**
     * A date literal of the server from "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") text.
     */
    public static String StringConvertDate(String timestamp, int servertype) throws Exception
    {
        CheckServerType(servertype);
        String ts = timestamp.trim();
        boolean withtime = ts.length() > 10;
        String q = "'" + ts.replace("'", "''") + "'";
        switch (servertype)
        {
            case DCT.ORACLE:
                return "TO_DATE(" + q + ",'" + (withtime ? "YYYY-MM-DD HH24:MI:SS" : "YYYY-MM-DD") + "')";
            case DCT.MSSQL:
                return "CONVERT(datetime," + q + ",120)";
            default: // DB2, DERBY
                return withtime ? "TIMESTAMP(" + q + ")" : "DATE(" + q + ")";
        }
    }

    /**
     * An expression of the server that turns the date expression exp into "yyyy-MM-dd" text, or
     * "yyyy-MM-dd HH:mm:ss" text when withtime.
     */
    public static String DateConvertString(String exp, boolean withtime, int servertype) throws Exception
    {
        CheckServerType(servertype);
        switch (servertype)
        {
            case DCT.ORACLE:
                return "TO_CHAR(" + exp + ",'" + (withtime ? "YYYY-MM-DD HH24:MI:SS" : "YYYY-MM-DD") + "')";
            case DCT.MSSQL:
                return "CONVERT(varchar(" + (withtime ? 19 : 10) + ")," + exp + ",120)";
            default: // DB2, DERBY
                return withtime ? "SUBSTR(CHAR(TIMESTAMP(" + exp + ")),1,19)" : "CHAR(DATE(" + exp + "))";
        }
    }

    // ---------------------------------------------------------------------------------------
    // conditions of selection columns
    // ---------------------------------------------------------------------------------------

    /**
     * The condition of a selection column with its value written in as a literal (for showing the
     * statement, see likeSQL). Empty for WHERE_ALL.
     */
    public static String CreateStWhereStringByType(SqlColumn column, int servertype) throws Exception
    {
        return whereOf(column, servertype, null);
    }

    /**
     * The condition of a selection column with "?" for its value; the value to bind is added to
     * params. Empty for WHERE_ALL.
     */
    public static String CreateParametricWhereString(SqlColumn column, Vector params) throws Exception
    {
        return whereOf(column, DCT.NOTKOWN, params);
    }

    private static String whereOf(SqlColumn column, int servertype, Vector params) throws Exception
    {
        String name = column.getFQName();
        Object value = column.OldValue;
        String text = (value == null) ? "" : value.toString();
        switch (column.ForWhereType)
        {
            case SqlSelect.WHERE_ALL:           return "";
            case SqlSelect.WHERE_ISNULL:        return name + " IS NULL";
            case SqlSelect.WHERE_ISNOTNULL:     return name + " IS NOT NULL";
            case SqlSelect.WHERE_LOGICAL_TRUE:  return name + "=1";
            case SqlSelect.WHERE_LOGICAL_FALSE: return name + "=0";
            case SqlSelect.WHERE_STARTSWITH:    return name + " LIKE " + value(text + "%", column, servertype, params);
            case SqlSelect.WHERE_NOTSTARTSWITH: return name + " NOT LIKE " + value(text + "%", column, servertype, params);
            case SqlSelect.WHERE_CONTAINS:      return name + " LIKE " + value("%" + text + "%", column, servertype, params);
            case SqlSelect.WHERE_NOTCONTAINS:   return name + " NOT LIKE " + value("%" + text + "%", column, servertype, params);
            case SqlSelect.WHERE_EQUALS:
                if (value == null) return name + " IS NULL";
                return name + "=" + value(value, column, servertype, params);
            case SqlSelect.WHERE_NOTEQUALS:
                if (value == null) return name + " IS NOT NULL";
                return name + "<>" + value(value, column, servertype, params);
            case SqlSelect.WHERE_MAJOR_THAN:    return name + ">" + value(value, column, servertype, params);
            case SqlSelect.WHERE_MAJOR_OR_EQ:   return name + ">=" + value(value, column, servertype, params);
            case SqlSelect.WHERE_MINOR_THAN:    return name + "<" + value(value, column, servertype, params);
            case SqlSelect.WHERE_MINOR_OR_EQ:   return name + "<=" + value(value, column, servertype, params);
            default:
                throw new SqlException("CreateStWhereStringByType", "Unknown where type " + column.ForWhereType + " of " + name);
        }
    }

    private static String value(Object value, SqlColumn column, int servertype, Vector params) throws Exception
    {
        if (params != null)
        {
            params.addElement(value);
            return "?";
        }
        if (value == null) return "NULL";
        if (value instanceof Date || SqlTypeTranslator.IsOdbcDateTime(column.ColumnType))
        {
            String ts = (value instanceof Date)
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)value)
                : value.toString();
            if (servertype == DCT.NOTKOWN) return "'" + ts.replace("'", "''") + "'";
            return StringConvertDate(ts, servertype);
        }
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        if (SqlTypeTranslator.IsOdbcNumeric(column.ColumnType) && !(value instanceof String && value.toString().indexOf('%') >= 0))
        {
            try
            {
                new java.math.BigDecimal(value.toString().trim());
                return value.toString().trim();
            }
            catch (NumberFormatException e)
            {
            }
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    // ---------------------------------------------------------------------------------------

    /**
     * A LOB field cannot be searched or compared: its visual field is taken off the search.
     */
    public static void AuditLOBtype(DBField dbfield, VisualField visualfield, int servertype)
    {
        if (dbfield == null || visualfield == null) return;
        if (SqlTypeTranslator.IsOdbcLOB(dbfield) || dbfield.ColumnType == Types.LONGVARCHAR || dbfield.ColumnType == Types.LONGVARBINARY)
        {
            visualfield.IsSearchable = false;
            visualfield.IsFastSearchable = false;
            visualfield.SearchOrder = 0;
        }
    }

    /**
     * The name (namefieldname, "TABLE.FIELD") of the row whose code field equals code, or an empty
     * string when there is none. fromclause defaults to the table of the code field; whereclause
     * is an optional further condition.
     */
    public static String LoadNameToID(JDBC jdbc, String code, String codefieldname, String namefieldname, String fromclause, String whereclause) throws SqlException
    {
        SqlQueryModel query = SqlQueryModel.newInstance(jdbc.getServerType());
        query.addColumn(namefieldname);
        String from = fromclause;
        if (from == null || from.trim().length() == 0)
        {
            int dot = codefieldname.lastIndexOf('.');
            from = (dot > 0) ? codefieldname.substring(0, dot) : namefieldname.substring(0, Math.max(0, namefieldname.lastIndexOf('.')));
        }
        query.setFromClause(from);
        query.addWhereClause(whereclause);
        SqlColumnSet columnset = new SqlColumnSet();
        columnset.addForWhereColumn(codefieldname, code, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
        columnset.setQueryModel(query);
        Vector v = jdbc.doCommands(new SqlCommandSet(new SqlSelect(columnset)));
        SqlResult result = (SqlResult)v.elementAt(0);
        if (result.ResultVector.size() == 0) return new String();
        return result.getRowAt(0).getCellValueAtAsString(0);
    }
}
