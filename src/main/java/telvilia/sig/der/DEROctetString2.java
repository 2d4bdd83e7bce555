package telvilia.sig.der;

/**
 * DER OCTET STRING.
 */
public class DEROctetString2 extends DERName
{
  public DEROctetString2(byte[] octets)
  {
    super(0x04, octets);
  }

  public byte[] getOctets()
  {
    return contents;
  }
}
