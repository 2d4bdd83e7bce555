package telvilia.tsa.asn.common;

import java.util.Arrays;
import java.util.Hashtable;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.BitString2;
import telvilia.tsa.asn.ByteStringBase;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.PrintableString3;
import telvilia.tsa.asn.RFC2253NameException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.Utf8String;
import telvilia.tsa.util.UTIL;

/**
 * An AttributeValueAssertion (or AVA) holds an AttributeType and
 * an associated AttributeValue. It usually occurs within a
 * RelativeDistinguishedName.
 *
 * @see DistinguishedName
 * @see RelativeDistinguishedName
 *
 */
public class AttributeValueAssertion
    implements Asn1Convertible {

    /**
     * Static and shared by all instances; the setters change the encoding of every AVA built
     * afterwards, not of existing ones.
     */
    static Asn1Tag fallbackType;
    static Asn1Tag defaultType;
    static Hashtable typeByOid = new Hashtable();

    static {
        defaultType = Asn1Tag.PRINTABLE_STRING;
        fallbackType = Asn1Tag.UTF8_STRING;

        // Types registered here override the default type for these attributes.
        registerType(
            Asn1ObjectIdentifier.emailAddress,
            Asn1Tag.IA5_STRING);
        registerType(
            Asn1ObjectIdentifier.uniqueIdentifier,
            Asn1Tag.BIT_STRING);
    }

    private Asn1Type asn1Value;
    private Asn1ObjectIdentifier attributeType;

    /**
     * Creates an AttributeValueAssertion instance with the given
     * attribute type and the given value. The value is encoded with
     * the type registered for the attribute type, or the default type.
     *
     * @param  oid The attribute type
     * @param  value The attribute value
     * @exception  IllegalArgumentException If any of the parameters is null, or
     * the value could not be represented in ASN.1.
     */
    public AttributeValueAssertion(Asn1ObjectIdentifier oid, Object value)
        throws IllegalArgumentException {
        this(oid, value, null);
    }

    /**
     * Creates an AttributeValueAssertion with the given attribute
     * type and the given value. The value is encoded as the type
     * specified by <i>tag</i>, if given.
     *
     * @param  oid The attribute type
     * @param  value The attribute value
     * @param  tag The Asn1Tag specifying the type of value
     * @exception  IllegalArgumentException If any of the parameters is null, or
     * the value could not be represented in ASN.1.
     */
    public AttributeValueAssertion(Asn1ObjectIdentifier oid, Object value, Asn1Tag tag)
        throws IllegalArgumentException {
        if (oid == null || value == null) {
            throw new IllegalArgumentException("null oid or value");
        }
        attributeType = oid;
        // An Asn1Type value is stored as given, and any tag argument is ignored.
        if (value instanceof Asn1Type) {
            asn1Value = (Asn1Type) value;
        }
        else {
            try {
                asn1Value = encodeValue(value, oid, tag);
            }
            catch (CodingException x) {
                throw new IllegalArgumentException("Unable to create ASN.1 representation");
            }
        }
    }

    /**
     * Decodes the given ASN.1 object and assigns it to this
     * AttributeValueAssertion.
     *
     * @param  asn1Object The ASN.1 object
     * @exception  CodingException  If something is wrong with the ASN.1 object
     */
    public AttributeValueAssertion(Asn1Type asn1Object)
        throws CodingException {
        if (asn1Object == null) {
            throw new CodingException("Unable to create AttributeValueAssertion from null Asn1Object");
        }
        decode(asn1Object);
    }

    public Asn1Type toAsn1Object() {
        SequenceType s = new SequenceType();
        s.addComponent2(attributeType);
        s.addComponent2(asn1Value);
        return s;
    }

    /**
     * A BIT STRING with firstBitFirst becomes #'bits'B. Anything else becomes '#' followed by its
     * DER encoding as rendered by UTIL.ToString with the given separator.
     */
    private static String formatValue(
        Asn1Type value,
        boolean firstBitFirst,
        String separator) {
            String valueStr;
            if (value.matchesTag(Asn1Tag.BIT_STRING) && firstBitFirst) {
                BitString2 b = (BitString2) value;
                valueStr = "#'" + b.toBitString() + "'B";
            }
            else {
                String o = UTIL.ToString(DerCodec.encodeToBytes(value), separator);
                valueStr = '#' + o;
            }
        return valueStr;
    }

    private static Object extractValue(Asn1Type asn1Value, Asn1ObjectIdentifier type) {
        Object value = null;
        // A uniqueIdentifier that is not a PrintableString may hold a DER-encoded value inside its
        // bytes (see encodeValue). If that decode fails or yields null, the raw value is returned
        // instead.
        if (type.equals(Asn1ObjectIdentifier.uniqueIdentifier) && !asn1Value.matchesTag(Asn1Tag.PRINTABLE_STRING)) {
            try {
                value = DerCodec.decodeBytes((byte[]) asn1Value.getValue()).getValue();
            }
            catch (Exception x) {
                value = null;
            }
        }
        if (value == null) {
            value = asn1Value.getValue();
        }
        return value;
    }

    private static Asn1Type encodeValue(Object value, Asn1ObjectIdentifier oid, Asn1Tag explicitType)
        throws CodingException {
        try {
            // Precedence is explicit tag, then registered type, then default type. The fallback
            // applies only in the default branch, for a non-printable String when the default is
            // VISIBLE_STRING or PRINTABLE_STRING.
            Asn1Tag type = lookupType(oid);
            if (explicitType != null) {
                type = explicitType;
            }
            if (type == null) {
                type = defaultType;
                if (value instanceof String
                    && (defaultType == Asn1Tag.VISIBLE_STRING || defaultType == Asn1Tag.PRINTABLE_STRING)
                    && !PrintableString3.isPrintableString((String) value)) {
                    type = fallbackType;
                }
            }
            // The OID is compared by reference, so only the shared uniqueIdentifier constant takes
            // this branch.
            if (oid == Asn1ObjectIdentifier.uniqueIdentifier && value instanceof String && type.equals(Asn1Tag.BIT_STRING)) {
                // The string is stored DER encoded inside the bit string.
                Asn1Type s = new PrintableString3((String) value);
                return new BitString2(DerCodec.encodeToBytes(s));
            }
            else {
                return Asn1Tag.createObject(type, value);
            }
        }
        catch (Exception x) {
            // Any failure, unchecked ones included, becomes a CodingException; the public
            // constructor turns it into an IllegalArgumentException.
            throw new CodingException(x.getMessage());
        }
    }

    /**
     * Hashes the extracted value, so a uniqueIdentifier hashes by its decoded content when that
     * decode succeeds.
     */
    public int hashCode() {
        Object value = extractValue(asn1Value, attributeType);
        int valueHash = (value instanceof byte[]) ? Arrays.hashCode((byte[]) value) : value.hashCode();
        return attributeType.hashCode() + valueHash;
    }

    /**
     * Returns the attribute value. For a uniqueIdentifier that is not
     * a PrintableString, the value decoded from its bytes is returned
     * if possible.
     *
     * @return The attribute value
     */
    public Object getValue3() {
        return extractValue(asn1Value, attributeType);
    }

    /**
     * Returns the ASN.1 representation of the attribute value.
     *
     * @return The ASN.1 representation of the attribute value
     * @exception  CodingException  If something is wrong with the ASN.1 object
     */
    public Asn1Type getAsn1Value()
        throws CodingException {
        return asn1Value;
    }

    /**
     * Returns the attribute type.
     *
     * @return The attribute type
     */
    public Asn1ObjectIdentifier getAttributeType() {
        return attributeType;
    }

    /**
     * Returns an RFC 2253 compliant String representation of
     * this attribute assertion.
     *
     * @return The RFC 2253 compliant String representation
     * @exception  RFC2253NameException  If the name could not be
     * represented in RFC 2253 form
     */
    public String toRFC2253String()
        throws RFC2253NameException {
        String valueStr;
        Object value = extractValue(asn1Value, attributeType);
        // A BIT STRING value never gets the escaped string form; it always goes through the '#'
        // form.
        boolean firstBitFirst = asn1Value.getTag().equals(Asn1Tag.BIT_STRING);
        if (value instanceof String
            && !firstBitFirst
            && Asn1ObjectIdentifier.IsKnownName(attributeType.getOID())) {
            if (value instanceof String) {
                try {
                    valueStr = Utf8String.escapeDnString((String) value);
                }
                catch (CodingException x) {
                    throw new RFC2253NameException("Cannot write AttributeValueAssertion: " + x.getMessage());
                }
            }
            else {
                throw new RFC2253NameException("Cannot write " + " AttributeValueAssertion: - unknown representation");
            }
        }
        else {
            try {
                // Unknown attribute types and non-String values use the '#' form with no separator
                // between bytes.
                valueStr = formatValue(asn1Value, false, "");
            }
            catch (Exception x) {
                throw new RFC2253NameException("Cannot write this AttributeValueAssertion: " + x.getMessage());
            }
        }
        return attributeType.getAbbreviation() + "=" + valueStr;
    }

    /**
     * Checks if this AttributeValueAssertion has the same
     * attributetype and value as the given object.
     *
     * @param  o Another AttributeValueAssertion
     * @return true if this is equals to the given object
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AttributeValueAssertion)) {
            return false;
        }

        AttributeValueAssertion ava = (AttributeValueAssertion) o;

        if (!this.attributeType.equals(ava.attributeType)) {
            return false;
        }

        // Values with isExplicit() are compared via ByteStringBase.equals, which requires that
        // class. All other values compare by DER bytes, so the same text stored as different
        // string types is not equal.
        if (this.asn1Value.isExplicit()) {
            return ((ByteStringBase) asn1Value).equals(ava.asn1Value);
        }
        else {
            byte[] thisValue = DerCodec.encodeToBytes(asn1Value);
            byte[] otherValue = DerCodec.encodeToBytes(ava.asn1Value);
            return UTIL.EqualsBlock(thisValue, otherValue);
        }
    }

    /**
     * Decodes the given ASN.1 object and assigns it to this
     * AttributeValueAssertion.
     *
     * @param  asn1Object The ASN.1 object
     * @exception  CodingException  If something is wrong with the ASN.1 object
     */
    public void decode(Asn1Type asn1Object)
        throws CodingException {
        // Component 0 must be the OID; any other type there raises ClassCastException rather than
        // CodingException.
        attributeType = (Asn1ObjectIdentifier) asn1Object.getComponentAt2(0);
        asn1Value = asn1Object.getComponentAt2(1);
    }

    /**
     * Returns a formatted representation of this AVA
     *
     * @param  longNames Determines if long or short names should
     * be used for known AttributeTypes
     * @return A formatted representation of this AVA
     */
    public String toDisplayString(boolean longNames) {
        Object value = extractValue(asn1Value, attributeType);
        // Non-String values are shown in '#' form, with BIT STRINGs as bits and ':' between bytes.
        // If formatting fails, the raw extracted value is printed.
        if (!(value instanceof String)) {
            try {
                value = formatValue(asn1Value, true, ":");
            }
            catch (Exception x) {
                value = extractValue(asn1Value, attributeType);
            }
        }
        return (longNames
            ? attributeType.getName()
            : attributeType.getAbbreviation())
            + "="
            + value;
    }

    /**
     * Returns a formatted representation of this AVA, using short
     * names for known AttributeTypes.
     *
     * @return A formatted representation of this AVA
     */
    public String toString() {
        return toDisplayString(false);
    }

    /**
     * Sets the default type used when no type is registered or given.
     * Initially PRINTABLE_STRING.
     *
     * @param type the default type
     */
    public static void setDefaultType(Asn1Tag type) {
        defaultType = type;
    }

    /**
     * Gets the default type used when no type is registered or given.
     *
     * @return the default type
     */
    public static Asn1Tag getDefaultType() {
        return defaultType;
    }

    /**
     * Looks up the type registered for the given AttributeType, if any.
     *
     * @param attributeType the AttributeType OID
     * @return the Asn1Tag of the type to use for the AttributeType
     */
    public static Asn1Tag lookupType(Asn1ObjectIdentifier attributeType) {
        // Returns null for an unregistered type, which sends encodeValue to the default type.
        return (Asn1Tag) typeByOid.get(attributeType);
    }

    /**
     * Associates a type with an AttributeType. The type is used for
     * values of that AttributeType unless a type is given explicitly.
     *
     * @param attributeType the OID of the AttributeType
     * @param type the default type to use for this AttributeType
     */
    public static void registerType(Asn1ObjectIdentifier attributeType, Asn1Tag type) {
        typeByOid.put(attributeType, type);
    }

    /**
     * Sets the fallback type used for String values which are not
     * printable strings when the default type requires them to be.
     *
     * @param type the fallback type
     */
    public static void setFallbackType(Asn1Tag type) {
        fallbackType = type;
    }

    /**
     * Gets the fallback type used for String values which are not
     * printable strings when the default type requires them to be.
     *
     * @return the fallback type
     */
    public static Asn1Tag getFallbackType() {
        return fallbackType;
    }

}
