package telvilia.sig.der;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An ordered collection of DER objects: the base of SEQUENCE (DERSequence2). Parsed structures
 * are read from it by position.
 */
public abstract class DERInputStream extends DERName
{
  private Vector seq = new Vector();

  public Enumeration getObjects()
  {
    return seq.elements();
  }

  public DEREncodable2 getObjectAt(int index)
  {
    return (DEREncodable2)seq.elementAt(index);
  }

  public int size()
  {
    return seq.size();
  }

  protected void addObject(DEREncodable2 obj)
  {
    seq.addElement(obj);
  }

  /**
   * Encodes the elements in order under the given identifier octet.
   */
  void encodeElements(DEROutputStream2 out, int tag) throws IOException
  {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    DEROutputStream2 dOut = new DEROutputStream2(bOut);
    Enumeration e = getObjects();

    while (e.hasMoreElements())
    {
      dOut.writeObject(e.nextElement());
    }

    dOut.close();
    out.writeEncoded(tag, bOut.toByteArray());
  }
}
