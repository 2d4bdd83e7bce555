package hu.telvilia.cryptosigno.api;

import java.security.SignatureException;

/**
 * <p>
 *   This exception indicates that the signature of the document is not valid.
 * </p>
 *
 * @see java.security.SignatureException
 */
public class SignatureVerificationException extends SignatureException {

  /**
   * <p>
   *   Construct SignatureVerificationException with no detailed message.
   * </p>
   */
  public SignatureVerificationException() {
    // A java.security.SignatureException subtype, so it fits the SignatureException the registry
    // add methods declare, and any SignatureException handler catches it.
    super();
  }

  /**
   * <p>
   *   Construct SignatureVerificationException with the specified detailed message.
   * </p>
   *
   * @param msg the detailed message.
   */
  public SignatureVerificationException(String msg) {
    super(msg);
  }

  /**
   * <p>
   *   Construct SignatureVerificationException with the specified detailed message,
   *   and the nested Throwable.
   * </p>
   *
   * @param msg the detailed message.
   * @param nestedThrowable the nested Throwable.
   */
  public SignatureVerificationException(String msg, Throwable nestedThrowable) {
    // super(msg) sets no cause, so initCause succeeds here once; a second call throws
    // IllegalStateException.
    super(msg);
    initCause(nestedThrowable);
  }

}
