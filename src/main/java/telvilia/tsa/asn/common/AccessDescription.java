/*
 * Holds one access description, an object identifier naming the access method plus a TaggedName
 * giving the location, and converts it to and from a two-component ASN.1 SEQUENCE. Values come in
 * through the checked constructor, the setters or decode. toAsn1Object writes the method first and
 * the location second, and decode expects them in that same order.
 */
package telvilia.tsa.asn.common;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;

public class AccessDescription implements Asn1Convertible {

    private Asn1ObjectIdentifier accessMethod;
    private TaggedName           accessLocation;

    public AccessDescription() {
    }

    /**
     * @param method Asn1ObjectIdentifier
     * @param location TaggedName
     */
    public AccessDescription(Asn1ObjectIdentifier method, TaggedName location) throws IllegalArgumentException {
        if (method == null)   throw new IllegalArgumentException("null accessmethod");
        if (location == null) throw new IllegalArgumentException("null accesslocation");

        this.accessMethod   = method;
        this.accessLocation = location;
    }

    /**
     * @param value Asn1Type
     */
    public AccessDescription(Asn1Type value) throws CodingException {
        this.decode(value);
    }

    public Asn1Type toAsn1Object() throws CodingException {
        SequenceType value = new SequenceType();

        // The no-arg constructor leaves both fields null, so encoding fails until both setters (or
        // decode) have run.
        if ((this.accessMethod == null) || (this.accessLocation == null))
            throw new CodingException("AccessMethod or AccessLocation is null");

        value.addComponent(this.accessMethod);
        // The location is written in TaggedName's own ASN.1 form, which the TaggedName(Asn1Type)
        // constructor in decode reads back.
        value.addComponent(this.accessLocation.getAsn1Object());

        return value;
    }

    public void setAccessMethod(Asn1ObjectIdentifier method) throws IllegalArgumentException {
        if (method == null)
            throw new IllegalArgumentException("null AccessMethod");
            
        this.accessMethod = method;
    }

    public void setAccessLocation(TaggedName location) throws IllegalArgumentException {
        if (location == null)
            throw new IllegalArgumentException("null AccessLocation");

        this.accessLocation = location;
    }

    public Asn1ObjectIdentifier getAccessMethod() {
        return this.accessMethod;
    }

    public TaggedName getAccessLocation() {
        return this.accessLocation;
    }

    public void decode(Asn1Type value) throws CodingException {
        try {
            // Checking the tag first means a value that is not a sequence fails with a clear
            // message before the cast.
            if (!value.matchesTag(Asn1Tag.SEQUENCE))
                throw new CodingException("Not an AccessDescription");

            SequenceType sequence = (SequenceType)value;
     
            if (sequence.getComponentCount() != 2)
                throw new CodingException("Unable to parse AccessDescription, count of components must be 2");

            value = sequence.getComponentAt(0);
            if (!value.matchesTag(Asn1Tag.OBJECT_IDENTIFIER))
                throw new CodingException("Unable to parse AccessDescription, first component must be an Asn1ObjectIdentifier");
            // accessMethod is replaced here, before the location is parsed, so a location that
            // fails to decode leaves the object half updated.
            this.accessMethod = (Asn1ObjectIdentifier)value;

            value = sequence.getComponentAt(1);
            this.accessLocation = new TaggedName(value);

        } catch (Exception e) {
            // Any failure here is rethrown as a new CodingException carrying the caught
            // exception's toString text. This includes a null value, a failed cast, a bad
            // TaggedName or the CodingExceptions thrown above.
            throw new CodingException(e.toString());
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("AccessMethod : ");
        // Unset fields print as the text "null" rather than throwing.
        sb.append(this.accessMethod != null ? this.accessMethod.toString() : "null");

        sb.append("\n");
        sb.append("AccessLocation: ");
        sb.append(this.accessLocation != null ? this.accessLocation.toString() : "null");
        sb.append("\n");

        return sb.toString();
    }
}
