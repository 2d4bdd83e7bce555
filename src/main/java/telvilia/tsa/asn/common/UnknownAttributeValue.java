package telvilia.tsa.asn.common;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;

/**
 * An UnknownAttributeValue provides an unparsed ASN.1
 * representation for unknown AttributeValues.
 *
 * @see AttributeValue
 */
public class UnknownAttributeValue extends AttributeValue {

    /**
     * Null until decode is called.
     */
    private Asn1Type value;
    private Asn1ObjectIdentifier attributeType;

    /**
     * Creates an UnknownAttributeValue instance.
     *
     * @param attributeType The AttributeType
     */
    public UnknownAttributeValue(Asn1ObjectIdentifier attributeType) {
        this.attributeType = attributeType;
    }

    /**
     * Returns the name of this AttributeValue. In the case of an
     * UnknownAttributeValue, this is the OID of the AttributeType.
     *
     * @return The name
     */
    public String getName() {
        // No readable name is known for the type, so the dotted OID string stands in for it.
        return attributeType.getOID();
    }

    /**
     * Returns the AttributeType.
     *
     * @return The AttributeType
     */
    public Asn1ObjectIdentifier getAttributeType() {
        return attributeType;
    }

    /**
     * Assigns the given value to this instance without decoding it.
     *
     * @param value The value asn.1 object.
     */
    public void decode(Asn1Type value) {
        // Kept without parsing, so toAsn1Object returns this same object and re-encoding
        // reproduces the input.
        this.value = value;
    }

    /**
     * Returns the ASN.1 representation.
     *
     * @return The ASN.1 representation
     */
    public Asn1Type toAsn1Object() {
        return value;
    }

    /**
     * Returns a printable representation.
     *
     * @return A printable representation
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("Unknown AttributeValue:\n");
        // Requires a prior decode; value is null otherwise.
        s.append(value.toString());
        s.append("\n");
        return s.toString();
    }

}
