package hu.telvilia.cryptosigno.api;

import java.security.cert.CertificateException;

/**
 * <p>
 *   This exception indicates that the Trust Anchor corresponding to the signer's
 *   certificate of a signed document or message cannot be found in the Trust Anchor
 *   Registry.
 * </p>
 *
 * @see java.security.cert.CertificateException
 */
public class UnknownTrustAnchorException extends CertificateException {

  /**
   * <p>
   *   Construct UnknownTrustAnchorException with no detailed message.
   * </p>
   */
  public UnknownTrustAnchorException() {
    // Neither this nor InvalidTrustAnchorException extends the other; both are caught together
    // only by a CertificateException handler.
    super();
  }

  /**
   * <p>
   *   Construct UnknownTrustAnchorException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public UnknownTrustAnchorException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct UnknownTrustAnchorException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param nestedThrowable the nested Throwable.
   */
  public UnknownTrustAnchorException(String msg, Throwable nestedThrowable) {
    // The cause is set exactly once here; passing this exception itself as its cause makes
    // initCause throw IllegalArgumentException.
    super(msg);
    initCause(nestedThrowable);
  }

}
