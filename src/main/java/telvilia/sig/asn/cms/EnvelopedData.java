package telvilia.sig.asn.cms;

import telvilia.sig.asn.Sequence;
import telvilia.sig.asn.TypeMapper;

/**
 * The EnvelopedData data structure is used in S/MIME
 * methods.<p>
 *
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *     version Version,
 *     originatorInfo [0] OriginatorInfo,
 *     recipientInfos RecipientInfos,
 *     encryptedContentInfo EncryptedContentInfo,
 *	   unprotectedAttrs [1] UnprotectedAttributes
 * }
 * </pre>
 */

public class EnvelopedData extends Sequence
{
    private Version version = null;
    private CertificateAndCrls originatorInfo = null;
    private RecipientInfos recipientInfos = null;
    private EncryptedContentInfo encryptedContentInfo = null;
    private UnsignedAttributes unprotectedAttrs = null;

    /**
     * Create an unnamed EnvelopedData ASN structure.
     */
    public EnvelopedData()
    {
	 /*
	  * Setup components of the enveloped data sequence.
	  *
	  */
	version = new Version("version");
	// Components are added in schema order, which encoding and decoding follow.
	addComponent(version);

	originatorInfo = new CertificateAndCrls("originatorInfo");
	// Context tag [0] per the schema.
	originatorInfo.setTag(CONTEXT, 0, IMPLICIT, true);
	addComponent(originatorInfo);

	recipientInfos = new RecipientInfos("recipientInfos");
	addComponent(recipientInfos);

	encryptedContentInfo = new EncryptedContentInfo("encryptedContentInfo");
	addComponent(encryptedContentInfo);

	unprotectedAttrs = new UnsignedAttributes("unprotectedAttrs");
	// Context tag [1], distinct from the [0] on originatorInfo.
	unprotectedAttrs.setTag(CONTEXT, 1, IMPLICIT, true);
	addComponent(unprotectedAttrs);
    }

    /**
     * Create a named EnvelopedData ASN structure
     *
     * @param identifier the identifier associated with this new instance
     */

    public EnvelopedData(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    public EncryptedContentInfo getEncryptedContentInfo()
    {
	return encryptedContentInfo;
    }

    /**
     * Obtain a reference to the originator info within this instance
     *
     * @return the originator info component
     */
    public CertificateAndCrls getOriginatorInfo()
    {
	return originatorInfo;
    }

    public RecipientInfos getRecipientInfos()
    {
	return recipientInfos;
    }

    /**
     * Obtain a reference to the unprotected attributes within this instance
     *
     * @return an instance of the unprotected attributes component
     */
    public UnsignedAttributes getUnprotectedAttrs()
    {
	return unprotectedAttrs;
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
	// Only recipient infos added after this call receive the mapper, because RecipientInfos hands
	// it over in addComponent.
	recipientInfos.setTypeMapper(typeMapper);
    }
}
