package telvilia.tsa.asn.common;

import java.util.Enumeration;
import java.util.Vector;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;

/**
 * A collection of TaggedName elements, encoded as a SEQUENCE.
 */
public class GeneralNames implements Asn1Convertible {

    /**
     * Insertion order is kept and duplicates are allowed.
     */
    private Vector names = new Vector();

    /**
     * Constructs a new empty GeneralNames object.
     */
    public GeneralNames() {
    }

    /**
     * Construates a GeneralNames object with a single name element
     * @param name    tagged name.
     */
    public GeneralNames(TaggedName name) {
        // store
        names.addElement(name);
    }

    /**
     * Decodes a ASN.1 SEQUENCE representation containing multiple names
     * @param value Asn1Type
     * @exception CodingException            If decode fails.
     */
    public GeneralNames(Asn1Type value) throws CodingException {
        this.decode(value);
    }

    /**
     * Returns an ASN1 object representation (GeneralNames value)
     * @return Asn1Type
     */
    public Asn1Type toAsn1Object() throws CodingException {
        SequenceType val = new SequenceType();

        int ub = names.size();
        for (int i = 0; i < ub; ++i) {
            val.addComponent(((TaggedName) names.elementAt(i)).getAsn1Object());
        }
        return (val);
    }

    /**
     * Clears the contents
     */
    public void clear() {
        names.removeAllElements();
    }

    /**
     * Returns the sum of the hashcodes of the contained names
     * @return int
     */
    public int hashCode() {
        // The sum ignores order, yet still agrees with the order-sensitive equals, because equal
        // collections hold equal elements.
        int h = 0;
        for (Enumeration e = names.elements(); e.hasMoreElements();) {
            h += e.nextElement().hashCode();
        }
        return (h);
    }

    /**
     * Returns an Enumeration.
     * @return Enumeration
     */
    public Enumeration elements() {
        return names.elements();
    }

    /**
     * Compares for equality.
     * @param obj Object
     * @return boolean
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof GeneralNames)) {
            return false;
        }

        GeneralNames gn = (GeneralNames) obj;

        if (this.names.size() != gn.names.size()) {
            return false;
        }

        // The sizes already match, so b never runs out before a.
        for (Enumeration a = names.elements(), b = gn.names.elements(); a.
             hasMoreElements();) {
            if (!a.nextElement().equals(b.nextElement())) {
                return (false);
            }
        }
        return true;
    }

    // Impl: Asn1Convertible
    /**
     * Decodes a single tagged name or a sequence of names.
     * @param value Asn1Type
     * @throws CodingException
     */
    public void decode(Asn1Type value) throws CodingException {

        TaggedName temp = null;

        // A lone context-specific value is taken as one name; anything else is read as a sequence
        // of names. Either way, names are appended to the current contents rather than replacing
        // them.
        if (value.matchesTag(Asn1Tag.CONTEXT_SPECIFIC)) {
            temp = new TaggedName(value);
            names.addElement(temp);
        } else {
            for (int i = 0; i < value.getComponentCount(); i++) {
                temp = new TaggedName(value.getComponentAt(i));
                names.addElement(temp);
            }
        }
    }

    /**
     * Adds a TaggedName to a GeneralNames
     * @param name
     */
    public void addName(TaggedName name) {
        names.addElement(name);
    }

    /**
     * Returns a string representation.
     * @return String
     */
    public String toString() {
        StringBuffer output = new StringBuffer();

        // Both branches end in "\n", so the final trim always has a character to remove; an empty
        // collection prints "empty".
        if (names.isEmpty()) {
            output.append("empty\n");
        } else {
            int ub = names.size();
            for (int i = 0; i < ub; ++i) {
                output.append(names.elementAt(i) + "\n");
            }
        }
        // cut off trailing \n
        output.setLength(output.length() - 1);
        return (output.toString());
    }
}
