package telvilia.sig.der;

/**
 * Anything that can be turned into a DER object and so be written by DEROutputStream2.
 */
public interface DEREncodable2
{
  public DERName toDERObject();
}
