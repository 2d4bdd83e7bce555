package telvilia.sig.asn.x509;

import java.io.Serializable;

import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.SequenceOf;
import telvilia.sig.asn.x500.X500NameAttributes;

/**
 Encapsulates an X.509 identifier

RDNSequence ::= SEQUENCE OF
    RelativeDistinguishedName
 
@see SequenceOf
@see RelativeDistinguishedName
@see AsnObject
 *
 */
public class RDNSequence extends SequenceOf implements Serializable
{
  /**
   * Class objects are cached here after loadClass looks them up by name. Each one is loaded on
   * first use only.
   */
  static Class relativeDistinguishedNameClass;
  static Class attributeTypeAndValueClass;

  /**
   * Constructor. Set component type to RelativeDistinguishedName
   */
  public RDNSequence()
  {
    // Every component of this SEQUENCE OF is expected to be a RelativeDistinguishedName. getRDN
    // and the lookups below cast to it.
    setComponentClass(relativeDistinguishedNameClass==null?(relativeDistinguishedNameClass=loadClass("telvilia.sig.asn.x509.RelativeDistinguishedName")):relativeDistinguishedNameClass);
  }

  /**
   * Constructor. Set component type to RelativeDistinguishedName
   * @param identifier The instance's identifier.
   */
  public RDNSequence(String identifier)
  {
    this();
    this.setIdentifier(identifier);
  }

  /**
   * Add an entry to the identifier. This method is a convenience for adding an
   * X.500 identifier. A component is added whose id and value match the arguments.
   * @param id The id of the component to be added.
   * @param value The value of the component to be added.
   */
  public void addEntry(String id, String value)
  {
    // Each entry becomes its own RDN holding a single AttributeTypeAndValue. An id of "cn" gives
    // the identifiers "cnRDN" and "cnTypeAndValue".
    RelativeDistinguishedName rdn = new RelativeDistinguishedName(id+"RDN");
    AttributeTypeAndValue atav = new AttributeTypeAndValue(id+"TypeAndValue");
    // The attribute type is copied from X500NameAttributes.oidFor(id), so id is expected to be a
    // name that table maps.
    atav.getType().copyOf(X500NameAttributes.oidFor(id));
    // The value is always stored as a PrintableString. The choice is switched to that alternative
    // before its text is set.
    atav.getValue2().setActual(atav.getValue2().getPrintableString());
    atav.getValue2().getPrintableString().setValue(value);
    rdn.addComponent(atav, attributeTypeAndValueClass==null?(attributeTypeAndValueClass=loadClass("telvilia.sig.asn.x509.AttributeTypeAndValue")):attributeTypeAndValueClass);
    addComponent(rdn,relativeDistinguishedNameClass==null?(relativeDistinguishedNameClass=loadClass("telvilia.sig.asn.x509.RelativeDistinguishedName")):relativeDistinguishedNameClass);
  }

  /**
  Find the component that matches the id argument and return the value
  of that component. Returns null if not found.
  @param id The id of the component whose value is to be retrieved.
  */
  public String getValueByOid(ObjectIdentifier id)
  {
    // RDNs are searched in order and the first non-null value is returned, so an earlier RDN wins
    // over a later one of the same type.
    for(int i=0; i < getComponentCount(); i++)
    {
      RelativeDistinguishedName rdn = getRDN(i);
      String s = rdn.findValue(id);
      if(s!=null) return s;
    }
    return null;
  }

  /**
   * Find the component that matches the id argument and return the value
   * of that component. If such a component found return its value, else
   * return null.
   * @param s The id of the component whose value is to be retrieved.
   * @return The component's value.
   */
  public String getValueByName(String s)
  {
    for(int i=0; i<getComponentCount(); i++)
    {
      // Unlike getValueByOid, this checks only the first AttributeTypeAndValue of each RDN. The
      // cast below assumes the chosen alternative holds a String.
      RelativeDistinguishedName rdn = (RelativeDistinguishedName)getComponentAt(i);
      AttributeTypeAndValue atav = (AttributeTypeAndValue)(rdn.getComponentAt(0));
      ObjectIdentifier id = X500NameAttributes.oidFor(s);
      if(atav.getType().equals(id))
      {
        return (String)(atav.getValue2().getActual().getValue());
      }
    }
    return null;
  }

  /**
   * Return the i'th element 
   * @param i The ith element to be retrieved
   * @return RelativeDistinguishedName
   * @exception ClassCastException if component of the given component is not RDN
   */
  public RelativeDistinguishedName getRDN(int i)
  {
    return (RelativeDistinguishedName)getComponentAt(i);
  }
  
  /**
   * Returns a string representation of the object.
   * @return java.lang.String
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    // Components are printed last to first, with ", " before every one but the first printed.
    // Three RDNs A, B, C print as "C, B, A".
    for(int i=getComponentCount()-1;i>=0;i--)
    {
      if(i<getComponentCount()-1)  sb.append(", ");
      sb.append(getComponentAt(i).toString());
    }
    return sb.toString();
  }
  
  static Class loadClass(String classname)
  {
    try
    {
      return Class.forName(classname);
    }
    catch(ClassNotFoundException cnfe)
    {
      // A missing class is rethrown as an Error, so callers need no checked-exception handling.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
