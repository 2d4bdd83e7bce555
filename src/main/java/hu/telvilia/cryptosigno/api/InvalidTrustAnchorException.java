package hu.telvilia.cryptosigno.api;

import java.security.cert.CertificateException;

/**
 * <p>
 *   This exception indicates that a provided X.509 certificate is not
 *   a valid TrustAnchor.
 * </p>
 *
 * @see java.security.cert.CertificateException TrustAnchor
 */
public class InvalidTrustAnchorException extends CertificateException {

  /**
   * <p>
   *   Construct InvalidTrustAnchorException with no detailed message.
   * </p>
   */
  public InvalidTrustAnchorException() {
    // As a CertificateException it fits the exception that the TrustAnchorRegistry add methods
    // declare.
    super();
  }

  /**
   * <p>
   *   Construct InvalidTrustAnchorException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public InvalidTrustAnchorException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct InvalidTrustAnchorException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param nestedThrowable the nested Throwable.
   */
  public InvalidTrustAnchorException(String msg, Throwable nestedThrowable) {
    // The nested Throwable becomes getCause(); since super(msg) sets none, initCause runs once
    // here, and a second call on this instance throws IllegalStateException.
    super(msg);
    initCause(nestedThrowable);
  }

}
