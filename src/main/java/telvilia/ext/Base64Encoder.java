package telvilia.ext;

/**
 * Base64 encoding (RFC 2045 alphabet, with padding).
 */
public class Base64Encoder
{
  /** Characters per line of encodeBuffer */
  public static final int LINE_LENGTH = 76;

  /** The data as one line of Base64. */
  public static String encode(byte[] data)
  {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  /** The data as Base64 in lines of at most 76 characters, each ended by a line feed. */
  public static String encodeBuffer(byte[] data)
  {
    String s = encode(data);
    StringBuffer sb = new StringBuffer(s.length() + s.length() / LINE_LENGTH + 1);
    for (int i = 0; i < s.length(); i += LINE_LENGTH)
    {
      sb.append(s, i, Math.min(s.length(), i + LINE_LENGTH)).append('\n');
    }
    return sb.toString();
  }
}
