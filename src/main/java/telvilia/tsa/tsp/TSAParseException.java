package telvilia.tsa.tsp;

/**
 * Specific TSA exception class
 * Problems with parsing TimeStampToken
 *
 */
public class TSAParseException extends TSAException {

    public TSAParseException() {
        super();
    }

    public TSAParseException(String msg) {
        super(msg);
    }

}
