/*
 * Ordered, serializable list of BusinessLogicInfo records backed by a raw Vector. The copy
 * constructor and the public extendWith append deep copies, while the package-level extendWith
 * appends the given object itself.
 */
package telvilia.sql;

import java.io.Serializable;
import java.util.Vector;

public class BusinessLogicInfos implements Serializable
{
    public BusinessLogicInfos()
    {
        Elements=new Vector();
    }
    public BusinessLogicInfos(BusinessLogicInfos other)
    {
        this();
        extendWith(other);
    }
    public void extendWith(BusinessLogicInfos other)
    {
        int n=other.Elements.size();
        for (int i=0;i<n;i++)
        {
            // Each entry is copied, so later changes to other's records do not reach this list.
            BusinessLogicInfo oldinfo=(BusinessLogicInfo)other.Elements.elementAt(i);
            BusinessLogicInfo newinfo=new BusinessLogicInfo(oldinfo);
            Elements.addElement(newinfo);
        }
    }
    void extendWith(BusinessLogicInfo newinfo)
    {
        // No copy is made: the caller and this list share the record.
        Elements.addElement(newinfo);
    }
    public boolean isEmpty()
    {
        boolean retval=true;
        if (Elements.size()>0) retval=false;
        return retval;
    }
    public int size() {return Elements.size();}
    /**
     * An index outside 0..size()-1 throws ArrayIndexOutOfBoundsException from Vector.
     */
    public BusinessLogicInfo elementAt(int index) {return (BusinessLogicInfo)Elements.elementAt(index);}
    public String toString()
    {
        StringBuffer sb=new StringBuffer();
        sb.append("{BusinessLogicInfos: ");
        sb.append(Elements);
        sb.append("}");
        return sb.toString();
    }

    // Serialisable
    Vector Elements;
};
