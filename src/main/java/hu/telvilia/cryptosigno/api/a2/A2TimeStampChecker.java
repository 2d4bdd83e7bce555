package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampChecker;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xml.objects.MessageImprint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.asn.tsp.PKIStatus;
import telvilia.tsa.asn.tsp.PKIStatusInfo;
import telvilia.tsa.asn.tsp.TimeStampResp;

/**
 * Time stamp checker implementation.
 *
 */

class A2TimeStampChecker implements TimeStampChecker {

    static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2TimeStampChecker");

    private A2ApiControlImpl control;

    A2TimeStampChecker(A2ApiControl c) {
        this.control = (A2ApiControlImpl)c;
    }

    /** 
     * Creates a TimeStampResp object from the encoded representation
     * of a TimeStampResp structure.
     * This method does not check the validity of TimeStampResp object.
     *
     * @param timestampresp encoded representation of a TimeStampResp structure
     * @throws NullPointerException if the argument is null
     * @throws TimeStampDecodeException if the specified data cannot be parsed as a TimeStampResp
     * @return the created TimeStampResp object
     */
    public TimeStampResp createTimeStampFrom(byte[] timestampresp) throws TimeStampDecodeException {

        TimeStampResp timeStampResp = null;
        // Start and end notifications are paired; the finally block reports the end even when
        // decoding throws.
        control.notifyOperationStart("createTimeStampFrom");
        try {
            // convert byte[] to TimeStampResp
            timeStampResp = hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils.CreateTimeStampFrom(timestampresp);
        }
        finally {
            control.notifyOperationEnd("createTimeStampFrom");            
        }
        return timeStampResp;
    }


    /**
     * Parse a timestampresp and verify the TimeStamp with the original content
     *
     * @param content content that the timestampresp applies for, the DigestAlgorithm should be the same as in the timestampresp
     * @param timestampresp encoded representation of a TimeStampResp structure
     * @throws NullPointerException if either argument is null
     * @throws TimeStampDecodeException if the specified timestampresp cannot be parsed as a TimeStampResp
     * @throws TimeStampVerifyException if the verification of time stamp fails
     */

    public void verifyTimeStamp(byte[] content,byte[] timestampresp) throws TimeStampDecodeException,TimeStampVerifyException {
        // Decoding happens before the operation notification, so a decode failure propagates as
        // TimeStampDecodeException and is not wrapped below.
        TimeStampResp timeStampResp = createTimeStampFrom(timestampresp);
        control.notifyOperationStart("verifyTimeStamp");            
        String reason = "";
        try {
            log.debug("Verifying TimeStamp ... ");
            log.debug(timeStampResp.details());
            
            // reason is set before each step so the wrapping exception names the step that failed.
            reason = "Bad or tampered TimeStamp";

            // verify TimeStamp
            TimeStampUtils.FollowUpVerifyTimeStampResp(timeStampResp);
            
            reason = "Valid TimeStamp but not for this content";
            TimeStampUtils.FollowUpVerifyTimeStampRespWithData(timeStampResp, content, false);

            log.debug("TimeStamp is successfully verified with the original content.");
        }
        catch (Exception e) {
            // Any exception from the steps, including runtime ones, is wrapped with the reason of
            // the step reached.
            throw new TimeStampVerifyException(reason,e);
        }
        finally {
            control.notifyOperationEnd("verifyTimeStamp");            
        }
    }
    
    /**
     * Parse a timestampresp and verify the TimeStamp with the given message imprint
     *
     * @param imprint MessageImprint object that the timestampresp applies for, the DigestAlgorithm should be the same as in the timestampresp
     * @param timestampresp encoded representation of a TimeStampResp structure
     * @throws NullPointerException if either argument is null
     * @throws TimeStampDecodeException if the specified timestampresp cannot be parsed as a TimeStampResp
     * @throws TimeStampVerifyException if the verification of time stamp fails
     */
    
    public void verifyTimeStamp(MessageImprint imprint,byte[] timestampresp) throws TimeStampDecodeException,TimeStampVerifyException {
        // As in the content overload: a decode failure propagates unwrapped, and reason tracks the
        // step reached.
        TimeStampResp timeStampResp = createTimeStampFrom(timestampresp);
        control.notifyOperationStart("verifyTimeStamp");            
        String reason = "";
        try {
            log.debug("Verifying TimeStamp ... ");
            log.debug(timeStampResp.details());
            
            reason = "Bad or tampered TimeStamp";

            // verify TimeStamp
            TimeStampUtils.FollowUpVerifyTimeStampResp(timeStampResp);
            
            reason = "Valid TimeStamp but not for this content";
            TimeStampUtils.FollowUpVerifyTimeStampRespWithImprint(timeStampResp, imprint, false);

            log.debug("TimeStamp is successfully verified with the original content.");
        }
        catch (Exception e) {
            throw new TimeStampVerifyException(reason,e);
        }
        finally {
            control.notifyOperationEnd("verifyTimeStamp");            
        }
    }

    /** 
     * Creates a human-readable output of different elements of the TimeStampResp object.
     * This method does not check the validity of TimeStampResp object.
     *
     * @param timestampresp encoded representation of a TimeStampResp structure
     * @throws NullPointerException if the argument is null
     * @throws TimeStampDecodeException if the specified data cannot be parsed as a TimeStampResp
     * @return a human-readable output of different elements of the TimeStampResp object
     */
    public String toString(byte[] timestampresp) throws TimeStampDecodeException {
        // This only decodes, so the returned text says nothing about validity.
        return createTimeStampFrom(timestampresp).details();
    }


 	/**
     * Parse a timestampresp, check its PKIStatus and verify the TimeStamp.
     * The TimeStamp must contain a nonce.
     *
     * @param bytes encoded representation of a TimeStampResp structure
     * @throws NullPointerException if the argument is null
     * @throws TimeStampDecodeException if the specified data cannot be parsed as a TimeStampResp
     * @throws TimeStampVerifyException if the verification of time stamp fails
     */
    public void verifyTimeStamp(byte[] bytes) throws TimeStampDecodeException,TimeStampVerifyException {
        TimeStampResp timeStampResp = createTimeStampFrom(bytes);        
        control.notifyOperationStart("verifyTimeStamp");            
        try {
            PKIStatusInfo status = timeStampResp.getPKIStatusInfo();

            // 0: granted, 1: granted with modifications
            if ((status.getPKIStatus().getStatus()!=PKIStatus.GRANTED) &&
                (status.getPKIStatus().getStatus()!=PKIStatus.GRANTED_WITH_MODS)) {
                StringBuffer sb = new StringBuffer();
                sb.append("PKIStatus is not GRANTED or GRANTED_WITH_MODS: ");
                // Concatenating with "" prints "null" when no failure info is present.
                sb.append("" + status.getPKIFailureInfo());
                throw new TimeStampVerifyException(sb.toString());
            }

            // verify TimeStamp
            TimeStampUtils.FollowUpVerifyTimeStampResp(timeStampResp);
            
            // a nonce is required
            if (timeStampResp.getTimeStampToken().getTSTInfo().getNonce()==null)
                throw new TimeStampVerifyException("Nonce must be present");            
        }
        catch (TimeStampVerifyException e) {
            // Rethrown as-is so the status and nonce failures are not wrapped a second time. The
            // nonce is checked only after the token itself verifies.
            throw e;
        }
        catch (Exception th) {
            // Every other exception, runtime ones included, becomes a TimeStampVerifyException
            // with it as cause.
            throw new TimeStampVerifyException(th);
        }
        finally {
            control.notifyOperationEnd("verifyTimeStamp");            
        }
    }
}
