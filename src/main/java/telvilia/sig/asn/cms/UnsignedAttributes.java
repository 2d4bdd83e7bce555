/*
 * Models UnsignedAttributes as a SET OF Attribute, resolving the element class by name on first
 * construction and caching it in its own static field.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.SetOf;

/**
 * <PRE>
 * UnsignedAttributes ::= SET OF Attribute
 * </PRE>
 */
public class UnsignedAttributes extends SetOf {

	public UnsignedAttributes() {
		super();
		setComponentClass((attributeClass == null ? (attributeClass = classForName("telvilia.sig.asn.cms.Attribute")) : attributeClass));
	}

	public UnsignedAttributes(String identifier) {
		this();
		setIdentifier(identifier);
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
