/*
 * Models KeyAgreeRecipientInfo as a five-field sequence of version, originator, optional user
 * keying material, key encryption algorithm and the recipients' encrypted keys. The constructor
 * adds them in schema order, and the getters return the same objects, so callers read or fill in
 * the fields through them.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.Sequence;

/**
 * <PRE>
 * KeyAgreeRecipientInfo ::= SEQUENCE {
 * version CMSVersion,  -- always set to 3
 * originator [0] EXPLICIT OriginatorIdentifierOrKey,
 * ukm [1] EXPLICIT UserKeyingMaterial OPTIONAL,
 * keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 * recipientEncryptedKeys RecipientEncryptedKeys }
 * </PRE>
 */
public class KeyAgreeRecipientInfo extends Sequence {

    private Version version = null;

    private OriginatorIdentifierOrKey originator = null;

    private UserKeyingMaterial ukm = null;

    private KeyEncryptionAlgorithm keyEncryptionAlgorithm = null;

    private RecipientEncryptedKeys recipientEncryptedKeys = null;

    public KeyAgreeRecipientInfo() {
        super();

        version = new Version("version");
        addComponent(version);

        originator = new OriginatorIdentifierOrKey("originator");
        // The originator is a CHOICE, so it is wrapped in an explicit context tag [0], which keeps
        // the chosen alternative's own tag inside; the last flag is false, as the field is
        // required.
        originator.setTag(CONTEXT, 0, EXPLICIT, false);
        addComponent(originator);

        ukm = new UserKeyingMaterial("ukm");
        // The ukm field uses explicit tag [1], with the last flag true to match its OPTIONAL mark
        // in the schema.
        ukm.setTag(CONTEXT, 1, EXPLICIT, true);
        addComponent(ukm);

        keyEncryptionAlgorithm = new KeyEncryptionAlgorithm("keyEncryptionAlgorithm");
        addComponent(keyEncryptionAlgorithm);

        recipientEncryptedKeys = new RecipientEncryptedKeys("recipientEncryptedKeys");
        addComponent(recipientEncryptedKeys);
    }

    public KeyAgreeRecipientInfo(String identifier) {
        this();
        setIdentifier(identifier);
    }

    /**
     * @return the keyEncryptionAlgorithm
     */
    public KeyEncryptionAlgorithm getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    /**
     * @return the originator
     */
    public OriginatorIdentifierOrKey getOriginator() {
        return originator;
    }

    /**
     * @return the recipientEncryptedKeys
     */
    public RecipientEncryptedKeys getRecipientEncryptedKeys() {
        return recipientEncryptedKeys;
    }

    /**
     * @return the ukm
     */
    public UserKeyingMaterial getUkm() {
        return ukm;
    }

    /**
     * @return the version
     */
    public Version getVersion() {
        return version;
    }

}
