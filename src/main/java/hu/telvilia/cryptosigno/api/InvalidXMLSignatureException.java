package hu.telvilia.cryptosigno.api;

/**
 * <p>
 *   This exception indicates that a specific XML signature, which was processed
 *   or signed by the library, turned out to be invalid.
 * </p>
 *
 * @see hu.telvilia.cryptosigno.api.ApiException
 */
public class InvalidXMLSignatureException extends ApiException {

  /**
   * <p>
   *   Construct InvalidXMLSignatureException with no detailed message.
   * </p>
   */
  public InvalidXMLSignatureException() {
    // Base of the OCSP and time stamp exceptions, so a catch for this type also catches
    // OCSPException, its subtypes, OCSPVerifyException and the TimeStamp exceptions.
    super();
  }

  /**
   * <p>
   *   Construct InvalidXMLSignatureException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public InvalidXMLSignatureException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct InvalidXMLSignatureException with the specified cause.
   * </p>
   *
   * @param cause the nested Throwable.
   */
  public InvalidXMLSignatureException(Throwable cause) {
    super(cause);
  }

  /**
   * <p>
   *   Construct InvalidXMLSignatureException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param cause the nested Throwable.
   */
  public InvalidXMLSignatureException(String msg, Throwable cause) {
    // The cause goes straight to the ApiException constructor here, not through initCause, so
    // nothing stops a later caller from having it set already.
    super(msg, cause);
  }

}
