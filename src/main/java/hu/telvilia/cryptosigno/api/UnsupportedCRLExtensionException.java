package hu.telvilia.cryptosigno.api;

import java.security.cert.CRLException;

/**
 * <p>
 *   This exception indicates that a provided CRL includes an extension which
 *   is not supported by the used library or the current implementation, thusly
 *   which could not be read.
 * </p>
 *
 * @see java.security.cert.CRLException
 */
public class UnsupportedCRLExtensionException extends CRLException {

  /**
   * <p>
   *   Construct UnsupportedCRLExtensionException with no detailed message.
   * </p>
   */
  public UnsupportedCRLExtensionException() {
    // Extends CRLException, not UnsupportedCertificateExtensionException, so certificate extension
    // handlers will not catch unreadable CRL extensions.
    super();
  }

  /**
   * <p>
   *   Construct UnsupportedCRLExtensionException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public UnsupportedCRLExtensionException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct UnsupportedCRLExtensionException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param nestedThrowable the nested Throwable.
   */
  public UnsupportedCRLExtensionException(String msg, Throwable nestedThrowable) {
    // super(msg) sets no cause, so this initCause succeeds once; any later initCause call throws
    // IllegalStateException.
    super(msg);
    initCause(nestedThrowable);
  }

}
