/*
 * OCTET STRING subtype that adds only an identifier-taking constructor.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.OctetString;

public class PlainOctets extends OctetString {

	public PlainOctets() {
		super();
	}

    public PlainOctets(String identifier) {
		this();
		setIdentifier(identifier);
	}
}
