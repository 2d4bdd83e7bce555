package telvilia.tsa.asn.x509.ext;

import java.math.BigInteger;

import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * The InhibitAnyPolicy extension: SkipCerts ::= INTEGER (0..MAX).
 */
public class InhibitAnyPolicyExtension extends V3Extension {

    public static final Asn1ObjectIdentifier inhibitAnyPolicyOid =
        new Asn1ObjectIdentifier("2.5.29.54", "InhibitAnyPolicy");

    private int skipCerts;

    public InhibitAnyPolicyExtension() {
    }

    public InhibitAnyPolicyExtension(int skipCerts) {
        this.skipCerts = skipCerts;
    }

    public void init(Asn1Type value) throws X509Exception {
        if (!(value.getValue() instanceof BigInteger))
            throw new X509Exception("InhibitAnyPolicy must be an INTEGER");
        skipCerts = ((BigInteger) value.getValue()).intValue();
    }

    public Asn1Type toAsn1Object() {
        return new Asn1Integer(skipCerts);
    }

    public int getSkipCerts() {
        return skipCerts;
    }

    public int hashCode() {
        return inhibitAnyPolicyOid.hashCode();
    }

    public Asn1ObjectIdentifier getOID() {
        return inhibitAnyPolicyOid;
    }

    public String toString() {
        return "skipCerts: " + skipCerts;
    }

    public static String ToString() {
        return InhibitAnyPolicyExtension.class.getName();
    }
}
