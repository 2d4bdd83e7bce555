package telvilia.sql.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

import telvilia.sql.DerbyTestBase;
import telvilia.sql.JDBC;
import telvilia.sql.SqlException;
import telvilia.sql.SqlQueryModel;
import telvilia.sql.SqlResult;

public class SqlExecThreadTest extends DerbyTestBase
{
    private final BlockingQueue<String> calls = new ArrayBlockingQueue<String>(4);

    private final SqlCallback callback = new SqlCallback()
    {
        public void callback(int status, String errorcode)
        {
            calls.add(status + " " + errorcode + " " + SwingUtilities.isEventDispatchThread());
        }
    };

    @Test
    public void queryRunsInItsThreadAndCallsBackOnTheEventThread() throws Exception
    {
        sql("CREATE TABLE Item (Name VARCHAR(20))", "INSERT INTO Item VALUES ('a'), ('b')");
        SqlExecThread exec = new SqlExecThread("SELECT Name FROM Item ORDER BY Name", SqlExecThread.COMMAND_executeSQL, Jdbc, callback);
        exec.start();
        assertEquals("0 ready true", calls.poll(20, TimeUnit.SECONDS));
        SqlResult result = exec.getResult();
        assertEquals(2, result.ResultVector.size());
        assertEquals("b", result.getRowAt(1).getCellValueAt(0));
    }

    @Test
    public void failureIsCalledBackAndRethrown() throws Exception
    {
        SqlExecThread exec = new SqlExecThread("SELECT * FROM Nowhere", SqlExecThread.COMMAND_executeSQL, Jdbc, callback);
        exec.start();
        assertEquals("1 error true", calls.poll(20, TimeUnit.SECONDS));
        try
        {
            exec.getResult();
            fail("the failed query must be rethrown");
        }
        catch (SqlException e)
        {
            assertTrue(e.getSqlError().getErrorMessage(), e.getSqlError().getErrorMessage().contains("42X05"));
        }
    }

    @Test
    public void emptySqlLeavesTheQueryModelToRun() throws Exception
    {
        sql("CREATE TABLE Item (Name VARCHAR(20))", "INSERT INTO Item VALUES ('a')");
        SqlQueryModel query = SqlQueryModel.newInstance(Jdbc.getServerType());
        query.addColumn("Item.Name");
        query.setFromClause("Item");
        SqlExecThread exec = new SqlExecThread(query, SqlExecThread.COMMAND_executeSQL, Jdbc, null, null, JDBC.AUTO_OPEN_CLOSE_ON, null, callback);
        exec.start("");
        assertEquals("0 ready true", calls.poll(20, TimeUnit.SECONDS));
        assertEquals("a", exec.getResult().getRowAt(0).getCellValueAt(0));
    }
}
