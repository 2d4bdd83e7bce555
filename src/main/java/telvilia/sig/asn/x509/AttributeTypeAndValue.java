/*
 * Pairs an attribute type identifier with its value, in that order, as one ASN.1 sequence. It
 * prints as type=value using each part's own toString.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.Sequence;

public class AttributeTypeAndValue extends Sequence
{
	private AttributeType type2 = null;
	private TaggedName value = null;
	public AttributeTypeAndValue()
	{
		this.type2 = new AttributeType("type");
		this.addComponent(this.type2);

		this.value = new TaggedName("value");
		this.addComponent(this.value);
	}

	public AttributeTypeAndValue(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public AttributeType getType()
	{
		return this.type2;
	}

	public TaggedName getValue2()
	{
		return this.value;
	}

	public String toString()
	{
		return this.type2.toString() + "=" + this.value.toString();
	}
}
