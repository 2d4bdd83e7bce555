package hu.telvilia.cryptosigno.api.a2.ocsp;

import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.OCSPVerifyException;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiInit;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.BasicOCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertificateStatus;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.GoodInfo;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPRequest_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.Request_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.ResponderID_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.RevokedInfo_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.SingleResponse_;
import hu.telvilia.cryptosigno.api.a2.timestamp.HttpInitializer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.util.UTIL;

/**
 * OCSPHandler for requesting OCSP data from the OCSP server at given ocspUrl.
 */
public abstract class AbstractOCSPHandler extends HttpInitializer implements OCSPHandler
{
	/**
	 * One logger serves every handler instance and the static verify methods.
	 */
	static Log LOGGER = LogFactory.getLog(AbstractOCSPHandler.class.getName());

// OCSP response status codes

	/** OCSP response status: OCSPResponse completed successfully */
	public static final int OCSP_RESPONSE_STATUS_SUCCESSFUL    = 0;
	/** OCSP response status: malformedRequest */
	public static final int OCSP_RESPONSE_STATUS_MALFORMED_REQUEST = 1;
	/** OCSP response status: internalError */
	public static final int OCSP_RESPONSE_STATUS_INTERNAL_ERROR = 2;
	/** OCSP response status: tryLater */
	public static final int OCSP_RESPONSE_STATUS_TRY_LATER = 3;
	/** OCSP response status: sigRequired */
	public static final int OCSP_RESPONSE_STATUS_SIG_REQUIRED = 5;
	/** OCSP response status: unauthorized */
	public static final int OCSP_RESPONSE_STATUS_UNAUTHORIZED = 6;

// CRL reason codes

	/** reasonCode: unspecified (0) */
	public static final int CRL_REASON_unspecified                = 0;
	/** reasonCode: keyCompromise (1) */
	public static final int CRL_REASON_keyCompromise              = 1;
	/** reasonCode: cACompromise (2) */
	public static final int CRL_REASON_cACompromise               = 2;
	/** reasonCode: affiliationChanged (3) */
	public static final int CRL_REASON_affiliationChanged         = 3;
	/** reasonCode: superseded (4) */
	public static final int CRL_REASON_superseded                 = 4;
	/** reasonCode: cessationOfOperation (5) */
	public static final int CRL_REASON_cessationOfOperation       = 5;
	/** reasonCode: certificateHold (6) */
	public static final int CRL_REASON_certificateHold            = 6;
	/** reasonCode: removeFromCRL (8) */
	public static final int CRL_REASON_removeFromCRL              = 8;
	/** reasonCode: privilegeWithdrawn (9) */
	public static final int CRL_REASON_privilegeWithdrawn         = 9;
	/** reasonCode: aACompromise (10) */
	public static final int CRL_REASON_aACompromise               = 10;

// OCSP client types

	/** OCSP client type: request will be generated without signature */
	public static final int OCSP_CLIENT_TYPE_UNSIGNED = 1;
	/** OCSP client type: request will be generated with the user key and certificate presented separately as function parameter */
	public static final int OCSP_CLIENT_TYPE_SIGNED_WITH_KEY = 2;
	/** OCSP client type: request will be generated with the signer key and user certificate from api control */
	public static final int OCSP_CLIENT_TYPE_SIGNED_WITH_CONTROL = 3;

// other constants

	public static int OCSP_REQUEST_NONCE_LENGTH;
	public static String TIME_DATE_FORMAT;
	public static boolean CERT_DETAILS;
	/**
	 * Governs the request nonce check, the response nonce presence check and the nonce equality
	 * check.
	 */
	private static boolean checkNonce;
// end of constants

	static
	{
		// Runs once on first use of this class, before the defaults below are assigned.
		A2ApiInit.Init();
		OCSP_REQUEST_NONCE_LENGTH = 64;
		TIME_DATE_FORMAT = "[dd.MM.yyyy HH:mm:ss]";
		CERT_DETAILS = true;
		checkNonce = true;
		// Nonce checking stays on unless the property is exactly "false", in any case. The
		// property is read once at class load, so changing it later has no effect.
		if ("false".equalsIgnoreCase(System.getProperty("hu.telvilia.cryptosigno.api.a2.A2OCSPChecker.CheckNonce"))) {
			checkNonce = false;
		}
	}

	/**
	 * Client connection interface to send OCSP request and to receive the OCSP response from the OCSP server.
	 */
	protected ClientConnection ClientConnection;

	/**
	 *  Creates OCSPHandler
	 */
	protected AbstractOCSPHandler()
	{
	}

	public abstract void init()
	throws MalformedURLException, NoSuchAlgorithmException, KeyManagementException;

	/**
	 * Returns the {@linkplain hu.telvilia.cryptosigno.api.a2.ocsp.OCSPClient OCSPClient} object.
	 */
	public abstract OCSPClient getOCSPClient();

	/**
	 * Returns the OCSP responder's X509Certificate.
	 */
	public abstract X509Certificate getResponderCertificate();

	/**
	 * Returns the issuer of the certificate passed as argument.
	 * 
	 * @param cert The certificate whose issuer is desired.
	 * @throws UnknownCertificateIssuerException if the issuer cannot be obtained
	 */
	public abstract X509Certificate issuerOfCertificate(X509Certificate cert) throws UnknownCertificateIssuerException;

	/**
	 * Sends the OCSPRequest encoded bytes to the OCSP server and waits for the response 
	 * from the server and returns the encoded bytes of the response.
	 */
	public byte[] sendOCSPRequestWaitForOCSPResponse(byte[] request)
	throws IOException
	{
		// ClientConnection is assigned by init(). Calling this before init() has run throws
		// NullPointerException.
		return this.ClientConnection.sendAndReceive(request);
	}

	/**
	 * Converts the given OCSP request to String for debug representation.
	 * 
	 * @param encoded OCSP request in encoded form
	 * @param detailed see {@link OCSPRequest_} ocspRequest.toString(detailed).
	 */
	public final String requestToString(byte[] encoded, boolean detailed)
	throws OCSPDecodeException
	{
		return new OCSPRequest_(encoded).toString(detailed);
	}

	/**
	 * Converts the given OCSP response to String for debug representation.
	 * 
	 * @param encoded OCSP response in encoded form
	 * @param detailed see {@link OCSPResponse_} ocspResponse.toString(detailed).
	 */
	public final String responseToString(byte[] encoded, boolean detailed)
	throws OCSPDecodeException
	{
		return new OCSPResponse_(encoded).toString(detailed);
	}

	/**
	 * Wraps the <code>X509Certificate</code> in an array with 1 element and forwards the call to
	 * the more general requestOCSP method.
	 */
	public final byte[] requestOCSP(X509Certificate cert)
	throws OCSPException, OCSPDecodeException, OCSPVerifyException
	{
		// A null issuer array makes the general method look up each issuer through
		// issuerOfCertificate.
		return requestOCSP(new X509Certificate[]{cert}, (X509Certificate[])null);
	}

	/**
	 * Requests the OCSP response for the given certificates and on success returns the OCSP response in encoded form.
	 * The issuer certificates for the given target certificates are looked up with issuerOfCertificate in the more general requestOCSP method.
	 */
	public final byte[] requestOCSP(X509Certificate[] cert)
	throws OCSPException, OCSPDecodeException, OCSPVerifyException
	{
		return requestOCSP(cert, (X509Certificate[])null);
	}

	/**
	 * Wraps the <code>X509Certificate</code> arguments in an array with 1 element and forwards the call to
	 * the more general requestOCSP method.
	 */
	public final byte[] requestOCSP(X509Certificate cert, X509Certificate issuercert)
	throws OCSPException, OCSPDecodeException, OCSPVerifyException
	{
		// The wrapping array is never null, so no issuer lookup happens here even when issuercert
		// is null.
		return requestOCSP(new X509Certificate[]{cert}, new X509Certificate[]{issuercert});
	}

	/**
	 * Requests the OCSP response for the given certificates and on success returns the OCSP response in encoded form.
	 * The request is prepared with the <code>OCSPClient</code> and sent through the <code>ClientConnection</code> object to the OCSP server.
	 * The OCSP response is verified if it is valid.
	 * 
	 * @param certs the certificates to query for revocation status
	 */
	public final byte[] requestOCSP(X509Certificate[] certs, X509Certificate[] issuercerts)
	throws OCSPException, OCSPDecodeException, OCSPVerifyException
	{
		StringBuffer buf = new StringBuffer();

		if (certs == null) {
			throw new NullPointerException("null targetcertificates");
		}
		// Issuers are resolved index by index, so issuercerts[i] belongs to certs[i]. The first
		// lookup failure aborts the whole request as an OCSPException. An empty certs array passes
		// through here with no lookups and is rejected below.
		if (issuercerts == null) {
			int n = certs.length;
			issuercerts = new X509Certificate[n];
			for (int i=0; i<n; i++) {
				X509Certificate issuercert = null;
				try {
					issuercert = issuerOfCertificate(certs[i]);
				} catch (UnknownCertificateIssuerException e) {
					throw new OCSPException(e.getMessage(), e);
				}
				issuercerts[i] = issuercert;
			}
		}

		// Empty arrays are reported as NullPointerException, not IllegalArgumentException.
		if (certs.length == 0) {
			throw new NullPointerException("empty targetcertificates");
		}
		if (issuercerts.length == 0) {
			throw new NullPointerException("empty issuercertificates");
		}
		// The two arrays are used as pairs by index, so their lengths must match.
		if (certs.length != issuercerts.length) {
			throw new IllegalArgumentException("targetcertificates and issuercertificates must have the same size");
		}

		// first generate the OCSP request in an OCSPRequest object.
		OCSPRequest_ request = getOCSPClient().generateOCSPRequest(certs, issuercerts);
		// Per-certificate info logging happens only for single-target requests.
		if (certs.length == 1 && LOGGER.isInfoEnabled()) {
			// buf is reused for each message, so it is cleared first.
			buf.setLength(0);
			buf.append("\n-----> Requesting OCSP for target certificate: ");
			buf.append("\n\t");
			buf.append(Util.CertificateDescription(certs[0]));
			LOGGER.info(buf.toString());
		}
		if (LOGGER.isDebugEnabled()) {
			buf.setLength(0);
			buf.append("\n-----> OCSP request sent: \n");
			buf.append(request.toString());
			buf.append("\n\n\n");
			LOGGER.debug(buf.toString());
		}

		// then send the OCSP request to an OCSP responder.
		try {
			// The caller gets these raw response bytes back. The parsed object is used only for
			// logging and verification.
			byte[] response = sendOCSPRequestWaitForOCSPResponse(request.getEncoded());
			OCSPResponse_ ocspResponse = new OCSPResponse_(response);
			if (LOGGER.isDebugEnabled()) {
				buf.setLength(0);
				buf.append("\n-----> Got OCSP response:\n");
				buf.append(ocspResponse.toString());
				LOGGER.debug(buf.toString());
			}
			LOGGER.debug("Verifying OCSP request and response ...");
			//verify the OCSP response
			VerifyOCSPResponse(ocspResponse, request, getResponderCertificate());
			// Without a configured responder, the signer must equal every issuer or carry a
			// signature made with that issuer's key and the id-kp-OCSPSigning extended key usage.
			// Example: with two targets from CA1 and CA2,
			// the request fails unless the one signer is accepted by both CAs.
			if (getResponderCertificate() == null)
			{
				// without a configured responder the signer must be the issuer CA or be certified by it for OCSP signing
				X509Certificate signer = GetOCSPResponseSignerCertificate(ocspResponse);
				for (int i = 0; i < issuercerts.length; i++)
				{
					boolean authorized = signer != null && signer.equals(issuercerts[i]);
					if (!authorized && signer != null && issuercerts[i] != null)
					{
						try {
							// This succeeds only if the signer certificate was signed with this
							// issuer's key and carries id-kp-OCSPSigning. Any
							// GeneralSecurityException counts as not authorized.
							signer.verify(issuercerts[i].getPublicKey());
							List signerUsages = signer.getExtendedKeyUsage();
							authorized = signerUsages != null && signerUsages.contains("1.3.6.1.5.5.7.3.9");
						} catch (GeneralSecurityException e) {
							authorized = false;
						}
					}
					if (!authorized)
					{
						throw new OCSPVerifyException("OCSP response signer certificate is not issued by the issuer of the target certificate");
					}
				}
			}
			// Status decoding here only feeds the log. Any exception is dropped, so logging never
			// fails an already verified request.
			if (certs.length == 1 && LOGGER.isInfoEnabled())
			{
				try
				{
					CertificateStatus states = getCertStatus(certs[0], issuercerts[0], response);
					
					buf.setLength(0);
					buf.append("\n-----> OCSP status for target certificate: ");
					if (states instanceof GoodInfo) {
						buf.append("GOOD");
					} else if (states instanceof RevokedInfo_) {
						buf.append(states);
					} else {
						buf.append("UNKNOWN");
					}
					buf.append("\n\t");
					buf.append(Util.CertificateDescription(certs[0]));
					LOGGER.info(buf.toString());
				} catch (Exception e) {
				}
			}
			return response;
		}
		catch (IOException e){ 
			// Only transport errors are wrapped. Decode and verify exceptions propagate as thrown.
			throw new OCSPException("IO error at requesting OCSP", e);
		}
	}

	/**
	 * Looks up a certificate which must be contained in one of the received OCSPResponse objects by its serial number 
	 * and returns the revokationStatus of that certificate (the issuer is looked up with issuerOfCertificate)
	 * @return {@link GoodInfo} or {@link RevokedInfo_} or an unknown status
	 */
	public final CertificateStatus getCertStatus(X509Certificate cert, byte[] encoded)
	throws OCSPDecodeException, OCSPException
	{
		return getCertStatus(cert, null, encoded);
	}

	/**
	 * Looks up a certificate which must be contained in one of the received OCSPResponse objects by its serial number 
	 * and returns the revokationStatus of that certificate.
	 * @return {@link GoodInfo} or {@link RevokedInfo_} or an unknown status
	 */
	public final CertificateStatus getCertStatus(X509Certificate cert, X509Certificate issuercert, byte[] encoded)
	throws OCSPDecodeException, OCSPException
	{
		StringBuffer buf = new StringBuffer();

		// The issuer is looked up only when the caller did not supply one.
		if (issuercert == null) {
			try {
				issuercert = issuerOfCertificate(cert);
			} catch (UnknownCertificateIssuerException e) {
				throw new OCSPException(e.getMessage(), e);
			}
		}

		// This only decodes the bytes and does not check the response signature. Pass bytes that
		// were already verified, as requestOCSP returns them.
		BasicOCSPResponse_ basicResponse = new OCSPResponse_(encoded).getBasicOCSPResponse();
		CertificateStatus states = basicResponse.getCertStatus(cert, issuercert);

		return states;
	}

	public Log getLogger()
	{
		return LOGGER;
	}

	/**
	 * Verifies an OCSPRequest object: checks that it contains a nonce (if nonce checking is enabled)
	 * and that its signature is verified.
	 */
	public final static void VerifyOCSPRequest(OCSPRequest_ request)
	throws OCSPDecodeException, OCSPVerifyException, OCSPException
	{
		LOGGER.debug("Verifying OCSP request ...");

		// With nonce checking off, a request without a nonce is accepted.
		byte[] request_nonce = request.getNonceBytes();

		// check for nonce if needed
		if (checkNonce && request_nonce == null) {
			throw new OCSPVerifyException("OCSP request doesn't contain nonce");
		}

		// check request signature
		if (!request.verify())
		{
			throw new OCSPVerifyException("OCSP request signature is not verified");
		}

		LOGGER.debug("OCSP request verification OK.");
	}

	/**
	 * Verifies the validity/signature of an OCSPResponse object: verifies the request, then the response
	 * status, signature, signer certificate, responderID, CertIDs, critical extensions and nonce.
	 */
	public final static void VerifyOCSPResponse(OCSPResponse_ response, OCSPRequest_ request, X509Certificate responder)
	throws OCSPDecodeException, OCSPVerifyException, OCSPException
	{
		StringBuffer buf = new StringBuffer();

		// The request is checked before the response, so a request without a nonce fails even when
		// the response itself is fine.
		VerifyOCSPRequest(request);

		LOGGER.debug("Verifying OCSP response ...");
		try
		{
			// 1 verify OCSP response signature and validity
			//
			int status = response.getStatus();
			byte[] responseNonce = null;

			// Only status 0 is processed. Status 4, which has no constant here, and any other code
			// fall to default.
			switch (status)
			{
				case OCSP_RESPONSE_STATUS_SUCCESSFUL:
					BasicOCSPResponse_ basicResponse = response.getBasicOCSPResponse();
					byte[] request_nonce = request.getNonceBytes();
					// A missing response nonce is tolerated only when nonce checking is off.
					responseNonce = response.getBasicOCSPResponse().getNonceBytes();
					
					// check for nonce if needed
					if (checkNonce && responseNonce == null) {
						throw new OCSPVerifyException("OCSP response doesn't contain nonce");
					}
					
					//find the certificate in the response which verifies its signature
					X509Certificate [] arrCert = basicResponse.getCerts("TelviliaCryptoProvider");
					PublicKey publicKey = null;
					X509Certificate usedResponseSigner = null;
					for (int i = 0; i < arrCert.length; i++)
					{
						X509Certificate cert = arrCert[i];
						if (basicResponse.verify(cert.getPublicKey()))
						{
							usedResponseSigner = cert;
							publicKey = usedResponseSigner.getPublicKey();
							break;
						}
					}
					// A configured responder overrides the embedded signer. Its key is used for
					// the final check, and a response verified by any other embedded certificate
					// is rejected.
					if (responder != null)
					{
						publicKey = responder.getPublicKey();
						if (usedResponseSigner == null)
						{
							usedResponseSigner = responder;
						}
						if (usedResponseSigner != null && !responder.equals(usedResponseSigner))
						{
							buf.setLength(0);
							buf.append("Expected responder certificate: \n\t");
							buf.append(Util.CertificateDescription(responder));
							buf.append("\n");
							buf.append("But response is signed with a different certificate: \n\t"); 
							buf.append(Util.CertificateDescription(usedResponseSigner));
							throw new OCSPVerifyException(buf.toString());
						}
					}
					
					if (!basicResponse.verify(publicKey))
					{
						throw new OCSPVerifyException("OCSP response signature is not verified");
					}
					LOGGER.debug("OCSP response signature verification OK.");
					buf.setLength(0);
					buf.append("\nOCSP response produced at: "); 
					buf.append(Util.FormatDateLong(basicResponse.getProducedAt()));

					buf.append("\nOCSP response signed with: ");
					buf.append(Util.CertificateDescription(usedResponseSigner));

					// The signer must be valid at the response's production time, not at the
					// current time.
					usedResponseSigner.checkValidity(basicResponse.getProducedAt());
							
					// read the extended key usages from the re-parsed encoded signer certificate
					List extkeyusages = ((X509Certificate)Util.CertificateFromBytes(usedResponseSigner.getEncoded())).getExtendedKeyUsage();
					// A null list means the signer certificate has no extended key usage
					// extension, and that is accepted.
					if (extkeyusages != null)
					{
						// there're some extended usages: OIDs must be present 1.3.6.1.5.5.7.3.9 or 2.5.29.37.0
						if (! ( extkeyusages.contains("1.3.6.1.5.5.7.3.9") || extkeyusages.contains("2.5.29.37.0") ) )
						{
							throw new OCSPVerifyException("No id-kp-OCSPSigning or anyExtendedKeyUsage OID present in extendedKeyUsage of response signer certificate");
						}
					}
					
					// check responderID (by name or by key)
					ResponderID_ jcaResponderId = new ResponderID_(usedResponseSigner.getSubjectX500Principal());
					ResponderID_ bcResponderId = new ResponderID_(usedResponseSigner.getPublicKey());
					ResponderID_ respRespId = basicResponse.getResponseData().getResponderID();
					
					if (! (respRespId.equals(jcaResponderId) || respRespId.equals(bcResponderId) ) )
					{
						throw new OCSPVerifyException("ResponderID in response doesn't match with response signer certificate");
					}
					LOGGER.debug("OCSP response ResponderID verification OK.");

					// 2 verify that every requested CertID is answered in the response
					Vector request_ids = new Vector();
					Vector response_ids = new Vector();
					Request_[] requests = request.getRequestList();
					SingleResponse_[] singleResps = basicResponse.getResponses();

					// verify that the same number of responses/requests has arrived
					if (requests.length != singleResps.length)
					{
						throw new OCSPVerifyException("Number of CertIDs in OCSP response doesn't fit to request");
					}

					for (int i = 0; i < requests.length; i++)
					{
						request_ids.addElement(requests[i].getCertID());
					}

					for (int i = 0; i < singleResps.length; i++)
					{
						response_ids.addElement(singleResps[i].getCertID());
					}

					// every certID in the OCSP request must be present in the response
					for (int i = 0; i < requests.length; i++)
					{
						// contains relies on CertID equals. The order of the responses is not
						// compared, only membership together with the equal count checked above.
						if (!response_ids.contains(request_ids.elementAt(i)))
						{
							buf.setLength(0);
							buf.append("CertID from OCSP request is not found in response: \n");
							buf.append(request_ids.elementAt(i).toString());
							throw new OCSPVerifyException(buf.toString());
						}
					}

					// 3 check OCSP response extensions
					// only the nonce is processed, so any critical extension is rejected
					if (basicResponse.getCriticalExtensionOIDs().size() > 0)
					{
						// Any critical extension fails, including a nonce extension marked
						// critical.
						throw new OCSPVerifyException("OCSP response contains unsupported critical extension(s)");
					}

					// check nonce if needed
					if (checkNonce)
					{
						// With checking on, both nonces are non-null here. The request nonce was
						// checked in VerifyOCSPRequest and the response nonce above.
						if (!UTIL.EqualsBlock(request_nonce, responseNonce)) {
							throw new OCSPVerifyException("Response nonce is different");
						}
						LOGGER.debug("Nonce verification in request and response OK.");
					}
					LOGGER.debug("OCSP request and response verification OK.");
					// end of this case
					break;
				// Statuses reported by the responder raise OCSPException rather than
				// OCSPVerifyException.
				case OCSP_RESPONSE_STATUS_MALFORMED_REQUEST:
					throw new OCSPException("OCSP response status: malformedRequest");
				case OCSP_RESPONSE_STATUS_INTERNAL_ERROR:
					throw new OCSPException("OCSP response status: internalError");
				case OCSP_RESPONSE_STATUS_TRY_LATER:
					throw new OCSPException("OCSP response status: tryLater");
				case OCSP_RESPONSE_STATUS_SIG_REQUIRED:
					throw new OCSPException("OCSP response status: sigRequired");
				case OCSP_RESPONSE_STATUS_UNAUTHORIZED:
					throw new OCSPException("OCSP response status: unauthorized");
				default:
					throw new OCSPException("Unknown OCSP response status code");
			}
		}
		catch(OCSPException exception)
		{
			// Failures that already have the OCSP exception types pass through unchanged.
			throw exception;
		}
		catch(NoSuchProviderException exception)
		{
			throw new OCSPException(exception.getClass().getName(), exception);
		}
		catch(CertificateNotYetValidException exception)
		{
			// Validity failures append buf, which by now holds the production time and the signer
			// description.
			throw new OCSPVerifyException(
				exception.getClass().getName() + buf, exception);
		}
		catch(CertificateExpiredException exception)
		{
			throw new OCSPVerifyException(
				exception.getClass().getName() + buf, exception);
		}
		catch(CertificateException exception)
		{
			// Other certificate errors are reported without the buf details.
			throw new OCSPVerifyException(exception.getClass().getName(), exception);
		}
	}

	/**
	 * Returns the X509Certificate which was used for OCSP response signing
	 * 
	 * @param response OCSP response
	 * @return the signer certificate, or null if no certificate in the response verifies it
	 */
	public static X509Certificate GetOCSPResponseSignerCertificate(OCSPResponse_ response)
	{
		// Returns null when the response cannot be decoded or no embedded certificate verifies it.
		// All exceptions are swallowed.
		X509Certificate ret = null;
		StringBuffer buf = new StringBuffer();

		try
		{
			BasicOCSPResponse_ basicResponse = response.getBasicOCSPResponse();

			// Uses the same first-match rule as VerifyOCSPResponse, so requestOCSP checks the same
			// signer that passed verification.
			X509Certificate [] arrCert = basicResponse.getCerts("TelviliaCryptoProvider");
			for (int i = 0; i < arrCert.length; i++)
			{
				X509Certificate cert = arrCert[i];
				if (basicResponse.verify(cert.getPublicKey()))
				{
					ret = cert;
					break;
				}
			}
		}
		catch(Exception exception)
		{
		}

		return ret;
	}

}
