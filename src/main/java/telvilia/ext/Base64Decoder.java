package telvilia.ext;

import java.io.IOException;

/**
 * Base64 decoding (RFC 2045 alphabet); line breaks and other white space are skipped.
 */
public class Base64Decoder
{
  /** The bytes that the Base64 text stands for.
   * @throws IOException if the text holds a character outside the alphabet or is cut short */
  public static byte[] decodeBuffer(String s) throws IOException
  {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (!Character.isWhitespace(c)) sb.append(c);
    }
    try
    {
      return java.util.Base64.getDecoder().decode(sb.toString());
    }
    catch (IllegalArgumentException e)
    {
      throw new IOException("Invalid Base64 data: " + e.getMessage(), e);
    }
  }
}
