package telvilia.tsa.asn.common;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;

/**
 * <pre>
 * PolicyInformation ::= SEQUENCE {
 *    policyIdentifier   CertPolicyId,
 *    policyQualifiers   SEQUENCE SIZE (1..MAX) OF PolicyQualifierInfo OPTIONAL }
 *
 * PolicyQualifierInfo ::= SEQUENCE {
 *    policyQualifierId  PolicyQualifierId,
 *    qualifier          ANY DEFINED BY policyQualifierId }
 * </pre>
 * The qualifiers are kept as their ASN.1 values.
 */
public class PolicyInformation implements Asn1Convertible {

    /** The CPS pointer qualifier, whose qualifier is an IA5String URI. */
    public static final Asn1ObjectIdentifier CPS_QUALIFIER =
        new Asn1ObjectIdentifier("1.3.6.1.5.5.7.2.1", "id-qt-cps");
    public static final Asn1ObjectIdentifier USER_NOTICE_QUALIFIER =
        new Asn1ObjectIdentifier("1.3.6.1.5.5.7.2.2", "id-qt-unotice");

    private Asn1ObjectIdentifier policyIdentifier;
    private Asn1Type policyQualifiers;

    public PolicyInformation() {
    }

    public PolicyInformation(Asn1ObjectIdentifier policyIdentifier) {
        this.policyIdentifier = policyIdentifier;
    }

    public PolicyInformation(Asn1Type asn1Object) throws CodingException {
        decode(asn1Object);
    }

    public void decode(Asn1Type asn1Object) throws CodingException {
        if (asn1Object.getComponentCount() < 1)
            throw new CodingException("Empty PolicyInformation");
        Asn1Type id = asn1Object.getComponentAt(0);
        if (!(id instanceof Asn1ObjectIdentifier))
            throw new CodingException("PolicyInformation must start with an OBJECT IDENTIFIER");
        policyIdentifier = (Asn1ObjectIdentifier) id;
        policyQualifiers = asn1Object.getComponentCount() > 1 ? asn1Object.getComponentAt(1) : null;
    }

    public Asn1ObjectIdentifier getPolicyIdentifier() {
        return policyIdentifier;
    }

    /** The SEQUENCE OF PolicyQualifierInfo, or null if there is none. */
    public Asn1Type getPolicyQualifiers() {
        return policyQualifiers;
    }

    /** The URIs of the CPS qualifiers. */
    public String[] getCpsUris() {
        java.util.Vector v = new java.util.Vector();
        try {
            for (int i = 0; policyQualifiers != null && i < policyQualifiers.getComponentCount(); i++) {
                Asn1Type q = policyQualifiers.getComponentAt(i);
                if (CPS_QUALIFIER.equals(q.getComponentAt(0)))
                    v.addElement(String.valueOf(q.getComponentAt(1).getValue()));
            }
        } catch (CodingException e) {
            // an unreadable qualifier gives no URI
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    public Asn1Type getAsn1Object() {
        SequenceType seq = new SequenceType();
        seq.addComponent(policyIdentifier);
        if (policyQualifiers != null)
            seq.addComponent(policyQualifiers);
        return seq;
    }

    public Asn1Type toAsn1Object() {
        return getAsn1Object();
    }

    public boolean equals(Object o) {
        return o instanceof PolicyInformation
            && policyIdentifier.equals(((PolicyInformation) o).policyIdentifier);
    }

    public int hashCode() {
        return policyIdentifier.hashCode();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(policyIdentifier.getNameAndOID());
        String[] cps = getCpsUris();
        for (int i = 0; i < cps.length; i++)
            sb.append(", CPS: ").append(cps[i]);
        return sb.toString();
    }
}
