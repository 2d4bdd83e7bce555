/*
 * Represents one component of a distinguished name as an ASN.1 set of type-and-value pairs. Its
 * elements are built from AttributeTypeAndValue, which is loaded once by name. findValue returns
 * the string of the first pair whose type equals the given identifier, or null if none does.
 * toString joins the pairs with plus signs; each pair is printed as a short attribute name from
 * X500NameAttributes, an equals sign and the raw value.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.SetOf;
import telvilia.sig.asn.x500.X500NameAttributes;

public class RelativeDistinguishedName extends SetOf
{
	static Class attributeTypeAndValueClass;
	public RelativeDistinguishedName()
	{
		this.setComponentClass(RelativeDistinguishedName.attributeTypeAndValueClass == null
			? RelativeDistinguishedName.attributeTypeAndValueClass = RelativeDistinguishedName.loadClass("telvilia.sig.asn.x509.AttributeTypeAndValue")
			: RelativeDistinguishedName.attributeTypeAndValueClass);
	}

	public RelativeDistinguishedName(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public AttributeTypeAndValue getAttribute(int index)
	{
		return(AttributeTypeAndValue)this.getComponentAt(index);
	}

	public String findValue(ObjectIdentifier oid)
	{
		for (int i = 0; i < this.getComponentCount(); i++)
		{
			AttributeTypeAndValue atv = this.getAttribute(i);
			// equals is called on the argument, so a null oid throws NullPointerException on the
			// first iteration when the set is not empty.
			if (oid.equals(atv.getType()))
			{
				return atv.getValue2().getStringValue();
			}
		}
		return null;
	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < this.getComponentCount(); i++)
		{
			if (i > 0)
			{
				buff.append("+");
			}

			AttributeTypeAndValue atv = this.getAttribute(i);
			String atName = X500NameAttributes.nameOf(atv.getType());
			buff.append(atName);
			buff.append("=");
			// getValue is used rather than getStringValue, so the appended text is the string form
			// of whatever object the value holds.
			buff.append(atv.getValue2().getValue());
		}
		return buff.toString();
	}

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException classNotFoundException)
		{
			throw new NoClassDefFoundError(classNotFoundException.getMessage());
		}
	}
}
