package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

import hu.telvilia.cryptosigno.api.OCSPEncodeException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Hex;

/**
 * Wrapper for the CertID of OCSP (RFC 2560): the hash of the issuer's name and key and the serial
 * number of the target certificate. Two CertID_ are equal when hash algorithm, both hashes and
 * the serial number are equal.
 */
public class CertID_ {

  /** Object identifier of SHA-1, the hash algorithm of OCSP CertIDs. */
  public static final String HASH_SHA1 = "1.3.14.3.2.26";

  CertID id;

  public CertID_(CertID id) {
    this.id = id;
  }

  /**
   * Builds the CertID of the certificate with the given serial number issued by issuerCert.
   * @param hashAlgorithm object identifier of the hash algorithm, e.g. {@link #HASH_SHA1}
   */
  public CertID_(String hashAlgorithm, X509Certificate issuerCert, BigInteger serialNumber) throws OCSPEncodeException {
    try {
      MessageDigest md = MessageDigest.getInstance(hashAlgorithm.equals(HASH_SHA1) ? "SHA-1" : hashAlgorithm);
      byte[] nameHash = md.digest(issuerCert.getSubjectX500Principal().getEncoded());
      SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
          (org.bouncycastle.asn1.ASN1Sequence) ASN1Object.fromByteArray(issuerCert.getPublicKey().getEncoded()));
      byte[] keyHash = md.digest(spki.getPublicKeyData().getBytes());
      AlgorithmIdentifier alg = new AlgorithmIdentifier(new DERObjectIdentifier(hashAlgorithm), new DERNull());
      this.id = new CertID(alg, new DEROctetString(nameHash), new DEROctetString(keyHash), new DERInteger(serialNumber));
    } catch (Exception e) {
      throw new OCSPEncodeException("Unable to create CertID", e);
    }
  }

  public CertID toASN1Object() {
    return id;
  }

  public String getHashAlgOID() {
    return id.getHashAlgorithm().getObjectId().getId();
  }

  public byte[] getIssuerNameHash() {
    return id.getIssuerNameHash().getOctets();
  }

  public byte[] getIssuerKeyHash() {
    return id.getIssuerKeyHash().getOctets();
  }

  public BigInteger getSerialNumber() {
    return id.getSerialNumber().getValue();
  }

  public boolean equals(Object o) {
    if (!(o instanceof CertID_))
      return false;
    CertID_ other = (CertID_) o;
    return getHashAlgOID().equals(other.getHashAlgOID())
        && Arrays.equals(getIssuerNameHash(), other.getIssuerNameHash())
        && Arrays.equals(getIssuerKeyHash(), other.getIssuerKeyHash())
        && getSerialNumber().equals(other.getSerialNumber());
  }

  public int hashCode() {
    return Arrays.hashCode(getIssuerKeyHash()) ^ getSerialNumber().hashCode();
  }

  public String toString() {
    return toString("");
  }

  /**
   * @param indent text put before every line
   */
  public String toString(String indent) {
    StringBuffer sb = new StringBuffer();
    sb.append(indent).append("  CertID:\r\n");
    sb.append(indent).append("    hashAlgorithm: ").append(getHashAlgOID()).append("\r\n");
    sb.append(indent).append("    issuerNameHash: ").append(new String(Hex.encode(getIssuerNameHash()))).append("\r\n");
    sb.append(indent).append("    issuerKeyHash: ").append(new String(Hex.encode(getIssuerKeyHash()))).append("\r\n");
    sb.append(indent).append("    serialNumber: ").append(getSerialNumber()).append("\r\n");
    return sb.toString();
  }
}
