/*
 * A bit string of certificate-type flags. The constructor copies b[i] into bit i, so b[sslServer]
 * sets position 1, and position 4 has no named constant.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.BitString;

public class NetscapeCertType extends BitString
{
  public static final int sslClient = 0;
  public static final int sslServer = 1;
  public static final int smime = 2;
  public static final int objectSigning = 3;
  public static final int sslCA = 5;
  public static final int smimeCA = 6;
  public static final int objectSigningCA = 7;

  public NetscapeCertType(boolean[] b)
  {
    super("netscapeCertType");
    for(int i=0;i<b.length;i++)
    {
      setBit(i,b[i]); 
    }
  }
}
