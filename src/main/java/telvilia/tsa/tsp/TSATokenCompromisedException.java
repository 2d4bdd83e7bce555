package telvilia.tsa.tsp;

/**
 * Specific TSA exception class
 * Problems with the signature : the TimeStampToken has been compromised
 *
 */
public class TSATokenCompromisedException extends TSAException {

    public TSATokenCompromisedException() {
        super();
    }

    public TSATokenCompromisedException(String msg) {
        super(msg);
    }

}
