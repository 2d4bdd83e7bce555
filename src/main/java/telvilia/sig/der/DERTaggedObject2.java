package telvilia.sig.der;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A context-specific tagged object [n]. Explicit tagging wraps the object's encoding; implicit
 * tagging replaces its identifier octet. Without an object it is written as an empty [n].
 */
public class DERTaggedObject2 extends DERTaggedBase
{
  public DERTaggedObject2(int tagNumber)
  {
    super(tagNumber);
  }

  public DERTaggedObject2(boolean explicit, int tagNumber)
  {
    super(explicit, tagNumber);
  }

  public DERTaggedObject2(int tagNumber, DEREncodable2 obj)
  {
    super(tagNumber, obj);
  }

  public DERTaggedObject2(boolean explicit, int tagNumber, DEREncodable2 obj)
  {
    super(explicit, tagNumber, obj);
  }

  void encode(DEROutputStream2 out) throws IOException
  {
    if (taggedObject == null)
    {
      out.writeEncoded(0xA0 | tagNumber, new byte[0]);
      return;
    }

    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    DEROutputStream2 dOut = new DEROutputStream2(bOut);
    dOut.writeObject(taggedObject);
    dOut.close();
    byte[] bytes = bOut.toByteArray();

    if (explicit)
    {
      out.writeEncoded(0xA0 | tagNumber, bytes);
    }
    else
    {
      // The tag takes the place of the object's own identifier octet; a constructed object
      // stays constructed.
      bytes[0] = (byte)(((bytes[0] & 0x20) != 0 ? 0xA0 : 0x80) | tagNumber);
      out.write(bytes);
    }
  }
}
