package telvilia.tsa.asn.common;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.RFC2253NameException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.util.InternalErrorException;

/**
 * DistinguishedName represents an X.500 DN.
 */

public class DistinguishedName
    implements Asn1Convertible, java.security.Principal {

    /**
     * Elements are RelativeDistinguishedName objects in ASN.1 order; index 0 is encoded first but
     * printed last in the string forms.
     */
    private java.util.Vector rdns = new java.util.Vector();

    /**
     * Creates an empty DistinguishedName.
     */
    public DistinguishedName() {
    }

    /**
     * Creates a DistinguishedName from its DER representation.
     * 
     * @param  encoded The DER representation
     * @exception  CodingException  If the input was malformed
     */
    public DistinguishedName(byte[] encoded)
        throws CodingException {
        this(new Asn1Message(encoded).getObject());
    }

    /**
     * Creates a DistinguishedName from its ASN.1 representation.
     * 
     * @param  asn1Object  The ASN.1 object
     * @exception  CodingException  If the input was malformed
     */
    public DistinguishedName(Asn1Type asn1Object)
        throws CodingException {
        decode(asn1Object);
    }

    /**
     * Returns the ASN.1 representation of this DistinguishedName.
     * 
     * @return  The ASN.1 representation.
     */
    public Asn1Type toAsn1Object() {
        // One component per RDN, in list order, so decoding a SEQUENCE and encoding it again keeps
        // the RDN order.
        SequenceType name = new SequenceType();
        final int n = rdns.size();
        for (int i = 0; i < n; i++) {
            name
                .addComponent2(
                    ((RelativeDistinguishedName) rdns.elementAt(i))
                        .toAsn1Object());
        }
        return name;
    }

    /**
     * Removes all elements with the given AttributeType.
     * 
     * @param  oid The AttributeType to remove
     * @return true if any elements were removed
     */
    public boolean removeAttribute(Asn1ObjectIdentifier oid) {
        boolean retval = false;
        for (int i = 0; i < rdns.size(); i++) {
            final RelativeDistinguishedName rdn =
                (RelativeDistinguishedName) rdns.elementAt(i);
            if (rdn.getAttribute(oid) != null) {
                // The whole RDN is removed, not just the matching attribute; i-- rechecks the slot
                // the next RDN shifted into, so adjacent matches are not skipped.
                rdns.removeElementAt(i--);
                retval = true;
            }
        }
        return retval;
    }

    /**
     * Returns true if there are no RDN components in this
     * DistinguishedName.
     * 
     * @return true if there are no RDNs in this DN
     */
    public boolean isEmpty() {
        return rdns.isEmpty();
    }

    public int hashCode() {
        final int n = rdns.size();
        // The hash is seeded with the RDN count, and each step rotates left 7 bits before adding,
        // so order matters, as in equals. With one RDN: 1 rotates to 128, then the RDN hash is
        // added.
        int h = n;
        for (int i = 0; i < n; i++) {
            h =
                (h << 7 | h >>> 25)
                    + ((RelativeDistinguishedName) rdns.elementAt(i))
                        .hashCode();
        }
        return h;
    }

    /**
     * Returns a RFC 2253 compliant String representation of this name.
     * 
     * @return  The RFC 2253 compliant String representation.
     * @exception  RFC2253NameException  If the name could not be
     * represented in RFC 2253 form
     */
    public String toRFC2253String()
        throws RFC2253NameException {
        final StringBuffer s = new StringBuffer();
        // RFC 2253 lists RDNs in reverse of ASN.1 order, so this walks from the last RDN to the
        // first; an empty DN yields "".
        for (int i = rdns.size() - 1; i >= 0; i--) {
            s
                .append(
                    ((RelativeDistinguishedName) rdns.elementAt(i))
                        .toRfc2253String());
            if (i > 0) {
                s.append(",");
            }
        }
        return s.toString();
    }

    /**
     * Returns a string representation of all occurrences of the
     * attribute type.
     * 
     * @param  oid The object identifier of the attribute type
     * @return An array of all occurrences, or null if no
     * occurrences was found
     */
    public String[] getStringValues(Asn1ObjectIdentifier oid) {
        final java.util.Vector res = new java.util.Vector();
        final java.util.Enumeration e = rdns.elements();
        while (e.hasMoreElements()) {
            final AttributeValueAssertion ava =
                ((RelativeDistinguishedName) e.nextElement()).getAttribute(oid);
            if (ava != null) {
                // The cast throws ClassCastException if a matching value is not a String.
                res.addElement((String) ava.getValue3());
            }
        }
        final int n = res.size();
        if (n == 0) {
            // Returns null, not an empty array, when no RDN carries the attribute.
            return null;
        }
        else {
            String[] result = new String[n];
            res.copyInto(result);
            return result;
        }
    }

    /**
     * Returns the values of all occurrences of the attribute type.
     * 
     * @param  oid The attribute type
     * @return An Object[] containing the values, or null if no
     * occurrences was found
     */
    public Object[] getValues(Asn1ObjectIdentifier oid) {
        final java.util.Vector res = new java.util.Vector();
        final java.util.Enumeration e = rdns.elements();
        while (e.hasMoreElements()) {
            final AttributeValueAssertion ava =
                ((RelativeDistinguishedName) e.nextElement()).getAttribute(oid);
            if (ava != null) {
                res.addElement(ava.getValue3());
            }
        }
        final int n = res.size();
        if (n == 0) {
            return null;
        }
        else {
            Object[] result = new Object[n];
            res.copyInto(result);
            return result;
        }
    }

    /**
     * Returns the value of the first occurrence of the given
     * AttributeType.
     * 
     * @param  oid The object identifier of the attribute type
     * @return Object containing the first occurrence or null
     */
    public Object getValue(Asn1ObjectIdentifier oid) {
        final java.util.Enumeration e = rdns.elements();
        while (e.hasMoreElements()) {
            final AttributeValueAssertion ava =
                ((RelativeDistinguishedName) e.nextElement()).getAttribute(oid);
            if (ava != null) {
                // The first match in ASN.1 order, which is the rightmost RDN in the string forms.
                return ava.getValue3();
            }
        }
        return null;
    }

    /**
     * Returns a string representation of the attribute type.
     * 
     * @param  oid The object identifier of the attribute type
     * @return The first occurrence, or null if none was found
     */
    public String getStringValue(Asn1ObjectIdentifier oid) {
        final java.util.Enumeration e = rdns.elements();
        while (e.hasMoreElements()) {
            final AttributeValueAssertion ava =
                ((RelativeDistinguishedName) e.nextElement()).getAttribute(oid);
            if (ava != null) {
                return (String) ava.getValue3();
            }
        }
        return null;
    }

    /**
     * Returns name as a string.
     * 
     * @return a string representation.
     */
    public String getName() {
        return formatString(false);
    }

    /**
     * DER encodes this DistinguishedName.
     * 
     * @return The DER encoded DistinguishedName.
     */
    public byte[] getEncoded() {
        try {
            return new Asn1Message(toAsn1Object()).getEncoded();
        }
        catch (Exception x) {
            // Encoding failures surface as an unchecked InternalErrorException, so callers need no
            // throws clause.
            throw new InternalErrorException(x.toString());
        }
    }

    /**
     * Checks if the contents of this equals the supplied
     * DistinguishedName. The components must appear in exactly the
     * same order, and all referenced values must match.
     * 
     * @param  obj Another DistinguishedName.
     * @return true if this equals the other DistinguishedName.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DistinguishedName)) {
            return false;
        }
        DistinguishedName o = (DistinguishedName) obj;
        final int n = rdns.size();
        // RDNs are compared pairwise by position, so the same RDNs in a different order are not
        // equal.
        if (n != o.rdns.size()) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (!((RelativeDistinguishedName) rdns.elementAt(i))
                .equals((RelativeDistinguishedName) o.rdns.elementAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an enumeration of all RDNs.
     * 
     * @return The RDNs as a java.util.Enumeration.
     */
    public java.util.Enumeration getRdns() {
        return rdns.elements();
    }

    /**
     * Decodes the given ASN.1 object and assigns it to this
     * DistinguishedName.
     * 
     * @param  asn1Object  The ASN.1 object
     * @exception  CodingException  If something is wrong with the ASN.1 object
     */
    public void decode(Asn1Type asn1Object)
        throws CodingException {
        // Decoding appends to the current RDNs without clearing them, so decoding twice into one
        // instance accumulates both names.
        if (asn1Object.matchesTag(Asn1Tag.SET)) {
            // A lone SET is taken as a single RDN.
            RelativeDistinguishedName rdn =
                new RelativeDistinguishedName(asn1Object);
            rdns.addElement(rdn);
            return;
        }
        // Otherwise each component of the outer object is decoded as one RDN.
        for (int i = 0; i < asn1Object.getComponentCount2(); i++) {
            RelativeDistinguishedName rdn =
                new RelativeDistinguishedName(asn1Object.getComponentAt2(i));
            rdns.addElement(rdn);
        }
    }

    /**
     * Adds the given RDN to this DistinguishedName.
     * 
     * @param  rdn The RDN to be added
     */
    public void addRdn(RelativeDistinguishedName rdn) {
        rdns.addElement(rdn);
    }

    /**
     * Creates an RDN with the given AttributeType and value, then
     * adds it to this DistinguishedName.
     * 
     * @param  oid The AttributeType
     * @param  value The value
     */
    public void addAttribute(Asn1ObjectIdentifier oid, Object value) {
        rdns.addElement(new RelativeDistinguishedName(oid, value));
    }

    /**
     * Returns a String representation of this name.
     * 
     * @param  fullStrings Passed on to each RDN; if true, each RDN is
     * also followed by a line break
     * @return  The formatted name
     */
    public String formatString(boolean fullStrings) {
        final StringBuffer s = new StringBuffer();
        // Same reverse order as toRFC2253String. The comma comes before the line break, so with
        // fullStrings every line but the last ends in ",".
        for (int i = rdns.size() - 1; i >= 0; i--) {
            s
                .append(
                    ((RelativeDistinguishedName) rdns.elementAt(i))
                        .toFormattedString(fullStrings));
            if (i > 0) {
                s.append(",");
            }
            if (fullStrings) {
                s.append("\n");
            }
        }
        return s.toString();
    }

    /**
     * Returns string representation of the DistinguishedName.
     * 
     * @return A string representation.
     */
    public String toString() {
        return formatString(false);
    }
}
