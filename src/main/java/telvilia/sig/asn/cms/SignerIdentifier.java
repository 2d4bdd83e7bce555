/*
 * Models SignerIdentifier as a CHOICE that names the signer either by issuer and serial number or
 * by subject key identifier, with getters for both alternative objects.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.Choice;

/**
 * <PRE>
 * SignerIdentifier ::= CHOICE {
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     subjectKeyIdentifier [0] SubjectKeyIdentifier }
 * </PRE>
 */
public class SignerIdentifier extends Choice {
    private IssuerAndSerial issuerAndSerialNumber = null;

    private SubjectKeyIdentifier subjectKeyIdentifier = null;

    public SignerIdentifier() {
        super();

        issuerAndSerialNumber = new IssuerAndSerial("issuerAndSerialNumber");
        addComponent(issuerAndSerialNumber);

        subjectKeyIdentifier = new SubjectKeyIdentifier("subjectKeyIdentifier");
        // The implicit context tag [0] replaces the OCTET STRING tag, so this alternative differs
        // from the untagged issuerAndSerialNumber, as a CHOICE requires.
        subjectKeyIdentifier.setTag(CONTEXT, 0, IMPLICIT, false);
        addComponent(subjectKeyIdentifier);
    }

    public SignerIdentifier(String identifier) {
        this();
        setIdentifier(identifier);
    }

    /**
     * @return the issuerAndSerialNumber
     */
    public IssuerAndSerial getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    /**
     * @return the subjectKeyIdentifier
     */
    public SubjectKeyIdentifier getSubjectKeyIdentifier() {
        return subjectKeyIdentifier;
    }
}
