package telvilia.sql;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The pieces of a flex model keyed by table name, in the order they were added (PieceNO order).
 */
public class SqlFlexRecordSet implements Serializable
{
    private LinkedHashMap Flexes;
    private SqlFlexRecord ActuatingFlex;

    public SqlFlexRecordSet()
    {
        Flexes = new LinkedHashMap();
        ActuatingFlex = null;
    }

    public SqlFlexRecordSet(SqlFlexRecordSet other)
    {
        this();
        if (other == null) return;
        Iterator it = other.Flexes.values().iterator();
        while (it.hasNext())
        {
            SqlFlexRecord flex = (SqlFlexRecord)it.next();
            Flexes.put(flex.TableName, flex);
        }
        ActuatingFlex = other.ActuatingFlex;
    }

    public void addFlex(SqlFlexRecord flex)
    {
        Flexes.put(flex.TableName, flex);
    }

    public SqlFlexRecord getFlex(String tablename)
    {
        return (SqlFlexRecord)Flexes.get(tablename);
    }

    public Collection values()
    {
        return Flexes.values();
    }

    /**
     * The last piece marked IsActuating, or null when none is; the answer is kept.
     */
    public SqlFlexRecord getActuatingFlex()
    {
        ActuatingFlex = null;
        Iterator it = Flexes.values().iterator();
        while (it.hasNext())
        {
            SqlFlexRecord flex = (SqlFlexRecord)it.next();
            if (flex.IsActuating) ActuatingFlex = flex;
        }
        return ActuatingFlex;
    }

    public String toString()
    {
        return "{SqlFlexRecordSet: " + Flexes.values() + "}";
    }
}
