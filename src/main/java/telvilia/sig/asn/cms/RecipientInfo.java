package telvilia.sig.asn.cms;

import telvilia.sig.asn.Choice;
import telvilia.sig.asn.TypeMapper;

/**
 * The RecipientInfo data structure is used in S/MIME methods.<p>
 *
 *<pre>
 * RecipientInfo ::= CHOICE {
 *     ktri	KeyTransportRecipientInfo,	-- for key transport
 *     kari	KeyAgreeRecipientInfo,		-- for key agreement
 *	   kekri	KekRecipientInfo
 * }
 *</pre>
 */

public class RecipientInfo extends Choice
{
    private KeyTransRecipientInfo ktri = null;
    private KeyAgreeRecipientInfo kari = null;
    private KekRecipientInfo kekri = null;

    /**
     * Create an unnamed RecipientInfo ASN structure.
     */
    public RecipientInfo()
    {
	// All three alternatives are built up front. After decoding, only the one the Choice reports
	// as actual carries content, yet the accessors below return their component regardless.
	ktri = new KeyTransRecipientInfo("ktri");
	addComponent(ktri);

	kari = new KeyAgreeRecipientInfo("kari");
	kari.setTag(CONTEXT, 1, IMPLICIT, false);
	addComponent(kari);

	kekri = new KekRecipientInfo("kekri");
	kekri.setTag(CONTEXT, 2, IMPLICIT, false);
	addComponent(kekri);
    }

    /**
     * Create a named Recipient info ASN structure
     *
     * @param identifier the identifier associated with this new instance
     */

    public RecipientInfo(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    /**
     * Obtain a reference to the KARI within this instance
     *
     * @return an instance of the KARI component
     */

    public KeyAgreeRecipientInfo getKari()
    {
	return kari;
    }

    /**
     * Obtain a reference to the Kekri within this instance
     *
     * @return an instance of the Kekri component
     */
    public KekRecipientInfo getKekri()
    {
	return kekri;
    }

    /**
     * Obtain a reference to the KeyTransRecipientInfo within this instance
     *
     * @return an instance of the KeyTransRecipientInfo component
     */
    public KeyTransRecipientInfo getKtri()
    {
	return ktri;
    }



    public void setTypeMapper(TypeMapper typeMapper)
    {
    }
}
