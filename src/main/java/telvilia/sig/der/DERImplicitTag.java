/*
 * Wraps an object with a tag number and builds a tagged DER object only when asked. The explicit
 * flag defaults to false, so toDERObject produces implicit tagging unless setExplicit(true) was
 * called first.
 */
package telvilia.sig.der;

public class DERImplicitTag implements DEREncodable2
{
  DEREncodable2 taggedObject;
  int tagNumber;

  boolean explicit = false;
  
  public DERImplicitTag(
    DERName  taggedObject,
    int          tagNumber)
  {
    this.taggedObject = taggedObject;
    this.tagNumber = tagNumber;
  }
  
  public void setExplicit(
    boolean  explicit)
  {
    this.explicit = explicit;
  }

  /**
   * Create a DER object.
   */
  public DERName toDERObject()
  {
    if (explicit)
    {
      return new DERTaggedObject2(true, tagNumber, taggedObject);
    }
    else
    {
      return new DERTaggedObject2(false, tagNumber, taggedObject);
    }
  }
}
