package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.InvalidXMLSignatureException;
import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampRequestException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xas.XasSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.AnyElement;
import hu.telvilia.cryptosigno.api.a2.xml.objects.CommitmentTypeIndication;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.MessageImprint;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttributeRevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CommitmentTypeIndicationType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.IncludeType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import telvilia.tsa.asn.tsp.TimeStampResp;

/**
 * XAdES signature used for both signing and verification; which branch runs depends on whether the
 * context is an XMLSignContext or an XMLVerifyContext.
 */
class A2XMLSignature extends XMLSignature {
    protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");

	/**
	 * W3C Canonical XML 1.0 (inclusive, without comments).
	 */
	private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	
	private A2XMLSignatureFactory context;
	private XasSignature xasSignature;

	private int mode;
	private Date validationTime;

	private Vector dataObjectFormats;
	private Vector detachedElements;

	private Vector dataObjectReferences;
	private Vector elementReferences;

	private Element referenceElement;
	private Element auxElement;
	private Element qualifyingProperties;
	private Element signatureElement;
	private Element unsignedPropertiesElement;

	private AttributeRevocationValuesType attributeRevocationValues;

	private VerificationReport certificateSource;

	private boolean completed;

	int gracePeriodMinutes;

	private boolean afterGracePeriod;

	private boolean timeStampRequired;

	private ArrayList timeStamps;

	private ArrayList dataObjectReferences2;


	
	/**
	 * Adds CommitmentTypeIndication elements to SignedDataObjectProperties. Setting 0 adds
	 * nothing, 1 adds one indication for all data objects, and any other value adds one indication
	 * per data object that has its own.
	 */
	private void addCommitmentTypeIndication() throws ApiXMLException, BadApiUsageException {
		XMLSignContext context = getSignContext();
		Document document = getOwnerDocument();
		StringBuffer errorMessageBuf = new StringBuffer();
		
		Element signedDataObjectProperties = XMLUtils.SelectSignedDataObjectPropertiesFromSignature(xasSignature.getElement());
		// SignedDataObjectProperties is already selected at this point, so it is looked up even
		// when nothing is added.
		if (context.getIncludeCommitmentTypeIndication() == 0) {
			return;
		}
		
		CommitmentTypeIndicationType commitmentTypeIndicationElement = null;
		CommitmentTypeIndication cti = null;

		Vector ctiVec = new Vector();
		// ctiVec and referenceVec are kept parallel: entry i of referenceVec is the "#Id" of the
		// object that entry i of ctiVec commits to.
		Vector referenceVec = new Vector();
		// one indication for all data objects
		if (context.getIncludeCommitmentTypeIndication() == 1) {
			if (context.getCommitmentTypeIndication() == null) {
				errorMessageBuf.setLength(0);
				errorMessageBuf.append("IncudeCommitmentTypeIndication is COMMITMENTTYPEINDICATION_ALL but CommitmentTypeIndication is not provided");
				throw new BadApiUsageException(errorMessageBuf.toString());
			}
			cti = context.getCommitmentTypeIndication();
			commitmentTypeIndicationElement = new CommitmentTypeIndicationType(cti);
			commitmentTypeIndicationElement.setXAdESVersion(this.getXAdESVersion());
			
			signedDataObjectProperties.appendChild(commitmentTypeIndicationElement.createElement(document));
			// The newline text node only formats the output.
			signedDataObjectProperties.appendChild(document.createTextNode("\n"));
			
			return;
		}
		
		// check cti of RootElement
		if ((referenceElement != null) &&
			(context.getRootElement() != null) && 
			(context.getRootElement().getCommitmentTypeIndication() != null)) {
			ctiVec.addElement(context.getRootElement().getCommitmentTypeIndication());
			referenceVec.addElement("#" + getIdAttribute(referenceElement));
		}

		// check cti of Child Element
		if ((auxElement != null) &&
			(context.getChildElement() != null) && 
			(context.getChildElement().getCommitmentTypeIndication() != null)) {
			ctiVec.addElement(context.getChildElement().getCommitmentTypeIndication());
			referenceVec.addElement("#" + getIdAttribute(auxElement));
		}

		// check cti of grandchild Element
		if ((auxElement != null) &&
			(context.getChildElementsByParent() != null) && 
			(context.getChildElementsByParent().getCommitmentTypeIndication() != null)) {
			ctiVec.addElement(context.getChildElementsByParent().getCommitmentTypeIndication());
			// The grandchild indication reuses auxElement's Id, so it references the same element
			// as the child indication.
			referenceVec.addElement("#" + getIdAttribute(auxElement));
		}
		
		// check the cti of detached DataObjects
		Vector detachedDataObjectsInfo = context.getDetachedToBeSignedInfos();
		for (int index = 0, detachedDataObjectsInfoSize = detachedDataObjectsInfo.size(); index < detachedDataObjectsInfoSize; index++) {
			DetachedToBeSignedInfo dtbsInfo = (DetachedToBeSignedInfo) detachedDataObjectsInfo.elementAt(index);
			// detachedElements must follow the order of the detached infos and hold at least as
			// many entries, or elementAt throws.
			Element dtbs = (Element) detachedElements.elementAt(index); 
			
			if (dtbsInfo.getCommitmentTypeIndication() != null) {
				ctiVec.addElement(dtbsInfo.getCommitmentTypeIndication());
				referenceVec.addElement("#" + getIdAttribute(dtbs));
			}
		}
		
		// check the cti of inside to be signed infos
		Vector insideDataObjectsInfo = context.getInsideToBeSignedInfos();
		for (int index = 0, insideDataObjectsInfoSize = insideDataObjectsInfo.size(); index < insideDataObjectsInfoSize; index++) {
			InsideToBeSignedInfo insideInfo = (InsideToBeSignedInfo) insideDataObjectsInfo.elementAt(index);
			// dataObjectReferences is indexed in step with the inside infos and must be at least
			// as long.
			Element insideDataObject = (Element) dataObjectReferences.elementAt(index); 
			
			if (insideInfo.getCommitmentTypeIndication() != null) {
				ctiVec.addElement(insideInfo.getCommitmentTypeIndication());
				referenceVec.addElement("#" + getIdAttribute(insideDataObject));
			}
		}
		
		// check the cti of AnyElementsToBeSigned
		Vector elementsToBeSigned = context.getElementsToBeSigned();
		// The bound is elementReferences' size, so elementsToBeSigned must have at least that many
		// entries in the same order.
		for (int index = 0, refencesSize = this.elementReferences.size(); index < refencesSize; index++) {
			AnyElement anyElementsToBeSigned = (AnyElement) elementsToBeSigned.elementAt(index); 
			Element elementTbs = (Element) this.elementReferences.elementAt(index); 
			
			if (anyElementsToBeSigned.getCommitmentTypeIndication() != null) {
				ctiVec.addElement(anyElementsToBeSigned.getCommitmentTypeIndication());
				referenceVec.addElement("#" + getIdAttribute(elementTbs));
			}
		}
		
		
		// If no data object carries an indication, the vectors stay empty, and the number of
		// elements appended depends on what createElements returns for them.
		commitmentTypeIndicationElement = new CommitmentTypeIndicationType(ctiVec, referenceVec);
		commitmentTypeIndicationElement.setXAdESVersion(this.getXAdESVersion());
		
		Element ctiEls[] = commitmentTypeIndicationElement.createElements(document);
		for (int index = 0; index < ctiEls.length; index++) {
			signedDataObjectProperties.appendChild(ctiEls[index]);
			signedDataObjectProperties.appendChild(document.createTextNode("\n"));
		}		
	}
	
	
	/**
	 * Fails early, before any XML is changed, when a time stamp would be requested but no
	 * TimeStampHandler is configured.
	 */
	private void checkTimeStampRequirements(XMLSignatureContext sigCtx) throws BadApiUsageException {
		getSignatureContext();

		boolean timeStampAvailable = false;
		// For signing, any signature time stamp setting of 1 or more, or any data-object time
		// stamp flag, requires the handler. For verification, only a complementary time stamp
		// setting above 0 does.
		if (sigCtx.getIncludeSignatureTimeStamp() >= 1)
			timeStampAvailable = true;
		
		if (sigCtx instanceof XMLSignContext){
			XMLSignContext signCtx = (XMLSignContext) sigCtx;
			if (signCtx.getIncludeInDataObjectsTimeStamp())
				timeStampAvailable = true;
			if ((signCtx.getChildElement() != null) &&
				signCtx.getChildElement().getIncludeInDataObjectsTimeStamp())
				timeStampAvailable = true;

			if ((signCtx.getChildElementsByParent() != null) &&
				signCtx.getChildElementsByParent().getIncludeInDataObjectsTimeStamp())
				timeStampAvailable = true;
			
			Vector insideToBeSignedInfos = signCtx.getInsideToBeSignedInfos();
			for (int index = 0, nSize = insideToBeSignedInfos.size(); index < nSize; index++) {
				InsideToBeSignedInfo insideToBeSignedInfo = (InsideToBeSignedInfo) insideToBeSignedInfos.elementAt(index);
				if (insideToBeSignedInfo.getIncludeInDataObjectsTimeStamp()) {
					timeStampAvailable = true;
					break;
				}
			}
			
			Vector detachedToBeSignedInfos = signCtx.getDetachedToBeSignedInfos();
			for (int index = 0, nSize = detachedToBeSignedInfos.size(); index < nSize; index++) {
				DetachedToBeSignedInfo detachedToBeSignedInfo = (DetachedToBeSignedInfo) detachedToBeSignedInfos.elementAt(index);
				if (detachedToBeSignedInfo.getIncludeInDataObjectsTimeStamp()) {
					timeStampAvailable = true;
					break;
				}
			}
		} else {
			if (((XMLVerifyContext) sigCtx).getIncludeComplementaryTimeStamp() > 0) {
				timeStampAvailable = true;
			}
		}
		
		if (timeStampAvailable) { // time stamps are to be requested, so a TimeStampHandler is needed
			if (this.context.apiControl.timeStampHandler == null) {
				throw new BadApiUsageException("TimeStampHandler is not provided for requesting time stamps");
			}
			
		}
		
		// --- stop counter signature if it was timestamped
		if (sigCtx instanceof XMLVerifyContext) {
			XMLVerifyContext verifyContext = (XMLVerifyContext) sigCtx;
			Node parentNode = xasSignature.getElement().getParentNode();
			// Only applies when this signature sits directly inside a XAdES CounterSignature. The
			// CounterSignature's parent is searched for ArchiveTimeStamp children.
			if ((parentNode != null) &&
				("CounterSignature".equals(parentNode.getLocalName())) &&
				(getXAdESNamespace().equals(parentNode.getNamespaceURI()))) {
				Node unsignedSignaturePropertiesElement = parentNode.getParentNode();
				if (unsignedSignaturePropertiesElement != null) {
					int nRefsTimeStamp = XMLUtils.ChildCountOf(unsignedSignaturePropertiesElement,
															getXAdESNamespace(),
															"ArchiveTimeStamp");
					if (nRefsTimeStamp > 0) {
						boolean toBeAdded = false;
						
						// signature timestamp
						if (verifyContext.getIncludeSignatureTimeStamp() != 0)
							toBeAdded = true;
						
						// certicates and crls
						if ((verifyContext.getIncludeCompleteCertificateRefs() != 0) ||
							(verifyContext.getIncludeCertificateValues() != 0))
							toBeAdded = true;
						
						// ocsp
						if ((verifyContext.getIncludeCompleteRevocationRefs() != 0) ||
							(verifyContext.getIncludeRevocationValues() != 0))
							toBeAdded = true;

						// timestamp
						if (verifyContext.getIncludeComplementaryTimeStamp() != 0)
							toBeAdded = true;

						// Asking for any further property on an archive-stamped counter signature
						// is refused rather than changing data covered by the archive stamp.
						if (toBeAdded)
							throw new BadApiUsageException("CounterSignature stamped with ArchiveTimeStamp shouldn't be changed");
					}
				}
			}
		}
	}

	
	/**
	 * When signing, only a setting of 1 requests a SignatureTimeStamp, and nothing is verified.
	 * When verifying, existing stamps are merged into the report and grace-period status is
	 * assessed.
	 */
	private void processSignatureTimeStamps(XMLSignatureContext context) throws InvalidXMLSignatureException,
																				Base64DecodingException,
																				ApiXMLException,
																				TimeStampDecodeException,
																				TimeStampVerifyException,
																				BadApiUsageException,
																				IOException {
		String baseUri = this.getBaseURI();
		
		StringBuffer errorMessageBuf = new StringBuffer();
		
		if (context instanceof XMLSignContext) {
			if (context.getIncludeSignatureTimeStamp() == 1)
				requestSignatureTimeStamp();
			return;
		} 
		
		// check AddSignatureTimeStamp for verifying
		int timeStampCount = 0;
		boolean hasTimeStampElement = false;
		Element signatureTimeStamp = null;
		if (unsignedPropertiesElement != null)
			signatureTimeStamp = XMLUtils.GetChildElementOf(unsignedPropertiesElement,
															getXAdESNamespace(),
															"SignatureTimeStamp",
															0);
		if (signatureTimeStamp != null)
			hasTimeStampElement = true;
		
		// With an existing SignatureTimeStamp, a new one is requested only at setting 3 or above.
		// Without one, it is requested at 2 or above, and its stamped time replaces
		// validationTime. Completed signatures never get a new stamp.
		if (hasTimeStampElement) {
			if (context.getIncludeSignatureTimeStamp() >= 3)
				if (!completed)
					requestSignatureTimeStamp();
		} else {
			if (context.getIncludeSignatureTimeStamp() >= 2) {
				if (!completed) {
					Date stampedTime = requestSignatureTimeStamp();
					if (stampedTime != null)
						validationTime = stampedTime;
				}
			}
		}

		// - determine the number of signature timestamps.
		if (unsignedPropertiesElement != null)
			timeStampCount = XMLUtils.ChildCountOf(unsignedPropertiesElement, getXAdESNamespace(), "SignatureTimeStamp");
		// When unsignedPropertiesElement is null the count stays 0, so an empty array is handed to
		// the report.
		TimeStampResp[] signatureTimeStamps = new TimeStampResp[timeStampCount];

		// - merge timestamps into VerificationReport:
		for (int index = 0; index < timeStampCount; index++) {
			Element timeStampElement = XMLUtils.GetChildElementOf(unsignedPropertiesElement,
																getXAdESNamespace(),
																"SignatureTimeStamp",
																index);
			TimeStampType newTimeStamp = new TimeStampType(timeStampElement, baseUri);
			byte[] timeStampBytes = newTimeStamp.getTimeStampBytes();
			signatureTimeStamps[index] = TimeStampUtils.CreateTimeStampFrom(timeStampBytes);
			// requestRefsOnlyTimeStamp builds its SigAndRefsTimeStamp Include list from this list,
			// so stamps not collected here are not covered by it.
			timeStamps.add(newTimeStamp);
		} // ..for (int index = 0; index < timeStampCount; index++)

		certificateSource.setTimeStamps(signatureTimeStamps);

		// A completed signature stops after the merge and skips the missing-stamp and grace-period
		// checks.
		if (completed)
			return;

		this.gracePeriodMinutes = XMLSignatureFactory.DetermineGracePeriodInMinutes(getVerifyContext(),
																					certificateSource.isQualified(),
																					true);
		timeStampRequired = true;
		// Check type 6 of the signature policy waives the Missing SignatureTimeStamp error.
		if ((this.getVerifyContext().getSignaturePolicy() != null) &&
			(this.getVerifyContext().getSignaturePolicy().getSignatureTimeStampCheckType() == 6))
			timeStampRequired = false;
		
		if (timeStampRequired) {
			if (certificateSource.getSignatureTimeStamp() == null) {
				certificateSource.appendError("addSignatureTimeStamp",
																1,
																"Missing SignatureTimeStamp",
																log);
			}
		}
		
		
		Date stampedSigningTime = certificateSource.getStampedSigningTimeOrSigningTime();
		
		Date endOfGracePeriod = XMLSignatureFactory.DetermineEndOfGracePeriod(this.gracePeriodMinutes,
				stampedSigningTime,
				validationTime);
		certificateSource.setValidationTime(endOfGracePeriod);

		afterGracePeriod = true;
		// validationTime must be non-null here. Only a time strictly before the end counts as
		// inside the grace period. For example, with the end at 10:30, a validation time of 10:00
		// is inside it and 10:30 is after it.
		if (validationTime.before(certificateSource.getEndOfGracePeriod()))
			afterGracePeriod = false;

		errorMessageBuf.setLength(0);
		errorMessageBuf.append("GracePeriodInMinutes=");
		errorMessageBuf.append(gracePeriodMinutes);
		errorMessageBuf.append(", AfterGracePeriod=");
		errorMessageBuf.append(afterGracePeriod);
		certificateSource.logMessage("addSignatureTimeStamp", 2, errorMessageBuf, log);

		// in some case the final assessment should be delayed till after the grace period.
		if (!afterGracePeriod) {
			errorMessageBuf.setLength(0);
			errorMessageBuf.append("Grace period hasn't been ended. Verification should be performed again after ");
			errorMessageBuf.append(certificateSource.getEndOfGracePeriod());
			errorMessageBuf.append(".");
			certificateSource.appendIncompleteVerification("addSignatureTimeStamp",
															3,
															errorMessageBuf,
															log);
		}
		
		if (signatureTimeStamps.length > 0) {
			errorMessageBuf.setLength(0);
			errorMessageBuf.append("Found ");
			errorMessageBuf.append(signatureTimeStamps.length);
			errorMessageBuf.append(" SignatureTimeStamp(s).");
			certificateSource.logMessage("addSignatureTimeStamp", 4, errorMessageBuf, log);
		}
	}
	
	
	/**
	 * Requests a SignatureTimeStamp over ds:SignatureValue and returns its stamped time, or null
	 * if the returned token cannot be parsed.
	 */
	private Date requestSignatureTimeStamp() throws Base64DecodingException,
															ApiXMLException,
															BadApiUsageException,
															IOException,
															TimeStampRequestException,
															TimeStampDecodeException,
															TimeStampVerifyException {
		Date stampedTime = null;

		TimeStampHandler timeStampHandler = this.context.apiControl.timeStampHandler;
		Document document = this.getOwnerDocument();
		
		// ..to generate nodeset of ds:SignatureValue
		String signatureValueId = getIdAttribute(XMLUtils.GetChildElementOf(xasSignature.getElement(),
																			"http://www.w3.org/2000/09/xmldsig#",
																			"SignatureValue",
																			0));
		IncludeType XAdES_includeElement = new IncludeType("#" + signatureValueId);
		XAdES_includeElement.setXAdESVersion(this.getXAdESVersion());

		// XAdES timestamp node creation
		TimeStampType timeStamp = new TimeStampType(XAdES_includeElement, new byte[0]);
		timeStamp.setXAdESVersion(this.getXAdESVersion());
		timeStamp.applySettingsFromSignatureContext(this.getSignatureContext());
		timeStamp.setBaseLocalName("SignatureTimeStamp");

		Element timeStampElement = timeStamp.createElement(document);
		this.appendTimeStampElement(timeStampElement, "SignatureTimeStamp");
		timeStamp.setIdOfEncapsulatedTimeStamp(this.generateId("EncapsulatedTimeStamp"));
		
		// --- register timestamp xml element
		Element insertBeforeElement = XMLUtils.BeforeElementForSignatureTimeStamp(xasSignature.getElement());
		Element unsignedSigProperties = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.getElement());
		// The element is inserted before the message imprint is computed, because the imprint is
		// computed from the element as placed in the document. If the request or verification then
		// throws, the inserted element stays without token bytes.
		XMLUtils.AppendChildTo(unsignedSigProperties, timeStampElement, insertBeforeElement);
		
		// build new MessageImprint
		TimeStampType timeStampData = new TimeStampType(timeStampElement, xasSignature.getBaseURI());
		MessageImprint toBeRequested = timeStampData.getMessageImprintOfToBeTimeStamped(getSignatureContext().getDigestAlgForTimeStamps(),
																						timeStampHandler,
																						dataObjectReferences2);
		
		// request timeStamp to TSA
		byte[] timeStampBytes = timeStampHandler.requestTimeStamp(toBeRequested);
		this.context.apiControl.timeStampChecker.verifyTimeStamp(toBeRequested, timeStampBytes);

		// A parse failure here only loses the stamped time. The token bytes are still stored.
		try {
			TimeStampResp tsResp = TimeStampUtils.CreateTimeStampFrom(timeStampBytes);
			stampedTime = TimeStampUtils.GetStampedTime(tsResp);
		} catch (Exception e) {
			stampedTime = null;
		}
		
		timeStamp.setTimeStampBytes(timeStampBytes);
		
		// In mode 1, one added stamp marks the verification report completed.
		if (mode == 1)
			certificateSource.setCompleted(true);
		
		return stampedTime;
	}
	
	
	// adds a RefsOnlyTimeStamp or a SigAndRefsTimeStamp at verification
	private void requestRefsOnlyTimeStamp() throws Base64DecodingException,
															ApiXMLException,
															BadApiUsageException,
															IOException,
															TimeStampRequestException,
															TimeStampDecodeException,
															TimeStampVerifyException {
		XMLVerifyContext verifyCtx = getVerifyContext(); 

		TimeStampHandler timeStampHandler = this.context.apiControl.timeStampHandler;
		Document document = this.getOwnerDocument();
		StringBuffer errorMessageBuf = new StringBuffer();
		// A completed signature is never stamped again.
		if (completed)
			return;
		if (verifyCtx.getIncludeComplementaryTimeStamp() == 0)
			return;
		if (verifyCtx.getIncludeComplementaryTimeStamp() == 3)
			return;
		
		// check if OCSP values
		ArrayList ocspResponses = certificateSource.getOCSPResponses();
		ArrayList aaOcspResponses = certificateSource.getAAOCSPResponses();
		int ocspTotal = ocspResponses.size() + aaOcspResponses.size(); 
		boolean hasOCSPValues = (ocspTotal > 0) ? true : false;

		// SigAndRefsTimeStamp
		if (!hasOCSPValues) { // OCSP value doesn't exist
			if ((verifyCtx.getIncludeComplementaryTimeStamp() == 1)) {
				// allow if AcceptRequestSigAndRefsTimeStampInAbsenceOfOCSPResponses
				Object object = verifyCtx.getStandardAuxData("AcceptRequestSigAndRefsTimeStampInAbsenceOfOCSPResponses");
				boolean authenticate = Boolean.TRUE.equals(object) ? true : false;
				if (!authenticate)
					verifyCtx.setIncludeComplementaryTimeStamp(2);
			}
		} else { // if (!hasOCSPValues)
			if (verifyCtx.getIncludeComplementaryTimeStamp() == 2) {
				// allow if AcceptRequestRefsOnlyTimeStampIfOCSPResponsePresent
				Object object = verifyCtx.getStandardAuxData("AcceptRequestRefsOnlyTimeStampIfOCSPResponsePresent");
				boolean authenticate = Boolean.TRUE.equals(object) ? true : false;
				if (!authenticate)
					verifyCtx.setIncludeComplementaryTimeStamp(1);
			}
		} // if (!hasOCSPValues) ~ else
		
		
		Vector includeElements = new Vector();
		
		// Only a SigAndRefsTimeStamp covers SignatureValue and the SignatureTimeStamps collected
		// in timeStamps. Both kinds cover the reference elements below.
		if (verifyCtx.getIncludeComplementaryTimeStamp() == 1){
			// SignatureValue IncludeType
			Element signatureValueElement = XMLUtils.SelectSignatureValueFromSignature(xasSignature.getElement());
			IncludeType XAdES_sigValInclude = new IncludeType("#" + XMLUtils.GetIdOf(signatureValueElement));
			XAdES_sigValInclude.setXAdESVersion(this.getXAdESVersion());
			includeElements.addElement(XAdES_sigValInclude);

			// SignatureTimeStamps IncludeType
			for (int index = 0, timeSampSize = timeStamps.size(); index < timeSampSize; index++){
				TimeStampType timeStamp = (TimeStampType) timeStamps.get(index);
				if (timeStamp.getBaseLocalName().equals("SignatureTimeStamp")) {
					Element timeStampElement = timeStamp.getElement();
					IncludeType XAdES_sigTSInclude = new IncludeType("#" + XMLUtils.GetIdOf(timeStampElement));
					XAdES_sigTSInclude.setXAdESVersion(this.getXAdESVersion());
					includeElements.addElement(XAdES_sigTSInclude);
				}
			}// for (int index = 0, timeSampSize = timeStamps.size(); index < timeSampSize; index++)
			
		}
		
		// CompleteCertificateRefs IncludeType
		try{
			Element completeCertificateRefsElement = XMLUtils.SelectCompleteCertificateRefsFromSignature(xasSignature.getElement());
			IncludeType XAdES_certRefsInclude = new IncludeType("#" + XMLUtils.GetIdOf(completeCertificateRefsElement));
			XAdES_certRefsInclude.setXAdESVersion(this.getXAdESVersion());
			includeElements.addElement(XAdES_certRefsInclude);
		}catch(NullPointerException npe){ // CompleteCertificateRefs may not exist
		}

		
		// CompleteRevocationRefs IncludeType
		try {
			Element completeRevocationRefsElement = XMLUtils.SelectCompleteRevocationRefsFromSignature(xasSignature.getElement());
			IncludeType XAdES_revRefsInclude = new IncludeType("#" + XMLUtils.GetIdOf(completeRevocationRefsElement));
			XAdES_revRefsInclude.setXAdESVersion(this.getXAdESVersion());
			includeElements.addElement(XAdES_revRefsInclude);
		} catch (NullPointerException npe) { // CompleteRevocationRefs may not exist
		}

		
		// AttributeCertificateRefs IncludeType
		try {
			Element attrCertificateRefsElement = XMLUtils.SelectAttributeCertificateRefsFromSignature(xasSignature.getElement());
			IncludeType XAdES_attrCertRefsInclude = new IncludeType("#" + XMLUtils.GetIdOf(attrCertificateRefsElement));
			XAdES_attrCertRefsInclude.setXAdESVersion(this.getXAdESVersion());
			includeElements.addElement(XAdES_attrCertRefsInclude);
		} catch (NullPointerException npe) { // AttributeCertificateRefs may not exist
		}

		
		// AttributeRevocationRefs IncludeType
		try {
			Element attrRevocationRefsElement = XMLUtils.SelectAttributeRevocationRefsFromSignature(xasSignature.getElement());
			IncludeType XAdES_attrRevRefsInclude = new IncludeType("#" + XMLUtils.GetIdOf(attrRevocationRefsElement));
			XAdES_attrRevRefsInclude.setXAdESVersion(this.getXAdESVersion());
			includeElements.addElement(XAdES_attrRevRefsInclude);
		} catch (NullPointerException npe) { // AttributeRevocationRefs may not exist
		}

		
		// XAdES timestamp node creation
		Element unsignedPropertiesElement = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.getElement());
		Element insertBeforeElement = XMLUtils.BeforeElementForRefsOnlyTimeStamp(xasSignature.getElement());
		
		TimeStampType timeStamp = new TimeStampType(includeElements, new byte[0]);
		timeStamp.setXAdESVersion(this.getXAdESVersion());
		timeStamp.applySettingsFromSignatureContext(this.getSignatureContext());
		timeStamp.setBaseLocalName("RefsOnlyTimeStamp");
		
		// The kind also fixes where the element is inserted, so the name and the insert position
		// must change together.
		if (verifyCtx.getIncludeComplementaryTimeStamp() == 1) {
			timeStamp.setBaseLocalName("SigAndRefsTimeStamp");
			insertBeforeElement = XMLUtils.BeforeElementForSigAndRefsTimeStamp(xasSignature.getElement());
		}
		
		Element timeStampElement = timeStamp.createElement(document);
		this.appendTimeStampElement(timeStampElement, timeStamp.getBaseLocalName());
		timeStamp.setIdOfEncapsulatedTimeStamp(this.generateId("EncapsulatedTimeStamp"));

		XMLUtils.AppendChildTo(unsignedPropertiesElement, timeStampElement, insertBeforeElement);
		
		// build new MessageImprint
		TimeStampType refsOnlyTSData = new TimeStampType(timeStampElement, xasSignature.getBaseURI());
		MessageImprint toBeRequested = refsOnlyTSData.getMessageImprintOfToBeTimeStamped(getSignatureContext().getDigestAlgForTimeStamps(),
																				timeStampHandler,
																				dataObjectReferences2);
		
		// request timeStamp to TSA
		errorMessageBuf.setLength(0);
		errorMessageBuf.append("Requesting time stamp for ");
		errorMessageBuf.append(refsOnlyTSData.getElement().getLocalName());
		errorMessageBuf.append(" with Id ");
		errorMessageBuf.append(XMLUtils.GetIdOf(refsOnlyTSData.getElement()));
		errorMessageBuf.append(" for ");
		errorMessageBuf.append(toBeRequested.toString());
		
		
		byte[] timeStampBytes = timeStampHandler.requestTimeStamp(toBeRequested);
		this.context.apiControl.timeStampChecker.verifyTimeStamp(toBeRequested, timeStampBytes);

		errorMessageBuf.append(", successfully verified, OK.");
		errorMessageBuf.append(" ");
		errorMessageBuf.append(describeMessageImprint(timeStampBytes));
		certificateSource.logMessage("addRefsTimeStamps_AtVerify", 1, errorMessageBuf, log);

		timeStamp.setTimeStampBytes(timeStampBytes);

		// Any successfully stamped RefsOnlyTimeStamp or SigAndRefsTimeStamp marks the report
		// completed, whatever the mode.
		certificateSource.setCompleted(true);
	}
	

}
