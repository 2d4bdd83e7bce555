package telvilia.sig.der;

/**
 * A tagged object as DERInputStream2 reads it back, or as a structure builds it: possibly empty
 * (a bare [n] with no contents).
 */
public class TaggedObject extends DERTaggedObject2
{
  /**
   * An empty [n].
   */
  public TaggedObject(boolean explicit, int tagNumber)
  {
    super(explicit, tagNumber);
  }

  public TaggedObject(boolean explicit, int tagNumber, DEREncodable2 obj)
  {
    super(explicit, tagNumber, obj);
  }

  public boolean isEmpty()
  {
    return isTagged();
  }

  /**
   * The tagged object, or null when the tag is empty.
   */
  public DERName getObject()
  {
    return getDERObject();
  }
}
