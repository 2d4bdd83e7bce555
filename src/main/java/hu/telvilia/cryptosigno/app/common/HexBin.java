package hu.telvilia.cryptosigno.app.common;

/**
 * Hexadecimal text of binary data.
 */
public class HexBin
{
  private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Two upper case hex digits per byte, no separators: {0x0a, (byte)0xff} gives "0AFF".
   * A null array gives null.
   */
  public static String Encode(byte[] data)
  {
    if (data == null) return null;
    char[] out = new char[data.length * 2];
    for (int i = 0; i < data.length; i++) {
      out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
      out[2 * i + 1] = DIGITS[data[i] & 0x0f];
    }
    return new String(out);
  }
}
