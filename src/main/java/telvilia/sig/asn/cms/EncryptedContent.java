/*
 * Models EncryptedContent as a plain OCTET STRING subtype that adds only an identifier
 * constructor.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.OctetString;

/**
 * <PRE>
 * EncryptedContent ::= OCTET STRING
 * </PRE>
 */
public class EncryptedContent extends OctetString {

	public EncryptedContent() {
		super();
	}

	public EncryptedContent(String identifier) {
		this();
		setIdentifier(identifier);
	}
}
