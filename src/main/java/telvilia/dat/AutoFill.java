package telvilia.dat;

import java.util.Properties;
import java.util.Vector;

import telvilia.gui.InputField;
import telvilia.sql.SqlUtils;
import telvilia.sql.VisualField;
import telvilia.util.UTIL_;

/**
 * Fills the input fields of an InputManager that have a fill rule (VisualField.RuleInfo, see
 * FillFactory), at once or in a thread of its own.
 */
public class AutoFill implements Runnable
{
    private final InputManager IM;
    private volatile Thread Worker;
    private final Object WorkerLock = new Object();
    private volatile boolean ShutDown;
    private int Action;
    private Object RecordID;

    public AutoFill(InputManager im)
    {
        IM = im;
        Action = 1;
    }

    private Vector rules()
    {
        Vector v = new Vector();
        Vector visual = IM.getDBOModel().getVisualFieldsInVector();
        for (int i = 0; i < visual.size(); i++)
        {
            VisualField vifi = (VisualField)visual.elementAt(i);
            if (vifi.HasRuleInfo && !UTIL_.Empty(vifi.RuleInfo)) v.addElement(vifi);
        }
        return v;
    }

    public boolean hasWork()
    {
        return rules().size() > 0;
    }

    /** Fills for the action last started. */
    public boolean fillAll() throws Exception
    {
        return fillAll(Action, RecordID);
    }

    /**
     * Fills every field whose rule applies at action (1 new, 3 modify); true when a field got a
     * new text.
     */
    public boolean fillAll(int action, Object recordid) throws Exception
    {
        return fillAll(action, recordid, false);
    }

    /** inthread: a run of start, which shutDown stops after the field being filled. */
    private boolean fillAll(int action, Object recordid, boolean inthread) throws Exception
    {
        boolean changed = false;
        Vector v = rules();
        for (int i = 0; i < v.size() && !(inthread && ShutDown); i++)
        {
            VisualField vifi = (VisualField)v.elementAt(i);
            Properties rule = SqlUtils.ParseIntoProperties(vifi.RuleInfo);
            if (!FillFactory.Applies(rule, action)) continue;
            String value = FillFactory.ValueOf(rule, IM);
            InputField target = IM.getInputField(vifi.getFQName());
            if (!value.equals(target.getTheText()))
            {
                target.setTheText(value);
                changed = true;
            }
        }
        return changed;
    }

    /** Fills for action in a thread; wait makes the caller wait for it. */
    public synchronized void start(int action, Object recordid, boolean wait)
    {
        Action = action;
        RecordID = recordid;
        ShutDown = false;
        Thread t = new Thread(this, "AutoFill: " + IM.getDBOModel().getDboName());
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
            fillAll(Action, RecordID, true);
        }
        catch (Exception e)
        {
            UTIL_.RunError("AutoFill", e);
        }
        finally
        {
            synchronized (WorkerLock)
            {
                if (Worker == Thread.currentThread()) Worker = null;
            }
        }
    }

    public boolean isRunning()
    {
        return Worker != null;
    }

    /** Stops after the field being filled. */
    public void shutDown()
    {
        ShutDown = true;
    }
}
