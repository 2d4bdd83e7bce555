/*
 * Pairs a commitment type identifier with a list of AnyElement qualifiers. The URI constructor
 * wraps the string in an Identifier and then an ObjectIdentifier, and every constructor leaves the
 * qualifier Vector non-null, possibly empty. The copy constructor rebuilds each qualifier with the
 * AnyElement copy constructor, which in turn copies any indication nested inside that qualifier.
 */
package hu.telvilia.cryptosigno.api.a2.xml.objects;

import java.util.Vector;

public class CommitmentTypeIndication
{
    protected ObjectIdentifier CommitmentTypeId;
    protected Vector CommitmentTypeQualifiers;
    
    public CommitmentTypeIndication(String commitmentTypeId_URI)
    {
        this(new ObjectIdentifier(new Identifier(commitmentTypeId_URI)));
    }
    
    public CommitmentTypeIndication(ObjectIdentifier commitmentTypeId)
    throws NullPointerException
    {
        this(commitmentTypeId, null);
    }

    public CommitmentTypeIndication(ObjectIdentifier commitmentTypeId, AnyElement commitmentTypeQualifier)
    throws NullPointerException
    {
        if (null == commitmentTypeId)
        {
            throw new NullPointerException("null commitmenttypeid");
        }
        
        this.CommitmentTypeId = commitmentTypeId;
        
        // A null qualifier is skipped here rather than rejected, so the list starts empty;
        // addCommitmentTypeQualifier instead throws on null.
        this.CommitmentTypeQualifiers = new Vector();
        if (null != commitmentTypeQualifier)
        {
            this.CommitmentTypeQualifiers.addElement(commitmentTypeQualifier);
        }
    }
    
    public CommitmentTypeIndication(CommitmentTypeIndication commitmentTypeIndication)
    {
        this.CommitmentTypeId = new ObjectIdentifier(commitmentTypeIndication.CommitmentTypeId);
        
        this.CommitmentTypeQualifiers = new Vector();
        
        int size = commitmentTypeIndication.CommitmentTypeQualifiers.size();
        
        for (int i = 0; i < size; i++)
        {
            // Each element is cast to AnyElement, so anything else placed in the Vector returned
            // by getCommitmentTypeQualifiers makes this copy throw ClassCastException.
            this.addCommitmentTypeQualifier(new AnyElement((AnyElement)commitmentTypeIndication.CommitmentTypeQualifiers.elementAt(i)));
        }
    }
    
    /**
     * Add a commitmenttypequalifier
     * 
     * @param commitmentTypeQualifier
     * @throws IllegalArgumentException
     */    
    public void addCommitmentTypeQualifier(AnyElement commitmentTypeQualifier)
    throws IllegalArgumentException
    {
        if (null == commitmentTypeQualifier)
        {
            throw new NullPointerException("null commitmenttypequalifier");
        }
        
        this.CommitmentTypeQualifiers.addElement(commitmentTypeQualifier);
    }
    
    /**
     * Returns with the CommitmentTypeId.
     * 
     * @return ObjectIdentifier
     */    
    public ObjectIdentifier getCommitmentTypeId()
    {
        return this.CommitmentTypeId;
    }
    
    /**
     * Returns with the commitmenttypequalifier vector.
     * 
     * @return Vector
     */
    public Vector getCommitmentTypeQualifiers()
    {
        // Returns the internal Vector itself; additions made through it skip the null check in
        // addCommitmentTypeQualifier.
        return this.CommitmentTypeQualifiers;
    }

    public String toString()
    {
        StringBuffer strBuff = new StringBuffer();
        
        strBuff.append("[CommitmentTypeIndication:");
        strBuff.append(" CommitmentTypeId=" + this.CommitmentTypeId);
        // Vector's toString prints each qualifier through AnyElement.toString.
        strBuff.append(",CommitmentTypeQualifiers=" + this.CommitmentTypeQualifiers);
        strBuff.append("]");
        
        return strBuff.toString();
    }
}
