package telvilia.sig.asn.cms;

import telvilia.sig.asn.GeneralizedTime;
import telvilia.sig.asn.Sequence;

/**
 * The SubjectKeyIdentifierInfo is used in S/MIME messages.<p>
 *
 *<pre>
 * SubjectKeyIdentifierInfo ::= SEQUENCE {
 *     subjectKeyIdentifier SubjectKeyIdentifier,
 *     date GeneralizedTime OPTIONAL,
 *	   other OtherKeyAttribute OPTIONAL
 * }
 *</pre>
 */

public class SubjectKeyIdentifierInfo extends Sequence
{
    private SubjectKeyIdentifier subjectKeyIdentifier = null;
    private GeneralizedTime date = null;
    private OtherKeyAttribute other = null;

    /**
     * Create an unnamed SubjectKeyIdentifierInfo ASN structure.
     */
    public SubjectKeyIdentifierInfo()
    {
	subjectKeyIdentifier =
	    new SubjectKeyIdentifier("subjectKeyIdentifier");
	addComponent(subjectKeyIdentifier);

	date = new GeneralizedTime("date");
	// Optional, so an encoding may omit the date. The component object still exists either way.
	date.setOptional(true);
	addComponent(date);

	other = new OtherKeyAttribute("other");
	// Also optional. Both optional fields follow the required identifier, as in the schema.
	other.setOptional(true);
	addComponent(other);
    }

    /**
     * Create a named SubjectKeyIdentifierInfo ASN structure
     *
     * @param identifier the identifier associated with this new instance
     */

    public SubjectKeyIdentifierInfo(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    /**
     * Obtain a reference to the date within this instance
     *
     * @return a GeneralizedTime
     */
    public GeneralizedTime getDate()
    {
	// Never null, since the field is assigned once in the constructor. Whether the date is present
	// in the encoding must be checked separately.
	return date;
    }

    /**
     * Obtain a reference to the other attributes
     *
     * @return an optional OtherKeyAttribute
     */
    public OtherKeyAttribute getOther()
    {
	return other;
    }

    /**
     * Obtain a reference to the subject key identifier
     *
     * @return an instance of the subject key identifier component
     */

    public SubjectKeyIdentifier getSubjectKeyIdentifier()
    {
	return subjectKeyIdentifier;
    }
}
