package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPEncodeException;
import hu.telvilia.cryptosigno.api.OCSPVerifyException;
import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPChecker;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPUtils;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampChecker;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Digester;
import hu.telvilia.cryptosigno.api.a2.xml.objects.MessageImprint;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ProperCRLInfo;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.w3c.dom.Element;

import telvilia.tsa.asn.cms.CMSException;
import telvilia.tsa.asn.tsp.TimeStampResp;

/**
 * XMLSignature specialisation that, after signature verification, runs the revocation, time stamp,
 * OCSP, policy and certification path checks over the signer, time stamp, OCSP and attribute
 * certificates it has collected.
 */
class A2XMLSignature extends XMLSignature {
	protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");
	private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	private A2XMLSignatureFactory context;
	
	private Date signingTime;
	
	private Element signatureElement;
	
	private RevocationValuesType revocationValues;
	
	private VerificationReport certificateSource;
	int gracePeriodMinutes;
	private boolean checkSignatureTimeStamp;
	/**
	 * Trust anchors passed to every certification path validation at the end of checkRevocation.
	 */
	private Vector trustAnchors;
	private ArrayList timeStamps;
	private ArrayList dataObjectReferences2;
	private ArrayList acHolderPkcs;
	private ArrayList acIssuerPkcs;

	/**
	 * Runs every check and returns false if any of them recorded an INVALID result in
	 * certificateSource. Some failures are thrown instead: time stamp failures, OCSP response
	 * verification and missing-certificate lookups. Certificates from the missing-certificate
	 * checks are appended to certificatesWithInfo, each certificate once, with the time at which
	 * it was first met.
	 */
	private boolean checkRevocation(List certificatesWithInfo, boolean isLongSignaturePeriod) throws CRLException, LoginException, TimeStampDecodeException, CertPathBuilderException, TimeStampDecodeException, TimeStampVerifyException, Base64DecodingException, CMSException, BadApiUsageException, ApiXMLException, IOException, OCSPDecodeException, OCSPEncodeException, OCSPVerifyException, Exception {
		int requiredSubject = 1;
		XMLVerifyContext verifyContext = getVerifyContext();

        boolean checkOk = true;

	    // check the signer certificate
	    
		List certPathCertList = new ArrayList();
		// Parallel to certPathCertList: times.get(i) is the validation time for
		// certPathCertList.get(i). Both lists must grow together, and a certificate keeps the time
		// from its first occurrence.
		List times = new ArrayList();
		// check missing certs only once
		List checkedMissingCerts = new ArrayList();
	    // Shared message buffer. It is reset before each check so one message never carries text
	    // from an earlier one.
	    StringBuffer sb = new StringBuffer();

	    // signer certificate CRL check when a trust service status list is present
	    if (context.trustServiceStatusList != null) {
            // With a trust service status list present, this override turns off every later block
            // guarded by isLongSignaturePeriod. The signer certificate is then checked only by the
            // CRL lookup below.
            isLongSignaturePeriod = false;
            try {
		    	X509Certificate signerCert = certificateSource.getSignerOrSigningCertificate();
    			Date checkTime = XMLSignatureFactory.DetermineEndOfGracePeriod(gracePeriodMinutes, signingTime, signingTime);
    	        ProperCRLInfo crlInfo = new ProperCRLInfo(signerCert, 1, 
    	        										  isLongSignaturePeriod, 
    	        										  checkTime);
                X509CRL crl = context.apiControl.getCRLAccessHelper().properCRL(crlInfo);
                sb.setLength(0);
            	if (!XMLSignatureFactory.CheckRevocationByCRL(signerCert, crl, signingTime, checkTime, sb)) {
                    checkOk = false;
                    certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 1 ,sb, log);
                    certificateSource.setVerificationStatus("INVALID");
            	}
            } catch (Throwable ccfe) {
            	checkOk = false;
            	sb.setLength(0);
            	sb.append("Revocation check of the signer certificate failed: ");
            	sb.append(ccfe.getMessage());
            	certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 1 ,sb, log);
            	certificateSource.setVerificationStatus("INVALID");
            }
	    }

		if (!context.apiControl.isBypassRevocationCheckEnabled() && isLongSignaturePeriod) {
		    X509Certificate signerCert = certificateSource.getSignerOrSigningCertificate();
		    X509Certificate issuerCert = findIssuerCertificate(signerCert);
			Date checkTime = XMLSignatureFactory.DetermineEndOfGracePeriod(gracePeriodMinutes, signingTime, signingTime);
			// An embedded OCSP response for this signer/issuer pair takes precedence. A CRL is
			// fetched only when none is present.
			if (!OCSPUtils.ContainsOCSPResponseWithInfo(certificateSource.getOCSPResponses() ,signerCert, issuerCert)) {
				// ellenőrizzük a certificate-t
		          ProperCRLInfo crlInfo;
		          // A positive grace period selects true for the third ProperCRLInfo argument;
		          // zero or a negative value selects false.
		          if (gracePeriodMinutes > 0) 
		          		crlInfo = new ProperCRLInfo(signerCert, 1, 
		                                               				true, 
		                                               				checkTime);
		          else
		                crlInfo = new ProperCRLInfo(signerCert, 1, 
		                                               				false, 
		                                               				checkTime);
                X509CRL crl = context.apiControl.getCRLAccessHelper().properCRL(crlInfo);
                sb.setLength(0);
				if (!XMLSignatureFactory.CheckRevocationByCRL(signerCert, crl, signingTime, checkTime, sb)) {
                    checkOk = false;
                    certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 1 ,sb, log);
                    certificateSource.setVerificationStatus("INVALID");
				}
			}
			else {
				// ellenőrizzük a certificate-t
				sb.setLength(0);
				if (!XMLSignatureFactory.CheckRevocationByOCSPResponses(signerCert, issuerCert,
						 certificateSource.getOCSPResponses(), signingTime, checkTime, sb)) {
                    checkOk = false;
                    certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 2, sb, log);
                    certificateSource.setVerificationStatus("INVALID");
                }

			}
			List missingCerts = new ArrayList();
			// Without a trust service status list, a CertPathBuilderException from the
			// missing-certificate lookup propagates to the caller. With one, it is ignored and
			// missingCerts keeps whatever was added before the failure.
			if (context.trustServiceStatusList == null) {
				context.apiControl.certificateChecker.checkMissingCertificates(signerCert,	signingTime, new ArrayList(), missingCerts);
			}
			else {
				try {
					context.apiControl.certificateChecker.checkMissingCertificates(signerCert,	signingTime, new ArrayList(), missingCerts);
				}
				catch (CertPathBuilderException cpbr) {
				}
			}
            int len = missingCerts.size();
            // The entry at index 0 is never queued; only entries from index 1 onward are.
            for (int i = 1; i < len; i ++) {
		          X509Certificate cert = (X509Certificate) missingCerts.get(i);
		          // checkedMissingCerts is shared by the signer, time stamp, OCSP and attribute
		          // certificate passes, so a certificate met in several passes is queued only
		          // once, with the time of the first pass.
		          if (!checkedMissingCerts.contains(cert)) {
						checkedMissingCerts.add(cert);
						// missing certek ellenorzesenek idopontjat is meg kell jegyezni
						certificatesWithInfo.add(new ProperCRLInfo(cert, 0, false, signingTime));
					}
			}
		}

		// check all time stamps
		TimeStampChecker timeStampChecker = context.apiControl.timeStampChecker;
		// exceptions of failed time stamp verifications
		List timeStampVerifyResults = new ArrayList();
		TimeStampResp timeStampResp = null;
		String digestAlgName;
		int len = timeStamps.size();
		for (int index = 0; index < len; index++) {
			TimeStampType prop = (TimeStampType) timeStamps.get(index);
			timeStampResp = TimeStampUtils.CreateTimeStampFrom(prop.getTimeStampBytes());

			X509Certificate cert = TimeStampUtils.GetSignerCertificate(timeStampResp);
			// Each distinct time stamp signer is queued for path validation at its own stamped
			// time.
			if (!certPathCertList.contains(cert)) {
                certPathCertList.add(cert);
				times.add(TimeStampUtils.GetStampedTime(timeStampResp));
			}
			if ( !context.apiControl.isBypassRevocationCheckEnabled() && isLongSignaturePeriod) {
				if (verifyContext.isTimeStampSignerRevocationCheckEnabled()) {
					int tsasGracePeriodInMinutes = XMLSignatureFactory.DetermineGracePeriodInMinutes(verifyContext, Util.ContainsQcCompliance(cert, 2), false);
					Date stampedTime = TimeStampUtils.GetStampedTime(timeStampResp);
					Date checkTime = XMLSignatureFactory.DetermineEndOfGracePeriod(gracePeriodMinutes, signingTime, signingTime);
					X509Certificate issuerCert = findIssuerCertificate(cert);
					if (!OCSPUtils.ContainsOCSPResponseWithInfo(certificateSource.getOCSPResponses() ,cert, issuerCert)) {
	                    ProperCRLInfo crlInfo;
	                    if (tsasGracePeriodInMinutes > 0) 
	                          crlInfo =
	                          	new ProperCRLInfo(cert, 2, false, checkTime);
	                    else
	                          crlInfo =
	                          	new ProperCRLInfo(cert, 2, false, checkTime);                     

                        X509CRL crl = context.apiControl.getCRLAccessHelper().properCRL(crlInfo);
                        sb.setLength(0);
						// The time stamp signer is checked against its stamped time, not the
						// signing time.
						if (!XMLSignatureFactory.CheckRevocationByCRL(cert, crl, stampedTime, checkTime, sb)) {
                            checkOk = false;
                            certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 3 ,sb, log);
                            certificateSource.setVerificationStatus("INVALID");
						}
					}
					else {
						sb.setLength(0);
						if (!XMLSignatureFactory.CheckRevocationByOCSPResponses(cert, issuerCert,
								certificateSource.getOCSPResponses(), stampedTime,
								checkTime, sb)) {
                            checkOk = false;
                            certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 3 ,sb, log);
                            certificateSource.setVerificationStatus("INVALID");
						}
					}
					
					
					List missingCerts = new ArrayList();
	                context.apiControl.certificateChecker.checkMissingCertificates(cert, stampedTime, new ArrayList(), missingCerts);
					int missingLen = missingCerts.size();
					for (int j = 1; j < missingLen; j ++) {
						X509Certificate missingCert = (X509Certificate) missingCerts.get(j);
						if (!checkedMissingCerts.contains(missingCert)) {
							checkedMissingCerts.add(missingCert);
							certificatesWithInfo.add(new ProperCRLInfo(missingCert, 0, false, stampedTime));
						}
					}
				}
			}
			
			
			byte[] timeStamp = timeStampResp.getEncoded();
			sb.setLength(0);
			sb.append("Checking ");
			sb.append(prop.getElement().getLocalName());
			sb.append(" with Id ");
			sb.append(XMLUtils.GetIdOf(prop.getElement()));
			// Collects details from the imprint computation. It is appended to both the success
			// and the failure message.
			StringBuffer stringBuffer = new StringBuffer();
			try {
				Digester digester = createDigester(timeStamp);
				digestAlgName = TimeStampUtils.GetDigestAlgName(timeStamp);
				MessageImprint messageImprint = prop.getMessageImprintOfToBeTimeStamped(digestAlgName, digester, dataObjectReferences2, stringBuffer);
				sb.append(" with ");
				sb.append(messageImprint.toString());
				timeStampChecker.verifyTimeStamp(messageImprint, timeStamp);
				sb.append(" OK.");
				sb.append(stringBuffer);
				certificateSource.logMessage("checkRevocationState_AtVerify", 4, sb, log);
				storeTimeStampResult(prop, true, sb);
			}
			catch (Exception e) {
				sb.append(" failed: " );
				sb.append(e.getMessage());
				if (e.getCause() != null) {
					sb.append("\n");
					sb.append(e.getCause().getMessage());
				}
				sb.append(stringBuffer);
				certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 5 ,sb, log);
				storeTimeStampResult(prop, false, sb);
				timeStampVerifyResults.add(e);
			}
		}
		// Only the first failure is rethrown. It aborts the OCSP, attribute certificate, policy
		// and path checks that follow.
		if (timeStampVerifyResults.size() > 0) { 
			throw (Exception)timeStampVerifyResults.get(0);
		}
		// check all ocsp responses
		OCSPChecker ocspChecker = context.apiControl.ocspChecker;
		List ocspResponses = certificateSource.getOCSPResponses();
		int ocspIndex = 0;
		int ocspLen = ocspResponses.size();
		while (ocspIndex < ocspLen) {
			OCSPResponse_ ocspResp = (OCSPResponse_) ocspResponses.get(ocspIndex);
			// A null signer certificate skips queuing and revocation checking, but the response is
			// still verified below.
			X509Certificate ocspSignerCert = AbstractOCSPHandler.GetOCSPResponseSignerCertificate(ocspResp);
			if (ocspSignerCert != null) {
				// if we havent got yet this certificate
				if (!certPathCertList.contains(ocspSignerCert)) {
					certPathCertList.add(ocspSignerCert);
					times.add(ocspResp.getBasicOCSPResponse().getProducedAt());
				}
				// revokation check was ordered, we have signer certificate( not key hash only ), 
				// we wont check it from ourself(OCSP signer certificate) or while validating it
				if ( !context.apiControl.isBypassRevocationCheckEnabled() 
					&& isLongSignaturePeriod && (ocspSignerCert != null)) {
					if (verifyContext.isOCSPResponseSignerRevocationCheckEnabled()) {
						// don't check while (and from) validating it
						if (!CertUtil.hasExtension(ocspSignerCert, "1.3.6.1.5.5.7.48.1.5")) {
							int ocspGracePeriodInMinutes = XMLSignatureFactory.DetermineGracePeriodInMinutes(verifyContext, Util.ContainsQcCompliance(ocspSignerCert, 3), true);

							Date producedAt = ocspResp.getBasicOCSPResponse().getProducedAt();
							// The OCSP signer is checked at the response's producedAt time, with
							// no grace period added.
							Date checkTime = producedAt;

							ProperCRLInfo crlInfo;
							if (ocspGracePeriodInMinutes > 0) 
	                                crlInfo = new ProperCRLInfo(ocspSignerCert, 3, false, checkTime);
							else
								crlInfo = new ProperCRLInfo(ocspSignerCert, 3, false, checkTime);

	                        X509CRL crl = context.apiControl.getCRLAccessHelper().properCRL(crlInfo);
	                        sb.setLength(0);
							if (!XMLSignatureFactory.CheckRevocationByCRL(ocspSignerCert, crl, producedAt, checkTime, sb)) {
	                            checkOk = false;
	                            certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 6 ,sb, log);
	                            certificateSource.setVerificationStatus("INVALID");
							}
						}
						Date producedAt = ocspResp.getBasicOCSPResponse().getProducedAt();
						List missingCerts = new ArrayList();
		                context.apiControl.certificateChecker.checkMissingCertificates(ocspSignerCert, producedAt, new ArrayList(), missingCerts);
						int missingLen = missingCerts.size();
						for (int j = 1; j < missingLen; j ++) {
							X509Certificate missingCert = (X509Certificate) missingCerts.get(j);
							if (!checkedMissingCerts.contains(missingCert)) {
								checkedMissingCerts.add(missingCert);
								certificatesWithInfo.add(
										  new ProperCRLInfo(missingCert, 0, false, producedAt));
							}
						}
					}
				}
			}
			// Every response is verified, whatever the revocation flags; a failure is thrown and
			// ends the method.
			ocspChecker.verifyOCSPResponse(ocspResp.getEncoded());
			ocspIndex++;
		}
		// check entity certificate
		List ocspRespAndARC = new ArrayList();
		ocspRespAndARC.addAll(certificateSource.getOCSPResponses());
		ocspRespAndARC.addAll(certificateSource.getAAOCSPResponses());
		if (acHolderPkcs.size() > 0 && !context.apiControl.isBypassRevocationCheckEnabled() && isLongSignaturePeriod) {
			int acLen = acHolderPkcs.size();
			for (int j = 0; j < acLen; j++) {
				X509Certificate slaveCertificate = (X509Certificate) acHolderPkcs.get(j);
				X509Certificate issuerCert = findIssuerCertificate(slaveCertificate);
				// check if cert path checking was done, get signer certificate time
				if (!certPathCertList.contains(slaveCertificate)) {
					certPathCertList.add(slaveCertificate);
					// Attribute certificates not already queued are validated at the signing time.
					times.add(signingTime);
				}
				Date checkTime = XMLSignatureFactory.DetermineEndOfGracePeriod(gracePeriodMinutes, signingTime, signingTime);
				if (!OCSPUtils.ContainsOCSPResponseWithInfo(certificateSource.getOCSPResponses() ,slaveCertificate, issuerCert)) {
					ProperCRLInfo crlInfo;
					if (gracePeriodMinutes > 0) 
                			crlInfo = new ProperCRLInfo(slaveCertificate, 1, 
            								true, 
            								checkTime);
					else
    					crlInfo = new ProperCRLInfo(slaveCertificate, 1, 
                                         false, 
                                         checkTime);

                    X509CRL crl = context.apiControl.getCRLAccessHelper().properCRL(crlInfo);
                    sb.setLength(0);
					if (!XMLSignatureFactory.CheckRevocationByCRL(slaveCertificate, crl, signingTime, checkTime, sb)) {
                        checkOk = false;
                        certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 1 ,sb, log);
                        certificateSource.setVerificationStatus("INVALID");
					}
				}
				else {
					sb.setLength(0);
					if (!XMLSignatureFactory.CheckRevocationByOCSPResponses(slaveCertificate, issuerCert,
							ocspRespAndARC, signingTime, checkTime, sb)) {
                        checkOk = false;
                        certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 2 ,sb, log);
                        certificateSource.setVerificationStatus("INVALID");
					}
				}
				List missingCerts = new ArrayList();
                context.apiControl.certificateChecker.checkMissingCertificates(slaveCertificate, signingTime, new ArrayList(), missingCerts);
				int missingLen = missingCerts.size();
				for (int i = 1; i < missingLen; i ++) {
					X509Certificate cert = (X509Certificate) missingCerts.get(i);
					if (!checkedMissingCerts.contains(cert)) {
						checkedMissingCerts.add(cert);
						certificatesWithInfo.add(new ProperCRLInfo(cert, 0, false, signingTime));
					}
				}
			}
		}
		// check issuer OCSP issuer certificates
		if (acIssuerPkcs.size() > 0 && !context.apiControl.isBypassRevocationCheckEnabled() && isLongSignaturePeriod) {
			int acLen = acIssuerPkcs.size();
			for (int j = 0; j < acLen; j++) {
				X509Certificate slaveCertificate = (X509Certificate) acIssuerPkcs.get(j);
				X509Certificate issuerCert = findIssuerCertificate(slaveCertificate);
				// check if cert path checking was done, get signer cert time
				if (!certPathCertList.contains(slaveCertificate)) {
					certPathCertList.add(slaveCertificate);
					times.add(signingTime);
				}
				Date checkTime = XMLSignatureFactory.DetermineEndOfGracePeriod(gracePeriodMinutes, signingTime, signingTime);
				if (!OCSPUtils.ContainsOCSPResponseWithInfo(certificateSource.getOCSPResponses() ,slaveCertificate, issuerCert)) {
					ProperCRLInfo crlInfo;
					if (gracePeriodMinutes > 0) 
                            crlInfo = new ProperCRLInfo(slaveCertificate, 1, 
                                    true, 
                                    checkTime);
					else
						crlInfo = new ProperCRLInfo(slaveCertificate, 1, 
                                false, 
                                checkTime);

                    X509CRL crl = context.apiControl.getCRLAccessHelper().properCRL(crlInfo);
                    sb.setLength(0);
					if (!XMLSignatureFactory.CheckRevocationByCRL(slaveCertificate, crl, signingTime, checkTime, sb)) {
                        checkOk = false;
                        certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 1 ,sb, log);
                        certificateSource.setVerificationStatus("INVALID");
					}
				}
				else {
					sb.setLength(0);
					if (!XMLSignatureFactory.CheckRevocationByOCSPResponses(slaveCertificate, issuerCert, 
							ocspRespAndARC, signingTime, checkTime, sb)) {
                        checkOk = false;
                        certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 2 ,sb, log);
                        certificateSource.setVerificationStatus("INVALID");
					}
				}
				List missingCerts = new ArrayList();
                context.apiControl.certificateChecker.checkMissingCertificates(slaveCertificate, signingTime, new ArrayList(), missingCerts);
				int missingLen = missingCerts.size();
				for (int i = 1; i < missingLen; i ++) {
					X509Certificate cert = (X509Certificate) missingCerts.get(i);
					if (!checkedMissingCerts.contains(cert)) {
						checkedMissingCerts.add(cert);
						certificatesWithInfo.add(new ProperCRLInfo(cert, 0, false, signingTime));
					}
				}
			}
		}

		// check the path length constraints
	    if (getVerifyContext().getSignaturePolicy() != null && getVerifyContext().getSignaturePolicy().getPathLenConstraint() != 0) {
	    	int pathLenConstraint = getVerifyContext().getSignaturePolicy().getPathLenConstraint();
	    	// The built path is counted plus one. For example, a built path of 2 certificates
	    	// gives 3, which violates a constraint of 2.
	    	int validationPathLen = certificateSource.getCertPathBuilderAndValidatorResult().getBuilderResult().getCertPath().getCertificates().size() + 1;
	    	if (validationPathLen > pathLenConstraint) {
	            sb.setLength(0);
	            sb.append("Certification path length constraint violated, ");
	            sb.append("current length: ");
	            sb.append(validationPathLen);
                certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 
                		               7 ,sb, log);
                certificateSource.setVerificationStatus("INVALID");
	            checkOk = false;
	    	}
	    }

        // check the SignatureTimeStamp delay
	    if (getVerifyContext().getSignaturePolicy() != null && getVerifyContext().getSignaturePolicy().getSignatureTimeStampDelay() != 0 && checkSignatureTimeStamp) {
	    	int SigTimeStampDelay = getVerifyContext().getSignaturePolicy().getSignatureTimeStampDelay();
	    	if (certificateSource.getSigningTime() != null) {
	    		// This local shadows the signingTime field. The delay is measured from the signing
	    		// time held by certificateSource.
	    		Date signingTime = certificateSource.getSigningTime();
	    		Calendar delayedSigningTimeCal = new GregorianCalendar();
	    		delayedSigningTimeCal.setTime(signingTime);
	    		delayedSigningTimeCal.add(Calendar.MINUTE, SigTimeStampDelay);
	    		// Only a stamped time strictly after signing time plus the delay fails. With a
	    		// 60-minute delay and signing at 10:00, a stamp at 11:00 passes and one at 11:01
	    		// fails. A missing stamped time passes.
	    		if (certificateSource.getStampedSigningTime() != null &&
	    			certificateSource.getStampedSigningTime().after(delayedSigningTimeCal.getTime())) {
	                sb.setLength(0);
	                sb.append("SignatureTimeStamp delay constraint violated.\n");
	                sb.append("Signing time: ");
	                sb.append(Util.FormatDateLong(certificateSource.getSigningTime()));
	                sb.append(", stamped time: ");
                    sb.append(Util.FormatDateLong(certificateSource.getStampedSigningTime()));
                    sb.append(", delay longer than ");
                    sb.append(SigTimeStampDelay);
                    sb.append(" minute.");
	                certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 
	                		               8 ,sb, log);
	                certificateSource.setVerificationStatus("INVALID");
	                checkOk = false;
	    		}
	    	}
	    }
        
        if (true) {
    		int len1 = certPathCertList.size();
    		// Each queued certificate is validated at the time recorded next to it. A failure is
    		// recorded and the loop goes on, so every path is reported.
    		for (int index1 = 0; index1 < len1; index1++) {
    			X509Certificate cert = (X509Certificate) certPathCertList.get(index1);
    			Date time = (Date) times.get(index1);
    			sb.setLength(0);
    			try {
    				context.apiControl.certificateChecker.validateCertificationPath(cert, time, -1, false, trustAnchors);
    			} catch (Exception e) {
                    sb.append("Invalid certification path at validating ");
    				sb.append(Util.CertificateDescription(cert));
    				sb.append("\n");
    				Throwable ex = e;
    				// Walks the whole cause chain so the report shows every nested exception class
    				// and message.
    				while (ex != null) {
    					sb.append("\t");
    					sb.append(ex.getClass().getName());
    					if (ex.getMessage() != null) {
    						sb.append(": ");
    						sb.append(ex.getMessage());
    					}
    					sb.append("\n");
    					ex = ex.getCause();
    				}
    
                certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 11, sb, log);
                certificateSource.setVerificationStatus("INVALID");
                checkOk = false;
    			}
    
    		}
        }
        
        // False when any recorded check failed. The exceptions named above reach the caller
        // instead.
        return checkOk;
	}

}
