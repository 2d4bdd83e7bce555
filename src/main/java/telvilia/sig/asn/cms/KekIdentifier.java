/*
 * Models KEKIdentifier as a required key identifier octet string followed by an optional date and
 * an optional OtherKeyAttribute, added in schema order. The getters return these same objects for
 * reading or filling in.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.GeneralizedTime;
import telvilia.sig.asn.OctetString;
import telvilia.sig.asn.Sequence;

/**
 * <PRE>
 * KEKIdentifier ::= SEQUENCE {
 * keyIdentifier OCTET STRING,
 * date GeneralizedTime OPTIONAL,
 * other OtherKeyAttribute OPTIONAL }
 * </PRE>
 */
public class KekIdentifier extends Sequence {

    private OctetString keyIdentifier = null;

    private GeneralizedTime date = null;

    private OtherKeyAttribute other = null;

    public KekIdentifier() {
        super();
        keyIdentifier = new OctetString("keyIdentifier");
        addComponent(keyIdentifier);

        date = new GeneralizedTime("date");
        // These optional fields carry no context tag; unlike the tagged optional fields elsewhere,
        // optionality here is set through setOptional alone.
        date.setOptional(true);
        addComponent(date);

        other = new OtherKeyAttribute("other");
        other.setOptional(true);
        addComponent(other);
    }

    public KekIdentifier(String identifier) {
        this();
        setIdentifier(identifier);
    }

    /**
     * @return the date
     */
    public GeneralizedTime getDate() {
        return date;
    }

    /**
     * @return the keyIdentifier
     */
    public OctetString getKeyIdentifier() {
        return keyIdentifier;
    }

    /**
     * @return the other
     */
    public OtherKeyAttribute getOther() {
        return other;
    }

}
