package telvilia.tsa.tsp;

/**
 * Specific TSA exception class indicating that
 * TimeStampReq contains unaccepted policy
 *
 */
public class TSAUnacceptedPolicyException extends TSAException {

    public TSAUnacceptedPolicyException() {
        super();
    }

    public TSAUnacceptedPolicyException(String msg) {
        super(msg);
    }

}
