/*
 * Reads one XML signature element, plain XMLDSig or with XAdES qualifying properties, and gathers
 * what it holds into a SignatureAnalysisResult. The public entry points parse a string or take a
 * document and pick the first, the last, a named or every signature through XMLMultipleSignature.
 * All of them end in analyze(Element, String), which fills the result section by section: format
 * type, signer and signing certificates, certificate and revocation values and references,
 * timestamps, signed properties, and the signed references. A failure inside a section is stored
 * on the result through addException and the next section still runs; a failure in an entry point
 * is logged at debug level and gives a null result or a shorter list. The SignatureElement field
 * is set when each analysis starts and drives getXAdESNamespace, so every XAdES lookup follows the
 * version of the element being read. A final ladder of checks sets the signature type, with later
 * checks overriding earlier ones.
 */
package hu.telvilia.cryptosigno.app.common.signing;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.AnyElement;
import hu.telvilia.cryptosigno.api.a2.xml.objects.CommitmentTypeIndication;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DataObjectFormat;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignaturePolicyIdentifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignatureProductionPlace;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerCertifiedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerClaimedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttrAuthoritiesCertValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttributeRevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CRLRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertIDType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CommitmentTypeIndicationType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.DataObjectFormatType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.OCSPRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SignaturePolicyIdentifierType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SignatureProductionPlaceType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SignerRoleType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SigningCertificate;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;
import hu.telvilia.cryptosigno.app.common.CommonUtils;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.util.UTIL_;

public class SignatureAnalysis {
	
	/**
	 * Shared by all instances. The progress messages in analyze are written only when the instance
	 * flag and the logger's debug level are both on. The entry points log the errors they catch at
	 * debug level whatever the flag says.
	 */
	protected static Log LOGGER = LogFactory.getLog(SignatureAnalysis.class.getName());
	/**
	 * Per-instance switch, tested together with LOGGER.isDebugEnabled() before each progress
	 * message in analyze; it is off by default.
	 */
	protected boolean LoggingEnabled = false;
	
	/**
	 * Set on the first line of analyze(Element, String) and read by getXAdESNamespace, so XAdES
	 * lookups use the namespace of the element now or last analysed. It is null until the first
	 * analysis, and GetXAdESNamespace then falls back to the v1.2.2 namespace.
	 */
	protected Element SignatureElement = null;
	

	public void setLoggingEnabled(boolean b) {
		LoggingEnabled = b;
	}
	public boolean isLoggingEnabled() {
		return LoggingEnabled;
	}
	
	public SignatureAnalysisResult analyzeFirst(String xmlsignature) {
		return analyzeFirst(xmlsignature, (String)null);
	}
	/**
	 * Parses the string into a DOM document and delegates. Any failure, a parse error included, is
	 * logged at debug level and gives null instead of an exception.
	 */
	public SignatureAnalysisResult analyzeFirst(String xmlsignature, String baseuri) {
		try {
			Document document = CommonUtils.CreateDocumentFromString(xmlsignature);
			return analyzeFirst(document,baseuri);
		}
		catch (Throwable t) {
			LOGGER.debug(t);
		}
		return null;
	}
	public SignatureAnalysisResult analyzeFirst(Document xmlsigdoc) {
		return analyzeFirst(xmlsigdoc, (String)null);
	}
	/**
	 * Takes the first element from getParallelSignatureElements and analyses it again by its Id
	 * through analyze(Document, String, String). When there are no such elements it falls back to
	 * the first ds:Signature that CommonUtils.FindElement finds, analysed without the base URI, so
	 * the default "XMLSignature.xml" applies. Any throwable gives null.
	 */
	public SignatureAnalysisResult analyzeFirst(Document xmlsigdoc, String baseuri) {
		try {
			XMLMultipleSignature multiplesignature = null;
			// The constructor that also takes the base URI is used only when CommonUtils reports
			// XAdES 1.3.2 support; otherwise only the document is passed. Every Document entry
			// point repeats this choice.
			if (CommonUtils.IsXAdES132Available()) {
				multiplesignature = new XMLMultipleSignature(xmlsigdoc, baseuri);
			}
			else {
				multiplesignature = new XMLMultipleSignature(xmlsigdoc);
			}
			Element[] sigelements = multiplesignature.getParallelSignatureElements();
			if (sigelements.length>0) {
				// The element is looked up again by Id, so the element analysed is the one that
				// exploreSignatureIds maps to that Id. An element whose Id has no entry in that
				// map makes the delegate return null.
				String id = XMLUtils.GetIdOf(sigelements[0]);
				return analyze(xmlsigdoc, id, baseuri);
			}
			
			Element sigelement = CommonUtils.FindElement(xmlsigdoc, "http://www.w3.org/2000/09/xmldsig#", "Signature");
			if (sigelement==null) return null;
			return analyze(sigelement);
		}
		catch (Throwable t) {
			LOGGER.debug(t);
		}
		return null;
	}
	
	public SignatureAnalysisResult analyzeLast(String xmlsignature) {
		return analyzeLast(xmlsignature, (String)null);
	}
	public SignatureAnalysisResult analyzeLast(String xmlsignature, String baseuri) {
		try {
			Document document = CommonUtils.CreateDocumentFromString(xmlsignature);
			return analyzeLast(document,baseuri);
		}
		catch (Throwable t) {
			LOGGER.debug(t);
		}
		return null;
	}
	
	public SignatureAnalysisResult analyzeLast(Document xmlsigdoc) {
		return analyzeLast(xmlsigdoc, (String)null);
	}
	/**
	 * Same as analyzeFirst, except that the last parallel signature element is chosen. With a
	 * single signature, first and last are the same element.
	 */
	public SignatureAnalysisResult analyzeLast(Document xmlsigdoc, String baseuri) {
		try {
			XMLMultipleSignature multiplesignature = null;
			if (CommonUtils.IsXAdES132Available()) {
				multiplesignature = new XMLMultipleSignature(xmlsigdoc, baseuri);
			}
			else {
				multiplesignature = new XMLMultipleSignature(xmlsigdoc);
			}
			Element[] sigelements = multiplesignature.getParallelSignatureElements();
			if (sigelements.length>0) {
				// With three elements, index 2 is taken; the length check above keeps the index
				// from becoming -1.
				String id = XMLUtils.GetIdOf(sigelements[sigelements.length-1]);
				return analyze(xmlsigdoc, id, baseuri);
			}
			
			Element sigelement = CommonUtils.FindElement(xmlsigdoc, "http://www.w3.org/2000/09/xmldsig#", "Signature");
			if (sigelement==null) return null;
			return analyze(sigelement);
		}
		catch (Throwable t) {
			LOGGER.debug(t);
		}
		return null;
	}
	
	/**
	 * Returns an empty list, not null, when the string cannot be parsed. Errors after parsing are
	 * handled inside analyzeAll(Document, String).
	 */
	public java.util.List analyzeAll(String xmlsignature, String baseuri) {
		java.util.ArrayList list = new java.util.ArrayList();
		try {
			Document document = CommonUtils.CreateDocumentFromString(xmlsignature);
			return analyzeAll(document,baseuri);
		}
		catch (Throwable t) {
			LOGGER.debug(t);
		}
		return list;
	}
	/**
	 * Analyses every signature that exploreSignatureIds finds and passes the base URI to each
	 * analysis. The XMLMultipleSignature constructor sits outside the try block, so an exception
	 * there reaches the caller. An exception while exploring or analysing is logged and ends the
	 * loop, and the results gathered so far stay in the list.
	 */
	public java.util.List analyzeAll(Document xmlsigdoc, String baseuri) {
		java.util.ArrayList resultlist = new java.util.ArrayList();

		XMLMultipleSignature multiplesignature = null;
		if (CommonUtils.IsXAdES132Available()) {
			multiplesignature = new XMLMultipleSignature(xmlsigdoc, baseuri);
		}
		else {
			multiplesignature = new XMLMultipleSignature(xmlsigdoc);
		}
		try {
			java.util.SortedMap signatureids = multiplesignature.exploreSignatureIds();

			// The values of a SortedMap come in ascending key order, and the keys are Ids (see the
			// lookup by id in analyze(Document, String, String)). The list therefore follows
			// sorted Ids, not document order.
			java.util.Iterator it = signatureids.values().iterator();
			while (it.hasNext()) {
				Element sigelement = (Element)it.next();
				SignatureAnalysisResult result = analyze(sigelement,baseuri);
				resultlist.add(result);
			}
		}
		catch (Throwable t) {
			LOGGER.debug(t);
		}
		return resultlist;
	}
	public SignatureAnalysisResult analyze(String xmlsignature, String id) {
		return analyze(xmlsignature,id,(String)null);
	}
	public SignatureAnalysisResult analyze(String xmlsignature, String id, String baseuri) {
		try {
			Document document = CommonUtils.CreateDocumentFromString(xmlsignature);
			return analyze(document,id,baseuri);
		}
		catch (Throwable t) {
			LOGGER.debug(t);
		}
		return null;
	}
	public SignatureAnalysisResult analyze(Document xmlsigdoc, String id) {
		return analyze(xmlsigdoc,id,(String)null);
	}
	/**
	 * Finds a signature by Id among all explored signatures. An unknown Id raises the
	 * NullPointerException below, and the catch turns it, like any other failure, into a debug log
	 * entry and a null result.
	 */
	public SignatureAnalysisResult analyze(Document xmlsigdoc, String id, String baseuri) {
		try {
			XMLMultipleSignature multiplesignature = null;
			if (CommonUtils.IsXAdES132Available()) {
				multiplesignature = new XMLMultipleSignature(xmlsigdoc, baseuri);
			}
			else {
				multiplesignature = new XMLMultipleSignature(xmlsigdoc);
			}
			java.util.SortedMap signatureids = multiplesignature.exploreSignatureIds();
			// get returns null when no explored signature carries this Id.
			Element sigelement = (Element)signatureids.get(id);
			if (sigelement==null) throw new NullPointerException("No ds:SignatureElement found with Id: "+id);

			return analyze(sigelement,baseuri);
		}
		catch (Throwable t) {
			LOGGER.debug(t);
		}
		return null;
	}
	
	public SignatureAnalysisResult analyze(Element sigelement) {
		return analyze(sigelement, (String)null);
	}
	/**
	 * Builds a SignatureAnalysisResult for one ds:Signature element. A broken part leaves its
	 * field empty or null and records the exception instead of aborting. The order of the sections
	 * matters. The certificate list must be complete before CertRefs, SigningCertificate and the
	 * core-validation fallback read it. The DataObjectFormat and CommitmentTypeIndication maps
	 * must be filled before the reference loop looks them up. Every timestamp array and every
	 * value and reference list must be set before the type ladder at the end.
	 */
	public SignatureAnalysisResult analyze(Element sigelement, String sigdocbaseuri) {
		// Must come first, because getXAdESNamespace reads this field in every later XAdES lookup.
		SignatureElement = sigelement;

		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) LOGGER.debug("Analyzing signature element "+XMLUtils.GetIdOf(sigelement)+" ...");
		SignatureAnalysisResult result = new SignatureAnalysisResult();
		Element element = null;
		// Used when no base URI is given; Util.Empty decides whether the argument counts as given.
		String base_uri = "XMLSignature.xml";
		if (!Util.Empty(sigdocbaseuri)) {
			base_uri = sigdocbaseuri;
		}
		// A copy that is never reassigned, so the anonymous XMLSignature adapter further down can
		// capture it. base_uri itself is reassigned and so could not be captured.
		String baseuri = base_uri;
		java.security.cert.X509Certificate x509cert = null;
		
		TimeStampResp[] timestamps = null;

		
		Element objectelement = null;
		// The ds:Object that holds the qualifying properties. When it is null, every section
		// guarded on it is skipped, and the ladder at the end sets none of BES, EPES or T.
		objectelement = XMLUtils.SelectObjectWithQualifyingProperties(sigelement);
		
		// Counts descendants in the v1.3.2 namespace. The count both selects the format type and
		// gates the two comment markers below.
		int allchildcount_132 = XMLUtils.AllChildCountWithNamespace(sigelement, "http://uri.etsi.org/01903/v1.3.2#");

		// The format type, traced. A signature with no v1.3.2 or v1.4.1 content stays 1. Any
		// v1.3.2 content, when 1.3.2 is supported, makes it 2. A leading comment holding the first
		// marker with no v1.3.2 content gives 0, and the second marker with v1.3.2 content gives
		// 3. v1.4.1 content, when supported, overrides all of these with 4.
		result.setExploredFormatType(1);
		if (CommonUtils.IsXAdES132Available()) {
			if (allchildcount_132>0) {
				result.setExploredFormatType(2);
			}
		}
	
		// a nesting URI in the leading comment of the signature overrides the explored format type
		String comment = XMLUtils.GetCommentFromIgnoreEmptyLines(sigelement);
		// Tested only when a comment exists; each marker may appear anywhere in the comment text.
		// The second test does not depend on 1.3.2 support, only on the count.
		if (comment!=null && comment.indexOf("http://www.melasz.hu/uri/ready/xades/v.1.0.0")>-1 && allchildcount_132==0) result.setExploredFormatType(0);
		if (comment!=null && comment.indexOf("http://www.melasz.hu/uri/ready/xades/v.2.0.0")>-1 && allchildcount_132>0) result.setExploredFormatType(3);
		
		// Checked last, so it overrides the value derived from v1.3.2 content and from the
		// comment.
		if (CommonUtils.IsXAdES141Available()) {
			int allchildcount_141 = XMLUtils.AllChildCountWithNamespace(sigelement, "http://uri.etsi.org/01903/v1.4.1#");
			if (allchildcount_141>0) {
				result.setExploredFormatType(4);
			}
		}
		
		X509Certificate signercertificatefromkeyinfo = null;
		X509Certificate signercertificate = null;
		// Every decodable certificate and CRL in KeyInfo is kept here, signer or not, and merged
		// into the result's lists later. Choosing the signer only decides which certificate is
		// also stored as the signer certificate.
		java.util.Vector x509certificatesfromkeyinfo = new java.util.Vector(); 
		java.util.Vector x509crlsfromkeyinfo = new java.util.Vector(); 
		Element keyinfoelement = CommonUtils.FindElement(sigelement,"http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
		if (keyinfoelement!=null) {
			// Visits each ds:X509Data child of KeyInfo and reads its certificates and CRLs
			// separately.
			int n = XMLUtils.ChildCountOf(keyinfoelement, "http://www.w3.org/2000/09/xmldsig#", "X509Data");
			for (int i=0; i<n; i++) {
				Element x509dataelement = XMLUtils.GetChildElementOf(keyinfoelement, "http://www.w3.org/2000/09/xmldsig#", "X509Data", i);
				int m = XMLUtils.ChildCountOf(x509dataelement, "http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
				// Reset for every X509Data. A later X509Data holding a fitting certificate
				// therefore replaces the choice made in an earlier one. Within one X509Data, only
				// the first fitting certificate counts.
				boolean signerfound = false;
				for (int j=0; j<m; j++) {
					Element x509certificatelement = XMLUtils.GetChildElementOf(x509dataelement, "http://www.w3.org/2000/09/xmldsig#", "X509Certificate", j);
					try {
						String base64encodeddata = XMLUtils.GetTextFromIgnoreEmptyLines(x509certificatelement);
						byte [] data = Base64.decode(base64encodeddata);
						// A decode or parse failure is stored on the result and the next
						// certificate is tried. A null from Util.CertificateFromBytes is skipped
						// without a record.
						X509Certificate certificate = (X509Certificate) Util.CertificateFromBytes(data);
						if (certificate!=null) {
							x509certificatesfromkeyinfo.addElement(certificate);
							
							// itt allapitom meg, hogy melyik a signer certificate
							// the first fitting certificate of the X509Data; the later ones are only collected
							if (signerfound) continue;
							
							// 1. teszt --- nem onalairt
							if (certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) continue;
							
							// 2. teszt --- alairasra alkamas
							boolean [] keyusage = certificate.getKeyUsage();
							// Self-signed certificates were already skipped, so a root in KeyInfo
							// is never picked here. The key usage check, traced. No KeyUsage
							// extension (null array) passes. keyCertSign or cRLSign set fails even
							// when digitalSignature is also set. Otherwise digitalSignature or
							// nonRepudiation is required. So {digitalSignature} passes,
							// {digitalSignature, keyCertSign} fails, and {keyEncipherment} fails.
							boolean goodkeyusage = true;
							if (keyusage!=null && keyusage[5]) goodkeyusage = false; // keyCertSign allowed
							if (keyusage!=null && keyusage[6]) goodkeyusage = false; // cRLSign allowed
							boolean forsigning = (keyusage==null || keyusage[0] || keyusage[1]); // digitalSignature or nonRepudiation
							// Rejected candidates stay in x509certificatesfromkeyinfo, so the
							// fingerprint match or core validation below can still choose them.
							if (!goodkeyusage || !forsigning) continue;
							
							//certificate --- signer certificate
							signercertificate         = certificate;
							signercertificatefromkeyinfo = certificate;
							signerfound = true;
						}
					}
					catch (Exception e) {
						result.addException("setSignerCertificate", e, null); // continue
					}
				}
				// for X509CRL
				// ------------------------------------------------------------
				m = XMLUtils.ChildCountOf(x509dataelement, "http://www.w3.org/2000/09/xmldsig#", "X509CRL");
				// CRLs in X509Data are collected whatever their issuer. Their failures are
				// recorded under the same key as the certificates, setSignerCertificate.
				for (int j=0; j<m; j++) {
					Element x509crlelement = XMLUtils.GetChildElementOf(x509dataelement, "http://www.w3.org/2000/09/xmldsig#", "X509CRL", j);
					try {
						String base64encodeddata = XMLUtils.GetTextFromIgnoreEmptyLines(x509crlelement);
						byte [] data = Base64.decode(base64encodeddata);
						X509CRL crl = (X509CRL) Util.CRLFromBytes(data);
						if (crl!=null) {
							x509crlsfromkeyinfo.addElement(crl);
						}
					}
					catch (Exception e) {
						result.addException("setSignerCertificate", e, null); // continue
					}
				}
			}
		}
		// May be null here. The two refinements further down can still supply a signer
		// certificate, from SigningCertificate or by core validation.
		result.setSignerCertificate(signercertificate);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			if (signercertificate==null)
				LOGGER.debug("\t Signer certificate was not found in KeyInfo");
			else
				LOGGER.debug("\t Signer certificate from KeyInfo: "+Util.CertificateDescription(signercertificate));
		}

		// ------------------------------------------------------------

		java.util.ArrayList certificates = new java.util.ArrayList();
		// CertificateValues entries go in first and KeyInfo certificates after them, so the list
		// keeps that order. addCertificateTo drops a certificate already present, and
		// X509Certificate.equals compares encoded forms, so a certificate found in both places
		// appears once.
		element = XMLUtils.SelectCertificateValuesFromSignature(sigelement);
		if (element!=null) {
			try {
				// All certificates of CertificateValues are read in one call, so one failure here
				// loses all of them.
				CertificateValuesType certificatevaluestype = new CertificateValuesType(element,baseuri);
				X509Certificate[] x509certs = certificatevaluestype.getCertificates();
				int n = x509certs.length;
				for (int i=0; i<n; i++) {
					this.addCertificateTo(certificates, x509certs[i]);
				}
			}
			catch (Exception e) {
				result.addException("setCertificates", e, null);
			}
		}
		
		// adding certificates from KeyInfo
		int n = x509certificatesfromkeyinfo.size();
		for (int i=0; i<n; i++) {
			X509Certificate x509certificate = (java.security.cert.X509Certificate) x509certificatesfromkeyinfo.elementAt(i);
			this.addCertificateTo(certificates, x509certificate);
		}

		// ------------------------------------------------------------

		java.util.ArrayList certreflist = new java.util.ArrayList();
		n = certificates.size();
		// A snapshot of the certificates known so far, passed to CertIDType as the candidates for
		// each reference. Certificates resolved from refs are added to the list but not to this
		// array.
		X509Certificate certarray[] = new X509Certificate[n];
		for (int i=0; i<n; i++)	{
			certarray[i] = (X509Certificate) certificates.get(i);
		}

		element = XMLUtils.SelectCompleteCertificateRefsFromSignature(sigelement);
		if (element!=null) {
			// Only the first CertRefs child is read. When it is missing, n stays 0 and no
			// reference is built.
			Element certrefselement = XMLUtils.GetChildElementOf(element, this.getXAdESNamespace(), "CertRefs", 0);
			n = 0;
			if (certrefselement!=null) {
				n = XMLUtils.ChildCountOf(certrefselement, this.getXAdESNamespace(), "Cert");
			}
			for (int i=0; i<n; i++) {
				try {
					Element certidtypeelement = XMLUtils.GetChildElementOf(certrefselement, this.getXAdESNamespace(), "Cert", i);
					// A Cert that cannot be parsed or resolved is recorded and the loop moves on,
					// so certreflist can be shorter than the number of Cert elements.
					CertIDType certidtype = new CertIDType(certidtypeelement, baseuri, (A2ApiControl)null, certarray, null);
					certreflist.add(certidtype);
					this.addCertificateTo(certificates, certidtype.getCertificate());
				}
				catch (Exception e) {
					result.addException("setCertificates", e, null); // continue;
				}
			}
		}
		// These two lists feed the XAdES-C check at the end, which needs both to be non-empty.
		result.setCertificates(certificates);
		result.setCertRefList(certreflist);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+certificates.size()+" certificate");
			LOGGER.debug("\t added "+certreflist.size()+" CertRef");
		}

		// ------------------------------------------------------------

		java.util.ArrayList aacertificates = new java.util.ArrayList();
		// Attribute-authority certificates are kept apart from the signer's list. Only
		// AttrAuthoritiesCertValues and AttributeCertificateRefs feed them.
		element = XMLUtils.SelectAttrAuthoritiesCertValuesFromSignature(sigelement);
		if (element!=null) {
			try {
				AttrAuthoritiesCertValuesType attrauthoritiescertvaluestype = new AttrAuthoritiesCertValuesType(element,baseuri);
				X509Certificate[] x509certs = attrauthoritiescertvaluestype.getCertificates();
				n = x509certs.length;
				for (int i=0; i<n; i++) {
					this.addCertificateTo(aacertificates, x509certs[i]);
				}
			}
			catch (Exception e) {
				result.addException("setAACertificates", e, null);
			}
		}

		java.util.ArrayList aacertreflist = new java.util.ArrayList();
		// Sized to hold both lists end to end. With 4 certificates and 2 AA certificates it has 6
		// slots: the certificates at indexes 0 to 3 and the AA certificates at 4 and 5, so an AA
		// CertRef can resolve to either.
		X509Certificate aacertarray[] = new X509Certificate[certificates.size()+aacertificates.size()];

		int k = 0;
		n = certificates.size();
		for (int i=0; i<n; i++)	{
			aacertarray[k] = (X509Certificate) certificates.get(i);
			k++;
		}
		n = aacertificates.size();
		for (int i=0; i<n; i++)	{
			aacertarray[k] = (X509Certificate) aacertificates.get(i);
			k++;
		}
		
		// Same pattern as CompleteCertificateRefs, but resolved against the combined array and
		// added to the AA list.
		element = XMLUtils.SelectAttributeCertificateRefsFromSignature(sigelement);
		if (element!=null) {
			Element certrefselement = XMLUtils.GetChildElementOf(element, this.getXAdESNamespace(), "CertRefs", 0);
			n = 0;
			if (certrefselement!=null) {
				n = XMLUtils.ChildCountOf(certrefselement, this.getXAdESNamespace(), "Cert");
			}
			for (int i=0; i<n; i++) {
				try {
					Element certidtypeelement = XMLUtils.GetChildElementOf(certrefselement, this.getXAdESNamespace(), "Cert", i);
					CertIDType certidtype = new CertIDType(certidtypeelement, baseuri, (A2ApiControl)null, aacertarray, null);
					aacertreflist.add(certidtype);
					this.addCertificateTo(aacertificates, certidtype.getCertificate());
				}
				catch (Exception e) {
					result.addException("setAACertificates", e, null); // continue;
				}
			}
		}
		result.setAACertificates(aacertificates);
		result.setAACertRefList(aacertreflist);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+aacertificates.size()+" AA certificate");
			LOGGER.debug("\t added "+aacertreflist.size()+" AA CertRef");
		}
		// ------------------------------------------------------------

		java.util.Iterator   it = null;
		java.util.ArrayList crls = new java.util.ArrayList();
		java.util.ArrayList crlreflist = new java.util.ArrayList();
		X509CRL x509crl = null;

		// adding CRLs from KeyInfo
		// ------------------------------------------------------------
		n = x509crlsfromkeyinfo.size();
		// KeyInfo CRLs go in first, then those resolved from CRLRefs, then those in
		// RevocationValues. addCRLTo drops duplicates, compared with X509CRL.equals.
		for (int i=0; i<n; i++) {
			x509crl = (X509CRL) x509crlsfromkeyinfo.elementAt(i);
			this.addCRLTo(crls, x509crl);
		}
		
		// CompleteRevocationRefs is read here for CRLRefs and again further down for OCSPRefs;
		// each pass selects the element anew.
		element = XMLUtils.SelectCompleteRevocationRefsFromSignature(sigelement);
		if (element!=null) {
			Element crlrefselement = XMLUtils.GetChildElementOf(element, this.getXAdESNamespace(), "CRLRefs", 0);
			n = 0;
			if (crlrefselement!=null) {
				n = XMLUtils.ChildCountOf(crlrefselement, this.getXAdESNamespace(), "CRLRef");
			}
			for (int i=0; i<n; i++) {
				try {
					Element crlreftypeelement = XMLUtils.GetChildElementOf(crlrefselement, this.getXAdESNamespace(), "CRLRef", i);
					// CRLRefType is built without the collected CRLs, and the CRL it yields is
					// added to the list.
					CRLRefType crlreftype = new CRLRefType(crlreftypeelement, baseuri);
					crlreflist.add(crlreftype);
					this.addCRLTo(crls, crlreftype.getCRL());
				}
				catch (Exception e) {
					result.addException("setCRLs", e, null); // continue;
				}
			}
		}
		
		element = XMLUtils.SelectRevocationValuesFromSignature(sigelement);
		if (element!=null) {
			try {
				// RevocationValues is parsed here for CRLs and again in the OCSP section, so a
				// failure in one does not hide the other.
				RevocationValuesType revocationvaluestype = new RevocationValuesType(element,baseuri);
				X509CRL[] x509crls = revocationvaluestype.getCRLs();
				n = x509crls.length;
				for (int i=0; i<n; i++) {
					this.addCRLTo(crls, x509crls[i]);
				}
			}
			catch (Exception e) {
				result.addException("setCRLs", e, null);
			}
		}
		
		// Both lists take part in the XAdES-C check, together with the certificate lists.
		result.setCRLs(crls);
		result.setCRLRefList(crlreflist);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+crls.size()+" crl");
			LOGGER.debug("\t added "+crlreflist.size()+" CRLRef");
		}
		// ------------------------------------------------------------

		java.util.ArrayList aacrls = new java.util.ArrayList();
		java.util.ArrayList aacrlreflist = new java.util.ArrayList();



		// Attribute revocation refs and values are collected apart from the signer's, in the same
		// order: refs first, then values.
		element = XMLUtils.SelectAttributeRevocationRefsFromSignature(sigelement);
		if (element!=null) {
			Element crlrefselement = XMLUtils.GetChildElementOf(element, this.getXAdESNamespace(), "CRLRefs", 0);
			n = 0;
			if (crlrefselement!=null) {
				n = XMLUtils.ChildCountOf(crlrefselement, this.getXAdESNamespace(), "CRLRef");
			}
			for (int i=0; i<n; i++) {
				try {
					Element crlreftypeelement = XMLUtils.GetChildElementOf(crlrefselement, this.getXAdESNamespace(), "CRLRef", i);
					CRLRefType crlreftype = new CRLRefType(crlreftypeelement, baseuri);
					aacrlreflist.add(crlreftype);
					this.addCRLTo(aacrls, crlreftype.getCRL());
				}
				catch (Exception e) {
					result.addException("setAACRLs", e, null); // continue;
				}
			}
		}
		element = XMLUtils.SelectAttributeRevocationValuesFromSignature(sigelement);
		if (element!=null) {
			try {
				AttributeRevocationValuesType attributerevocationvaluestype = new AttributeRevocationValuesType(element,baseuri);
				X509CRL[] x509crls = attributerevocationvaluestype.getCRLs();
				n = x509crls.length;
				for (int i=0; i<n; i++) {
					this.addCRLTo(aacrls, x509crls[i]);
				}
			}
			catch (Exception e) {
				result.addException("setAACRLs", e, null); // continue;
			}
		}
		result.setAACRLs(aacrls);
		result.setAACRLRefList(aacrlreflist);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+aacrls.size()+" AA crl");
			LOGGER.debug("\t added "+aacrlreflist.size()+" AA CRLRef");
		}

		// ------------------------------------------------------------

		java.util.ArrayList ocspresponses = new java.util.ArrayList();
		java.util.ArrayList ocspreflist = new java.util.ArrayList();
		// The same element as in the CRL section, now read for OCSPRefs. Responses from refs are
		// added before those from RevocationValues.
		element = XMLUtils.SelectCompleteRevocationRefsFromSignature(sigelement);
		if (element!=null) {
			Element ocsprefselement = XMLUtils.GetChildElementOf(element, this.getXAdESNamespace(), "OCSPRefs", 0);
			n = 0;
			if (ocsprefselement!=null) {
				n = XMLUtils.ChildCountOf(ocsprefselement, this.getXAdESNamespace(), "OCSPRef");
			}
			for (int i=0; i<n; i++) {
				try {
					Element ocspreftypeelement = XMLUtils.GetChildElementOf(ocsprefselement, this.getXAdESNamespace(), "OCSPRef", i);
					OCSPRefType ocspreftype = new OCSPRefType(ocspreftypeelement, baseuri);
					ocspreflist.add(ocspreftype);
					this.addOCSPResponseTo(ocspresponses, ocspreftype.getOCSPResponse());
				}
				catch (Exception e) {
					result.addException("setOCSPResponses", e, null); // continue;
				}
			}
		}
		
		element = XMLUtils.SelectRevocationValuesFromSignature(sigelement);
		if (element!=null) {
			try {
				RevocationValuesType revocationvaluestype = new RevocationValuesType(element,baseuri);
				OCSPResponse_[] responses = revocationvaluestype.getOCSPResponses();
				n = responses.length;
				for (int i=0; i<n; i++) {
					this.addOCSPResponseTo(ocspresponses, responses[i]);
				}
			}
			catch (Exception e) {
				result.addException("setOCSPResponses", e, null);
			}
		}
		
		// These two lists give the other half of the XAdES-C check, used when there is no CRL
		// pair.
		result.setOCSPResponses(ocspresponses);
		result.setOCSPRefList(ocspreflist);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+ocspresponses.size()+" OCSP response");
			LOGGER.debug("\t added "+ocspreflist.size()+" OCSPRef");
		}

		// ------------------------------------------------------------

		java.util.ArrayList aaocspresponses = new java.util.ArrayList();
		java.util.ArrayList aaocspreflist = new java.util.ArrayList();



		// Attribute OCSP refs and values, collected like the signer's own but kept separate.
		element = XMLUtils.SelectAttributeRevocationRefsFromSignature(sigelement);
		if (element!=null) {
			Element ocsprefselement = XMLUtils.GetChildElementOf(element, this.getXAdESNamespace(), "OCSPRefs", 0);
			n = 0;
			if (ocsprefselement!=null) {
				n = XMLUtils.ChildCountOf(ocsprefselement, this.getXAdESNamespace(), "OCSPRef");
			}
			for (int i=0; i<n; i++) {
				try {
					Element ocspreftypeelement = XMLUtils.GetChildElementOf(ocsprefselement, this.getXAdESNamespace(), "OCSPRef", i);
					OCSPRefType ocspreftype = new OCSPRefType(ocspreftypeelement, baseuri);
					aaocspreflist.add(ocspreftype);
					this.addOCSPResponseTo(aaocspresponses, ocspreftype.getOCSPResponse());
				}
				catch (Exception e) {
					result.addException("setAAOCSPResponses", e, null); // continue;
				}
			}
		}
		element = XMLUtils.SelectAttributeRevocationValuesFromSignature(sigelement);
		if (element!=null) {
			try {
				AttributeRevocationValuesType attributerevocationvaluestype = new AttributeRevocationValuesType(element,baseuri);
				OCSPResponse_[] responses = attributerevocationvaluestype.getOCSPResponses();
				n = responses.length;
				for (int i=0; i<n; i++) {
					this.addOCSPResponseTo(aaocspresponses, responses[i]);
				}
			}
			catch (Exception e) {
				result.addException("setAAOCSPResponses", e, null); // continue;
			}
		}
		result.setAAOCSPResponses(aaocspresponses);
		result.setAAOCSPRefList(aaocspreflist);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+aaocspresponses.size()+" AA OCSP response");
			LOGGER.debug("\t added "+aaocspreflist.size()+" AA OCSPRef");
		}

		// ------------------------------------------------------------

		java.util.ArrayList tsvdcertificates = new java.util.ArrayList();
		java.util.ArrayList tsvdcrls = new java.util.ArrayList();
		java.util.ArrayList tsvdocspresponses = new java.util.ArrayList();
		
		// TimeStampValidationData is searched only with v1.4.1 support, and only among the direct
		// v1.4.1 children of UnsignedSignatureProperties.
		if (CommonUtils.IsXAdES141Available()) {
			element = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(sigelement);
			if (element!=null) {
				n = XMLUtils.ChildCountOf(element, "http://uri.etsi.org/01903/v1.4.1#", "TimeStampValidationData");
				for (int i=0; i<n; i++) {
					Element timestampvalidationdataelement = XMLUtils.GetChildElementOf(element, "http://uri.etsi.org/01903/v1.4.1#", "TimeStampValidationData", i);
					
					// CertificateValues and RevocationValues inside it are looked up in the
					// signature's own XAdES namespace, not in v1.4.1. Only the first of each is
					// read per TimeStampValidationData.
					Element certificatevalueselement = XMLUtils.GetChildElementOf(timestampvalidationdataelement, this.getXAdESNamespace(), "CertificateValues", 0);
					if (certificatevalueselement!=null) {
						try {
							CertificateValuesType certificatevaluestype = new CertificateValuesType(certificatevalueselement,baseuri);
							X509Certificate[] x509certs = certificatevaluestype.getCertificates();
							int m = x509certs.length;
							for (int j=0; j<m; j++) {
								this.addCertificateTo(tsvdcertificates, x509certs[j]);
							}
						}
						catch (Exception e) {
							result.addException("setTSVDCertificates", e, null);
						}
					}

					Element revocationvalueselement = XMLUtils.GetChildElementOf(timestampvalidationdataelement, this.getXAdESNamespace(), "RevocationValues", 0);
					if (revocationvalueselement!=null) {

						// Two separate try blocks over the same element, so a CRL failure does not
						// prevent reading the OCSP responses, and the other way round.
						try {
							RevocationValuesType revocationvaluestype = new RevocationValuesType(revocationvalueselement,baseuri);
							X509CRL[] x509crls = revocationvaluestype.getCRLs();
							int m = x509crls.length;
							for (int j=0; j<m; j++) {
								this.addCRLTo(tsvdcrls, x509crls[j]);
							}
						}
						catch (Exception e) {
							result.addException("setTSVDCRLs", e, null);
						}
						try {
							RevocationValuesType revocationvaluestype = new RevocationValuesType(revocationvalueselement,baseuri);
							OCSPResponse_[] responses = revocationvaluestype.getOCSPResponses();
							int m = responses.length;
							for (int j=0; j<m; j++) {
								this.addOCSPResponseTo(tsvdocspresponses, responses[j]);
							}
						}
						catch (Exception e) {
							result.addException("setTSVDOCSPResponses", e, null);
						}
					}
				}
			}
		}
		// Always set, and empty when v1.4.1 is unsupported or nothing was found. These lists take
		// no part in the signature type checks.
		result.setTSVDCertificates(tsvdcertificates);
		result.setTSVDCRLs(tsvdcrls);
		result.setTSVDOCSPResponses(tsvdocspresponses);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+tsvdcertificates.size()+" TSVD certificate");
			LOGGER.debug("\t added "+tsvdcrls.size()+" TSVD CRL");
			LOGGER.debug("\t added "+tsvdocspresponses.size()+" TSVD OCSP response");
		}
		
		// ------------------------------------------------------------

		X509Certificate signingcertificate = null;
		// SigningCertificate is searched anywhere below the qualifying-properties object.
		if (objectelement!=null) {
			Element signingcertificatelement = CommonUtils.FindElement(objectelement, this.getXAdESNamespace(), "SigningCertificate");
			if (signingcertificatelement!=null) {
				n = result.getCertificates().size();

				int i=0;
				// Built from result.getCertificates(), which by now also holds certificates
				// resolved from CertRefs, so SigningCertificate can match one of those.
				X509Certificate[] certarray_ = new X509Certificate[n];
				java.util.Iterator it2 = result.getCertificates().iterator();
				while (it2.hasNext()) {
					certarray_[i] = (java.security.cert.X509Certificate) it2.next();
					i++;
				}
				try {
					// If resolving fails, signingcertificate stays null. When KeyInfo gave no
					// signer either, that enables the core-validation fallback below.
					SigningCertificate sc = new SigningCertificate(signingcertificatelement,baseuri,certarray_,null);
					signingcertificate = sc.getCertificate();
				}
				catch (Exception e) {
					result.addException("setSigningCertificate", e, null); // continue;
				}
			}
		}
		result.setSigningCertificate(signingcertificate);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			if (signingcertificate==null)
				LOGGER.debug("\t SigningCertificate was not found");
			else
				LOGGER.debug("\t SigningCertificate: "+Util.CertificateDescription(signingcertificate));
		}

		
		// ha nem sikerult a signer certificate megtalalni, de a SigningCertificate megvan,
		// a KeyInfo tanusitvanyai kozul az ujjlenyomat alapjan keresem
		if (signercertificate==null && signingcertificate!=null) {

			signercertificate = null;
			// Compares the SHA-256 fingerprints of the KeyInfo certificates with
			// SigningCertificate, and the first match wins. Only KeyInfo certificates are tried,
			// so a SigningCertificate found only in CertificateValues leaves the signer
			// certificate null. A failing fingerprint is recorded and the next certificate is
			// tried.
			n = x509certificatesfromkeyinfo.size();
			for (int i=0; i<n; i++) {
				X509Certificate cert = (X509Certificate) x509certificatesfromkeyinfo.elementAt(i);
				try {
					if (Util.SHA256FingerPrint(cert).equals(Util.SHA256FingerPrint(signingcertificate))) {
						signercertificate = cert;
						break;
					}
				}
				catch (Exception e) {
					result.addException("setSignerCertificate", e, null); // continue;
				}
			}
			result.setSignerCertificate(signercertificate);
			if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
				if (signercertificate==null)
					LOGGER.debug("\t At 1. refinement, signer certificate was not found in KeyInfo");
				else
					LOGGER.debug("\t At 1. refinement, signer certificate from KeyInfo: "+Util.CertificateDescription(signercertificate));
			}
		}
		
		// ha meg mindig nem sikerult a signer certificate megtalalni 
		// --- core signature validation based on certificates found
		if (signercertificate==null && signingcertificate==null) {
			signercertificate = null;
			// Tries the public key of each collected certificate, in list order, against the
			// signature, and the first key that validates decides the signer certificate.
			// Exceptions for a key are dropped without a record. This runs only when neither
			// KeyInfo nor SigningCertificate produced a certificate.
			it = certificates.listIterator();
			while (it.hasNext()) {
				x509cert = (X509Certificate)it.next();
				try {
					// XMLSignatureFactory validates the whole signature element with this single
					// public key.
					if (XMLSignatureFactory.CoreSignatureValidation(sigelement,sigdocbaseuri,x509cert.getPublicKey())) {
						signercertificate = x509cert;
						break;
					}
				}
				catch (Exception e) {
				}
			}
			result.setSignerCertificate(signercertificate);
			if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
				if (signercertificate==null)
					LOGGER.debug("\t At 2. refinement, signer certificate was not found based on core signature validation");
				else
					LOGGER.debug("\t At 2. refinement, signer certificate was found based on core signature validation "+Util.CertificateDescription(signercertificate));
			}
		}

		// ------------------------------------------------------------

		result.setIdAndTarget(XMLUtils.GetIdOf(sigelement));
		
		// ------------------------------------------------------------

		Element signedinfoelement = XMLUtils.GetChildElementOf(sigelement, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo", 0);
		if (signedinfoelement!=null) {
			Element signaturemethodelement = XMLUtils.GetChildElementOf(signedinfoelement, "http://www.w3.org/2000/09/xmldsig#", "SignatureMethod", 0);
			if (signaturemethodelement!=null) {
				// Algorithm is an attribute without a namespace, hence the null namespace
				// argument. When it is missing, the signature method is left unset.
				org.w3c.dom.Attr attr =        signaturemethodelement.getAttributeNodeNS(null, "Algorithm");
				if (attr!=null) {
					result.setSignatureMethod(attr.getValue());
				}
			}
		}
		
		// ------------------------------------------------------------
		
		java.util.Date signingtime = null;
		// SigningTime is searched below the qualifying-properties object. Text that
		// Util.ParseZuluDate cannot parse is recorded, and the signing time stays null.
		if (objectelement!=null) {
			Element signingtimeelement = CommonUtils.FindElement(objectelement, this.getXAdESNamespace(), "SigningTime");
			if (signingtimeelement!=null) {
				try {
					String s = XMLUtils.GetTextFromIgnoreEmptyLines(signingtimeelement);
					java.util.Date d = Util.ParseZuluDate(s);
					signingtime = d;
				}
				catch (Exception e) {
					result.addException("setSigningTime", e, null); // continue;
				}

			}
		}
		result.setSigningTime(signingtime);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			if (signingtime==null)
				LOGGER.debug("\t SigningTime was not found");
			else
				LOGGER.debug("\t SigningTime: "+Util.FormatDate(signingtime));
		}

		
		// ------------------------------------------------------------

		SignatureProductionPlace signatureproductionplace = null;
		// Parsed into a value object; if parsing fails, the field stays null and the exception is
		// recorded.
		if (objectelement!=null) {
			Element signatureproductionplaceelement = CommonUtils.FindElement(objectelement, this.getXAdESNamespace(), "SignatureProductionPlace");
			if (signatureproductionplaceelement!=null) {
				try {
					SignatureProductionPlaceType signatureproductionplacetype = new SignatureProductionPlaceType(signatureproductionplaceelement,baseuri);
					signatureproductionplace = signatureproductionplacetype.getSignatureProductionPlace();
				}
				catch (Exception e) {
					result.addException("setSignatureProductionPlace", e, null); // continue;
				}
			}
		}
		result.setSignatureProductionPlace(signatureproductionplace);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			if (signatureproductionplace==null)
				LOGGER.debug("\t TAG_SignatureProductionPlace was not found");
			else
				LOGGER.debug("\t TAG_SignatureProductionPlace: "+signatureproductionplace);
		}

		// ------------------------------------------------------------

		SignerClaimedRoles signerclaimedroles = null;
		SignerCertifiedRoles signercertifiedroles = null;
		if (objectelement!=null) {
			Element signerroleelement = CommonUtils.FindElement(objectelement, this.getXAdESNamespace(), "SignerRole");
			if (signerroleelement!=null) {
				try {
					// Claimed and certified roles come from one SignerRoleType, so a parse failure
					// leaves both null. The exception is recorded only under
					// setSignerClaimedRoles.
					SignerRoleType signerroletype = new SignerRoleType(signerroleelement,baseuri);
					signerclaimedroles   = signerroletype.getSignerClaimedRoles();
					signercertifiedroles = signerroletype.getSignerCertifiedRoles();
				}
				catch (Exception e) {
					result.addException("setSignerClaimedRoles", e, null); // continue;
				}

			}
		}
		result.setSignerClaimedRoles(signerclaimedroles);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			if (signerclaimedroles==null)
				LOGGER.debug("\t TAG_SignerClaimedRoles was not found");
			else
				LOGGER.debug("\t TAG_SignerClaimedRoles: "+signerclaimedroles);
		}
		result.setSignerCertifiedRoles(signercertifiedroles);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			if (signercertifiedroles==null)
				LOGGER.debug("\t TAG_SignerCertificatesRoles was not found");
			else
				LOGGER.debug("\t TAG_SignerCertificatesRoles: "+signercertifiedroles);
		}
		
		// ------------------------------------------------------------

		SignaturePolicyIdentifier signaturepolicyidentifier = null;
		// A non-null policy identifier later raises the type to EPES.
		if (objectelement!=null) {
			Element signaturepolicyidentifierelement = CommonUtils.FindElement(objectelement, this.getXAdESNamespace(), "SignaturePolicyIdentifier");
			if (signaturepolicyidentifierelement!=null) {
				try {
					SignaturePolicyIdentifierType signaturepolicyidentifiertype = new SignaturePolicyIdentifierType(signaturepolicyidentifierelement,baseuri);
					signaturepolicyidentifier = signaturepolicyidentifiertype.getSignaturePolicyIdentifier();
				}
				catch (Exception e) {
					result.addException("setSignaturePolicyIdentifier", e, null); // continue;
				}
			}
		}
		result.setSignaturePolicyIdentifier(signaturepolicyidentifier);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			if (signaturepolicyidentifier==null)
				LOGGER.debug("\t TAG_SignaturePolicyIdentifier was not found");
			else
				LOGGER.debug("\t TAG_SignaturePolicyIdentifier: "+signaturepolicyidentifier);
		}
		
		// ------------------------------------------------------------

		timestamps = new TimeStampResp[0];
		// An empty array is stored first, so the getter used in the log line and in the type
		// checks never returns null, even without qualifying properties.
		result.setSignatureTimeStamps(timestamps);
		if (objectelement!=null) {
			element = XMLUtils.SelectUnsignedSignaturePropertiesFromObject(objectelement);
			if (element!=null) {
				n = XMLUtils.ChildCountOf(element, this.getXAdESNamespace(), "SignatureTimeStamp");
				// The array is sized by the element count before parsing, so a timestamp that
				// fails to parse leaves a null slot that still counts. With three
				// SignatureTimeStamp children and the second broken, the array is {ts, null, ts},
				// and its length 3 still passes the T check.
				timestamps = new TimeStampResp[n];
				for (int i=0; i<n; i++) {
					try {
						Element timestampelement = XMLUtils.GetChildElementOf(element, this.getXAdESNamespace(), "SignatureTimeStamp", i);
						TimeStampType timestamptype = new TimeStampType(timestampelement,baseuri);
						timestamps[i] = TimeStampUtils.CreateTimeStampFrom(timestamptype.getTimeStampBytes());
					}
					catch (Exception e) {
						result.addException("setSignatureTimeStamps", e, null); // continue;
					}
				}
				result.setSignatureTimeStamps(timestamps);
			}
		}
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+result.getSignatureTimeStamps().length+" SignatureTimeStamp");
		}

		// ------------------------------------------------------------

		timestamps = new TimeStampResp[0];
		// Data-object timestamps come from SignedDataObjectProperties, selected from the signature
		// element, yet this block still runs only when the qualifying-properties object exists.
		result.setAllDataObjectsTimeStamps(timestamps);
		if (objectelement!=null) {
			element = XMLUtils.SelectSignedDataObjectPropertiesFromSignature(sigelement);
			if (element!=null) {
				n = XMLUtils.ChildCountOf(element, this.getXAdESNamespace(), "AllDataObjectsTimeStamp");
				timestamps = new TimeStampResp[n];
				for (int i=0; i<n; i++) {
					try {
						Element timestampelement = XMLUtils.GetChildElementOf(element, this.getXAdESNamespace(), "AllDataObjectsTimeStamp", i);
						TimeStampType timestamptype = new TimeStampType(timestampelement,baseuri);
						timestamps[i] = TimeStampUtils.CreateTimeStampFrom(timestamptype.getTimeStampBytes());
					}
					catch (Exception e) {
						result.addException("setAllDataObjectsTimeStamps", e, null); // continue;
					}
				}
				result.setAllDataObjectsTimeStamps(timestamps);
			}
		}
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+result.getAllDataObjectsTimeStamps().length+" AllDataObjectsTimeStamp");
		}

		// ------------------------------------------------------------

		timestamps = new TimeStampResp[0];
		// Same pattern for IndividualDataObjectsTimeStamp. Neither kind of data-object timestamp
		// affects the signature type.
		result.setIndividualDataObjectsTimeStamps(timestamps);
		if (objectelement!=null) {
			element = XMLUtils.SelectSignedDataObjectPropertiesFromSignature(sigelement);
			if (element!=null) {
				n = XMLUtils.ChildCountOf(element, this.getXAdESNamespace(), "IndividualDataObjectsTimeStamp");
				timestamps = new TimeStampResp[n];
				for (int i=0; i<n; i++) {
					try {
						Element timestampelement = XMLUtils.GetChildElementOf(element, this.getXAdESNamespace(), "IndividualDataObjectsTimeStamp", i);
						TimeStampType timestamptype = new TimeStampType(timestampelement,baseuri);
						timestamps[i] = TimeStampUtils.CreateTimeStampFrom(timestamptype.getTimeStampBytes());
					}
					catch (Exception e) {
						result.addException("setIndividualDataObjectsTimeStamps", e, null); // continue;
					}
				}
				result.setIndividualDataObjectsTimeStamps(timestamps);
			}
		}
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+result.getIndividualDataObjectsTimeStamps().length+" IndividualDataObjectsTimeStamp");
		}

		// ------------------------------------------------------------

		timestamps = new TimeStampResp[0];
		// SigAndRefsTimeStamp here and RefsOnlyTimeStamp below both feed the X check at the end.
		result.setSigAndRefsTimeStamps(timestamps);
		if (objectelement!=null) {
			element = XMLUtils.SelectUnsignedSignaturePropertiesFromObject(objectelement);
			if (element!=null) {
				n = XMLUtils.ChildCountOf(element, this.getXAdESNamespace(), "SigAndRefsTimeStamp");
				timestamps = new TimeStampResp[n];
				for (int i=0; i<n; i++) {
					try {
						Element timestampelement = XMLUtils.GetChildElementOf(element, this.getXAdESNamespace(), "SigAndRefsTimeStamp", i);
						TimeStampType timestamptype = new TimeStampType(timestampelement,baseuri);
						timestamps[i] = TimeStampUtils.CreateTimeStampFrom(timestamptype.getTimeStampBytes());
					}
					catch (Exception e) {
						result.addException("setSigAndRefsTimeStamps", e, null); // continue;
					}
				}
				result.setSigAndRefsTimeStamps(timestamps);
			}
		}
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+result.getSigAndRefsTimeStamps().length+" SigAndRefsTimeStamp");
		}

		// ------------------------------------------------------------

		timestamps = new TimeStampResp[0];
		result.setRefsOnlyTimeStamps(timestamps);
		if (objectelement!=null) {
			element = XMLUtils.SelectUnsignedSignaturePropertiesFromObject(objectelement);
			if (element!=null) {
				n = XMLUtils.ChildCountOf(element, this.getXAdESNamespace(), "RefsOnlyTimeStamp");
				timestamps = new TimeStampResp[n];
				for (int i=0; i<n; i++) {
					try {
						Element timestampelement = XMLUtils.GetChildElementOf(element, this.getXAdESNamespace(), "RefsOnlyTimeStamp", i);
						TimeStampType timestamptype = new TimeStampType(timestampelement,baseuri);
						timestamps[i] = TimeStampUtils.CreateTimeStampFrom(timestamptype.getTimeStampBytes());
					}
					catch (Exception e) {
						result.addException("setRefsOnlyTimeStamps", e, null); // continue;
					}
				}
				result.setRefsOnlyTimeStamps(timestamps);
			}
		}
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+result.getRefsOnlyTimeStamps().length+" RefsOnlyTimeStamp");
		}

		// ------------------------------------------------------------

		timestamps = new TimeStampResp[0];
		// Archive timestamps in the signature's XAdES namespace. The next section appends the
		// v1.4.1 ones to this same array.
		result.setArchiveTimeStamps(timestamps);
		if (objectelement!=null) {
			element = XMLUtils.SelectUnsignedSignaturePropertiesFromObject(objectelement);
			if (element!=null) {
				n = XMLUtils.ChildCountOf(element, this.getXAdESNamespace(), "ArchiveTimeStamp");
				timestamps = new TimeStampResp[n];
				for (int i=0; i<n; i++) {
					try {
						Element timestampelement = XMLUtils.GetChildElementOf(element, this.getXAdESNamespace(), "ArchiveTimeStamp", i);
						TimeStampType timestamptype = new TimeStampType(timestampelement,baseuri);
						timestamps[i] = TimeStampUtils.CreateTimeStampFrom(timestamptype.getTimeStampBytes());
					}
					catch (Exception e) {
						result.addException("setArchiveTimeStamps", e, null); // continue;
					}
				}
				result.setArchiveTimeStamps(timestamps);
			}
		}
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+result.getArchiveTimeStamps().length+" ArchiveTimeStamp");
		}

		// ------------------------------------------------------------
		int v141atscount = 0;
		// Rebuilds the archive array as the earlier stamps followed by the v1.4.1 ArchiveTimeStamp
		// elements. With 1 earlier stamp and 2 v1.4.1 stamps it holds 3, in that order. Null slots
		// from earlier failed parses are carried over.
		if (objectelement!=null) {
			java.util.ArrayList atslist = new java.util.ArrayList();
			
			timestamps = result.getArchiveTimeStamps();
			n = timestamps.length;
			for (int i=0; i<n; i++) {
				atslist.add(timestamps[i]);
			}

			element = XMLUtils.SelectUnsignedSignaturePropertiesFromObject(objectelement);
			if (element!=null) {
				n = XMLUtils.ChildCountOf(element, "http://uri.etsi.org/01903/v1.4.1#", "ArchiveTimeStamp");
				for (int i=0; i<n; i++) {
					try {
						Element timestampelement = XMLUtils.GetChildElementOf(element, "http://uri.etsi.org/01903/v1.4.1#", "ArchiveTimeStamp", i);
						
						// CommonUtils returns null when the A2 API cannot build a v1.4.1 timestamp
						// type. The exception raised for that is recorded like a parse failure and
						// the element is skipped, so a failed v1.4.1 stamp leaves no slot at all.
						TimeStampType timestamptypev141 = CommonUtils.GetTimeStampType_v141Instance(timestampelement,baseuri);
						if (timestamptypev141==null) throw new UnsupportedOperationException("XAdES v1.4.1 is not supported by the underlying A2-API version");
						atslist.add(TimeStampUtils.CreateTimeStampFrom(timestamptypev141.getTimeStampBytes()));
						v141atscount++;
					}
					catch (Exception e) {
						result.addException("setArchiveTimeStamps", e, null); // continue;
					}
				}
				// Written back only when UnsignedSignatureProperties exists; otherwise the earlier
				// array stays on the result.
				n = atslist.size();
				timestamps = new TimeStampResp[n];
				for (int i=0; i<n; i++) {
					timestamps[i] = (TimeStampResp)atslist.get(i);
				}
				result.setArchiveTimeStamps(timestamps);
			}
		}
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\t added "+v141atscount+" xadesv141:ArchiveTimeStamp");
		}

		// ------------------------------------------------------------
		
		java.util.TreeMap commitmenttypeindicationsmap = new java.util.TreeMap();
		// This variable holds the indication for the whole signature. commitmenttypeindicationsmap
		// holds the per-reference ones, keyed by reference Id and read in the reference loop.
		CommitmentTypeIndication commitmenttypeindication = null;
		// kell CommitmentTypeIndication
		if (objectelement!=null) {
			Element commitmenttypeindicationelement = CommonUtils.FindElement(objectelement, this.getXAdESNamespace(), "CommitmentTypeIndication");
			if (commitmenttypeindicationelement!=null) {
				try {
					// A single try covers the whole loop. A failing sibling stops the ones after
					// it, while earlier findings are kept.
					CommitmentTypeIndication cti_ = null;
					
					// The first match only locates the parent. Every CommitmentTypeIndication
					// sibling under that parent is then read in document order.
					Element parentelement = (Element)commitmenttypeindicationelement.getParentNode();
					n = XMLUtils.ChildCountOf(parentelement, this.getXAdESNamespace(), "CommitmentTypeIndication");
					for (int i=0; i<n; i++) {
						commitmenttypeindicationelement = XMLUtils.GetChildElementOf(parentelement, this.getXAdESNamespace(), "CommitmentTypeIndication", i);
						CommitmentTypeIndicationType commitmenttypeindicationtype = new CommitmentTypeIndicationType(commitmenttypeindicationelement,baseuri);
						
						CommitmentTypeIndication cti = commitmenttypeindicationtype.getCommitmentTypeIndication();
						// The first indication that applies to the whole signature wins; later
						// ones of that kind are ignored.
						if (cti!=null) {
							if (commitmenttypeindication==null)	{
								commitmenttypeindication = cti;
							}
						}
						else {
							// Otherwise the indication is tied to object references, paired by
							// position: the j-th reference goes with the j-th indication.
							java.util.Vector commitmenttypeindications = commitmenttypeindicationtype.getCommitmentTypeIndications();
							java.util.Vector objectreferences = commitmenttypeindicationtype.getObjectReferences();
							// legyen meg ket azonos hosszusagu vizsgalat?
							int m = commitmenttypeindications.size();
							for (int j=0; j<m; j++) {
								String objectreference = (String) objectreferences.elementAt(j);
								cti_ = (CommitmentTypeIndication) commitmenttypeindications.elementAt(j);
								// The key has to equal a ds:Reference Id to be picked up in the
								// reference loop. A later entry with the same key replaces the
								// earlier one.
								String idofreference = Util.Substr(objectreference,2);
								commitmenttypeindicationsmap.put(idofreference,cti_);
							}
						}
					}
				} catch (Exception e) {
					result.addException("setCommmitmentTypeIndication", e, null); // continue;
				}

			}
		}
		result.setCommitmentTypeIndication(commitmenttypeindication);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			if (commitmenttypeindication==null)
				LOGGER.debug("\t TAG_CommitmentTypeIndication was not found");
			else
				LOGGER.debug("\t TAG_CommitmentTypeIndication: "+commitmenttypeindication);
		}
			
		// ------------------------------------------------------------
		
		java.util.TreeMap dataobjectformatsmap = new java.util.TreeMap();
		
		try {
			// kell DataObjectFormat
			if (objectelement!=null) {
				element = XMLUtils.SelectSignedDataObjectPropertiesFromSignature(sigelement);
				if (element!=null) {
					n = XMLUtils.ChildCountOf(element, this.getXAdESNamespace(), "DataObjectFormat");
					for (int i=0; i<n; i++) {
						Element dataobjectformatelement = XMLUtils.GetChildElementOf(element, this.getXAdESNamespace(), "DataObjectFormat", i);
						DataObjectFormatType dataobjectformattype = new DataObjectFormatType(dataobjectformatelement,baseuri);
						
						DataObjectFormat dataobjectformat = dataobjectformattype.getDataObjectFormat();
						// The object reference names the ds:Reference this format belongs to.
						// Util.Substr turns it into the key that the reference loop matches
						// against each reference Id. One failure ends the loop, and formats
						// already mapped are kept.
						String objectreference = dataobjectformattype.getObjectReference();

						String idofreference = Util.Substr(objectreference,2);
						dataobjectformatsmap.put(idofreference, dataobjectformat);
					}
				}
			}
		} catch (Exception e) {
			result.addException("*** DataObjectFormat", e, null); // continue;
		}
		
		// ------------------------------------------------------------

		String signedtext = null;
		
		try {
			// SignedText lives in this application's own namespace and is searched below the
			// signature element. If reading it fails, the exception is recorded and the text stays
			// null.
			Element signedtextelement = CommonUtils.FindElement(sigelement, "http://www.telvilia.hu/ns/cs#", "SignedText");
			signedtext = XMLUtils.GetTextFrom(signedtextelement);
		}
		catch (Exception e) {
			result.addException("setSignedText", e, null); // continue;
		}
		result.setSignedText(signedtext);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			if (signedtext==null)
				LOGGER.debug("\t SignedText was not found");
			else
				LOGGER.debug("\t SignedText: "+UTIL_.Left(signedtext,36)+" ...");
		}


		// ------------------------------------------------------------

		java.util.Vector detachedtobesignedinfos = new java.util.Vector();
		java.util.Vector insidetobesignedinfos = new java.util.Vector();
		DetachedToBeSignedInfo detachedtobesignedinfo = null;
		InsideToBeSignedInfo   insidetobesignedinfo = null;
		
		// Both maps are keyed by ds:Reference Id. The string map gives each reference's URI. The
		// object map gives the signed object found for it, or null when none of the cases below
		// applies.
		java.util.SortedMap allreferencesstringmap = new java.util.TreeMap();
		java.util.SortedMap allreferencesobjectmap = new java.util.TreeMap();

		XMLSignature XmlSig = null;
		
		// Starts at 2 and becomes 1 as soon as any reference carries the enveloped-signature
		// transform; once 1, it stays 1.
		result.setType(2);
		// One try covers the adapter, the parsing and every reference. A failure stops the
		// remaining references, and the lists and maps filled so far are still stored below.
		try {
			// A minimal adapter passed to DetachedToBeSignedInfo. It answers only with the base
			// URI, the owner document and the signature element; every other method throws
			// UnsupportedOperationException.
			hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature xmlsignatureobject = new hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature() {
	
				public String getBaseURI() {
					return baseuri;
				}
				
				public org.w3c.dom.Document getOwnerDocument() {
					return sigelement.getOwnerDocument();
				}	
				
				public XMLSignatureContext getSignatureContext() {
					throw new UnsupportedOperationException();
				}	
				public XMLSignContext getSignContext() {
					throw new UnsupportedOperationException();
				}	
				public XMLVerifyContext getVerifyContext() {
					throw new UnsupportedOperationException();
				}	
				public org.w3c.dom.Element getElement() {
					return sigelement;
				}	
				public void supplyIdFor(Element element, String id) {
					throw new UnsupportedOperationException();
				}	
				public String createIdFor(String idprefix) {
					throw new UnsupportedOperationException();
				}
			};

			// Apache Santuario parses the element, and the references are then visited in
			// SignedInfo order.
			XmlSig = new XMLSignature(sigelement, baseuri);
			org.apache.xml.security.signature.SignedInfo signedinfo = XmlSig.getSignedInfo();
			org.apache.xml.security.signature.Reference reference = null;
			n = signedinfo.getLength();
			for (int i=0; i<n; i++) {
				reference = signedinfo.item(i);
				// An upper-case copy used only for the scheme prefix tests, so "file:", "File:"
				// and "FILE:" all match. The URI as written is kept for everything else.
				String uri = reference.getURI().toUpperCase();
				String uriofreference = reference.getURI();
				String idofreference = reference.getId();
				String digestalguri = reference.getMessageDigestAlgorithm().getAlgorithmURI();

				org.apache.xml.security.transforms.Transforms transfs = reference.getTransforms();
				int m = 0;
				if (transfs!=null) m = transfs.getLength();
				for (int j=0; j<m; j++) {
					if (org.apache.xml.security.transforms.Transforms.TRANSFORM_ENVELOPED_SIGNATURE.equals(transfs.item(j).getURI() )) 
						result.setType(1);
				}
				
				Object signedobject = null;
				
				boolean maybedetached = false;
				if (uri.startsWith("..")) {
					maybedetached = true;
				}
				// file, http and https references are treated as detached content
				if (uri.startsWith("FILE:") || uri.startsWith("HTTP:") || uri.startsWith("HTTPS:")) {
					// HTTP and HTTPS references keep their URI unchanged and count as full paths;
					// only file references are rewritten below.
					boolean isfullpath = true;
					// refuri starts as the URI as written, not the upper-case copy.
					String refuri = reference.getURI();
					if (uri.startsWith("FILE:")) {
						// For file references the scheme is removed, each "%20" becomes a space
						// and Util.ToAccent is applied. An absolute path is then turned into the
						// URL form that File.toURL gives. A relative path becomes "file:" followed
						// by the decoded path, with isfullpath false.
						String URI_ = refuri;
						URI_ = Util.RemoveFileSchemeFromURI2(URI_);
						String filename = Util.Replace(URI_.toString(), "%20", " ");
						filename = Util.ToAccent(filename);
						java.io.File file = new java.io.File(filename);
						isfullpath = file.isAbsolute();
						refuri = file.toURL().toString(); // ez tenyleg URL (fileprotokollummal)
						/* naha de ez meg elteri a referencia URItol! */
						if (isfullpath==false) {
							refuri = "file:"+filename;
						}
					}
					// The transforms are copied into the library's own Transforms object; only
					// their URIs are carried over.
					org.apache.xml.security.transforms.Transforms transforms = reference.getTransforms();
					hu.telvilia.cryptosigno.api.a2.xml.objects.Transforms signlib_transforms = new hu.telvilia.cryptosigno.api.a2.xml.objects.Transforms();
					m = 0;
					if (transforms != null) m=transforms.getLength();
					for (int j=0; j<m; j++) {
						signlib_transforms.addTransform(transforms.item(j).getURI());
					}
					detachedtobesignedinfo = new DetachedToBeSignedInfo(xmlsignatureobject,refuri,isfullpath,signlib_transforms,digestalguri,idofreference);
					
					// The format and the commitment indication are looked up by this reference's
					// Id; either is null when nothing was mapped for it.
					detachedtobesignedinfo.setDataObjectFormat(  (DataObjectFormat)dataobjectformatsmap.get(idofreference));
					detachedtobesignedinfo.setCommitmentTypeIndication((CommitmentTypeIndication)commitmenttypeindicationsmap.get(idofreference));
					detachedtobesignedinfos.addElement(detachedtobesignedinfo);
					// signedobject mindig kell legyen!
					signedobject = detachedtobesignedinfo;
				}
				else {
					// A same-document reference to a ds:Object. The matching object is the one for
					// which "#" plus its Id equals the URI exactly. Only a base64-encoded object
					// becomes inside content, built from the reference's bytes after its
					// transforms.
					if (reference.typeIsReferenceToObject()) {
						ObjectContainer objectcontainer = null;
						m = XmlSig.getObjectLength();
						for (int j=0; j<m; j++) {
							ObjectContainer oc = XmlSig.getObjectItem(j);
							if (uriofreference.equals("#"+oc.getId())) { objectcontainer = oc; break; }
						}
						if (objectcontainer!=null && "http://www.w3.org/2000/09/xmldsig#base64".equals(objectcontainer.getEncoding())) {
							XMLSignatureInput signatureinput = reference.getContentsAfterTransformation();
							byte[] data = signatureinput.getBytes(); 
							insidetobesignedinfo = new InsideToBeSignedInfo(data,objectcontainer.getMimeType(),idofreference,digestalguri);
							insidetobesignedinfo.setDataObjectFormat(  (DataObjectFormat)dataobjectformatsmap.get(idofreference));
							CommitmentTypeIndication cti = (CommitmentTypeIndication)commitmenttypeindicationsmap.get(idofreference);
							insidetobesignedinfo.setCommitmentTypeIndication(cti);
							// Without a DataObjectFormat the NullPointerException is swallowed and
							// no file name is set.
							try {insidetobesignedinfo.setFileName(insidetobesignedinfo.getDataObjectFormat().getDescription());} catch (NullPointerException e) {};
							insidetobesignedinfos.addElement(insidetobesignedinfo);
							signedobject = insidetobesignedinfo;
						}
					}
					else {
						// Any other reference counts as inside content only when one of its
						// transforms is the base64 transform. Its MIME type then comes from the
						// mapped DataObjectFormat, and stays null when there is none.
						boolean isbase64 = false;
						org.apache.xml.security.transforms.Transforms transforms = reference.getTransforms();
						m = 0;
						if (transforms!=null) m = transforms.getLength();
						for (int j=0; j<m; j++) {
							if (transforms.item(j).getURI().equals("http://www.w3.org/2000/09/xmldsig#base64")) {
								isbase64 = true;
								break;
							}
						}
						if (isbase64) {
							XMLSignatureInput signatureinput = reference.getContentsAfterTransformation();
							byte[] data = signatureinput.getBytes(); 
							DataObjectFormat dataobjectformatrs = (DataObjectFormat)dataobjectformatsmap.get(idofreference);
							String mimetype = null;
							try {mimetype = dataobjectformatrs.getMimeType();} catch (NullPointerException e) {};
							insidetobesignedinfo = new InsideToBeSignedInfo(data,mimetype,idofreference,digestalguri);
							insidetobesignedinfo.setDataObjectFormat(dataobjectformatrs);
							CommitmentTypeIndication cti = (CommitmentTypeIndication)commitmenttypeindicationsmap.get(idofreference);
							insidetobesignedinfo.setCommitmentTypeIndication(cti);
							try {insidetobesignedinfo.setFileName(insidetobesignedinfo.getDataObjectFormat().getDescription());} catch (NullPointerException e) {};
							insidetobesignedinfos.addElement(insidetobesignedinfo);
							signedobject = insidetobesignedinfo;
						}
					}
				}
				// a meg nem ertelmezett, # - jellel kezdodo hivatkozasok: a SignedProperties elem maga,
				// minden mas elem AnyElement-kent kerul a signedobject-be
				if (signedobject==null && reference.getURI().startsWith("#")) {
					// For a "#" reference still unmatched, the id is derived from the URI with
					// Util.Substr, as the map keys are, and looked up in the owner document. An
					// unknown target leaves signedobject null.
					String id = Util.Substr(reference.getURI(), 2);
					Document document = sigelement.getOwnerDocument();
					Node node = XMLUtils.GetElementById(document, id);
					if (node!=null && node instanceof Element) {
						Element anelement = (Element)node;
						// Compared with the signature's own XAdES namespace. A SignedProperties
						// element is stored as the bare element; any other target is wrapped in an
						// AnyElement that carries the reference's format and commitment
						// indication.
						if (this.getXAdESNamespace().equals(anelement.getNamespaceURI()) && "SignedProperties".equals(anelement.getLocalName())) {
							signedobject = anelement;
						}
						if (signedobject==null) {
							AnyElement anyelement = new AnyElement(anelement);
							DataObjectFormat dataobjectformatrs = (DataObjectFormat)dataobjectformatsmap.get(idofreference);
							anyelement.setDataObjectFormat(dataobjectformatrs);
							CommitmentTypeIndication cti = (CommitmentTypeIndication)commitmenttypeindicationsmap.get(idofreference);
							anyelement.setCommitmentTypeIndication(cti);
							
							signedobject = anyelement;
						}
					}
				}
				
				
				// new String copies the Id and URI. A second reference with the same Id replaces
				// the first entry, and the TreeMaps order entries by Id, not by reference order.
				allreferencesstringmap.put(new String(reference.getId()),new String(reference.getURI()));
				allreferencesobjectmap.put(new String(reference.getId()),signedobject);
			}
		}
		catch (Exception e) {
			result.addException("setDetachedToBeSignedInfos", e, null); // continue;
		}
		result.setDetachedToBeSignedInfos(detachedtobesignedinfos);
		result.setInsideToBeSignedInfos(insidetobesignedinfos);
		result.setAllReferencesStringMap(allreferencesstringmap);
		result.setAllReferencesObjectMap(allreferencesobjectmap);
		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			if (detachedtobesignedinfos.size()==0)
				LOGGER.debug("\t detached signed content was not found");
			else
				LOGGER.debug("\t found "+detachedtobesignedinfos.size()+" detached signed content");

			if (insidetobesignedinfos.size()==0)
				LOGGER.debug("\t inside signed content was not found");
			else
				LOGGER.debug("\t found "+insidetobesignedinfos.size()+" inside signed content");

			LOGGER.debug("\t all references string map: "+allreferencesstringmap);
			LOGGER.debug("\t all references object map: "+allreferencesobjectmap);

		}

		// The signature type ladder; each matching check overwrites the previous value, so the
		// last match wins. Traced: qualifying properties, a policy and one SignatureTimeStamp give
		// BES, then EPES, then T. Adding CertRefs with a certificate and CRLRefs with a CRL makes
		// it C. A SigAndRefsTimeStamp then makes it X, and X-L when CertificateValues and
		// RevocationValues are also present. Any archive timestamp ends the ladder at A.
		if (objectelement!=null)
			result.setSignatureType("BES");
		
		if (result.getSignaturePolicyIdentifier()!=null)
			result.setSignatureType("EPES");
		
		if (result.getSignatureTimeStamps().length>0) {
			result.setSignatureType("T");
		}

		// ha van legalabb 1 certificate es 1 certRef 
		// es legalabb 1 crl es 1 CRLRef
		// vagy legalabb 1 ocsp response es 1 OCSPRef
		// akkor XAdES - C
		if (
		        (result.getCertificates().size()>0 && result.getCertRefList().size()>0) && 
			   (
				(result.getCRLs().size()>0 && result.getCRLRefList().size()>0 ) || 
		        (result.getOCSPResponses().size()>0 && result.getOCSPRefList().size()>0)
			   )
		   ) {
			result.setSignatureType("C");
		}
		
		if (result.getSigAndRefsTimeStamps().length>0 || result.getRefsOnlyTimeStamps().length>0)
			result.setSignatureType("X");

		// X-L needs type X and both value elements present, whether or not they held any entries
		// that could be parsed.
		if (result.getSignatureType().equals("X")) {
			if (
			(XMLUtils.SelectCertificateValuesFromSignature(sigelement)!=null) &&
			(XMLUtils.SelectRevocationValuesFromSignature(sigelement)!=null) 
			) {
				result.setSignatureType("X-L");
			}
		}
		// Only the array length is checked, so null slots from failed parses also count here.
		if (result.getArchiveTimeStamps().length>0) {
			result.setSignatureType("A");
		}

		if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
			// All recorded exceptions are written with their stack traces in one debug message,
			// followed by the final type.
			if (result.getExceptions().length>0) {
				n = result.getExceptions().length;
				StringBuffer sb = new StringBuffer();
				for (int i=0; i<n; i++) {
					sb.append("\n\t Exception ");
					sb.append(i);
					sb.append(" ------\n");
					sb.append(UTIL_.GetStackTrace(result.getExceptions()[i]));
					sb.append("\n\t ----------------------");
				}
				LOGGER.debug(sb);
			}
			LOGGER.debug("Analyzing signature element "+XMLUtils.GetIdOf(sigelement)+" result: "+result.getSignatureType());
		}
		
		return result;
	}
	
	
	/**
	 * Keeps first-seen order and skips an entry equal to one already in the list. The contains
	 * scan makes each add linear in the size of the list.
	 */
	private void addCertificateTo(List certificates, X509Certificate x509cert) {
		if (!certificates.contains(x509cert)) {
			certificates.add(x509cert);
		}
	}
	
	/**
	 * Same rule for CRLs, with duplicates judged by X509CRL.equals, which compares encoded forms.
	 */
	private void addCRLTo(List crls, X509CRL x509crl) {
		if (!crls.contains(x509crl)) {
			crls.add(x509crl);
		}
	}
	
	/**
	 * Same rule for OCSP responses, with duplicates judged by the equals method of OCSPResponse_.
	 */
	private void addOCSPResponseTo(List ocspresponses, OCSPResponse_ ocspresponse) {
		if (!ocspresponses.contains(ocspresponse)) {
			ocspresponses.add(ocspresponse);
		}
	}
	
	
	/**
	 * Every XAdES lookup in analyze goes through here, using the element set on the first line of
	 * the current analysis.
	 */
	protected String getXAdESNamespace() {
		return GetXAdESNamespace(this.SignatureElement);
	}

	/**
	 * Falls back to the v1.2.2 namespace in three cases: no 1.3.2 support, a null node, or a null
	 * answer from XMLUtils.GetXAdESNamespace. Otherwise it returns what that method reports for
	 * the node, so a v1.3.2 signature is searched with v1.3.2 names.
	 */
	public static String GetXAdESNamespace(Node node) {
		if (!CommonUtils.IsXAdES132Available()) return "http://uri.etsi.org/01903/v1.2.2#";
		if (node==null) return "http://uri.etsi.org/01903/v1.2.2#";
		String namespace = XMLUtils.GetXAdESNamespace(node);
		if (namespace==null) namespace = "http://uri.etsi.org/01903/v1.2.2#";
		return namespace;
	}
}
