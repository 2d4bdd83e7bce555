package telvilia.tsa.asn.common;

import java.util.Enumeration;
import java.util.Vector;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Set;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.RFC2253NameException;

/**
 * A relative distinguished name: a set of AttributeValueAssertion elements,
 * holding at most one element per attribute type.
 */
public class RelativeDistinguishedName implements Asn1Convertible {

    /**
     * Kept in insertion order. putAttribute keeps at most one entry per attribute type.
     */
    protected Vector attributeTypeAndValues;

    /**
     * Constructs a new empty RelativeDistinguishedName object.
     */
    public RelativeDistinguishedName() {
        this.attributeTypeAndValues = new Vector(3);
    }

    /**
     * Construates a RelativeDistinguishedName object with an initial 
     * AttributeTypeAndValue sequence de-serialized from the supplied ASN1 object
     * 
     * @param value Asn1Type
     * @throws CodingException
     */
    public RelativeDistinguishedName(Asn1Type value) throws CodingException {
        this();
        this.decode(value);
    }

    /**
     * @param name Asn1ObjectIdentifier
     * @param value Object
     */
    public RelativeDistinguishedName(Asn1ObjectIdentifier name, Object value) {
        this();
        this.putValue(name, value);
    }

    /**
     * Returns an ASN1 SET object containing the attributeTypeAndValue set.
     * 
     * @return Asn1Type
     */
    public Asn1Type toAsn1Object() {
        // Components are added in insertion order.
        Asn1Set val = new Asn1Set();
        Enumeration en = this.attributeTypeAndValues.elements();
        while (en.hasMoreElements()) {
            val.addComponent(((AttributeValueAssertion) en.nextElement())
                    .toAsn1Object());
        }
        return val;
    }

    /**
     * hashcode based on order of appearance
     */
    public int hashCode() {
        // Rotates the running value left by 7 bits and adds each element's hash, so order matters.
        // This matches equals, which compares by position.
        int result = attributeTypeAndValues.size();
        Enumeration en = this.attributeTypeAndValues.elements();
        while (en.hasMoreElements()) {
            result = (result << 7 | result >>> 25)
                    + ((AttributeValueAssertion) en.nextElement()).hashCode();
        }
        return result;
    }

    /**
     * Return RFC2253 string representation of a single RelativeDistinguishedName
     * element.
     * 
     * For a definition see RFC2253
     * 
     * @return String
     * @throws RFC2253NameException
     */
    public String toRfc2253String() throws RFC2253NameException {
        // Append the range of name components in RFC 2253 form
        StringBuffer returnedName = new StringBuffer();
        Enumeration en = this.attributeTypeAndValues.elements();
        // Elements are joined with "+", and an empty set yields "".
        if (en.hasMoreElements()) {
            returnedName.append(((AttributeValueAssertion) en.nextElement())
                .toRFC2253String());

            while (en.hasMoreElements()) {
                returnedName.append("+"
                    + ((AttributeValueAssertion) en.nextElement())
                        .toRFC2253String());
            }
            return (returnedName.toString());
        }
        return (returnedName.toString());
    }

    /**
     * Returns the first AttributeValueAssertion for the given Asn1ObjectIdentifier 
     * type from the Relative Distinguished Name
     * 
     * @param type Asn1ObjectIdentifier
     * @return AttributeValueAssertion
     */
    public AttributeValueAssertion getAttribute(Asn1ObjectIdentifier type) {
        Enumeration en = this.attributeTypeAndValues.elements();
        while (en.hasMoreElements()) {
            AttributeValueAssertion atav = (AttributeValueAssertion) en.nextElement();
            if (atav.getAttributeType().equals(type)) {
                return (atav);
            }
        }
        return (null);
    }

    /**
     * Returns the first AttributeValueAssertion Type and Value contained in this class.
     * 
     * @return AttributeValueAssertion
     */
    public AttributeValueAssertion getFirst() {
        // Throws ArrayIndexOutOfBoundsException when the set is empty.
        return ((AttributeValueAssertion) this.attributeTypeAndValues
                .elementAt(0));
    }

    public boolean equals(Object obj) {
        if ((this == obj))
            return true;

        if (!(obj instanceof RelativeDistinguishedName))
            return false;

        RelativeDistinguishedName temp = (RelativeDistinguishedName) obj;

        int num = this.attributeTypeAndValues.size();
        if (num != temp.attributeTypeAndValues.size()) {
            return false;
        }

        // Compares position by position, so the same assertions in a different order are unequal.
        for (int i = 0; i < num; i++) {
            if (!((AttributeValueAssertion) this.attributeTypeAndValues
                    .elementAt(i))
                .equals((AttributeValueAssertion) temp.attributeTypeAndValues
                    .elementAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns an Enumeration for iterating Objects of AttributeValueAssertion.
     * 
     * @return Enumeration
     */
    public Enumeration elements() {
        return (this.attributeTypeAndValues.elements());
    }

    // Impl: Asn1Convertible
    /**
     * Decode an Asn1Value into a Sequence of AttributeValueAssertion's
     */
    public void decode(Asn1Type value) throws CodingException {
        // Adds to the current contents without checking the tag. A type repeated in the input
        // collapses to one entry: the last value is kept, at the first one's position.
        int count = value.getComponentCount();
        for (int i = 0; i < count; i++) {
            AttributeValueAssertion atav = new AttributeValueAssertion(
                    value.getComponentAt(i));
            this.putAttribute(atav);
        }
    }

    /**
     * Adds an AttributeValueAssertion to the set. An existing element of the
     * same attribute type is replaced.
     * 
     * @param a AttributeValueAssertion
     */
    public void putAttribute(AttributeValueAssertion a) {
        Asn1ObjectIdentifier type = a.getAttributeType();
        int size = this.attributeTypeAndValues.size();
        for (int i = 0; i < size; i++) {
            if (((AttributeValueAssertion) this.attributeTypeAndValues.elementAt(i))
                .getAttributeType().equals(type)) {

                // Replacing in place keeps the original position, so hashCode and equals still see
                // the earlier order.
                this.attributeTypeAndValues.setElementAt(a, i);
                return;
            }
        }
        this.attributeTypeAndValues.addElement(a);
    }

    /**
     * Adds the specified AttributeType/AttributeVal pair to the RDN.
     * 
     * @param type ASN1ObjectIdentifier 
               object identifying the attribute type.
     * @param val Attribute value
     */
    public void putValue(Asn1ObjectIdentifier type, Object val) {
        this.putAttribute(new AttributeValueAssertion(type, val));
    }

    /**
     * @param compact boolean
     * @return String
     */
    public String toFormattedString(boolean compact) {
           // Each element is rendered with the same compact flag and joined with "+"; an empty set
           // yields "".
           StringBuffer returnedName = new StringBuffer();

            Enumeration en = this.attributeTypeAndValues.elements();
            if (en.hasMoreElements()) {
                returnedName.append(((AttributeValueAssertion) en.nextElement())
                    .toDisplayString(compact));

                while (en.hasMoreElements()) {
                    returnedName.append("+");
                    returnedName.append(((AttributeValueAssertion) en.nextElement())
                        .toDisplayString(compact));
                }
                return (returnedName.toString());
            }

            return (returnedName.toString());

    }

    public String toString() {
        return toFormattedString(false);
    }
}
