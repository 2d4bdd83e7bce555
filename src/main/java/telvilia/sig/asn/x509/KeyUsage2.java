/*
 * A named bit string whose constants give bit positions 0 to 8. The constructor sets bit i from
 * b[i], so an array of length n touches only bits 0 to n-1; for example, {true,false,true} sets
 * bits 0 and 2 and clears bit 1.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.BitString;

public class KeyUsage2 extends BitString
{
  public static final int digitalSignature = 0;
  public static final int nonRepudiation = 1;
  public static final int keyEncipherment = 2;
  public static final int dataEncipherment = 3;
  public static final int keyAgreement = 4;
  public static final int keyCertSign = 5;
  public static final int cRLSign = 6;
  public static final int encipherOnly = 7;
  public static final int decipherOnly = 8;

  public KeyUsage2(boolean[] b)
  {
    super("KeyUsage");
    for(int i=0;i<b.length;i++)
    {
      setBit(i,b[i]); 
    }
  }
}
