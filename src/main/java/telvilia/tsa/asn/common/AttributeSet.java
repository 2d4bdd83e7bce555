/*
 * Holds an ordered list of Attribute objects, filled either directly or by parsing a constructed
 * ASN.1 value, and writes them back out in DER form. Parsing from bytes or a stream keeps the
 * received encoding together with the outer tag, and the write methods send those bytes unchanged
 * only when that tag matches the form being written. Every method that changes the list clears
 * this cached encoding, so later writes re-encode from the current attributes.
 */
package telvilia.tsa.asn.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Set;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;

public class AttributeSet {

    /* previous encoding, if any. A value of null means do a new encoding
        */
    byte[] encoded;
    /**
     * Outer tag of the parsed value; writeTo and writeSetTo compare it with SEQUENCE and SET to
     * decide whether the cached bytes may be reused.
     */
    Asn1Tag encoding;
    /**
     * Keeps insertion order and allows duplicates, both by equality and by type.
     */
    protected Vector attributes = new Vector();


    public AttributeSet() {
    }

    public AttributeSet(Attribute[] attrs) {
        this();
        addAttributes(attrs);
    }

    public AttributeSet(byte[] encoded) throws CodingException {
        this();

        Asn1Message msg = new Asn1Message(encoded);
        parseAttributes(msg.getObject());
        this.encoded = msg.getEncoded();
    }

    public AttributeSet(InputStream in) throws IOException, CodingException {
        this();

        Asn1Message msg = new Asn1Message(in);
        parseAttributes(msg.getObject());
        this.encoded = msg.getEncoded();
    }

    /**
     * Only the tag is recorded here and no bytes are cached, so every later write re-encodes.
     */
    public AttributeSet(Asn1Type asn) throws CodingException {
        this();
        parseAttributes(asn);
    }

    /**
     * writeTo writes DER encoding out to output stream.
     */
    public void writeTo(OutputStream out, boolean top) throws IOException {
        try {
            DerCodec.encode(this.toAsn1Sequence(top), out);
        } catch (CodingException ce) {
            throw new IOException(ce.toString());
        }
    }

    /**
     * writeTo writes DER encoding out to output stream.
     */
    public void writeTo(OutputStream out) throws IOException {

        try {
            // The cached bytes are used only if the parsed tag was SEQUENCE; otherwise the list is
            // re-encoded through toAsn1Sequence(false).
            if (encoded != null && encoding.equals(Asn1Tag.SEQUENCE)) {
                out.write(encoded);
            } else {
                DerCodec.encode(this.toAsn1Sequence(false), out);
            }
        } catch (CodingException ce) {
            throw new IOException(ce.toString());
        }
    }

    /**
     * Writes the DER encoding built by toAsn1Set out to output stream,
     * reusing the previous encoding when it was of the same kind.
     */
    public void writeSetTo(OutputStream out) throws IOException {
        try {
            if (encoded != null && encoding.equals(Asn1Tag.SET)) {
                out.write(encoded);
            } else {
                DerCodec.encode(this.toAsn1Set(), out);
            }
        } catch (CodingException ce) {
            throw new IOException(ce.toString());
        }
    }

    public Asn1Set toAsn1Sequence(boolean top) throws CodingException {
        return (Asn1Set) Asn1Tag.encodeAttributes(getAttributes(),
                top);
    }

    public Asn1Set toAsn1Sequence() throws CodingException {
        return toAsn1Sequence(false);
    }

    public SequenceType toAsn1Set() throws CodingException {
        return (SequenceType) Asn1Tag.encodeAttributesAsSequence(getAttributes());
    }

    /**
     * Returns a new array, so changing the array does not change the set; an empty set gives a
     * zero-length array.
     */
    public Attribute[] getAttributes() {
        Attribute[] attribs = new Attribute[attributes.size()];
        attributes.copyInto(attribs);
        return attribs;
    }

    /**
     * Only the first element equal to attr is removed, and the cached encoding is dropped only
     * when something was actually removed.
     */
    public boolean removeAttribute(Attribute attr) {
        boolean removed = attributes.removeElement(attr);
        if (removed) {
            invalidateEncoding();
        }
        return removed;
    }

    /**
     * Removes all occurrences of specified attr
     *
     * @return <code>true</code> iff removed at least one.
     */
    public boolean removeAllOccurrences(Attribute attr) {
        // Calls removeAttribute repeatedly until it reports nothing removed; for example, three
        // equal entries take four calls, the last returning false.
        boolean removedOne = false;
        boolean finished = false;
        while (!finished) {
            boolean removed = removeAttribute(attr);
            if (!removed) {
                finished = true;
            } else {
                removedOne = true;
            }
        }
        return removedOne;
    }

    /**
     * Identify and remove first attribute with the given type. returns null iff the type was not found.
     */
    public Attribute removeAttributeOfType(Asn1ObjectIdentifier type) {
        // Removing inside the enumeration is harmless here because the method returns at once
        // after the removal.
        for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
            Attribute a = (Attribute) e.nextElement();
            if (a.getType().equals(type)) {
                attributes.removeElement(a);
                invalidateEncoding();
                return a;
            }
        }
        return null;
    }

    /**
     * Identify and remove all attributes with the given type.
     */
    public Attribute[] removeAttributesOfType(Asn1ObjectIdentifier type) {
        Vector list = new Vector();
        for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
            Attribute a = (Attribute) e.nextElement();
            if (a.getType().equals(type)) {
                list.addElement(a);
            }
        }
        // removed after the scan so that adjacent matches are not skipped
        for (Enumeration e = list.elements(); e.hasMoreElements();) {
            attributes.removeElement(e.nextElement());
            // Runs once per match, so when nothing matched the cached encoding is kept and a
            // zero-length array is returned.
            invalidateEncoding();
        }
        Attribute[] attrs = new Attribute[list.size()];
        list.copyInto(attrs);
        return attrs;
    }

    /**
     * Inserts specified attribute at index specified.
     *
     * @throws ArrayIndexOutOfBoundsException iff argument out of range.
     */
    public void insertAttribute(Attribute a, int index) {
        // Valid indexes run from 0 to the current size, where the size itself appends at the end.
        attributes.insertElementAt(a, index);
        invalidateEncoding();
    }

    public Attribute[] getAttributesOfType(Asn1ObjectIdentifier type) {
        Vector list = new Vector();
        for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
            Attribute a = (Attribute) e.nextElement();
            if (a.getType().equals(type)) {
                list.addElement(a);
            }
        }
        Attribute[] attrs = new Attribute[list.size()];
        list.copyInto(attrs);
        return attrs;
    }

    /**
     * The enumeration is backed by the live list rather than a copy, so changes made while
     * iterating are visible to it.
     */
    public Enumeration getAttributeElements() {
        return attributes.elements();
    }

    /**
     * Get first attribute found with specified type
     */
    public Attribute getAttribute(Asn1ObjectIdentifier type) {
        for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
            Attribute a = (Attribute) e.nextElement();
            if (a.getType().equals(type)) {
                return a;
            }
        }
        return null;
    }

    private void invalidateEncoding() {
        this.encoded = null;
        encoding = null;
    }

	private void parseAttributes(Asn1Type set)
            throws CodingException {
        // A primitive value cannot hold attributes; each component of a constructed value must
        // parse as an Attribute, or that constructor's exception ends the parse.
        if (!set.isConstructed()) {
            throw new CodingException(
                    "Unable to parse attributes, must be Asn1Set of Asn1Sequence");
        }
        encoding = set.getTag();
        for (int i = 0; i < set.getComponentCount2(); i++) {
            attributes.addElement(new Attribute(set.getComponentAt2(i)));
        }
    }

    public void clearAttributes() {
        attributes.removeAllElements();
        invalidateEncoding();
    }

    /**
     * The cached encoding is cleared even for an empty array; a null array fails on its length
     * before anything is added.
     */
    public void addAttributes(Attribute[] attrs) {
        for (int i = 0; i < attrs.length; i++) {
            attributes.addElement(attrs[i]);
        }
        invalidateEncoding();
    }

    /**
     * sets the attribute in the set.
     *
     * @param overwrite highly recommended to be <code>false</code>.
     *                  Overwrites previous attribute of the same type iff true.
     */
    public void setAttribute(Attribute attr, boolean overwrite) {
        if (overwrite) {
            int i = 0;
            // The index i advances with the enumeration, so it always points at the element a just
            // read.
            for (Enumeration e = attributes.elements(); e.hasMoreElements(); i++) {
                Attribute a = (Attribute) e.nextElement();
                if (a.getType().equals(attr.getType())) {
                    // Only the first attribute of the same type is replaced in place, keeping its
                    // position; later ones of that type are left alone.
                    attributes.setElementAt(attr, i);
                    invalidateEncoding();
                    return;
                }
            }
        }
        // Reached when overwrite is false or no attribute of that type exists, so a duplicate type
        // may be appended.
        attributes.addElement(attr);
        invalidateEncoding();
    }

    public void addAttribute(Attribute attr) {
        setAttribute(attr, false);
    }

    /**
     * Numbers attributes from 1 and separates them with newlines, as in "Attribute No. 1: x" then
     * "Attribute No. 2: y"; an empty set gives an empty string.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        int index = 1;
        for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
            if (index > 1) {
                sb.append("\n");
            }
            sb.append("Attribute No. ");
            sb.append(index++);
            sb.append(": ");
            sb.append(e.nextElement());
        }
        return sb.toString();
    }
}
