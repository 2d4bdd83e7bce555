package telvilia.tsa.tsp.verify;

import telvilia.tsa.asn.tsp.TSTInfo;
import telvilia.tsa.asn.tsp.TimeStampReq;
import telvilia.tsa.tsp.TSAException;

/**
 * Further checks of an application, called by VERIFY: on a request before it is sent, and on
 * the TSTInfo of a response in place of the default policy and extension checks.
 */
public interface Verifier {

    /** Checks a time-stamp request; throws to refuse it. */
    public void verify(TimeStampReq request) throws TSAException;

    /** Checks the TSTInfo of a time-stamp response; throws to refuse it. */
    public void verify(TSTInfo tstInfo) throws TSAException;
}
