package hu.telvilia.cryptosigno.api;

/**
 * <p>
 *   This exception indicates that a time stamp could not be verified.
 * </p>
 *
 * @see hu.telvilia.cryptosigno.api.InvalidXMLSignatureException
 */
public class TimeStampVerifyException extends InvalidXMLSignatureException {

  /**
   * <p>
   *   Construct TimeStampVerifyException with no detailed message.
   * </p>
   */
  public TimeStampVerifyException() {
    // Only InvalidXMLSignatureException and its supertypes are shared with the other time stamp
    // exceptions; a catch for this type alone misses decode and request failures.
    super();
  }

  /**
   * <p>
   *   Construct TimeStampVerifyException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public TimeStampVerifyException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct TimeStampVerifyException with the specified cause.
   * </p>
   *
   * @param cause the nested Throwable.
   */
  public TimeStampVerifyException(Throwable cause) {
    super(cause);
  }

  /**
   * <p>
   *   Construct TimeStampVerifyException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param cause the nested Throwable.
   */
  public TimeStampVerifyException(String msg, Throwable cause) {
    // Message and cause go unchanged to InvalidXMLSignatureException.
    super(msg, cause);
  }

}
