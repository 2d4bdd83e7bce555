package telvilia.tsa.asn.common;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1OctetString;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.IA5String2;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.util.UTIL;

/**
 * One GeneralName, the CHOICE of X.509 names told apart by their context tag:
 * <pre>
 * GeneralName ::= CHOICE {
 *    otherName                 [0] OtherName,
 *    rfc822Name                [1] IA5String,
 *    dNSName                   [2] IA5String,
 *    x400Address               [3] ORAddress,
 *    directoryName             [4] Name,
 *    ediPartyName              [5] EDIPartyName,
 *    uniformResourceIdentifier [6] IA5String,
 *    iPAddress                 [7] OCTET STRING,
 *    registeredID              [8] OBJECT IDENTIFIER }
 * </pre>
 * The value is a String for tags 1, 2 and 6, a DistinguishedName for 4, a byte[] for 7,
 * an Asn1ObjectIdentifier for 8 and the ASN.1 value itself for the others.
 */
public class TaggedName implements Asn1Convertible {

    public static final int OTHER_NAME = 0;
    public static final int RFC822_NAME = 1;
    public static final int DNS_NAME = 2;
    public static final int X400_ADDRESS = 3;
    public static final int DIRECTORY_NAME = 4;
    public static final int EDI_PARTY_NAME = 5;
    public static final int URI = 6;
    public static final int IP_ADDRESS = 7;
    public static final int REGISTERED_ID = 8;

    private int tagNumber;
    private Object value;

    public TaggedName(int tagNumber, Object value) {
        if (tagNumber < 0 || tagNumber > 8)
            throw new IllegalArgumentException("Invalid GeneralName tag: " + tagNumber);
        if (value == null)
            throw new IllegalArgumentException("null GeneralName value");
        this.tagNumber = tagNumber;
        this.value = value;
    }

    public TaggedName(Asn1Type asn1Object) throws CodingException {
        decode(asn1Object);
    }

    public void decode(Asn1Type asn1Object) throws CodingException {
        if (!(asn1Object instanceof TaggedValue))
            throw new CodingException("GeneralName must be context tagged");
        TaggedValue tv = (TaggedValue) asn1Object;
        tagNumber = tv.getTag().getNumber();
        switch (tagNumber) {
            case RFC822_NAME:
            case DNS_NAME:
            case URI:
                tv.setTaggedType(Asn1Tag.IA5_STRING);
                value = inner(tv).getValue();
                break;
            case IP_ADDRESS:
                tv.setTaggedType(Asn1Tag.OCTET_STRING);
                value = inner(tv).getValue();
                break;
            case REGISTERED_ID:
                tv.setTaggedType(Asn1Tag.OBJECT_IDENTIFIER);
                value = inner(tv);
                break;
            case DIRECTORY_NAME:
                value = new DistinguishedName(inner(tv));
                break;
            case OTHER_NAME:
            case X400_ADDRESS:
            case EDI_PARTY_NAME:
                value = tv;
                break;
            default:
                throw new CodingException("Invalid GeneralName tag: " + tagNumber);
        }
    }

    private static Asn1Type inner(TaggedValue tv) throws CodingException {
        Object v = tv.getValue();
        if (!(v instanceof Asn1Type))
            throw new CodingException("Unable to decode GeneralName [" + tv.getTag().getNumber() + "]");
        return (Asn1Type) v;
    }

    public int getTagNumber() {
        return tagNumber;
    }

    public Object getValue() {
        return value;
    }

    /** The tagged ASN.1 value of this name. */
    public Asn1Type getAsn1Object() {
        switch (tagNumber) {
            case RFC822_NAME:
            case DNS_NAME:
            case URI:
                return new TaggedValue(tagNumber, new IA5String2((String) value), true);
            case IP_ADDRESS:
                return new TaggedValue(tagNumber, new Asn1OctetString((byte[]) value), true);
            case REGISTERED_ID:
                return new TaggedValue(tagNumber, (Asn1ObjectIdentifier) value, true);
            case DIRECTORY_NAME:
                return new TaggedValue(tagNumber, ((DistinguishedName) value).toAsn1Object(), false);
            default:
                return (Asn1Type) value;
        }
    }

    public Asn1Type toAsn1Object() throws CodingException {
        return getAsn1Object();
    }

    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof TaggedName))
            return false;
        TaggedName o = (TaggedName) other;
        if (tagNumber != o.tagNumber)
            return false;
        if (value instanceof byte[] && o.value instanceof byte[])
            return UTIL.EqualsBlock((byte[]) value, (byte[]) o.value);
        if (value instanceof Asn1Type && !(value instanceof Asn1ObjectIdentifier))
            return UTIL.EqualsBlock(DerCodec.encodeToBytes((Asn1Type) value),
                    DerCodec.encodeToBytes((Asn1Type) o.value));
        return value.equals(o.value);
    }

    public int hashCode() {
        if (value instanceof byte[])
            return tagNumber ^ UTIL.CalculateHashCode((byte[]) value);
        if (value instanceof Asn1Type && !(value instanceof Asn1ObjectIdentifier))
            return tagNumber;
        return tagNumber ^ value.hashCode();
    }

    public String toString() {
        switch (tagNumber) {
            case RFC822_NAME: return "rfc822Name: " + value;
            case DNS_NAME: return "dNSName: " + value;
            case URI: return "uniformResourceIdentifier: " + value;
            case IP_ADDRESS: return "iPAddress: " + UTIL.ToString((byte[]) value);
            case REGISTERED_ID: return "registeredID: " + ((Asn1ObjectIdentifier) value).getNameAndOID();
            case DIRECTORY_NAME: return "directoryName: " + ((DistinguishedName) value).getName();
            case OTHER_NAME: return "otherName: " + value;
            case X400_ADDRESS: return "x400Address: " + value;
            default: return "ediPartyName: " + value;
        }
    }
}
