package telvilia.tsa.asn.x509.general;

import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;

/**
 * The optional parts of a GeneralName
 */
public interface TaggedChoice
{
    /**
     * Tag numbers that getTagNo may report.
     */
    public static final int RFC822_TAG = 1;
    public static final int DNS_TAG = 2;

    /**
     * @return Object-type of this tagged choice
     */
    public Asn1Type toAsn1Object();

    /**
     * @see java.lang.Object#hashCode
     */
    public int hashCode();

    public int getTagNo();

    /**
     * 
     * @see java.lang.Object#equals
     */
    public boolean equals(Object o);

    /**
     * Replaces this choice's content; throws CodingException on undecodable input.
     */
    public void fromAsn1Object(Asn1Type asn1Type) throws CodingException;
    
    public String toString();
}
