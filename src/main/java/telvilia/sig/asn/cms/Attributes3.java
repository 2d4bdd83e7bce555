/*
 * Holds a SET OF Attribute that can find attributes by type and hands a shared TypeMapper to each
 * attribute as it is added. Call setTypeMapper before components are added, since the mapper is
 * copied into each attribute at add time and is not pushed to attributes already in the set.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.AsnObject;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.SetOf;
import telvilia.sig.asn.TypeMapper;

/**
 * <PRE>
 * Attributes ::= SET OF Attribute
 * </PRE>
 */
public class Attributes3 extends SetOf {

	private TypeMapper typeMapper = null;
	
    public Attributes3() {
        super();
        setComponentClass((attributeClass == null ? (attributeClass = classForName("telvilia.sig.asn.cms.Attribute"))
                : attributeClass));
    }

    public Attributes3(String identifier) {
        this();
        setIdentifier(identifier);
    }

	/**
	 * Add an attribute and pass on the type mapper
	 */
	public void addComponent(AsnObject value) {
		super.addComponent(value);

		// The value must be an Attribute or the cast throws; whatever mapper is set now is passed
		// on, which is null if setTypeMapper was never called.
		Attribute attribute = (Attribute) value;
		attribute.setTypeMapper(typeMapper);
	}

	/**
	 * Scans in index order and returns the first attribute whose type equals oid, so a later
	 * duplicate is never returned; returns null when nothing matches.
	 */
	public Attribute getAttribute(ObjectIdentifier oid) {
		for (int i = 0;i < getComponentCount();i++) {
			Attribute attribute = getAttributeAt(i);
			if (oid.equals(attribute.getAttrType())) {
				return attribute;
			}
		}
		return null;
	}

	public Attribute getAttributeAt(int index) {
		return (Attribute) getComponentAt(index);
	}

	/**
	 * @param typeMapper the typeMapper to set
	 */
	public void setTypeMapper(TypeMapper typeMapper) {
		this.typeMapper = typeMapper;
	}

    static Class attributeClass;

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}
