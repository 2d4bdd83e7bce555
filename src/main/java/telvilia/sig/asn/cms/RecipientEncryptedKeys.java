package telvilia.sig.asn.cms;

import telvilia.sig.asn.SequenceOf;

/**
 * The RecipientEncryptedKeys is used in the KeyAgreeRecipientInfo.<p>
 *
 * <pre>
 * RecipientEncryptedKeys ::= SEQUENCE OF RecipientEncryptedKey
 * </pre>
 */

public class RecipientEncryptedKeys extends SequenceOf
{
    /**
     * Create an unnamed RecipientEncryptedKeys ASN structure
     */
    public RecipientEncryptedKeys()
    {
	// Elements decode as RecipientEncryptedKey. The Class is looked up on first construction and
	// cached in the static field below.
	setComponentClass(recipientEncryptedKeyClass == null ?
		    (recipientEncryptedKeyClass =
		     classForName("telvilia.sig.asn.cms.RecipientEncryptedKey")) :
		     recipientEncryptedKeyClass);
    }

    /**
     * Create a named RecipientEncryptedKeys ASN structure
     *
     * @param identifier the identifier associated with this new instance
     */

    public RecipientEncryptedKeys(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    static Class recipientEncryptedKeyClass;

    /**
     * Auxiliary function to trap for ClassNotFoundExceptions.
     */
    static Class classForName(String name)
    {
	try {
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e) {
	    // Rethrown as an Error because the constructor cannot throw the checked exception.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

}
