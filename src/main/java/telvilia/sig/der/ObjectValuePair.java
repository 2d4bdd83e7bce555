/*
 * Pairs a DER tag with an optional encodable value and converts the pair to a DER sequence. The
 * explicit flag records whether a value was supplied and decides whether toDERObject writes a
 * second element after the tag.
 */
package telvilia.sig.der;

import java.io.ByteArrayOutputStream;

/**
* This class is for pairs of the form (object, encodable).
*/
public class ObjectValuePair implements DEREncodable2
{
  private DERTag tag;
  private DEREncodable2 value;
  private boolean explicit = false;

  /**
   * return an ObjectValuePair from the given object.
   *
   * @param    obj  the object we want converted.
   * @exception
   *            IllegalArgumentException if the object cannot be converted.
   */
  public static ObjectValuePair getInstance(
    Object obj)
  {
    // Returns an existing pair unchanged and builds a new one from a decoded input. Any other
    // argument, including null, for which instanceof is false, fails with
    // IllegalArgumentException.
    if (obj instanceof ObjectValuePair)
    {
      return (ObjectValuePair)obj;
    }
    if (obj instanceof DERInputStream)
    {
      return new ObjectValuePair((DERInputStream)obj);
    }

    throw new IllegalArgumentException("Invalid object type: " + obj);
  }

  public ObjectValuePair(DERTag tag)
  {
    this.tag = tag;
  }

  public ObjectValuePair(DERTag tag, DEREncodable2 value)
  {
    this.explicit = true;
    this.tag = tag;
    this.value = value;
  }

  public ObjectValuePair(DERInputStream dIn)
  {
    tag = (DERTag)dIn.getObjectAt(0);
    // Only an input of exactly two elements supplies a value; one element, or three or more, gives
    // a pair with no value. Element 0 must be a DERTag, or the cast fails.
    if (dIn.size() == 2)
    {
      this.explicit = true;
      value = dIn.getObjectAt(1);
    }
    else
    {
      value = null;
    }
  }

  public DERTag getTag()
  {
    return tag;
  }

  public DEREncodable2 getValue()
  {
    return value;
  }

  public DERName toDERObject()
  {
    DERSequence2 s = new DERSequence2();

    s.addObject(tag);
    // The two-argument constructor sets explicit even when its value is null, and the value is
    // then added just as it is.
    if (explicit)
    {
      s.addObject(value);
    }

    return s;
  }

  public boolean equals(Object o)
  {
    if (o == null || !(o instanceof ObjectValuePair))
    {
      return false;
    }

    ObjectValuePair other = (ObjectValuePair)o;
    
    if (!getTag().equals(other.getTag()))
    {
      return false;
    }

    // Two null values count as equal, while exactly one null value makes the pairs unequal.
    if (getValue() == null && other.getValue() == null)
    {
      return true;
    }

    if (getValue() == null || other.getValue() == null)
    {
      return false;
    }

    // Non-null values are compared by their DER encodings byte by byte, so two distinct objects
    // with the same encoding are equal. Any exception while encoding makes the result false.
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    ByteArrayOutputStream bOther = new ByteArrayOutputStream();

    DEROutputStream2 dOut = new DEROutputStream2(bOut);
    DEROutputStream2 dOther = new DEROutputStream2(bOther);

    try
    {
      dOut.writeObject(getValue());
      dOther.writeObject(other.getValue());
     
      byte[] a1 = bOut.toByteArray();
      byte[] a2 = bOther.toByteArray();

      if (a1.length != a2.length)
      {
        return false;
      }

      for (int i = 0; i != a1.length; i++)
      {
        if (a1[i] != a2[i])
        {
          return false;
        }
      }
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }
}
