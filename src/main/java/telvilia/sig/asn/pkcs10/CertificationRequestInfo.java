/*
 * Holds the signed body of a PKCS #10 request: version, subject name, subject public key info and
 * an optional attribute set. It is built either from values or by parsing a four-element DER
 * sequence whose fourth element is a [0] tagged object carrying the attributes. Both constructors
 * end with the same mandatory-field check. toDERObject reproduces the four-element layout and
 * keeps the tagging style recorded during parsing.
 */
package telvilia.sig.asn.pkcs10;

import telvilia.sig.der.DEREncodable2;
import telvilia.sig.der.DERAlgorithmIdentifier;
import telvilia.sig.der.DERConstructedSet;
import telvilia.sig.der.DERInputStream;
import telvilia.sig.der.DERName;
import telvilia.sig.der.DERSequence2;
import telvilia.sig.der.DERX509Name;
import telvilia.sig.der.IntegerObject;
import telvilia.sig.der.TaggedObject;

public class CertificationRequestInfo implements DEREncodable2
{

    /**
     * Defaults to 0, the only version the value-based constructor produces; the parsing
     * constructor replaces it with element 0 of the input.
     */
    IntegerObject              version            = new IntegerObject(0);

    DERX509Name               subject;

    DERAlgorithmIdentifier     subjectPublicKeyInfo;

    DERConstructedSet         attributes         = null;

    /**
     * Records whether the parsed [0] tag was explicit, so toDERObject re-encodes the attributes
     * with the same tagging; it stays false for instances built from values.
     */
    boolean                    attributesExplicit = false;

    /**
     * Returns an existing instance unchanged or parses a DERInputStream; anything else, null
     * included, fails both instanceof tests and throws IllegalArgumentException.
     */
    public static CertificationRequestInfo getInstance(Object obj)
    {
        if (obj instanceof CertificationRequestInfo)
        {
            return (CertificationRequestInfo) obj;
        }
        else if (obj instanceof DERInputStream)
        {
            return new CertificationRequestInfo((DERInputStream) obj);
        }

        throw new IllegalArgumentException("illegal object in getInstance");
    }

    public CertificationRequestInfo(DERX509Name subject,
                                    DERAlgorithmIdentifier subjectPublicKeyInfo,
                                    DERConstructedSet attributes)
    {
        this.subject = subject;
        this.subjectPublicKeyInfo = subjectPublicKeyInfo;
        this.attributes = attributes;

        if ((subject == null) || (version == null)
                || (this.subjectPublicKeyInfo == null))
        {
            throw new IllegalArgumentException(
                    "Not all mandatory fields set in CertificationRequestInfo generator.");
        }

    }

    public CertificationRequestInfo(DERInputStream inputStream)
    {
        version = (IntegerObject) inputStream.getObjectAt(0);

        subject = DERX509Name.getInstance(inputStream.getObjectAt(1));

        subjectPublicKeyInfo = DERAlgorithmIdentifier.getInstance(inputStream.getObjectAt(2));

        // Element 3 must be a TaggedObject; an empty tag skips the block below and leaves
        // attributes null.
        TaggedObject tagged = (TaggedObject) inputStream.getObjectAt(3);

        if (!tagged.isEmpty())
        {
            DERSequence2 sequence = (DERSequence2) tagged.getObject();
            // The first element decides the layout: if it is itself a DERInputStream, each element
            // is copied in as its own attribute, so a sequence of three such elements gives a set
            // of three; otherwise the whole sequence is added as a set of one.
            attributes = new DERConstructedSet();
            // either a sequence of attributes or a single attribute
            if (sequence.getObjectAt(0) instanceof DERInputStream)
            {
                for (int i = 0; i != sequence.size(); i++)
                {
                    attributes.addObject(sequence.getObjectAt(i));
                }
            }
            else
            {
                attributes.addObject(sequence);
            }
        }

        attributesExplicit = tagged.isExplicit();

        // Runs after parsing, so a stream whose elements yield a null subject, version or key info
        // is rejected here rather than at encoding time.
        if ((subject == null) || (version == null)
                || (subjectPublicKeyInfo == null))
        {
            throw new IllegalArgumentException(
                    "Not all mandatory fields set in CertificationRequestInfo generator.");
        }
    }

    /**
     * @return Returns the attributes.
     */
    public DERConstructedSet getAttributes()
    {
        return attributes;
    }

    /**
     * @return Returns the subject.
     */
    public DERX509Name getSubject()
    {
        return subject;
    }

    /**
     * @return Returns the subjectPublicKeyInfo.
     */
    public DERAlgorithmIdentifier getSubjectPublicKeyInfo()
    {
        return subjectPublicKeyInfo;
    }

    /**
     * @return Returns the version.
     */
    public IntegerObject getVersion()
    {
        return version;
    }

    public DERName toDERObject()
    {
        DERSequence2 sequence = new DERSequence2();

        sequence.addObject(version);
        sequence.addObject(subject);
        sequence.addObject(subjectPublicKeyInfo);

        // Without attributes, an empty [0] tag with the explicit flag false is still written, so
        // the encoded sequence always has four elements.
        if (attributes == null)
        {
            sequence.addObject(new TaggedObject(false, 0));
        }
        else
        {
            sequence.addObject(new TaggedObject(attributesExplicit, 0, attributes));
        }

        return sequence;
    }
}
