/*
 * Signals a failure while encoding; the cause-only constructor passes a null message along with
 * the cause.
 */
package telvilia.sig.asn;

import telvilia.sig.NestedException;

public class EncodeException extends NestedException {
  public EncodeException() {
    super();
  }

  public EncodeException(String message) {
    super(message);
  }

  public EncodeException(String message, Throwable cause) {
    super(message,cause);
  }

  public EncodeException(Throwable cause) {
    this(null,cause);
  }
}
