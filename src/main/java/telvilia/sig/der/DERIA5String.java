package telvilia.sig.der;

import java.nio.charset.StandardCharsets;

/**
 * DER IA5String.
 */
public class DERIA5String extends DERName
{
  public DERIA5String(String string)
  {
    super(0x16, string.getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * From the content octets of a parsed IA5String.
   */
  public DERIA5String(byte[] bytes)
  {
    super(0x16, bytes);
  }

  public String getString()
  {
    return new String(contents, StandardCharsets.US_ASCII);
  }

  public String toString()
  {
    return getString();
  }
}
