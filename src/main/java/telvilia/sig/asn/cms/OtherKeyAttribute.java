package telvilia.sig.asn.cms;

import telvilia.sig.asn.Any;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.Sequence;

/**
 * <PRE>
 * OtherKeyAttribute ::= SEQUENCE {
 * keyAttrId OBJECT IDENTIFIER,
 * keyAttr ANY DEFINED BY keyAttrId OPTIONAL }
 * </PRE>
 */
public class OtherKeyAttribute extends Sequence {

    private ObjectIdentifier keyAttrId = null;

    private Any keyAttr = null;

    public OtherKeyAttribute() {
        super();
        // Added first, so the attribute type comes before its value.
        keyAttrId = new ObjectIdentifier("keyAttrId");
        addComponent(keyAttrId);

        keyAttr = new Any("keyAttr");
        // keyAttr is optional and its type depends on keyAttrId. Nothing here resolves that type,
        // so it stays an Any.
        keyAttr.setOptional(true);
        addComponent(keyAttr);
    }

    public OtherKeyAttribute(String identifier) {
        this();
        setIdentifier(identifier);
    }

    /**
     * @return the keyAttr
     */
    public Any getKeyAttr() {
        return keyAttr;
    }

    /**
     * @return the keyAttrId
     */
    public ObjectIdentifier getKeyAttrId() {
        return keyAttrId;
    }
}
