package telvilia.sig.der;

import java.io.IOException;

/**
 * DER SEQUENCE.
 */
public class DERSequence2 extends DERInputStream
{
  public DERSequence2()
  {
  }

  public DERSequence2(DEREncodable2 obj)
  {
    addObject(obj);
  }

  public void addObject(DEREncodable2 obj)
  {
    super.addObject(obj);
  }

  void encode(DEROutputStream2 out) throws IOException
  {
    // 0x30 is the identifier octet of a constructed SEQUENCE.
    encodeElements(out, 0x30);
  }
}
