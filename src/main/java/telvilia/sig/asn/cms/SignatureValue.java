/*
 * Holds a signature as a BIT STRING subtype with an identifier constructor.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.BitString;

public class SignatureValue extends BitString {

    public SignatureValue() {
        super();
    }

    public SignatureValue(String identifier) {
        this();
        setIdentifier(identifier);
    }
}
