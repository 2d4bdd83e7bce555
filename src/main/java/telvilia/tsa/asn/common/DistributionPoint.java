package telvilia.tsa.asn.common;

import java.util.Enumeration;

import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.BitString2;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;

/**
 * <pre>
 * DistributionPoint ::= SEQUENCE {
 *    distributionPoint [0] DistributionPointName OPTIONAL,
 *    reasons           [1] ReasonFlags OPTIONAL,
 *    cRLIssuer         [2] GeneralNames OPTIONAL }
 *
 * DistributionPointName ::= CHOICE {
 *    fullName                [0] GeneralNames,
 *    nameRelativeToCRLIssuer [1] RelativeDistinguishedName }
 * </pre>
 * A name relative to the CRL issuer is kept as its ASN.1 value.
 */
public class DistributionPoint {

    private GeneralNames fullName;
    private Asn1Type nameRelativeToCrlIssuer;
    private BitString2 reasons;
    private GeneralNames crlIssuer;

    public DistributionPoint() {
    }

    public DistributionPoint(GeneralNames fullName) {
        this.fullName = fullName;
    }

    public DistributionPoint(Asn1Type asn1Object) throws CodingException {
        for (int i = 0; i < asn1Object.getComponentCount(); i++) {
            Asn1Type c = asn1Object.getComponentAt(i);
            if (!(c instanceof TaggedValue))
                throw new CodingException("Invalid DistributionPoint component");
            TaggedValue tv = (TaggedValue) c;
            switch (tv.getTag().getNumber()) {
                case 0: {
                    // DistributionPointName is a CHOICE, so its tag is explicit.
                    Object inner = tv.getValue();
                    if (!(inner instanceof TaggedValue))
                        throw new CodingException("Invalid DistributionPointName");
                    TaggedValue name = (TaggedValue) inner;
                    if (name.getTag().getNumber() == 0)
                        fullName = names(name);
                    else
                        nameRelativeToCrlIssuer = name;
                    break;
                }
                case 1:
                    tv.setTaggedType(Asn1Tag.BIT_STRING);
                    reasons = (BitString2) tv.getValue();
                    break;
                case 2:
                    crlIssuer = names(tv);
                    break;
                default:
                    throw new CodingException("Invalid DistributionPoint tag " + tv.getTag().getNumber());
            }
        }
    }

    /** The names of an IMPLICIT GeneralNames: the components of the tagged value. */
    private static GeneralNames names(TaggedValue tv) throws CodingException {
        GeneralNames result = new GeneralNames();
        for (int i = 0; i < tv.getComponentCount(); i++)
            result.addName(new TaggedName(tv.getComponentAt(i)));
        return result;
    }

    public GeneralNames getFullName() {
        return fullName;
    }

    public BitString2 getReasons() {
        return reasons;
    }

    public GeneralNames getCrlIssuer() {
        return crlIssuer;
    }

    public Asn1Type getAsn1Object() throws CodingException {
        SequenceType seq = new SequenceType();
        if (fullName != null)
            seq.addComponent(new TaggedValue(0, new TaggedValue(0, fullName.toAsn1Object(), true), false));
        else if (nameRelativeToCrlIssuer != null)
            seq.addComponent(new TaggedValue(0, nameRelativeToCrlIssuer, false));
        if (reasons != null)
            seq.addComponent(new TaggedValue(1, reasons, true));
        if (crlIssuer != null)
            seq.addComponent(new TaggedValue(2, crlIssuer.toAsn1Object(), true));
        return seq;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DistributionPoint:");
        if (fullName != null)
            for (Enumeration e = fullName.elements(); e.hasMoreElements();)
                sb.append(" ").append(e.nextElement());
        else if (nameRelativeToCrlIssuer != null)
            sb.append(" nameRelativeToCRLIssuer ").append(nameRelativeToCrlIssuer);
        if (reasons != null)
            sb.append(" reasons ").append(reasons);
        if (crlIssuer != null)
            sb.append(" cRLIssuer ").append(crlIssuer);
        return sb.toString();
    }
}
