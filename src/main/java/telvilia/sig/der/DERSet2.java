package telvilia.sig.der;

public class DERSet2 extends DERConstructedSet 
{

  /**
   * This constructor is package-private. Outside code builds a set through the single-object
   * constructor.
   */
  DERSet2()
  {
    super();
  }

  /**
   * create a set containing the given object
   */
  public DERSet2(
    DEREncodable2    object)
  {
    addObject(object);
  }

  /**
   * get the first object of the set
   */
  public DERName getFirst()
  {
    // This throws ArrayIndexOutOfBoundsException on an empty set, and ClassCastException if the
    // first element isn't a DERName.
    return (DERName)getObjectAt(0);
  }
}
