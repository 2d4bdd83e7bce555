package telvilia.tsa.asn.common;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;

/**
 * A mapping between an issuer domain policy and a subject domain policy.
 */
public class PolicyMapping
    implements Asn1Convertible {

    /**
     * Package-private and null until set by a constructor or decode.
     */
    Asn1ObjectIdentifier subjectDomainPolicy;
    Asn1ObjectIdentifier issuerDomainPolicy;

    /**
     * Creates an empty PolicyMapping.
     */
    public PolicyMapping() {
    }

    /**
     * Creates a PolicyMapping with the given values.
     * 
     * @param issuerDomainPolicy The OID used in the certificate issuer
     * policy domain
     * @param subjectDomainPolicy The equivalent OID used in the
     * certificate subject policy domain
     */
    public PolicyMapping(Asn1ObjectIdentifier issuerDomainPolicy, Asn1ObjectIdentifier subjectDomainPolicy) {
        this.issuerDomainPolicy = issuerDomainPolicy;
        this.subjectDomainPolicy = subjectDomainPolicy;
    }

    /**
     * Decodes the ASN.1 representation of a PolicyMapping.
     * 
     * @param asn1Object The ASN.1 object
     */
    public PolicyMapping(Asn1Type asn1Object)
        throws CodingException {
        decode(asn1Object);
    }

    /**
     * Gets the OID used in the certificate subject policy domain.
     * @return The OID
     */
    public Asn1ObjectIdentifier getSubjectDomainPolicy() {
        return subjectDomainPolicy;
    }

    /**
     * Gets the OID used in the certificate issuer policy domain.
     * @return The OID
     */
    public Asn1ObjectIdentifier getIssuerDomainPolicy() {
        return issuerDomainPolicy;
    }

    public void decode(Asn1Type asn1Object)
        throws CodingException {
        try {
            // Component 0 is the issuer policy and component 1 the subject policy, the same order
            // toAsn1Object writes. A component that is not an OID becomes a CodingException.
            issuerDomainPolicy =
                (Asn1ObjectIdentifier) asn1Object.getComponentAt2(0);
            subjectDomainPolicy =
                (Asn1ObjectIdentifier) asn1Object.getComponentAt2(1);
        }
        catch (ClassCastException x) {
            throw new CodingException("Not a PolicyMapping");
        }
    }

    /**
     * Returns the ASN.1 representation of this PolicyMapping
     * @return The ASN.1 representation of this PolicyMapping
     */
    public Asn1Type toAsn1Object() {
        // Issuer first, matching the order decode expects.
        SequenceType asn1Object = new SequenceType();
        asn1Object.addComponent2(issuerDomainPolicy);
        asn1Object.addComponent2(subjectDomainPolicy);
        return asn1Object;
    }

    /**
     * Returns a printable representation of this PolicyMapping.
     * @return A printable representation of this PolicyMapping
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        // Both policies must be set; on an empty PolicyMapping these fields are null.
        s.append(issuerDomainPolicy.getName());
        s.append(" <=> ");
        s.append(subjectDomainPolicy.getName());
        return s.toString();
    }

}
