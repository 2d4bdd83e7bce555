package telvilia.sig.der;

/**
 * DER BIT STRING, as it carries a signature or a public key: whole octets, no unused bits.
 */
public class SignatureValue extends DERName
{
  public SignatureValue(byte[] data)
  {
    this(data, 0);
  }

  public SignatureValue(byte[] data, int padBits)
  {
    super(0x03, withPadBits(data, padBits));
  }

  private static byte[] withPadBits(byte[] data, int padBits)
  {
    byte[] bytes = new byte[data.length + 1];
    bytes[0] = (byte)padBits;
    System.arraycopy(data, 0, bytes, 1, data.length);
    return bytes;
  }

  /**
   * From the content octets of a parsed BIT STRING (the first octet counts the unused bits).
   */
  static SignatureValue fromContents(byte[] contents)
  {
    if (contents.length == 0)
    {
      throw new IllegalArgumentException("BIT STRING without its unused-bits octet");
    }
    byte[] data = new byte[contents.length - 1];
    System.arraycopy(contents, 1, data, 0, data.length);
    return new SignatureValue(data, contents[0]);
  }

  /**
   * The bit string's octets, without the unused-bits octet.
   */
  public byte[] getBytes()
  {
    byte[] data = new byte[contents.length - 1];
    System.arraycopy(contents, 1, data, 0, data.length);
    return data;
  }

  public int getPadBits()
  {
    return contents[0];
  }
}
