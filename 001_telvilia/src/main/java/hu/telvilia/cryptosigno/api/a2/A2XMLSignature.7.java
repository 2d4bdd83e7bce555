package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampRequestException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.MessageImprint;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttrAuthoritiesCertValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttributeRevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CRLRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertIDType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.IncludeType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.OCSPRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.XMLType;
import java.io.IOException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;
import java.util.Vector;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import telvilia.tsa.asn.tsp.TimeStampResp;

/**
 * XMLSignature variant that can complete a signature with archive data during verification. It
 * records what it changed in the report held by certificateSource.
 */
class A2XMLSignature extends XMLSignature {

	protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");

	private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	private A2XMLSignatureFactory context;
	private XASSignature xasSignature;

	private Date signingTime;
	private Vector dataObjectFormats;
	private Element signatureElement;

	private CertificateValuesType certificateValues;
	private AttrAuthoritiesCertValuesType attrAuthoritiesCertValues;
	private RevocationValuesType revocationValues;
	private AttributeRevocationValuesType attributeRevocationValues;
	private VerificationReport certificateSource;
	
	private boolean completed;
	int gracePeriodMinutes;

	private java.util.ArrayList timeStamps;
	private java.util.ArrayList referenceList;
	private java.util.ArrayList dataObjectReferences2;

	/**
	 * Adds an ArchiveTimeStamp to the unsigned signature properties during verification. First it
	 * moves certificates, CRLs and OCSP responses referenced by a non-"#" URI into the values
	 * elements and rewrites the matching refs to "#id" form. This is done for the signer refs and
	 * for the attribute refs. It does nothing when already completed or when the complementary
	 * time stamp level is not 3. It throws ApiXMLException when moving refs would alter refs under
	 * existing SigAndRefs or RefsOnly stamps.
	 */
	private void addArchiveTimeStamp()
			throws XMLSecurityException, ApiXMLException,
			BadApiUsageException, IOException, TimeStampRequestException,
			TimeStampDecodeException, TimeStampVerifyException, CertPathBuilderException,
			LoginException, CRLException, CertificateException, SignatureException
	{
	  XMLVerifyContext verifyContext = getVerifyContext();
	  TimeStampHandler timeStampHandler = context.apiControl.timeStampHandler;
	  Document document = getOwnerDocument();
	  String aktualisDokumentum = xasSignature.getBaseURI();
	  // Reused for both log messages and cleared with setLength(0) before each.
	  StringBuffer sb=new StringBuffer(); //logmessage

	  // The lookups above run before this check, so they execute even when the method returns at
	  // once.
	  if (completed)
		return;

	  // Any level other than 3 leaves the signature unchanged.
	  if (verifyContext.getIncludeComplementaryTimeStamp() != 3)
		return;
	  Element xadesUnsignedSignatureProperties = XMLUtils.
		  SelectUnsignedSignaturePropertiesFromSignature(xasSignature.getElement());

		//ha archive timestamp kimaradt, akkor a hianyokat potolni kell!
		if (!XMLUtils.ContainsArchiveTimeStamp(xasSignature.getElement())) {
		  {
			//Vector CertIDs   ... Vector of CertIDType elements
			//ArrayList Certificates  ... ArrayList of X509Certificate elements
			Vector CertIDs = new Vector();
			ArrayList Certificates = new ArrayList();
			Element CompleteCertificateRefs=null;
			Element CertRefs=null;
			try {
			  CompleteCertificateRefs = XMLUtils.
				  SelectCompleteCertificateRefsFromSignature(xasSignature.getElement());
			  CertRefs = XMLUtils.GetChildElementOf(
				  CompleteCertificateRefs, getC14nAlgorithmUri(),
				  "CertRefs", 0);
			  //CertRefs lehet null is
			  int i, n = 0;
			  if (CertRefs != null)
				n = XMLUtils.ChildCountOf(CertRefs, getC14nAlgorithmUri(),
										  "Cert");
			  for (i = 0; i < n; i++) {
				CertIDType certID = createCertID(
					XMLUtils.GetChildElementOf(CertRefs, getC14nAlgorithmUri(),
											   "Cert", i),
					aktualisDokumentum, "addArchiveTimeStamp_AtVerify",
					1);
				// Every parsed reference is added here provisionally. If its URI is non-empty and
				// does not start with "#", the certificate is moved into Certificates and the
				// reference is dropped again. It comes back at 226 with a new same-document URI.
				// Example: refs with URIs "#c1" and an absolute URI keep "#c1" here and move the
				// second certificate into Certificates.
				CertIDs.addElement(certID); //egyelore ide, ha kesobb NEM a certificateValues-ban
				if (!Util.Empty(certID.getCertURI()) &&
					!certID.getCertURI().startsWith("#")) {
				  Certificates.add(certID.getCertificate());
				  CertIDs.removeElementAt(CertIDs.size() - 1);
				}
			  }
			}
			catch (NullPointerException e) {}

			//Vector CRLRefs  ... Vector of CRLRefType elements
			//ArrayList CRLs  ... ArrayList of X509CRL elements
			Vector CRLRefs = new Vector();
			ArrayList CRLs = new ArrayList();
			Element CompleteRevocationRefs=null;
			Element CRLRefs_=null;
			//Vector OCSPRefs  ... Vector of OCSPRefType elements
			//ArrayList OCSProks  ... ArrayList of OCSPresponse elements
			Vector OCSPRefs = new Vector();
			ArrayList OCSProks = new ArrayList();
			Element OCSPRefs_=null;
			try {
			  CompleteRevocationRefs = XMLUtils.
				  SelectCompleteRevocationRefsFromSignature(xasSignature.
				  getElement());
			  CRLRefs_=XMLUtils.GetChildElementOf(CompleteRevocationRefs,
				  getC14nAlgorithmUri(), "CRLRefs", 0);
			  int i,n=0;
			  if (CRLRefs_!=null)
				n=XMLUtils.ChildCountOf(CRLRefs_, getC14nAlgorithmUri(),
										"CRLRef");
			  for (i=0;i<n;i++) {
				CRLRefType crlRef=createCRLRef(
					XMLUtils.GetChildElementOf(CRLRefs_,getC14nAlgorithmUri(),
											   "CRLRef",i),
					aktualisDokumentum,"addArchiveTimeStamp_AtVerify",
					2);
				CRLRefs.addElement(crlRef); //egyelore ide, ha kesobb NEM a revocationValues-ban
				if (!Util.Empty(crlRef.getCRLURI()) &&
					!crlRef.getCRLURI().startsWith("#")) {
				  CRLs.add(crlRef.getCRL());
				  CRLRefs.removeElementAt(CRLRefs.size() - 1);
				}
			  }
			  OCSPRefs_=XMLUtils.GetChildElementOf(CompleteRevocationRefs,
				  getC14nAlgorithmUri(), "OCSPRefs", 0);
			  n=0;
			  if (OCSPRefs_!=null)
				n=XMLUtils.ChildCountOf(OCSPRefs_, getC14nAlgorithmUri(),
										"OCSPRef");
			  for (i=0;i<n;i++) {
				OCSPRefType ocspRef=createOCSPRef(
					XMLUtils.GetChildElementOf(OCSPRefs_,getC14nAlgorithmUri(),
											   "OCSPRef",i),
					aktualisDokumentum,"addArchiveTimeStamp_AtVerify",
					3);
				OCSPRefs.addElement(ocspRef); //egyelore ide, ha kesobb NEM a revocationValues-ban
				if (!Util.Empty(ocspRef.getOCSPResponseURI()) &&
					!ocspRef.getOCSPResponseURI().startsWith("#")) {
				  OCSProks.add(ocspRef.getOCSPResponse());
				  OCSPRefs.removeElementAt(OCSPRefs.size() - 1);
				}
			  }
			}
			catch (NullPointerException e) {}

			// Moving outside values inside rewrites the ref elements, and the exception text says
			// existing SigAndRefsTimeStamp or RefsOnlyTimeStamp stamps forbid that. With nothing
			// to move, or with no such stamps, this check passes.
			if ( (Certificates.size()>0 || CRLs.size()>0 || OCSProks.size()>0)
				&&
				(certificateSource.getRefsOnlyTimeStamps().length>0 ||
				 certificateSource.getSigAndRefsTimeStamps().length>0)
				)
			  throw new ApiXMLException(
				  "Existing SigAndRefsTimeStamp or RefsOnlyTimeStamp inhibit altering outer references to inside references");

			// Any NullPointerException in the block below is rethrown carrying the message set
			// last before it. A failure while merging certificates therefore names
			// CertificateValues, and one while merging revocation data names RevocationValues. The
			// original exception and its stack trace are not kept.
			String errorMessage_="";
			try {
			  //tesszuk a beszurast a certificateValues-ba,
			  //es beletesszuk azokat is amelyeket lehet, beszurast CertificateValues-ba
			  errorMessage_="No CertificateValues element found in signature. Please verify again with completion enabled.";
			  if (Certificates.size() > 0 ) {
				// Needs certificateValues set by an earlier verification. If it is null, the
				// resulting NullPointerException is rethrown with the CertificateValues message.
				X509Certificate[] x509Certificates = certificateValues.
					getCertificates();
				String[] ids = certificateValues.getIds();

				java.util.List incorporatedCertificates = new java.util.ArrayList();
				java.util.List incorporatedIds = new java.util.ArrayList();
				// Existing values are copied first and new ones appended after them, so old
				// entries keep their ids and positions. ids must be at least as long as the
				// certificate array. Example: two embedded certificates plus one fetched give
				// three entries, with ids [old1, old2, fresh].
				int i, n;
				n = x509Certificates.length;
				for (i = 0; i < n; i++) {
				  incorporatedCertificates.add(x509Certificates[i]);
				  incorporatedIds.add(ids[i]);
				}
				n = Certificates.size();
				for (i = 0; i < n; i++) {
				  incorporatedCertificates.add(Certificates.get(i));
				  String newid = generateId("X509Certificate");
				  incorporatedIds.add(newid);
				  // The "#" prefix makes this a same-document reference. The collection step at
				  // 124 leaves such a reference in place on a later run instead of moving it
				  // again.
				  String certuri = new StringBuffer().append("#").append(newid).
					  toString();
				  CertIDType certID = new CertIDType( (X509Certificate)
					  Certificates.get(i), verifyContext.getCertDigestAlgURI(),
					  certuri);
				  certID.setXAdESVersion(getXAdESVersion());
				  CertIDs.addElement(certID); //hozzaveszem a listahoz (Certificates-hez megfelelot)
				}
				X509Certificate[] certificates_ =
					(X509Certificate[]) incorporatedCertificates.toArray(new
					X509Certificate[incorporatedCertificates.size()]);
				ids =
					(String[]) incorporatedIds.toArray(new String[
					incorporatedIds.size()]);

				//CertificateValues eltavolitasa...
				// es helyette az uj hozzaadasa
				try {
				  // A NullPointerException during removal is ignored, so the new element is still
				  // appended when there was no old one to remove.
				  xadesUnsignedSignatureProperties.removeChild(
					  XMLUtils.SelectCertificateValuesFromSignature(
					  xasSignature.getElement()));
				}
				catch (NullPointerException e) {}

				certificateValues = new CertificateValuesType(certificates_, ids);
				certificateValues.setXAdESVersion(getXAdESVersion());
				appendCertificateValues();
				//end CertificateValues
				//CompleteCertificateRefs atirasa
				ArrayList validcertidsReport = new ArrayList();
				Element xadesCertRefs_ = XMLType.CreateElementInNamespace(
					document, getC14nAlgorithmUri(), "CertRefs");
				xadesCertRefs_.appendChild(document.createTextNode("\n"));
				// Certificates is non-empty only if CertRefs and CompleteCertificateRefs were both
				// found, so replaceChild below has a parent and an old child. The new CertRefs
				// lists the kept inside refs in document order, then the new ones in Certificates
				// order, each followed by a newline text node.
				n = CertIDs.size();
				for (i = 0; i < n; i++) {
				  CertIDType cRef = (CertIDType) CertIDs.elementAt(i);
				  xadesCertRefs_.appendChild(cRef.createElement(document));
				  xadesCertRefs_.appendChild(document.createTextNode("\n"));
				  validcertidsReport.add(cRef);
				}
				CompleteCertificateRefs.replaceChild(xadesCertRefs_, CertRefs);
				certificateSource.setCertIds(validcertidsReport);
				//end CompleteCertificateRefs
				certificateSource.setCompleted(true);
			  }

			  //tesszuk a beszurast a revocationValues-ba
			  //es beletesszuk azokat is amelyeket lehet, beszurast RevocationValues-ba
			  //_CRL_
			  errorMessage_="No RevocationValues element found in signature. Please verify again with completion enabled.";
			  // Both CRLRefs and OCSPRefs are rebuilt when either list has entries. A run that
			  // only brings in CRLs still replaces OCSPRefs with its kept refs.
			  if (CRLs.size() > 0 || OCSProks.size() > 0) {
				//CRL
				X509CRL[] _CRLs = revocationValues.getCRLs();
				String[] crlids = revocationValues.getCRLIds();

				java.util.List incorporatedCertificateRevocationLists = new java.util.
					ArrayList();
				java.util.List incorporatedCRLIds = new java.util.
					ArrayList();
				int i, n;
				n = _CRLs.length;
				for (i = 0; i < n; i++) {
				  incorporatedCertificateRevocationLists.add(_CRLs[i]);
				  incorporatedCRLIds.add(crlids[i]);
				}
				n = CRLs.size();
				for (i = 0; i < n; i++) {
				  incorporatedCertificateRevocationLists.add(CRLs.get(i));
				  String newid = generateId("X509CRL");
				  incorporatedCRLIds.add(newid);
				  String crluri = new StringBuffer().append("#").append(newid).
					  toString();
				  CRLRefType crlRef = new CRLRefType( (X509CRL)
					  CRLs.get(i), verifyContext.getCRLDigestAlgURI(),
					  crluri);
				  crlRef.setXAdESVersion(getXAdESVersion());
				  CRLRefs.addElement(crlRef); //hozzaveszem a listahoz (CRLs-hez megfelelot)
				}
				//OCSP
				OCSPResponse_[] _OCSPs = revocationValues.getOCSPResponses();
				String[] OCSPids = revocationValues.getOCSPIds();

				java.util.List incorporatedOCSPResponses = new java.util.
					ArrayList();
				java.util.List incorporatedOCSPids = new java.util.
					ArrayList();
				int j, m;
				m = _OCSPs.length;
				for (j = 0; j < m; j++) {
				  incorporatedOCSPResponses.add(_OCSPs[j]);
				  incorporatedOCSPids.add(OCSPids[j]);
				}
				m = OCSProks.size();
				for (j = 0; j < m; j++) {
				  incorporatedOCSPResponses.add(OCSProks.get(j));
				  String newid = generateId("OCSPResponse");
				  incorporatedOCSPids.add(newid);
				  String ocspuri = new StringBuffer().append("#").append(newid).
					  toString();
				  OCSPRefType ocspRef = new OCSPRefType( (OCSPResponse_)
					  OCSProks.get(j), verifyContext.getOCSPDigestAlgURI(), ocspuri);
				  ocspRef.setXAdESVersion(getXAdESVersion());
				  OCSPRefs.addElement(ocspRef); //hozzaveszem a listahoz (OCSProks-hoz megfelelot)
				}
				X509CRL[] revocationValues_crls =
					(X509CRL[]) incorporatedCertificateRevocationLists.toArray(
					new X509CRL[incorporatedCertificateRevocationLists.size()]);
				crlids =
					(String[]) incorporatedCRLIds.toArray(new String[
					incorporatedCRLIds.size()]);
				OCSPResponse_[] revocationValues_OCSPs =
					(OCSPResponse_[]) incorporatedOCSPResponses.toArray(new
					OCSPResponse_[incorporatedOCSPResponses.size()]);
				OCSPids =
					(String[]) incorporatedOCSPids.toArray(new String[
					incorporatedOCSPids.size()]);

				//RevocationValues eltavolitasa...
				// es helyette az uj hozzaadasa
				try {
				  xadesUnsignedSignatureProperties.removeChild(
					  XMLUtils.SelectRevocationValuesFromSignature(
					  xasSignature.getElement()));
				}
				catch (NullPointerException e) {}

				revocationValues = new RevocationValuesType(revocationValues_crls,
					crlids,revocationValues_OCSPs,OCSPids);
				revocationValues.setXAdESVersion(getXAdESVersion());
				appendRevocationValues();
				//end RevocationValues
				//CRLRefs atirasa
				ArrayList validcrlrefsReport=new ArrayList();
				Element xadesCrlRefs_ = XMLType.CreateElementInNamespace(
					document, getC14nAlgorithmUri(), "CRLRefs");
				xadesCrlRefs_.appendChild(document.createTextNode("\n"));
				n=CRLRefs.size();
				for (i=0;i<n;i++) {
				  CRLRefType crlRef=(CRLRefType)CRLRefs.elementAt(i);
				  xadesCrlRefs_.appendChild(crlRef.createElement(document));
				  xadesCrlRefs_.appendChild(document.createTextNode("\n"));
				  validcrlrefsReport.add(crlRef);
				}
				CompleteRevocationRefs.replaceChild(xadesCrlRefs_,CRLRefs_);
				certificateSource.setCrlRefs(validcrlrefsReport);
				//end CRLRefs
				//OCSPRefs atirasa
				ArrayList validocsprefsReport=new ArrayList();
				Element xadesOcspRefs_ = XMLType.CreateElementInNamespace(
					document, getC14nAlgorithmUri(), "OCSPRefs");
				xadesOcspRefs_.appendChild(document.createTextNode("\n"));
				m=OCSPRefs.size();
				for (j=0;j<m;j++) {
				  OCSPRefType ocspRef=(OCSPRefType)OCSPRefs.elementAt(j);
				  xadesOcspRefs_.appendChild(ocspRef.createElement(document));
				  xadesOcspRefs_.appendChild(document.createTextNode("\n"));
				  validocsprefsReport.add(ocspRef);
				}
				CompleteRevocationRefs.replaceChild(xadesOcspRefs_,OCSPRefs_);
				certificateSource.setOcspRefs(validocsprefsReport);
				//end OCSPRefs

				//end_CRL_

				checkTimeStampChain("addArchiveTimeStamp_AtVerify");
				checkTimeStampCertificates("addArchiveTimeStamp_AtVerify");
				certificateSource.setCompleted(true);
			  }
			}
			catch (NullPointerException e) {
			  throw new NullPointerException(errorMessage_);
			}

		  }
		}

		//ha archive timestamp kimaradt, akkor a hianyokat potolni kell!
		if (!XMLUtils.ContainsArchiveTimeStamp(xasSignature.getElement())) {
		  {
			//Vector CertIDs   ... Vector of CertIDType elements
			//ArrayList Certificates  ... ArrayList of X509Certificate elements
			Vector CertIDs = new Vector();
			ArrayList Certificates = new ArrayList();
			Element AttributeCertificateRefs=null;
			Element CertRefs=null;
			try {
			  AttributeCertificateRefs = XMLUtils.
				  SelectAttributeCertificateRefsFromSignature(xasSignature.getElement());
			  CertRefs = XMLUtils.GetChildElementOf(
				  AttributeCertificateRefs, getC14nAlgorithmUri(),
				  "CertRefs", 0);
			  //CertRefs lehet null is
			  int i, n = 0;
			  if (CertRefs != null)
				n = XMLUtils.ChildCountOf(CertRefs, getC14nAlgorithmUri(),
										  "Cert");
			  for (i = 0; i < n; i++) {
				CertIDType certID = createCertID(
					XMLUtils.GetChildElementOf(CertRefs, getC14nAlgorithmUri(),
											   "Cert", i),
					aktualisDokumentum, "addArchiveTimeStamp_AtVerify",
					1);
				CertIDs.addElement(certID); //egyelore ide, ha kesobb NEM a certificateValues-ban
				if (!Util.Empty(certID.getCertURI()) &&
					!certID.getCertURI().startsWith("#")) {
				  Certificates.add(certID.getCertificate());
				  CertIDs.removeElementAt(CertIDs.size() - 1);
				}
			  }
			}
			catch (NullPointerException e) {}

			//Vector CRLRefs  ... Vector of CRLRefType elements
			//ArrayList CRLs  ... ArrayList of X509CRL elements
			Vector CRLRefs = new Vector();
			ArrayList CRLs = new ArrayList();
			Element AttributeRevocationRefs=null;
			Element CRLRefs_=null;
			//Vector OCSPRefs  ... Vector of OCSPRefType elements
			//ArrayList OCSProks  ... ArrayList of OCSPresponse elements
			Vector OCSPRefs = new Vector();
			ArrayList OCSProks = new ArrayList();
			Element OCSPRefs_=null;
			try {
			  AttributeRevocationRefs = XMLUtils.
				  SelectAttributeRevocationRefsFromSignature(xasSignature.
				  getElement());
			  CRLRefs_=XMLUtils.GetChildElementOf(AttributeRevocationRefs,
				  getC14nAlgorithmUri(), "CRLRefs", 0);
			  int i,n=0;
			  if (CRLRefs_!=null)
				n=XMLUtils.ChildCountOf(CRLRefs_, getC14nAlgorithmUri(),
										"CRLRef");
			  for (i=0;i<n;i++) {
				CRLRefType crlRef=createCRLRef(
					XMLUtils.GetChildElementOf(CRLRefs_,getC14nAlgorithmUri(),
											   "CRLRef",i),
					aktualisDokumentum,"addArchiveTimeStamp_AtVerify",
					2);
				CRLRefs.addElement(crlRef); //egyelore ide, ha kesobb NEM a revocationValues-ban
				if (!Util.Empty(crlRef.getCRLURI()) &&
					!crlRef.getCRLURI().startsWith("#")) {
				  CRLs.add(crlRef.getCRL());
				  CRLRefs.removeElementAt(CRLRefs.size() - 1);
				}
			  }
			  OCSPRefs_=XMLUtils.GetChildElementOf(AttributeRevocationRefs,
				  getC14nAlgorithmUri(), "OCSPRefs", 0);
			  n=0;
			  if (OCSPRefs_!=null)
				n=XMLUtils.ChildCountOf(OCSPRefs_, getC14nAlgorithmUri(),
										"OCSPRef");
			  for (i=0;i<n;i++) {
				OCSPRefType ocspRef=createOCSPRef(
					XMLUtils.GetChildElementOf(OCSPRefs_,getC14nAlgorithmUri(),
											   "OCSPRef",i),
					aktualisDokumentum,"addArchiveTimeStamp_AtVerify",
					3);
				OCSPRefs.addElement(ocspRef); //egyelore ide, ha kesobb NEM a revocationValues-ban
				if (!Util.Empty(ocspRef.getOCSPResponseURI()) &&
					!ocspRef.getOCSPResponseURI().startsWith("#")) {
				  OCSProks.add(ocspRef.getOCSPResponse());
				  OCSPRefs.removeElementAt(OCSPRefs.size() - 1);
				}
			  }
			}
			catch (NullPointerException e) {}

			if ( (Certificates.size()>0 || CRLs.size()>0 || OCSProks.size()>0)
				&&
				(certificateSource.getRefsOnlyTimeStamps().length>0 ||
				 certificateSource.getSigAndRefsTimeStamps().length>0)
				)
			  throw new ApiXMLException(
				  "Existing SigAndRefsTimeStamp or RefsOnlyTimeStamp inhibit altering outer references to inside references");

			String errorMessage_="";
			try {
			  //tesszuk a beszurast az attrAuthoritiesCertValues-ba,
			  //es beletesszuk azokat is amelyeket lehet
			  errorMessage_="No AttrAuthoritiesValues element found in signature. Please verify again with completion enabled.";
			  if (Certificates.size() > 0 ) {
				X509Certificate[] x509Certificates = attrAuthoritiesCertValues.
					getCertificates();
				String[] ids = attrAuthoritiesCertValues.getIds();

				java.util.List incorporatedCertificates = new java.util.ArrayList();
				java.util.List incorporatedIds = new java.util.ArrayList();
				int i, n;
				n = x509Certificates.length;
				for (i = 0; i < n; i++) {
				  incorporatedCertificates.add(x509Certificates[i]);
				  incorporatedIds.add(ids[i]);
				}
				n = Certificates.size();
				for (i = 0; i < n; i++) {
				  incorporatedCertificates.add(Certificates.get(i));
				  String newid = generateId("X509Certificate");
				  incorporatedIds.add(newid);
				  String certuri = new StringBuffer().append("#").append(newid).
					  toString();
				  CertIDType certID = new CertIDType( (X509Certificate)
					  Certificates.get(i), verifyContext.getCertDigestAlgURI(),
					  certuri);
				  certID.setXAdESVersion(getXAdESVersion());
				  CertIDs.addElement(certID); //hozzaveszem a listahoz (Certificates-hez megfelelot)
				}
				X509Certificate[] certificates_ =
					(X509Certificate[]) incorporatedCertificates.toArray(new
					X509Certificate[incorporatedCertificates.size()]);
				ids =
					(String[]) incorporatedIds.toArray(new String[
					incorporatedIds.size()]);

				//AttrAuthoritiesCertValues eltavolitasa...
				// es helyette az uj hozzaadasa
				try {
				  xadesUnsignedSignatureProperties.removeChild(
					  XMLUtils.SelectAttrAuthoritiesCertValuesFromSignature(
					  xasSignature.getElement()));
				}
				catch (NullPointerException e) {}

				attrAuthoritiesCertValues = new AttrAuthoritiesCertValuesType(certificates_,
					ids);
				attrAuthoritiesCertValues.setXAdESVersion(getXAdESVersion());
				appendAttrAuthoritiesCertValues();
				//end AttrAuthoritiesCertValues
				//AttributeCertificateRefs atirasa
				ArrayList validcertidsReport = new ArrayList();
				Element xadesCertRefs_ = XMLType.CreateElementInNamespace(
					document, getC14nAlgorithmUri(), "CertRefs");
				xadesCertRefs_.appendChild(document.createTextNode("\n"));
				n = CertIDs.size();
				for (i = 0; i < n; i++) {
				  CertIDType cRef = (CertIDType) CertIDs.elementAt(i);
				  xadesCertRefs_.appendChild(cRef.createElement(document));
				  xadesCertRefs_.appendChild(document.createTextNode("\n"));
				  validcertidsReport.add(cRef);
				}
				AttributeCertificateRefs.replaceChild(xadesCertRefs_, CertRefs);
				certificateSource.setValidCertIds(validcertidsReport);
				//end AttributeCertificateRefs
				certificateSource.setCompleted(true);
			  }

			  //tesszuk a beszurast a AttributeRevocationValues-ba
			  //es beletesszuk azokat is amelyeket lehet
			  //_CRL_
			  errorMessage_="No AttributeRevocationValues element found in signature. Please verify again with completion enabled.";
			  if (CRLs.size() > 0 || OCSProks.size() > 0) {
				//CRL
				X509CRL[] _CRLs = attributeRevocationValues.getCRLs();
				String[] crlids = attributeRevocationValues.getCRLIds();

				java.util.List incorporatedCertificateRevocationLists = new java.util.
					ArrayList();
				java.util.List incorporatedCRLIds = new java.util.
					ArrayList();
				int i, n;
				n = _CRLs.length;
				for (i = 0; i < n; i++) {
				  incorporatedCertificateRevocationLists.add(_CRLs[i]);
				  incorporatedCRLIds.add(crlids[i]);
				}
				n = CRLs.size();
				for (i = 0; i < n; i++) {
				  incorporatedCertificateRevocationLists.add(CRLs.get(i));
				  String newid = generateId("X509CRL");
				  incorporatedCRLIds.add(newid);
				  String crluri = new StringBuffer().append("#").append(newid).
					  toString();
				  CRLRefType crlRef = new CRLRefType( (X509CRL)
					  CRLs.get(i), verifyContext.getCRLDigestAlgURI(),
					  crluri);
				  crlRef.setXAdESVersion(getXAdESVersion());
				  CRLRefs.addElement(crlRef); //hozzaveszem a listahoz (CRLs-hez megfelelot)
				}
				//OCSP
				OCSPResponse_[] _OCSPs = attributeRevocationValues.getOCSPResponses();
				String[] OCSPids = attributeRevocationValues.getOCSPIds();

				java.util.List incorporatedOCSPResponses = new java.util.
					ArrayList();
				java.util.List incorporatedOCSPids = new java.util.
					ArrayList();
				int j, m;
				m = _OCSPs.length;
				for (j = 0; j < m; j++) {
				  incorporatedOCSPResponses.add(_OCSPs[j]);
				  incorporatedOCSPids.add(OCSPids[j]);
				}
				m = OCSProks.size();
				for (j = 0; j < m; j++) {
				  incorporatedOCSPResponses.add(OCSProks.get(j));
				  String newid = generateId("OCSPResponse");
				  incorporatedOCSPids.add(newid);
				  String ocspuri = new StringBuffer().append("#").append(newid).
					  toString();
				  OCSPRefType ocspRef = new OCSPRefType( (OCSPResponse_)
					  OCSProks.get(j), verifyContext.getOCSPDigestAlgURI(), ocspuri);
				  ocspRef.setXAdESVersion(getXAdESVersion());
				  OCSPRefs.addElement(ocspRef); //hozzaveszem a listahoz (OCSProks-hoz megfelelot)
				}
				X509CRL[] revocationValues_crls =
					(X509CRL[]) incorporatedCertificateRevocationLists.toArray(
					new X509CRL[incorporatedCertificateRevocationLists.size()]);
				crlids =
					(String[]) incorporatedCRLIds.toArray(new String[
					incorporatedCRLIds.size()]);
				OCSPResponse_[] revocationValues_OCSPs =
					(OCSPResponse_[]) incorporatedOCSPResponses.toArray(new
					OCSPResponse_[incorporatedOCSPResponses.size()]);
				OCSPids =
					(String[]) incorporatedOCSPids.toArray(new String[
					incorporatedOCSPids.size()]);

				//AttributeRevocationValues eltavolitasa...
				// es helyette az uj hozzaadasa
				try {
				  xadesUnsignedSignatureProperties.removeChild(
					  XMLUtils.SelectAttributeRevocationValuesFromSignature(
					  xasSignature.getElement()));
				}
				catch (NullPointerException e) {}

				attributeRevocationValues = new AttributeRevocationValuesType(
					revocationValues_crls, crlids,revocationValues_OCSPs,OCSPids);
				attributeRevocationValues.setXAdESVersion(getXAdESVersion());
				appendAttributeRevocationValues();
				//end AttributeRevocationValues
				//CRLRefs atirasa
				ArrayList validcrlrefsReport=new ArrayList();
				Element xadesCrlRefs_ = XMLType.CreateElementInNamespace(
					document, getC14nAlgorithmUri(), "CRLRefs");
				xadesCrlRefs_.appendChild(document.createTextNode("\n"));
				n=CRLRefs.size();
				for (i=0;i<n;i++) {
				  CRLRefType crlRef=(CRLRefType)CRLRefs.elementAt(i);
				  xadesCrlRefs_.appendChild(crlRef.createElement(document));
				  xadesCrlRefs_.appendChild(document.createTextNode("\n"));
				  validcrlrefsReport.add(crlRef);
				}
				AttributeRevocationRefs.replaceChild(xadesCrlRefs_,CRLRefs_);
				certificateSource.setValidCrlRefs(validcrlrefsReport);
				//end CRLRefs
				//OCSPRefs atirasa
				ArrayList validocsprefsReport=new ArrayList();
				Element xadesOcspRefs_ = XMLType.CreateElementInNamespace(
					document, getC14nAlgorithmUri(), "OCSPRefs");
				xadesOcspRefs_.appendChild(document.createTextNode("\n"));
				m=OCSPRefs.size();
				for (j=0;j<m;j++) {
				  OCSPRefType ocspRef=(OCSPRefType)OCSPRefs.elementAt(j);
				  xadesOcspRefs_.appendChild(ocspRef.createElement(document));
				  xadesOcspRefs_.appendChild(document.createTextNode("\n"));
				  validocsprefsReport.add(ocspRef);
				}
				AttributeRevocationRefs.replaceChild(xadesOcspRefs_,OCSPRefs_);
				certificateSource.setValidOcspRefs(validocsprefsReport);
				//end OCSPRefs
				//end_CRL_

				checkTimeStampChain("addArchiveTimeStamp_AtVerify");
				checkTimeStampCertificates("addArchiveTimeStamp_AtVerify");
				certificateSource.setCompleted(true);
			  }
			}
			catch (NullPointerException e) {
			  throw new NullPointerException(errorMessage_);
			}

		  }
		}

		// ArchiveTimeStamp

		Vector typeList = new Vector();

		X509Certificate CerificateKey = null;
		PublicKey PublicKey_ = null;

		// Holds the reference URIs. At 981, an Object whose Id is a key here is left out because a
		// Reference already covers it.
		SortedMap filledIds = new java.util.TreeMap(); //a Reference-ek altal hivatkozott Id-k

		//
		//Id-k ArchiveTimeStampType-ba helyezese
		// reference Id-k, SignedInfo, SignatureValue, KeyInfo,... stb.
		//

		{
		  SignedInfo signedInfo = xasSignature.getSignedInfo();
		  Reference reference;
		  String referenceId;
		  String URI;
		  String Type;

		  {
			// Each Reference adds an Include for its own Id, built with the extra true flag, ahead
			// of every other entry. Its URI goes into filledIds whatever its Type.
			int i, length = signedInfo.getLength();
			for (i = 0; i < length; i++) {
			  reference = signedInfo.item(i);
			  referenceId = reference.getId();

			  URI = reference.getURI();
			  Type = reference.getType();

			  //Vegigmegyek az alairas referenciain
			  IncludeType include = new IncludeType("#" + referenceId,
				  true);
			  include.setXAdESVersion(getXAdESVersion());

			  typeList.addElement(include); //belehelyezem a listaba

			  if (Type.equals("http://www.w3.org/2000/09/xmldsig#Object")) {
				filledIds.put(Util.Substr(URI, 2), reference);
			  }
			  filledIds.put(Util.Substr(URI, 2), reference);
			} //end for (i < length)
		  }
		  //

		  //A SignedInfo Id-jat is felveszi az archiveTimeStamp
		  {
			String signature_id = XMLUtils.GetIdOf(signedInfo.getElement());
			IncludeType include_ = new IncludeType("#" + signature_id);
			include_.setXAdESVersion(getXAdESVersion());
			typeList.addElement(include_);
		  }
		  //

		  //SignatureValue Id-je is a listaba
		  {
			String signature_value_id = XMLUtils.GetIdOf(XMLUtils.
				SelectSignatureValueFromSignature(xasSignature.getElement()));
			IncludeType include_ = new IncludeType("#" + signature_value_id);
			include_.setXAdESVersion(getXAdESVersion());
			typeList.addElement(include_);
		  }
		  //

		  //KeyInfo Id-je is a listaba (ha van)
		  String keyinfo_id_ = "";
		  // KeyInfo is optional. When it is not found, the NullPointerException is swallowed and
		  // no Include is added. The same holds for each optional element below.
		  try {
			keyinfo_id_ = XMLUtils.GetIdOf(XMLUtils.SelectKeyInfoFromSignature(
				xasSignature.getElement()));
			IncludeType include_ = new IncludeType("#" + keyinfo_id_);
			include_.setXAdESVersion(getXAdESVersion());
			typeList.addElement(include_);
		  }
		  catch (NullPointerException e) {}
		  //

		  //SignatureTimeStamp Id-jait is a listaba
		  //
		  {
			int k, len;
			// Only SignatureTimeStamp entries of timeStamps are included here; the other kinds
			// come from referenceList further down.
			len = timeStamps.size();
			for (k = 0; k < len; k++) {
			  TimeStampType tstype = (TimeStampType) timeStamps.get(k);
			  if (tstype.getBaseLocalName().
				  equals("SignatureTimeStamp")) {
				String ts_id = XMLUtils.GetIdOf(tstype.getElement());
				IncludeType include_ = new IncludeType("#" + ts_id);
				include_.setXAdESVersion(getXAdESVersion());
				typeList.addElement(include_);
			  }
			}
		  }
		  //

		  //CounterSignature Id-jait is a listaba
		  //
		  {
			int ctr = XMLUtils.ChildCountOf(xadesUnsignedSignatureProperties,
				getC14nAlgorithmUri(), "CounterSignature");
			for (int i = 0; i < ctr; i++) {
			  String cs_id = XMLUtils.GetIdOf(XMLUtils.GetChildElementOf(
				  xadesUnsignedSignatureProperties, getC14nAlgorithmUri(),
				  "CounterSignature", i));
			  IncludeType include_ = new IncludeType("#" + cs_id);
			  include_.setXAdESVersion(getXAdESVersion());
			  typeList.addElement(include_);
			}
		  }
		  //

		  //CompleteCertificateRefs, ha van tegyuk be
		  {
			try {
			  Element xadesCompleteCertificateRefs = XMLUtils.
				  SelectCompleteCertificateRefsFromSignature(
				  xasSignature.getElement());
			  String CompleteCertificateRefs_id = XMLUtils.GetIdOf(
				  xadesCompleteCertificateRefs);

			  IncludeType include_ = new IncludeType("#" +
				  CompleteCertificateRefs_id);
			  include_.setXAdESVersion(getXAdESVersion());
			  typeList.addElement(include_);
			}
			catch (NullPointerException e) {}
		  }
		  //

		  //CompleteRevocationRefs, ha van tegyuk be
		  {
			try {
			  Element xadesCompleteRevocationRefs = XMLUtils.
				  SelectCompleteRevocationRefsFromSignature(xasSignature.
				  getElement());
			  String CompleteRevocationRefs_id = XMLUtils.GetIdOf(
				  xadesCompleteRevocationRefs);

			  IncludeType include_ = new IncludeType("#" +
				  CompleteRevocationRefs_id);
			  include_.setXAdESVersion(getXAdESVersion());
			  typeList.addElement(include_);
			}
			catch (NullPointerException e) {}
		  }
		  //

		  //AttributeCertificateRefs, ha van tegyuk be
		  {
			Element en = null;
			try {
			  en = XMLUtils.SelectAttributeCertificateRefsFromSignature(
				  xasSignature.getElement());
			  IncludeType include_ = new IncludeType("#" + XMLUtils.GetIdOf(en));
			  include_.setXAdESVersion(getXAdESVersion());
			  typeList.addElement(include_);
			}
			catch (NullPointerException e) {}
		  }
		  //

		  //AttributeRevocationRefs, ha van tegyuk be
		  {
			Element en = null;
			try {
			  en = XMLUtils.SelectAttributeRevocationRefsFromSignature(
				  xasSignature.getElement());
			  IncludeType include_ = new IncludeType("#" + XMLUtils.GetIdOf(en));
			  include_.setXAdESVersion(getXAdESVersion());
			  typeList.addElement(include_);
			}
			catch (NullPointerException e) {}
		  }
		  //

		  //CertificateValues, ha van tegyuk be
		  {
			try {
			  Element xadesCertificateValues = XMLUtils.
				  SelectCertificateValuesFromSignature(xasSignature.getElement());
			  String CertificateValues_id = XMLUtils.GetIdOf(
				  xadesCertificateValues);

			  IncludeType include_ = new IncludeType("#" + CertificateValues_id);
			  include_.setXAdESVersion(getXAdESVersion());
			  typeList.addElement(include_);
			}
			catch (NullPointerException e) {}
		  }
		  //

		  //RevocationValues, ha van tegyuk be
		  {
			try {
			  Element xadesRevocationValues = XMLUtils.
				  SelectRevocationValuesFromSignature(xasSignature.getElement());
			  String RevocationValues_id = XMLUtils.GetIdOf(xadesRevocationValues);

			  IncludeType include_ = new IncludeType("#" + RevocationValues_id);
			  include_.setXAdESVersion(getXAdESVersion());
			  typeList.addElement(include_);
			}
			catch (NullPointerException e) {}
		  }
		  //

		  //referenceList timeStamp(-ek)
		  // SigAndRefsTimeStamp

		  {
			// referenceList is scanned once per kind, so the Includes are grouped as SigAndRefs,
			// then RefsOnly, then ArchiveTimeStamp, whatever their order in the list.
			int k, len;
			len = referenceList.size();
			for (k = 0; k < len; k++) {
			  TimeStampType tstype = (TimeStampType) referenceList.
				  get(k);
			  if (tstype.getBaseLocalName().
				  equals("SigAndRefsTimeStamp")) {
				String ts_id = XMLUtils.GetIdOf(tstype.getElement());
				IncludeType include_ = new IncludeType("#" + ts_id);
				include_.setXAdESVersion(getXAdESVersion());
				typeList.addElement(include_);
			  }
			}

		  }

		  //
		  //referenceList timeStamp(-ek)
		  // RefsOnlyTimeStamp

		  {
			int k, len;
			len = referenceList.size();
			for (k = 0; k < len; k++) {
			  TimeStampType tstype = (TimeStampType) referenceList.
				  get(k);
			  if (tstype.getBaseLocalName().
				  equals("RefsOnlyTimeStamp")) {
				String ts_id = XMLUtils.GetIdOf(tstype.getElement());
				IncludeType include_ = new IncludeType("#" + ts_id);
				include_.setXAdESVersion(getXAdESVersion());
				typeList.addElement(include_);
			  }
			}

		  }

		  //
		  //referenceList timeStamp(-ek)
		  // ArchiveTimeStamp

		  {
			// Earlier ArchiveTimeStamps are covered too. Each new archive stamp thereby includes
			// the ones added before it through 1035.
			int k, len;
			len = referenceList.size();
			for (k = 0; k < len; k++) {
			  TimeStampType tstype = (TimeStampType) referenceList.
				  get(k);
			  if (tstype.getBaseLocalName().
				  equals("ArchiveTimeStamp")) {
				String ts_id = XMLUtils.GetIdOf(tstype.getElement());
				IncludeType include_ = new IncludeType("#" + ts_id);
				include_.setXAdESVersion(getXAdESVersion());
				typeList.addElement(include_);
			  }
			}

		  }
		  //
		}

		//
		//minden eddig beleadott elem utan a ds:Object elemek, melyekre nem hivatkozik Reference
		// (a QualifyingProperties-t tartalmazo Object kivetelevel)
		{
		  // The Object holding QualifyingProperties is skipped when it is found. A failed lookup
		  // is swallowed.
		  String qualifyingObject_id = "";
		  try {
			qualifyingObject_id = XMLUtils.GetIdOf(XMLUtils.
				SelectObjectWithQualifyingProperties(xasSignature.getElement()));
		  }
		  catch (NullPointerException e) {}
		  int objectCount = XMLUtils.ChildCountOf(xasSignature.getElement(),
			  "http://www.w3.org/2000/09/xmldsig#", "Object");
		  for (int i = 0; i < objectCount; i++) {
			String object_id = XMLUtils.GetIdOf(XMLUtils.GetChildElementOf(
				xasSignature.getElement(), "http://www.w3.org/2000/09/xmldsig#",
				"Object", i));
			if (!qualifyingObject_id.equals(object_id) &&
				!filledIds.containsKey(object_id)) {
			  IncludeType include_ = new IncludeType("#" + object_id);
			  include_.setXAdESVersion(getXAdESVersion());
			  typeList.addElement(include_);
			}
		  }
		}

		//uj ArchiveTimeStamp elem letrehozasa es hozzafuzese
		TimeStampType archiveTimeStamp = new TimeStampType(typeList, new byte[0]);
		archiveTimeStamp.setXAdESVersion(getXAdESVersion());
		archiveTimeStamp.applySettingsFromSignatureContext(getSignatureContext());
		archiveTimeStamp.setBaseLocalName("ArchiveTimeStamp");
		Element archiveTimeStampElement = archiveTimeStamp.createElement(document);
		assignId(archiveTimeStampElement, "ArchiveTimeStamp");
		archiveTimeStamp.setIdOfEncapsulatedTimeStamp(generateId("EncapsulatedTimeStamp"));
		// The element must be in the document before 999, because the imprint is computed from
		// this element with the signature's base URI.
		XMLUtils.AppendChildTo(xadesUnsignedSignatureProperties, archiveTimeStampElement, null);

	  TimeStampType toBeTimeStamped = new TimeStampType(archiveTimeStampElement, xasSignature.getBaseURI());
	  MessageImprint messageImprint = toBeTimeStamped.getMessageImprintOfToBeTimeStamped(
		  getSignatureContext().getDigestAlgForTimeStamps(), timeStampHandler, dataObjectReferences2);
	  {
		sb.setLength(0);
		sb.append("Requesting time stamp for ");
		sb.append(toBeTimeStamped.getElement().getLocalName());
		sb.append(" with Id ");
		sb.append(XMLUtils.GetIdOf(toBeTimeStamped.getElement()));
		sb.append(" for ");
		sb.append(messageImprint.toString());
	  }
	  // If the request or either verification throws, the ArchiveTimeStamp appended at 997 stays
	  // in the document with its empty token. The report is then not given the new stamp at 1047.
	  byte[] timeStamp = timeStampHandler.requestTimeStamp(
		  messageImprint);
	  context.apiControl.timeStampChecker.verifyTimeStamp(messageImprint, timeStamp);
	  sb.append(", successfully verified, OK.");
	  sb.append(" ");
	  sb.append(describeMessageImprint(timeStamp));
	  certificateSource.logMessage("addArchiveTimeStamp_AtVerify", 4, sb, log);
	  archiveTimeStamp.setTimeStampBytes(timeStamp);

	  //a beirt time stamp ellenorzese
	  TimeStampType instanceOfTimestamp=new TimeStampType(archiveTimeStampElement, xasSignature.getBaseURI());
	  byte[] storedTimeStamp = instanceOfTimestamp.getTimeStampBytes();
	  MessageImprint messageImprint_ = instanceOfTimestamp.getMessageImprintOfToBeTimeStamped(
		  getSignatureContext().getDigestAlgForTimeStamps(), timeStampHandler, dataObjectReferences2);
	  sb.setLength(0);
	  sb.append("Checking ");
	  sb.append(instanceOfTimestamp.getElement().getLocalName());
	  sb.append(" with Id ");
	  sb.append(XMLUtils.GetIdOf(instanceOfTimestamp.getElement()));
	  context.apiControl.timeStampChecker.verifyTimeStamp(messageImprint_, storedTimeStamp);
	  sb.append(" OK.");
	  sb.append(" ");
	  sb.append(describeMessageImprint(timeStamp));
	  certificateSource.logMessage("addArchiveTimeStamp_AtVerify", 5, sb, log);
	  // Adding the stamp here makes a later call cover it through the loop at 946.
	  referenceList.add(instanceOfTimestamp);

	  {
		// Previously known archive stamps come first and the new one last.
		ArrayList renewalTimeStamps=new ArrayList();
		TimeStampResp[] oldts=certificateSource.getArchiveTimeStamps();
		for (int xi=0;xi<oldts.length;xi++) {
		  renewalTimeStamps.add(oldts[xi]);
		}
		renewalTimeStamps.add(TimeStampUtils.CreateTimeStampFrom(timeStamp));
		TimeStampResp[] ats=
		  (TimeStampResp[])renewalTimeStamps.toArray(new TimeStampResp[renewalTimeStamps.size()]);

		certificateSource.setRenewalTimeStamps(ats);
		certificateSource.setCompleted(true);
	  }
  }

}
