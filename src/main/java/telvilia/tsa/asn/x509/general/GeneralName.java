/*
 * Holds one GeneralNames value and delegates encoding, hashing, equality and string form to it.
 * The value comes from a DistinguishedName wrapped under the directory-name tag, from a given
 * GeneralNames, or from decoding an ASN.1 value. matches wraps a name the same way and compares
 * the result with equals.
 */
package telvilia.tsa.asn.x509.general;

import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.common.DistinguishedName;
import telvilia.tsa.asn.common.GeneralNames;
import telvilia.tsa.asn.common.TaggedName;
import telvilia.tsa.util.InternalErrorException;

public class GeneralName
    implements TaggedChoice
{
    /**
     * Set by every constructor, either directly or through fromAsn1Object.
     */
    GeneralNames generalNames;

    public GeneralName(DistinguishedName name)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("null Name");
        }
        // wrap the name under tag 4 (directory name)
        TaggedName taggedName = new TaggedName(TaggedName.DIRECTORY_NAME, name);
        generalNames = new GeneralNames(taggedName);
    }

    public GeneralName(GeneralNames generalNames)
    {
        if (generalNames == null)
        {
            throw new IllegalArgumentException("null GeneralNames");
        }
        this.generalNames = generalNames;
    }

    public GeneralName(Asn1Type asn1Type)
        throws CodingException
    {
        fromAsn1Object(asn1Type);
    }

    //_______________________________________________________________________
    //
    // TaggedChoice Interface implementation
    //_______________________________________________________________________

    public Asn1Type toAsn1Object()
    {
        try
        {
            // CodingException is checked, so it is rethrown as InternalErrorException to keep the
            // interface's signature, which declares no exception.
            return this.generalNames.toAsn1Object();
        }
        catch (CodingException e1)
        {
            // this should not happen
            throw new InternalErrorException(e1.getMessage(), e1);
        }
    }

    public boolean matches(DistinguishedName name)
    {
        // A null name throws IllegalArgumentException from the constructor. Otherwise the result
        // rests entirely on GeneralNames.equals against the single wrapped directory name.
        return this.equals(new GeneralName(name));
    }

    public int hashCode()
    {
        // Uses the same field as equals, so equal objects get equal hash codes.
        return generalNames.hashCode();
    }

    public int getTagNo()
    {
        return TaggedChoice.RFC822_TAG;
    }

    public GeneralNames getGeneralNames()
    {
        return this.generalNames;
    }

    /**
     * 
     * @see java.lang.Object#equals
     */
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if(! (o instanceof GeneralName))
        {
            return false;
        }
        GeneralName other = (GeneralName) o;
        // Two instances are equal when both hold equal GeneralNames or both hold null.
        if (this.generalNames != null && other.generalNames != null &&
            this.generalNames.equals((other).generalNames))
        {
            return true;
        }
        if (this.generalNames == null && other.generalNames == null)
        {
            return true;
        }
        return false;
    }

    public void fromAsn1Object(Asn1Type asn1Type)
        throws CodingException
    {
        // If decoding throws, the assignment is skipped and the field keeps its previous value,
        // which is null during construction.
        this.generalNames = new GeneralNames(asn1Type);
    }

    public String toString()
    {
        return this.generalNames.toString();
    }
}
