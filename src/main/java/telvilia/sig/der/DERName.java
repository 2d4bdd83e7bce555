package telvilia.sig.der;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Base of every DER object. A plain DERName holds one primitive value: its identifier octet and
 * its content octets. Constructed and tagged objects override encode.
 */
public class DERName implements DEREncodable2
{
  int tag;
  byte[] contents;

  protected DERName()
  {
  }

  /**
   * A primitive object with the given identifier octet (for example 0x13 for PrintableString)
   * and content octets.
   */
  public DERName(int tag, byte[] contents)
  {
    this.tag = tag;
    this.contents = contents;
  }

  public int getTag()
  {
    return tag;
  }

  public byte[] getContents()
  {
    return contents;
  }

  public DERName toDERObject()
  {
    return this;
  }

  void encode(DEROutputStream2 out) throws IOException
  {
    out.writeEncoded(tag, contents);
  }

  /**
   * The DER bytes of this object.
   */
  public byte[] getEncoded() throws IOException
  {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    DEROutputStream2 dOut = new DEROutputStream2(bOut);
    dOut.writeObject(this);
    dOut.close();
    return bOut.toByteArray();
  }

  /**
   * Two objects are equal when their DER encodings are.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof DEREncodable2))
    {
      return false;
    }
    try
    {
      return Arrays.equals(getEncoded(), ((DEREncodable2)o).toDERObject().getEncoded());
    }
    catch (IOException e)
    {
      return false;
    }
  }

  public int hashCode()
  {
    try
    {
      return Arrays.hashCode(getEncoded());
    }
    catch (IOException e)
    {
      return 0;
    }
  }
}
