package telvilia.sig.asn.cms;

import telvilia.sig.asn.Any;

/**
 * The AttributeValue is defined as an ANY value
 * because its actual type depends on the attribute type.<p>
 */

public class AttributeValue extends Any
{
    /**
     * Create an empty attribute value instance
     */
    public AttributeValue()
    {
    }

    /**
     * Create an empty attribute value instance with an identifier
     *
     * @param identifier the identifier to be used with this instance
     */

    public AttributeValue(String identifier)
    {
	// Stays an ANY unless the type mapper of an Attribute picks a more specific class.
	super(identifier);
    }
}
