package hu.telvilia.cryptosigno.api;

/**
 * <p>
 *   This exception indicates that the OCSP part of the verification process encountered
 *   an issue which made it impossible to determine the status of the certificate via OCSP.
 * </p>
 *
 * @see hu.telvilia.cryptosigno.api.InvalidXMLSignatureException
 */
public class OCSPVerifyException extends InvalidXMLSignatureException {

  /**
   * <p>
   *   Construct OCSPVerifyException with no detailed message.
   * </p>
   */
  public OCSPVerifyException() {
    // Extends InvalidXMLSignatureException directly rather than OCSPException; a catch for
    // OCSPException does not catch it, so handle it separately or through
    // InvalidXMLSignatureException.
    super();
  }

  /**
   * <p>
   *   Construct OCSPVerifyException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public OCSPVerifyException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct OCSPVerifyException with the specified cause.
   * </p>
   *
   * @param cause the nested Throwable.
   */
  public OCSPVerifyException(Throwable cause) {
    super(cause);
  }

  /**
   * <p>
   *   Construct OCSPVerifyException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param cause the nested Throwable.
   */
  public OCSPVerifyException(String msg, Throwable cause) {
    // Message and cause are passed unchanged to InvalidXMLSignatureException.
    super(msg, cause);
  }

}
