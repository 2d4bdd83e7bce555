/*
 * Models KeyAgreeRecipientIdentifier as a CHOICE between an issuer-and-serial reference and a
 * recipient key identifier.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.Choice;

/**
 * <PRE>
 * KeyAgreeRecipientIdentifier ::= CHOICE {
 * issuerAndSerialNumber IssuerAndSerialNumber,
 * rKeyId [0] IMPLICIT RecipientKeyIdentifier }
 * </PRE>
 */
public class KeyAgreeRecipientIdentifier extends Choice {
    private IssuerAndSerial issuerAndSerialNumber = null;

    private SubjectKeyIdentifierInfo rKeyId = null;

    public KeyAgreeRecipientIdentifier() {
        super();

        issuerAndSerialNumber = new IssuerAndSerial("issuerAndSerialNumber");
        addComponent(issuerAndSerialNumber);

        rKeyId = new SubjectKeyIdentifierInfo("rKeyId");
        // The implicit context tag [0] gives rKeyId a tag distinct from the untagged
        // issuerAndSerialNumber, as CHOICE alternatives need distinct tags.
        rKeyId.setTag(CONTEXT, 0, IMPLICIT, false);
        addComponent(rKeyId);
    }

    public KeyAgreeRecipientIdentifier(String identifier) {
        this();
        setIdentifier(identifier);
    }
}
