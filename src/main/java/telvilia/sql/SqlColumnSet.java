package telvilia.sql;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import telvilia.util.UTIL_O;

/**
 * The columns of one record (with old and new values) or of a selection (columns marked ForWhere
 * with a condition type and a value), together with the query model a select is built on.
 */
public class SqlColumnSet implements Serializable
{
    private Vector Columns;
    private SqlQueryModel QueryModel;

    public SqlColumnSet()
    {
        Columns = new Vector();
        QueryModel = null;
    }

    /** A deep copy: every column and the query model are copied. */
    public SqlColumnSet(SqlColumnSet other)
    {
        this();
        int n = other.Columns.size();
        for (int i = 0; i < n; i++)
        {
            SqlColumn column = (SqlColumn)other.Columns.elementAt(i);
            Columns.addElement(copyOf(column));
        }
        if (other.QueryModel != null)
            QueryModel = new SqlQueryModel(other.QueryModel);
    }

    private static SqlColumn copyOf(SqlColumn column)
    {
        if (column instanceof DBField)
            return DBField.NewInstance((DBField)column);
        return SqlColumn.NewInstance(column);
    }

    public void addColumn(SqlColumn column)
    {
        Columns.addElement(column);
    }

    /**
     * A selection column: name may be "TABLE.COLUMN" or a bare column name; value is compared by
     * wheretype (SqlSelect.WHERE_*), sqltype is its java.sql.Types type.
     */
    public void addForWhereColumn(String name, Object value, int sqltype, int wheretype)
    {
        SqlColumn column = new SqlColumn(Columns.size() + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0)
        {
            column.TableName = name.substring(0, dot);
            column.ColumnName = name.substring(dot + 1);
        }
        else
        {
            column.TableName = new String();
            column.ColumnName = name;
        }
        column.ColumnLabel = column.ColumnName;
        column.ColumnType = sqltype;
        column.ColumnClassName = SqlTypeTranslator.SqlToJava(sqltype);
        column.ForWhere = true;
        column.ForWhereType = wheretype;
        column.OldValue = value;
        column.NewValue = value;
        column.OldStringValue = (value == null) ? new String() : value.toString();
        column.NewStringValue = column.OldStringValue;
        Columns.addElement(column);
    }

    /**
     * A selection on a field of a model. The value is turned into the field's class where it
     * can be; otherwise the text itself is compared.
     */
    public void addForWhereColumn(DBField dbfield, String value, int wheretype)
    {
        SqlColumn column = forWhereOf(dbfield, value, wheretype);
        try
        {
            column.OldValue = UTIL_O.CreateObject(column, value);
            column.NewValue = column.OldValue;
        }
        catch (Exception e)
        {
        }
        Columns.addElement(column);
    }

    /**
     * A selection whose value is a parameter (such as "@@LoginUserCode@@") to be put in later:
     * the text is kept as it is.
     */
    public void addForWhereColumnParametric(DBField dbfield, String value, int wheretype)
    {
        Columns.addElement(forWhereOf(dbfield, value, wheretype));
    }

    private SqlColumn forWhereOf(DBField dbfield, String value, int wheretype)
    {
        SqlColumn column = SqlColumn.NewInstance(dbfield);
        column.ForWhere = true;
        column.ForWhereType = wheretype;
        column.OldValue = value;
        column.NewValue = value;
        column.OldStringValue = (value == null) ? new String() : value;
        column.NewStringValue = column.OldStringValue;
        return column;
    }

    /** Puts column in place of the column of the same fully qualified name, or adds it. */
    public void replaceColumn(SqlColumn column)
    {
        String fqname = column.getFQName();
        int n = Columns.size();
        for (int i = 0; i < n; i++)
        {
            SqlColumn c = (SqlColumn)Columns.elementAt(i);
            if (c.getFQName().equals(fqname))
            {
                Columns.setElementAt(column, i);
                return;
            }
        }
        Columns.addElement(column);
    }

    public Enumeration elements()
    {
        return Columns.elements();
    }

    public int size()
    {
        return Columns.size();
    }

    public SqlColumn elementAt(int index)
    {
        return (SqlColumn)Columns.elementAt(index);
    }

    /** The first column of that name (ignoring case), or null. */
    public SqlColumn getByColumnName(String name)
    {
        int n = Columns.size();
        for (int i = 0; i < n; i++)
        {
            SqlColumn c = (SqlColumn)Columns.elementAt(i);
            if (c.ColumnName.equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    /** The column of that fully qualified name (TABLE.COLUMN), or null. */
    public SqlColumn getByFQName(String fqname)
    {
        int n = Columns.size();
        for (int i = 0; i < n; i++)
        {
            SqlColumn c = (SqlColumn)Columns.elementAt(i);
            if (c.getFQName().equalsIgnoreCase(fqname)) return c;
        }
        return null;
    }

    /** The column that identifies the record (IsIdentity), or null. */
    public SqlColumn getIdentityColumn()
    {
        int n = Columns.size();
        for (int i = 0; i < n; i++)
        {
            SqlColumn c = (SqlColumn)Columns.elementAt(i);
            if (c.IsIdentity && !c.ForWhere) return c;
        }
        return null;
    }

    public SqlQueryModel getQueryModel()
    {
        return QueryModel;
    }

    public void setQueryModel(SqlQueryModel query)
    {
        QueryModel = query;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("{SqlColumnSet: ");
        int n = Columns.size();
        for (int i = 0; i < n; i++)
        {
            if (i > 0) sb.append(",");
            sb.append(Columns.elementAt(i));
        }
        sb.append("}");
        return sb.toString();
    }
}
