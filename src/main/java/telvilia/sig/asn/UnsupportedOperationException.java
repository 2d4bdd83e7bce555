package telvilia.sig.asn;

/**
### telvilia.sig.asn.UnsupportedOperationException
  Thrown when an operation is not supported.

*/
public class UnsupportedOperationException extends RuntimeException {
  public UnsupportedOperationException() {
    super();
  }

  public UnsupportedOperationException(String message) {
    super(message);
  }
}
