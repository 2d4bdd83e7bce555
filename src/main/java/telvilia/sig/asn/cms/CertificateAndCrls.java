package telvilia.sig.asn.cms;

import telvilia.sig.asn.Sequence;

/**
 * <PRE>
 *    certs [0] IMPLICIT CertificateSet OPTIONAL,
 *    crls [1] IMPLICIT CertificateRevocationLists OPTIONAL
 * </PRE>
 */
public class CertificateAndCrls extends Sequence {
	/**
	 * certificates [0] IMPLICIT CertificateSet OPTIONAL,
	 */
	private CertificateSet certs = null;

	/**
	 * crls [1] IMPLICIT CertificateRevocationLists OPTIONAL
	 */
	private CrlSet crls = null;

	/**
	 * Construct a CertificateAndCrls object
	 */
	public CertificateAndCrls() {
		// Holds only the two tagged sets, in the same form SignedData2 builds inline.
		super();

		certs = new CertificateSet("certs");
		// Settings for certs [0] IMPLICIT. crls below uses tag number 1.
		certs.setTag(CONTEXT, 0, IMPLICIT, true);
		addComponent(certs);

		crls = new CrlSet("crls");
		crls.setTag(CONTEXT, 1, IMPLICIT, true);
		addComponent(crls);
	}

	/**
	 * Construct a CertificateAndCrls object with the given object identifier
	 * 
	 * @param identifier
	 *            object identifier
	 */
	public CertificateAndCrls(String identifier) {
		this();
		setIdentifier(identifier);
	}

    /**
     * @return the certs
     */
    public CertificateSet getCerts() {
        return certs;
    }
    
    /**
     * @return the crls
     */
    public CrlSet getCrls() {
        return crls;
    }



}
