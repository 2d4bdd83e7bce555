package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampRequestException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPUtils;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.DefaultCRLAccessHelper;
import hu.telvilia.cryptosigno.api.a2.xml.objects.MessageImprint;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ProperCRLInfo;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttributeRevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.IncludeType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;
import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import telvilia.tsa.asn.tsp.TimeStampResp;

/**
 * <p>
 * Extension of XMLSignature for XML Advanced Electronic Signatures (XAdES).
 **/
class A2XMLSignature extends XMLSignature
	{
	protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");

	private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

	private A2XMLSignatureFactory context;

	private XASSignature xasSignature;
	private Date validationTime;
	private Date signingTime;
	private Vector dataObjectFormats;
	private Vector timeStampIncludes;
	private Vector elementReferences;
	private org.w3c.dom.Element signatureElement;
	private org.w3c.dom.Element signedDataObjectProperties;
	private org.w3c.dom.Element unsignedPropertiesElement;
	private CertificateValuesType certificateValues;
	private RevocationValuesType revocationValues;
	private AttributeRevocationValuesType attributeRevocationValues;
	private VerificationReport certificateSource;

	private boolean completed;

	int gracePeriodMinutes;

	private Vector trustAnchors;
	private ArrayList referenceList;
	private XMLMultipleSignature multipleSignature;
	private ArrayList dataObjectReferences2;
	private ArrayList acHolderPkcs;

	/**
	 * Completes the unsigned properties at verification: collects the revocation data needed for
	 * the SigAndRefsTimeStamp and RefsOnlyTimeStamp signer certificates, then rewrites
	 * CertificateValues and RevocationValues when certificates or CRLs had to be added. It returns
	 * without changing the document when there is nothing to add.
	 */
	private void completeAtVerify()
		throws
			Base64DecodingException,
			ApiXMLException,
			BadApiUsageException,
			TimeStampRequestException,
			TimeStampDecodeException,
			TimeStampVerifyException,
			IOException, BadApiUsageException, LoginException, CRLException, CertificateException, SignatureException, CertPathBuilderException
		{
		XMLVerifyContext verifyContext=getVerifyContext();
		this.getOwnerDocument();
		String baseURL=this.xasSignature.getBaseURI();
		int i;
		// This check comes after the verify context, base URI and owner document are read, so
		// those calls run even on a repeated call.
		if (completed) // do not call fully at more than once
			return;

		StringBuffer message=new StringBuffer();

		Element unsignedPropsElement = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.getElement());

		int refsTimeStampCount=XMLUtils.ChildCountOf(unsignedPropsElement,this.getC14nAlgorithmUri(),"SigAndRefsTimeStamp");
		if (refsTimeStampCount>0)
			{
			message.setLength(0);
			message.append("Found ");
			message.append(refsTimeStampCount);
			message.append(" SigAndRefsTimeStamp(s).");
			this.certificateSource.logMessage("parseRefsTimeStamps_AtVerify",1,message,log);
			TimeStampResp[] timeStampResps=new TimeStampResp[refsTimeStampCount];
			for (int idx=0; idx<refsTimeStampCount; idx++)
				{
				// create timestamp object
				Element timeStampElementChild = XMLUtils.GetChildElementOf(unsignedPropsElement,this.getC14nAlgorithmUri(),"SigAndRefsTimeStamp",idx);
				TimeStampType timeStamp = new TimeStampType(timeStampElementChild,baseURL);
				timeStampResps[idx]=TimeStampUtils.CreateTimeStampFrom(timeStamp.getTimeStampBytes());
				this.referenceList.add(timeStamp);
				}
			certificateSource.setArchiveTimeStamps(timeStampResps);
			}

		refsTimeStampCount=XMLUtils.ChildCountOf(unsignedPropsElement,this.getC14nAlgorithmUri(),"RefsOnlyTimeStamp");
		if (refsTimeStampCount>0)
		{
			message.setLength(0);
			message.append("Found ");
			message.append(refsTimeStampCount);
			message.append(" RefsOnlyTimeStamp(s).");
			this.certificateSource.logMessage("parseRefsTimeStamps_AtVerify",2,message,log);
			TimeStampResp[] timeStampResps=new TimeStampResp[refsTimeStampCount];
			for (int idx=0; idx<refsTimeStampCount; idx++)
				{
				// create timestamp object
				Element timeStampElementChild = XMLUtils.GetChildElementOf(unsignedPropsElement,this.getC14nAlgorithmUri(),"RefsOnlyTimeStamp",idx);
				TimeStampType timeStamp = new TimeStampType(timeStampElementChild,baseURL);
				timeStampResps[idx]=TimeStampUtils.CreateTimeStampFrom(timeStamp.getTimeStampBytes());
				this.referenceList.add(timeStamp);
				}
			certificateSource.setDocumentTimeStamps(timeStampResps);
			}

		// When an ArchiveTimeStamp is present, the signature is left unchanged. The time stamps
		// parsed above are already stored in certificateSource by this point.
		if (XMLUtils.ContainsArchiveTimeStamp(xasSignature.getElement()))
					return;

		// This local shadows the field. The stamped signing time, or the plain signing time, is
		// preferred over the configured validation time whenever certificateSource has one.
		Date validationTime=this.validationTime;
		if (certificateSource.getStampedSigningTimeOrSigningTime()!=null)
			{
			validationTime=certificateSource.getStampedSigningTimeOrSigningTime();
			}

		//
		// FOR EXISTING CERTIFICATE VALUES AND REVOCATION VALUES
		//
		this.certificateValues=null;
		Element certificateValuesElement=XMLUtils.SelectCertificateValuesFromSignature(xasSignature.getElement());
		Element certificateValuesElementToRemove=XMLUtils.SelectCertificateValuesFromSignature(xasSignature.getElement()); // get new instance of the same element
                // (it will be removed if a new one has been created)
		if (certificateValuesElement!=null)
			{
			certificateValues=new CertificateValuesType(certificateValuesElement,baseURL);
			certificateValues.setXAdESVersion(getXAdESVersion());
			}
		this.revocationValues=null;
		Element revocationValuesElement=XMLUtils.SelectRevocationValuesFromSignature(xasSignature.getElement());
		Element revocationValuesElementToRemove=XMLUtils.SelectRevocationValuesFromSignature(xasSignature.getElement()); // get new instance of the same element
                // (it will be removed if a new one has been created)
		if (revocationValuesElement!=null)
			{
			revocationValues=new RevocationValuesType(revocationValuesElement,baseURL);
			revocationValues.setXAdESVersion(getXAdESVersion());
			}

		ArrayList crlList=certificateSource.getCRLs();
		ArrayList certificateList=certificateSource.getCertificates();
		ArrayList ocspList=certificateSource.getOCSPResponses();

		//
		// PROCESS SIG-AND-REFS AND REFS-ONLY TIMESTAMPS
		//
		// collect the proper CRLs needed for the time stamp signer certificates
		//
		List addedCertificates=new ArrayList();
		List usedCertificateList=new ArrayList();
		List refsPropCRLInfoList=new ArrayList();
		TimeStampResp[] timeStampResps=certificateSource.getSigAndRefsTimeStamps();
		for (i=0; i<timeStampResps.length; i++) // for all SigAndRefsTimeStamps
			{
			X509Certificate tsCert=TimeStampUtils.GetSignerCertificate(timeStampResps[i]);
			// 2: time stamp signer certificate
			Iterator properCRLIter=collectCRLInfo(tsCert,2,validationTime,0,TimeStampUtils.GetStampedTime(timeStampResps[i])).iterator();
			while (properCRLIter.hasNext()) // for all proper CRLs for the checked signature
				{ // (add new ProperCRLInfo, if not contained in the list):
				ProperCRLInfo properCrlInfo=(ProperCRLInfo)properCRLIter.next();
				// Duplicates are filtered with contains(), so this relies on ProperCRLInfo
				// equality. The same CRL need across several time stamps is kept only once.
				if (refsPropCRLInfoList.contains(properCrlInfo)==false)
					refsPropCRLInfoList.add(properCrlInfo);
				} // for all proper CRLs for the checked signature added

			X509Certificate issuerCertificate=this.findIssuerCertificate(tsCert);
			// Needs that an existing OCSP response already covers are dropped from the list. This
			// only happens when the issuer certificate can be found; otherwise the CRL need stays.
			if (issuerCertificate!=null)
				OCSPUtils.RemoveProperCRLInfoIfOCSPResponseFound(refsPropCRLInfoList,ocspList,tsCert,issuerCertificate);
			} // for all SigAndRefsTimeStamps ended

		timeStampResps=certificateSource.getRefsOnlyTimeStamps();
		for (i=0; i<timeStampResps.length; i++) // for all RefsOnlyTimeStamps
			{
			X509Certificate tsCert=TimeStampUtils.GetSignerCertificate(timeStampResps[i]);
			Iterator properCRLIter=collectCRLInfo(tsCert,2,validationTime,0,TimeStampUtils.GetStampedTime(timeStampResps[i])).iterator();
			while (properCRLIter.hasNext()) // for all proper CRLs for the checked signature
				{ // (add new ProperCRLInfo, if not found:)
				ProperCRLInfo properCrlInfo=(ProperCRLInfo)properCRLIter.next();
				if (refsPropCRLInfoList.contains(properCrlInfo)==false)
					refsPropCRLInfoList.add(properCrlInfo);
				} // for all proper CRLs for the checked signature added

			X509Certificate issuerCertificate=this.findIssuerCertificate(tsCert);
			if (issuerCertificate!=null)
				OCSPUtils.RemoveProperCRLInfoIfOCSPResponseFound(refsPropCRLInfoList,ocspList,tsCert,issuerCertificate);
			} // for all RefsOnlyTimeStamps ended
		StringBuffer errorMessage=new StringBuffer();
		boolean isCompleted=true;
		Iterator properCRLIter=refsPropCRLInfoList.iterator();
		while (properCRLIter.hasNext()) // for all proper CRLs for the checked signature
			{
			ProperCRLInfo properCrlInfo=(ProperCRLInfo)properCRLIter.next();
			// Only CRL needs with no matching CRL in crlList get here. Type 1 always makes the
			// result incomplete. Type 2 does so only when time stamp signer revocation checking is
			// on. Type 3 does so only when OCSP signer checking is on.
			if (DefaultCRLAccessHelper.FoundProperCRLIn(crlList,properCrlInfo)==false) // proper CRL not found
			    {
			    boolean isMissing=false;
				if (properCrlInfo.getCertificateType()==1)
					{
					isCompleted=false;
					isMissing=true;
					}
				else
                    if (properCrlInfo.getCertificateType()==2) // time stamp signer certificate
                        {
                        if (verifyContext.isTimeStampSignerRevocationCheckEnabled()) // --> completion needed
						{
						isCompleted=false;
						isMissing=true;
						}
					}
                    else
				if (properCrlInfo.getCertificateType()==3) // OCSP response signer certificate
						{
						// certificates with the OCSP no-check extension need no revocation check
						if (verifyContext.isOCSPResponseSignerRevocationCheckEnabled() &&
							CertUtil.hasExtension(properCrlInfo.getCertificate(),"1.3.6.1.5.5.7.48.1.5")==false) // --> completion needed
								{
								isCompleted=false;
								isMissing=true;
								}
						}
					else
						{
						// For any other certificate type, an OCSP response for the certificate
						// settles it. Without one, the need is reported as missing, but it makes
						// the result incomplete only when the certificate checker does not allow
						// the certificate.
						X509Certificate certificate=properCrlInfo.getCertificate();
						X509Certificate issuer=this.findIssuerCertificate(certificate);
						boolean isContainingOCSP=OCSPUtils.ContainsOCSPResponseWithInfo(ocspList,certificate,issuer);
						boolean allowedByChecker=this.context.apiControl.certificateChecker.isAllowed(certificate);
						if (isContainingOCSP==false) // the certificate is not in the OCSPList
							{
							if (allowedByChecker==false) // the certificate is not allowed by the certificate checker
								isCompleted=false;
							isMissing=true;
							}
						}
				if (isMissing) // certificateslist has no proper CRL for the time stamp...
					{
					errorMessage.append("Missing CRL (should be added at completion): ");
					errorMessage.append(properCrlInfo.toString());
					errorMessage.append("\n");
					} // certificateslist has no proper CRL for the time stamp added
			    }
			}

		// By default the needed CRLs come from assortCRLs. When something is missing, assertCRLs
		// replaces that result and also writes its report into message, which is then recorded as
		// an incomplete verification.
		List properCRLs=this.context.apiControl.getCRLAccessHelper().assortCRLs(refsPropCRLInfoList);

		if (isCompleted==false)
			{
			message.setLength(0);
			properCRLs=this.context.apiControl.getCRLAccessHelper().assertCRLs(refsPropCRLInfoList,message,verifyContext.isTimeStampSignerRevocationCheckEnabled(),verifyContext.isOCSPResponseSignerRevocationCheckEnabled());
			this.certificateSource.appendIncompleteVerification("parseRefsTimeStamps_AtVerify",1,message,log);
			}
		int crlParsed=0;
		int numAdded=0;
		ArrayList downloadedCRLs = new ArrayList();
		Iterator certListIter=properCRLs.iterator();
		while (certListIter.hasNext()) // for all downloaded CRLs
			{
			X509CRL downloadedCrl=(X509CRL)certListIter.next();
			crlParsed++;
			// A CRL is queued only if it is neither already known in crlList nor already queued,
			// so each new CRL is embedded once.
			if (crlList.contains(downloadedCrl)==false)
				{
				if (downloadedCRLs.contains(downloadedCrl)==false)
					{
					downloadedCRLs.add(downloadedCrl);
					numAdded++;
					}
				}
			}
		timeStampResps=certificateSource.getComplementaryTimeStamps();
		for (i=0; i<timeStampResps.length; i++) // for all complementary time stamps
		{
			X509Certificate tsCert=TimeStampUtils.GetSignerCertificate(timeStampResps[i]);
			Date stampedTime=TimeStampUtils.GetStampedTime(timeStampResps[i]);
			ArrayList missingTSACerts=new ArrayList();
			List missingCertificates=this.context.apiControl.certificateChecker.checkMissingCertificates(tsCert,stampedTime,certificateList,missingTSACerts);
			// Copying starts at index 1, so the first entry of missingTSACerts is never added.
			for (int j = 1; j<missingTSACerts.size(); j++) // add missing TSA cerificates for this signature
			    {
				X509Certificate crt=(X509Certificate)missingTSACerts.get(j);
				if (addedCertificates.contains(crt)==false)
				    addedCertificates.add(crt);
				} // missing TSA cerificates added
			Iterator iterator = missingCertificates.iterator();
			while (iterator.hasNext())
                {
				X509Certificate certificate=(X509Certificate)iterator.next();
				// The time stamp signer certificate itself is never added to usedCertificateList,
				// so it is not embedded through this path.
				if (certificate.equals(tsCert)==false)
                    {
                    if (addedCertificates.contains(certificate)==false)
                        addedCertificates.add(certificate);
                    if (usedCertificateList.contains(certificate)==false)
                        usedCertificateList.add(certificate);
                    } // if not the signer certificate
                } // for all missing certificates
			} // for all complementary time stamps ended
		// Only certificates from the complementary time stamps count here. When every CRL need is
		// met and no certificate is missing, the method returns before setCompleted(true).
		boolean noCertificateMissing=usedCertificateList.size()==0;
		if (isCompleted && noCertificateMissing)
			{
			return;
			}

		//
		// ADD NEW CERTIFICATES AND REVOCATION VALUES
		//
		ArrayList newCertificates=new ArrayList();
		// newCertificates and certificateTemp are parallel lists: the Id at index i belongs to the
		// certificate at index i. For example, 2 embedded certificates plus 1 added one give 3
		// certificates with Ids [old1, old2, generated].
		ArrayList certificateTemp=new ArrayList();
		if (certificateValues!=null)
			{
			X509Certificate embeddedCerts[]=certificateValues.getCertificates();
			String embeddedCertsIds[]=certificateValues.getIds();
			for (i=0; i<embeddedCerts.length; i++)
				{
				newCertificates.add(embeddedCerts[i]);
				certificateTemp.add(embeddedCertsIds[i]);
				}
			}
		for (i=0; i<usedCertificateList.size(); i++)
			{
			X509Certificate cert=(X509Certificate)usedCertificateList.get(i);
			newCertificates.add(cert);
			String certId=generateId("X509Certificate");
			certificateTemp.add(certId);
			message.setLength(0);
			message.append("Completion report: adding new certificate to CertificateValues with Id=");
			message.append(certId);
			message.append("\n");
			message.append(Util.CertificateDescription(cert));
			this.certificateSource.logMessage("parseRefsTimeStamps_AtVerify",2,message,log);
			// addCertificate updates certificateList, which is handed back to certificateSource
			// below.
			this.addCertificate(certificateList,cert);
			}
		X509Certificate newCerts[]=(X509Certificate[])newCertificates.toArray(new X509Certificate[newCertificates.size()]);
		String newCertsIds[]=(String[])certificateTemp.toArray(new String[certificateTemp.size()]);
		if (newCerts.length>0)
			{
			// The new CertificateValues holds the previously embedded certificates followed by the
			// added ones, so the old element can be replaced as a whole.
			certificateValues=new CertificateValuesType(newCerts,newCertsIds);
			certificateValues.setXAdESVersion(getXAdESVersion());
			}
		else certificateValues=null;
		certificateSource.setCertificates(certificateList);

		if (usedCertificateList.size()>0)
			{
			message.setLength(0);
			message.append("Completion report: ");
			message.append(usedCertificateList.size()+" certificate(s) added to ");
			message.append(XMLUtils.GetIdOf(xasSignature.getElement()));
			this.certificateSource.logMessage("parseRefsTimeStamps_AtVerify",4,message,log);
			}

		//
		// ADD REVOCATION VALUES
		//
		ArrayList newCRLList=new ArrayList();
		ArrayList newCRLIdList=new ArrayList();
		ArrayList newOCSPList=new ArrayList();
		ArrayList newOCSPIdList=new ArrayList();

		if (revocationValues!=null)
			{
			// Existing CRLs and OCSP responses are carried over with their original Ids, so the
			// rebuilt RevocationValues keeps everything the old one held.
			X509CRL embeddedCRLs[]=revocationValues.getCRLs();
			String embeddedCRLIds[]=revocationValues.getCRLIds();
			for (i=0; i<embeddedCRLs.length; i++)
				{
				newCRLList.add(embeddedCRLs[i]);
				newCRLIdList.add(embeddedCRLIds[i]);
				}

			OCSPResponse_ embeddedOCSPRes[]=revocationValues.getOCSPResponses();
			String embeddedOCSPIds[]=revocationValues.getOCSPIds();
			for (i=0; i<embeddedOCSPRes.length; i++)
				{
				newOCSPList.add(embeddedOCSPRes[i]);
				newOCSPIdList.add(embeddedOCSPIds[i]);
				}
			}
		// Here i is reused as the number of downloaded CRLs to embed.
		i=downloadedCRLs.size();

		// adding the missing CRLs can be switched off by a system property
		if (System.getProperty("hu.telvilia.cryptosigno.api.a2.A2XMLSignature.DisableAddingMissingCRLs","false").equalsIgnoreCase("true"))
            {
            downloadedCRLs.clear();
            i=0;
            }
		for (int idx=0; idx<i; idx++)
			{
			X509CRL crl=(X509CRL)downloadedCRLs.get(idx);
			newCRLList.add(crl);
			String crlId=generateId("X509CRL");
			newCRLIdList.add(crlId);
			message.setLength(0);
			message.append("Completion report: adding new CRL to RevocationValues with Id=");
			message.append(crlId);
			message.append("\n");
			message.append(Util.CRLDescription(crl));
			this.certificateSource.logMessage("parseRefsTimeStamps_AtVerify",3,message,log);
			this.addCRL(crlList,crl);
			}
		X509CRL newCRLArray[]=(X509CRL[])newCRLList.toArray(new X509CRL[newCRLList.size()]);
		String newCRLIdArray[]=(String[])newCRLIdList.toArray(new String[newCRLIdList.size()]);
		OCSPResponse_ newOCSPArray[]=(OCSPResponse_[])newOCSPList.toArray(new OCSPResponse_[newOCSPList.size()]);
		String newOCSPIdArray[]=(String[])newOCSPIdList.toArray(new String[newOCSPIdList.size()]);

		// With no CRLs and no OCSP responses at all, revocationValues is null and nothing is
		// written for it.
		if (newCRLArray.length+newOCSPArray.length>0)
			{
			revocationValues=new RevocationValuesType(newCRLArray,newCRLIdArray,newOCSPArray,newOCSPIdArray);
			revocationValues.setXAdESVersion(this.getXAdESVersion());
			}
		else revocationValues=null;

		certificateSource.setCrls(crlList);
		certificateSource.setOcspResponses(ocspList);


		if (downloadedCRLs.size()>0)
			{
			message.setLength(0);
			message.append("Completion report: ");
			message.append(downloadedCRLs.size()+" CRL(s) added to ");
			message.append(XMLUtils.GetIdOf(xasSignature.getElement()));
			this.certificateSource.logMessage("parseRefsTimeStamps_AtVerify",5,message,log);
			}

		// The old element must be removed before the new one is appended, so that the unsigned
		// properties hold a single CertificateValues. Both the removal and the append happen only
		// when certificates were added.
		if (usedCertificateList.size()>0)
			{
			if (certificateValues!=null)
				{
				if (certificateValuesElementToRemove!=null) // remove old certificate values (if found)
					{
					unsignedPropertiesElement.removeChild(certificateValuesElementToRemove);
					}

				appendCertificateValues();
				} // certificateValues!=null ended
			}

		// RevocationValues is rewritten only when CRLs were downloaded. A rebuilt object alone,
		// with nothing added, does not replace the existing element.
		if (downloadedCRLs.size()>0)
			{
			if (revocationValues!=null)
				{
				if (revocationValuesElementToRemove!=null) // remove old revocation values (if found)
					{
					unsignedPropertiesElement.removeChild(revocationValuesElementToRemove);
					}

				appendRevocationValues();
				} // revocationValues!=null ended
			}

		certificateSource.setCompleted(true);
		} // completeAtVerify() ended

	/**
	 * Reads every ArchiveTimeStamp in document order into certificateSource and adds each one to
	 * referenceList. With no UnsignedSignatureProperties, nothing is recorded.
	 */
	private void parseArchiveTimeStamps()
		throws
			ApiXMLException,
			TimeStampDecodeException
		{
		XMLVerifyContext verifyContext=getVerifyContext();
		this.getOwnerDocument();
		String baseURL=this.xasSignature.getBaseURI();
		StringBuffer message=new StringBuffer();

		Element unsignedPropsElement = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.getElement());
		if (unsignedPropsElement==null)
			return;

		int archiveTimeStampCount=XMLUtils.ChildCountOf(unsignedPropsElement,this.getC14nAlgorithmUri(),"ArchiveTimeStamp");
		if (archiveTimeStampCount>0)
			{
			message.setLength(0);
			message.append("Found ");
			message.append(archiveTimeStampCount);
			message.append(" ArchiveTimeStamp(s).");
			this.certificateSource.logMessage("parseArchiveTimeStamps_AtVerify",2,message,log);
			// Index idx in this array matches the position of the element among the
			// ArchiveTimeStamp children. Each TimeStampType is also appended to referenceList in
			// the same order.
			TimeStampResp[] timeStampResps=new TimeStampResp[archiveTimeStampCount];
			for (int idx=0; idx<archiveTimeStampCount; idx++)
				{
				// create timestamp object
				Element timeStampElementChild = XMLUtils.GetChildElementOf(unsignedPropsElement,this.getC14nAlgorithmUri(),"ArchiveTimeStamp",idx);
				TimeStampType timeStamp = new TimeStampType(timeStampElementChild,baseURL);
				timeStampResps[idx]=TimeStampUtils.CreateTimeStampFrom(timeStamp.getTimeStampBytes());
				this.referenceList.add(timeStamp);
				}
			this.certificateSource.setRenewalTimeStamps(timeStampResps);
			}
		}

	/**
	 * <p>
	 * Appends a new <code>AllDataObjectsTimeStamp</code>
	 * and a new <code>IndividualDataObjectsTimeStamp</code> to this XML signature.
	 * Both are of the type <code>XAdESTimeStampType</code>.
	 */
	private void addDataObjectsTimeStamps()
		throws
			ApiXMLException,
			BadApiUsageException, IOException, XMLSecurityException, TimeStampRequestException, TimeStampDecodeException, TimeStampVerifyException
		{
		// The two are added in this order. Either one is skipped when it has nothing to include.
		addDataObjectsTimeStamp("AllDataObjectsTimeStamp");
		addDataObjectsTimeStamp("IndividualDataObjectsTimeStamp");
		}

	/**
	 * <p>
	 * Appends a new <code>AllDataObjectsTimeStamp</code> or 
	 *	<code>IndividualDataObjectsTimeStamp</code> to this XML signature.
	 * The type of the timestamp is <code>XAdESTimeStampType</code>.
	 */
	private void addDataObjectsTimeStamp(String timeStampType)
		throws
			ApiXMLException,
			BadApiUsageException, IOException, XMLSecurityException,
			TimeStampRequestException, TimeStampDecodeException, TimeStampVerifyException
		{
		XMLSignContext signContext=getSignContext();
		TimeStampHandler handler=this.context.apiControl.timeStampHandler;
		Document document=this.getOwnerDocument();
		StringBuffer message = new StringBuffer();
		Vector includes = new Vector();
		Object includePropertiesString;
		boolean isAllDataObjectsTimeStamp=false;
		SignedInfo signedInfo=this.xasSignature.getSignedInfo();
		Reference reference;
		String referenceId,referenceURI,referenceMimeType;

   		// determine included info depending on the time stamp type:
		if ("AllDataObjectsTimeStamp".equals(timeStampType))
			{
			isAllDataObjectsTimeStamp=true;
			if (signContext.getIncludeInDataObjectsTimeStamp())
                {
				int longBy=signedInfo.getLength();
				for (int i=0; i<longBy; i++)
					{
					reference=signedInfo.item(i);
					referenceId=reference.getId();
					referenceURI=reference.getURI();
					referenceMimeType=reference.getType();
					if (XMLUtils.GetRefTypeSignedProperties(this.getC14nAlgorithmUri()).equals(referenceMimeType))
						continue; // skipping signed properties
					// The include URI is a same-document reference to the Reference Id. For
					// example, a Reference with Id "ref-1" gives "#ref-1".
					includePropertiesString=("#"+referenceId);
					IncludeType tmpInclude=new IncludeType((String)includePropertiesString,true);
					tmpInclude.setXAdESVersion(this.getXAdESVersion());
					includes.addElement(tmpInclude);
					}
                }
			}
		else
			{
			isAllDataObjectsTimeStamp=false;
			// For IndividualDataObjectsTimeStamp, the includes are exactly the ones collected in
			// timeStampIncludes.
			int includesSize=this.timeStampIncludes.size();
			for (int i=0; i<includesSize; i++)
				includes.addElement(this.timeStampIncludes.elementAt(i));
			} // if IndividualDataObjectsTimeStamp

		// With no includes, neither an element nor a time stamp request is made.
		if (includes.size()==0)
			return;

		// create it in memory and append to the document
		TimeStampType timeStamp=new TimeStampType(includes,new byte[0]);
		timeStamp.setXAdESVersion(this.getXAdESVersion());
		timeStamp.applySettingsFromSignatureContext(this.getSignatureContext());

		if (isAllDataObjectsTimeStamp)
			timeStamp.setBaseLocalName("AllDataObjectsTimeStamp");
		else
			timeStamp.setBaseLocalName("IndividualDataObjectsTimeStamp");
		Element timeStampElement=timeStamp.createElement(document);
		this.appendTimeStampElement(timeStampElement,timeStamp.getBaseLocalName());

		String timeStampElementId=generateId("EncapsulatedTimeStamp");
		timeStamp.setIdOfEncapsulatedTimeStamp(timeStampElementId);
		// The element is placed into SignedDataObjectProperties before the imprint is computed,
		// because the imprint is taken from this element as it stands in the document.
		this.signedDataObjectProperties.appendChild(timeStampElement);
		this.signedDataObjectProperties.appendChild(document.createTextNode("\n")); // for formatting

		// calculate imprint of timestampable elements:
		TimeStampType treatedTimeStamp=new TimeStampType(timeStampElement,this.xasSignature.getBaseURI());
		MessageImprint messageImprint=treatedTimeStamp.getMessageImprintOfToBeTimeStamped(this.getSignatureContext().getDigestAlgForTimeStamps(),handler,this.dataObjectReferences2);
		message.setLength(0);
		message.append("Requesting time stamp for ");
		message.append(treatedTimeStamp.getElement().getLocalName());
		message.append(" with Id ");
		message.append(XMLUtils.GetIdOf(treatedTimeStamp.getElement()));
		message.append(" for ");
		message.append(messageImprint.toString());
		byte[] timeStampBytes;
		timeStampBytes=handler.requestTimeStamp(messageImprint);
		// If verification throws, setTimeStampBytes is never reached. The element appended above
		// then stays in the document without the token.
		this.context.apiControl.timeStampChecker.verifyTimeStamp(messageImprint,timeStampBytes);
		message.append(" successfully verified, OK.");
		message.append("\n");
		message.append(describeMessageImprint(timeStampBytes));
		log.debug(message.toString());

		timeStamp.setTimeStampBytes(timeStampBytes);
		}
	} // A2XMLSignature
