package telvilia.sig.asn.cms;

import telvilia.sig.asn.Sequence;

/**
 * The IssuerAndSerial data structure is used in
 * S/MIME methods.<p>
 *
 * <pre>
 * IssuerAndSerialNumber ::= SEQUENCE {
 *	   issuer Name,
 *	   serialNumber CertificateSerialNumber
 * }
 * </pre>
 */

public class IssuerAndSerial extends Sequence
{
    private telvilia.sig.asn.x509.X500Name issuer = null;
    private telvilia.sig.asn.x509.Version2 serialNumber = null;

    /**
     * Create an unnamed IssuerAndSerial ASN structure.
     */
    public IssuerAndSerial()
    {
	// The issuer precedes the serial number, as in the schema. Encoding and decoding follow this
	// order.
	issuer = new telvilia.sig.asn.x509.X500Name("issuer");
	addComponent(issuer);

	serialNumber = new telvilia.sig.asn.x509.Version2("serialNumber");
	addComponent(serialNumber);
    }

    /**
     * Create a named IssuerAndSerial ASN structure
     *
     * @param identifier the identifier associated with this new instance
     */

    public IssuerAndSerial(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    /**
     * Obtain a reference to the issuer within this instance
     *
     * @return an instance of the issuer component
     */
    public telvilia.sig.asn.x509.X500Name getIssuer()
    {
	// Both accessors return the component itself, never null, since each field is set once in the
	// constructor.
	return issuer;
    }

    /**
     * Obtain a reference to the serial number within this instance
     *
     * @return an instance of the serial number component
     */
    public telvilia.sig.asn.x509.Version2 getSerialNumber()
    {
	return serialNumber;
    }
}
