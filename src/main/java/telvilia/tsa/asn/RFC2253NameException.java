package telvilia.tsa.asn;

/**
 * Thrown when a name cannot be written in or read from the RFC 2253 string form.
 */
public class RFC2253NameException extends CodingException {

    public RFC2253NameException(String message) {
        super(message);
    }
}
