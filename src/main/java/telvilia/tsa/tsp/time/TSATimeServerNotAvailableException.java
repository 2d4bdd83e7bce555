package telvilia.tsa.tsp.time;

import telvilia.tsa.tsp.TSAException;

/**
 * Specific TSA exception class
 * Problems with the reachibility of time server
 *
 */
public class TSATimeServerNotAvailableException extends TSAException {

    public TSATimeServerNotAvailableException() {
        super();
    }

    public TSATimeServerNotAvailableException(String msg) {
        super(msg);
    }

}
