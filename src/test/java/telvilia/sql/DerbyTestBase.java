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

    /**
     * A Partner table described by the catalog tables of the Glxy category (GlxyTables, GlxyTCD,
     * GlxyTCV, GlxyInnerCodes).
     */
    protected void partnerCatalog() throws SqlException
    {
        sql("CREATE TABLE GlxyTables (TableName VARCHAR(40), TableID VARCHAR(10), ForTableDesc VARCHAR(80), HistoryTableName VARCHAR(200))",
            "CREATE TABLE GlxyInnerCodes (RID INTEGER, Type VARCHAR(20), Meaning1 VARCHAR(20), Meaning2 VARCHAR(20), Meaning3 VARCHAR(20))",
            "CREATE TABLE GlxyTCD (TableName VARCHAR(40), ColID INTEGER, ColName VARCHAR(40), ColType VARCHAR(20), ColLength INTEGER, ColPrec INTEGER, ColScale INTEGER,"
            + " ColAllowNulls CHAR(1), ColDefaultType VARCHAR(20), ColDefaultValue VARCHAR(20), AutoIncrementSEQ VARCHAR(20), IsUniqID CHAR(1), IsUniqName CHAR(1),"
            + " HasDerivedName CHAR(1), DerivedName VARCHAR(80), IsCodeInOtherTable CHAR(1), OtherTable VARCHAR(40), CodeInOtherTable VARCHAR(40), NameInOtherTable VARCHAR(40),"
            + " WhereClauseInOtherTable VARCHAR(80), IsRigidReadOnly CHAR(1), HasCounter CHAR(1), CounterName VARCHAR(40), IsRedName CHAR(1), RedInfo VARCHAR(80), IndexInfo VARCHAR(200))",
            "CREATE TABLE GlxyTCV (TableName VARCHAR(40), FieldName VARCHAR(40), ForDesc VARCHAR(80), ForLabel VARCHAR(80), ForToolTip VARCHAR(80), ForStatus VARCHAR(80), ForHelp VARCHAR(80),"
            + " IsSearchable CHAR(1), IsFastSearchable CHAR(1), SearchOrder INTEGER, TabNO INTEGER, ForTabTitle VARCHAR(80), LineNoNo INTEGER, WithoutLabel CHAR(1), IsFirstLabel CHAR(1),"
            + " IsLabelAfterField CHAR(1), InputOrder INTEGER, DifferentColLength INTEGER, EditPicture VARCHAR(40), ComponentInfo VARCHAR(200), LayoutInfo VARCHAR(200), IsReadOnly CHAR(1),"
            + " HasRuleInfo CHAR(1), RuleInfo VARCHAR(200), HasValidateInfo CHAR(1), ValidateInfo VARCHAR(200), HasUniqInfo CHAR(1), UniqInfo VARCHAR(200), Dependency VARCHAR(200))",
            "INSERT INTO GlxyTables VALUES ('Partner', 'T1', 'Partners', '')",
            "INSERT INTO GlxyInnerCodes VALUES (1, '0011_1', 'int', '4', ''), (2, '0011_1', 'varchar', '12', '')",
            "INSERT INTO GlxyTCD (TableName, ColID, ColName, ColType, ColLength, ColAllowNulls, AutoIncrementSEQ, IsUniqID, IsUniqName, IsRigidReadOnly)"
            + " VALUES ('Partner', 1, 'RID', 'int', 10, 'N', 'identity', 'Y', 'N', 'Y'), ('Partner', 2, 'Name', 'varchar', 40, 'N', '', 'N', 'Y', 'N'),"
            + " ('Partner', 3, 'City', 'varchar', 40, 'Y', '', 'N', 'N', 'N')",
            "INSERT INTO GlxyTCV (TableName, FieldName, ForDesc, ForLabel, ForTabTitle, TabNO, InputOrder, IsSearchable) VALUES ('Partner', 'RID', 'ID', 'ID', '', 0, 0, 'N'),"
            + " ('Partner', 'Name', 'Name', 'Name', 'Main data', 1, 1, 'Y'),"
            + " ('Partner', 'City', 'City', 'City', '', 1, 2, 'Y')",
            "CREATE TABLE Partner (RID INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, Name VARCHAR(40) NOT NULL, City VARCHAR(40))");
    }
}
