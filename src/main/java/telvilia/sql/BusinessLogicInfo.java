/*
 * Serializable record that ties a table or flex name and an operation to a logic class named by
 * SwModule, with an order and two flex flags; the copy constructor duplicates every field.
 */
package telvilia.sql;

import java.io.Serializable;

public class BusinessLogicInfo implements Serializable
{
    public BusinessLogicInfo()
    {
        TableOrFlexName=new String();
        IsFlex=false;
        // Operation and LogicOrder start at -1 until whoever fills the record sets them.
        Operation=-1;
        LogicOrder=-1;
        IsActiveWhenInFlex=false;
        SwModule=new String();
    }
    public BusinessLogicInfo(BusinessLogicInfo other)
    {
        // Neither of other's two strings may be null, since new String(null) throws
        // NullPointerException.
        TableOrFlexName=new String(other.TableOrFlexName);
        IsFlex=other.IsFlex;
        Operation=other.Operation;
        LogicOrder=other.LogicOrder;
        IsActiveWhenInFlex=other.IsActiveWhenInFlex;
        SwModule=new String(other.SwModule);
    }
    public String toString()
    {
        StringBuffer sb=new StringBuffer();
        sb.append("{BusinessLogicInfo: ");
        sb.append(TableOrFlexName);
        sb.append(",");sb.append(LogicOrder);
        // The operation is printed through SqlUtils.OperationName rather than as its number.
        sb.append(",");sb.append(SqlUtils.OperationName(Operation));
        sb.append(",");sb.append(IsFlex);
        sb.append(",");sb.append(IsActiveWhenInFlex);
        sb.append(",");sb.append(SwModule);
        sb.append("}");
        return sb.toString();
    }

    // Serialisable
    public String TableOrFlexName;
    public boolean IsFlex;
    public int Operation;
    public int LogicOrder;
    public boolean IsActiveWhenInFlex;
    public String SwModule;
};
