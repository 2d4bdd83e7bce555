package telvilia.dais;

import telvilia.sql.DBField;

/**
 * A field of an indexed-document (DAIS) table: a DBField that also knows the document type and
 * sub-type it belongs to and its symbolic name in the type definition.
 */
public class DaisDBField extends DBField
{
    public Integer DocTypeID;
    public Integer SubDocTypeID;
    public String SymbolicName;

    public DaisDBField()
    {
        super();
        DocTypeID = null;
        SubDocTypeID = null;
        SymbolicName = new String();
    }

    public DaisDBField(DaisDBField other)
    {
        super(other);
        DocTypeID = other.DocTypeID;
        SubDocTypeID = other.SubDocTypeID;
        SymbolicName = (other.SymbolicName == null) ? null : new String(other.SymbolicName);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("{DaisDBField: DocTypeID=");
        sb.append(DocTypeID);
        sb.append(",SubDocTypeID=");
        sb.append(SubDocTypeID);
        sb.append(",SymbolicName=");
        sb.append(SymbolicName);
        sb.append(",");
        sb.append(super.toString());
        sb.append("}");
        return sb.toString();
    }
}
