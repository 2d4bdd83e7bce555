package telvilia.sig.asn.cms;

import telvilia.sig.asn.SetOf;

/**
 * A set of attributes as used by the AttributeCertificateInfo.
 */

public class Attributes2 extends SetOf
{
    /**
     * Create an unnamed Attributes2 ASN specialized instance
     */
    public Attributes2()
    {
	// Elements decode as Attribute, and the Class is looked up once and cached. No type mapper is
	// set, so their values stay AttributeValue.
	setComponentClass(attributeClass == null ?
		    (attributeClass =
		     classForName("telvilia.sig.asn.cms.Attribute")) :
		     attributeClass);
    }

    /**
     * Create a named Attributes2 ASN specialized instance
     *
     * @param identifier the identifier associated with this new instance
     */

    public Attributes2(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    static Class attributeClass;

    /**
     * Auxiliary function to trap for ClassNotFoundExceptions.
     */
    static Class classForName(String name)
    {
	try {
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
