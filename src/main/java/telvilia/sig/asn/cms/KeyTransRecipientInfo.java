package telvilia.sig.asn.cms;

import telvilia.sig.asn.Sequence;

/**
 * The KeyTransRecipientInfo is used in S/MIME
 * methods.<p>
 *
 * <pre>
 * KeyTransRecipientInfo ::= SEQUENCE {
 *	   version Version,
 * 	   rid SignerIdentifier,
 * 	   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 * 	   encryptedKey EncryptedKey
 * }
 * </pre>
 */

public class KeyTransRecipientInfo extends Sequence
{
    private Version version = null;
    private SignerIdentifier rid = null;
    private KeyEncryptionAlgorithm keyEncryptionAlgorithm = null;
    private EncryptedKey encryptedKey = null;

    /**
     * Create an unnamed KeyTransRecipientInfo ASN structure.
     */
    public KeyTransRecipientInfo()
    {
	// Schema order is version, rid, keyEncryptionAlgorithm, encryptedKey. Encoding and decoding
	// follow the order of these calls, so new components belong only where the schema puts them.
	version = new Version("version");
	addComponent(version);

	rid = new SignerIdentifier("rid");
	addComponent(rid);

	keyEncryptionAlgorithm = new KeyEncryptionAlgorithm("keyEncryptionAlgorithm");
	addComponent(keyEncryptionAlgorithm);

	encryptedKey = new EncryptedKey("encryptedKey");
	addComponent(encryptedKey);
    }

    /**
     * Create a named KeyTransRecipientInfo ASN structure
     *
     * @param identifier the identifier associated with this new instance
     */

    public KeyTransRecipientInfo(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    /**
     * Obtain a reference to the encrypted key within this instance
     *
     * @return an instance of the encrypted key component
     */
    public EncryptedKey getEncryptedKey()
    {
	// All accessors return the component itself, never null, because each field is set once in the
	// constructor.
	return encryptedKey;
    }

    /**
     * Obtain a reference to the key encryption algorithm within this instance
     *
     * @return an instance of the key encryption algorithm component
     */
    public KeyEncryptionAlgorithm getKeyEncryptionAlgorithm()
    {
	return keyEncryptionAlgorithm;
    }

    /**
     * Obtain a reference to the recipient identifier within this instance
     *
     * @return an instance of the recipient identifier component
     */
    public SignerIdentifier getRid()
    {
	return rid;
    }

    /**
     * Obtain a reference to the version within this instance
     *
     * @return an instance of the version component
     */
    public Version getVersion()
    {
	return version;
    }
}
