/*
 * Models ExtendedCertificate as a three-part signed structure: the certificate info, the algorithm
 * used to sign it, and the signature bits. The constructor adds the parts in that schema order,
 * and the getters hand back the same component objects, so filling them in changes this sequence
 * directly.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.Sequence;

/**
 * <PRE>
 * ExtendedCertificate ::= SEQUENCE { 
 *      extendedCertificateInfo ExtendedCertificateInfo,
 *      signatureAlgorithm AlgorithmIdentifier,
 *      signature SIGNATURE { ExtendedCertificateInfo } }
 * </PRE>
 */
public class ExtendedCertificate extends Sequence {

    private AttributeCertificateInfo extendedCertificateInfo = null;

    private SignatureAlgorithm2 signatureAlgorithm = null;

    private SignatureValue signature = null;

    public ExtendedCertificate() {
        super();
        extendedCertificateInfo = new AttributeCertificateInfo("extendedCertificateInfo");
        addComponent(extendedCertificateInfo);

        signatureAlgorithm = new SignatureAlgorithm2("signatureAlgorithm");
        addComponent(signatureAlgorithm);

        // The signature is a SignatureValue, a BitString subtype, added untagged as the last
        // element, directly after signatureAlgorithm.
        signature = new SignatureValue("signature");
        addComponent(signature);
    }

    public ExtendedCertificate(String identifier) {
        this();
        setIdentifier(identifier);
    }

    /**
     * @return the extendedCertificateInfo
     */
    public AttributeCertificateInfo getExtendedCertificateInfo() {
        return extendedCertificateInfo;
    }

    /**
     * @return the signature
     */
    public SignatureValue getSignature() {
        return signature;
    }

    /**
     * @return the signatureAlgorithm
     */
    public SignatureAlgorithm2 getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

}
