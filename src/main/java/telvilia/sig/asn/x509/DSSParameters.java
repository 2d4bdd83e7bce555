/*
 * Models a SEQUENCE of three integers named p, q and g, added as components in that order. The
 * getters return the component objects created in the constructor, the same references that were
 * passed to addComponent.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.AsnInteger;
import telvilia.sig.asn.Sequence;

/**
 * DSSParameters ::= SEQUENCE {
 *     p AsnInteger,
 *      q AsnInteger,
 *      g AsnInteger
 * }
 */
public class DSSParameters extends Sequence
{
  private AsnInteger prime = null;
  private AsnInteger subprime = null;
  private AsnInteger generator = null;

  public DSSParameters()
  {
    prime = new AsnInteger("p");
    addComponent(prime);
    
    subprime = new AsnInteger("q");
    addComponent(subprime);
    
    generator = new AsnInteger("g");
    addComponent(generator);
  }
  
  public DSSParameters(String identifier)
  {
    this();
    setIdentifier(identifier);
  }
  
  public AsnInteger getGenerator()
  {
    return generator;
  }
  
  public AsnInteger getPrime()
  {
    return prime;
  }
  
  public AsnInteger getSubprime()
  {
    return subprime;
  }
  
}
