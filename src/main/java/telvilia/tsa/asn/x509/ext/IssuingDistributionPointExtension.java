package telvilia.tsa.asn.x509.ext;

import java.util.Enumeration;

import telvilia.tsa.asn.Asn1Boolean;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.BitString2;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.asn.common.GeneralNames;
import telvilia.tsa.asn.common.TaggedName;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * The CRL extension IssuingDistributionPoint:
 * <pre>
 * IssuingDistributionPoint ::= SEQUENCE {
 *    distributionPoint          [0] DistributionPointName OPTIONAL,
 *    onlyContainsUserCerts      [1] BOOLEAN DEFAULT FALSE,
 *    onlyContainsCACerts        [2] BOOLEAN DEFAULT FALSE,
 *    onlySomeReasons            [3] ReasonFlags OPTIONAL,
 *    indirectCRL                [4] BOOLEAN DEFAULT FALSE,
 *    onlyContainsAttributeCerts [5] BOOLEAN DEFAULT FALSE }
 * </pre>
 * A name relative to the CRL issuer is kept as its ASN.1 value.
 */
public class IssuingDistributionPointExtension extends V3Extension {

    public static final Asn1ObjectIdentifier issuingDistributionPointOid =
        new Asn1ObjectIdentifier("2.5.29.28", "IssuingDistributionPoint");

    private GeneralNames fullName;
    private Asn1Type relativeName;
    private boolean[] flags = new boolean[6];
    private BitString2 onlySomeReasons;

    public IssuingDistributionPointExtension() {
    }

    public void init(Asn1Type value) throws X509Exception {
        try {
            fullName = null;
            relativeName = null;
            onlySomeReasons = null;
            flags = new boolean[6];
            for (int i = 0; i < value.getComponentCount(); i++) {
                TaggedValue tv = (TaggedValue) value.getComponentAt(i);
                int tag = tv.getTag().getNumber();
                switch (tag) {
                    case 0: {
                        TaggedValue name = (TaggedValue) tv.getValue();
                        if (name.getTag().getNumber() == 0) {
                            fullName = new GeneralNames();
                            for (int k = 0; k < name.getComponentCount(); k++)
                                fullName.addName(new TaggedName(name.getComponentAt(k)));
                        } else {
                            relativeName = name;
                        }
                        break;
                    }
                    case 3:
                        tv.setTaggedType(Asn1Tag.BIT_STRING);
                        onlySomeReasons = (BitString2) tv.getValue();
                        break;
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                        tv.setTaggedType(Asn1Tag.BOOLEAN);
                        flags[tag] = ((Boolean) ((Asn1Type) tv.getValue()).getValue()).booleanValue();
                        break;
                    default:
                        throw new X509Exception("Invalid IssuingDistributionPoint tag " + tag);
                }
            }
        } catch (CodingException e) {
            throw new X509Exception(e.getMessage());
        } catch (ClassCastException e) {
            throw new X509Exception("Invalid IssuingDistributionPoint: " + e.getMessage());
        }
    }

    public Asn1Type toAsn1Object() throws X509Exception {
        SequenceType seq = new SequenceType();
        try {
            if (fullName != null)
                seq.addComponent(new TaggedValue(0, new TaggedValue(0, fullName.toAsn1Object(), true), false));
            else if (relativeName != null)
                seq.addComponent(new TaggedValue(0, relativeName, false));
        } catch (CodingException e) {
            throw new X509Exception(e.getMessage());
        }
        for (int tag = 1; tag <= 5; tag++) {
            if (tag == 3) {
                if (onlySomeReasons != null)
                    seq.addComponent(new TaggedValue(3, onlySomeReasons, true));
            } else if (flags[tag]) {
                seq.addComponent(new TaggedValue(tag, new Asn1Boolean(true), true));
            }
        }
        return seq;
    }

    public GeneralNames getFullName() {
        return fullName;
    }

    public boolean onlyContainsUserCerts() {
        return flags[1];
    }

    public boolean onlyContainsCACerts() {
        return flags[2];
    }

    public boolean isIndirectCRL() {
        return flags[4];
    }

    public boolean onlyContainsAttributeCerts() {
        return flags[5];
    }

    public int hashCode() {
        return issuingDistributionPointOid.hashCode();
    }

    public Asn1ObjectIdentifier getOID() {
        return issuingDistributionPointOid;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (fullName != null)
            for (Enumeration e = fullName.elements(); e.hasMoreElements();)
                sb.append(sb.length() > 0 ? ", " : "").append(e.nextElement());
        String[] names = { null, "onlyContainsUserCerts", "onlyContainsCACerts", null, "indirectCRL", "onlyContainsAttributeCerts" };
        for (int tag = 1; tag <= 5; tag++)
            if (flags[tag])
                sb.append(sb.length() > 0 ? ", " : "").append(names[tag]);
        if (onlySomeReasons != null)
            sb.append(sb.length() > 0 ? ", " : "").append("onlySomeReasons: ").append(onlySomeReasons.toBitString());
        return sb.toString();
    }

    public static String ToString() {
        return IssuingDistributionPointExtension.class.getName();
    }
}
