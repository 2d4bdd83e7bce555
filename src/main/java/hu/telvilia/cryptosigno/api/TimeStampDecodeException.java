package hu.telvilia.cryptosigno.api;

/**
 * <p>
 *   This exception indicates that a time stamp could not be decoded.
 * </p>
 *
 * @see hu.telvilia.cryptosigno.api.InvalidXMLSignatureException
 */
public class TimeStampDecodeException extends InvalidXMLSignatureException {

  /**
   * <p>
   *   Construct TimeStampDecodeException with no detailed message.
   * </p>
   */
  public TimeStampDecodeException() {
    // Extends InvalidXMLSignatureException, not OCSPException; the time stamp exceptions share no
    // common time stamp base, so each is caught on its own or through
    // InvalidXMLSignatureException.
    super();
  }

  /**
   * <p>
   *   Construct TimeStampDecodeException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public TimeStampDecodeException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct TimeStampDecodeException with the specified cause.
   * </p>
   *
   * @param cause the nested Throwable.
   */
  public TimeStampDecodeException(Throwable cause) {
    super(cause);
  }

  /**
   * <p>
   *   Construct TimeStampDecodeException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param cause the nested Throwable.
   */
  public TimeStampDecodeException(String msg, Throwable cause) {
    // Message and cause go unchanged to InvalidXMLSignatureException.
    super(msg, cause);
  }

}
