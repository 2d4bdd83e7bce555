package telvilia.tsa.asn.x509.ext;

import java.util.Vector;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * The ExtendedKeyUsage extension: SEQUENCE OF KeyPurposeId.
 */
public class ExtendedKeyUsageExtension extends V3Extension {

    public static final Asn1ObjectIdentifier extendedKeyUsageOid =
        new Asn1ObjectIdentifier("2.5.29.37", "ExtendedKeyUsage");

    public static final Asn1ObjectIdentifier serverAuth = new Asn1ObjectIdentifier("1.3.6.1.5.5.7.3.1", "serverAuth");
    public static final Asn1ObjectIdentifier clientAuth = new Asn1ObjectIdentifier("1.3.6.1.5.5.7.3.2", "clientAuth");
    public static final Asn1ObjectIdentifier codeSigning = new Asn1ObjectIdentifier("1.3.6.1.5.5.7.3.3", "codeSigning");
    public static final Asn1ObjectIdentifier emailProtection = new Asn1ObjectIdentifier("1.3.6.1.5.5.7.3.4", "emailProtection");
    public static final Asn1ObjectIdentifier timeStamping = new Asn1ObjectIdentifier("1.3.6.1.5.5.7.3.8", "timeStamping");
    public static final Asn1ObjectIdentifier ocspSigning = new Asn1ObjectIdentifier("1.3.6.1.5.5.7.3.9", "OCSPSigning");

    private Vector purposes = new Vector();

    public ExtendedKeyUsageExtension() {
    }

    public void addKeyPurpose(Asn1ObjectIdentifier purpose) {
        purposes.addElement(purpose);
    }

    public boolean hasKeyPurpose(Asn1ObjectIdentifier purpose) {
        return purposes.contains(purpose);
    }

    public Asn1ObjectIdentifier[] getKeyPurposes() {
        Asn1ObjectIdentifier[] result = new Asn1ObjectIdentifier[purposes.size()];
        purposes.copyInto(result);
        return result;
    }

    public void init(Asn1Type value) throws X509Exception {
        try {
            purposes.removeAllElements();
            for (int i = 0; i < value.getComponentCount(); i++) {
                Asn1Type c = value.getComponentAt(i);
                if (!(c instanceof Asn1ObjectIdentifier))
                    throw new X509Exception("KeyPurposeId must be an OBJECT IDENTIFIER");
                purposes.addElement(c);
            }
        } catch (CodingException e) {
            throw new X509Exception(e.getMessage());
        }
    }

    public Asn1Type toAsn1Object() {
        SequenceType seq = new SequenceType();
        for (int i = 0; i < purposes.size(); i++)
            seq.addComponent((Asn1ObjectIdentifier) purposes.elementAt(i));
        return seq;
    }

    public int hashCode() {
        return extendedKeyUsageOid.hashCode();
    }

    public Asn1ObjectIdentifier getOID() {
        return extendedKeyUsageOid;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < purposes.size(); i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(((Asn1ObjectIdentifier) purposes.elementAt(i)).getNameAndOID());
        }
        return sb.toString();
    }

    public static String ToString() {
        return ExtendedKeyUsageExtension.class.getName();
    }
}
