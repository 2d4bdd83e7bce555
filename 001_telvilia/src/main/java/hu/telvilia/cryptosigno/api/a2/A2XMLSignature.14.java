package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ac.objects.AttributeCertificate_;
import hu.telvilia.cryptosigno.api.a2.policy.SignaturePolicy;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignaturePolicyIdentifier;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttrAuthoritiesCertValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CRLRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertIDType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.OCSPRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SigningCertificate;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** XML (XAdES) signature with strict format checks and attribute certificate checks.
 */ 
class A2XMLSignature extends XMLSignature {
	protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");
	
	private String canonicalizationMethod = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	private A2XMLSignatureFactory context;

	// information about the loaded signature

	private XASSignature xasSignature;
	private int mode;
	private X509Certificate signerCertificate;
	private Date signingDate;
	private Date validationTime;
	private Date signingTime;
	private Vector elementReferences;
	private Element signatureElement; 
	private CertificateValuesType certificateValues;
	private AttrAuthoritiesCertValuesType attrAuthoritiesCertValues;
	private RevocationValuesType revocationValues;
	
	// full formal verification results
	
	private VerificationReport certificateSource;
	/**
	 * When true, a missing SignatureTimeStamp is not reported.
	 */
	private boolean completed;
	/**
	 * This is the result of checkFormatCompliance, kept apart from completed.
	 */
	private boolean complete;
	private boolean checkSignatureTimeStamp;
	private String cachedXAdESNamespace;
	private ArrayList acRoles;

	/** UTILITY METHOD
	 * Checks the signature against the strict XML format rules.
	 * Format errors are recorded in the verification report.
	 * @return false only if the strict format was requested and a check failed
	 */
	private boolean checkFormatCompliance() throws XMLSecurityException, TransformerException, ApiXMLException, CertificateException
	{
		boolean verified = true;
		XMLVerifyContext vc = getVerifyContext();
		getOwnerDocument();

		boolean formatCompliant = true;
		boolean scanSignature = false;
		StringBuffer sb = new StringBuffer();
		Element objectListElement = null;
		String detachedReference = xasSignature.getBaseURI();

		// Strict checks run when the verify context asks for format type 3 or the report found
		// that type, but only a requested type 3 can make the result false.
		if ((vc.getFormatType() == 3) || (certificateSource.getExploredFormatType() == 3))
		{
			scanSignature = true;
			
			// 4.1.3.2 Check the use of Digest Algorithms
			SignedInfo signedInfo = xasSignature.getSignedInfo();	
			int referenceCount = signedInfo.getLength();
			for (int i=0; i< referenceCount; i++) {
				Reference ref = signedInfo.item(i);
				String digestAlgURI = ref.getMessageDigestAlgorithm().getAlgorithmURI();
				// Only the SHA-1 and SHA-256 URIs pass. A null URI also fails, because the
				// constant's equals returns false for null.
				if (("http://www.w3.org/2000/09/xmldsig#sha1".equals(digestAlgURI) == false) && ("http://www.w3.org/2001/04/xmlenc#sha256".equals(digestAlgURI) == false)) {
					// The buffer is shared by all messages, so it is cleared before each one.
					sb.setLength(0);
					sb.append("4.1.3.2 Invalid DigestMethod in Reference: ");
					sb.append(digestAlgURI);
					certificateSource.appendFormatError("checkMMMFormat_AtVerify_2", 1, sb, log);
					formatCompliant = false;
				}
			}
			
			// 4.1.3.2 Check the digest method of xades:SigningCertificate
			if (signatureElement != null) {
				Element scEl = XMLUtils.GetChildElementOf(signatureElement, getXadesNamespace(), "SigningCertificate", 0);
				if (scEl != null) {
					SigningCertificate sigCert = createSigningCertificate(scEl, detachedReference, "checkMMMFormat_AtVerify_2", 2);
					String sigCertHashMethodUri = sigCert.getDigestAlgURI();
					if (("http://www.w3.org/2000/09/xmldsig#sha1".equals(sigCertHashMethodUri) == false) && ("http://www.w3.org/2001/04/xmlenc#sha256".equals(sigCertHashMethodUri) == false)) {
						sb.setLength(0);
						sb.append("4.1.3.2 Invalid DigestMethod in SigningCertificate: ");
						sb.append(sigCertHashMethodUri);
						certificateSource.appendFormatError("checkMMMFormat_AtVerify_2", 3, sb, log);
						formatCompliant = false;
					}
				}
			}
			
			// 4.1.3.2 Check the digest method of xades:CompleteCertificateRefs
			ArrayList certRefList = certificateSource.getCertRefList();
			Iterator it = certRefList.iterator();
			while (it.hasNext()) {
				CertIDType certId = (CertIDType) it.next();
				String certIdDigestAlgURI = certId.getDigestAlgURI();
				if (("http://www.w3.org/2000/09/xmldsig#sha1".equals(certIdDigestAlgURI) == false) && ("http://www.w3.org/2001/04/xmlenc#sha256".equals(certIdDigestAlgURI) == false)) {
					sb.setLength(0);
					sb.append("4.1.3.2 Invalid DigestMethod in CompleteCertificateRefs: ");
					sb.append(certIdDigestAlgURI);
					certificateSource.appendFormatError("checkMMMFormat_AtVerify_2", 4, sb, log);
					formatCompliant = false;
				}
			}
			
			// 4.1.3.2 Check the digest method of xades:CompleteRevocationRefs: CRLIdentifier
			ArrayList crlRefList = certificateSource.getCRLRefList();
			it = crlRefList.iterator();
			while (it.hasNext()) {
				CRLRefType crlRef = (CRLRefType) it.next();
				String crlDigestAlgUri = crlRef.getDigestAlgURI();
				if (("http://www.w3.org/2000/09/xmldsig#sha1".equals(crlDigestAlgUri) == false) && ("http://www.w3.org/2001/04/xmlenc#sha256".equals(crlDigestAlgUri) == false)) {
					sb.setLength(0);
					sb.append("4.1.3.2 Invalid DigestMethod in CompleteRevocationRefs: ");
					sb.append(crlDigestAlgUri);
					certificateSource.appendFormatError("checkMMMFormat_AtVerify_2", 5, sb, log);
					formatCompliant = false;
				}
			}

			// 4.1.3.2 Check the digest method of xades:CompleteRevocationRefs: OCSPRef
			ArrayList ocspRefList = certificateSource.getOCSPRefList();
			it = ocspRefList.iterator();
			while (it.hasNext()) {
				OCSPRefType ocspRef = (OCSPRefType) it.next();
				String ocspDigestAlgUri = ocspRef.getDigestAlgURI();
				if (("http://www.w3.org/2000/09/xmldsig#sha1".equals(ocspDigestAlgUri) == false) && ("http://www.w3.org/2001/04/xmlenc#sha256".equals(ocspDigestAlgUri) == false)) {
					sb.setLength(0);
					sb.append("4.1.3.2 Invalid DigestMethod in CompleteRevocationRefs: ");
					sb.append(ocspDigestAlgUri);
					certificateSource.appendFormatError("checkMMMFormat_AtVerify_2", 6, sb, log);
					formatCompliant = false;
				}
			}

			// 4.1.3.2 Check the digest method of xades:SignaturePolicyIdentifier
			SignaturePolicyIdentifier sigPolId = certificateSource.getSignaturePolicyIdentifier();
			if ((sigPolId != null) && (sigPolId.isImplicit() == false)) {
				String spiHashMethodUri = sigPolId.getDigestAlgURI();
				if (("http://www.w3.org/2000/09/xmldsig#sha1".equals(spiHashMethodUri) == false) && ("http://www.w3.org/2001/04/xmlenc#sha256".equals(spiHashMethodUri) == false)) {
					sb.setLength(0);
					sb.append("4.1.3.2 Invalid DigestMethod in SignaturePolicyIdentifier: ");
					sb.append(spiHashMethodUri);
					certificateSource.appendFormatError("checkMMMFormat_AtVerify_2", 7, sb, log);
					formatCompliant = false;
				}
			}

			// KeyInfo

			KeyInfo keyInfo = xasSignature.getKeyInfo();
			if (keyInfo != null) {
				NodeList childNodeList = keyInfo.getElement().getChildNodes();
				int childNodeListLength = childNodeList.getLength();
				// Only element children are counted, so whitespace and comment nodes never cause a
				// mismatch. For example, an X509Data plus a KeyName gives 2 elements against 1
				// X509Data, which is error 8.
				int count = 0;
				for (int i=0; i<childNodeListLength; i++) {
					Node node = childNodeList.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						count++;
					}
				}
				if (count != keyInfo.lengthX509Data()) {
					sb.setLength(0);
					sb.append("4.3 KeyInfo should contain only X509Data element");
					certificateSource.appendFormatError("checkMMMFormat_AtVerify_2", 8, sb, log);
					formatCompliant = false;
				}
			}

			if (certificateSource.getSignerCertificate() == null)
			{
				sb.setLength(0);
				sb.append("4.3 Missing X509Data with signer certificate in KeyInfo");
				certificateSource.appendFormatError("checkMMMFormat_AtVerify_2", 9, sb, log); //  X509Data -> must contain X509Certificate
				formatCompliant = false;
			}

			// 4.3 no Reference may point directly to the KeyInfo element

			String keyInfoId = null;
			if ((keyInfo == null) == false) {
				keyInfoId = keyInfo.getId();
				if (Util.Empty(keyInfoId) == false) {
					int refCount = signedInfo.getLength();
					for (int i=0; i<refCount; i++) {
						Reference ref = signedInfo.item(i);
						String refUri = ref.getURI();
						// Only an exact same-document reference of the form "#" plus the KeyInfo
						// Id is matched.
						String directKeyInfoReferenceString = "#" + keyInfoId;
						if (directKeyInfoReferenceString.equals(refUri)) {
							sb.setLength(0);
							sb.append("4.3 Forbidden Reference to KeyInfo: ");
							sb.append(refUri);
							certificateSource.appendFormatError("checkMMMFormat_AtVerify_2", 10, sb, log);
							formatCompliant = false;
							// One match is enough, so the error is recorded once.
							break;
						}						
					}						
				}
			}
	
			int x509dataCount = 0;
			if (keyInfo != null) {
				x509dataCount = keyInfo.lengthX509Data();
			}
			for (int i = 0; i < x509dataCount; i++) {
				X509Data x509data = keyInfo.itemX509Data(i);
				int certCount = x509data.lengthCertificate();
				for (int j=0; j<certCount; j++) {
					org.apache.xml.security.keys.content.x509.XMLX509Certificate xmlX509Certificate = x509data.itemCertificate(j);
					byte[] derBytes = xmlX509Certificate.getCertificateBytes();
					X509Certificate certificate = (X509Certificate) Util.CertificateFromBytes(derBytes);
					// There is no break here, so every self-signed certificate in every X509Data
					// adds its own error.
					if (context.apiControl.certificateChecker.isSelfSigned(certificate)) {
				
						sb.setLength(0);
						sb.append("4.3.1 Forbidden base64 encoded trust anchor certificate in KeyInfo");
						certificateSource.appendFormatError("checkMMMFormat_AtVerify_2", 11, sb, log);
						formatCompliant = false;
					}
				}
			}

			// 5.2 SignatureTimeStamp

			Element timeStampEl = null;
			Element objectWithQP = XMLUtils.SelectObjectWithQualifyingProperties(xasSignature.getElement());
			if (objectWithQP != null) {
				timeStampEl = XMLUtils.SelectFirstTimeStampFromObject(objectWithQP);
			}

			// A missing time stamp is an error only when the signature is not marked completed and
			// the time stamp check is enabled.
			if (timeStampEl == null) {		
				if (completed == false) {
					if (checkSignatureTimeStamp == true) {
						sb.setLength(0);
						sb.append("5.2 Mandatory SignatureTimeStamp missing");
						certificateSource.appendFormatError("checkMMMFormat_AtVerify_2", 12, sb, log);
						formatCompliant = false;
					}
				}
			}

			// XAdES namespace check, done only if the checks above passed
			
			if (formatCompliant == true) {
				int v122Count = XMLUtils.AllChildCountWithNamespace(xasSignature.getElement(), "http://uri.etsi.org/01903/v1.2.2#");	
				int v132Count = XMLUtils.AllChildCountWithNamespace(xasSignature.getElement(), "http://uri.etsi.org/01903/v1.3.2#");	
				boolean ok = true;
				if (v122Count > 0) { // if there is any element with 1.2.2 name space
					ok = false;
				}
				if (v132Count == 0) { // if there is no element with 1.3.2 name space
					ok = false;
				}
				if (ok == false) { 
					sb.setLength(0);
					sb.append("XAdES namespace error (count of v1.2.2 elements: ");
					sb.append(v122Count);
					sb.append(", count of v1.3.2 elements: ");
					sb.append(v132Count);
					sb.append(")");
					certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 9, sb, log);
					formatCompliant = false;
				}				
			}
		}
		
		// The index is 1 by default and 2 if any v1.3.2 element exists. It is set only when a
		// strict scan ran and some check failed.
		if ((scanSignature == true) && (formatCompliant == false)) {
			certificateSource.setIndex(1);
			if (XMLUtils.AllChildCountWithNamespace(xasSignature.getElement(), "http://uri.etsi.org/01903/v1.3.2#") > 0) {
				certificateSource.setIndex(2);
			}
			// An explored-only type 3 still records the errors above, but leaves the status
			// unchanged and the return value true.
			if (vc.getFormatType() == 3) {
				certificateSource.setStatus("INVALID");
				verified = false;
			}
		}
		
		// the mandatory properties are checked to report whether the signature is complete
		this.complete = true;
		if (scanSignature == true) {
			certificateSource.isChangedDuringVerification();
			// The signature is incomplete if signing time, signing certificate or policy
			// identifier is missing, or if any data object lacks a DataObjectFormat.
			if ((certificateSource.getSigningTime() == null) || (certificateSource.getSigningCertificate() == null) || (certificateSource.getSignaturePolicyIdentifier() == null)) {
				this.complete = false;
			}

			Vector detachedToBeSignedInfos = certificateSource.getDetachedToBeSignedInfos(); 
			int n = detachedToBeSignedInfos.size();
			for (int i = 0; i < n; i++) {
				DetachedToBeSignedInfo detachedToBeSignedInfo = (DetachedToBeSignedInfo) detachedToBeSignedInfos.elementAt(i);
				if (detachedToBeSignedInfo.getDataObjectFormat() == null) {
					this.complete = false;
					break;
				}
			}
			
			Vector insideToBeSignedInfos = certificateSource.getInsideToBeSignedInfos(); 
			n = insideToBeSignedInfos.size();
			for (int i = 0; i < n; i++) {
				InsideToBeSignedInfo insideToBeSignedInfo = (InsideToBeSignedInfo) insideToBeSignedInfos.elementAt(i);
				if (insideToBeSignedInfo.getDataObjectFormat() == null) {
					this.complete = false;
					break;
				}
			}
			
			// This only ever marks the report incomplete. It never sets it back to complete.
			if (this.complete == false) {
				certificateSource.setCompleted(false);
			}
		}
		
		return verified;
	}
	
	
	/** UTILITY METHOD
	 * Checks the attribute certificate chain /w full authorization checks
	 * @param sb the buffer to hold output information
	 * @return true if every attribute certificate is valid
	 */
	private boolean checkAttributeCertificates(StringBuffer sb)
	{
		boolean acValid = true;  // all AC certs are valid
		
		// acRoles must not be null. An empty list returns true before any date or policy is looked
		// up.
		int n = acRoles.size();
		if (n == 0) {
			return true;   // no AC certs found, so it is valid by default
		}

		StringBuffer reportInfo = new StringBuffer();
		StringBuffer reportError = new StringBuffer();
		
		// Later assignments win, so signingTime beats validationTime, which beats signingDate. The
		// time checker's date is used only when all three are null.
		Date validationDate = null;
		if ((this.signingDate != null))
		{
			validationDate = this.signingDate;
		}
		if (this.validationTime != null)
		{
			validationDate = this.validationTime;
		}
		if (this.signingTime != null)
		{
			validationDate = this.signingTime;
		}
		if (validationDate == null) 
		{
			// we must choose a date, no matter what to verify an AC
			validationDate = context.apiControl.timeChecker.getDate2();
		}
		
		boolean otherPKCAllowedForHolder = false;
		
		// A policy on the signature context overrides the API-wide one. With no policy at all, the
		// AC holder's certificate must equal the signing certificate.
		SignaturePolicy signaturePolicy2 = context.apiControl.signaturePolicy;
		if (this.getSignatureContext().getSignaturePolicy() != null) {
			signaturePolicy2 = this.getSignatureContext().getSignaturePolicy();
		}
		if (signaturePolicy2 != null) {
			otherPKCAllowedForHolder = signaturePolicy2.isAcceptableACHolderPKCDifferentFromSigningCertificate();
		}
		
		// SELECT SIGNING CERTIFICATE
		
		X509Certificate signingCertificate;
		// In mode 1 the certificate comes from the verification report and is also the only trust
		// anchor. Other modes use the stored signer certificate with an empty anchor list.
		if (mode == 1) {
			signingCertificate = certificateSource.getSignerOrSigningCertificate();
		}
		else {
			signingCertificate = this.signerCertificate;
		}
		
		// ACTUAL CHECK
		
		A2AttributeCertificateChecker acv_ = new A2AttributeCertificateChecker(context.apiControl);
		List trustAnchors = new ArrayList();
		ArrayList interCerts = new ArrayList();
		
		if (mode == 1) {
			trustAnchors.add(signingCertificate);
		}
		
		for (int i = 0; i < n; i++) {
			AttributeCertificate_ candidate = (AttributeCertificate_) acRoles.get(i);
	
			// The buffer is cleared per candidate, so a valid candidate appends nothing and
			// reportError collects only failures.
			reportInfo.setLength(0);
	
			try {
				acv_.checkWithExtraCerts(candidate, validationDate, false, trustAnchors, interCerts);
				// The holder check runs only after the chain check succeeds. Its failure is thrown
				// so the same handler reports it.
				if ((otherPKCAllowedForHolder == false) && (signingCertificate.equals(acv_.getLastCheckedACHolderPKC()) == false)) {
					throw new CertPathValidatorException("AC Holder PKC shall be a same as signing certificate");
				}
			}
			catch (Exception e) {
				
				// report error as information and continue attribute checking
				
				acValid = false;
				
				reportInfo.append("Invalid attribute certificate: ");
				reportInfo.append(candidate.shortDesc());				
				reportInfo.append("\n");
				
				// Each exception in the cause chain gets its own tab-indented line, for example
				// "\tjava.security.cert.CertPathValidatorException: message".
				Throwable caught = e;
				while (caught != null) {
					reportInfo.append("\t");
					reportInfo.append(caught.getClass().getName());
					if (caught.getMessage() != null) {
						reportInfo.append(": ");
						reportInfo.append(caught.getMessage());
					}
					reportInfo.append("\n");
					caught = caught.getCause();
				}
				
				// Only mode 1 writes to the verification report and sets INVALID. Other modes
				// report through sb and the return value alone.
				if (mode == 1) {
					certificateSource.appendInvalidVerification("validateAttributeCertificates", 1, reportInfo, log);
					certificateSource.setStatus("INVALID");
				}
			}
			
			reportError.append(reportInfo);
		}

		// A null sb drops the details and leaves only the boolean result.
		if (sb != null) {
			sb.append(reportError);
		}
		
		return acValid;
	}		

};
