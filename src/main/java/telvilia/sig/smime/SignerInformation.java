package telvilia.sig.smime;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Objects;

/**
 * Store information pertaining to any Signers of the Content
 *
 */
public class SignerInformation {

  //  the signer's certificate
  private X509Certificate certificate = null;
  // the Capabilities 
  private Capabilities capabilities = null;
  // digest algorithm
  private String digestAlgorithm = null;
  // encryption algorithm
  private String encryptionAlgorithm = null;
  // signing time
  private Date signingTime = null;

  /**
   * Constructs a new SignerInformation object
   */
  public SignerInformation(
    X509Certificate cert,
    Capabilities caps,
    String digestOID,
    String encryptionOID,
    Date signingTime) {
    // copy over all the parameters
    this.certificate = cert;
    this.capabilities = caps;
    this.digestAlgorithm = digestOID;
    this.encryptionAlgorithm = encryptionOID;
    this.signingTime = signingTime;
  } /* init() */

  /**
   * Two SignerInformations are equal when all their fields are equal
   */
  public boolean equals(Object foreignObject) {
    // check this is a SignerInformation
    if (foreignObject instanceof SignerInformation) {
      // foreignObject is really a SignerInformation
      SignerInformation sig = (SignerInformation) foreignObject;
      return Objects.equals(sig.getSigningTime(), getSigningTime())
        && Objects.equals(sig.getEncryptionAlgorithm(), getEncryptionAlgorithm())
        && Objects.equals(sig.getDigestAlgorithm(), getDigestAlgorithm())
        && Objects.equals(sig.getCapabilities(), getCapabilities())
        && Objects.equals(sig.getCertificate(), getCertificate());
    } else {
      // this is not a SignerInformation so can't be equal
      return false;
    }
  }

  /**
   * Hash code consistent with equals
   */
  public int hashCode() {
    return Objects.hash(signingTime, encryptionAlgorithm, digestAlgorithm,
      capabilities, certificate);
  }

  /**
   * Method getCapabilities
   * 
   * @return Capabilities
   */
  public Capabilities getCapabilities() {
    return this.capabilities;
  } /* getCapabilities() */

  /**
   * Method getCertificate
   * 
   * @return X509Certificate
   */
  public X509Certificate getCertificate() {
    return this.certificate;
  } /* getCertificate() */

  /**
   * Method getDigestAlgorithm
   * 
   * @return String
   */
  public String getDigestAlgorithm() {
    return this.digestAlgorithm;
  } /* getDigestAlgorithm() */

  /**
   * Method getEncryptionAlgorithm
   * 
   * @return String
   */
  public String getEncryptionAlgorithm() {
    return this.encryptionAlgorithm;
  } /* getEncryptionAlgorithm() */

  /**
   * Method getSigningTime
   * 
   * @return Date
   */
  public Date getSigningTime() {
    return this.signingTime;
  } /* getSigningTime() */

}
