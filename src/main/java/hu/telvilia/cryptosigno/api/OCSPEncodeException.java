package hu.telvilia.cryptosigno.api;

/**
 * <p>
 *   This exception indicates that the OCSP data could not be encoded.
 * </p>
 *
 * @see hu.telvilia.cryptosigno.api.OCSPException
 */
public class OCSPEncodeException extends OCSPException {

  /**
   * <p>
   *   Construct OCSPEncodeException with no detailed message.
   * </p>
   */
  public OCSPEncodeException() {
    // A sibling of OCSPDecodeException, not a subtype, so a catch for one does not catch the
    // other.
    super();
  }

  /**
   * <p>
   *   Construct OCSPEncodeException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public OCSPEncodeException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct OCSPEncodeException with the specified cause.
   * </p>
   *
   * @param cause the nested Throwable.
   */
  public OCSPEncodeException(Throwable cause) {
    super(cause);
  }

  /**
   * <p>
   *   Construct OCSPEncodeException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param cause the nested Throwable.
   */
  public OCSPEncodeException(String msg, Throwable cause) {
    // Message and cause pass unchanged up through OCSPException and InvalidXMLSignatureException.
    super(msg, cause);
  }

}
