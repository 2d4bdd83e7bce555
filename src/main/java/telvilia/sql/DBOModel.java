package telvilia.sql;

import java.io.Serializable;
import java.sql.Types;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import telvilia.ext.Translator;

/**
 * The model of a database object (a table, a view or a flex of several tables) as described by
 * the catalog tables of its category: its fields (DBField), their display settings
 * (VisualField), and the commands that read, insert, modify and delete its records.
 */
public class DBOModel implements Serializable
{
    private SqlTableModel Model;
    private String DboName;
    private BusinessLogicInfos BuLoInfos;

    /**
     * Reads the model of name: as a table of the category first, and as a flex (or view) when
     * there is no such table.
     */
    public DBOModel(String category, String name, JDBC database, Translator translator) throws SqlException
    {
        DboName = name;
        SqlException notable = null;
        try
        {
            Model = new SqlTableModel(category, name, database, translator);
        }
        catch (SqlException e)
        {
            notable = e;
        }
        if (Model == null)
        {
            try
            {
                Model = new SqlFlexModel(category, name, database, translator);
                if (Model.ViewName.length() > 0)
                    Model = new SqlViewModel(Model);
            }
            catch (SqlException e)
            {
                SqlError error = new SqlError(name, "Neither table nor flex: " + notable.getMessage() + "; " + e.getMessage());
                throw new SqlException(error, e);
            }
        }
        BuLoInfos = loadBuLoInfos(database);
    }

    public DBOModel(DBOModel other)
    {
        DboName = other.DboName;
        if (other.Model instanceof SqlViewModel) Model = new SqlViewModel(other.Model);
        else if (other.Model instanceof SqlFlexModel) Model = new SqlFlexModel(other.Model);
        else Model = new SqlTableModel(other.Model);
        BuLoInfos = new BusinessLogicInfos(other.BuLoInfos);
    }

    /**
     * The business logic modules of this object from the category's BusinessLogic table, in
     * LogicOrder. A category without that table has none.
     */
    private BusinessLogicInfos loadBuLoInfos(JDBC database) throws SqlException
    {
        BusinessLogicInfos infos = new BusinessLogicInfos();
        String table = getCategory() + "BusinessLogic";
        boolean exists = false;
        Vector tables = database.getTables();
        for (int i = 0; i < tables.size() && !exists; i++)
        {
            Object t = tables.elementAt(i);
            String tname = (t instanceof SqlRow) ? ((SqlRow)t).getCellValueAtAsString(JDBC.TABLE_NAME) : String.valueOf(t);
            exists = table.equalsIgnoreCase(tname);
        }
        if (!exists) return infos;
        SqlQueryModel query = SqlQueryModel.newInstance(database.getServerType());
        query.addColumn("TableOrFlexName");
        query.addColumn("IsFlex");
        query.addColumn("Operation");
        query.addColumn("LogicOrder");
        query.addColumn("IsActiveWhenInFlex");
        query.addColumn("SwModule");
        query.setFromClause(table);
        query.setOrderByClause("LogicOrder");
        SqlColumnSet columnset = new SqlColumnSet();
        columnset.addForWhereColumn("TableOrFlexName", getDboName(), Types.VARCHAR, SqlSelect.WHERE_EQUALS);
        columnset.setQueryModel(query);
        Vector v = database.doCommands(new SqlCommandSet(new SqlSelect(columnset)));
        SqlResult result = (SqlResult)v.elementAt(0);
        for (int i = 0; i < result.ResultVector.size(); i++)
        {
            SqlRow row = result.getRowAt(i);
            BusinessLogicInfo info = new BusinessLogicInfo();
            info.TableOrFlexName = row.getCellValueAtAsString(0);
            info.IsFlex = logical(row.getCellValueAt(1));
            info.Operation = Integer.parseInt(row.getCellValueAtAsString(2).trim());
            info.LogicOrder = Integer.parseInt(row.getCellValueAtAsString(3).trim());
            info.IsActiveWhenInFlex = logical(row.getCellValueAt(4));
            info.SwModule = row.getCellValueAtAsString(5).trim();
            if (!info.IsFlex || info.IsActiveWhenInFlex || !isFlexModel())
                infos.extendWith(info);
        }
        return infos;
    }

    private static boolean logical(Object o)
    {
        if (o == null) return false;
        String s = o.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("I");
    }

    // -------------------------------------------------------------------------------------
    // kind and names
    // -------------------------------------------------------------------------------------

    public boolean isViewModel()
    {
        return Model.ViewName.length() > 0;
    }

    public boolean isFlexModel()
    {
        return !isViewModel() && Model.FlexName.length() > 0;
    }

    public boolean isSimpleModel()
    {
        return !isViewModel() && !isFlexModel();
    }

    /** The name the model was asked by (table, flex or view name). */
    public String getDboName()
    {
        return DboName;
    }

    /** The table records are written to (of a flex: its actuating table). */
    public String getTblName()
    {
        return Model.TableName;
    }

    public String getCategory()
    {
        return Model.getCategory();
    }

    public BusinessLogicInfos getBuLoInfos()
    {
        return BuLoInfos;
    }

    // -------------------------------------------------------------------------------------
    // fields
    // -------------------------------------------------------------------------------------

    public Vector getDBFieldsInVector()
    {
        return Model.getDBFieldsVector();
    }

    public Vector getVisualFieldsInVector()
    {
        return Model.getVisualFieldsVector();
    }

    /** The fields keyed by their fully qualified name. */
    public SortedMap getDBFields()
    {
        SortedMap map = new TreeMap();
        Vector v = Model.getDBFieldsVector();
        for (int i = 0; i < v.size(); i++)
        {
            DBField dbfield = (DBField)v.elementAt(i);
            map.put(dbfield.getFQName(), dbfield);
        }
        return map;
    }

    /** The field of that fully qualified name, else of that column name; null when none. */
    public DBField getDBField(String name)
    {
        DBField dbfield = Model.getDBFieldByFQName(name);
        if (dbfield == null) dbfield = Model.getDBFieldByName(name);
        return dbfield;
    }

    public VisualField getVisualField(String name) throws SqlException
    {
        VisualField vifi = Model.getVisualFieldByFQName(name);
        if (vifi == null) vifi = Model.getVisualFieldByName(name);
        if (vifi == null)
            throw new SqlException(new SqlError(name, "No visual field '" + name + "' in " + DboName), null);
        return vifi;
    }

    public DBField getUniqIDField() throws SqlException
    {
        Vector v = Model.getDBFieldsVector();
        for (int i = 0; i < v.size(); i++)
        {
            DBField dbfield = (DBField)v.elementAt(i);
            if (dbfield.IsUniqID && (Model.TableName.length() == 0 || Model.TableName.equals(dbfield.TableName)))
                return dbfield;
        }
        throw new SqlException(new SqlError(DboName, DboName + " has no unique ID field"), null);
    }

    public DBField getUniqNameField() throws SqlException
    {
        Vector v = Model.getDBFieldsVector();
        for (int i = 0; i < v.size(); i++)
        {
            DBField dbfield = (DBField)v.elementAt(i);
            if (dbfield.IsUniqName && (Model.TableName.length() == 0 || Model.TableName.equals(dbfield.TableName)))
                return dbfield;
        }
        throw new SqlException(new SqlError(DboName, DboName + " has no unique name field"), null);
    }

    public String getNameOfUniqIDField() throws SqlException
    {
        return getUniqIDField().getFQName();
    }

    public String getNameOfUniqNameField() throws SqlException
    {
        return getUniqNameField().getFQName();
    }

    /** The highest tab number of the visible fields; tabs are numbered from 1. */
    public int getCountOfTabs()
    {
        return Model.getMaxTabNo();
    }

    /** The title of tab tabno: the first title given to a field on that tab. */
    public String getLabelOfTabPanel(int tabno)
    {
        Vector v = Model.getVisualFieldsVector();
        for (int i = 0; i < v.size(); i++)
        {
            VisualField vifi = (VisualField)v.elementAt(i);
            if (vifi.TabNO == tabno && vifi.ForTabTitle != null && vifi.ForTabTitle.trim().length() > 0)
                return vifi.ForTabTitle;
        }
        return "" + tabno;
    }

    // -------------------------------------------------------------------------------------
    // records and commands
    // -------------------------------------------------------------------------------------

    /** A record of every field with no value. */
    public SqlColumnSet createEmptyRecord()
    {
        SqlColumnSet record = new SqlColumnSet();
        Iterator it = getDBFields().values().iterator();
        while (it.hasNext())
            record.addColumn(DBField.NewInstance((DBField)it.next()));
        return record;
    }

    /**
     * The select of the readable fields, in the order of getDBFields, from the tables of the
     * fields (joined by the flex conditions of a flex).
     */
    public SqlQueryModel createSelectQuery(JDBC database)
    {
        SqlQueryModel query = SqlQueryModel.newInstance(database.getServerType());
        Vector tables = new Vector();
        Iterator it = getDBFields().values().iterator();
        while (it.hasNext())
        {
            DBField dbfield = (DBField)it.next();
            if (!dbfield.IsDefinitelyReadable) continue;
            query.addColumn(dbfield.getFQName());
            if (!tables.contains(dbfield.TableName)) tables.addElement(dbfield.TableName);
        }
        for (int i = 0; i < tables.size(); i++)
            query.addFromClause((String)tables.elementAt(i));
        Iterator flexes = Model.FlexRecordSet.values().iterator();
        while (flexes.hasNext())
            query.addWhereClause(((SqlFlexRecord)flexes.next()).FlexWhereClause);
        return query;
    }

    /** The select of the record whose unique ID is id. */
    public SqlCommandSet createSelectCommandByID(JDBC database, Object id) throws SqlException
    {
        DBField uniqid = getUniqIDField();
        SqlColumnSet columnset = new SqlColumnSet();
        columnset.addForWhereColumn(uniqid.getFQName(), id, uniqid.ColumnType, SqlSelect.WHERE_EQUALS);
        columnset.setQueryModel(createSelectQuery(database));
        return new SqlCommandSet(new SqlSelect(columnset));
    }

    /**
     * The records whose unique ID is id, each as a column set with its values read (old and new
     * value alike).
     */
    public Vector selectRecordsByID(JDBC database, Object id) throws SqlException
    {
        Vector v = database.doCommands(createSelectCommandByID(database, id));
        SqlResult result = (SqlResult)v.elementAt(0);
        Vector records = new Vector();
        for (int r = 0; r < result.ResultVector.size(); r++)
        {
            SqlRow row = result.getRowAt(r);
            SqlColumnSet record = new SqlColumnSet();
            record.setQueryModel(createSelectQuery(database));
            int j = 0;
            Iterator it = getDBFields().values().iterator();
            while (it.hasNext())
            {
                DBField dbfi = DBField.NewInstance((DBField)it.next());
                dbfi.setOldAndNewValue(dbfi.IsDefinitelyReadable ? row.getCellValueAt(j++) : null);
                record.addColumn(dbfi);
            }
            records.addElement(record);
        }
        return records;
    }

    /**
     * The commands of an operation on record (SqlUtils.OPERATION_NEW, _MODIFY or _DELETE),
     * limited to the fields of the written table, and handed to the business logic handlers of
     * the object. A table with a signed history gets commands signed by the server.
     */
    public SqlCommandSet createCommandSetForOperation(int operation, SqlColumnSet record, JDBC database) throws SqlException
    {
        SqlColumnSet own = new SqlColumnSet();
        for (java.util.Enumeration en = record.elements(); en.hasMoreElements();)
        {
            SqlColumn column = (SqlColumn)en.nextElement();
            if (column.ForWhere) continue;
            if (Model.TableName.length() == 0 || Model.TableName.equals(column.TableName))
                own.addColumn(column);
        }
        own.setQueryModel(record.getQueryModel());
        boolean signed = Model.getHistoryTableName().length() > 0 && Model.getHistoryTableSigningLevel() != SqlCommandSignedByServer.OFF;
        SqlCommand command;
        switch (operation)
        {
            case SqlUtils.OPERATION_NEW:
                if (signed)
                {
                    SqlInsertSignedByServer insert = new SqlInsertSignedByServer(own);
                    insert.setSigningLevel(Model.getHistoryTableSigningLevel());
                    insert.setTimeStampingEnabled(Model.getHistoryTableTimeStampingEnabled());
                    command = insert;
                }
                else command = new SqlInsert(own);
                break;
            case SqlUtils.OPERATION_MODIFY:
                if (signed)
                {
                    SqlUpdateSignedByServer update = new SqlUpdateSignedByServer(own);
                    update.setSigningLevel(Model.getHistoryTableSigningLevel());
                    update.setTimeStampingEnabled(Model.getHistoryTableTimeStampingEnabled());
                    command = update;
                }
                else command = new SqlUpdate(own);
                break;
            case SqlUtils.OPERATION_DELETE:
                command = new SqlDelete(own);
                break;
            default:
                throw new SqlException(new SqlError(DboName, "No such operation: " + SqlUtils.OperationName(operation)), null);
        }
        SqlCommandSet commandset = new SqlCommandSet(command);
        Vector handlers = BusinessLogicFactory.ProduceHandlers(BuLoInfos);
        for (int i = 0; i < handlers.size(); i++)
        {
            BusinessLogicHandler handler = (BusinessLogicHandler)handlers.elementAt(i);
            if (operation == SqlUtils.OPERATION_NEW) commandset = handler.doOnNew(database, own, commandset);
            else if (operation == SqlUtils.OPERATION_MODIFY) commandset = handler.doOnModify(database, own, commandset);
            else commandset = handler.doOnDelete(database, own, commandset);
        }
        return commandset;
    }

    /** Inserts record; the result tells the count of rows inserted and the identity given. */
    public SqlResult doInsert(JDBC database, SqlColumnSet record) throws SqlException
    {
        Vector v = database.doCommands(createCommandSetForOperation(SqlUtils.OPERATION_NEW, record, database));
        return (SqlResult)v.elementAt(0);
    }

    public String toFormattedString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("{DBOModel: ");
        sb.append(DboName);
        sb.append(isSimpleModel() ? " (table " : isViewModel() ? " (view " : " (flex ");
        sb.append(getTblName());
        sb.append(", category ");
        sb.append(getCategory());
        sb.append(")");
        Iterator it = getDBFields().values().iterator();
        while (it.hasNext())
        {
            sb.append("\r\n");
            sb.append(((DBField)it.next()).toFormattedString());
        }
        sb.append("}");
        return sb.toString();
    }

    public String toString()
    {
        return "{DBOModel: " + DboName + "," + Model + "}";
    }
}
