package telvilia.sig.der;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * AuthorityKeyIdentifier ::= SEQUENCE {
 *   keyIdentifier             [0] IMPLICIT KeyIdentifier OPTIONAL,
 *   authorityCertIssuer       [1] IMPLICIT GeneralNames OPTIONAL,
 *   authorityCertSerialNumber [2] IMPLICIT CertificateSerialNumber OPTIONAL }
 * The key identifier is the SHA-1 hash of the issuer's public key bits.
 */
public class DERAuthorityKeyIdentifier implements DEREncodable2
{
  private DEROctetString2 keyIdentifier;
  private DERTaggedSequence certIssuer;
  private IntegerObject certSerialNumber;

  public DERAuthorityKeyIdentifier(DERAlgorithmIdentifier issuerKey, DERTaggedSequence certIssuer,
                                   BigInteger certSerialNumber)
  {
    if (issuerKey != null)
    {
      try
      {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        keyIdentifier = new DEROctetString2(sha1.digest(issuerKey.getPublicKeyData().getBytes()));
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new IllegalStateException("SHA-1 not available: " + e);
      }
    }
    this.certIssuer = certIssuer;
    if (certSerialNumber != null)
    {
      this.certSerialNumber = new IntegerObject(certSerialNumber);
    }
  }

  public byte[] getKeyIdentifier()
  {
    return keyIdentifier == null ? null : keyIdentifier.getOctets();
  }

  public DERName toDERObject()
  {
    DERSequence2 seq = new DERSequence2();
    if (keyIdentifier != null)
    {
      seq.addObject(new DERTaggedObject2(false, 0, keyIdentifier));
    }
    if (certIssuer != null)
    {
      seq.addObject(new DERTaggedObject2(false, 1, certIssuer));
    }
    if (certSerialNumber != null)
    {
      seq.addObject(new DERTaggedObject2(false, 2, certSerialNumber));
    }
    return seq;
  }
}
