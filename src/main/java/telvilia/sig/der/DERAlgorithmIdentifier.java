package telvilia.sig.der;

/**
 * SubjectPublicKeyInfo ::= SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING }
 */
public class DERAlgorithmIdentifier implements DEREncodable2
{
  private DEREncodable2 algorithm;
  private SignatureValue keyData;

  public static DERAlgorithmIdentifier getInstance(Object obj)
  {
    if (obj instanceof DERAlgorithmIdentifier)
    {
      return (DERAlgorithmIdentifier)obj;
    }
    if (obj instanceof DERInputStream)
    {
      return new DERAlgorithmIdentifier((DERInputStream)obj);
    }

    throw new IllegalArgumentException("Invalid SubjectPublicKeyInfo: " + obj);
  }

  public DERAlgorithmIdentifier(DERInputStream seq)
  {
    if (seq.size() != 2)
    {
      throw new IllegalArgumentException("Bad sequence size: " + seq.size());
    }
    algorithm = seq.getObjectAt(0);
    keyData = (SignatureValue)seq.getObjectAt(1);
  }

  /**
   * The algorithm identifier of the key (its OID and parameters).
   */
  public DEREncodable2 getAlgorithm()
  {
    return algorithm;
  }

  /**
   * The public key's bits.
   */
  public SignatureValue getPublicKeyData()
  {
    return keyData;
  }

  public DERName toDERObject()
  {
    DERSequence2 seq = new DERSequence2();
    seq.addObject(algorithm);
    seq.addObject(keyData);
    return seq;
  }
}
