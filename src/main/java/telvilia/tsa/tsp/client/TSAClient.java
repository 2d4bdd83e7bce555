package telvilia.tsa.tsp.client;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.common.AlgorithmIdentifier;
import telvilia.tsa.asn.tsp.MessageImprint;
import telvilia.tsa.asn.tsp.TimeStampReq;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.init.TSAModel;
import telvilia.tsa.init.TimeStampInit;
import telvilia.tsa.net.ClientConnection;
import telvilia.tsa.net.TSAFormatException;
import telvilia.tsa.tsp.TSAException;
import telvilia.tsa.tsp.TSAParseException;
import telvilia.tsa.tsp.TSATokenCompromisedException;
import telvilia.tsa.tsp.TSAUnacceptedExtensionsException;
import telvilia.tsa.tsp.TSAUnacceptedPolicyException;
import telvilia.tsa.tsp.verify.VERIFY;
import telvilia.tsa.tsp.verify.Verifier;
import telvilia.tsa.util.UTIL;

/**
 * This class contains operations for sending and creating TimeStampReqs,
 * receiving, verifying and displaying TimeStampResps.
 *
 */
public final class TSAClient {

		/**
		 * Class Level Logger
		 */
		static Log log = LogFactory
				.getLog("telvilia.tsa.tsp.client.TSAClient");

    protected Random random = null;

    /**
     * Generates a TimeStampReq,
     * hashing the input data with the default message digest algorithm
     * (from TSAModel).
     *
     */
    public TimeStampReq generateTimeStampReq(byte[] data) {
    	return generateTimeStampReq(data, null);
    }
    
    /**
     * Generates a TimeStampReq,
     * hashing the input data with a passed message digest algorithm,
     * if known, or with a default algorithm.
     *
     */
    public TimeStampReq generateTimeStampReq(byte[] data, String messageDigestAlgorithmName) {
    		initLog(getClass());
		AlgorithmIdentifier digestAlgorithmIdentifier = TSAModel.MESSAGE_DIGEST_ALGORITHM;
		if (messageDigestAlgorithmName == null) {
			digestAlgorithmIdentifier = TSAModel.MESSAGE_DIGEST_ALGORITHM;
		} else if (messageDigestAlgorithmName.equalsIgnoreCase("SHA")) {
			digestAlgorithmIdentifier = AlgorithmIdentifier.sha1;
		} else if (messageDigestAlgorithmName.equalsIgnoreCase("SHA1")
				|| messageDigestAlgorithmName.equalsIgnoreCase("SHA-1")) {
			digestAlgorithmIdentifier = AlgorithmIdentifier.sha1;
		} else if (messageDigestAlgorithmName.equalsIgnoreCase("SHA256")
				|| messageDigestAlgorithmName.equalsIgnoreCase("SHA-256")) {
			digestAlgorithmIdentifier = AlgorithmIdentifier.sha256;
		} else if (messageDigestAlgorithmName.equalsIgnoreCase("SHA384")
				|| messageDigestAlgorithmName.equalsIgnoreCase("SHA-384")) {
			digestAlgorithmIdentifier = AlgorithmIdentifier.sha384;
		} else if (messageDigestAlgorithmName.equalsIgnoreCase("SHA512")
				|| messageDigestAlgorithmName.equalsIgnoreCase("SHA-512")) {
			digestAlgorithmIdentifier = AlgorithmIdentifier.sha512;
		} else if (messageDigestAlgorithmName.equalsIgnoreCase("MD5")
				|| messageDigestAlgorithmName.equalsIgnoreCase("MD-5")) {
			digestAlgorithmIdentifier = AlgorithmIdentifier.md5;
		} else if (messageDigestAlgorithmName.equalsIgnoreCase("RIPEMD160")
				|| messageDigestAlgorithmName.equalsIgnoreCase("RIPEMD-160")) {
			digestAlgorithmIdentifier = AlgorithmIdentifier.ripeMd160;
		} else {
			digestAlgorithmIdentifier = TSAModel.MESSAGE_DIGEST_ALGORITHM;
		}
		
		TimeStampReq timeStampReq = null;

		if (log.isDebugEnabled()) {
			log.debug("Generating time stamp request ...");
		}

		try {
			timeStampReq = new TimeStampReq(digestMessage(
					digestAlgorithmIdentifier, data));

		} catch (java.security.NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			throw new InternalError(ex.toString());
		} catch (NoSuchProviderException ex) {
			ex.printStackTrace();
			throw new InternalError(ex.toString());
		}

		// TimeStampRequest is in the form
		// (Version, MessageImprint, nonce (optional), ReqPolicy (optional), CertReq (optional =false))
		// version and messageImprint is already set

		// create nonce
		// is the nonce legth = 0, no nonce is added to the TimeStampRequest
		if (TSAModel.NONCE_LENGTH > 0) {
			if (log.isDebugEnabled()) {
				log.debug("Generating nonce ...");
			}
			random = new SecureRandom();
			if (log.isDebugEnabled()) {
				log.debug("Adding  nonce to the time stamp request ...");
			}
			timeStampReq.setNonce(new BigInteger(TSAModel.NONCE_LENGTH, random));
		}

		if (log.isDebugEnabled()) {
			log.debug("Setting the certificate request field to: "
					+ TSAModel.CERT_REQUEST);
		}
		timeStampReq.setCertReq(TSAModel.CERT_REQUEST);

		if (TSAModel.REQ_WITH_POLICY
				&& !UTIL.Empty(TSAModel.REQ_POLICY_ID)) {
			timeStampReq.setTSAPolicyID(new Asn1ObjectIdentifier(
					TSAModel.REQ_POLICY_ID));
			if (log.isDebugEnabled()) {
				log.debug("Setting the policy request field to: "
						+ TSAModel.REQ_POLICY_ID);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Time stamp request generated.");
		}

		// for debugging
		if (TSAModel.ENABLE_DATA_DUMP) {
			if (log.isDebugEnabled()) {
				log
						.debug("-------------------------------------- start of TimeStamp request");
			}
			displayTimeStampReq(timeStampReq);
			if (log.isDebugEnabled()) {
				log
						.debug("-------------------------------------- end of TimeStamp request");
			}
		}

		return timeStampReq;
    }
    
	/**
	 * Hashes the given bytes with the given algorithm
	 * and wraps the digest in a MessageImprint.
	 */
	protected MessageImprint digestMessage(AlgorithmIdentifier messageDigestAlgorithm,
			byte[] bytesToHash) throws NoSuchProviderException,
			NoSuchAlgorithmException {
		if (log.isDebugEnabled()) {
			log.debug("Creating MessageDigest ...");
		}

		MessageDigest md = null;

		if (!UTIL.Empty(TSAModel.MESSAGE_DIGEST_PROVIDER)) {
			md = MessageDigest.getInstance(
					messageDigestAlgorithm.getName(), 
					TSAModel.MESSAGE_DIGEST_PROVIDER);
		} else {
			md = MessageDigest
					.getInstance(messageDigestAlgorithm.getName());
		}

		if (log.isDebugEnabled()) {
			log.debug("Creating hashed message ...");
		}
		byte[] hashedMessage = md.digest(bytesToHash);

		if (log.isDebugEnabled()) {
			log.debug("Creating MessageImprint ...");
		}
		MessageImprint messageImprint = new MessageImprint(
				messageDigestAlgorithm, hashedMessage);
		return messageImprint;
	}

/**
     * Generates
     * the TimeStampReq from already hashed data,
     * using passed message digest algorithm name (e.g. "SHA1").
     *
     */
    public TimeStampReq generateTimeStampReq( String messageDigestAlgorithmName, 
                              byte[] hashedMessage) {
    		initLog(getClass());
    		
		if (messageDigestAlgorithmName == null) {
			messageDigestAlgorithmName = TSAModel.MESSAGE_DIGEST_ALGORITHM.getName();
		}
		
		MessageImprint timeStampReqMessageImprint = null;
		TimeStampReq timeStampReq = null;

		if (log.isDebugEnabled()) {
			log.debug("Generating time stamp request ...");
		}

		timeStampReqMessageImprint = new MessageImprint(
				messageDigestAlgorithmName, hashedMessage);
		timeStampReq = new TimeStampReq(timeStampReqMessageImprint);

		// TimeStampRequest is in the form
		// (Version, MessageImprint, nonce (optional), ReqPolicy (optional),
		// CertReq (optional =false))
		// version and messageImprint is already inserted

		// the nonce
		// is the length 0, no nonce is inserted
		if (TSAModel.NONCE_LENGTH > 0) {
			if (log.isDebugEnabled()) {
				log.debug("Generating nonce ...");
			}
				
			random = new SecureRandom();
				
			if (log.isDebugEnabled()) {
				log.debug("Adding  nonce to the time stamp request ...");
			}
			timeStampReq.setNonce(new BigInteger(TSAModel.NONCE_LENGTH, random));
		}

		// the certReq
		if (log.isDebugEnabled()) {
			log.debug("Setting the certificate request field to: "
					+ TSAModel.CERT_REQUEST);
		}
		timeStampReq.setCertReq(TSAModel.CERT_REQUEST);

		// the policyID
		if (TSAModel.REQ_WITH_POLICY && !UTIL.Empty(TSAModel.REQ_POLICY_ID)) {
			timeStampReq.setTSAPolicyID(new Asn1ObjectIdentifier(
					TSAModel.REQ_POLICY_ID));
			if (log.isDebugEnabled()) {
				log.debug("Setting the policy request field to: "
						+ TSAModel.REQ_POLICY_ID);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Time stamp request generated.");
		}

		// for debugging
		if (TSAModel.ENABLE_DATA_DUMP) {
			if (log.isDebugEnabled()) {
				log.debug("-------------------------------------- start of TimeStamp request");
			}
			displayTimeStampReq(timeStampReq);
			if (log.isDebugEnabled()) {
				log.debug("-------------------------------------- end of TimeStamp request");
			}
		}
		return timeStampReq;
    }

    /**
     * Displays details of
     * the TimeStampReq object
     *
     */
    public void displayTimeStampReq(TimeStampReq timeStampReq) {
    			if(log.isDebugEnabled()) {
    				log.debug("Displaying time stamp request");
    			}
        VERIFY.DisplayTimeStampReq(timeStampReq);
    }

    /**
     * Sends
     * the TimeStampReq object
     * to the TSA using
     * the Connection object;
     * returns the TimeStampResp as byte[]
     *
     */
    public byte[] sendTimeStampReq(TimeStampReq request, ClientConnection connection) 
    		throws TSAFormatException, IOException {
    		initLog(getClass());
        return connection.sendAndReceive(request.getEncoded());
    }

    /**
     * Decodes
     * the byte[] TimeStampResp to the TimeStampResp object
     *
     */
    public TimeStampResp decodeTimeStampResp(byte[] timeStampRespBytes) 
    		throws TSAParseException {
    		initLog(getClass());
    		TimeStampResp timeStampResp = null;
            if(log.isDebugEnabled()){
    			log.debug("Decoding time stamp response");
        		}
            try {
                timeStampResp = new TimeStampResp(DerCodec.decodeBytes(timeStampRespBytes));
            } catch (CodingException ex) {
				if (log.isDebugEnabled()) {
					log.debug(ex.toString(), ex);
				}
				throw new TSAParseException(ex.toString());
            }
           return timeStampResp;
    }

    /**
     * Displays details of
     * the TimeStampResp object 
     *
     */
    public void displayTimeStampResp(TimeStampResp resp) throws
                TSATokenCompromisedException {
        VERIFY.DisplayTimeStampResp(resp);
    }

    /**
     * Verifies
     * the TimeStampResp object
	 * Verification is details can be found in the method call
     *
     */
    public void verifyTimeStampResp(TimeStampResp resp,
    		TimeStampReq request, Verifier verifier) 
    		throws TSAUnacceptedExtensionsException, 
               TSAUnacceptedPolicyException,
               TSATokenCompromisedException, 
               TSAException {
       if(log.isDebugEnabled()){
			log.debug("Verifying time stamp response");
		}
        VERIFY.VerifyTimeStampResp(resp, request, verifier);
    }

    /**
		 * Logging support.
		 */
		private static boolean logInitialized = false;
		private static void initLog(Class clazz) {
			if (!logInitialized) {
				TimeStampInit.checkClassAndLog(clazz, log);	
				logInitialized = true;
			}
		}
}
