package telvilia.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * A table described by the catalog tables of the Glxy category (GlxyTables, GlxyTCD, GlxyTCV,
 * GlxyInnerCodes), read into a DBOModel, and a record inserted, read, modified and deleted
 * through it.
 */
public class DBOModelTest extends DerbyTestBase
{
    private void catalog() throws SqlException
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
            "INSERT INTO GlxyTCV (TableName, FieldName, ForLabel, ForTabTitle, TabNO, InputOrder, IsSearchable) VALUES ('Partner', 'Name', 'Name', 'Main data', 1, 1, 'Y'),"
            + " ('Partner', 'City', 'City', '', 1, 2, 'Y')",
            "CREATE TABLE Partner (RID INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, Name VARCHAR(40) NOT NULL, City VARCHAR(40))");
    }

    private SqlColumn read(DBOModel model, int id, String column) throws SqlException
    {
        Vector records = model.selectRecordsByID(Jdbc, Integer.valueOf(id));
        assertEquals(1, records.size());
        return ((SqlColumnSet)records.elementAt(0)).getByColumnName(column);
    }

    @Test
    public void recordLifeCycleThroughCatalogModel() throws Exception
    {
        catalog();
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
        catalog();
        sql("CREATE TABLE GlxyFlex (FlexName VARCHAR(40), FlexID VARCHAR(10), ForFlexDesc VARCHAR(80), HandleAsView CHAR(1))");
        Jdbc.getDBOModel("Glxy", "Nowhere");
    }
}
