package telvilia.sig.asn.cms;

import telvilia.sig.asn.Choice;

/**
 * The CertificateChoices data structure holds either a certificate
 * or an extended certificate.<p>
 *
 * <pre>
 * CertificateChoices ::= CHOICE {
 *     certificate Certificate,
 *     extendedCertificate ExtendedCertificate
 * }
 * </pre>
 */

public class CertificateChoices extends Choice
{
    private telvilia.sig.asn.x509.Certificate2 certificate = null;
    private ExtendedCertificate extendedCertificate = null;

    /**
     * Create an unnamed CertificateChoices structure
     */

    public CertificateChoices()
    {
	// Both alternatives always exist. Only the one reported by getActual() holds the chosen
	// content.
	certificate = new telvilia.sig.asn.x509.Certificate2("certificate");
	addComponent(certificate);

	extendedCertificate = new ExtendedCertificate("extendedCertificate");
	addComponent(extendedCertificate);
    }

    /**
     * Create a named CertificateChoices structure
     *
     * @param identifier the identifier associated with this new instance
     */

    public CertificateChoices(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    /**
     * Obtain the certificate of the chosen alternative; for an extended
     * certificate the embedded certificate is returned, null otherwise.
     */
    public telvilia.sig.asn.x509.Certificate2 getActualCertificate()
    {
	// Compared by reference against this instance's own components. Returns null when no
	// alternative has been chosen.
	if (getActual() == getCertificate()) {
	    return getCertificate();
	}
	else if (getActual() == getExtendedCertificate()) {
	    // An extended certificate yields the certificate nested in its info, so callers get a
	    // Certificate2 either way.
	    return getExtendedCertificate().getExtendedCertificateInfo().
		getCertificate();
	}
	return null;
    }
    /**
     * Return the certificate component
     */
    public telvilia.sig.asn.x509.Certificate2 getCertificate()
    {
	return certificate;
    }

    /**
     * Return the extended certificate component
     */
    public ExtendedCertificate getExtendedCertificate()
    {
	return extendedCertificate;
    }
}
