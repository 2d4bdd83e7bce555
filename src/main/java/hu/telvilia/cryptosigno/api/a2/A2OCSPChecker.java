/*
 * Checks OCSP responses against certificates, using the control object's certificate checker to
 * find issuers and its settings for freshness limits. The verify methods decode a response if
 * needed and confirm that it has a successful status. They then confirm that an embedded signer
 * certificate signed it, that this signer was valid at producedAt, was signed by its issuer, is
 * allowed to sign OCSP and matches the responder ID. checkOCSPResponse is a separate step that
 * finds the target certificate's SingleResponse and compares its times with a reference date. The
 * verify and check methods report their start to the control object and report their end in a
 * finally block.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPEncodeException;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.OCSPVerifyException;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPChecker;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.BasicOCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertID_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertificateStatus;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.ResponderID_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.SingleResponse_;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class A2OCSPChecker implements OCSPChecker {

	static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2OCSPChecker");
	/**
	 * Held as the implementation type because the methods read its certificateChecker, timeChecker
	 * and OCSP limit getters.
	 */
	private A2ApiControlImpl control;

	@Override
	public String toString(byte[] value, boolean verbose) throws OCSPDecodeException{
		OCSPResponse_ ocspBasicResponse = new OCSPResponse_(value);
		String s = ocspBasicResponse.toString(verbose);
		return(s);
	}

	/**
	 * The issuer must be known before decoding, because the status lookup matches the response
	 * against both the certificate and its issuer. This method does not check the response's
	 * signature or freshness.
	 */
	@Override
	public CertificateStatus getCertStatus(X509Certificate certificate, byte[] ocspResponse) 
			throws UnknownCertificateIssuerException, OCSPDecodeException, OCSPException {

		StringBuffer sb = new StringBuffer();
		X509Certificate issuer = control.certificateChecker.issuerOfCertificate(certificate);
		if (issuer == null) {
			sb.setLength(0);
			sb.append("Unknown issuer: ").append(certificate.getIssuerX500Principal().getName()).append("\n")
			.append(Util.CertificateToString(certificate));
			throw new UnknownCertificateIssuerException(sb.toString());
		}

		OCSPResponse_ ocspBasicResponse = new OCSPResponse_(ocspResponse);
		return(ocspBasicResponse.getBasicOCSPResponse().getCertStatus(certificate, issuer));
	}

	
	/**
	 * Failures are normalised to OCSPVerifyException. One already of that type is rethrown
	 * unchanged, another OCSPException keeps only its message, and any other exception is wrapped
	 * as the cause.
	 */
	public void verifyOCSPResponse(OCSPResponse_ ocspResponse_) 
			throws OCSPVerifyException {

		control.notifyOperationStart("verifyOCSPResponse");
		try {
			verifyBasicResponse(ocspResponse_, null);
		} catch (OCSPVerifyException t) {
			throw t;
		} catch (OCSPException t) {
			throw new OCSPVerifyException(t.getMessage());
		} catch (Exception t) {
			throw new OCSPVerifyException(t);
		} finally {
			control.notifyOperationEnd("verifyOCSPResponse");
		}
	}

	/**
	 * Passes null for the decoded form, so verifyBasicResponse decodes these bytes itself.
	 */
	public void verifyOCSPResponse(byte[] ocspResponse) 
			throws OCSPVerifyException {

		control.notifyOperationStart("verifyOCSPResponse");		
		try {
			verifyBasicResponse(null, ocspResponse);
		} catch (OCSPVerifyException t) {
			throw t;
		} catch (OCSPException t) {
			throw new OCSPVerifyException(t.getMessage());
		} catch (Exception t) {
			throw new OCSPVerifyException(t);
		} finally {
			control.notifyOperationEnd("verifyOCSPResponse");
		}
	}

	/**
	 * Expects a non-null decoded response or non-null bytes. When both are given, the bytes are
	 * ignored.
	 */
	private void verifyBasicResponse(OCSPResponse_ ocspResponse_, byte[] ocspResponse) throws Exception {

		X509Certificate ocspCertificate = null;
		PublicKey ocspPublicKey = null;

		if (ocspResponse_ == null) {
			ocspResponse_ = new OCSPResponse_(ocspResponse);
		}
		// Only the successful status goes on to signature checks, and each known failure status
		// gets its own message. An unrecognised code is reported as a decoding error.
		int responseStatus = ocspResponse_.getStatus();
		// OCSP responseStatus codes (4 is not used)
		switch (responseStatus) {
		case AbstractOCSPHandler.OCSP_RESPONSE_STATUS_SUCCESSFUL:
			break;
		case AbstractOCSPHandler.OCSP_RESPONSE_STATUS_MALFORMED_REQUEST:
			throw new OCSPVerifyException("OCSP response status: malformedRequest");
		case AbstractOCSPHandler.OCSP_RESPONSE_STATUS_INTERNAL_ERROR:
			throw new OCSPVerifyException("OCSP response status: internalError");
		case AbstractOCSPHandler.OCSP_RESPONSE_STATUS_TRY_LATER:
			throw new OCSPVerifyException("OCSP response status: tryLater");
		case AbstractOCSPHandler.OCSP_RESPONSE_STATUS_SIG_REQUIRED:
			throw new OCSPVerifyException("OCSP response status: sigRequired");
		case AbstractOCSPHandler.OCSP_RESPONSE_STATUS_UNAUTHORIZED:
			throw new OCSPVerifyException("OCSP response status: unauthorized");
		default:
			throw new OCSPDecodeException("Unknown OCSP response status code");
		}
		BasicOCSPResponse_ basicOcspResponse_ = ocspResponse_.getBasicOCSPResponse();
		
		// The embedded certificates are tried in order, and the first whose public key verifies
		// the response signature becomes the signer. If the list is empty or no key verifies, the
		// signer stays null.
		for (X509Certificate cert :  basicOcspResponse_.getCerts("TelviliaCryptoProvider")) {
			if (basicOcspResponse_.verify(cert.getPublicKey())) {
				ocspCertificate = cert;
				ocspPublicKey = cert.getPublicKey();
				break;
			}
		}
		if (ocspCertificate == null) {
			throw new OCSPVerifyException("OCSP response doesn't contain OCSP signer certificate");
		}
		if (!basicOcspResponse_.verify(ocspPublicKey)) {
			throw new OCSPVerifyException("OCSP response signature is not verified");
		}
		// Validity is checked at producedAt rather than the current time, so an older response
		// stays acceptable after its signer expires. An expired or not-yet-valid signer throws a
		// certificate exception, which the public wrappers wrap.
		ocspCertificate.checkValidity(basicOcspResponse_.getProducedAt());
		// The signer must chain one level up to an issuer known to the certificate checker.
		X509Certificate ocspIssuer = control.certificateChecker.issuerOfCertificate(ocspCertificate);
		if (ocspIssuer == null) {
			throw new OCSPVerifyException("Unknown issuer of OCSP signer certificate: "
					+ ocspCertificate.getIssuerX500Principal().getName());
		}
		// Any failure of the issuer signature check, whatever its cause, is reported with this
		// single message.
		try {
			ocspCertificate.verify(ocspIssuer.getPublicKey());
		} catch (Exception e) {
			throw new OCSPVerifyException("OCSP signer certificate is not signed by its issuer");
		}
		X509Certificate ocspCert = (X509Certificate)Util.CertificateFromBytes(ocspCertificate.getEncoded());
		// The rule reads from the certificate rebuilt from its encoded bytes. Without extended key
		// usage, a certificate passes only if getBasicConstraints is 0 or more, while a non-CA
		// returns -1 and is rejected. With extended key usage, at least one of the two listed OIDs
		// must be present.
		List<String> extKeyUsage = ocspCert.getExtendedKeyUsage();
		// id-kp-OCSPSigning and anyExtendedKeyUsage
		if ((extKeyUsage == null && ocspCert.getBasicConstraints() < 0)
				|| (extKeyUsage != null
				&& !extKeyUsage.contains("1.3.6.1.5.5.7.3.9")
				&& !extKeyUsage.contains("2.5.29.37.0")))
			throw new OCSPVerifyException("No id-kp-OCSPSigning or anyExtendedKeyUsage OID present in extendedKeyUsage of response signer certificate");

		// The response may name its responder either by subject name or by key, so both forms are
		// built and either may match.
		ResponderID_ responderName_ = new ResponderID_(ocspCertificate.getSubjectX500Principal());
		ResponderID_ responderKey_ = new ResponderID_(ocspCertificate.getPublicKey());
		ResponderID_ resrID = basicOcspResponse_.getResponseData().getResponderID();
		if (!(resrID.equals(responderName_) || resrID.equals(responderKey_)))
			throw new OCSPVerifyException("ResponderID in response doesn't match with response signer certificate");

		// No critical extension is handled, so any critical extension at all rejects the response.
		if (basicOcspResponse_.getCriticalExtensionOIDs().size() > 0) {
			throw new OCSPVerifyException("OCSP response contains unsupported critical extension(s)");
		}
	}
	
	/**
	 * Checks only freshness and the match of the target certificate, not the signature, so callers
	 * run verifyOCSPResponse separately.
	 */
	public void checkOCSPResponse(X509Certificate certificate, byte[] ocspResponse, Date now) 
			throws OCSPDecodeException, OCSPVerifyException, UnknownCertificateIssuerException {

		// When freshness checking is off, the method returns before decoding, before any issuer
		// lookup and before notifying the operation start.
		if (!control.isOCSPFreshnessCheckEnabled()) {
			return;
		}

		if (now == null) {
			// A null reference date falls back to the time checker's date.
			now = control.timeChecker.getDate2();
		}
		StringBuffer sb = new StringBuffer();

		control.notifyOperationStart("checkOCSPResponse");
		try {
			OCSPResponse_ ocspBasicResponse = new OCSPResponse_(ocspResponse);
			BasicOCSPResponse_ basicOcspResponse_ = ocspBasicResponse.getBasicOCSPResponse();

			X509Certificate issuerCertificate = 
					control.certificateChecker.issuerOfCertificate(certificate);
			if (issuerCertificate == null) {
				sb.setLength(0);
				sb.append("Unknown issuer: ").append(certificate.getIssuerX500Principal().getName()).append("\n")
				.append(Util.CertificateToString(certificate));
				throw new UnknownCertificateIssuerException(sb.toString());
			}

			Calendar localCalendar;
			// The lookup key uses SHA-1 over the issuer, plus the target's serial number. A
			// SingleResponse is found only if CertID_.equals treats its CertID as equal, and the
			// first such match is used.
			CertID_ certID = new CertID_(CertID_.HASH_SHA1, issuerCertificate, certificate.getSerialNumber());
			SingleResponse_[] responses = basicOcspResponse_.getResponses();
			SingleResponse_ singleResponse_ = null;
			for (int i=0, ie=responses.length; i<ie; i++) {
				CertID_ certIDx = responses[i].getCertID();
				if (certID.equals(certIDx)) {
					singleResponse_ = responses[i];
					break;
				}
			}
			if (singleResponse_ == null) {
				sb.setLength(0);
				sb.append("No SingleResponse found in OCSPResponse for target certificate: ")
				.append(Util.CertificateToString(certificate));
				throw new OCSPVerifyException(sb.toString());
			}
			Date producedAt = basicOcspResponse_.getProducedAt();
			Date thisUpdate = singleResponse_.getThisUpdate();
			Date nextUpdate = singleResponse_.getNextUpdate();
			
			// check producedAt - now
			localCalendar = new GregorianCalendar();
			// Example: producedAt 10:00 with a limit of 60 gives a deadline of 11:00. A date of
			// 11:01 is rejected, while exactly 11:00 is not after the deadline and passes. The
			// limits are counted in minutes.
			localCalendar.setTime(producedAt);
			localCalendar.add(Calendar.MINUTE, control.getOCSPAfterProducedAtLimit());
			if (now.after(localCalendar.getTime())) {
				sb.setLength(0);
				sb.append("\n\t").append("OCSP producedAt: ").append(Util.FormatDateLong(producedAt))
				.append("\n\t").append("OCSPAfterProducedAtLimit: ").append(control.getOCSPAfterProducedAtLimit())
				.append("\n\t").append("current date (").append(Util.FormatDateLong(now)).append(") is after ")
				.append(Util.FormatDateLong(localCalendar)).append(" date");
				throw new OCSPVerifyException("This OCSP response is labelled to expired by OCSPProducedAtLimit checking"+sb);
			}
			// check thisUpdate - now
			localCalendar = new GregorianCalendar();
			// The same deadline rule is applied to thisUpdate, using its own minute limit.
			localCalendar.setTime(thisUpdate);
			localCalendar.add(Calendar.MINUTE, control.getOCSPAfterThisUpdateLimit());
			if (now.after(localCalendar.getTime())) {
				sb.setLength(0);
				sb.append("\n\t").append("OCSP thisUpdate: ").append(Util.FormatDateLong(thisUpdate))
				.append("\n\t").append("OCSPAfterThisUpdateLimit: ").append(control.getOCSPAfterThisUpdateLimit())
				.append("\n\t").append("current date (").append(Util.FormatDateLong(now)).append(") is after ")
				.append(Util.FormatDateLong(localCalendar)).append(" date");
				throw new OCSPVerifyException("This OCSP response is labelled to expired by OCSPThisUpdateLimit checking"+sb);
			}
			// check nextUpdate - now
			sb.setLength(0);
			sb.append("\n\t").append("OCSP nextUpdate: ").append(Util.FormatDateLong(nextUpdate))
			.append("\n\t").append("OCSPAfterNextUpdateLimit: ").append(control.getOCSPAfterNextUpdateLimit())
			.append("\n\t").append("current date (").append(Util.FormatDateLong(now)).append(") is after ");
			// A missing nextUpdate skips this check, so such a response is limited only by the two
			// checks above.
			if (nextUpdate != null) {
				localCalendar = new GregorianCalendar();
				localCalendar.setTime(nextUpdate);
				localCalendar.add(Calendar.MINUTE, control.getOCSPAfterNextUpdateLimit());
				if (now.after(localCalendar.getTime())) {
					sb.append(Util.FormatDateLong(localCalendar)).append(" date");
					throw new OCSPVerifyException("This OCSP response is labelled to expired by OCSPNextUpdateLimit checking"+sb);
				}
			}
			return;
		} 
		catch (OCSPEncodeException x) {
			// An OCSPEncodeException thrown in this block is reported as a failure to build the
			// CertID, keeping the original as the cause.
			throw new OCSPVerifyException("Unable to create CertID for the target certificate", x);
		}
		finally {
			control.notifyOperationEnd("checkOCSPResponse");			
		}
	}

	/**
	 * Any A2ApiControl passed here must be an A2ApiControlImpl, or the cast throws
	 * ClassCastException.
	 */
	A2OCSPChecker(A2ApiControl control) {
		this.control = (A2ApiControlImpl)control;
	}
}
