package telvilia.tsa.tsp;

/**
 * Coding exception in the
 * telvilia.tsa.tsp.* namespace.
 *
 */
public class TSACodingException extends TSAException {

    public TSACodingException() {
        super();
    }

    public TSACodingException(String msg) {
        super(msg);
    }

}
