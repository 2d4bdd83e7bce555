package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.CRLChecker;
import hu.telvilia.cryptosigno.api.CRLExpiredException;
import hu.telvilia.cryptosigno.api.CRLNotYetValidException;
import hu.telvilia.cryptosigno.api.InvalidCACertificateException;
import hu.telvilia.cryptosigno.api.SignatureVerificationException;
import hu.telvilia.cryptosigno.api.UnknownCRLIssuerException;
import hu.telvilia.cryptosigno.api.UnsupportedCRLExtensionException;
import hu.telvilia.cryptosigno.api.Util;

import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks validity time, issuer, signature and critical extensions of a CRL.
 */
class A2CRLChecker implements CRLChecker {

	/** Logger. */
	static Log LOG = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2CRLChecker");
	
	/** Map of supported extensions for error messages */
	private static final TreeMap EXTENSION_NAMES = new TreeMap();
	static {
		// Names are used only to label these OIDs in error messages; they do not make the
		// extensions supported.
		EXTENSION_NAMES.put("2.5.29.27", "deltaCRLIndicator");
		EXTENSION_NAMES.put("2.5.29.28", "issuingDistributionPoint");
	}
	
	/** The parent {@link hu.telvilia.cryptosigno.api.a2.A2ApiControlImpl}. */
	private A2ApiControlImpl apiContext;
	
	/**
	 * CTOR
	 * @param apiControl an <code>A2ApiControl</code> value
	 */
	A2CRLChecker(A2ApiControl apiControl) {
		// The cast requires the A2ApiControlImpl implementation; any other A2ApiControl throws
		// ClassCastException.
		this.apiContext = (A2ApiControlImpl)apiControl;
	}
	
	/** {@inheritDoc} */
	public void checkCRL(X509CRL crl) throws CRLException, SignatureException, CertificateException {
		checkCRL(crl, null);
	}
	
	/** {@inheritDoc} */
	public void checkCRL(X509CRL crl, Date referenceTime) throws CRLException, SignatureException, CertificateException {
		if (crl == null) throw new NullPointerException("null CRL");
		// A null reference time means "now", as reported by the context's time checker.
		if (referenceTime == null) referenceTime = apiContext.timeChecker.getDate2();
		StringBuffer msg = new StringBuffer();
		StringBuffer errMsg = new StringBuffer();
		
		// The finally block pairs this start notification with its end, even when a check throws.
		apiContext.notifyOperationStart("checkCRL");
		try {
			//--- 1. CRL validity time correctness
			if (referenceTime.before(crl.getThisUpdate())) {
				throw new CRLNotYetValidException("This CRL is not yet valid: " + Util.CRLDescription(crl));
			}
			
			//--- 1.1 CRL time range checks
			if (apiContext.isCRLFreshnessCheckEnabled()) {
				// 1.1.1 CRL thisUpdate limit
				Calendar crlAfterThisUpdateCal = new GregorianCalendar();
				crlAfterThisUpdateCal.setTime(crl.getThisUpdate());
				// The limit is in calendar days. Example: with a limit of 7, the CRL counts as
				// expired any moment later than 7 days after thisUpdate, at the same time of day.
				crlAfterThisUpdateCal.add(Calendar.DATE, apiContext.getCRLAfterThisUpdateLimit());
				if (referenceTime.after(crlAfterThisUpdateCal.getTime())) {
					msg.setLength(0);
					msg.append("\n\tCRL thisUpdate: ");
					msg.append(Util.FormatDateLong(crl.getThisUpdate()));
					msg.append("\n\tCRLAfterThisUpdateLimit: ");
					msg.append(apiContext.getCRLAfterThisUpdateLimit());
					msg.append("\n\tcurrent date (");
					msg.append(Util.FormatDateLong(referenceTime));
					msg.append(") is after ");
					msg.append(Util.FormatDateLong(crlAfterThisUpdateCal));
					msg.append(" date");
					
					errMsg.setLength(0);
					errMsg.append("\n");
					errMsg.append(Util.CRLToString(crl));
					errMsg.append(msg);
					
					throw new CRLExpiredException ("This CRL is labelled to expired by CRLThisUpdateLimit checking" + errMsg);
				}

				//--- 1.1.2 CRL nextUpdate limit
				if (crl.getNextUpdate() != null) {
				Calendar crlAfterNextUpdateCal = new GregorianCalendar();
				crlAfterNextUpdateCal.setTime(crl.getNextUpdate());
				// Example: with a limit of 0, the CRL counts as expired as soon as the reference
				// time passes nextUpdate.
				crlAfterNextUpdateCal.add(Calendar.DATE, apiContext.getCRLAfterNextUpdateLimit());
				if (referenceTime.after(crlAfterNextUpdateCal.getTime())) {
					msg.setLength(0);
					msg.append("\n\tCRL nextUpdate: ");
					msg.append(Util.FormatDateLong(crl.getNextUpdate()));
					msg.append("\n\tCRLAfterNextUpdateLimit: ");
					msg.append(apiContext.getCRLAfterNextUpdateLimit());
					msg.append("\n\tcurrent date (");
					msg.append(Util.FormatDateLong(referenceTime));
					msg.append(") is after ");
					msg.append(Util.FormatDateLong(crlAfterNextUpdateCal));
					msg.append(" date");
					
					errMsg.setLength(0);
					errMsg.append("\n");
					errMsg.append(Util.CRLToString(crl));
					errMsg.append(msg);
					
					throw new CRLExpiredException ("This CRL is labelled to expired by CRLNextUpdateLimit checking" + errMsg);
				}
				}
			}

			//--- 2. Get the issuer's certificate	
			X509Certificate issuerCertificate = findIssuerCertificate(crl);
			if (issuerCertificate == null) {
				msg.setLength(0);
				msg.append("Unknown issuer: ");
				msg.append(crl.getIssuerX500Principal().getName());
				
				errMsg.setLength(0);
				errMsg.append(msg);
				errMsg.append("\n");
				errMsg.append(Util.CRLToString(crl));

				throw new UnknownCRLIssuerException(errMsg.toString());
			}

			//--- 3. Verify the signature on the CRL
			verifySignature(crl, issuerCertificate.getPublicKey());
			
			//--- 4. CRL critical extension verification
			int extNum = 0;
			Set critExtOIDs =  crl.getCriticalExtensionOIDs();
			// A null set means there are no extensions; it is replaced so the adds below can work.
			if (critExtOIDs == null) {
				critExtOIDs = new HashSet(); 
			}

			//--- 4.1 deltaCRLIndicator
			if (crl.getExtensionValue("2.5.29.27") != null) {
				if (!critExtOIDs.contains("2.5.29.27")) {
					critExtOIDs.add("2.5.29.27");
				}
			}

			//--- 4.2 issuingDistributionPoint
			if (crl.getExtensionValue("2.5.29.28") != null) {
				if (!critExtOIDs.contains("2.5.29.28")) {
					critExtOIDs.add("2.5.29.28");
				}
			}

			if (critExtOIDs.size() > 0) {
				msg.setLength(0);
				msg.append("This CRL contains unsupported critical extension(s): ");
				extNum = 0;
				for (Iterator it = critExtOIDs.iterator(); it.hasNext();) {
					String extOID = (String)it.next();
					msg.append((extNum > 0) ? "," : "");
					if(EXTENSION_NAMES.containsKey(extOID)) {
						msg.append(extOID);
						msg.append("(");
						msg.append(EXTENSION_NAMES.get(extOID));
						msg.append(")");
					} else {
						msg.append(extOID);
					}
					extNum++;
				}
				
				errMsg.setLength(0);
				errMsg.append(msg);
				errMsg.append("\n");
				errMsg.append(Util.CRLToString(crl));

				throw new UnsupportedCRLExtensionException(errMsg.toString());
				
			}
			
			//--- 5. verify critical keyUsage or no extension		
			//--- 5.1 does a CA cert have the CRL sign bit?
			if (!apiContext.certificateChecker.checkCRLSignBit(issuerCertificate)) {
				msg.setLength(0);
				msg.append("Issuer certificate has critical keyUsage extension with keyCRLSign bit is not set");
				
				errMsg.setLength(0);
				errMsg.append(msg);
				errMsg.append("\n");
				errMsg.append(issuerCertificate);

				throw new InvalidCACertificateException(errMsg.toString());
			}

		} finally {
			apiContext.notifyOperationEnd("checkCRL");
		}
	}

	/**
	 *  Find the issuer certificate for a CRL.
	 *  
	 *  @param crl source data for searching the issuer
	 *  @return the issuer <code>X509Certificate</code> for the CRL
	 *  if it can be found in trust anchor registry or intermediate cert registry.
	 */
	X509Certificate findIssuerCertificate(X509CRL crl) {		
		apiContext.notifyOperationStart("issuerOfCRL");
		X509Certificate issuerCertificate = null;
		
		X500Principal issuerDN = crl.getIssuerX500Principal();
		
		// Trust anchors are searched by issuer name first. Intermediates are searched only when no
		// anchor has that name.
		X509Certificate[] issuerCerts = apiContext.trustAnchorRegistry.getCertificates(issuerDN);
		if (issuerCerts.length > 0) {
			// A single name match is taken without checking its key; the signature is verified
			// later by checkCRL.
			if (issuerCerts.length == 1) {
				issuerCertificate = issuerCerts[0];
			} else {
				// apparently there are more issuers with the same name, take the cert which signed this CRL
				for (int i = 0; i < issuerCerts.length; ++i) {
					try {
						verifySignature(crl, issuerCerts[i].getPublicKey());
						issuerCertificate = issuerCerts[i];
						break;
					} catch (Exception ex) {
						// certificate did not sign CRL
					}
				}
			}
		} else {
			X509Certificate[] interCerts = apiContext.intermediateCertRegistry.getCertificates(issuerDN);
			if (interCerts.length == 1) {
				issuerCertificate = interCerts[0];
			} else {
				for (int i = 0; i < interCerts.length; ++i) {
					try {
						verifySignature(crl, interCerts[i].getPublicKey());
						issuerCertificate = interCerts[i];
						break;
					} catch (Exception ex) {
						// certificate did not sign CRL
					}
				}
			}
		}

		// Falls back to trying every known key regardless of name: all anchors first, then all
		// intermediates.
		if (issuerCertificate == null) {
			// no issuer found by name: try the keys of all known certificates
			
			// step 1. Trust anchors
			PublicKey signerPublicKey = null;
			Collection rootAnchors = apiContext.trustAnchorRegistry.getAll();
			for (Iterator it = rootAnchors.iterator(); it.hasNext();) {
				TrustAnchor rootAnchor = (TrustAnchor)it.next();
				signerPublicKey = rootAnchor.getTrustedCert().getPublicKey();
				try {
					verifySignature(crl, signerPublicKey);
					issuerCertificate = rootAnchor.getTrustedCert();
					break;
				} catch (Exception ex) {
					// signature test failed
				}
			}
			if (issuerCertificate != null) {
				apiContext.notifyOperationEnd("issuerOfCRL");
				return issuerCertificate;
			}			
			
			
			// step 2. Intermediate CA registry
			Collection caCerts = apiContext.intermediateCertRegistry.getAll();
			for (Iterator it = caCerts.iterator(); it.hasNext();) {
				X509Certificate caCert = (X509Certificate)it.next();
				signerPublicKey = caCert.getPublicKey();
				try {
					verifySignature(crl, signerPublicKey);
					issuerCertificate = caCert;
					break;
				} catch (Exception ex) {
					// signature test failed
				}
			}
		}
		apiContext.notifyOperationEnd("issuerOfCRL");
		return issuerCertificate;
	}
	
	/**
	 *  Verify the signature on a CRL using the issuer certificate public key
	 *  
	 *  @param crl - the CRL
	 *  @param issuerPublicKey - the public key of the issuer certificate
	 *  @throws SignatureException - if signature does not verify
	 *  @throws CRLException - on signature verification errors
	 */
	void verifySignature(X509CRL crl, PublicKey issuerPublicKey) throws SignatureException, CRLException {		
		apiContext.notifyOperationStart("checkSignatureOnCRL");	
		try {
			// SignatureException and CRLException pass through unchanged. InvalidKeyException
			// becomes SignatureVerificationException. Anything else becomes a SignatureException
			// with the original exception as its cause.
			crl.verify(issuerPublicKey);
		} catch (SignatureException ex) {
			throw ex;
		} catch (java.security.cert.CRLException ex2) {
			throw ex2;
		} catch(java.security.InvalidKeyException ex3) {
			throw new SignatureVerificationException("Invalid signature on the CRL", ex3);
		} catch (Exception genEx) {
			SignatureException se = new SignatureException(genEx.getMessage());
			se.initCause(genEx);
			throw se;
		} finally {
			apiContext.notifyOperationEnd("checkSignatureOnCRL");
		}
	}
}
