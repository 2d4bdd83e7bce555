package hu.telvilia.cryptosigno.api.a2.timestamp;

import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.a2.xml.objects.MessageImprint;

import telvilia.tsa.asn.tsp.TimeStampResp;

/**
 * Verifies and decodes RFC 3161 time stamps given as encoded bytes. The two-argument
 * verifyTimeStamp forms check the stamp itself and then whether it matches the data or a ready
 * message imprint; the one-argument form checks only the stamp. Decoding failures and verification
 * failures use separate exception types, so callers can tell a malformed stamp from one that fails
 * a check.
 */
public interface TimeStampChecker {

	/**
	 * Verifies the time stamp.
	 *
	 * <p>First, it checks if 
	 * time stamp is valid regarding the rules of RFC 3161. 
	 * Then it verifies if the time stamp corresponds to the data.
	 * 
	 * @param data the data which has been signed.
	 * @param ts the time stamp.
	 * @exception hu.telvilia.cryptosigno.api.TimeStampDecodeException error decoding time stamp
	 * @exception hu.telvilia.cryptosigno.api.TimeStampVerifyException error verifying time stamp
	 *
	 */
	public void verifyTimeStamp(byte[] data, byte[] ts)	throws TimeStampDecodeException,TimeStampVerifyException;

	/**
	 * Verifies the time stamp.
	 *
	 * <p>First, it checks if 
	 * time stamp is valid regarding the rules of RFC 3161. 
	 * Then it verifies if the time stamp corresponds to the data.
	 * 
	 * @param imprint the message imprint which has been signed.
	 * @param ts the time stamp.
	 * @exception hu.telvilia.cryptosigno.api.TimeStampDecodeException error decoding time stamp
	 * @exception hu.telvilia.cryptosigno.api.TimeStampVerifyException error verifying time stamp
	 *
	 */
	public void verifyTimeStamp(MessageImprint imprint, byte[] ts)	throws TimeStampDecodeException,TimeStampVerifyException;
	
    /**
     * Returns a <code>TimeStampResp</code> instance.
     *
	 */
	public  TimeStampResp createTimeStampFrom(byte[] ts)
		throws TimeStampDecodeException;

	/**
	 * Returns a <code>TimeStampResp</code> instance in text representation.
	 *
	 */
	public  String toString(byte[] ts)
		throws TimeStampDecodeException;


    /**
     * Verifies the time stamp.
     *
     * <p>It checks if
     * time stamp is valid regarding the rules of RFC 3161.
     *
     * @param ts the time stamp.
     * @exception hu.telvilia.cryptosigno.api.TimeStampDecodeException error decoding time stamp
     * @exception hu.telvilia.cryptosigno.api.TimeStampVerifyException error verifying time stamp
     *
     */
    public void verifyTimeStamp(byte[] ts) throws TimeStampDecodeException,TimeStampVerifyException;

	
}
