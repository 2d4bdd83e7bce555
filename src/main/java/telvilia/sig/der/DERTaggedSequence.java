package telvilia.sig.der;

/**
 * GeneralNames: a SEQUENCE of tagged names ([1] rfc822Name, [2] dNSName, [4] directoryName,
 * [6] uniformResourceIdentifier, [7] iPAddress, ...).
 */
public class DERTaggedSequence implements DEREncodable2
{
  private DERSequence2 names;

  public DERTaggedSequence(DERSequence2 names)
  {
    this.names = names;
  }

  public DERName toDERObject()
  {
    return names;
  }
}
