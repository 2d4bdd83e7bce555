package telvilia.tsa.tsp;

/**
 * This class is the super class of all Timestamp exceptions.
 *
 */
public class TSAException extends java.lang.Exception {

    public TSAException() {
        super();
    }

    public TSAException(String msg) {
        super(msg);
    }

}
