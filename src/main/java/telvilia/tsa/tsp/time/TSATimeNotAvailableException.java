package telvilia.tsa.tsp.time;

import telvilia.tsa.tsp.TSAException;

/**
 * Specific TSA exception class
 * The time is not available
 *
 */
public class TSATimeNotAvailableException extends TSAException {

    public TSATimeNotAvailableException() {
        super();
    }

    public TSATimeNotAvailableException(String msg) {
        super(msg);
    }

}
