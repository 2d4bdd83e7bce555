/*
 * Models OriginatorIdentifierOrKey as a CHOICE of three ways to name the originator: issuer and
 * serial number, subject key identifier, or the originator's public key info.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.Choice;

/**
 * <PRE>
 * OriginatorIdentifierOrKey ::= CHOICE {
 * issuerAndSerialNumber IssuerAndSerialNumber,
 * subjectKeyIdentifier [0] SubjectKeyIdentifier,
 * originatorKey [1] OriginatorPublicKey }
 * </PRE>
 */
public class OriginatorIdentifierOrKey extends Choice {

    private IssuerAndSerial issuerAndSerialNumber = null;

    private SubjectKeyIdentifier subjectKeyIdentifier = null;

    private SubjectPublicKeyInfo originatorKey = null;

    public OriginatorIdentifierOrKey() {
        super();
        issuerAndSerialNumber = new IssuerAndSerial("issuerAndSerialNumber");
        addComponent(issuerAndSerialNumber);

        subjectKeyIdentifier = new SubjectKeyIdentifier("subjectKeyIdentifier");
        // Implicit context tags [0] and [1] give the later two alternatives tags distinct from
        // each other and from the untagged first alternative, as a CHOICE needs.
        subjectKeyIdentifier.setTag(CONTEXT, 0, IMPLICIT, false);
        addComponent(subjectKeyIdentifier);

        originatorKey = new SubjectPublicKeyInfo("originatorKey");
        originatorKey.setTag(CONTEXT, 1, IMPLICIT, false);
        addComponent(originatorKey);
    }

    public OriginatorIdentifierOrKey(String identifier) {
        this();
        setIdentifier(identifier);
    }

}
