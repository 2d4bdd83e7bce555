package telvilia.tsa.asn.x509.ext;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.BitString2;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * The KeyUsage extension, a BIT STRING of the uses named in NAMES.
 */
public class KeyUsage extends V3Extension {

    public static final Asn1ObjectIdentifier OID = new Asn1ObjectIdentifier("2.5.29.15", "KeyUsage");

    public static final String[] NAMES = {
        "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
        "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

    private boolean[] usage = new boolean[NAMES.length];

    public KeyUsage() {
    }

    public KeyUsage(boolean[] usage) {
        this.usage = usage.clone();
    }

    public void init(Asn1Type value) throws X509Exception {
        if (!(value instanceof BitString2))
            throw new X509Exception("KeyUsage must be a BIT STRING");
        String bits = ((BitString2) value).toBitString();
        usage = new boolean[Math.max(NAMES.length, bits.length())];
        for (int i = 0; i < bits.length(); i++)
            usage[i] = bits.charAt(i) == '1';
    }

    public Asn1Type toAsn1Object() {
        // DER drops the trailing zero bits.
        int n = usage.length;
        while (n > 0 && !usage[n - 1])
            n--;
        boolean[] bits = new boolean[n];
        System.arraycopy(usage, 0, bits, 0, n);
        return new BitString2(bits);
    }

    /** The usage bits, in the order of NAMES. */
    public boolean[] getKeyUsage() {
        return usage.clone();
    }

    public boolean isSet(int bit) {
        return bit < usage.length && usage[bit];
    }

    public int hashCode() {
        return OID.hashCode();
    }

    public Asn1ObjectIdentifier getOID() {
        return OID;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < usage.length && i < NAMES.length; i++) {
            if (usage[i]) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(NAMES[i]);
            }
        }
        return sb.toString();
    }

    public static String ToString() {
        return KeyUsage.class.getName();
    }
}
