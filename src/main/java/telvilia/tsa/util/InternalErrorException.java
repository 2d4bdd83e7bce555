package telvilia.tsa.util;

/**
 * Unchecked exception for failures that callers are not expected to handle.
 */
public class InternalErrorException extends RuntimeException {

    public InternalErrorException(String message) {
        super(message);
    }

    public InternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
