/*
 * Models UserKeyingMaterial as an OCTET STRING subtype; KeyAgreeRecipientInfo carries it as its
 * optional ukm field.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.OctetString;

/**
 * <PRE>
 * UserKeyingMaterial ::= OCTET STRING
 * </PRE>
 */
public class UserKeyingMaterial extends OctetString {

	public UserKeyingMaterial() {
		super();
	}

    public UserKeyingMaterial(String identifier) {
		this();
		setIdentifier(identifier);
	}
}
