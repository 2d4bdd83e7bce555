package telvilia.dais;

import java.io.Serializable;

/**
 * A document type of the indexed-document tables (a row of the DocTypeDef table): its ID, short
 * name, code and life cycle.
 */
public class DocTypeDef implements Serializable
{
    public int ID;
    public String ForShortName;
    public String TranslatedName;
    public String Code;
    public int LifeCycle;

    public DocTypeDef()
    {
        ID = 0;
        ForShortName = new String();
        TranslatedName = new String();
        Code = new String();
        LifeCycle = 0;
    }

    public String toString()
    {
        return "{DocTypeDef: ID=" + ID + ",ForShortName=" + ForShortName + ",Code=" + Code + ",LifeCycle=" + LifeCycle + "}";
    }
}
