/*
 * Models SubjectKeyIdentifier as an OCTET STRING subtype, used as a tagged CHOICE alternative by
 * several identifier types.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.OctetString;

/**
 * <PRE>
 * SubjectKeyIdentifier ::= OCTET STRING
 * </PRE>
 */
public class SubjectKeyIdentifier extends OctetString {

	public SubjectKeyIdentifier() {
		super();
	}

    public SubjectKeyIdentifier(String identifier) {
		this();
		setIdentifier(identifier);
	}
}
