package telvilia.sig.der;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.StringTokenizer;

/**
 * DER OBJECT IDENTIFIER, given as dotted text such as "1.2.840.113549.1.1.5".
 */
public class DERTag extends DERName
{
  private String identifier;

  public DERTag(String identifier)
  {
    super(0x06, toBytes(identifier));
    this.identifier = identifier;
  }

  /**
   * From the content octets of a parsed OBJECT IDENTIFIER.
   */
  public DERTag(byte[] bytes)
  {
    super(0x06, bytes);
    this.identifier = toText(bytes);
  }

  public String getId()
  {
    return identifier;
  }

  public String toString()
  {
    return identifier;
  }

  private static byte[] toBytes(String identifier)
  {
    StringTokenizer tok = new StringTokenizer(identifier, ".");
    if (tok.countTokens() < 2)
    {
      throw new IllegalArgumentException("invalid object identifier: " + identifier);
    }
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    try
    {
      int first = Integer.parseInt(tok.nextToken());
      BigInteger second = new BigInteger(tok.nextToken());
      writeArc(bOut, second.add(BigInteger.valueOf(first * 40L)));
      while (tok.hasMoreTokens())
      {
        writeArc(bOut, new BigInteger(tok.nextToken()));
      }
    }
    catch (NumberFormatException e)
    {
      throw new IllegalArgumentException("invalid object identifier: " + identifier);
    }
    return bOut.toByteArray();
  }

  private static void writeArc(ByteArrayOutputStream bOut, BigInteger arc)
  {
    // base 128, most significant group first, every group but the last with the top bit set
    int groups = Math.max(1, (arc.bitLength() + 6) / 7);
    for (int i = groups - 1; i >= 0; i--)
    {
      int b = arc.shiftRight(i * 7).intValue() & 0x7f;
      bOut.write(i != 0 ? (b | 0x80) : b);
    }
  }

  private static String toText(byte[] bytes)
  {
    StringBuffer sb = new StringBuffer();
    BigInteger value = BigInteger.ZERO;
    boolean first = true;
    for (int i = 0; i != bytes.length; i++)
    {
      value = value.shiftLeft(7).or(BigInteger.valueOf(bytes[i] & 0x7f));
      if ((bytes[i] & 0x80) == 0)
      {
        if (first)
        {
          int top = value.compareTo(BigInteger.valueOf(80)) < 0 ? value.intValue() / 40 : 2;
          sb.append(top).append('.').append(value.subtract(BigInteger.valueOf(top * 40L)));
          first = false;
        }
        else
        {
          sb.append('.').append(value);
        }
        value = BigInteger.ZERO;
      }
    }
    return sb.toString();
  }
}
