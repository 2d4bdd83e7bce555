package telvilia.sig.asn.cms;

import telvilia.sig.asn.ObjectIdentifier;

/**
 * The ContentType object identifier identifies
 * a disjoint PKCS #7 message type.
 * <pre>
 * contentType OBJECT IDENTIFIER
 * </pre>
 */

public class ContentType extends ObjectIdentifier
{
    /**
     * Create an unnamed ContentType ASN specialized instance
     */
    public ContentType()
    {
    }

    /**
     * Create a named ContentType ASN specialized instance
     *
     * @param identifier the identifier associated with this new instance
     */

    public ContentType(String identifier)
    {
	// Adds no components or checks. All value handling comes from ObjectIdentifier.
	this();
	setIdentifier(identifier);
    }
}
