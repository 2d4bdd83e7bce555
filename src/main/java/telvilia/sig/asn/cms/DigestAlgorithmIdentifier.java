package telvilia.sig.asn.cms;

/**
 * The DigestAlgorithmIdentifier structure is a derivative of
 * the AlgorithmIdentifier structure, specifically defined
 * for identification of the digest algorithm.<p>
 */

public class DigestAlgorithmIdentifier extends telvilia.sig.asn.x509.AlgorithmIdentifier2
{
    /**
     * Create an unnamed DigestAlgorithmIdentifier ASN specialized instance
     */
    public DigestAlgorithmIdentifier()
    {
    }

    /**
     * Create a named DigestAlgorithmIdentifier ASN specialized instance
     *
     * @param identifier the identifier associated with this new instance
     */

    public DigestAlgorithmIdentifier(String identifier)
    {
	// Structure and parsing are those of AlgorithmIdentifier2. This class only gives the digest
	// field its own type.
	super(identifier);
    }
}
