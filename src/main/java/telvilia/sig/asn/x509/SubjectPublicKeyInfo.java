/*
 * Represents a SEQUENCE of an algorithm identifier followed by a bit string holding the public
 * key, both created and added in the constructor in that order. The getters return those same
 * component objects, so callers fill in the structure by setting values on them.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.BitString;
import telvilia.sig.asn.Sequence;

/**
 * Encapsulates an ASN.1
 * SubjectPublicKeyInfo ::= SEQUENCE{
 *      algorithm AlgorithmIdentifier,
 *      subjectPublicKey BIT STRING
 * }
 */
public class SubjectPublicKeyInfo extends Sequence
{
  private AlgorithmIdentifier2 algorithm = null;
  private BitString subjectPublicKey = null;

  public SubjectPublicKeyInfo()
  {
    algorithm = new AlgorithmIdentifier2("algorithm");
    addComponent(algorithm);
    subjectPublicKey = new BitString("subjectPublicKey");
    addComponent(subjectPublicKey);
  }
  
  public SubjectPublicKeyInfo(String identifier)
  {
    this();
    setIdentifier(identifier);
  }

  public AlgorithmIdentifier2 getAlgorithm()
  {
    return algorithm;
  }
  public BitString getSubjectPublicKey()
  {
    return subjectPublicKey;
  }
}
