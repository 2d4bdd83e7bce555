package hu.telvilia.cryptosigno.api;

import java.security.cert.CRLException;

/**
 * <p>
 *   This exception indicates that the issuer of a provided CRL is unknown.
 * </p>
 *
 * @see java.security.cert.CRLException
 */
public class UnknownCRLIssuerException extends CRLException {

  /**
   * <p>
   *   Construct UnknownCRLIssuerException with no detailed message.
   * </p>
   */
  public UnknownCRLIssuerException() {
    // A CRLException, not a CertificateException, so handlers for certificate errors do not catch
    // it.
    super();
  }

  /**
   * <p>
   *   Construct UnknownCRLIssuerException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public UnknownCRLIssuerException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct UnknownCRLIssuerException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param nestedThrowable the nested Throwable.
   */
  public UnknownCRLIssuerException(String msg, Throwable nestedThrowable) {
    // The cause is attached once after super(msg); a later initCause call on this instance throws
    // IllegalStateException.
    super(msg);
    initCause(nestedThrowable);
  }

}
