/*
 * Models a SET OF Attribute; the first constructor call resolves the element class by name and
 * caches it in a static field that later instances reuse.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.SetOf;

/**
 * <PRE>
 * Attributes ::= SET OF Attribute
 * </PRE>
 */
public class AttributeSet extends SetOf {

    public AttributeSet() {
        super();
        setComponentClass((attributeClass == null ? (attributeClass = classForName("telvilia.sig.asn.cms.Attribute"))
                : attributeClass));
    }

    public AttributeSet(String identifier) {
        this();
        setIdentifier(identifier);
    }
    static Class attributeClass;

    /**
     * Rethrows a failed lookup as an Error, so constructors need not declare a checked exception.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}
