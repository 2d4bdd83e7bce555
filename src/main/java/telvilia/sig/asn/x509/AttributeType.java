/*
 * An object identifier subtype that names the type of an attribute in a distinguished name.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.ObjectIdentifier;

public class AttributeType extends ObjectIdentifier
{
	public AttributeType()
	{
	}

	public AttributeType(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}
}
