package telvilia.tsa.asn.x509.ext;

import java.math.BigInteger;

import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * The PolicyConstraints extension:
 * <pre>
 * PolicyConstraints ::= SEQUENCE {
 *    requireExplicitPolicy [0] SkipCerts OPTIONAL,
 *    inhibitPolicyMapping  [1] SkipCerts OPTIONAL }
 * </pre>
 * -1 stands for an absent value.
 */
public class PolicyConstraintsExtension extends V3Extension {

    public static final Asn1ObjectIdentifier policyConstraintsOid =
        new Asn1ObjectIdentifier("2.5.29.36", "PolicyConstraints");

    private int requireExplicitPolicy = -1;
    private int inhibitPolicyMapping = -1;

    public PolicyConstraintsExtension() {
    }

    public PolicyConstraintsExtension(int requireExplicitPolicy, int inhibitPolicyMapping) {
        this.requireExplicitPolicy = requireExplicitPolicy;
        this.inhibitPolicyMapping = inhibitPolicyMapping;
    }

    public void init(Asn1Type value) throws X509Exception {
        try {
            requireExplicitPolicy = -1;
            inhibitPolicyMapping = -1;
            for (int i = 0; i < value.getComponentCount(); i++) {
                TaggedValue tv = (TaggedValue) value.getComponentAt(i);
                tv.setTaggedType(Asn1Tag.INTEGER);
                int v = ((BigInteger) ((Asn1Type) tv.getValue()).getValue()).intValue();
                if (tv.getTag().getNumber() == 0)
                    requireExplicitPolicy = v;
                else if (tv.getTag().getNumber() == 1)
                    inhibitPolicyMapping = v;
                else
                    throw new X509Exception("Invalid PolicyConstraints tag " + tv.getTag().getNumber());
            }
        } catch (CodingException e) {
            throw new X509Exception(e.getMessage());
        } catch (ClassCastException e) {
            throw new X509Exception("Invalid PolicyConstraints: " + e.getMessage());
        }
    }

    public Asn1Type toAsn1Object() {
        SequenceType seq = new SequenceType();
        if (requireExplicitPolicy >= 0)
            seq.addComponent(new TaggedValue(0, new Asn1Integer(requireExplicitPolicy), true));
        if (inhibitPolicyMapping >= 0)
            seq.addComponent(new TaggedValue(1, new Asn1Integer(inhibitPolicyMapping), true));
        return seq;
    }

    public int getRequireExplicitPolicy() {
        return requireExplicitPolicy;
    }

    public int getInhibitPolicyMapping() {
        return inhibitPolicyMapping;
    }

    public int hashCode() {
        return policyConstraintsOid.hashCode();
    }

    public Asn1ObjectIdentifier getOID() {
        return policyConstraintsOid;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (requireExplicitPolicy >= 0)
            sb.append("requireExplicitPolicy: ").append(requireExplicitPolicy);
        if (inhibitPolicyMapping >= 0) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append("inhibitPolicyMapping: ").append(inhibitPolicyMapping);
        }
        return sb.toString();
    }

    public static String ToString() {
        return PolicyConstraintsExtension.class.getName();
    }
}
