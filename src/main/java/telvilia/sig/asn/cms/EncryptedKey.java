/*
 * Models EncryptedKey as an OCTET STRING subtype that adds only an identifier-taking constructor.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.OctetString;

/**
 * <PRE>
 * EncryptedKey ::= OCTET STRING
 * </PRE>
 */
public class EncryptedKey extends OctetString {

	public EncryptedKey() {
		super();
	}

    public EncryptedKey(String identifier) {
		this();
		setIdentifier(identifier);
	}
}
