package hu.telvilia.cryptosigno.api.a2.timestamp;

import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampRequestException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiInit;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DigesterOutputStream;
import hu.telvilia.cryptosigno.api.a2.xml.objects.MessageImprint;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.cms.SignedData;
import telvilia.tsa.asn.cms.SignerInfo;
import telvilia.tsa.asn.cms.ess.ESSCertID;
import telvilia.tsa.asn.cms.ess.SigningCertificate2;
import telvilia.tsa.asn.common.Attribute;
import telvilia.tsa.asn.tsp.PKIFailureInfo;
import telvilia.tsa.asn.tsp.PKIStatus;
import telvilia.tsa.asn.tsp.PKIStatusInfo;
import telvilia.tsa.asn.tsp.TSTInfo;
import telvilia.tsa.asn.tsp.TimeStampReq;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.tsa.asn.tsp.TimeStampToken;
import telvilia.tsa.asn.x509.X509Certificate2;
import telvilia.tsa.asn.x509.X509Extensions;
import telvilia.tsa.net.ClientConnection;
import telvilia.tsa.tsp.TSATokenCompromisedException;
import telvilia.tsa.tsp.TSAUnacceptedExtensionsException;
import telvilia.tsa.tsp.TSAUnacceptedPolicyException;
import telvilia.tsa.tsp.client.TSAClient;

public abstract class AbstractTimeStampHandler extends HttpInitializer
    implements TimeStampHandler
{
	static Log LOGGER = LogFactory.getLog(AbstractTimeStampHandler.class.getName());

	/**
	 * Performs SocketTimeStamp and HttpTimeStamp
	 */
	protected TSAClient TSAClient;

	/**
	 * How to do the connection.
	 */
	protected ClientConnection ClientConnection;

	static
	{
		A2ApiInit.Init();
	}

	protected AbstractTimeStampHandler()
	{
		TSAClient = new TSAClient();
	}

	public abstract void init()
		throws NoSuchAlgorithmException, KeyManagementException,
		MalformedURLException;

	/**
	 * Create a DigesterOutputStream instance with SHA-1 digest algorithm.
	 *
	 * @return a DigesterOutputStream instance with SHA-1 digest algorithm.
	 * @throws GeneralSecurityException if the digest could not be created.
	 *
	 */
	public DigesterOutputStream createDigesterOutputStream()
	throws GeneralSecurityException
	{
		return (createDigesterOutputStream("SHA-1"));
	}

	/**
	 * Create a DigesterOutputStream instance with <code>algorithm</code>
	 * digest algorithm.
	 *
	 * @return a DigesterOutputStream instance with <code>algorithm</code>
	 * digest algorithm.
	 * @throws GeneralSecurityException if the digest could not be created.
	 *
	 */
	public abstract DigesterOutputStream createDigesterOutputStream(
			String algorithm) throws GeneralSecurityException;

	/**
	 * Send the time stamp request and wait for the time stamp response.
	 *
	 * @param timeStampReq the time stamp request to send.
	 * @return a time stamp response.
	 * @throws TimeStampRequestException an error occured at requesting
	 * 		the time stamp.
	 */
	public byte[] sendTimeStampReqWaitForTimeStampResp(TimeStampReq timeStampReq)
	throws TimeStampRequestException
	{
		byte[] response = null;

		try
		{
			response = TSAClient.sendTimeStampReq(timeStampReq, ClientConnection);
		}
		catch (Exception ex)
		{
			throw new TimeStampRequestException("Errot at requesting TimeStamp", ex);
		}

		return (response);
	}

	/**
	 * Method uses the SHA-1 algorithm as digest algorithm.
	 */
	public final byte[] requestTimeStamp(byte[] digest)
		throws TimeStampRequestException, TimeStampDecodeException,
		TimeStampVerifyException
	{
		return requestTimeStamp(digest, "SHA-1");
	}

	/**
	 * Requests, decodes and verifies a time stamp.
	 *
	 * @return the encoded time stamp response
	 */
	public final byte[] requestTimeStamp(byte[] digest,
	        String digestAlgorithm)
		throws TimeStampRequestException, TimeStampDecodeException,
		TimeStampVerifyException
	{
		byte[] response = null;
		TimeStampResp timeStampResp = null;
		TimeStampReq timeStampReq = null;
		StringBuffer buff = new StringBuffer();

		try
		{
			/* Prepare a time stamp request */
			timeStampReq = TSAClient.generateTimeStampReq(digest,
					digestAlgorithm);

			/* Request Time Stamping  */
			response = sendTimeStampReqWaitForTimeStampResp(timeStampReq);

			/* Convert it to a time stamp response */
			try
			{
				timeStampResp = new TimeStampResp(response);
			}
			catch (Exception ex)
			{
				throw new TimeStampDecodeException(
				    "Unable to decode time stamp", ex);
			}

			/* Info log */
			try
			{
				if (LOGGER.isInfoEnabled())
				{
					buff.setLength(0);
					buff.append("\nGot TimeStampResp: SerialNumber=" +
					    timeStampResp.getTimeStampToken()
					    .getTSTInfo().getSerialNumber());
					buff.append("\n                   Stamped Time=" +
					    timeStampResp.getTimeStampToken()
					    .getTSTInfo().getGenTime());
					LOGGER.info(buff.toString());
				}

			}
			catch (Exception ex)
			{
				;
			}

			/* Debug log */
			LOGGER.debug(timeStampResp.details());

			/* Verify time stamp */
			LOGGER.debug("Verifying time stamp ...");
			VerifyTimeStampResp(timeStampResp, timeStampReq);

			/* Return the time stamp */
			return (response);
		}
		catch (TimeStampDecodeException ex)
		{
			throw ex;
		}
		catch (TimeStampVerifyException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new TimeStampRequestException("Errot at requesting TimeStamp", ex);
		}
	}

	/**
	 * Requests, decodes and verifies a time stamp for a message imprint.
	 *
	 * @return the encoded time stamp response
	 */
	public final byte[] requestTimeStamp(MessageImprint imprint)
		throws TimeStampRequestException, TimeStampDecodeException,
		TimeStampVerifyException
	{
		byte[] response = null;
		TimeStampResp timeStampResp = null;
		TimeStampReq timeStampReq = null;
		StringBuffer buff = new StringBuffer();

		try
		{
			/* Initialize variables from message imprint */
			String algorithm = imprint.getAlgorithmName();
			byte[] digest = imprint.getDigestBytes();

			/* Prepare time stamp request */
			timeStampReq = TSAClient.generateTimeStampReq(algorithm, digest);

			/* Request Time Stamping  */
			response = sendTimeStampReqWaitForTimeStampResp(timeStampReq);

			/* Convert it to a time stamp response */
			try
			{
				timeStampResp = new TimeStampResp(response);
			}
			catch (Exception ex)
			{
				throw new TimeStampDecodeException(
				    "Unable to decode time stamp", ex);
			}

			/* Info log */
			try
			{
				if (LOGGER.isInfoEnabled())
				{
					buff.setLength(0);
					buff.append("\nGot TimeStampResp: SerialNumber=" +
					    timeStampResp.getTimeStampToken()
					    .getTSTInfo().getSerialNumber());
					buff.append("\n                   Stamped Time=" +
					    timeStampResp.getTimeStampToken()
					    .getTSTInfo().getGenTime());
					LOGGER.info(buff.toString());
				}

			}
			catch (Exception ex)
			{
				;
			}

			/* Debug log */
			LOGGER.debug(timeStampResp.details());

			/* Verify time stamp */
			LOGGER.debug("Verifying time stamp ...");
			VerifyTimeStampResp(timeStampResp, timeStampReq);

			/* Return encoded time stamp response */
			return (response);
		}
		catch (TimeStampDecodeException ex)
		{
			throw ex;
		}
		catch (TimeStampVerifyException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new TimeStampRequestException("Errot at requesting TimeStamp", ex);
		}
	}

	public final TimeStampResp createTimeStampFrom(byte[] timeStamp)
		throws TimeStampDecodeException
	{
		return TimeStampUtils.CreateTimeStampFrom(timeStamp);
	}

	/**
	 * Returns the details of an encoded time stamp response.
	 */
	public final String toString(byte[] timeStamp)
			throws TimeStampDecodeException
	{
		return createTimeStampFrom(timeStamp).details();
	}

	public Log getLogger()
	{
		return (LOGGER);
	}

	public static final void VerifyTimeStampResp(TimeStampResp timeStampResp,
	    TimeStampReq timeStampReq) throws TimeStampVerifyException
	{
		/* Check parameters  */
		if (!(timeStampReq instanceof TimeStampReq))
		{
			throw (new IllegalArgumentException(
					"TimeStampReq must be provided"));
		}

		try
		{
			/* Get the PKIStatus */
			PKIStatusInfo pkiStatusInfo = timeStampResp.getPKIStatusInfo();

			/* Check if PKIStatus is not GRANTED (0) and not GRANTED_WITH_MODS (1) */
			if ((pkiStatusInfo.getPKIStatus().getStatus() != PKIStatus.GRANTED) &&
			    (pkiStatusInfo.getPKIStatus().getStatus() != PKIStatus.GRANTED_WITH_MODS))
			{
				/* A rejected response must not contain a token */
				if (timeStampResp.getTimeStampToken() instanceof TimeStampToken)
				{
					throw (new TSATokenCompromisedException(
							"TimeStampToken MUST NOT be present"));
				}

				/* A rejected response must contain the failure info */
				if (!(pkiStatusInfo.getPKIFailureInfo() instanceof PKIFailureInfo))
				{
					throw (new TSATokenCompromisedException(
							"PKIFailureInfo must be provided if the PKIStatus is not " +
							"GRANTED or GRANTED_WITH_MODS"));
				}

				/* A rejected response is not a valid time stamp */
				throw (new TSATokenCompromisedException(
						"Time stamp request was not granted"));
			}
			else
			{
				TimeStampToken timeStampToken = null;
				SignedData signedData = null;
				TSTInfo tstInfo = null;

				/* Get the TimeStampToken as one asn type */
				timeStampToken = timeStampResp.getTimeStampToken();

				/* Check */
				if (!(timeStampToken instanceof TimeStampToken))
				{
					throw (new TSATokenCompromisedException("There is no TimeStampToken"));
				}

				/* Check contentType */
				if (!Asn1ObjectIdentifier.pkcs7_signedData
						.equals(timeStampToken.getContentType()))
				{
					throw (new TSATokenCompromisedException("There is no SignedData"));
				}

				/* Take SignedData */
				signedData = (SignedData) timeStampToken.getContent();

				/* Check eContentType */
				if (!TSTInfo.id_ct_TSTInfo.equals(signedData.getEncapContentType()))
				{
					throw (new TSATokenCompromisedException(
							"There is no TSTInfo, ID is wrong"));
				}

				try
				{
					VerifySignerInfos(signedData, true);
				}
				catch (java.security.NoSuchAlgorithmException ex)
				{
					throw (new TSATokenCompromisedException(
							"Unable to verify Certificate: " + ex.getMessage()));
				}

				try
				{
					/* Decode it to TSTInfo */
					tstInfo = new TSTInfo(
							DerCodec.decodeBytes(signedData.getContent()));
				}
				catch (Exception ex)
				{
					throw (new TSATokenCompromisedException(
							"Unable to reconstruct TSTInfo: " + ex.getMessage()));
				}

				/* Verify the TSTInfo */
				VerifyTSTInfo(tstInfo, timeStampReq);

				/* Check if signer certificate still valid at creating the time stamp */
				TimeStampUtils.CheckSignerCertificateValidity(timeStampResp);
			}

			LOGGER.debug("Time stamp response verification OK.");
		}
		catch (Exception ex)
		{
			throw new TimeStampVerifyException("Time stamp verification failed", ex);
		}
	}


	public static final void VerifySignerInfos(SignedData signedData,
	    boolean verifyCertificates) throws Exception
	{
		/* Check number of signers */
		SignerInfo[] signers = signedData.getSignerInfos();

		/* Check size of SignerInfo */
		if (signers.length != 1)
		{
			throw (new TSATokenCompromisedException("Number of signers is not 1"));
		}

		/* Take signingCertificate signed attribute */
		Attribute attribute =
			signers[0].getSignedAttribute(Asn1ObjectIdentifier.signingCertificate);

		/* Check */
		if (!(attribute instanceof Attribute))
		{
			throw (new TSATokenCompromisedException(
					"Cannot find a ESSCertID signed attribute"));
		}

		/* Check no of values */
		Asn1Type[] values = attribute.getValue();

		if (values.length != 1)
		{
			throw (new TSATokenCompromisedException(
					"ESSCertID has more than one hashed certificates"));
		}

		/* Decode the value as SigningCertificate2 */
		SigningCertificate2 signingCertificate2 = null;

		try
		{
			signingCertificate2 = new SigningCertificate2(values[0]);
		}
		catch (CodingException ex)
		{
			throw (new TSATokenCompromisedException(ex.getMessage()));
		}

		/* Take ESSCertId */
		ESSCertID[] certs = signingCertificate2.getCerts();

		/* Check */
		if (!(certs instanceof ESSCertID[]))
		{
			throw (new TSATokenCompromisedException(
					"There is no ESSCertID in the SignerInfo"));
		}

		/* Check minimum size */
		if (certs.length < 1)
		{
			throw (new TSATokenCompromisedException("Number of ESSCertIDs is not 1"));
		}

		if (verifyCertificates)
		{

			/* Take correct certificate - match the issuerSerial as well */
			X509Certificate2 x509certificate = null;

			/* Get the IssuerSerial */
			certs[0].getIssuerSerial();

			/* Compare with all certificates */
			X509Certificate2[] certificates = signedData.getCertificates();

			/* Check not null */
			if (!(certificates instanceof X509Certificate2[]))
			{
				throw (new TSATokenCompromisedException(
						"Requested certificates not found in reply"));
			}

			for (int i = 0; i < certificates.length; i++)
			{
				if (certs[0].matchesCertificate(certificates[i]))
				{
					x509certificate = certificates[i];
					break;
				}
			}

			/* Check not null */
			if (!(x509certificate instanceof X509Certificate2))
			{
				throw (new TSATokenCompromisedException(
						"Certificate issuer and serial number does not match " +
						"ESSCertID issuer and serial number"));
			}

			/* Get certhash value of the received certificate */
			byte[] certHashReal = null;

			try
			{
				ESSCertID essCertId = new ESSCertID();
				essCertId.computeCertHash(x509certificate.getEncoded());
				certHashReal = essCertId.getCertHash();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				throw (new InternalError("Unable to calculate Certificate hash " +
						ex.getMessage()));
			}

			byte[] certHashReceived = certs[0].getCertHash();

			/* Lets compare */
			if (!Util.CompareByteArrays(certHashReal, certHashReceived))
			{
				throw (new TSATokenCompromisedException(
						"Certificate hash does not match " +
						"hash from ESSCertID"));
			}

			/* Check the signer certificates */
			VerifySignedDataWithCertificates(signedData);
		}

		LOGGER.debug("Signer infos verification OK.");
	}

	/**
	 * Checks the signatures of the SignedData and that the signer
	 * certificates allow time stamping.
	 *
	 * @param signedData SignedData to verify
	 *
	 * @throws Exception  On problem
	 */
	public static void VerifySignedDataWithCertificates(SignedData signedData)
	throws Exception
	{
		/* Check all signers */
		SignerInfo[] signerInfos = signedData.getSignerInfos();

		for (int i = 0; i < signerInfos.length; i++)
		{
			signedData.verifySignerInfo(i);

			List extendedKeyUsage = ((X509Certificate) Util.CertificateFromBytes(
					signedData.getSignerInfo(i).getEncoded())).getExtendedKeyUsage();

			/* Check extended key usage extension for id-kp-timeStamping */
			if (extendedKeyUsage != null &&
				!extendedKeyUsage.contains("1.3.6.1.5.5.7.3.8"))
			{
				throw (new SignatureException(
						"No id-kp-timeStamping OID present in extendedKeyUsage of " +
						"signer certificate"));
			}

			LOGGER.debug("SignedData verification OK.");
		}
	}

	/**
	 * Verifies the TSTInfo against a TimeStampReq.
	 *
	 * @param tstInfo TSTInfo as the result of a timestamping operation
	 * @param timeStampReq TimeStampReq which initiated the time stamp response
	 * @throws Exception On problem
	 *
	 */
	public static final void VerifyTSTInfo(TSTInfo tstInfo,
	    TimeStampReq timeStampReq) throws Exception
	{
		/* Compare the MessageImprint of TSTInfo with TimeStampReq */
		if (!tstInfo.getMessageImprint().equals(timeStampReq.getMessageImprint()))
		{
			throw (new TSATokenCompromisedException("Response has wrong MessageImprint"));
		}

		/* Compare the nonce with a nonce of a TimeStampReq - if is present in the request */
		if (timeStampReq.getNonce() instanceof BigInteger)
		{
			if (!(tstInfo.getNonce() instanceof BigInteger) || timeStampReq.getNonce().compareTo(tstInfo.getNonce()) != 0)
			{
				StringBuffer buff = new StringBuffer();
				buff.append("Nonce ");
				buff.append(timeStampReq.getNonce().toString());
				buff.append(" != ");
				buff.append(tstInfo.getNonce());

				throw (new TSATokenCompromisedException(buff.toString()));
			}
		}

		/* Compare the PolicyID of the TSTInfo to PolicyID of TimeStampReq */
		if (timeStampReq.getTSAPolicyID() instanceof Asn1ObjectIdentifier)
		{
			if (!tstInfo.getTSAPolicyID().equals(timeStampReq.getTSAPolicyID()))
			{
				throw (new TSAUnacceptedPolicyException("TimeStampResp includes an unacceptable policy"));
			}
		}

		/* Extensions */
		if (tstInfo.getExtensions() instanceof X509Extensions)
		{
			throw (new TSAUnacceptedExtensionsException("TimeStampResp includes unacceptable extensions"));
		}

		LOGGER.debug("TSTInfo verification OK.");
	}
}
