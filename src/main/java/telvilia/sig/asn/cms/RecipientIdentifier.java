/*
 * Models RecipientIdentifier as a CHOICE between issuer-and-serial and subject key identifier
 * alternatives; only the first has a getter here.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.Choice;

/**
 * <PRE>
 *      RecipientIdentifier ::= CHOICE {
 *          issuerAndSerialNumber IssuerAndSerialNumber,
 *          subjectKeyIdentifier [0] SubjectKeyIdentifier }
 * </PRE>
 */
public class RecipientIdentifier extends Choice {

	private IssuerAndSerial issuerAndSerialNumber = null;

	private SubjectKeyIdentifier subjectKeyIdentifier = null;

	public RecipientIdentifier() {
		super();

		issuerAndSerialNumber = new IssuerAndSerial("issuerAndSerialNumber");
		addComponent(issuerAndSerialNumber);

		subjectKeyIdentifier = new SubjectKeyIdentifier("subjectKeyIdentifier");
		// The implicit context tag [0] gives this OCTET STRING alternative a tag distinct from the
		// untagged issuerAndSerialNumber, which a CHOICE needs to tell the two apart.
		subjectKeyIdentifier.setTag(CONTEXT, 0, IMPLICIT, false);
		addComponent(subjectKeyIdentifier);
	}

	public RecipientIdentifier(String identifier) {
		this();
		setIdentifier(identifier);
	}

	/**
	 * @return the issuerAndSerialNumber
	 */
	public IssuerAndSerial getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}

}
