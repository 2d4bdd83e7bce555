package telvilia.sig.asn.cms;

import telvilia.sig.asn.Sequence;

/**
 * The AttributeCertificateInfo data structure combines a certificate
 * with a set of attributes.<p>
 *
 * <pre>
 * AttributeCertificateInfo ::= SEQUENCE {
 *     version AttCertVersion,
 *     certificate Certificate,
 *     attributes SET OF Attribute
 * }
 * </pre>
 */

public class AttributeCertificateInfo extends Sequence
{
    private Version version = null;
    private telvilia.sig.asn.x509.Certificate2 certificate = null;
    private Attributes2 attributes = null;

    /**
     * Create an unnamed AttributeCertificateInfo ASN structure
     */
    public AttributeCertificateInfo()
    {
	// Schema order is version, certificate, attributes. Encoding and decoding follow it.
	version = new Version("version");
	addComponent(version);

	certificate = new telvilia.sig.asn.x509.Certificate2("certificate");
	addComponent(certificate);

	// Its Attribute elements get no type mapper here, so their values decode as plain
	// AttributeValue.
	attributes = new Attributes2("attributes");
	addComponent(attributes);
    }

    /**
     * Create a named AttributeCertificateInfo ASN structure
     *
     * @param identifier the identifier associated with this new instance
     */

    public AttributeCertificateInfo(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    /**
     * Obtain a reference to the set of attributes within this instance
     *
     * @return an instance of the attributes component
     */

    public Attributes2 getAttributes()
    {
	return attributes;
    }

    /**
     * Obtain a reference to the certificate within this instance
     *
     * @return an instance of the certificate component
     */
    public telvilia.sig.asn.x509.Certificate2 getCertificate()
    {
	return certificate;
    }

    /**
     * Obtain a reference to the version.
     *
     * @return an instance of the version component
     */
    public Version getVersion()
    {
	return version;
    }
}
