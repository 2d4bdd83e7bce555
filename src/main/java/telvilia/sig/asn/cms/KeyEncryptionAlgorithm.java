package telvilia.sig.asn.cms;

/**
 * The KeyEncryptionAlgorithm identifies the algorithm used to encrypt
 * the content-encryption key in a KeyTransRecipientInfo.<p>
 */

public class KeyEncryptionAlgorithm extends telvilia.sig.asn.x509.AlgorithmIdentifier2
{
    /**
     * Create a named KeyEncryptionAlgorithm specialized ASN instance
     *
     * @param identifier the identifier associated with this new instance
     */

    public KeyEncryptionAlgorithm(String identifier)
    {
	// Only a named constructor exists, so every instance carries an identifier.
	super(identifier);
    }
}
