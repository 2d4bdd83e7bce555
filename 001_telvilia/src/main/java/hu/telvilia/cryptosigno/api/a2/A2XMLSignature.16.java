package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPUtils;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampChecker;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Digester;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DigesterOutputStream;
import hu.telvilia.cryptosigno.api.a2.xml.objects.MessageImprint;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ProperCRLInfo;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttrAuthoritiesCertValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CRLRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertIDType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.OCSPRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SigningCertificate;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.Vector;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import telvilia.tsa.asn.cms.CMSException;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.tsa.init.TSAModel;
import telvilia.tsa.util.UTIL;

class A2XMLSignature extends XMLSignature {
	protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");
	
	private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

	private A2XMLSignatureFactory context;
	private XASSignature xasSignature;
	
	private int mode; // 0: signing, 1: verification

	private Date signingTime;
	private Vector dataObjectFormats;
	private Element signatureElement;
	private CertificateValuesType certificateValues;
	private AttrAuthoritiesCertValuesType attrAuthoritiesCertValues;
	private RevocationValuesType revocationValues;

	private VerificationReport report;

	private boolean cacheHit;
	
	private Vector trustAnchors;
	
	private ArrayList referenceList;

	private ArrayList dataObjectReferences2;
	
	private String cachedXAdESNamespace;
	

	private boolean checkTimeStampsAndRevocation(List properCRLInfoList) 
		throws CRLException, LoginException,
				TimeStampDecodeException, CertPathBuilderException, TimeStampDecodeException, TimeStampVerifyException,
				Base64DecodingException, CMSException, BadApiUsageException, ApiXMLException, IOException, Exception 
	{
		XMLVerifyContext vrcontext = getVerifyContext();
		boolean result = true;
		
		int tsCount = this.referenceList.size();
		
		boolean first = true;
		List signerCerts = new ArrayList();
		List signingTimes = new ArrayList();
		
		List addedList = new ArrayList();
		
		StringBuffer sb = new StringBuffer();
		ProperCRLInfo crlInfo = null;
		ArrayList exceptionList = new ArrayList();
		TimeStampChecker tsc = context.apiControl.timeStampChecker;
		
		TimeStampResp ot = null;
		TimeStampType tst = null;

		for (int d = 0; d < tsCount; d++) {
			tst = (TimeStampType) referenceList.get(d);
			final TimeStampResp ts = TimeStampUtils.CreateTimeStampFrom(tst.getTimeStampBytes());
			
			Date stampedTime = TimeStampUtils.GetStampedTime(ts);
			X509Certificate signer = TimeStampUtils.GetSignerCertificate(ts);
			
			if (!signerCerts.contains(signer)) {
				// Kulonbozo alairo tanusitvanyok gyujtese
				signerCerts.add(signer);
				signingTimes.add(stampedTime);
			}
			
			if(!context.apiControl.isBypassRevocationCheckEnabled() && vrcontext.isTimeStampSignerRevocationCheckEnabled()){
				
				Util.ContainsQcCompliance(signer, 2);
				
				// TimeStampok alairojanak utolso ellenorzese CRL|OCSP|Invalid szerint
				int crltype = 0;
				
				Date stdate = TimeStampUtils.GetStampedTime(ts);
				
				// Az alairo tanusitvanyanak stampelt idopontban ervenyesnek kell lennie!
				
				X509Certificate issuer = findIssuerCertificate(signer);
				
				ArrayList ocspList = this.report.getOCSPResponses();
				if(!OCSPUtils.ContainsOCSPResponseWithInfo(ocspList, signer, issuer)){
					// CRL igenylese
					crlInfo = new ProperCRLInfo(signer, 2, false, stdate);
					X509CRL properCRL = context.apiControl.getCRLAccessHelper().properCRL(crlInfo);

					sb.setLength(0);
					if(!XMLSignatureFactory.CheckRevocationByCRL(signer, properCRL, stdate, stdate, sb)) {
						result = false;
						report.appendInvalidVerification("checkComplementaryTimeStamps", 1, sb, log);
						report.setStatus("INVALID");
					}
				}else{
					// OCSP ellenorzes
					sb.setLength(0);
					if(!XMLSignatureFactory.CheckRevocationByOCSPResponses(signer, issuer, this.report.getOCSPResponses(), stdate, stdate, sb)){
						result = false;
						report.appendInvalidVerification("checkComplementaryTimeStamps", 1, sb, log);
						report.setStatus("INVALID");
					}
				}
				
				List missingCerts = new ArrayList();
				context.apiControl.certificateChecker.checkMissingCertificates(signer, stampedTime, new ArrayList(), missingCerts);
				
				// Extra CRL infok gyujtese a certchain ellenorzeshez
				int missingCount = missingCerts.size();
				for(int t=1; t<missingCount; t++){
					X509Certificate cert = (X509Certificate) missingCerts.get(t);
					if(!addedList.contains(cert)){
						addedList.add(cert);
						properCRLInfoList.add(new ProperCRLInfo(cert, 0, false, stampedTime));
					}
				}
			}
			
			byte[] stamp = ts.getEncoded();
			
			sb.setLength(0);
			sb.append("Checking ");
			sb.append(tst.getElement().getLocalName());
			sb.append(" with Id "); 
			sb.append(XMLUtils.GetIdOf(tst.getElement()));
			
			
			StringBuffer extraInfo = new StringBuffer();

			try{
				Digester digester = createDigester(stamp);
				MessageImprint mi = tst.getMessageImprintOfToBeTimeStamped(TimeStampUtils.GetDigestAlgName(stamp), digester, this.dataObjectReferences2, extraInfo);
				sb.append(" with ");
				sb.append(mi.toString());
				tsc.verifyTimeStamp(mi, stamp);
				sb.append(" OK.");
				sb.append(extraInfo);
				report.logMessage("checkComplementaryTimeStamps", 2, sb, log);
				storeTimeStampResult(tst, true, sb);

			}catch(Exception t){

				sb.append(" failed: ");
				sb.append(t.getMessage());
				if(t.getCause() != null){
					sb.append("\n");
					sb.append(t.getCause().getMessage());
				}
				
				sb.append(extraInfo);
				report.appendInvalidVerification("checkComplementaryTimeStamps", 3, sb, log);
				storeTimeStampResult(tst, false, sb);

				exceptionList.add(t);
			}
			
		} // for(d)

		
		if(exceptionList.size() > 0)
			throw (Exception) exceptionList.get(0);
		
		if(properCRLInfoList.size() > 0){
			// utolso ellenorzes altalanos CRL szerint
			X509Certificate cert;
			X509CRL properCRL;
			Date nextDate = null;
			
			for(Iterator it = properCRLInfoList.iterator(); it.hasNext();){
				crlInfo = (ProperCRLInfo) it.next();
				
				nextDate = crlInfo.getBaseDate();
				cert = (X509Certificate) crlInfo.getCertificate();
				
				X509Certificate issuer = findIssuerCertificate(cert);
				
				ArrayList ocspList = this.report.getOCSPResponses();
				if(!OCSPUtils.ContainsOCSPResponseWithInfo(ocspList, cert, issuer)){
					
					crlInfo = new ProperCRLInfo(cert, 0, false, nextDate);
					
					boolean crlok = false;
					sb.setLength(0);
					
					if(context.apiControl.certificateChecker.isTrusted((X509Certificate) crlInfo.getCertificate())){
						try {
							properCRL = context.apiControl.getCRLAccessHelper().properCRL(crlInfo);
							if(XMLSignatureFactory.CheckRevocationByCRL(cert, properCRL, nextDate, nextDate, sb))
								crlok = true;
						}catch(CRLException cx){
							crlok = true;
						}
					}else{
						properCRL = context.apiControl.getCRLAccessHelper().properCRL(crlInfo);
						if(XMLSignatureFactory.CheckRevocationByCRL(cert, properCRL, nextDate, nextDate, sb))
							crlok = true;
					}
					
					if(!crlok){
						
						result = false;
						String text = Util.Replace(sb.toString(), "signing ", "");
						sb.setLength(0);
						sb.append(text);
						report.appendInvalidVerification("checkRevocationState_AtVerify", 9, sb, log);
						report.setStatus("INVALID");
					}
					
				}else{
					sb.setLength(0);
					if(!XMLSignatureFactory.CheckRevocationByOCSPResponses(cert, issuer, this.report.getOCSPResponses(), nextDate, nextDate, sb)){
						result = false;
						String text = Util.Replace(sb.toString(), "signing ", "");
						sb.setLength(0);
						sb.append(text);
						report.appendInvalidVerification("checkRevocationState_AtVerify", 10, sb, log);
						report.setStatus("INVALID");
					}
				}

			}
		}  // if(properCRLInfoList.size() > 0)
		
		
		if(true){
			int count = signerCerts.size();
			
			for(int i=0; i < count; i++){
				X509Certificate cert = (X509Certificate) signerCerts.get(i);
				Date nextDate = (Date) signingTimes.get(i);
				
				sb.setLength(0);
				
				try{
					context.apiControl.certificateChecker.validateCertificationPath(cert, nextDate, -1, false, trustAnchors);
				}catch(Exception e){
					
					sb.append("Invalid certification path at validating ");
					sb.append(Util.CertificateDescription(cert));
					sb.append("\n");
					Throwable exception = e;
					do{
						sb.append("\t");
						sb.append(exception.getClass().getName());
						if(exception.getMessage() != null){
							sb.append(": ");
							sb.append(exception.getMessage());
						}
						sb.append("\n");
						
						exception = exception.getCause();
					}while(exception != null);

					report.appendInvalidVerification("checkRevocationState_AtVerify", 11, sb, log);
					report.setStatus("INVALID");
					result = false;
				}
			}
			
		}

		
		return result;
	}

	private void storeTimeStampResult(TimeStampType timeStamp, boolean ok, StringBuffer info) throws ApiXMLException{
		SortedMap map = null;
		if(ok) map = this.report.getValidTimeStampsMap();
		else map = this.report.getInvalidTimeStampsMap();
		
		String id = (String) XMLUtils.GetIdOf(timeStamp.getElement());
		
		if(Util.Empty(id))
			id = "?"+ (map.size() + 1);
		
		timeStamp.setVerificationInfo(info.toString());

		map.put(id, timeStamp);
		
		if(ok) report.setUriMap(map);
		else report.setNamespaceMap(map);
	}

	private boolean checkTimeStampChain(String comment) {
		boolean removed = false;
 
		try{
			Element complete =  XMLUtils.SelectCompleteRevocationRefsFromSignature(xasSignature.getElement());
			Element crlRefs = XMLUtils.GetChildElementOf(complete, getC14nAlgorithmUri(), "CRLRefs", 0);
			
			Node ws = crlRefs.getNextSibling();
			int childs = XMLUtils.ChildCountOf(crlRefs, getC14nAlgorithmUri(), "CRLRef");
			if(childs == 0){
				complete.removeChild(crlRefs);
				removed = true;
				report.setCompleted(true);
				StringBuffer sb = new StringBuffer();
				sb.append("Empty CRLRefs element removed by request of ");
				sb.append(comment);
				report.logMessage("removeEmptyCRLRefs_AtVerify", 1, sb, log);
				
			}
			if(ws.getNodeType() == Node.TEXT_NODE && XMLUtils.IsEmptyLine(ws)){
				complete.removeChild(ws);
			}
		}catch(NullPointerException ignored){}

        try{
			Element complete =  XMLUtils.SelectAttributeRevocationRefsFromSignature(xasSignature.getElement());
			Element crlRefs = XMLUtils.GetChildElementOf(complete, getC14nAlgorithmUri(), "CRLRefs", 0);
			
			Node ws = crlRefs.getNextSibling();
			int childs = XMLUtils.ChildCountOf(crlRefs, getC14nAlgorithmUri(), "CRLRef");
			if(childs == 0){
				complete.removeChild(crlRefs);
				removed = true;
				report.setCompleted(true);
				StringBuffer sb = new StringBuffer();
				sb.append("Empty AA CRLRefs element removed by request of ");
				sb.append(comment);
				report.logMessage("removeEmptyCRLRefs_AtVerify", 2, sb, log);
			}
			if(ws.getNodeType() == Node.TEXT_NODE && XMLUtils.IsEmptyLine(ws)){
				complete.removeChild(ws);
			}
		}catch(NullPointerException ignored){}

		return removed;
	}

	private boolean checkTimeStampCertificates(String comment) {
		boolean removed = false;
		
		try{
			Element complete =  XMLUtils.SelectCompleteRevocationRefsFromSignature(xasSignature.getElement());
			Element ocspRefs = XMLUtils.GetChildElementOf(complete, getC14nAlgorithmUri(), "OCSPRefs", 0);
			
			Node ws = ocspRefs.getNextSibling();
			int childs = XMLUtils.ChildCountOf(ocspRefs, getC14nAlgorithmUri(), "OCSPRef");
			if(childs == 0){
				complete.removeChild(ocspRefs);
				removed = true;
				report.setCompleted(true);
				StringBuffer sb = new StringBuffer();
				sb.append("Empty OCSPRefs element removed by request of ");
				sb.append(comment);
				report.logMessage("removeEmptyOCSPRefs_AtVerify", 1, sb, log);
			}
			if(ws.getNodeType() == Node.TEXT_NODE && XMLUtils.IsEmptyLine(ws)){
				complete.removeChild(ws);
			}
		}catch(NullPointerException ignored){}

        try{
			Element complete =  XMLUtils.SelectAttributeRevocationRefsFromSignature(xasSignature.getElement());
			Element ocspRefs = XMLUtils.GetChildElementOf(complete, getC14nAlgorithmUri(), "OCSPRefs", 0);
			
			Node ws = ocspRefs.getNextSibling();
			int childs = XMLUtils.ChildCountOf(ocspRefs, getC14nAlgorithmUri(), "OCSPRef");
			if(childs == 0){
				complete.removeChild(ocspRefs);
				removed = true;
				report.setCompleted(true);
				StringBuffer sb = new StringBuffer();
				sb.append("Empty AA OCSPRefs element removed by request of ");
				sb.append(comment);
				report.logMessage("removeEmptyOCSPRefs_AtVerify", 2, sb, log);
			}
			if(ws.getNodeType() == Node.TEXT_NODE && XMLUtils.IsEmptyLine(ws)){
				complete.removeChild(ws);
			}
		}catch(NullPointerException ignored){}

		return removed;		
	}

	private CertIDType createCertID(Element parent, String id, String originatedBy, int eventID) throws ApiXMLException{
		ArrayList certList = new ArrayList();
		
		if(this.certificateValues != null){
			X509Certificate[] list = this.certificateValues.getCertificates();
			for(int i=0; i<list.length; i++){
				certList.add(list[i]);
			}
		}
		
		if(this.attrAuthoritiesCertValues != null) {
			X509Certificate[] list = this.attrAuthoritiesCertValues.getCertificates();
			for(int i=0; i<list.length; i++){
				certList.add(list[i]);
			}
		}
		
		CertIDType certID = null;
		X509Certificate[] certs = null;			
		if(certList.size() > 0){
			certs = new X509Certificate[certList.size()];
			
			for(int i=0; i< certs.length; i++){
				certs[i] = (X509Certificate) certList.get(i);
			}
		}

		StringBuffer buf = new StringBuffer();
		
		if(certs == null)
			certID = new CertIDType(parent, id, context.apiControl, buf);
		else
			certID = new CertIDType(parent, id, context.apiControl, certs, buf);
		
		report.logMessage(originatedBy, eventID, buf, log);
		
		return certID;
	}

	private CRLRefType createCRLRef(Element parent, String argument, String originatedBy, int eventID) throws ApiXMLException{
		StringBuffer buf = new StringBuffer();
		CRLRefType crlRef = new CRLRefType(parent, argument, buf);
		
		report.logMessage(originatedBy, eventID, buf, log);
			
		return crlRef;
	}
	
	private OCSPRefType createOCSPRef(Element parent, String argument, String originatedBy, int eventID) throws ApiXMLException{
		StringBuffer buf = new StringBuffer();
		OCSPRefType ocspRef = new OCSPRefType(parent, argument, buf);
		
		report.logMessage(originatedBy, eventID, buf, log);
			
		return ocspRef;
	}

	private SigningCertificate createSigningCertificate(Element parent, String id, String originatedBy, int eventID) throws ApiXMLException{
		X509Certificate[] certs = new X509Certificate[0];
		
		if(context.trustServiceStatusList == null){
			if(this.cacheHit) {
				certs = new X509Certificate[1];
				certs[0] = this.report.getSignerCertificate();
			}
		} else {
			ArrayList reportCerts = report.getCertificates();
			certs = new X509Certificate [ reportCerts.size() ];
			for(int i=0; i<certs.length; i++){
				certs[i] = (X509Certificate) reportCerts.get(i);
			}
		}
		
		StringBuffer buf = new StringBuffer();
		
		SigningCertificate certList = new SigningCertificate(parent, id, certs, buf);

		report.logMessage(originatedBy, eventID, buf, log);
			
		return certList;
	}

	private Digester createDigester(final byte [] stamp) {
		return new Digester() {

			public DigesterOutputStream createDigesterOutputStream() throws GeneralSecurityException {
				return createDigesterOutputStream(null);
			}

			public DigesterOutputStream createDigesterOutputStream(String defDigestAlgName) throws GeneralSecurityException {
      	DigesterOutputStream createdDigesterOutputStream = null;
        try{
  				TimeStampResp ts = TimeStampUtils.CreateTimeStampFrom(stamp); 
  				String name = ts.getTimeStampToken().getTSTInfo().getMessageImprint().getHashAlgorithm().getName();
  				
  				MessageDigest mdg = null;
  				
  				if(!Util.Empty(TSAModel.MESSAGE_DIGEST_PROVIDER)){
  					mdg = MessageDigest.getInstance(name, TSAModel.MESSAGE_DIGEST_PROVIDER);
  				}else{
  					mdg = MessageDigest.getInstance(name);
  				}
  				
  				createdDigesterOutputStream = new DigesterOutputStream(mdg);
        }catch(Throwable t){
        	throw (GeneralSecurityException) new GeneralSecurityException(t.getMessage()).initCause(t);
        }
        return createdDigesterOutputStream;
			}
		};
	}

	private String describeMessageImprint(byte [] ts){
		StringBuffer sb = new StringBuffer();
		try{
			TimeStampResp o = TimeStampUtils.CreateTimeStampFrom(ts); 
			telvilia.tsa.asn.tsp.MessageImprint mi = o.getTimeStampToken().getTSTInfo().getMessageImprint();
			
			sb.append("[TSTInfo.MessageImprint: ");
			sb.append(mi.getHashAlgorithm().getName());
			sb.append(", ");
			sb.append(UTIL.ToString(mi.getHashedMessage()));
			sb.append(" (");
			sb.append(Base64.encode(mi.getHashedMessage()));
			sb.append(")");
			sb.append("]");
		}catch(Exception e){
			sb.append(e.getClass().getName());
			sb.append(": ");
			sb.append(e.getMessage());
		}
		
		return sb.toString();
	}

	private String getC14nAlgorithmUri(){
		String uri = null;
		
		if(mode == 0){
			uri = XMLUtils.GetXAdESNamespace(getSignatureContext().getFormatType());
			
			
		}else if(mode == 1){
			
			if(this.cachedXAdESNamespace == null){
				uri = XMLUtils.GetXAdESNamespace(xasSignature.getElement(), getVerifyContext());
				if(!Util.Empty(uri)) this.cachedXAdESNamespace = new String(uri);
			}else{
				uri = new String(this.cachedXAdESNamespace);
			}
			
		}else{
			uri = XMLUtils.GetXAdESNamespace(getSignatureContext().getFormatType());
		}
		return uri;
	}
	
	private int getXAdESVersion(){
		int ver = 122;
		
		if("http://uri.etsi.org/01903/v1.3.2#".equals(getC14nAlgorithmUri()))
			ver = 132;
			
		return ver;
	}
	
	private String getElementDescription(XASSignature elem){
		String name = ""+elem;
		int idx = name.lastIndexOf(".");
		if(idx > -1) name = name.substring(idx+1);
		
		StringBuffer sb = new StringBuffer();
		if(!Util.Empty(XMLUtils.GetIdOf(elem.getElement()))){
			sb.append("[");
			sb.append(XMLUtils.GetIdOf(elem.getElement()));
			sb.append("]");
		}else{
			sb.append(name);
		}
				
		return sb.toString();
	}

	private int removeTrustedCertificates(ArrayList list){
		int cnt = 0;
		Vector trusted = new Vector();
		
		Iterator it = list.iterator();
		X509Certificate cert;
		
		while(it.hasNext()){
			cert = (X509Certificate) it.next();
			if(context.apiControl.certificateChecker.isTrusted(cert))
				trusted.addElement(cert);
		}
		
		for(int n = trusted.size(), i=0; i < n; i++){
			list.remove(trusted.elementAt(i));
			cnt++;
		}
		
		return cnt;
	}
	
	private void initCanonicalizationMethod(){
		String method = null;
		if(mode == 0) {
			method = getSignContext().getCanonicalizationMethod();
		}else{
			// verification mode
			XMLVerifyContext verifyContext = (XMLVerifyContext) getVerifyContext();
			method = verifyContext.getCanonicalizationMethodForTimeStamps();
		}
		if(Util.Empty(method))
			method = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
		
		this.c14nAlgorithmURI = method;
	}
	
}
