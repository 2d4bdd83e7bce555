/*
 * Another OCTET STRING subtype with nothing beyond an identifier constructor.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.OctetString;

public class RawOctets extends OctetString {

	public RawOctets() {
		super();
	}

    public RawOctets(String identifier) {
		this();
		setIdentifier(identifier);
	}
}
