package hu.telvilia.cryptosigno.api;

import java.security.cert.CertificateException;

/**
 * <p>
 *   This exception indicates that a provided certificate is not
 *   a valid CA (certification authority) certificate.
 * </p>
 *
 * @see java.security.cert.CertificateException
 */
public class InvalidCACertificateException extends CertificateException {

  /**
   * <p>
   *   Construct InvalidCACertificateException with no detailed message.
   * </p>
   */
  public InvalidCACertificateException() {
    // A CertificateException subtype, so any CertificateException handler also catches it; a catch
    // for this type must come before that handler or it will not compile.
    super();
  }

  /**
   * <p>
   *   Construct InvalidCACertificateException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public InvalidCACertificateException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct InvalidCACertificateException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param nestedThrowable the nested Throwable.
   */
  public InvalidCACertificateException(String msg, Throwable nestedThrowable) {
    // super(msg) leaves the cause unset, so this initCause succeeds once; even a null argument
    // fixes the cause, and any later initCause call throws IllegalStateException.
    super(msg);
    initCause(nestedThrowable);
  }

}
