package telvilia.sig.asn.cms;

import telvilia.sig.asn.SetOf;

/**
 * The DigestAlgorithmIdentifiers is used to enumerate the set
 * of digest algorithm identifiers used within a signed data
 * structure.<p>
 *
 * <pre>
 * DigestAlgorithmIdentifiers ::= SET OF DigestAlgorithmIdentifier
 * </pre>
 */

public class DigestAlgorithmIdentifiers extends SetOf
{
    /**
     * Create an unnamed DigestAlgorithmIdentifiers ASN specialized instance
     */
    public DigestAlgorithmIdentifiers()
    {
	// Components are built as DigestAlgorithmIdentifier. The Class is looked up once and cached in
	// the static field below.
	setComponentClass(digestAlgorithmIdentifierClass == null ?
		    (digestAlgorithmIdentifierClass =
		     classForName("telvilia.sig.asn.cms.DigestAlgorithmIdentifier")) :
		     digestAlgorithmIdentifierClass);
    }

    /**
     * Create a named DigestAlgorithmIdentifiers ASN specialized instance
     *
     * @param identifier the identifier associated with this new instance
     */

    public DigestAlgorithmIdentifiers(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    /**
     * Add a DigestAlgorithmIdentifier value to this instance.
     * Note that none is added if a matching instance currently
     * exists in this collection.
     *
     * @param identifier the identifier to be used with this instance
     */

    public void addDigestAlgorithm(DigestAlgorithmIdentifier identifier)
    {
	// Linear scan. Duplicates are judged by algorithm OID alone, so an entry with the same OID but
	// other parameters is dropped and the first one is kept.
	for (int i=0; i<getComponentCount(); i++) {
	    DigestAlgorithmIdentifier daID = (DigestAlgorithmIdentifier) getComponentAt(i);

	    // A null identifier throws NullPointerException here.
	    if (identifier.getAlgorithm().equals(daID.getAlgorithm())) {
		return;
	    }
	}
	addComponent(identifier);
    }


    static Class digestAlgorithmIdentifierClass;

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
