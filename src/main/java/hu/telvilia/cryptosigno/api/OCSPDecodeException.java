package hu.telvilia.cryptosigno.api;

/**
 * <p>
 *   This exception indicates that the OCSP data could not be decoded.
 * </p>
 *
 * @see hu.telvilia.cryptosigno.api.OCSPException
 */
public class OCSPDecodeException extends OCSPException {

  /**
   * <p>
   *   Construct OCSPDecodeException with no detailed message.
   * </p>
   */
  public OCSPDecodeException() {
    // Extends OCSPException, so handlers for OCSPException or InvalidXMLSignatureException also
    // catch it; a catch for this type must come before them.
    super();
  }

  /**
   * <p>
   *   Construct OCSPDecodeException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public OCSPDecodeException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct OCSPDecodeException with the specified cause.
   * </p>
   *
   * @param cause the nested Throwable.
   */
  public OCSPDecodeException(Throwable cause) {
    super(cause);
  }

  /**
   * <p>
   *   Construct OCSPDecodeException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param cause the nested Throwable.
   */
  public OCSPDecodeException(String msg, Throwable cause) {
    // Message and cause go unchanged through OCSPException and InvalidXMLSignatureException to
    // ApiException.
    super(msg, cause);
  }

}
