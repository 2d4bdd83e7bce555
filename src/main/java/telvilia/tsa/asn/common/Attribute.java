package telvilia.tsa.asn.common;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Set;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.util.UTIL;

/**
 * An attribute type OID with its raw values, encoded as SEQUENCE { type, SET of values }. The
 * sorted flag is passed to the SET when encoding.
 */
public class Attribute implements Asn1Convertible {
    // Constructor
    public Attribute() {
        sorted = false;
    }

    /**
     * Constructor
     * 
     * @param value Asn1Type
     * @throws CodingException
     */
    public Attribute(Asn1Type value) throws CodingException {
        decode(value);
    }

    /**
     * Constructs an attribute for the given AttributeValue
     * @param av AttributeValue
     */
    public Attribute(AttributeValue av) throws CodingException {
        this(av, false);
    }

    /**
     * Constructor
     */
    public Attribute(AttributeValue av, boolean sorted) throws CodingException {
        this();
        this.type = av.getAttributeType();
        this.values = new Asn1Type[] { av.toAsn1Object() };
        this.sorted = sorted;
    }

    /**
     * Constructor
     * 
     * @param type Asn1ObjectIdentifier
     * @param values Asn1Type[]
     */
    public Attribute(Asn1ObjectIdentifier type, Asn1Type[] values) {
        this(type, values, false);
    }

    public Attribute(Asn1ObjectIdentifier type, Asn1Type[] values, boolean sorted) {
        this();

        // Fill in the members
        this.type = type;
        this.values = values;
        this.sorted = sorted;
    }

    /**
     * Returns the attribute type
     * 
     * @return Asn1ObjectIdentifier
     */
    public Asn1ObjectIdentifier getType() {
        return this.type;
    }

    /**
     * Returns the decoded attribute values
     * 
     * @return AttributeValue[]
     * @throws CodingException
     */
    public AttributeValue[] getAttributeValues() throws CodingException {
        // A missing or empty value list throws NullPointerException rather than returning an empty
        // array.
        if (this.values == null || this.values.length == 0)
            throw new NullPointerException("Empty atrribute values");

        // Create the output array
        AttributeValue[] av = new AttributeValue[this.values.length];

        for (int counter = 0; counter < this.values.length; counter++) {
            try {
                // An OID with no registered class raises InstantiationException and falls back to
                // UnknownAttributeValue, so any type still decodes.
                av[counter] = Attribute.Create(this.type);
            } catch (InstantiationException ie) {
                av[counter] = new UnknownAttributeValue(this.type);
            }
            av[counter].decode(this.values[counter]);
        }

        return av;
    }

    /**
     * Returns the "raw" attribute values
     * 
     * @return Asn1Type[]
     */
    public Asn1Type[] getValue() {
        return this.values;
    }

    /**
     * Returns the AttributeValue object that corresponds to the first
     * attribute value contained in this attribute.
     * 
     * @return AttributeValue
     * @throws CodingException
     */
    public AttributeValue getAttributeValue() throws CodingException {
        if (this.values == null || this.values.length == 0)
            throw new NullPointerException("Empty attributes");

        // Create the AttributeValue object from this attribute
        AttributeValue av;
        try {
            av = Attribute.Create(this.type);
        } catch (InstantiationException ie) {
            av = new UnknownAttributeValue(this.type);
        }

        // Only the first raw value is decoded; any further values are ignored here.
        av.decode(this.values[0]);

        return av;
    }

    /**
     * Returns true if the given object is equal to this object, false otherwise
     * 
     * @param obj Object
     * @return boolean
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof Attribute)) {
            return false;
        }

        Attribute other = (Attribute) obj;

        // Type and count are cheap checks made before comparing the encoded bytes.
        if (!this.type.equals(other.type))
            return false;

        if (this.values.length != other.values.length)
            return false;

        // checks equality based on encoded form

        byte[] a = DerCodec.encodeToBytes(this.toAsn1Object());
        byte[] b = DerCodec.encodeToBytes(other.toAsn1Object());
        // Both encodings carry value order and each side's sorted flag, so those take part in the
        // comparison.
        return UTIL.EqualsBlock(a,b);
    }

    // Impl: Asn1Convertible
    /**
     * Decodes an Attribute
     * 
     * @param value Asn1Type
     * @throws CodingException
     */
    public void decode(Asn1Type value) throws CodingException {
        // Extract the attribute type
        this.type = (Asn1ObjectIdentifier) value.getComponentAt(0);
        // Extract the attribute values
        Asn1Set values = (Asn1Set) value.getComponentAt(1);
        // There are no tag checks: component 0 must be an OBJECT IDENTIFIER and component 1 a SET,
        // or the casts throw ClassCastException. Values held before are replaced.
        this.values = new Asn1Type[values.getComponentCount()];
        for (int counter = 0; counter < values.getComponentCount(); counter++) {
            this.values[counter] = values.getComponentAt(counter);
        }
    }

    public void addAttributeValue(AttributeValue av) throws IllegalArgumentException, CodingException {
        if (this.type.equals(av.getAttributeType())) {
            // Requires values to be set already. The array grows by one and the new value goes
            // last.
            this.values = (Asn1Type[]) UTIL.ResizeArray(this.values, this.values.length + 1);
            this.values[this.values.length - 1] = av.toAsn1Object();
        } else {
            throw new IllegalArgumentException("Unable to add AttributeValue: - invalid type");
        }
    }

    /**
     * Returns a hash-code for this Object
     * 
     * @return int
     */
    public int hashCode() {
        // Hashes the type only. Equal attributes always share a type, so this agrees with equals.
        return this.type.hashCode();
    }

    /**
     * Returns the ASN.1 representation of the Attribute
     * 
     * @param bSort boolean
     * @return Asn1Type
     */
    public Asn1Type toAsn1Object(boolean bSort) {

        SequenceType value = new SequenceType();
        value.addComponent(this.type);

        // bSort is handed to the SET as given; the stored sorted flag applies only through the
        // no-argument overload.
        Asn1Set values = new Asn1Set(bSort);
        for (int counter = 0; counter < this.values.length; counter++) {
            values.addComponent(this.values[counter]);
        }
        value.addComponent(values);

        return value;
    }

    // Impl: Asn1Convertible
    /**
     * Returns the ASN.1 representation of this object.
     * 
     * @return Asn1Type
     * @see telvilia.tsa.asn.Asn1Convertible#toAsn1Object()
     */
    @Override
    public Asn1Type toAsn1Object() {
        return toAsn1Object(sorted);
    }

    /**
     * Returns a String representation of this object
     * 
     * @return String
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(this.type.getName());
        sb.append(":");
        sb.append("\n");

        // A CodingException stops output at the failing value, and the text gathered so far is
        // still returned.
        try {
            for (int counter = 0; counter < this.values.length; counter++) {
                sb.append(new Asn1Message(this.values[counter]).toString());
            }
        } catch (CodingException ce) {
        }

        return sb.toString();
    }

    private static InstanceFactory registry = new InstanceFactory();

    /**
     * Maps an OID to the class that Create instantiates for it. The AttributeValue class is loaded
     * on first use and cached in CLASS_AttributeValue.
     */
    public static void Register(Asn1ObjectIdentifier oid, Class pkcsClass) {
        registry.register((CLASS_AttributeValue != null ? CLASS_AttributeValue
                : (CLASS_AttributeValue = LoadClass("telvilia.tsa.asn.common.AttributeValue"))), (oid), (pkcsClass));
    }

    static Class LoadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException x) {
            // A missing class becomes NoClassDefFoundError, so callers see an unchecked error.
            throw new java.lang.NoClassDefFoundError(x.getMessage());
        }
    }

    /**
     * Construct a specific AttributeValue class based on an OID
     * @param oid Asn1ObjectIdentifier
     * @return AttributeValue Object
     * @throws InstantiationException
     */
    public static AttributeValue Create(Asn1ObjectIdentifier oid) throws InstantiationException {
        AttributeValue x = (AttributeValue) registry.getOrCreate(
                ((CLASS_AttributeValue != null) ? CLASS_AttributeValue : (CLASS_AttributeValue = LoadClass("telvilia.tsa.asn.common.AttributeValue"))),
                oid, false);
        return x;
    }

    static Class CLASS_AttributeValue;
    static Class CLASS_ChallengePassword = null;
    static Class CLASS_ExtensionRequest = null;

    /**
     * The raw values of this attribute.
     */
    private Asn1Type[] values;

    /**
     * the attribute type
     */
    private Asn1ObjectIdentifier type;
    private boolean sorted;
}
