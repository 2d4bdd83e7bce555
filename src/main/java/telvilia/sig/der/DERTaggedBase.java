/*
 * Abstract base for tagged DER objects, holding a tag number, an explicit flag and an optional
 * inner object, with subclasses supplying encode. getDERObject converts the inner object on every
 * call and returns null when no object was given.
 */
package telvilia.sig.der;

import java.io.IOException;

abstract public class DERTaggedBase extends DERName
{
  int        tagNumber;
  boolean    tagged = false;
  boolean    explicit = true;

  DEREncodable2 taggedObject = null;

  public DERTaggedBase(
    int     tagNumber)
  {
    this.explicit = true;
    this.tagNumber = tagNumber;
    this.tagged = true;
  }
  
  public DERTaggedBase(
    boolean     explicit,
    int         tagNumber)
  {
    this.explicit = explicit;
    this.tagNumber = tagNumber;
    this.tagged = true;
  }
  
  /**
   * Unlike the constructors without an object, the constructors that take an object leave tagged
   * at false, so isTagged is true only for instances built without an inner object. The explicit
   * flag is true unless false is passed.
   */
  public DERTaggedBase(
    int        tagNumber,
    DEREncodable2 obj)
  {
    this.explicit = true;
    this.tagNumber = tagNumber;
    this.taggedObject = obj;
  }

  public DERTaggedBase(
    boolean     explicit,
    int         tagNumber,
    DEREncodable2 obj) 
  {
    this.explicit = explicit;
    this.tagNumber = tagNumber;
    this.taggedObject = obj;
  }

  /**
   * Return the tag number for this object.
   */
  public int getTagNumber()
  {
    return tagNumber;
  }

  public boolean isExplicit()
  {
    return explicit;
  }

  public boolean isTagged()
  {
    return tagged;
  }

  public DERName getDERObject()
  {
    if (taggedObject != null)
    {
      return taggedObject.toDERObject();
    }

    return null;
  }

  abstract void encode(
    DEROutputStream2 out)
    throws IOException;
}
