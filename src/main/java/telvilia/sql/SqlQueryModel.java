package telvilia.sql;

import java.io.Serializable;
import java.util.Vector;

/**
 * The parts of a SELECT statement (columns, FROM, WHERE, GROUP BY, ORDER BY, DISTINCT) for one
 * database server type. getSQL joins them into the statement text; several WHERE parts are joined
 * with AND, each in parentheses.
 */
public class SqlQueryModel implements Serializable
{
    private int ServerType;
    private boolean IsDistinct;
    private Vector Columns;
    private Vector FromClauses;
    private Vector WhereClauses;
    private String GroupByClause;
    private Vector OrderByClauses;

    public SqlQueryModel(int servertype)
    {
        ServerType = servertype;
        IsDistinct = false;
        Columns = new Vector();
        FromClauses = new Vector();
        WhereClauses = new Vector();
        GroupByClause = new String();
        OrderByClauses = new Vector();
    }

    /** A copy; a null model gives an empty one of unknown server type. */
    public SqlQueryModel(SqlQueryModel other)
    {
        this(other == null ? DCT.NOTKOWN : other.ServerType);
        if (other == null) return;
        IsDistinct = other.IsDistinct;
        Columns.addAll(other.Columns);
        FromClauses.addAll(other.FromClauses);
        WhereClauses.addAll(other.WhereClauses);
        GroupByClause = other.GroupByClause;
        OrderByClauses.addAll(other.OrderByClauses);
    }

    public static SqlQueryModel newInstance(int servertype)
    {
        return new SqlQueryModel(servertype);
    }

    public int getServerType()
    {
        return ServerType;
    }

    public void setDistinct(boolean isdistinct)
    {
        IsDistinct = isdistinct;
    }

    public boolean isDistinct()
    {
        return IsDistinct;
    }

    public void addColumn(String column)
    {
        Columns.addElement(column);
    }

    /** Replaces the column at index, or appends it when index is the current count. */
    public void updateColumnAt(String column, int index)
    {
        if (index == Columns.size())
            Columns.addElement(column);
        else
            Columns.setElementAt(column, index);
    }

    public void updateColumnsWith(Vector columns)
    {
        Columns = new Vector(columns);
    }

    public Vector getColumns()
    {
        return Columns;
    }

    public void setFromClause(String from)
    {
        FromClauses.clear();
        addFromClause(from);
    }

    /** A further FROM item; FROM items are listed separated by commas. */
    public void addFromClause(String from)
    {
        if (from != null && from.trim().length() > 0)
            FromClauses.addElement(from);
    }

    public void setWhereClause(String where)
    {
        WhereClauses.clear();
        addWhereClause(where);
    }

    public void addWhereClause(String where)
    {
        if (where != null && where.trim().length() > 0)
            WhereClauses.addElement(where);
    }

    public void setGroupByClause(String groupby)
    {
        GroupByClause = (groupby == null) ? new String() : groupby;
    }

    public void setOrderByClause(String orderby)
    {
        OrderByClauses.clear();
        addOrderByClause(orderby);
    }

    public void addOrderByClause(String orderby)
    {
        if (orderby != null && orderby.trim().length() > 0)
            OrderByClauses.addElement(orderby);
    }

    /** direction is ASC or DESC. */
    public void addOrderByClause(String orderby, String direction)
    {
        if (direction == null || direction.trim().length() == 0)
            addOrderByClause(orderby);
        else
            addOrderByClause(orderby + " " + direction.trim());
    }

    /** True when there is no column or no FROM item, so no statement can be made. */
    public boolean isEmpty()
    {
        return Columns.size() == 0 || FromClauses.size() == 0;
    }

    /** The statement text; null when the model is empty. */
    public String getSQL()
    {
        if (isEmpty()) return null;
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT ");
        if (IsDistinct) sb.append("DISTINCT ");
        join(sb, Columns, ",");
        sb.append(" FROM ");
        join(sb, FromClauses, ",");
        if (WhereClauses.size() > 0)
        {
            sb.append(" WHERE ");
            for (int i = 0; i < WhereClauses.size(); i++)
            {
                if (i > 0) sb.append(" AND ");
                sb.append("(");
                sb.append(WhereClauses.elementAt(i));
                sb.append(")");
            }
        }
        if (GroupByClause.trim().length() > 0)
        {
            sb.append(" GROUP BY ");
            sb.append(GroupByClause);
        }
        if (OrderByClauses.size() > 0)
        {
            sb.append(" ORDER BY ");
            join(sb, OrderByClauses, ",");
        }
        return sb.toString();
    }

    /** The statement text for showing; empty when the model is empty. */
    public String likeSQL()
    {
        String sql = getSQL();
        return sql == null ? "" : sql;
    }

    private static void join(StringBuffer sb, Vector v, String separator)
    {
        for (int i = 0; i < v.size(); i++)
        {
            if (i > 0) sb.append(separator);
            sb.append(v.elementAt(i));
        }
    }

    public String toString()
    {
        return "{SqlQueryModel: ServerType=" + DCT.DecodeServerTypeFromIntToString(ServerType) + "," + likeSQL() + "}";
    }
}
