/*
 * A bit string subtype that adds only a constructor setting the component name.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.BitString;

public class UniqueIdentifier extends BitString
{
	/** Creates new UniqueIdentifier */
	public UniqueIdentifier()
	{
	}

	public UniqueIdentifier(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

}
