package telvilia.sig.asn.x509;

/**
 *  Class for storing X.509 named fields. For example name, commonName, organizationName
 *  in a distinguished identifier.
 *
 */
public class TaggedName extends DirectoryString
{
  /**
   * Constructor.
   */
  public TaggedName()
  {
  }

  /**
   * Constructor.
   * @param identifier The instance's identifier.
   */
  public TaggedName(String identifier)
  {
    // This behaves as a DirectoryString; only the identifier set here differs.
    this();
    this.setIdentifier(identifier);
  }
}
