package telvilia.sig.asn.cms;

import telvilia.sig.asn.Sequence;
import telvilia.sig.asn.TypeMapper;

/**
 * The SignerInfo data structure is used in S/MIME
 * methods.<p>
 *
 *<pre>
 * SignerInfo ::= SEQUENCE {
 *     version Version,
 *	   sid SignerIdentifier,
 *     digestAlgorithm DigestAlgorithmIdentifier,
 *	   signedAttrs [0] Attributes,
 *	   signatureAlgorithm SignatureAlgorithmIdentifier,
 *     signature Signature,
 *	   unsignedAttrs [1] Attributes
 * }
 *</pre>
 */

public class SignerInfo extends Sequence
{
    private Version version = null;
    private RecipientIdentifier sid = null;
    private DigestAlgorithmIdentifier digestAlgorithm = null;
    private Attributes3 signedAttrs = null;
    private SignatureAlgorithm2 signatureAlgorithm = null;
    private PlainOctets signature = null;
    private AttributeSet unsignedAttrs = null;

    /**
     * Create an unnamed SignerInfo ASN structure.
     */
    public SignerInfo()
    {
	 /*
	  * Setup components of the signer info sequence.
	  */
	version = new Version("version");
	// Components follow the schema order, and the sequence is encoded and decoded in this order.
	// Insert new ones only where the schema puts them.
	addComponent(version);

	sid = new RecipientIdentifier("sid");
	addComponent(sid);

	digestAlgorithm = new DigestAlgorithmIdentifier("digestAlgorithm");
	addComponent(digestAlgorithm);

	signedAttrs = new Attributes3("signedAttrs");
	// Context tag [0] per the schema. It separates signedAttrs from the untagged components around
	// it.
	signedAttrs.setTag(CONTEXT, 0, IMPLICIT, true);
	addComponent(signedAttrs);

	signatureAlgorithm = new SignatureAlgorithm2("signatureAlgorithm");
	addComponent(signatureAlgorithm);

	signature = new PlainOctets("signature");
	addComponent(signature);

	unsignedAttrs = new AttributeSet("unsignedAttrs");
	// Context tag [1]. It must differ from the [0] on signedAttrs so the two attribute sets can be
	// told apart.
	unsignedAttrs.setTag(CONTEXT, 1, IMPLICIT, true);
	addComponent(unsignedAttrs);
    }

    /**
     * Create a named SignerInfo ASN structure
     *
     * @param identifier the identifier associated with this new instance
     */

    public SignerInfo(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    /**
     * Obtain a reference to the digest algorithm identifier within this instance
     *
     * @return the DigestAlgorithmIdentifier component
     */
    public DigestAlgorithmIdentifier getDigestAlgorithm()
    {
	return digestAlgorithm;
    }

    /**
     * Obtain a reference to the issuer and serial number within this instance
     *
     * @return the issuerAndSerialNumber alternative of the sid
     */
    public IssuerAndSerial getIssuerAndSerialNumber()
    {
	// When the sid holds the subjectKeyIdentifier, this alternative is left empty and matches no
	// certificate.
	return getSid().getIssuerAndSerialNumber();
    }

    /**
     * Obtain a reference to the sid within this instance
     *
     * @return the sid (Signer Identifier)
     */
    public RecipientIdentifier getSid()
    {
	return sid;
    }

    /**
     * Obtain a reference to the raw signature octets
     *
     * @return an instance of the raw signature octets
     */

    public PlainOctets getSignatureValue()
    {
	return signature;
    }

    /**
     * Obtain a reference to the signature algorithm within this instance
     *
     * @return an instance of the signature algorithm
     */
    public SignatureAlgorithm2 getSignatureAlgorithm()
    {
	return signatureAlgorithm;
    }

    /**
     * Obtain a reference to the signature (bytes) within this instance
     *
     * @return the signature bytes
     */
    public byte[] getSignatureBytes()
    {
	// Throws ClassCastException if the octets do not hold a byte[].
	return (byte[]) getSignatureValue().getValue();
    }

    /**
     * Obtain a reference to the signed attributes within this instance
     *
     * @return an instance of the signed attributes component
     */
    public Attributes3 getSignedAttrs()
    {
	return signedAttrs;
    }

    /**
     * Obtain a reference to the unsigned attributes within this instance
     *
     * @return an instance of the unsigned attributes component
     */
    public AttributeSet getUnsignedAttrs()
    {
	return unsignedAttrs;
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

    public void setTypeMapper(TypeMapper typeMapper)
    {
	// Only the signed attributes receive the mapper. Unsigned attribute values keep their default
	// class.
	signedAttrs.setTypeMapper(typeMapper);
    }
}
