package telvilia.dat;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import telvilia.gui.InputField;
import telvilia.sql.DBField;
import telvilia.sql.SqlColumnSet;
import telvilia.sql.SqlCommandSet;
import telvilia.sql.SqlQueryModel;
import telvilia.sql.SqlResult;
import telvilia.sql.SqlSelect;
import telvilia.sql.SqlUtils;
import telvilia.sql.UniqInfo;
import telvilia.sql.UniqInfoItem;
import telvilia.sql.VisualField;
import telvilia.util.UTIL_;

/**
 * Checks that the values of the fields with a uniqueness rule (VisualField.UniqInfo:
 * &lt;PROPERTY key='When' value='allways|new|modify'/&gt;&lt;PROPERTY key='Items'
 * value='TABLE.FIELD,...'/&gt;&lt;PROPERTY key='WhereClause' .../&gt;; no Items means the field
 * itself) are not in another record yet, at once or in a thread of its own.
 */
public class AutoDupCheck implements Runnable
{
    private final InputManager IM;
    private volatile Thread Worker;
    private final Object WorkerLock = new Object();
    private volatile boolean ShutDown;
    private int Action;
    private Object RecordID;
    private String LastResult;

    public AutoDupCheck(InputManager im)
    {
        IM = im;
        Action = 1;
        LastResult = new String();
    }

    private Vector rules()
    {
        Vector v = new Vector();
        Vector visual = IM.getDBOModel().getVisualFieldsInVector();
        for (int i = 0; i < visual.size(); i++)
        {
            VisualField vifi = (VisualField)visual.elementAt(i);
            if (vifi.HasUniqInfo) v.addElement(vifi);
        }
        return v;
    }

    public boolean hasWork()
    {
        return rules().size() > 0;
    }

    static UniqInfo UniqInfoOf(VisualField vifi) throws Exception
    {
        Properties props = SqlUtils.ParseIntoProperties(vifi.UniqInfo);
        UniqInfo info = new UniqInfo();
        info.When = props.getProperty("When", "allways");
        info.WhereClause = props.getProperty("WhereClause", "");
        String items = props.getProperty("Items", vifi.getFQName());
        StringTokenizer st = new StringTokenizer(items, ",");
        while (st.hasMoreTokens())
        {
            String name = st.nextToken().trim();
            UniqInfoItem item = new UniqInfoItem();
            item.TableName = FillFactory.TableNameOf(name);
            item.FieldName = FillFactory.FieldNameOf(name);
            if (item.TableName.length() == 0) item.TableName = vifi.TableName;
            info.Items.addElement(item);
        }
        return info;
    }

    /** Checks for the action last started. */
    public String checkAll() throws Exception
    {
        LastResult = checkAll(Action, RecordID);
        return LastResult;
    }

    /**
     * Checks every rule that applies at action (1 new, 3 modify; recordid is the record being
     * modified). The result names each value found in another record, one a line; empty when
     * there is none.
     */
    public String checkAll(int action, Object recordid) throws Exception
    {
        return checkAll(action, recordid, false);
    }

    /** inthread: a run of start, which shutDown stops after the rule being checked. */
    private String checkAll(int action, Object recordid, boolean inthread) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        Vector v = rules();
        for (int i = 0; i < v.size() && !(inthread && ShutDown); i++)
        {
            VisualField vifi = (VisualField)v.elementAt(i);
            UniqInfo info = UniqInfoOf(vifi);
            Properties when = new Properties();
            when.setProperty("When", info.When);
            if (!FillFactory.Applies(when, action)) continue;
            String dup = check(info, action, recordid);
            if (dup.length() > 0)
            {
                if (sb.length() > 0) sb.append(UTIL_.CRLF);
                sb.append(vifi.fieldCapitalLabel()).append(" ").append(dup);
            }
        }
        return sb.toString();
    }

    private String check(UniqInfo info, int action, Object recordid) throws Exception
    {
        DBField uniqid = IM.getDBOModel().getUniqIDField();
        SqlQueryModel query = SqlQueryModel.newInstance(IM.getDatabase().getServerType());
        query.addColumn(uniqid.getFQName());
        query.addFromClause(uniqid.TableName);
        query.addWhereClause(info.WhereClause);
        SqlColumnSet where = new SqlColumnSet();
        StringBuffer values = new StringBuffer();
        for (int i = 0; i < info.Items.size(); i++)
        {
            UniqInfoItem item = (UniqInfoItem)info.Items.elementAt(i);
            DBField dbfield = IM.getDBOModel().getDBField(item.getFQName());
            InputField infi = IM.getInputField(item.getFQName());
            String text = infi.getTheText();
            if (UTIL_.Empty(text)) return "";
            if (values.length() > 0) values.append(", ");
            values.append(text);
            if (dbfield != null) where.addForWhereColumn(dbfield, text, SqlSelect.WHERE_EQUALS);
            else where.addForWhereColumn(item.getFQName(), text, java.sql.Types.VARCHAR, SqlSelect.WHERE_EQUALS);
        }
        if (action == 3 && recordid != null)
            where.addForWhereColumn(uniqid.getFQName(), recordid, uniqid.ColumnType, SqlSelect.WHERE_NOTEQUALS);
        where.setQueryModel(query);
        Vector v = IM.getDatabase().doCommands(new SqlCommandSet(new SqlSelect(where)));
        SqlResult result = (SqlResult)v.elementAt(0);
        return result.ResultVector.size() > 0 ? "'" + values + "' exists already" : "";
    }

    /** Checks for action in a thread; wait makes the caller wait for it. */
    public synchronized void start(int action, Object recordid, boolean wait)
    {
        Action = action;
        RecordID = recordid;
        ShutDown = false;
        Thread t = new Thread(this, "AutoDupCheck: " + IM.getDBOModel().getDboName());
        synchronized (WorkerLock)
        {
            Worker = t;
        }
        t.start();
        if (wait)
        {
            try
            {
                t.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void run()
    {
        try
        {
            LastResult = checkAll(Action, RecordID, true);
        }
        catch (Exception e)
        {
            UTIL_.RunError("AutoDupCheck", e);
        }
        finally
        {
            synchronized (WorkerLock)
            {
                if (Worker == Thread.currentThread()) Worker = null;
            }
        }
    }

    /** The result of the check last made, by checkAll() or by a run of start; empty before any. */
    public String getLastResult()
    {
        return LastResult;
    }

    public boolean isRunning()
    {
        return Worker != null;
    }

    /** Stops after the rule being checked. */
    public void shutDown()
    {
        ShutDown = true;
    }
}
