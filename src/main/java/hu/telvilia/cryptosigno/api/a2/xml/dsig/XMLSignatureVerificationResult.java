package hu.telvilia.cryptosigno.api.a2.xml.dsig;

import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;
import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xml.objects.CommitmentTypeIndication;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignaturePolicyIdentifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignatureProductionPlace;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerCertifiedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerClaimedRoles;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import telvilia.tsa.asn.tsp.TimeStampResp;

/**  Xml signature verification result.<p>
 *
 * Fields and methods are defined to make it able to store
 * the results of XML dsig, xades,
 * timestamp and signature policy verification.
 */
public abstract class XMLSignatureVerificationResult {

	/** Result literal for an invalid signature.
	 */
	public static final String INVALID = "INVALID";

	/** Result literal for a signature whose verification is incomplete.
	 */
	public static final String INCOMPLETE = "INCOMPLETE";


	/** Result literal for a valid signature.
	 */
	public static final String VALID = "VALID";

	protected String xmlText;

	/**
	 * getSignerOrSigningCertificate() prefers this field and falls back to signingCertificate.
	 */
	protected X509Certificate signerCertificate;

	protected X509Certificate signingCertificate;

	protected ArrayList certificates;

	protected ArrayList aaCertificates;

	protected ArrayList crls;

	protected ArrayList aaCrls;

	protected ArrayList ocspResponses;

	protected ArrayList aaOcspResponses;

	protected ArrayList certRefList;

	protected ArrayList aaCertRefList;

	protected ArrayList crlRefList;

	protected ArrayList aaCrlRefList;

	protected ArrayList ocspRefList;

	protected ArrayList aaOcspRefList;

	/**
	 * Stays null until a subclass sets it. The getter returns it as is.
	 */
	protected CertPathBuilderAndValidatorResult certPathBuilderAndValidatorResult = null;

	protected boolean qualified;

	protected String signedText;

	protected String idAndTarget;



	/** Signing time property of the signature.
	 * @see #getSignatureTimeStamp()
	 */
	protected Date signingTime;

	protected SignatureProductionPlace signatureProductionPlace;

	protected SignerClaimedRoles signerClaimedRoles;

	protected SignerCertifiedRoles signerCertifiedRoles;

	protected SignaturePolicyIdentifier signaturePolicyIdentifier;

	protected Vector detachedToBeSignedInfos;

	protected Vector insideToBeSignedInfos;

	protected CommitmentTypeIndication commitmentTypeIndication;

	/**
	 * Every result starts as INVALID and stays so unless a subclass changes it.
	 */
	protected String result = INVALID;

	/**
	 * Initialised here so getExceptions() never meets a null vector.
	 */
	protected Vector exceptions = new Vector();

	protected boolean changedDuringVerification;

	protected int exploredFormatType = 1;

	/** Information string returned by {@link #getNotMMMInfo()}.
	 */
	protected StringBuffer notMMMInfo = new StringBuffer();

	protected int type;

	/**
	 * Any of these arrays may be null. The getters below turn null into an empty array.
	 */
	protected TimeStampResp[] signatureTimeStamps;

	protected TimeStampResp[] allDataObjectsTimeStamps;

	protected TimeStampResp[] individualDataObjectsTimeStamps;

	protected TimeStampResp[] sigAndRefsTimeStamps;

	protected TimeStampResp[] refsOnlyTimeStamps;

	protected TimeStampResp[] archiveTimeStamps;

	protected Date endOfGracePeriod;

	/** Information string with reasons for an INCOMPLETE result.
	 */
	protected StringBuffer incompleteInfo = new StringBuffer();

	/** Information string with reasons for an INVALID result.
	 */
	protected StringBuffer invalidInfo = new StringBuffer();

	protected String signatureValueId;

	/** Information string, summary of the verification information.
 	 */
	protected StringBuffer fullInfo = new StringBuffer();

	/**
	 * Unlike the time stamp maps, these reference maps are returned as is by their getters and may
	 * be null.
	 */
	protected SortedMap validReferences;

	protected SortedMap invalidReferences;

	protected SortedMap allReferencesStringMap;

	protected SortedMap allReferencesObjectMap;

	protected SortedMap validTimeStampsMap;

	protected SortedMap invalidTimeStampsMap;

	protected String signatureMethod;

	/** Returns the XML signature text.
	 * @return The XML signature
	 * @see #saveXMLTo(OutputStream outputstream)
	 */
	public String getXMLText() {
		return this.xmlText;
	}

	/** Returns the signer certificate.
	 * @return The signer certificate.
	 */
	public X509Certificate getSignerCertificate() {
		return this.signerCertificate;
	}

	/** Returns the signing certificate, which is used for creation of the signature.
	 * @return The signing certificate.
	 */
	public X509Certificate getSigningCertificate() {
		return this.signingCertificate;
	}


	/** Returns the signer certificate if there is one, otherwise the signing certificate.
	 * @return The signer or signing certificate.
	 */
	public X509Certificate getSignerOrSigningCertificate() {
		// If both certificates are null, this returns null.
		if (this.signerCertificate != null) {
			return this.signerCertificate;
		}
		else {
			return this.signingCertificate;
		}
	}


	/** Returns the list of other (non-signer) certificates.
	 * @return The list of certificates.
	 */
	public ArrayList getCertificates() {
		return this.certificates;
	}

	/** Returns the list of other (non-signer) AA certificates.
	 * @return The list of AA certificates.
	 */
	public ArrayList getAACertificates() {
		return this.aaCertificates;
	}

	/** Returns the list of CRLs.
	 * @return The list of CRLs.
	 */
	public ArrayList getCRLs() {
		return this.crls;
	}

	/** Returns the list of AA CRLs.
	 * @return The list of AA CRLs.
	 */
	public ArrayList getAACRLs() {
		return this.aaCrls;
	}

	/** Returns the list of OCSP responses.
	 * @return The list of OCSP responses.
	 */
	public ArrayList getOCSPResponses() {
		return this.ocspResponses;
	}

	/** Returns the list of AA OCSP responses.
	 * @return The list of AA OCSP responses.
	 */
	public ArrayList getAAOCSPResponses() {
		return this.aaOcspResponses;
	}


	/** Returns the certificate reference list.
	 * @return The certificate reference list.
	 */
	public ArrayList getCertRefList() {
		return this.certRefList;
	}

	/** Returns the AA certificate reference list.
	 * @return The AA certificate reference list.
	 */
	public ArrayList getAACertRefList() {
		return this.aaCertRefList;
	}

	/** Returns the crl reference list.
	 * @return The crl reference list.
	 */
	public ArrayList getCRLRefList() {
		return this.crlRefList;
	}

	/** Returns the AA crl reference list.
	 * @return The AA crl reference list.
	 */
	public ArrayList getAACRLRefList() {
		return this.aaCrlRefList;
	}

	/** Returns the ocsp reference list.
	 * @return The ocsp reference list.
	 */
	public ArrayList getOCSPRefList() {
		return this.ocspRefList;
	}


	/** Returns the AA ocsp reference list.
	 * @return The AA ocsp reference list.
	 */
	public ArrayList getAAOCSPRefList() {
		return this.aaOcspRefList;
	}


	/** Returns the the CertPathBuilderAndValidatorResult for this verification.
	 * or null if it was not set.
	 * @return The CertPathBuilderAndValidatorResult.
	 */
	public CertPathBuilderAndValidatorResult getCertPathBuilderAndValidatorResult() {
		return this.certPathBuilderAndValidatorResult;
	}


	/** Returns the qualified status belonging to this verification result.
	 * @return The qualified status.
	 */
	public boolean isQualified() {
		return this.qualified;
	}


	/** Returns the Id and Target text of this signature.
	 * @return The Id and Target text.
	 */
	public String getIdAndTarget() {
		return this.idAndTarget;
	}


	/** Returns the signed text of this signature.
	 * @return The signed data.
	 */
	public String getSignedText() {
		return this.signedText;
	}


	/** Returns the signing time property of the signature.
	 * @return The signing time.
	 */
	public Date getSigningTime() {
		return this.signingTime;
	}


	/** Returns the SignatureProductionPlace information of the signature.
	 * @return The signaturte production place information.
	 */
	public SignatureProductionPlace getSignatureProductionPlace() {
		return this.signatureProductionPlace;
	}

	/** Returns the SignerClaimedRoles information of the signature.
	 * @return The SignerClaimedRoles information.
	 */
	public SignerClaimedRoles getSignerClaimedRoles() {
		return this.signerClaimedRoles;
	}

	/** Returns the SignerCertifiedRoles information of the signature.
	 * @return The SignerCertifiedRoles information.
	 */
	public SignerCertifiedRoles getSignerCertifiedRoles() {
		return this.signerCertifiedRoles;
	}

	/** Returns the SignaturePolicyIdentifier information of the signature.
	 * @return The SignaturePolicyIdentifier information.
	 */
	public SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
		return this.signaturePolicyIdentifier;
	}

	/** Returns the detached to-be-signed infos of the signature,
	 * or an empty vector if there is no such.
	 * @return The detached to-be-signed infos.
	 */
	public Vector getDetachedToBeSignedInfos() {
		// A null field yields a new empty Vector on each call, so adding to it does not change
		// this result. A non-null field is returned directly, so changes to it do.
		if (this.detachedToBeSignedInfos == null) {
			return new Vector();
		}
		return this.detachedToBeSignedInfos;
	}

/** Returns the inside to-be-signed infos of the signature,
 * or an empty vector if there is no such.
 * @return The inside to-be-signed infos.
 */
public Vector getInsideToBeSignedInfos() {
	if (this.insideToBeSignedInfos == null) {
		return new Vector();
	}
	return this.insideToBeSignedInfos;
}

	/** Returns the result of this verification.
	 * @return The result.
	 */
	public String getResult() {
		return this.result;
	}

	/** Returns the exceptions occured during this verification.
	 * @return The exceptions occured.
	 */
	public Exception[] getExceptions() {
		// The vector is copied into a new array, so changing the array does not touch the stored
		// exceptions.
		int size = this.exceptions.size();
		Exception[] exceptionsArray = new Exception[size];
		for (int i = 0; i < size; i++) {
			exceptionsArray[i] = (Exception) this.exceptions.elementAt(i);
		}
		return exceptionsArray;
	}


	/**
	 * Returns whether the signature changed during verification.
	 *
	 * @return <code>true</code> if the signature changed during
	 * verification; <code>false</code> otherwise
	 */
	public boolean isChangedDuringVerification() {
		return this.changedDuringVerification;
	}


	/** Returns the format type which this verification explored.
	 * @return The type.
	 */
	public int getExploredFormatType() {
		return this.exploredFormatType;
	}


	/** Returns the notMMM information string.
	 * @return The notMMM information string.
	 */
	public String getNotMMMInfo() {
		return this.notMMMInfo.toString();
	}


	/** Returns the information string with reasons for an INVALID result.
	 * @return The information string for such problems.
	 */
	public String getInvalidInfo() {
		return this.invalidInfo.toString();
	}


	/** Returns the information string with reasons for an INCOMPLETE result.
	 * @return The information string for such problems.
	 */
	public String getIncompleteInfo() {
		return this.incompleteInfo.toString();
	}


	/** Returns the full information string of this verification.
	 * @return The information string.
	 */
	public String getFullInfo() {
		return this.fullInfo.toString();
	}


	/** Returns the type of this verification result.
	 * @return The type.
	 */
	public int getType() {
		return type;
	}


	/** Write the XML signature to the given output stream.
	 * @param outputstream The stream to write to.
	 * @exception   IOException If there is an error writing the XML signature to the stream.
	 * @see #getXMLText()
	 */
	public void saveXMLTo(OutputStream outputstream) throws java.io.IOException {
		// The text is encoded as UTF-8 whatever the platform default is. A null XML text causes a
		// NullPointerException here.
		ByteArrayInputStream bias =new ByteArrayInputStream(this.getXMLText().getBytes("UTF-8"));
		BufferedOutputStream bos = new BufferedOutputStream(outputstream);
		// 1 << 16 = 65536 bytes per read.
		final int bufferSize = 1<<16; // 64 KB
		byte[] bbuf = new byte[bufferSize];
		int n = 0;
		while ((n = bias.read(bbuf)) != -1) {
			bos.write(bbuf, 0, n);
		}
		// Closing the BufferedOutputStream also closes the caller's stream, so it cannot be
		// written to after this call.
		bos.close();
	}


	/** Returns the signature time stamp with the earliest stamped time
	 * within the signatureTimeStamps array, or null if there is none.
	 * @return Signature timstamp TimeStampResp instance.
	 * @exception  TimeStampDecodeException if there is a problem with decoding the Signature timestamp.
	 * @see #getSignatureTimeStamps()
	 */
	public TimeStampResp getSignatureTimeStamp() throws TimeStampDecodeException{
		// Keeps the earliest stamped time. Ties keep the earlier array entry. For stamped times
		// 10:05, 10:01 and 10:03, the 10:01 response is returned. A decode failure on any compared
		// entry propagates.
		TimeStampResp signatureTimeStamp = null;
		TimeStampResp[] signatureTimeStamps = getSignatureTimeStamps();
		for (int k = 0; k < signatureTimeStamps.length; k++) {
			if (signatureTimeStamp == null) {
				signatureTimeStamp = signatureTimeStamps[k];
			}
			else {
				if (TimeStampUtils.GetStampedTime(signatureTimeStamps[k]).before(TimeStampUtils.GetStampedTime(signatureTimeStamp))) {
					signatureTimeStamp = signatureTimeStamps[k];
				}
			}
		}
		return signatureTimeStamp;
	}


	/** Returns the stamped time of {@link #getSignatureTimeStamp()} if there is one
	 * or null if it is not.
	 * @return   Date the signature was created.
	 *  @exception   TimeStampDecodeException if there is a decoding problem
	 */
	public Date getStampedSigningTime() throws TimeStampDecodeException {
		Date stampedSigningTime = null;
		// getSignatureTimeStamp() runs twice here, decoding the stamps again on the second call.
		if (getSignatureTimeStamp() != null) {
			stampedSigningTime = TimeStampUtils.GetStampedTime(getSignatureTimeStamp());
		}
		return stampedSigningTime;
	}


	/** Returns the stamped signing time if it can be obtained,
	 * or (if not) the signing time property, or null otherwise.
	 * @return   the stamped signing time or the signing time, or null.
	 */
	public Date getStampedSigningTimeOrSigningTime() {
		Date stampedSignatureTimeOrSigningTime = null;
		// A decode failure is not reported. It is treated like a missing time stamp, and the
		// method can still return null when signingTime is also null.
		try {
			stampedSignatureTimeOrSigningTime = getStampedSigningTime();
		} catch (TimeStampDecodeException ex) {
			// fall back to the signing time below
		}
		if (stampedSignatureTimeOrSigningTime == null) {
			stampedSignatureTimeOrSigningTime = getSigningTime();
		}
		return stampedSignatureTimeOrSigningTime;
	}


	/** Returns the end of grace period.
	 * @return the end of grace period.
	 */
	public Date getEndOfGracePeriod(){
		return endOfGracePeriod;
	}


	/** Returns the array of SignatureTimeStamp TimeStampResp instances,
	 * or an empty array if there is none.
	 * @return Array of signature time stamp TimeStampResp instances.
	 */
	public TimeStampResp[] getSignatureTimeStamps() {
		// Null means no time stamps. A new empty array is returned so callers can loop without
		// null checks.
		if (this.signatureTimeStamps == null) {
			return new TimeStampResp[0];
		}
		return this.signatureTimeStamps;
	}


	/** Returns the array of AllDataObjectsTimeStamp TimeStampResp instances,
	 * or an empty array if there is none.
	 * @return Array of all data objects time stamp TimeStampResp instances.
	 */
	public TimeStampResp[] getAllDataObjectsTimeStamps() {
		if (this.allDataObjectsTimeStamps == null) {
			return new TimeStampResp[0];
		}
		return this.allDataObjectsTimeStamps;
	}


	/** Returns the array of IndividualDataObjectsTimeStamp TimeStampResp instances,
	 * or an empty array if there is none.
	 * @return Array of individual data objects time stamp TimeStampResp instances.
	 */
	public TimeStampResp[] getIndividualDataObjectsTimeStamps() {
		if (this.individualDataObjectsTimeStamps == null) {
			return new TimeStampResp[0];
		}
		return this.individualDataObjectsTimeStamps;
	}


	/** Returns the array of SigAndRefs TimeStamp TimeStampResp instances,
	 * or an empty array if there is none.
	 * @return Array of SigAndRefs time stamp TimeStampResp instances.
	 */
	public TimeStampResp[] getSigAndRefsTimeStamps() {
		if (this.sigAndRefsTimeStamps == null) {
			return new TimeStampResp[0];
		}
		return this.sigAndRefsTimeStamps;
	}


	/** Returns the array of RefsOnly TimeStamp TimeStampResp instances,
	 * or an empty array if there is none.
	 * @return Array of Refs only time stamp TimeStampResp instances.
	 */
	public TimeStampResp[] getRefsOnlyTimeStamps() {
		if (this.refsOnlyTimeStamps == null) {
			return new TimeStampResp[0];
		}
		return this.refsOnlyTimeStamps;
	}

	/** Returns the array of ArchiveTimeStamp TimeStampResp instances,
	 * or an empty array if there is none.
	 * @return Array of Archive time stamp TimeStampResp instances.
	 */
	public TimeStampResp[] getArchiveTimeStamps() {
		if (this.archiveTimeStamps == null) {
			return new TimeStampResp[0];
		}
		return this.archiveTimeStamps;
	}

	/** Creates a new List containing the complementary timestamps
	 * in this order:
	 * <ol type="1">
	 * <li>SigAndRefsTimeStamps,</li>
	 * <li>RefsOnlyTimeStamps,</li>
	 * <li>ArchiveTimeStamps</li>
	 * </ol>
	 * @return A new List with elements of type TimeStampResp
	 * @see #getComplementaryTimeStamps()
	 */

	public List getComplementaryTimeStampsInList(){
		// The order is fixed: all SigAndRefs, then RefsOnly, then Archive stamps. With 1, 0 and 2
		// of each, the list holds 3 entries, the SigAndRefs one first. The list is new, but its
		// elements are the stored responses.
		ArrayList  complementaryTimeStamps = new ArrayList();
		TimeStampResp timeStamp = null;
		TimeStampResp[] sigAndRefsTimeStamps = this.getSigAndRefsTimeStamps();
		for (TimeStampResp timeStamp1 : sigAndRefsTimeStamps) {
			complementaryTimeStamps.add(timeStamp1);
		}
		TimeStampResp[] refsOnlyTimeStamps = this.getRefsOnlyTimeStamps();
		for (TimeStampResp timeStamp1 : refsOnlyTimeStamps) {
			complementaryTimeStamps.add(timeStamp1);
		}
		TimeStampResp[] archiveTimeStamps =  this.getArchiveTimeStamps();
		for (TimeStampResp timeStamp1 : archiveTimeStamps) {
			complementaryTimeStamps.add(timeStamp1);
		}
		return complementaryTimeStamps ;
	}


	/** Creates an array containing the complementary timestamps
	 * in the order of {@link #getComplementaryTimeStampsInList()}.
	 * @return An array of TimeStampResp instances
	 * @see #getComplementaryTimeStampsInList()
	 */
	public TimeStampResp[] getComplementaryTimeStamps() {
		List complementaryTimeStampsInList = this.getComplementaryTimeStampsInList();
		// The array is sized to the list, so toArray fills it directly and keeps the list's order.
		return (TimeStampResp[]) complementaryTimeStampsInList.toArray(new TimeStampResp[complementaryTimeStampsInList.size()]);
	}


	/** Returns the SignatureValue Id for the signature belonging to this verification result.
	 * @return The signature value Id.
	 */
	public String getSignatureValueId() {
		return this.signatureValueId;
	}


	/** Returns the commitment type indication
	 * for the signature belonging to this verification result.
	 * @return The CommitmentTypeIndication instance.
	 */
	public CommitmentTypeIndication getCommitmentTypeIndication() {
		return this.commitmentTypeIndication;
	}


	/** Returns the valid references of this signature, sorted by Id-s.
	 * @return SortedMap of  refernces  with key-s that are Id-s.
	 */
	public SortedMap getValidReferences() {
		return this.validReferences;
	}


	/** Returns the invalid references of this signature, sorted by Id-s.
	 * @return SortedMap of  refernces  with key-s that are Id-s.
	 */
	public SortedMap getInvalidReferences() {
		return this.invalidReferences;
	}


	/** Returns all references of this signature as Strings, sorted by Id-s.
	 *
	 * @return SortedMap of  refernces  with key-s that are Id-s.
	 */
	public SortedMap getAllReferencesStringMap() {
		return this.allReferencesStringMap;
	}


	/** Returns all references of this signature as objects, sorted by Id-s.
	 * @return SortedMap of  refernces  with key-s that are Id-s.
	 */
	public SortedMap getAllReferencesObjectMap() {
		return this.allReferencesObjectMap;
	}


	/** Returns the map of valid time stamps, or an empty map if there is none.
	 * @return SortedMap of valid time stamps
	 */
	public SortedMap getValidTimeStampsMap(){
		// A null map yields a new empty TreeMap on each call, so entries added to it are not kept.
		if (validTimeStampsMap == null) {
			return new TreeMap();
		}
		return validTimeStampsMap;
	}


	/** Returns the map of invalid time stamps, or an empty map if there is none.
	 * @return SortedMap of invalid time stamps
	 */
	public SortedMap getInvalidTimeStampsMap(){
		if (invalidTimeStampsMap == null) {
			return new TreeMap();
		}
		return invalidTimeStampsMap;
	}


	/** Returns the SignatureMethod Algorithm URI of this signature.
	 * @return signatureMethodAlgorithm URI value
	 */
	public String getSignatureMethod(){
		return this.signatureMethod;
	}

}
