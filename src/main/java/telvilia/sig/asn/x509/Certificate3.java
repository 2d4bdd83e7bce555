package telvilia.sig.asn.x509;

import telvilia.sig.asn.AsnObject;
import telvilia.sig.asn.BitString;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.Sequence;

/**
 * An ASN.1 representation of an X.509 v3 certificate.
 * Certificate ::= SEQUENCE {
 *   tbsCertificate          TBSCertificate,
 *   algorithmIdentifier AlgorithmIdentifier,
 *   signature BIT STRING
 * }
 *
 * @see Sequence
 * @see AlgorithmIdentifier2
 * @see BitString
 */
public class Certificate3 extends Sequence
{
  /**
   * This stays null until a TBS object is supplied. The no-argument and identifier-only
   * constructors leave it null.
   */
  private AsnObject tbsCertificate = null;
  private AlgorithmIdentifier2 algorithmIdentifier = null;
  private BitString signature = null;

  /**
   * Constructor. Add an empty tbsCertificate slot, the algorithm identifier and the signature.
   */
  public Certificate3()
  {
    // A null placeholder reserves index 0 so setTbsCertificate can replace it by position. The
    // algorithm and signature stay at indexes 1 and 2.
    tbsCertificate = null;
    addComponent(tbsCertificate);
    algorithmIdentifier = new AlgorithmIdentifier2("algorithmIdentifier");
    addComponent(algorithmIdentifier);
    signature = new BitString("signature");
    addComponent(signature);
  }

  /**
   * Constructor.
   * @param tbs the TBSCertificate that forms part of this Certificate.
   */
  public Certificate3(AsnObject tbs)
  {
    this();
    setTbsCertificate(tbs);
  }

  /**
   * Constructor.
   * @param cert the TBSCertificate that forms part of this Certificate.
   * @param identifier The instance's identifier.
   */
  public Certificate3(AsnObject cert, String identifier)
  {
    // this(cert) puts the TBS at index 0 before the identifier is set.
    this(cert);
    this.setIdentifier(identifier);
  }
  
  /**
   * Constructor.
   * @param identifier The instance's identifier.
   */
  public Certificate3(String identifier)
  {
    this();
    this.setIdentifier(identifier);
  }

  /**
   * Returns the AlgorithmIdentifier2 object used to create this object's signature.
   * @return AlgorithmIdentifier2.
   */
  public AlgorithmIdentifier2 getAlgorithmIdentifier()
  {
    return algorithmIdentifier;
  }
  /**
   * Get the signature value.
   * @return BitString.
   */
  public BitString getSignature()
  {
    return signature;
  }
  /**
   * Get the TBSCertificate that forms part of this Certificate.
   * @return AsnObject.
   */
  public AsnObject getTbsCertificate()
  {
    return tbsCertificate;
  }

  /**
   * Set the algorithm used by this Certificate.
   * @return Nothing.
   * @param algorithm identifies the algorithm used in signing this Certificate.
   * @param parameter Additional parameters to be used for signing.
   */
  public void setAlgorithm(ObjectIdentifier algorithm, AsnObject parameter)
  {
    // The AlgorithmIdentifier2 instance is kept and only its contents change, so a reference from
    // getAlgorithmIdentifier sees the new algorithm and parameters.
    algorithmIdentifier.getAlgorithm().copyOf(algorithm);
    algorithmIdentifier.getParameters().setActual(parameter);
  }

  //============ PROTECTED SETTER ============================
  /**
   * Set the TBSCertificate that forms part of this Certificate.
   * @return Nothing.
   * @param tbs The TBSCertificate to be inserted into this Certificate.
   */
  protected void setTbsCertificate(AsnObject tbs)
  {
    // The field and component 0 are updated together so that getTbsCertificate and the sequence's
    // first component are always the same object.
    tbsCertificate = tbs;
    setComponentAt(tbsCertificate,0);
  }
}
