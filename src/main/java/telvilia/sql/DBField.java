/*
 * Describes one table column on top of SqlColumn, adding its type name, length, nullability,
 * defaults, key flags, a lookup relation to another table, and counter and red-name data. The full
 * constructor sets every field and the shorter ones delegate to it; the table-name constructor
 * also derives the inherited SQL type and Java class name through SqlTypeTranslator. NewInstance
 * copies a field while keeping the DaisDBField subtype, and isUniqID(boolean) and
 * setIsRigidReadOnly keep this class's flags in step with the matching SqlColumn state.
 */
package telvilia.sql;

import telvilia.dais.DaisDBField;
import telvilia.util.UTIL_;

public class DBField extends SqlColumn
{
    public DBField(int     ordinalnumber        // OrdinalNumber
                  ,String  columnname           // ColumnName
                  ,String  coltype              // ColType
                  ,int     collength            // ColLength
                  ,int     precision            // Precision
                  ,int     scale                // Scale
                  ,boolean isnullable           // ColAllowNulls
                  ,boolean isuniqid             // IsUniqID,IsIdentity
                  )
    {
        super(ordinalnumber);
        TableID=new String();
        ColType=new String(coltype);
        ColLength=collength;
        Precision=precision;
        Scale=scale;
        ColAllowNulls=isnullable;
        ColDefaultType=new String();
        ColDefaultValue=new String();
        IsUniqID=isuniqid;
        IsUniqName=false;
        HasDerivedName=false;
        DerivedName=new String();
        IsCodeInOtherTable=false;
        OtherTable=new String();
        CodeInOtherTable=new String();
        NameInOtherTable=new String();
        WhereClauseInOtherTable=new String();
        // A unique id column starts rigidly read-only, and IsIdentity follows the same flag.
        IsRigidReadOnly=isuniqid;
        HasCounter=false;
        CounterName=new String();
        IsRedName=false;
        RedInfo=new String();
        ColumnName=columnname;
        IsIdentity=IsUniqID;
    }
    public DBField(int     ordinalnumber        // OrdinalNumber
                  ,String  columnname           // ColumnName
                  ,String  coltype              // ColType
                  ,int     collength            // ColLength
                  ,boolean isuniqid             // IsUniqID,IsIdentity
                  )
    {
        // Short form: precision and scale are zero and nulls are allowed.
        this(ordinalnumber,columnname,coltype,collength,0,0,true,isuniqid);
    }
    public DBField(String tabname                // TableName
                  ,String colname                // ColumnName
                  ,String coltypename            // ColType,ColumnType
                  )
    {
        // Ordinal 1, length 0 and nullable; only the table name and type name vary. ColumnType is
        // then looked up from the type name, and ColumnTypeName takes ColType as stored.
        this(1,colname,coltypename,0,0,0,true,false);
        TableName=tabname;
        ColumnType=SqlTypeTranslator.TypenameToType(coltypename);
        ColumnTypeName=ColType;
        ColumnClassName=SqlTypeTranslator.SqlToJava(ColumnType);
    }
    public DBField(DBField dbfieldToCopy)
    {
        super(dbfieldToCopy);
        TableID=new String(dbfieldToCopy.TableID);
        ColType=new String(dbfieldToCopy.ColType);
        ColLength=dbfieldToCopy.ColLength;
        ColAllowNulls=dbfieldToCopy.ColAllowNulls;
        ColDefaultType=new String(dbfieldToCopy.ColDefaultType);
        ColDefaultValue=new String(dbfieldToCopy.ColDefaultValue);
        IsUniqID=dbfieldToCopy.IsUniqID;
        IsUniqName=dbfieldToCopy.IsUniqName;
        HasDerivedName=dbfieldToCopy.HasDerivedName;
        DerivedName=new String(dbfieldToCopy.DerivedName);
        IsCodeInOtherTable=dbfieldToCopy.IsCodeInOtherTable;
        OtherTable=new String(dbfieldToCopy.OtherTable);
        CodeInOtherTable=new String(dbfieldToCopy.CodeInOtherTable);
        NameInOtherTable=new String(dbfieldToCopy.NameInOtherTable);
        WhereClauseInOtherTable=new String(dbfieldToCopy.WhereClauseInOtherTable);
        IsRigidReadOnly=dbfieldToCopy.IsRigidReadOnly;
        HasCounter=dbfieldToCopy.HasCounter;
        CounterName=new String(dbfieldToCopy.CounterName);
        IsRedName=dbfieldToCopy.IsRedName;
        RedInfo=new String(dbfieldToCopy.RedInfo);
        // IsIdentity follows the copied IsUniqID, as in the full constructor.
        IsIdentity=IsUniqID;
    }
    public DBField() {this(0,"","",0,false);}
    public static DBField NewInstance(DBField dbfield)
    {
        // Checked first so that copying a DaisDBField through a DBField reference still yields a
        // DaisDBField rather than a plain DBField.
        if (dbfield instanceof DaisDBField) return new DaisDBField((DaisDBField)dbfield);
        return new DBField(dbfield);
    }
    public static DBField NewInstance() {return new DBField();}
    
    public String fieldName() {return ColumnName;}
    public String fieldType() {return ColType;}
    /**
     * Capitalizes only the first character and lower-cases the rest, so "orderID" gives "Orderid".
     * An empty ColumnName, such as the no-argument constructor's, makes substring(0,1) throw
     * StringIndexOutOfBoundsException.
     */
    public String fieldSpecName()
    {
        String first = ColumnName.substring(0,1).toUpperCase();
        String remain = ColumnName.substring(1).toLowerCase();
        return (first + remain);
    }
    /**
     * The type tests compare ColType exactly and case-sensitively, so "VARCHAR" matches nothing;
     * setType trims but does not lower-case.
     */
    public boolean isString()
    {
        if (ColType.equals("varchar")) return true;
        if (ColType.equals("char")) return true;
        if (ColType.equals("text")) return true;
        return false;
    }
    public boolean isLogical()
    {
        if (ColType.equals("logical")) return true;
        return false;
    }
    public boolean isNumeric()
    {
        if (ColType.equals("int")) return true;
        if (ColType.equals("float")) return true;
        return false;
    }
    public boolean isDate()
    {
        if (ColType.equals("date")) return true;
        return false;
    }
    public boolean isUniqID() {return IsUniqID;}
    /**
     * Updates the SqlColumn state first and then this class's copy, so isUniqID() and the
     * superclass agree.
     */
    public void isUniqID(boolean isuniqid)
    {
        super.isUniqID(isuniqid);
        IsUniqID=isuniqid;
    }
    public boolean isRigidReadOnly() {return IsRigidReadOnly;}
    /**
     * Also sets the column's read-only state in SqlColumn, so turning this off clears that too.
     */
    public void setIsRigidReadOnly(boolean isrigidreadonly)
    {
        IsRigidReadOnly=isrigidreadonly;
        setIsReadOnly(isrigidreadonly);
    }
    public String toString()
    {
        StringBuffer sb=new StringBuffer();
        sb.append("{DBField:");
        // Five-character tag that keeps the columns aligned: blank, "NAME ", "ID   ", or "ID,NA"
        // when the column is both id and name.
        String s="     ";
        if (IsUniqName) s="NAME ";
        if (IsUniqID)
        {
            if (!IsUniqName)
            {
                s="ID   ";
            }
            else
            {
                s="ID,NA";
            }
        }
        sb.append(s);
        sb.append(UTIL_.PadLeft(""+OrdinalNumber," ",3));
        sb.append(",");sb.append(UTIL_.Pad(ColumnName,30));
        sb.append(",");sb.append(UTIL_.Pad(ColType,10));
        sb.append(" IN ");sb.append(TableName);
        sb.append("(");sb.append(TableID);sb.append(")}");
        return sb.toString();
    }
    public String getName() {return ColumnName;}
    public void setName(String fieldname) {ColumnName=fieldname;}
    public String getType() {return ColType;}
    public void setType(String fieldtype) {ColType=fieldtype.trim();}
    public void setLength(int fieldlength) {ColLength=fieldlength;}
    public int getLength() {return ColLength;}
    public boolean allowNulls() {return ColAllowNulls;}
    public void setRelation(String othertablename,String codeinothertable,String nameinothertable,String whereclauseinothertable)
    {
        // The relation flag is switched on together with its four values, which are stored as
        // given, without trimming.
        IsCodeInOtherTable=true;
        OtherTable=othertablename;
        CodeInOtherTable=codeinothertable;
        NameInOtherTable=nameinothertable;
        WhereClauseInOtherTable=whereclauseinothertable;
    }
    
    /**
     * Public and mutable; the constructors start each of these strings empty rather than null, so
     * the copy constructor's new String calls succeed unless a caller has stored null.
     */
    public String ColType,TableID,ColDefaultType,ColDefaultValue,DerivedName,OtherTable,CodeInOtherTable,NameInOtherTable,WhereClauseInOtherTable;
    public int    ColLength;
    public boolean ColAllowNulls,IsUniqID,IsUniqName,HasDerivedName,IsCodeInOtherTable,IsRigidReadOnly,HasCounter,IsRedName;
    public String CounterName,RedInfo;
}
