package telvilia.tsa.asn;

/**
 * Thrown when an ASN.1 value cannot be encoded or decoded.
 */
public class CodingException extends Exception {

    public CodingException(String message) {
        super(message);
    }

    public CodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
