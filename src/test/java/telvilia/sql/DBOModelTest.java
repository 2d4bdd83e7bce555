package telvilia.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import telvilia.ext.Translator;

/**
 * A table described by the catalog tables of the Glxy category (GlxyTables, GlxyTCD, GlxyTCV,
 * GlxyInnerCodes), read into a DBOModel, and a record inserted, read, modified and deleted
 * through it.
 */
public class DBOModelTest extends DerbyTestBase
{
    private SqlColumn read(DBOModel model, int id, String column) throws SqlException
    {
        Vector records = model.selectRecordsByID(Jdbc, Integer.valueOf(id));
        assertEquals(1, records.size());
        return ((SqlColumnSet)records.elementAt(0)).getByColumnName(column);
    }

    @Test
    public void recordLifeCycleThroughCatalogModel() throws Exception
    {
        partnerCatalog();
        DBOModel model = Jdbc.getDBOModel("Glxy", "Partner");
        assertTrue(model.isSimpleModel());
        assertEquals("Partner.RID", model.getNameOfUniqIDField());
        assertEquals("Partner.Name", model.getNameOfUniqNameField());
        assertEquals(1, model.getCountOfTabs());
        assertEquals("Main data", model.getLabelOfTabPanel(1));

        SqlColumnSet record = model.createEmptyRecord();
        record.getByColumnName("Name").setNewValue("Kovács Bt");
        record.getByColumnName("City").setNewValue("Pécs");
        SqlResult inserted = model.doInsert(Jdbc, record);
        assertEquals(1, inserted.RecNO);
        int id = inserted.LastUniqID;
        assertEquals("Pécs", read(model, id, "City").OldValue);

        SqlColumnSet loaded = (SqlColumnSet)model.selectRecordsByID(Jdbc, Integer.valueOf(id)).elementAt(0);
        loaded.getByColumnName("City").setNewValue("Győr");
        Vector v = Jdbc.doCommands(model.createCommandSetForOperation(SqlUtils.OPERATION_MODIFY, loaded, Jdbc));
        assertEquals(1, ((SqlResult)v.elementAt(0)).RecNO);
        assertEquals("Győr", read(model, id, "City").OldValue);

        v = Jdbc.doCommands(model.createCommandSetForOperation(SqlUtils.OPERATION_DELETE, loaded, Jdbc));
        assertEquals(1, ((SqlResult)v.elementAt(0)).RecNO);
        assertEquals(0, model.selectRecordsByID(Jdbc, Integer.valueOf(id)).size());
    }

    @Test(expected = SqlException.class)
    public void unknownObjectIsRefused() throws Exception
    {
        partnerCatalog();
        sql("CREATE TABLE GlxyFlex (FlexName VARCHAR(40), FlexID VARCHAR(10), ForFlexDesc VARCHAR(80), HandleAsView CHAR(1))");
        Jdbc.getDBOModel("Glxy", "Nowhere");
    }

    /** A flex over Partner (written) and Town (read), joined by the piece conditions. */
    @Test
    public void flexReadsJoinedTablesAndWritesItsActuatingTable() throws Exception
    {
        partnerCatalog();
        sql("CREATE TABLE Town (RID INTEGER PRIMARY KEY, Region VARCHAR(40))",
            "INSERT INTO Town VALUES (1, 'Baranya')",
            "ALTER TABLE Partner ADD COLUMN TownID INTEGER",
            "INSERT INTO GlxyTables VALUES ('Town', 'T2', 'Towns', '')",
            "INSERT INTO GlxyTCD (TableName, ColID, ColName, ColType, ColLength, ColAllowNulls, AutoIncrementSEQ, IsUniqID, IsUniqName, IsRigidReadOnly)"
            + " VALUES ('Partner', 4, 'TownID', 'int', 10, 'Y', '', 'N', 'N', 'N'), ('Town', 1, 'RID', 'int', 10, 'N', '', 'Y', 'N', 'Y'),"
            + " ('Town', 2, 'Region', 'varchar', 40, 'Y', '', 'N', 'Y', 'N')",
            "CREATE TABLE GlxyFlex (FlexName VARCHAR(40), FlexID VARCHAR(10), ForFlexDesc VARCHAR(80), HandleAsView CHAR(1))",
            "CREATE TABLE GlxyFlexPiece (FlexName VARCHAR(40), PieceNO INTEGER, TableName VARCHAR(40), FlexWhereClause VARCHAR(200), IsAllFieldsFromTable CHAR(1),"
            + " IsReadOnlyTable CHAR(1), IsExcludedTable CHAR(1), IsOnlyOneTab CHAR(1), IsOnSameTab CHAR(1), ForTabTitlePrefix VARCHAR(40), ForDescPrefix VARCHAR(40),"
            + " VisibleReadOnlyFields VARCHAR(200), NonVisibleFields VARCHAR(200), ExcludedFields VARCHAR(200), IncludedFieldAssignments VARCHAR(200), IsActuating CHAR(1))",
            "INSERT INTO GlxyFlex VALUES ('PartnerWithTown', 'F1', 'Partners with towns', 'N')",
            "INSERT INTO GlxyFlexPiece (FlexName, PieceNO, TableName, FlexWhereClause, IsAllFieldsFromTable, IsReadOnlyTable, IsActuating) VALUES"
            + " ('PartnerWithTown', 1, 'Partner', 'Partner.TownID = Town.RID', 'Y', 'N', 'Y'), ('PartnerWithTown', 2, 'Town', '', 'Y', 'Y', 'N')",
            "INSERT INTO Partner (Name, City, TownID) VALUES ('Kovács Bt', 'Pécs', 1)");
        Translator same = new Translator()
        {
            public String translateIt(String text) { return text; }
            public String translateIt(String text, Object[] args) { return text; }
            public String translateFor(String text, String dictids) { return text; }
        };
        DBOModel flex = new DBOModel("Glxy", "PartnerWithTown", Jdbc, same);
        assertTrue(flex.isFlexModel());
        assertEquals("Partner", flex.getTblName());
        assertEquals("Baranya", read(flex, 1, "Region").OldValue);

        SqlColumnSet loaded = (SqlColumnSet)flex.selectRecordsByID(Jdbc, Integer.valueOf(1)).elementAt(0);
        loaded.getByColumnName("City").setNewValue("Mohács");
        Vector v = Jdbc.doCommands(flex.createCommandSetForOperation(SqlUtils.OPERATION_MODIFY, loaded, Jdbc));
        assertEquals(1, ((SqlResult)v.elementAt(0)).RecNO);
        assertEquals("Mohács", read(flex, 1, "City").OldValue);
    }
}
