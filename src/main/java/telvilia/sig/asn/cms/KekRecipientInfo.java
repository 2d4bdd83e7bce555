package telvilia.sig.asn.cms;

import telvilia.sig.asn.Sequence;

/**
 * <PRE>
 *   KEKRecipientInfo ::= SEQUENCE {
 *     version CMSVersion,  -- always set to 4
 *     kekid KEKIdentifier,
 *     keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *     encryptedKey EncryptedKey }
 *
 * </PRE>
 */
public class KekRecipientInfo extends Sequence {

	private Version version = null;
	private KekIdentifier kekid = null;
	private KeyEncryptionAlgorithm keyEncryptionAlgorithm = null;
	private EncryptedKey encryptedKey = null;

	/**
	 * Components follow the KEKRecipientInfo field order. The version is not set here; the ASN.1
	 * says it is always 4, so callers supply Version.VERSION_4.
	 */
	public KekRecipientInfo() {
		super();

		version = new Version("version");
		addComponent(version);

		// kekid is a nested SEQUENCE with optional date and other fields.
		kekid = new KekIdentifier("kekid");
		addComponent(kekid);

		keyEncryptionAlgorithm = new KeyEncryptionAlgorithm("keyEncryptionAlgorithm");
		addComponent(keyEncryptionAlgorithm);

		encryptedKey = new EncryptedKey("encryptedKey");
		addComponent(encryptedKey);
	}

	public KekRecipientInfo(String identifier) {
		this();
		setIdentifier(identifier);
	}

	/**
	 * @return the encryptedKey
	 */
	public EncryptedKey getEncryptedKey() {
		return encryptedKey;
	}

	/**
	 * @return the kekid
	 */
	public KekIdentifier getKekid() {
		return kekid;
	}

	/**
	 * @return the keyEncryptionAlgorithm
	 */
	public KeyEncryptionAlgorithm getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}

	/**
	 * @return the version
	 */
	public Version getVersion() {
		return version;
	}

}
