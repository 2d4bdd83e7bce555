package telvilia.sig.asn.x509;

import telvilia.sig.asn.AsnInteger;

/**
 * ASN.1 INTEGER type for the X.509 version field.
 */
public class Version2 extends AsnInteger
{
  /**
   * Constructor.
   */
  public Version2()
  {
  }

  /**
   * Constructor.
   * @param identifier The object's identifier.
   */
  public Version2(String identifier)
  {
    // This class adds nothing to AsnInteger beyond the identifier set after default construction.
    this();
    this.setIdentifier(identifier);
  }
}
