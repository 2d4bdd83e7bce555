package telvilia.tsa.tsp.time;

import telvilia.tsa.tsp.TSAException;

/**
 * Specific TSA exception class
 * Problems with the time syncronization
 *
 */
public class TSATimeCheckException extends TSAException {

    public TSATimeCheckException() {
        super();
    }

    public TSATimeCheckException(String msg) {
        super(msg);
    }

}
