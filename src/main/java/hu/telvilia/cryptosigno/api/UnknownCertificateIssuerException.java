package hu.telvilia.cryptosigno.api;

import java.security.cert.CertificateException;

/**
 * <p>
 *   This exception indicates that the issuer of a provided X.509 certificate is unknown.
 * </p>
 *
 * @see java.security.cert.CertificateException
 */
public class UnknownCertificateIssuerException extends CertificateException {

  /**
   * <p>
   *   Construct UnknownCertificateIssuerException with no detailed message.
   * </p>
   */
  public UnknownCertificateIssuerException() {
    // A CertificateException subtype, distinct from UnknownCRLIssuerException, so catching one
    // never catches the other.
    super();
  }

  /**
   * <p>
   *   Construct UnknownCertificateIssuerException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public UnknownCertificateIssuerException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct UnknownCertificateIssuerException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param nestedThrowable the nested Throwable.
   */
  public UnknownCertificateIssuerException(String msg, Throwable nestedThrowable) {
    // super(msg) leaves the cause unset so this initCause succeeds; a null argument still fixes
    // the cause permanently.
    super(msg);
    initCause(nestedThrowable);
  }

}
