/*
 * Signals a failure while decoding BER data; each constructor passes its message, cause, or both
 * straight to NestedException.
 */
package telvilia.sig.asn;

import telvilia.sig.NestedException;

public class DecodeException extends NestedException {
  public DecodeException() {
    super();
  }

  public DecodeException(String message) {
    super(message);
  }

  public DecodeException(String message, Throwable cause) {
    super(message,cause);
  }

  public DecodeException(Throwable cause) {
    super(cause);
  }
}
