package telvilia.sig.der;

import java.math.BigInteger;

/**
 * DER INTEGER.
 */
public class IntegerObject extends DERName
{
  public IntegerObject(int value)
  {
    this(BigInteger.valueOf(value));
  }

  public IntegerObject(BigInteger value)
  {
    super(0x02, value.toByteArray());
  }

  /**
   * From the content octets of a parsed INTEGER.
   */
  public IntegerObject(byte[] bytes)
  {
    super(0x02, bytes);
  }

  public BigInteger getValue()
  {
    return new BigInteger(contents);
  }
}
