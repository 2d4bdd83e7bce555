package telvilia.sig.asn.x509;

import telvilia.sig.asn.Sequence;

/**
  Encapsulates an X.509 Validity

Validity ::= SEQUENCE {
        notBefore      Time,
        notAfter       Time }

@see Sequence 
@see Time 
@see AsnObject
 *
 */
public class Validity extends Sequence
{
  /**
   * The order of the addComponent calls follows the Validity definition above: notBefore first,
   * then notAfter.
   */
  private Time notBefore = null;
  private Time notAfter = null;

  /**
   * Constructor. Assign fields and add components.
   */
  public Validity()
  {
    notBefore = new Time("notBefore");
    addComponent(notBefore);
    notAfter = new Time("notAfter");
    addComponent(notAfter);
  }
  
  public Validity(String identifier)
  {
    this();
    setIdentifier(identifier);
  }
  
  /**
   * Returns the notAfter field
   * @return Time
   */
  public Time getNotAfter()
  {
    // The getters return the same Time instances held as components, so callers set the dates in
    // place.
    return notAfter;
  }
  /**
   * Returns the notBefore field
   * @return Time
   */
  public Time getNotBefore()
  {
    return notBefore;
  }
}
