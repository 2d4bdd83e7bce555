package hu.telvilia.cryptosigno.api;

/**
 * <p>
 *   This exception indicates that a time stamp request failed.
 * </p>
 *
 * @see hu.telvilia.cryptosigno.api.InvalidXMLSignatureException
 */
public class TimeStampRequestException extends InvalidXMLSignatureException {

  /**
   * <p>
   *   Construct TimeStampRequestException with no detailed message.
   * </p>
   */
  public TimeStampRequestException() {
    // No time stamp base class exists, so catching TimeStampDecodeException or
    // TimeStampVerifyException does not catch a failed request.
    super();
  }

  /**
   * <p>
   *   Construct TimeStampRequestException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public TimeStampRequestException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct TimeStampRequestException with the specified cause.
   * </p>
   *
   * @param cause the nested Throwable.
   */
  public TimeStampRequestException(Throwable cause) {
    super(cause);
  }

  /**
   * <p>
   *   Construct TimeStampRequestException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param cause the nested Throwable.
   */
  public TimeStampRequestException(String msg, Throwable cause) {
    // Message and cause are passed unchanged to InvalidXMLSignatureException.
    super(msg, cause);
  }

}
