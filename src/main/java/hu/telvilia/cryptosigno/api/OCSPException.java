package hu.telvilia.cryptosigno.api;

/**
 * <p>
 *   This exception indicates that the OCSP part of the verification process encountered
 *   an issue which made it impossible to complete.
 * </p>
 *
 * @see hu.telvilia.cryptosigno.api.InvalidXMLSignatureException
 */
public class OCSPException extends InvalidXMLSignatureException {

  /**
   * <p>
   *   Construct OCSPException with no detailed message.
   * </p>
   */
  public OCSPException() {
    // Parent of the OCSP decode and encode exceptions but not of OCSPVerifyException, so a catch
    // for this type misses OCSP verification failures.
    super();
  }

  /**
   * <p>
   *   Construct OCSPException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public OCSPException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct OCSPException with the specified cause.
   * </p>
   *
   * @param cause the nested Throwable.
   */
  public OCSPException(Throwable cause) {
    super(cause);
  }

  /**
   * <p>
   *   Construct OCSPException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param cause the nested Throwable.
   */
  public OCSPException(String msg, Throwable cause) {
    // Message and cause are passed on unchanged to InvalidXMLSignatureException.
    super(msg, cause);
  }

}
