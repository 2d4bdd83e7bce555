package telvilia.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;

import telvilia.sql.client.RemoteJDBC;

/**
 * An in-memory embedded Derby database per test, reached through the project's RemoteJDBC.
 */
public abstract class DerbyTestBase
{
    static
    {
        // keep Derby's log out of the working folder
        System.setProperty("derby.stream.error.file", System.getProperty("java.io.tmpdir") + "/telvilia-derby.log");
    }

    private static int COUNT = 0;
    protected String DbName;
    protected RemoteJDBC Jdbc;

    @Before
    public void openDatabase() throws Exception
    {
        DbName = "memory:telvilia" + (++COUNT) + System.nanoTime();
        DCT dct = new DCT("test", DCT.DERBY, "", DbName, "app", "app",
            "org.apache.derby.iapi.jdbc.AutoloadedDriver", "jdbc:derby:", ";create=true");
        Jdbc = new RemoteJDBC("test", dct);
    }

    @After
    public void dropDatabase()
    {
        Jdbc.close();
        try
        {
            DriverManager.getConnection("jdbc:derby:" + DbName + ";drop=true").close();
        }
        catch (SQLException expected)
        {
            // Derby reports a dropped database with an exception
        }
    }

    protected void sql(String... statements) throws SqlException
    {
        for (String s : statements) Jdbc.executeSQL(s);
    }
}
