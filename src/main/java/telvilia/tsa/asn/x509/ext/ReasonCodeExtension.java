package telvilia.tsa.asn.x509.ext;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.Enumerated;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * The CRL entry extension reasonCode: CRLReason ::= ENUMERATED.
 */
public class ReasonCodeExtension extends V3Extension {

    public static final Asn1ObjectIdentifier reasonCodeOid =
        new Asn1ObjectIdentifier("2.5.29.21", "ReasonCode");

    public static final String[] REASONS = {
        "unspecified", "keyCompromise", "cACompromise", "affiliationChanged", "superseded",
        "cessationOfOperation", "certificateHold", "7", "removeFromCRL", "privilegeWithdrawn",
        "aACompromise" };

    private int reason;

    public ReasonCodeExtension() {
    }

    public ReasonCodeExtension(int reason) {
        this.reason = reason;
    }

    public void init(Asn1Type value) throws X509Exception {
        if (!(value instanceof Enumerated))
            throw new X509Exception("CRLReason must be ENUMERATED");
        reason = ((Integer) value.getValue()).intValue();
    }

    public Asn1Type toAsn1Object() {
        return new Enumerated(reason);
    }

    public int getReason() {
        return reason;
    }

    public int hashCode() {
        return reasonCodeOid.hashCode();
    }

    public Asn1ObjectIdentifier getOID() {
        return reasonCodeOid;
    }

    public String toString() {
        return reason >= 0 && reason < REASONS.length ? REASONS[reason] : String.valueOf(reason);
    }

    public static String ToString() {
        return ReasonCodeExtension.class.getName();
    }
}
