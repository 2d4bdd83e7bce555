package hu.telvilia.cryptosigno.api;

import java.security.cert.CertificateException;

/**
 * <p>
 *   This exception indicates that a provided X.509 certificate includes an
 *   extension which is not supported by the used library or the current
 *   implementation, thusly which could not be read.
 * </p>
 *
 * @see java.security.cert.CertificateException
 */
public class UnsupportedCertificateExtensionException extends CertificateException {

  /**
   * <p>
   *   Construct UnsupportedCertificateExtensionException with no detailed message.
   * </p>
   */
  public UnsupportedCertificateExtensionException() {
    // A CertificateException subtype, so any CertificateException handler catches it; a catch for
    // this type must precede that handler or it will not compile.
    super();
  }

  /**
   * <p>
   *   Construct UnsupportedCertificateExtensionException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public UnsupportedCertificateExtensionException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct UnsupportedCertificateExtensionException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param nestedThrowable the nested Throwable.
   */
  public UnsupportedCertificateExtensionException(String msg, Throwable nestedThrowable) {
    // The cause is attached after super(msg) and cannot be replaced afterwards; even a null
    // argument blocks later initCause calls with IllegalStateException.
    super(msg);
    initCause(nestedThrowable);
  }

}
