package hu.telvilia.cryptosigno.api;

import java.security.cert.CertificateException;

/**
 * <p>
 *   This exception indicates that a provided certificate is not
 *   a valid end entity certificate.
 * </p>
 *
 * @see java.security.cert.CertificateException
 */
public class InvalidEECertificateException extends CertificateException {

  /**
   * <p>
   *   Construct InvalidEECertificateException with no detailed message.
   * </p>
   */
  public InvalidEECertificateException() {
    // Neither this nor InvalidCACertificateException extends the other, so a handler for one never
    // catches the other.
    super();
  }

  /**
   * <p>
   *   Construct InvalidEECertificateException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public InvalidEECertificateException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct InvalidEECertificateException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param nestedThrowable the nested Throwable.
   */
  public InvalidEECertificateException(String msg, Throwable nestedThrowable) {
    // The cause is set once here, so callers must not call initCause again on this instance or it
    // throws IllegalStateException.
    super(msg);
    initCause(nestedThrowable);
  }

}
