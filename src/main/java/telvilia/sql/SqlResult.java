package telvilia.sql;

import java.io.Serializable;
import java.util.Vector;

/**
 * The result of one command: the rows read (ResultVector of SqlRow), the count of rows changed
 * (RecNO) and the identity given to an inserted row (LastUniqID, -99 when none).
 */
public class SqlResult implements Serializable
{
    public Vector ResultVector;
    public int RecNO;
    public int LastUniqID;
    public SqlResultSetMetaData MetaData;

    public SqlResult()
    {
        ResultVector = new Vector();
        RecNO = 0;
        LastUniqID = -99;
        MetaData = null;
    }

    public SqlRow getRowAt(int index)
    {
        return (SqlRow)ResultVector.elementAt(index);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("{SqlResult: Rows=");
        sb.append(ResultVector == null ? 0 : ResultVector.size());
        sb.append(",RecNO=");
        sb.append(RecNO);
        sb.append(",LastUniqID=");
        sb.append(LastUniqID);
        sb.append("}");
        return sb.toString();
    }
}
