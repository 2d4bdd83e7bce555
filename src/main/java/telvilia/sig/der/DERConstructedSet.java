/*
 * Collects encodable objects in insertion order and writes them as a single constructed SET.
 */
package telvilia.sig.der;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class DERConstructedSet extends DERName
{
  private Vector objects = new Vector();

  public void addObject(
    DEREncodable2  object)
  {
    objects.addElement(object);
  }

  public Enumeration getElements()
  {
    return objects.elements();
  }

  public DEREncodable2 getObjectAt(
    int  index)
  {
    return (DEREncodable2)objects.elementAt(index);
  }

  /**
   * return the size of the set
   */
  public int size()
  {
    return objects.size();
  }

  /**
   * Every element is first written to a separate in-memory stream, because the outer tag and
   * length can only be written once the total content length is known. 0x31 is the constructed SET
   * tag, and the elements keep their insertion order with no sorting of their encodings.
   */
  void encode(
    DEROutputStream2  out) 
    throws IOException
  {
    ByteArrayOutputStream  bOut = new ByteArrayOutputStream();
    DEROutputStream2     dOut = new DEROutputStream2(bOut);
    Enumeration     e = getElements();

    while (e.hasMoreElements())
    {
      dOut.writeObject(e.nextElement());
    }

    dOut.close();
    out.writeEncoded(0x31, bOut.toByteArray());
  }
}
