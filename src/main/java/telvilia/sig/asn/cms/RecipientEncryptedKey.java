package telvilia.sig.asn.cms;

import telvilia.sig.asn.Sequence;

/**
 * The RecipientEncryptedKey is used in the KeyAgreeRecipientInfo.<p>
 *
 * <pre>
 * RecipientEncryptedKey ::= SEQUENCE {
 *     rid KeyAgreeRecipientIdentifier,
 *	   encryptedKey EncryptedKey
 * }
 * </pre>
 */

public class RecipientEncryptedKey extends Sequence
{
    private KeyAgreeRecipientIdentifier rid = null;
    private EncryptedKey encryptedKey = null;

    /**
     * Create an unnamed RecipientEncryptedKey ASN structure
     */
    public RecipientEncryptedKey()
    {
	// Components are added in schema order, rid before encryptedKey. Swapping these calls would
	// change the order in which the sequence is encoded and decoded.
	rid = new KeyAgreeRecipientIdentifier("rid");
	addComponent(rid);

	encryptedKey = new EncryptedKey("encryptedKey");
	addComponent(encryptedKey);
    }

    /**
     * Create a named RecipientEncryptedKey ASN structure
     *
     * @param identifier the identifier associated with this new instance
     */

    public RecipientEncryptedKey(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    /**
     * Obtain a reference to the encrypted key within this instance
     *
     * @return an instance of the encrypted key
     */
    public EncryptedKey getEncryptedKey()
    {
	return encryptedKey;
    }

    /**
     * Obtain a reference to the recipient identifier within this instance
     *
     * @return an instance of the key agreement identifier
     */
    public KeyAgreeRecipientIdentifier getRid()
    {
	return rid;
    }
}
