package telvilia.dais;

import java.io.Serializable;

/**
 * A document sub-type (a row of the SubDocTypeDef table): its ID, short name, the document type
 * it belongs to and its life cycle.
 */
public class SubDocTypeDef implements Serializable
{
    public int ID;
    public String ForShortName;
    public String TranslatedName;
    public int DocTypeID;
    public int LifeCycle;

    public SubDocTypeDef()
    {
        ID = 0;
        ForShortName = new String();
        TranslatedName = new String();
        DocTypeID = 0;
        LifeCycle = 0;
    }

    public String toString()
    {
        return "{SubDocTypeDef: ID=" + ID + ",ForShortName=" + ForShortName + ",DocTypeID=" + DocTypeID + ",LifeCycle=" + LifeCycle + "}";
    }
}
