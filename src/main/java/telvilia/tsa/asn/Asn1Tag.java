package telvilia.tsa.asn;

import java.lang.reflect.Array;
import java.util.Vector;

import telvilia.tsa.asn.common.Attribute;

/**
 * An ASN.1 tag: its class (universal, application, context-specific, private) and number.
 * It also maps the universal tag numbers to the types of this package, and holds the helpers
 * that turn arrays of convertible objects into SEQUENCE or SET values and back.
 */
public class Asn1Tag implements Cloneable {

    /** Tag class bits as they stand in the identifier octet. */
    public static final int UNIVERSAL = 0;
    public static final int APPLICATION = 64;
    public static final int CONTEXT = 128;
    public static final int PRIVATE = 192;

    /** Number of the context-specific tag that matches every context-specific tag. */
    private static final int ANY_NUMBER = -1;
    /** Number of the template of tagged values until they get their own number. */
    private static final int TAGGED_NUMBER = -2;

    public static final Asn1Tag ANY = new Asn1Tag(0, "ANY");
    public static final Asn1Tag BOOLEAN = new Asn1Tag(1, "BOOLEAN");
    public static final Asn1Tag INTEGER = new Asn1Tag(2, "INTEGER");
    public static final Asn1Tag BIT_STRING = new Asn1Tag(3, "BIT STRING");
    public static final Asn1Tag OCTET_STRING = new Asn1Tag(4, "OCTET STRING");
    public static final Asn1Tag NULL = new Asn1Tag(5, "NULL");
    public static final Asn1Tag OBJECT_IDENTIFIER = new Asn1Tag(6, "OBJECT IDENTIFIER");
    public static final Asn1Tag ENUMERATED = new Asn1Tag(10, "ENUMERATED");
    public static final Asn1Tag UTF8_STRING = new Asn1Tag(12, "UTF8String");
    public static final Asn1Tag SEQUENCE = new Asn1Tag(16, "SEQUENCE");
    public static final Asn1Tag SET = new Asn1Tag(17, "SET");
    public static final Asn1Tag PRINTABLE_STRING = new Asn1Tag(19, "PrintableString");
    public static final Asn1Tag ASCII_STRING = new Asn1Tag(20, "T61String");
    public static final Asn1Tag IA5_STRING = new Asn1Tag(22, "IA5String");
    public static final Asn1Tag UTC_TIME = new Asn1Tag(23, "UTCTime");
    public static final Asn1Tag GENERALIZED_TIME = new Asn1Tag(24, "GeneralizedTime");
    public static final Asn1Tag UNIVERSAL_STRING = new Asn1Tag(28, "UniversalString");
    public static final Asn1Tag BMP_STRING = new Asn1Tag(30, "BMPString");

    /** The type VisibleString stands for UTCTime values (see ChoiceOfTime). */
    public static final Asn1Tag VISIBLE_STRING = UTC_TIME;
    /** The type TextString stands for GeneralizedTime values (see ChoiceOfTime). */
    public static final Asn1Tag TEXT_STRING = GENERALIZED_TIME;

    /** Matches every context-specific tag. */
    public static final Asn1Tag CONTEXT_SPECIFIC = new Asn1Tag(ANY_NUMBER, "CONTEXT SPECIFIC", CONTEXT);
    /** Template of the tags of TaggedValue; matches any TaggedValue in matchesTag. */
    public static final Asn1Tag TAGGED = new Asn1Tag(TAGGED_NUMBER, "TAGGED", CONTEXT);
    /** [0], the tag of the signed attributes of a SignerInfo. */
    public static final Asn1Tag SIGNED_ATTRIBUTES_TAG = new Asn1Tag(0, "SIGNED ATTRIBUTES", CONTEXT);

    private static final InstanceFactory factory = new InstanceFactory();

    static {
        register(ANY, Asn1Any.class);
        register(BOOLEAN, Asn1Boolean.class);
        register(INTEGER, Asn1Integer.class);
        register(BIT_STRING, BitString2.class);
        register(OCTET_STRING, Asn1OctetString.class);
        register(NULL, Asn1Null.class);
        register(OBJECT_IDENTIFIER, Asn1ObjectIdentifier.class);
        register(ENUMERATED, Enumerated.class);
        register(UTF8_STRING, Utf8String.class);
        register(SEQUENCE, SequenceType.class);
        register(SET, Asn1Set.class);
        register(PRINTABLE_STRING, PrintableString3.class);
        register(ASCII_STRING, AsciiString.class);
        register(IA5_STRING, IA5String2.class);
        register(UTC_TIME, VisibleString.class);
        register(GENERALIZED_TIME, TextString.class);
        register(UNIVERSAL_STRING, UniversalString.class);
        register(BMP_STRING, BMPString.class);
    }

    int number;
    int tagClass;
    String name;

    public Asn1Tag(int number, String name) {
        this(number, name, UNIVERSAL);
    }

    public Asn1Tag(int number, String name, int tagClass) {
        this.number = number;
        this.name = name;
        this.tagClass = tagClass;
    }

    private static void register(Asn1Tag tag, Class type) {
        factory.register(Asn1Type.class, Integer.valueOf(tag.number), type);
    }

    public int getNumber() {
        return number;
    }

    public int getTagClass() {
        return tagClass;
    }

    public String getName() {
        return name;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Tags are equal when class and number agree; CONTEXT_SPECIFIC equals every
     * context-specific tag.
     */
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Asn1Tag))
            return false;
        Asn1Tag o = (Asn1Tag) other;
        if (tagClass != o.tagClass)
            return false;
        return number == o.number || number == ANY_NUMBER || o.number == ANY_NUMBER;
    }

    public int hashCode() {
        return tagClass;
    }

    public String toString() {
        if (tagClass == UNIVERSAL)
            return name;
        return name + " [" + number + "]";
    }

    /* ------------------------------------------------------------------ */

    /**
     * Creates an empty object for a decoded tag: universal tags give the registered type,
     * context-specific tags a TaggedValue with that number; other classes are not known.
     */
    public static Asn1Type createInstance(Asn1Tag tag) throws InstantiationException {
        if (tag.tagClass == CONTEXT) {
            TaggedValue value = new TaggedValue();
            value.tag.number = tag.number;
            return value;
        }
        if (tag.tagClass != UNIVERSAL)
            throw new InstantiationException("No ASN.1 type for tag " + tag + " of class " + tag.tagClass);
        try {
            return (Asn1Type) factory.getOrCreate(Asn1Type.class, Integer.valueOf(tag.number), false);
        } catch (InstantiationException e) {
            if (tag.number <= 0 || tag.number > 30)
                throw e;
            // A universal type without a class of its own (NumericString, VisibleString,
            // GeneralString, ...) keeps its tag and its content octets as they are, so that it
            // encodes back unchanged; its value reads as ASCII text.
            AsciiString2 raw = new AsciiString2();
            raw.tag = new Asn1Tag(tag.number, "UNIVERSAL " + tag.number);
            return raw;
        }
    }

    /** Creates an empty object of the type of the given tag. */
    public static Asn1Type createType(Asn1Tag tag) throws InstantiationException {
        return createInstance(tag);
    }

    /** Creates an object of the type of the given tag holding the given value. */
    public static Asn1Type create(Asn1Tag tag, Object value) throws InstantiationException {
        Asn1Type result = createInstance(tag);
        result.setValue(value);
        return result;
    }

    public static Asn1Type createObject(Asn1Tag tag, Object value) throws InstantiationException {
        return create(tag, value);
    }

    public static Asn1Type encodeTagged(Asn1Tag tag, Object value) throws InstantiationException {
        return create(tag, value);
    }

    /**
     * Decodes every component of a SEQUENCE or SET into a new object of the given class,
     * which must implement Asn1Convertible and have a public no-argument constructor.
     * @return an array of that class
     */
    public static Object[] decodeArray(Asn1Type value, Class type) throws CodingException {
        int n = value.getComponentCount2();
        Object[] result = (Object[]) Array.newInstance(type, n);
        for (int i = 0; i < n; i++) {
            Asn1Convertible item;
            try {
                item = (Asn1Convertible) type.newInstance();
            } catch (Exception e) {
                throw new CodingException("Unable to create " + type.getName() + ": " + e, e);
            }
            item.decode(value.getComponentAt2(i));
            result[i] = item;
        }
        return result;
    }

    public static Object[] toArray(Asn1Type value, Class type) throws CodingException {
        return decodeArray(value, type);
    }

    /** A SEQUENCE OF the given objects. */
    public static Asn1Type encodeArray(Asn1Convertible[] items) throws CodingException {
        SequenceType result = new SequenceType();
        for (int i = 0; i < items.length; i++)
            result.addComponent2(items[i].toAsn1Object());
        return result;
    }

    /** A SEQUENCE OF the Asn1Convertible elements of the vector. */
    public static Asn1Type encodeVector(Vector items) throws CodingException {
        SequenceType result = new SequenceType();
        for (int i = 0; i < items.size(); i++)
            result.addComponent2(((Asn1Convertible) items.elementAt(i)).toAsn1Object());
        return result;
    }

    /** A SET OF the attributes, in DER order when sorted is true. */
    public static Asn1Set toSet(Attribute[] attributes, boolean sorted) {
        Asn1Set result = new Asn1Set(sorted);
        for (int i = 0; i < attributes.length; i++)
            result.addComponent2(attributes[i].toAsn1Object());
        return result;
    }

    public static Asn1Type toAttributeSet(Attribute[] attributes) {
        return toSet(attributes, true);
    }

    public static Asn1Type encodeAttributes(Attribute[] attributes, boolean sorted) throws CodingException {
        return toSet(attributes, sorted);
    }

    public static Asn1Type encodeAttributesAsSequence(Attribute[] attributes) throws CodingException {
        SequenceType result = new SequenceType();
        for (int i = 0; i < attributes.length; i++)
            result.addComponent2(attributes[i].toAsn1Object());
        return result;
    }
}
