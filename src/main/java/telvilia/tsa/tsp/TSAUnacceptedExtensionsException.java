package telvilia.tsa.tsp;

/**
 * Specific TSA exception class
 * TimeStampReq contains unaccepted extensions
 *
 */
public class TSAUnacceptedExtensionsException extends TSAException {

    public TSAUnacceptedExtensionsException() {
        super();
    }

    public TSAUnacceptedExtensionsException(String msg) {
        super(msg);
    }

}
