package telvilia.sig.asn;

import java.util.Vector;

/**
 * Abstract base class for ASN constructed types, e.g. SET, SEQUENCE.
 */
public abstract class AbstractConstructedObject extends AbstractAsnObject {
    /**
     * A vector of AsnObjects representing each component of the constructed
     * type.
     */
    protected Vector components = null;

    /**
     * Add an ASN object to this object's contents.
     * 
     * @param c
     *            AsnObject to add.
     */
    public void addComponent(AsnObject c) {
        // components stays null until the first add. hasComponents depends on that null.
        if (components == null) {
            components = new Vector();
        }
        components.addElement(c);
    }

    /**
     * Remove all components.
     */
    public void clearComponents() {
        // Sets the list to null rather than emptying it, so hasComponents turns false. String
        // types then fall back to their primitive contents.
        components = null;
    }

    /**
     * Get specified component.
     * 
     * @param index
     *            index of component to return
     * @return specified component
     */
    public AsnObject getComponentAt(int index) {
        // Needs at least one addComponent since the last clear, and index must be below
        // getComponentCount.
        return (AsnObject) components.elementAt(index);
    }

    /**
     * Return number of components in this object.
     * 
     * @return number of components, or zero if no components have been added to
     *         this object.
     */
    public int getComponentCount() {
        return hasComponents() ? components.size() : 0;
    }

    /**
     * Check if this object should use components as its contents.
     * 
     * @return true if this object should use components as its contents.
     */
    public boolean hasComponents() {
        return (components != null);
    }

    /**
     * Get the index of the specified component.
     * 
     * @return returns the first index of c if it occurs as a component.
     *         Returns -1 otherwise.
     */
    public int indexOf(AsnObject c) {
        for (int i = 0; i < getComponentCount(); i++) {
            // Matches by identity, not by equals.
            if (c == getComponentAt(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Set the specified component to point to a given object, replacing the
     * previous value.
     * 
     * @param c
     *            AsnObject to locate at given index.
     * @param index
     *            index at which to place object.
     */
    public void setComponentAt(AsnObject c, int index) {
        // The index must already exist. This replaces an element and never appends.
        components.setElementAt(c, index);
    }
}
