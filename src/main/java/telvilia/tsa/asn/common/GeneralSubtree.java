package telvilia.tsa.asn.common;

import java.math.BigInteger;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;

/**
 * <pre>
 * GeneralSubtree ::= SEQUENCE {
 *    base        GeneralName,
 *    minimum [0] BaseDistance DEFAULT 0,
 *    maximum [1] BaseDistance OPTIONAL }
 * </pre>
 * A maximum of -1 stands for an absent maximum.
 */
public class GeneralSubtree implements Asn1Convertible {

    private TaggedName base;
    private int minimum = 0;
    private int maximum = -1;

    public GeneralSubtree() {
    }

    public GeneralSubtree(TaggedName base, int minimum, int maximum) {
        this.base = base;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public void decode(Asn1Type asn1Object) throws CodingException {
        int n = asn1Object.getComponentCount();
        if (n < 1)
            throw new CodingException("Empty GeneralSubtree");
        base = new TaggedName(asn1Object.getComponentAt(0));
        minimum = 0;
        maximum = -1;
        for (int i = 1; i < n; i++) {
            Asn1Type c = asn1Object.getComponentAt(i);
            if (!(c instanceof TaggedValue))
                throw new CodingException("Invalid GeneralSubtree component");
            TaggedValue tv = (TaggedValue) c;
            tv.setTaggedType(Asn1Tag.INTEGER);
            int value = ((BigInteger) ((Asn1Type) tv.getValue()).getValue()).intValue();
            if (tv.getTag().getNumber() == 0)
                minimum = value;
            else if (tv.getTag().getNumber() == 1)
                maximum = value;
            else
                throw new CodingException("Invalid GeneralSubtree tag " + tv.getTag().getNumber());
        }
    }

    public Asn1Type toAsn1Object() {
        SequenceType seq = new SequenceType();
        seq.addComponent(base.getAsn1Object());
        if (minimum != 0)
            seq.addComponent(new TaggedValue(0, new Asn1Integer(minimum), true));
        if (maximum >= 0)
            seq.addComponent(new TaggedValue(1, new Asn1Integer(maximum), true));
        return seq;
    }

    public TaggedName getBase() {
        return base;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(base);
        if (minimum != 0)
            sb.append(", minimum ").append(minimum);
        if (maximum >= 0)
            sb.append(", maximum ").append(maximum);
        return sb.toString();
    }
}
