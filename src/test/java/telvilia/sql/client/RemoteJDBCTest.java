package telvilia.sql.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Types;
import java.util.Vector;

import org.junit.Test;

import telvilia.sql.DerbyTestBase;
import telvilia.sql.SqlColumn;
import telvilia.sql.SqlColumnSet;
import telvilia.sql.SqlCommandSet;
import telvilia.sql.SqlDelete;
import telvilia.sql.SqlException;
import telvilia.sql.SqlInsert;
import telvilia.sql.SqlQueryModel;
import telvilia.sql.SqlResult;
import telvilia.sql.SqlSelect;
import telvilia.sql.SqlUpdate;

public class RemoteJDBCTest extends DerbyTestBase
{
    private SqlColumn column(String name, int type, Object value, boolean identity) throws SqlException
    {
        SqlColumn c = new SqlColumn(0);
        c.TableName = "Partner";
        c.ColumnName = name;
        c.ColumnType = type;
        c.IsIdentity = identity;
        c.setOldAndNewValue(value);
        return c;
    }

    private SqlResult selectByName(String pattern, int wheretype) throws SqlException
    {
        SqlQueryModel query = SqlQueryModel.newInstance(Jdbc.getServerType());
        query.addColumn("Partner.RID");
        query.addColumn("Partner.City");
        query.setFromClause("Partner");
        query.setOrderByClause("Partner.RID");
        SqlColumnSet where = new SqlColumnSet();
        where.addForWhereColumn("Partner.Name", pattern, Types.VARCHAR, wheretype);
        where.setQueryModel(query);
        return (SqlResult)Jdbc.doCommands(new SqlCommandSet(new SqlSelect(where))).elementAt(0);
    }

    @Test
    public void commandsRoundTripOnDerby() throws Exception
    {
        sql("CREATE TABLE Partner (RID INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, Name VARCHAR(40) NOT NULL, City VARCHAR(40))");

        SqlCommandSet inserts = new SqlCommandSet();
        String[][] rows = {{"O'Brien Kft", "Pécs"}, {"Kovács Bt", "Győr"}};
        for (String[] r : rows)
        {
            SqlColumnSet record = new SqlColumnSet();
            record.addColumn(column("RID", Types.INTEGER, null, true));
            record.addColumn(column("Name", Types.VARCHAR, r[0], false));
            record.addColumn(column("City", Types.VARCHAR, r[1], false));
            inserts.addElement(new SqlInsert(record));
        }
        Vector results = Jdbc.doCommands(inserts);
        SqlResult second = (SqlResult)results.elementAt(1);
        assertEquals(1, second.RecNO);
        assertEquals(2, second.LastUniqID);

        // values go as parameters, so the quote in the name needs no escaping
        SqlResult found = selectByName("O'Brien", SqlSelect.WHERE_STARTSWITH);
        assertEquals(1, found.ResultVector.size());
        assertEquals("Pécs", found.getRowAt(0).getCellValueAt(1));

        SqlColumnSet record = new SqlColumnSet();
        record.addColumn(column("RID", Types.INTEGER, Integer.valueOf(2), true));
        SqlColumn city = column("City", Types.VARCHAR, "Győr", false);
        city.setNewValue("Szeged");
        record.addColumn(city);
        SqlResult updated = (SqlResult)Jdbc.doCommands(new SqlCommandSet(new SqlUpdate(record))).elementAt(0);
        assertEquals(1, updated.RecNO);
        assertEquals("Szeged", selectByName("Kovács Bt", SqlSelect.WHERE_EQUALS).getRowAt(0).getCellValueAt(1));

        SqlResult deleted = (SqlResult)Jdbc.doCommands(new SqlCommandSet(new SqlDelete(record))).elementAt(0);
        assertEquals(1, deleted.RecNO);
        assertEquals(0, selectByName("Kovács", SqlSelect.WHERE_CONTAINS).ResultVector.size());
    }

    @Test
    public void failedCommandSetKeepsNothing() throws Exception
    {
        sql("CREATE TABLE Partner (RID INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, Name VARCHAR(40) NOT NULL, City VARCHAR(40))");
        SqlCommandSet set = new SqlCommandSet();
        SqlColumnSet good = new SqlColumnSet();
        good.addColumn(column("Name", Types.VARCHAR, "Első", false));
        set.addElement(new SqlInsert(good));
        SqlColumnSet bad = new SqlColumnSet();
        bad.addColumn(column("City", Types.VARCHAR, "Nincs név", false));
        set.addElement(new SqlInsert(bad));
        try
        {
            Jdbc.doCommands(set);
            fail("an insert without the NOT NULL name must fail");
        }
        catch (SqlException e)
        {
            assertTrue(e.getSqlError().getErrorMessage(), e.getSqlError().getErrorMessage().contains("23502"));
        }
        assertEquals(0, Jdbc.executeSQL("SELECT RID FROM Partner").ResultVector.size());
    }
}
