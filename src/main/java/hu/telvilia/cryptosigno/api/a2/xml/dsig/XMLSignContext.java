package hu.telvilia.cryptosigno.api.a2.xml.dsig;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.A2ApiInit;
import hu.telvilia.cryptosigno.api.a2.policy.SignaturePolicy;
import hu.telvilia.cryptosigno.api.a2.xml.XMLConstants;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;
import hu.telvilia.cryptosigno.api.a2.xml.objects.AnyElement;
import hu.telvilia.cryptosigno.api.a2.xml.objects.CommitmentTypeIndication;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignaturePolicyIdentifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignatureProductionPlace;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerCertifiedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerClaimedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.objects.WithCommitmentTypeIndication;
import hu.telvilia.cryptosigno.api.a2.xml.objects.WithDataObjectsTimeStamp;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Context parameters for the signature generation process.
 * Describes the xml signature content.
 * <p>
 * Most setters of signature parameters throw an UnsupportedOperationException
 * if the instance was created from a SignaturePolicy object.
 * </p>
 */
public class XMLSignContext implements XMLSignatureContext, WithCommitmentTypeIndication, WithDataObjectsTimeStamp {
	private static Object lock;
	static {
		// This runs once, when the class is loaded, before any constructor of this class.
		A2ApiInit.Init();
		lock = new Object();
	}
	/**
	 * These three field initialisers are the defaults for every constructor. this() does not
	 * assign them again.
	 */
	private String canonicalizationMethod="http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	private String signatureMethod="http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	private String digestMethod="http://www.w3.org/2000/09/xmldsig#sha1";
	private int detailLevelKeyInfo;
	private int includeLevelKeyInfo;
	private boolean includeKeyValue;
	private int signingCertificateElementType;
	private int type;
	private boolean qualified;
	private String certDigestAlgURI;
	private String crlDigestAlgURI;
	private String ocspDigestAlgURI;
	private int includeDataObjectFormat;
	private int includeCommitmentTypeIndication;
	private int includeSignatureTimeStamp;
	private int includeCompleteCertificateRefs;
	private int includeCompleteRevocationRefs;
	private int includeCertificateValues;
	private int includeRevocationValues;
	private int formatType;
	private String canonicalizationMethodForTimeStamps;
	private String digestAlgOidForTimeStamps;
	private String idAndTarget;
	private Vector detachedToBeSignedInfos;
	private Vector insideToBeSignedInfos;
	private SignatureProductionPlace signatureProductionPlace;
	private SignerClaimedRoles signerClaimedRoles;
	private SignerCertifiedRoles signerCertifiedRoles;
	private String toBeSignedText;
	private String comment;
	private Vector searchDirectories;
	private AnyElement rootElement;
	private AnyElement parentElement;
	private AnyElement childElement;
	private AnyElement childElementsByParent;
	private SignaturePolicyIdentifier signaturePolicyIdentifier;
	private CommitmentTypeIndication commitmentTypeIndication;
	private SortedMap certificateURIs;
	private SortedMap crlURIs;
	private SignaturePolicy signaturePolicy;
	private boolean includeInDataObjectsTimeStamp;
	private Vector referenceResolvers;
	private Vector elementsToBeSigned;
	private SortedMap standardAuxData;

	/**
	 * Initialises a new instance of this class with parametres of a policy.
	 *
	 * @param signaturePolicy
	 * @throws NullPointerException, if signaturePolicy == null
	 */
	public XMLSignContext(SignaturePolicy signaturePolicy) {
		// this() runs first so that every list and map exists. The policy values then overwrite
		// the algorithm and inclusion settings. Data fields such as lists and elements stay empty.
		this();

		if (signaturePolicy==null){
			throw new NullPointerException("null signaturepolicy");
		}

		canonicalizationMethod = signaturePolicy.getCanonicalizationMethod();
		signatureMethod = signaturePolicy.getSignatureMethod();
		digestMethod = signaturePolicy.getDigestMethod();
		detailLevelKeyInfo = signaturePolicy.getDetailLevelKeyInfo();
		includeLevelKeyInfo = signaturePolicy.getIncludeLevelKeyInfo();
		includeKeyValue = signaturePolicy.getIncludeKeyValue();
		signingCertificateElementType = signaturePolicy.getSigningCertificateElementType();
		type = signaturePolicy.getType();
		formatType = signaturePolicy.getFormatType();
		qualified = signaturePolicy.isQualified();
		certDigestAlgURI = signaturePolicy.getCertDigestAlgURI();
		crlDigestAlgURI = signaturePolicy.getCRLDigestAlgURI();
		ocspDigestAlgURI = signaturePolicy.getOCSPDigestAlgURI();
		includeDataObjectFormat = signaturePolicy.getIncludeDataObjectFormat();
		includeCommitmentTypeIndication = signaturePolicy.getIncludeCommitmentTypeIndication();
		includeSignatureTimeStamp = signaturePolicy.getIncludeSignatureTimeStamp();
		includeCompleteCertificateRefs = signaturePolicy.getIncludeCompleteCertificateRefs();
		includeCompleteRevocationRefs = signaturePolicy.getIncludeCompleteRevocationRefs();
		includeCertificateValues = signaturePolicy.getIncludeCertificateValues();
		includeRevocationValues = signaturePolicy.getIncludeRevocationValues();
		canonicalizationMethodForTimeStamps = signaturePolicy.getCanonicalizationMethodForTimeStamps();
		// The policy gives an algorithm name, and it is turned into an OID here. A name the setter
		// does not list becomes SHA-1.
		setDigestAlgForTimeStamps(signaturePolicy.getDigestAlgForTimeStamps());

		// A new identifier instance is built from the policy's one rather than holding the
		// policy's reference.
		signaturePolicyIdentifier = new SignaturePolicyIdentifier(signaturePolicy.getSignaturePolicyIdentifier());
		// The commitment type indication stays null, as this() left it, when the policy defines
		// none.
		if (signaturePolicy.getCommitmentTypeIndication()!=null){
			commitmentTypeIndication = new CommitmentTypeIndication(signaturePolicy.getCommitmentTypeIndication());
		}

		// This is assigned last. From here on, every setter that calls assertNotPolicyBased throws
		// UnsupportedOperationException on this instance.
		this.signaturePolicy = signaturePolicy;

	}

	/**
	 * Initialises a new instance of this class with the signature policy of the given controller.
	 * Same as <code>XMLSignContext(controller.getSignaturePolicy())</code>.
	 *
	 * @param controller
	 * @throws NullPointerException, if the signature policy of the controller is null
	 *
	 */
	public XMLSignContext(A2ApiControl controller) {
		// A null controller, or a controller whose policy is null, ends in NullPointerException.
		this(controller.getSignaturePolicy());
	}

	/**
	 * Initialises a new instance of this class with default parameters.
	 * <p>
	 * String getCanonicalizationMethod()                                        "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
	 * String getSignatureMethod()                                               "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
	 * String getDigestMethod()                                                  "http://www.w3.org/2000/09/xmldsig#sha1"
	 * int getDetailLevelKeyInfo()                                               3
	 * int getIncludeLevelKeyInfo()                                              0
	 * boolean getIncludeKeyValue()                                              false
	 * int getSigningCertificateElementType()                                    0
	 * int getType()                                                             1
	 * int getFormatType()                                                       1
	 * boolean isQualified()                                                     false
	 * String getCertDigestAlgURI()                                              "http://www.w3.org/2000/09/xmldsig#sha1"
	 * String getCRLDigestAlgURI()                                               "http://www.w3.org/2000/09/xmldsig#sha1"
	 * String getOCSPDigestAlgURI()                                              "http://www.w3.org/2000/09/xmldsig#sha1"
	 * int getIncludeDataObjectFormat()                                          0
	 * int getIncludeCommitmentTypeIndication()                                  0
	 * int getIncludeSignatureTimeStamp()                                        0
	 * int getIncludeCompleteCertificateRefs()                                   0
	 * int getIncludeCompleteRevocationRefs()                                    0
	 * int getIncludeCertificateValues()                                         0
	 * int getIncludeRevocationValues()                                          0
	 * String getCanonicalizationMethodForTimeStamps()                           null
	 * String getDigestAlgForTimeStamps()                                        "SHA-1"
	 * SignaturePolicyIdentifier getSignaturePolicyIdentifier()                  empty SignaturePolicyIdentifier
	 * CommitmentTypeIndication getCommitmentTypeIndication()                    null value (there is not any indication)
	 * Vector getDetachedToBeSignedInfos()                                       Vector (empty)
	 * Vector getInsideToBeSignedInfos()                                         Vector (empty)
	 * SignatureProductionPlace getSignatureProductionPlace()                    null value (there is not any extension)
	 * SignerClaimedRoles getSignerClaimedRoles()                                null value (there is not any extension)
	 * SignerCertifiedRoles getSignerCertifiedRoles()                            null value (there is not any extension)
	 * String getToBeSignedText()                                                null value (there is not any text storing)
	 * AnyElement getRootElement()                                               null value (there is no root element)
	 * boolean getIncludeInDataObjectsTimeStamp()                                false
	 * Vector getReferenceResolvers()                                            Vector (empty)
	 * Vector getElementsToBeSigned()                                            Vector (empty)
	 * </p>
	 */
	public XMLSignContext() {
		this.detailLevelKeyInfo = XMLConstants.KEY_INFO_SIGNER_CERTIFICATE;
		this.includeLevelKeyInfo = XMLConstants.KEYINFO_INCLUDE_ISSUERSERIAL_NO;
		this.includeKeyValue = false;
		this.signingCertificateElementType = XMLConstants.SIGNINGCERTIFICATE_WITHOUT_URI;
		this.type = XMLConstants.TYPE_ENVELOPED;
		this.formatType = XMLConstants.FORMAT_TYPE_STANDARD;
		this.qualified = false;
		this.certDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
		this.crlDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
		this.ocspDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
		this.includeDataObjectFormat = XMLConstants.DATAOBJECTFORMAT_NO;
		this.includeCommitmentTypeIndication = XMLConstants.COMMITMENTTYPEINDICATION_NO;
		this.includeSignatureTimeStamp = XMLConstants.SIGNATURETIMESTAMP_NO;
		this.includeCompleteCertificateRefs = XMLConstants.COMPLETECERTIFICATEREFS_NO;
		this.includeCompleteRevocationRefs = XMLConstants.COMPLETEREVOCATIONREFS_NO;
		this.includeCertificateValues = XMLConstants.CERTIFICATEVALUES_NO;
		this.includeRevocationValues = XMLConstants.REVOCATIONVALUES_NO;
		this.canonicalizationMethodForTimeStamps = null;
		// Null selects the SHA-1 OID, so getDigestAlgForTimeStamps returns "SHA-1" by default.
		this.setDigestAlgForTimeStamps(null);
		this.signaturePolicyIdentifier = new SignaturePolicyIdentifier();
		this.commitmentTypeIndication = null;
		this.idAndTarget = null;
		this.detachedToBeSignedInfos = new Vector();
		this.insideToBeSignedInfos = new Vector();
		this.signatureProductionPlace = null;
		this.signerClaimedRoles = null;
		this.signerCertifiedRoles = null;
		this.toBeSignedText = null;
		this.comment = null;
		this.searchDirectories = new Vector();
		this.rootElement = null;
		this.parentElement = null;
		this.childElement = null;
		this.childElementsByParent = null;
		this.certificateURIs = new TreeMap();
		this.crlURIs = new TreeMap();
		this.includeInDataObjectsTimeStamp = false;
		this.referenceResolvers = new Vector();
		this.elementsToBeSigned = new Vector();
		this.signaturePolicy = null;
	}


	/**
	 * Initialises a new instance of this class with name of algorithm set.
	 *
	 * @param algorithmSet
	 *            Name of algorithm set. Allowed values are: "SHA-1", "SHA-256", "SHA-384", "SHA-512"
	 *
	 * @throws IllegalArgumentException
	 *             if parameter <code>algorithmSet</code> is unknown
	 */
	public XMLSignContext(String algorithmSet) throws IllegalArgumentException {
		// Only the signature and digest URIs change here. Canonicalization and the other defaults
		// stay as set by this(). A null algorithmSet matches no branch and ends in
		// IllegalArgumentException.
		this();
		if ("SHA-1".equals(algorithmSet)){
			this.signatureMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			this.digestMethod = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.certDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.crlDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.ocspDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
		}else if ("SHA-256".equals(algorithmSet)){
			this.signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
			this.digestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
			this.certDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha256";
			this.crlDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha256";
			this.ocspDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha256";
		}else if ("SHA-384".equals(algorithmSet)){
			this.signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
			this.digestMethod = "http://www.w3.org/2001/04/xmldsig-more#sha384";
			this.certDigestAlgURI = "http://www.w3.org/2001/04/xmldsig-more#sha384";
			this.crlDigestAlgURI = "http://www.w3.org/2001/04/xmldsig-more#sha384";
			this.ocspDigestAlgURI = "http://www.w3.org/2001/04/xmldsig-more#sha384";
		}else if ("SHA-512".equals(algorithmSet)){
			this.signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
			this.digestMethod = "http://www.w3.org/2001/04/xmlenc#sha512";
			this.certDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha512";
			this.crlDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha512";
			this.ocspDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha512";
		}else{
			throw new IllegalArgumentException("Unknown alg set: " + algorithmSet);
		}
	}

	/**
	 * Initialises a new instance of this class with format type.
	 * Format types 0 and 3 get their own parameter set, format type 2 only sets the format type.
	 *
	 * @param formatType
	 *            Format type, checked by <code>XMLSignatureFactory.StrictCheckFormatType</code>.
	 * @throws IllegalArgumentException
	 *             if parameter <code>formatType</code> has invalid value.
	 */
	public XMLSignContext(int formatType) throws IllegalArgumentException{
		this();

		// The value is validated before any field changes. Formats 0 and 3 install the same
		// parameter set and differ only in formatType, with both using type 2 and
		// includeDataObjectFormat 2. Format 1 keeps every default from this().
		XMLSignatureFactory.StrictCheckFormatType(formatType);

		if (formatType == XMLConstants.FORMAT_TYPE_MMM) {
			this.canonicalizationMethod = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
			this.signatureMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			this.digestMethod = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.detailLevelKeyInfo = XMLConstants.KEY_INFO_SIGNER_CERTIFICATE;
			this.includeLevelKeyInfo = XMLConstants.KEYINFO_INCLUDE_ISSUERSERIAL_NO;
			this.includeKeyValue = false;
			this.signingCertificateElementType = XMLConstants.SIGNINGCERTIFICATE_WITHOUT_URI;
			this.type = XMLConstants.TYPE_ENVELOPING;
			this.formatType = XMLConstants.FORMAT_TYPE_MMM;
			this.qualified = false;
			this.certDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.crlDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.ocspDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.includeDataObjectFormat = XMLConstants.DATAOBJECTFORMAT_EXPLICIT;
			this.includeCommitmentTypeIndication = XMLConstants.COMMITMENTTYPEINDICATION_NO;
			this.includeSignatureTimeStamp = XMLConstants.SIGNATURETIMESTAMP_NO;
			this.includeCompleteCertificateRefs = XMLConstants.COMPLETECERTIFICATEREFS_NO;
			this.includeCompleteRevocationRefs = XMLConstants.COMPLETEREVOCATIONREFS_NO;
			this.includeCertificateValues = XMLConstants.CERTIFICATEVALUES_NO;
			this.includeRevocationValues = XMLConstants.REVOCATIONVALUES_NO;
			this.canonicalizationMethodForTimeStamps = null;
			this.setDigestAlgForTimeStamps(null);
		}

		if (formatType == XMLConstants.FORMAT_TYPE_MMM_20) {
			this.canonicalizationMethod = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
			this.signatureMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			this.digestMethod = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.detailLevelKeyInfo = XMLConstants.KEY_INFO_SIGNER_CERTIFICATE;
			this.includeLevelKeyInfo = XMLConstants.KEYINFO_INCLUDE_ISSUERSERIAL_NO;
			this.includeKeyValue = false;
			this.signingCertificateElementType = XMLConstants.SIGNINGCERTIFICATE_WITHOUT_URI;
			this.type = XMLConstants.TYPE_ENVELOPING;
			this.formatType = XMLConstants.FORMAT_TYPE_MMM_20;
			this.qualified = false;
			this.certDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.crlDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.ocspDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.includeDataObjectFormat = XMLConstants.DATAOBJECTFORMAT_EXPLICIT;
			this.includeCommitmentTypeIndication = XMLConstants.COMMITMENTTYPEINDICATION_NO;
			this.includeSignatureTimeStamp = XMLConstants.SIGNATURETIMESTAMP_NO;
			this.includeCompleteCertificateRefs = XMLConstants.COMPLETECERTIFICATEREFS_NO;
			this.includeCompleteRevocationRefs = XMLConstants.COMPLETEREVOCATIONREFS_NO;
			this.includeCertificateValues = XMLConstants.CERTIFICATEVALUES_NO;
			this.includeRevocationValues = XMLConstants.REVOCATIONVALUES_NO;
			this.canonicalizationMethodForTimeStamps = null;
			this.setDigestAlgForTimeStamps(null);
		}

		if (formatType == XMLConstants.FORMAT_TYPE_STANDARD_132) {
			this.formatType = XMLConstants.FORMAT_TYPE_STANDARD_132;
		}

	}

	/**
	 * Initialises a new instance of this class with specific format type
	 * and specific algorithm set.
	 * The algorithm set may override the default algorithm parametres.
	 * If digest algorithm can not be used in given format type then an exception will be thrown.
	 *
	 * @param formatType
	 *            Format type, checked by <code>XMLSignatureFactory.StrictCheckFormatType</code>.
	 * @param algorithmSet
	 *            Name of algorithm set. Allowed values are: "SHA-1", "SHA-256", "SHA-384", "SHA-512".
	 *            The algorithm set may override default algorithm parametres.
	 *
	 * @throws UnsupportedOperationException
	 *             if given digest alogithm can not be used in given format type.
	 *
	 * @throws IllegalArgumentException
	 *             if parameter <code>formatType</code> has invalid value or
	 *             <code>algorithmSet</code> is unknown.
	 */
	public XMLSignContext(int formatType, String algorithmSet)
	throws IllegalArgumentException, UnsupportedOperationException
	{
		// The format defaults are applied first and the algorithm URIs second, so the chosen set
		// overwrites the SHA-1 URIs that formats 0 and 3 install. The canonicalization method and
		// the other format settings stay as the format left them.
		this(formatType);

		if ("SHA-1".equals(algorithmSet)){
			this.signatureMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			this.digestMethod = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.certDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.crlDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
			this.ocspDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
		}else if ("SHA-256".equals(algorithmSet)){
			this.signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
			this.digestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
			this.certDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha256";
			this.crlDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha256";
			this.ocspDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha256";
		}else if ("SHA-384".equals(algorithmSet)){
			this.signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
			this.digestMethod = "http://www.w3.org/2001/04/xmldsig-more#sha384";
			this.certDigestAlgURI = "http://www.w3.org/2001/04/xmldsig-more#sha384";
			this.crlDigestAlgURI = "http://www.w3.org/2001/04/xmldsig-more#sha384";
			this.ocspDigestAlgURI = "http://www.w3.org/2001/04/xmldsig-more#sha384";
		}else if ("SHA-512".equals(algorithmSet)){
			this.signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
			this.digestMethod = "http://www.w3.org/2001/04/xmlenc#sha512";
			this.certDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha512";
			this.crlDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha512";
			this.ocspDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha512";
		}else{
			throw new IllegalArgumentException("Unknown alg set: " + algorithmSet);
		}

		// This runs only after the branch above has accepted algorithmSet, so algorithmSet is a
		// known non-null name and equals cannot throw NullPointerException. Format 0 allows only
		// SHA-1, format 3 allows SHA-1 or SHA-256, and every other format allows all four sets.
		if (formatType == XMLConstants.FORMAT_TYPE_MMM) {
			if (!algorithmSet.equals("SHA-1")) {
			throw new UnsupportedOperationException(
			"Alg set " + algorithmSet + " is not supported in format type " + formatType);
			}
		} else if (formatType == XMLConstants.FORMAT_TYPE_MMM_20) {
			if (!(algorithmSet.equals("SHA-1") || algorithmSet.equals("SHA-256"))) {
				throw new UnsupportedOperationException(
				"Alg set " + algorithmSet + " is not supported in format type " + formatType);
			}
		}

	}

	/**
	 * Initialises a new instance of this class by cloning.
	 * All values will be cloned, not copied.
	 *
	 * @param source
	 * @throws IllegalArgumentException
	 * @throws NullPointerException, if source == null
	 *
	 */
	public XMLSignContext(XMLSignContext source) {
		this(source, true);
	}

	/**
	 * Initialises a new instance of this class.
	 * All values (include RootElement, ChildElement and ChildElementsByParent)
	 * are cloned if the appropriate parameter is true.
	 *
	 * @param src
	 * @param cloneAlsoData
	 *
	 * @throws IllegalArgumentException
	 *             if the data of <code>src</code> can not be cloned
	 */
	public XMLSignContext(XMLSignContext src, boolean cloneAlsoData)
	throws IllegalArgumentException
	{
		this();

		// A null src throws NullPointerException here, after this() has already run.
		this.canonicalizationMethod = src.canonicalizationMethod;
		this.signatureMethod = src.signatureMethod;
		this.digestMethod = src.digestMethod;
		this.detailLevelKeyInfo = src.detailLevelKeyInfo;
		this.includeLevelKeyInfo = src.includeLevelKeyInfo;
		this.includeKeyValue = src.includeKeyValue;
		this.signingCertificateElementType = src.getSigningCertificateElementType();
		this.type = src.type;
		this.formatType = src.formatType;
		this.qualified = src.qualified;
		this.certDigestAlgURI = src.certDigestAlgURI;
		this.crlDigestAlgURI = src.crlDigestAlgURI;
		this.ocspDigestAlgURI = src.ocspDigestAlgURI;
		this.includeDataObjectFormat = src.includeDataObjectFormat;
		this.includeCommitmentTypeIndication = src.includeCommitmentTypeIndication;
		this.includeSignatureTimeStamp = src.includeSignatureTimeStamp;
		this.includeCompleteCertificateRefs = src.includeCompleteCertificateRefs;
		this.includeCompleteRevocationRefs = src.includeCompleteRevocationRefs;
		this.includeCertificateValues = src.includeCertificateValues;
		this.includeRevocationValues = src.includeRevocationValues;
		this.canonicalizationMethodForTimeStamps = src.canonicalizationMethodForTimeStamps;
		// The value makes a round trip from OID to name and back to OID. Every OID the getter
		// recognises maps back to itself, for example 2.16.840.1.101.3.4.2.2 becomes "SHA-384" and
		// then 2.16.840.1.101.3.4.2.2 again.
		this.setDigestAlgForTimeStamps(src.getDigestAlgForTimeStamps());

		this.signaturePolicyIdentifier = new SignaturePolicyIdentifier(src.signaturePolicyIdentifier);

		if(src.commitmentTypeIndication!=null){
			this.commitmentTypeIndication = new CommitmentTypeIndication(src.commitmentTypeIndication);
		}

		// When false, every data field keeps the empty or null value from this(). Only the
		// algorithm and inclusion parameters are taken from src.
		if (cloneAlsoData){
			int i, s;

			this.idAndTarget = src.idAndTarget;

			s = src.detachedToBeSignedInfos.size();
			for (i=0; i<s; i++){
				DetachedToBeSignedInfo info = (DetachedToBeSignedInfo)src.detachedToBeSignedInfos.elementAt(i);
				// When one info cannot be copied, that item is skipped without error and the loop
				// goes on. The clone can therefore hold fewer items than the source.
				try{
					this.detachedToBeSignedInfos.addElement(new DetachedToBeSignedInfo(info));
				}catch (Exception e){
				}
			}

			s = src.insideToBeSignedInfos.size();
			for (i=0; i<s; i++){
				InsideToBeSignedInfo info = (InsideToBeSignedInfo)src.insideToBeSignedInfos.elementAt(i);
				try{
					this.insideToBeSignedInfos.addElement(new InsideToBeSignedInfo(info));
				}catch (Exception e){
				}
			}

			if (src.signatureProductionPlace!=null){
				this.signatureProductionPlace = new SignatureProductionPlace(src.signatureProductionPlace);
			}

			if (src.signerClaimedRoles!=null){
				this.signerClaimedRoles = new SignerClaimedRoles(src.signerClaimedRoles);
			}

			if (src.signerCertifiedRoles!=null){
				this.signerCertifiedRoles = new SignerCertifiedRoles(src.signerCertifiedRoles);
			}

			if (src.toBeSignedText!=null){
				this.toBeSignedText = new String(src.toBeSignedText);
			}

			if (src.comment!=null){
				this.comment = new String(src.comment);
			}

			s = src.searchDirectories.size();
			for (i=0; i<s; i++){
				String dtr = (String)src.searchDirectories.elementAt(i);
				try{
					// A null entry makes new String throw. The exception is caught and only that
					// entry is skipped.
					this.searchDirectories.addElement(new String(dtr));
				}catch (Exception e){
				}
			}

			if (src.rootElement != null) {
				try {
					// The deep clone is imported into a new document and becomes its document
					// element. The copy therefore belongs to a separate DOM from the source, and
					// the DataObjectFormat is carried over alongside it.
					Document doc = Util.GetXMLDocumentHandler().newDocument();
					Node node = doc.importNode(src.rootElement.getElement().cloneNode(true), true);
					doc.appendChild(node);
					this.rootElement = new AnyElement((Element) node, src.rootElement.getDataObjectFormat());
				} catch (Exception ex) {
					IllegalArgumentException iae = new IllegalArgumentException("Unable to clone RootElement");
					iae.initCause(ex);
					throw iae;
				}
			}

			// A source with a parent element always makes this constructor fail when cloneAlsoData
			// is true. No copy of it is attempted.
			if (src.parentElement!=null) {
				IllegalArgumentException iae = new IllegalArgumentException("Unable to clone ParentElement");
				throw iae;
			}

			if (src.childElement!=null) {
				try{
					// This is assigned directly rather than through setChildElement. The source
					// can hold at most one of childElement and childElementsByParent, so the
					// exclusion rule still holds in the copy.
					this.childElement = new AnyElement(src.childElement);
				}catch (Exception ex) {
					IllegalArgumentException iae = new IllegalArgumentException("Unable to clone ChildElement");
					iae.initCause(ex);
					throw iae;
				}
			}

			if (src.childElementsByParent!=null) {
				try{
					this.childElementsByParent = new AnyElement(src.childElementsByParent);
				}catch (Exception ex) {
					IllegalArgumentException iae = new IllegalArgumentException("Unable to clone ChildElementsByParent");
					iae.initCause(ex);
					throw iae;
				}
			}

			try{
				for (Iterator it = src.certificateURIs.keySet().iterator(); it.hasNext();){
					String digest = (String)it.next();
					String uri = (String)src.certificateURIs.get(digest);
					this.certificateURIs.put(new String(digest), new String(uri));
				}
			}catch (Exception ex) {
				IllegalArgumentException iae = new IllegalArgumentException("Unable to clone Certificate2URI");
				iae.initCause(ex);
				throw iae;
			}

			try{
				for (Iterator it = src.crlURIs.keySet().iterator(); it.hasNext();){
					String digest = (String)it.next();
					String uri = (String)src.crlURIs.get(digest);
					this.crlURIs.put(new String(digest), new String(uri));
				}
			}catch (Exception ex) {
				IllegalArgumentException iae = new IllegalArgumentException("Unable to clone Crl2URI");
				iae.initCause(ex);
				throw iae;
			}

			this.includeInDataObjectsTimeStamp = src.includeInDataObjectsTimeStamp;

			s = src.referenceResolvers.size();
			for (i=0; i<s; i++){
				ReferenceResolver referenceResolver = (ReferenceResolver)src.referenceResolvers.elementAt(i);
				// Each resolver is duplicated through cloneIt. A null resolver, which
				// addReferenceResolver accepts, throws NullPointerException here, and nothing
				// catches it.
				this.referenceResolvers.addElement(referenceResolver.cloneIt());
			}

			// A source with any element to be signed always makes the data clone fail. Only an
			// empty list passes.
			if (src.elementsToBeSigned.size() > 0) {
				IllegalArgumentException iae = new IllegalArgumentException("Unable to clone ElementsToBeSigned");
				throw iae;
			}
		}

		// The policy is copied whatever cloneAlsoData says. A clone of a policy-based context is
		// itself policy-based, and all guarded setters on it throw.
		this.signaturePolicy = null;
		if (src.signaturePolicy!=null) {
			this.signaturePolicy = new SignaturePolicy(src.signaturePolicy);
		}
	}


	/**
	 * Ensures that XMLSignContext instance not created from SignaturePolicy object.
	 *
	 * @param methodName
	 * 		The name of the method calls this method.
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 */
	private void assertNotPolicyBased(String methodName)
	throws UnsupportedOperationException {
		// Any non-null policy blocks the caller. Instances built by this() or from a string or
		// format type never hold a policy, so this guard never throws for them.
		if (signaturePolicy!=null){
			throw new UnsupportedOperationException(
				methodName + " is not supported when XMLSignContext instance created from SignaturePolicy object");
		}
	}


	/**
	 * Returns URI of applied canonicalizaiton method.
	 * Default value "http://www.w3.org/TR/2001/REC-xml-c14n-20010315".
	 *
	 * @return
	 *		The URI of applied canonicalizaiton method.
	 */
	public String getCanonicalizationMethod(){
		return canonicalizationMethod;
	}


	/**
	 * Sets URI of applied canonicalizaiton method.
	 * Default value "http://www.w3.org/TR/2001/REC-xml-c14n-20010315".
	 *
	 * @param uri
	 * 		The URI of applied canonicalizaiton method.
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if uri not supported
	 */
	public void setCanonicalizationMethod(String uri)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setCanonicalizationMethod");
		// The value returned by the checker is stored. When the checker throws, the previous value
		// stays in place.
		canonicalizationMethod = XMLSignatureFactory.CheckCanonicalizationMethodURI(uri);
	}


	/**
	 * Returns URI of applied signature algorithm.
	 * Default value "http://www.w3.org/2000/09/xmldsig#rsa-sha1".
	 *
	 * @return
	 *		The URI of applied signature algorithm.
	 */
	public String getSignatureMethod(){
		return signatureMethod;
	}


	/**
	 * Sets URI of applied signature algorithm.
	 * Default value "http://www.w3.org/2000/09/xmldsig#rsa-sha1".
	 *
	 * @param uri
	 * 		The URI of applied signature algorithm.
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if uri not supported
	 */
	public void setSignatureMethod(String uri)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setSignatureMethod");
		signatureMethod = XMLSignatureFactory.CheckSignatureAlgURI(uri);
	}


	/**
	 * Returns the URI of the digest algorithm at calculating digest of referenced data objects.
	 * Default value "http://www.w3.org/2000/09/xmldsig#sha1".
	 *
	 * @return
	 *		The URI of the digest algorithm at calculating digest of referenced data objects.
	 */
	public String getDigestMethod(){
		return digestMethod;
	}


	/**
	 * Sets the URI of the digest algorithm at calculating digest of referenced data objects.
	 * Default value "http://www.w3.org/2000/09/xmldsig#sha1".
	 *
	 * @param uri
	 * 		The URI of the digest algorithm at calculating digest of referenced data objects.
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if uri not supported
	 */
	public void setDigestMethod(String uri){
		assertNotPolicyBased("setDigestMethod");
		digestMethod = XMLSignatureFactory.CheckDigestAlgURI(uri);
	}


	/**
	 * Returns the level of detailing of "KeyInfo".
	 * Default value 3.
	 *
	 * @return
	 *		The level of detailing of "KeyInfo".
	 */
	public int getDetailLevelKeyInfo(){
		return detailLevelKeyInfo;
	}


	/**
	 * Sets the level of detailing of "KeyInfo".
	 * Default value 3.
	 *
	 * @param level
	 * 		The level of detailing of "KeyInfo".
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if level not supported
	 */
	public void setDetailLevelKeyInfo(int level)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setDetailLevelKeyInfo");
		detailLevelKeyInfo = XMLSignatureFactory.CheckDetailLevelKeyInfo(level);
	}


	/**
	 * Returns the level of including into "KeyInfo".
	 * Default value 0.
	 *
	 * @return
	 *		The level of including into "KeyInfo".
	 */
	public int getIncludeLevelKeyInfo(){
		return includeLevelKeyInfo;
	}


	/**
	 * Sets the level of including into "KeyInfo".
	 * Default value 0.
	 *
	 * @param level
	 * 		The level of including into "KeyInfo".
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if level not supported
	 */
	public void setIncludeLevelKeyInfo(int level)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setIncludeLevelKeyInfo");
		includeLevelKeyInfo = XMLSignatureFactory.CheckIncludeLevelKeyInfo(level);
	}


	/**
	 * Returns "true" if "KeyValue" should be supplemented into "KeyInfo", else "false".
	 * Default value is false.
	 *
	 * @return
	 *		"true" if "KeyValue" should be supplemented into "KeyInfo", else "false".
	 */
	public boolean getIncludeKeyValue(){
		return includeKeyValue;
	}


	/**
	 * Sets to include "KeyValue" into "KeyInfo".
	 * Default value is false.
	 *
	 * @param inc
	 * 		"true" if "KeyValue" should be supplemented into "KeyInfo", else "false".
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 */
	public void setIncludeKeyValue(boolean inc)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setIncludeKeyValue");
		includeKeyValue = inc;
	}


	/**
	 * Returns the type of the element referencing the signing certificate.
	 * Default value 0.
	 *
	 * @return
	 *		The type of the element referencing the signing certificate.
	 */
	public int getSigningCertificateElementType(){
		return signingCertificateElementType;
	}


	/**
	 * Sets the type of the element referencing the signing certificate.
	 * Default value 0.
	 *
	 * @param type
	 * 		The type of the element referencing the signing certificate.
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if type not supported
	 */
	public void setSigningCertificateElementType(int type)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setSigningCertificateElementType");
		signingCertificateElementType = XMLSignatureFactory.CheckSigningCertificateElementType(type);
	}


	/**
	 * Returns the type of signing mode.
	 * Default value 1.
	 *
	 * @return
	 *		The type of signing mode.
	 */
	public int getType(){
		return type;
	}


	/**
	 * Sets the type of signing mode.
	 * Default value 1.
	 *
	 * @param type
	 * 		The signing type.
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if type not supported
	 */
	public void setType(int type)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setType");
		this.type = XMLSignatureFactory.CheckType(type);
	}


	/**
	 * Returns "true" if signing certificate requires qualified certificate, else "false".
	 * Default value false.
	 *
	 * @return
	 *		"true" if signing certificate requires qualified certificate, else "false".
	 */
	public boolean isQualified(){
		return qualified;
	}


	/**
	 * Sets to the signing certificate the requirement for qualified certificate.
	 * Default value false.
	 *
	 * @param q
	 * 		"true" if signing certificate requires qualified certificate, else "false".
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 */
	public void setQualified(boolean q)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setQualified");
		qualified = q;
	}


	/**
	 * Sets the idAndTarget.
	 *
	 * @param idAndTarget
	 */
	public void setIdAndTarget(String idAndTarget) {
		// This is not guarded and not validated. Null is accepted and is the default value.
		this.idAndTarget = idAndTarget;
	}


	/**
	 * Returns the idAndTarget.
	 *
	 * @return
	 */
	public String getIdAndTarget() {
		return idAndTarget;
	}


	/**
	 * Returns the list of detached data objects should be signed.
	 *
	 * @return
	 *		The list of detached data objects should be signed.
	 */
	public Vector getDetachedToBeSignedInfos(){
		// The live Vector is returned. Changes made through it affect this context directly and
		// bypass the null filter in the add method.
		return detachedToBeSignedInfos;
	}


	/**
	 * Adds DetachedToBeSignedInfo to the list of detached data objects should be signed.
	 * Null is ignored.
	 *
	 * @param toBeSignedInfo
	 * 		The detached data objects should be signed.
	 */
	public void addDetachedToBeSignedInfo(DetachedToBeSignedInfo toBeSignedInfo){
		if (toBeSignedInfo != null) {
			detachedToBeSignedInfos.addElement(toBeSignedInfo);
		}
	}


	/**
	 * Returns the list of inside data objects should be signed.
	 *
	 * @return
	 *		The list of inside data objects should be signed.
	 */
	public Vector getInsideToBeSignedInfos(){
		return insideToBeSignedInfos;
	}


	/**
	 * Adds InsideToBeSignedInfo to the list of inside data objects should be signed.
	 * Null is ignored.
	 *
	 * @param insideToBeSignedInfo
	 * 		The data object should be signed.
	 */
	public void addInsideToBeSignedInfo(InsideToBeSignedInfo insideToBeSignedInfo){
		if (insideToBeSignedInfo != null) {
			insideToBeSignedInfos.addElement(insideToBeSignedInfo);
		}
	}


	/**
	 * Returns SignatureProductionPlace.
	 *
	 * @return
	 *			SignatureProductionPlace.
	 */
	public SignatureProductionPlace getSignatureProductionPlace(){
		return signatureProductionPlace;
	}


	/**
	 * Sets SignatureProductionPlace.
	 * There is no check for valid input at all.
	 *
	 * @param signatureProductionPlace
	 * 		SignatureProductionPlace.
	 */
	public void setSignatureProductionPlace(SignatureProductionPlace signatureProductionPlace){
		this.signatureProductionPlace = signatureProductionPlace;
	}


	/**
	 * Returns SignerClaimedRoles.
	 *
	 * @return
	 *			SignerClaimedRoles.
	 */
	public SignerClaimedRoles getSignerClaimedRoles(){
		return signerClaimedRoles;
	}


	/**
	 * Sets SignerClaimedRoles.
	 * There is no check for valid input at all.
	 *
	 * @param signerClaimedRoles
	 * 		SignerClaimedRoles.
	 */
	public void setSignerClaimedRoles(SignerClaimedRoles signerClaimedRoles){
		this.signerClaimedRoles = signerClaimedRoles;
	}


	/**
	 * Returns SignerCertifiedRoles.
	 *
	 * @return
	 *			SignerCertifiedRoles.
	 */
	public SignerCertifiedRoles getSignerCertifiedRoles(){
		return signerCertifiedRoles;
	}


	/**
	 * Sets SignerCertifiedRoles.
	 * There is no check for valid input at all.
	 *
	 * @param signerCertifiedRoles
	 * 		SignerCertifiedRoles.
	 */
	public void setSignerCertifiedRoles(SignerCertifiedRoles signerCertifiedRoles){
		this.signerCertifiedRoles = signerCertifiedRoles;
	}


	/**
	 * Returns the text should be signed.
	 *
	 * @return
	 *		The text should be signed.
	 */
	public String getToBeSignedText(){
		return toBeSignedText;
	}


	/**
	 * Sets a text should be signed.
	 *
	 * @param toBeSignedText
	 * 		The text should be signed.
	 */
	public void setToBeSignedText(String toBeSignedText){
		this.toBeSignedText = toBeSignedText;
	}


	/**
	 * Returns comment text.
	 *
	 * @return
	 *		Comment text.
	 */
	public String getComment(){
		return comment;
	}


	/**
	 * Sets comment text.
	 *
	 * @param comment
	 * 		comment text.
	 */
	public void setComment(String comment){
		this.comment = comment;
	}


	/**
	 * Sets the root element. If the element has no Id attribute,
	 * an invisible "Id" attribute will be added.
	 *
	 * @param element
	 */
	public void setRootElement(AnyElement element)
	throws IllegalArgumentException
	{
		if (element != null) {
			// Only an element without an Id gets the invisible Id, and an existing Id is kept. The
			// change is made on the caller's own DOM element. Setting null later clears the field
			// but does not remove the Id.
			if (!XMLUtils.HasId(element.getElement())) {
				XMLUtils.SetInvisibleId(element.getElement(), "InvisibleId---RootElement");
			}
		}
		this.rootElement = element;
	}


	/**
	 * Returns the handled rootElement.
	 *
	 * @return
	 */
	public AnyElement getRootElement() {
		return rootElement;
	}


	/**
	 * Sets the parent element. If the element has no Id attribute,
	 * an invisible "Id" attribute will be added.
	 *
	 * @param parentElement
	 */
	public void setParentElement(AnyElement parentElement)
	throws IllegalArgumentException
	{
		if (parentElement != null) {
			// The same rule as for the root element applies. The caller's element gets the
			// invisible Id only when it has none.
			if (!XMLUtils.HasId(parentElement.getElement())) {
				XMLUtils.SetInvisibleId(parentElement.getElement(), "InvisibleId---ParentElement");
			}
		}
		this.parentElement = parentElement;
	}


	/**
	 * Returns the handled parentElement.
	 *
	 * @return
	 */
	public AnyElement getParentElement() {
		return parentElement;
	}


	/**
	 * Returns the handled parentElement or rootElement if parentElement is null.
	 *
	 * @return
	 */
	public AnyElement getParentElementForSignature() {
		// A parent element takes precedence. The root element is the fallback, and the result is
		// null when neither is set.
		if (parentElement != null) {
			return parentElement;
		}
		return rootElement;
	}


	/**
	 * Sets the child element.
	 *
	 * @param element
	 * @throws UnsupportedOperationException if setChildElementsByParent has been used before
	 */
	public void setChildElement(AnyElement element)
		throws UnsupportedOperationException {
		// childElement and childElementsByParent exclude each other. To switch from one to the
		// other, first set the current one to null. Passing null to either setter is allowed
		// whenever the other one is null.
		if (childElementsByParent != null) {
			throw new UnsupportedOperationException("setChildElement is not supported after using setChildElementsByParent");
		}
		this.childElement = element;
	}


	/**
	 * Returns the handled childElement.
	 *
	 * @return
	 */
	public AnyElement getChildElement() {
		return childElement;
	}

	/**
	 * Sets the element whose child nodes are used.
	 *
	 * @param element
	 *            an AnyElement having at least one child node, or null
	 *
	 * @throws UnsupportedOperationException if setChildElement has been used before
	 * @throws IllegalArgumentException if the element has no child nodes
	 */
	public void setChildElementsByParent(AnyElement element)
			throws UnsupportedOperationException, IllegalArgumentException {

		// This is the counterpart of the check in setChildElement. A non-null childElement blocks
		// this setter, even when the new argument is null.
		if (childElement != null) {
			throw new UnsupportedOperationException("setChildElementsByParent is not supported after using setChildElement");
		}

		if (element != null) {
			// Only a non-null element is inspected. Any child node, including a text node, counts,
			// and null is accepted as a way to clear the field.
			if (element.getElement().getChildNodes().getLength() == 0) {
				throw new IllegalArgumentException("number of nodes is zero");
			}
		}

		this.childElementsByParent = element;
	}

	/**
	 * Returns the handled childElementByParent.
	 *
	 * @return
	 */
	public AnyElement getChildElementsByParent() {
		return childElementsByParent;
	}


	/**
	 * Sets references to the applied signature policy.
	 *
	 * @param id
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws NullPointerException, if id == null
	 */
	public void setSignaturePolicyIdentifier(SignaturePolicyIdentifier id)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setSignaturePolicyIdentifier");
		// The policy guard runs before the null check. On a policy-based instance, null therefore
		// gives UnsupportedOperationException rather than NullPointerException.
		if (id==null){
			throw new NullPointerException("null signaturepolicyidentifier");
		}
		signaturePolicyIdentifier = id;
	}


	/**
	 * Returns references to the applied signature policy.
	 *
	 * @return
	 *		References to the applied signature policy.
	 */
	public SignaturePolicyIdentifier getSignaturePolicyIdentifier(){
		return signaturePolicyIdentifier;
	}


	/**
	 * Returns the inclusion level of "DataObjectFormat".
	 * Default value is 0.
	 *
	 * @return
	 * 		The inclusion level of "DataObjectFormat".
	 */
	public int getIncludeDataObjectFormat(){
		return includeDataObjectFormat;
	}


	/**
	 * Sets the inclusion level of "DataObjectFormat".
	 * Default value is 0.
	 *
	 * @param inc
	 * 		The inclusion level of "DataObjectFormat".
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if inc not supported
	 */
	public void setIncludeDataObjectFormat(int inc)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setIncludeDataObjectFormat");
		includeDataObjectFormat = XMLSignatureFactory.CheckIncludeDataObjectFormat(inc);
	}


	/**
	 * Returns the inclusion level of "CommitmentTypeIndication".
	 * Default value is 0.
	 *
	 * @return
	 * 		The inclusion level of "CommitmentTypeIndication".
	 */
	public int getIncludeCommitmentTypeIndication(){
		return includeCommitmentTypeIndication;
	}


	/**
	 * Sets the inclusion level of "CommitmentTypeIndication".
	 * Default value is 0.
	 *
	 * @param inc
	 * 		The inclusion level of "CommitmentTypeIndication".
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if inc not supported
	 */
	public void setIncludeCommitmentTypeIndication(int inc)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setIncludeCommitmentTypeIndication");
		includeCommitmentTypeIndication = XMLSignatureFactory.CheckIncludeCommitmentTypeIndication(inc);
	}


	/**
	 * Adds an uri for a certificate, stored by its SHA-256 fingerprint.
	 *
	 * @param cert
	 * @param uri
	 *
	 * @throws NullPointerException, if cert == null, uri == null
	 */
	public void addCertificateURI(X509Certificate cert, String uri)
	throws NullPointerException
	{
		if (cert==null){
			throw new NullPointerException("null certificate");
		}
		if (uri==null){
			throw new NullPointerException("null uri");
		}
		try{
			// The key is the certificate's SHA-256 fingerprint, so adding the same certificate
			// again replaces its URI. A failure while computing the fingerprint is rethrown
			// wrapped in RuntimeException.
			certificateURIs.put(Util.SHA256FingerPrint(cert), uri);
		}catch (Exception ex){
			throw new RuntimeException(ex);
		}
	}


	/**
	 * Returns an uri stored for an certificate.
	 *
	 * @return
	 *		A stored uri for a certificate.
	 *
	 * @throws NullPointerException, if parameter cert == null
	 */
	public String getCertificateURI(X509Certificate cert){
		if (cert==null){
			throw new NullPointerException("null certificate");
		}
		try{
			// Returns null when no URI was stored for this certificate's fingerprint.
			return (String)certificateURIs.get(Util.SHA256FingerPrint(cert));
		}catch (Exception ex){
			throw new RuntimeException(ex);
		}
	}


	/**
	 * Adds an uri for a crl, stored by its SHA-256 fingerprint.
	 *
	 * @param crl
	 * @param uri
	 *
	 * @throws NullPointerException, if crl == null, uri == null
	 */
	public void addCRLURI(X509CRL crl, String uri)
	throws NullPointerException
	{
		if (crl==null){
			throw new NullPointerException("null crl");
		}
		if (uri==null){
			throw new NullPointerException("null uri");
		}
		try{
			// This is keyed by the CRL's SHA-256 fingerprint. A repeated CRL replaces its URI, and
			// a fingerprint failure is wrapped in RuntimeException.
			crlURIs.put(Util.SHA256FingerPrint(crl), uri);
		}catch (Exception ex){
			throw new RuntimeException(ex);
		}
	}


	/**
	 * Returns an uri stored for an CRL.
	 *
	 * @return
	 *		A stored uri for a CRL.
	 *
	 * @throws NullPointerException, if parameter crl == null
	 */
	public String getCRLURI(X509CRL crl){
		if (crl==null){
			throw new NullPointerException("null crl");
		}
		try{
			// Returns null when no URI was stored for this CRL.
			return (String)crlURIs.get(Util.SHA256FingerPrint(crl));
		}catch (Exception ex){
			throw new RuntimeException(ex);
		}
	}


	/**
	 * Returns all added elements added to be signed.
	 *
	 * @return Vector of AnyElement added to be signed.
	 */
	public Vector getElementsToBeSigned() {
		return elementsToBeSigned;
	}


	/**
	 * Adds element should be signed. The element needs an Id attribute.
	 * Null is ignored.
	 *
	 * @param element
	 *
	 * @throws IllegalArgumentException if element has no Id attribute
	 */
	public void addElementToBeSigned(AnyElement element)
			throws IllegalArgumentException {
		if (element != null) {
			// An element without an Id is rejected rather than given an invisible one, unlike in
			// setRootElement. Null is ignored, and the same element can be added more than once.
			if (!XMLUtils.HasId(element.getElement())) {
				throw new IllegalArgumentException("Missing Id attribute of to be signed element");
			}
			elementsToBeSigned.addElement(element);
		}
	}

	/**
	 * Stores additional data for signature generation by id.
	 *
	 * @param id
	 * @param obj
	 *
	 * @throws UnsupportedOperationException, if format type is 0 (FORMAT_TYPE_MMM)
	 */
	public void setStandardAuxData(String id, Object obj)
	throws UnsupportedOperationException
	{
		// The check uses the format type at call time. Data stored while another format was active
		// is hidden by the getter as long as the format type is 0.
		if (formatType==XMLConstants.FORMAT_TYPE_MMM){
			throw new UnsupportedOperationException("Not supported for FORMAT_TYPE_MMM");
		}
		if (standardAuxData==null){
			// The map is created on first use and no constructor makes it, so it stays null until
			// a value is stored. As a TreeMap with natural ordering, it rejects a null id with
			// NullPointerException.
			standardAuxData = new TreeMap();
		}
		standardAuxData.put(id, obj);
	}

	/**
	 * Returns the additional data stored by id, or null if format type is 0 (FORMAT_TYPE_MMM).
	 *
	 * @return
	 * 		Stored object.
	 */
	public Object getStandardAuxData(String id){
		if (formatType==XMLConstants.FORMAT_TYPE_MMM){
			return null;
		}
		if (standardAuxData==null){
			return null;
		}
		// A null id throws NullPointerException once the map exists, because TreeMap with natural
		// ordering does not accept null keys.
		return standardAuxData.get(id);
	}

	public void setCommitmentTypeIndication(
			CommitmentTypeIndication commitmentTypeIndication
	) throws UnsupportedOperationException
	{
		// This is guarded like the other policy parameters. Null is accepted and removes the
		// indication.
		assertNotPolicyBased("setCommitmentTypeIndication");
		this.commitmentTypeIndication = commitmentTypeIndication;
	}


	public CommitmentTypeIndication getCommitmentTypeIndication() {
		return commitmentTypeIndication;
	}


	/**
	 * Sets whether the data objects are included in the data objects time stamp.
	 * Default value is false.
	 *
	 * @param bool
	 */
	public void setIncludeInDataObjectsTimeStamp(boolean bool) {
		// This is not guarded by the policy check, so it can be changed on a policy-based instance
		// as well.
		includeInDataObjectsTimeStamp = bool;
	}


	/**
	 * Returns whether the data objects are included in the data objects time stamp.
	 *
	 * @return
	 */
	public boolean getIncludeInDataObjectsTimeStamp() {
		return includeInDataObjectsTimeStamp;
	}


	/**
	 * Returns format type.
	 * Default value is 1.
	 *
	 * @return
	 *		Format type.
	 */
	public int getFormatType(){
		return formatType;
	}


	/**
	 * Sets format type.
	 * Default value is 1.
	 *
	 * @param formatType
	 * 		Format type.
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if formatType not supported
	 */
	public void setFormatType(int formatType)
	throws UnsupportedOperationException, IllegalArgumentException
	{
		assertNotPolicyBased("setFormatType");
		// Only the number is validated and stored. Unlike the int constructor, this setter does
		// not install the parameter set of format 0 or 3.
		this.formatType = XMLSignatureFactory.StrictCheckFormatType(formatType);
	}


	public int getIncludeSignatureTimeStamp() {
		return includeSignatureTimeStamp;
	}


	public void setIncludeSignatureTimeStamp(int includeSignatureTimeStamp)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setIncludeSignatureTimeStamp");
		this.includeSignatureTimeStamp = XMLSignatureFactory.CheckIncludeSignatureTimeStamp(includeSignatureTimeStamp);
	}


	public int getIncludeCompleteCertificateRefs() {
		return includeCompleteCertificateRefs;
	}


	/**
	 * Sets the inclusion level of complete certificate refs.
	 * Level 2 also sets the inclusion level of certificate values to 1.
	 */
	public void setIncludeCompleteCertificateRefs(int includeCompleteCertificateRefs)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setIncludeCompleteCertificateRefs");
		this.includeCompleteCertificateRefs = XMLSignatureFactory.CheckIncludeCompleteCertificateRefs(includeCompleteCertificateRefs);
		// The two inclusion levels are coupled one way only. Refs level 2 forces certificate
		// values to 1, and setIncludeCertificateValues(1) forces refs back to 2. Lowering one
		// later never resets the other. For example, setIncludeCertificateValues(1) makes refs 2,
		// and a following setIncludeCompleteCertificateRefs(0) leaves values at 1.
		if (this.includeCompleteCertificateRefs==XMLConstants.COMPLETECERTIFICATEREFS_INSIDE){
			includeCertificateValues = XMLConstants.CERTIFICATEVALUES_YES;
		}
	}


	public int getIncludeCompleteRevocationRefs() {
		return includeCompleteRevocationRefs;
	}


	/**
	 * Sets the inclusion level of complete revocation refs.
	 * Level 2 also sets the inclusion level of revocation values to 1.
	 */
	public void setIncludeCompleteRevocationRefs(int includeCompleteRevocationRefs)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setIncludeCompleteRevocationRefs");
		this.includeCompleteRevocationRefs = XMLSignatureFactory.CheckIncludeCompleteRevocationRefs(includeCompleteRevocationRefs);
		// This has the same one-way coupling as the certificate pair. Revocation refs level 2
		// forces revocation values to 1, and a later lower refs level leaves values at 1.
		if (this.includeCompleteRevocationRefs==XMLConstants.COMPLETEREVOCATIONREFS_INSIDE){
			includeRevocationValues = XMLConstants.REVOCATIONVALUES_YES;
		}
	}


	public int getIncludeCertificateValues() {
		return includeCertificateValues;
	}


	/**
	 * Sets the inclusion level of certificate values.
	 * Level 1 also sets the inclusion level of complete certificate refs to 2.
	 */
	public void setIncludeCertificateValues(int includeCertificateValues)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setIncludeCertificateValues");
		this.includeCertificateValues = XMLSignatureFactory.CheckIncludeCertificateValues(includeCertificateValues);
		// This mirrors the refs setter. Values level 1 forces complete certificate refs to 2, but
		// choosing values 0 afterwards does not lower refs again.
		if (this.includeCertificateValues==XMLConstants.CERTIFICATEVALUES_YES){
			includeCompleteCertificateRefs = XMLConstants.COMPLETECERTIFICATEREFS_INSIDE;
		}
	}


	public int getIncludeRevocationValues() {
		return includeRevocationValues;
	}


	/**
	 * Sets the inclusion level of revocation values.
	 * Level 1 also sets the inclusion level of complete revocation refs to 2.
	 */
	public void setIncludeRevocationValues(int includeRevocationValues)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setIncludeRevocationValues");
		this.includeRevocationValues = XMLSignatureFactory.CheckIncludeRevocationValues(includeRevocationValues);
		// Values level 1 forces complete revocation refs to 2. Setting values to any other level
		// leaves the refs level as it was.
		if (this.includeRevocationValues==XMLConstants.REVOCATIONVALUES_YES){
			includeCompleteRevocationRefs = XMLConstants.COMPLETEREVOCATIONREFS_INSIDE;
		}
	}


	/**
	 * Returns a policy.
	 * Default value is null.
	 *
	 * @return
	 */
	public SignaturePolicy getSignaturePolicy(){
		return signaturePolicy;
	}


	/**
	 * Adds a search directory. Null is ignored.
	 *
	 * @param directory
	 */
	public void addSearchDirectory(String directory){
		if (directory!=null){
			// Directories are kept in the order they are added. Duplicates are not removed.
			searchDirectories.addElement(directory);
		}
	}


	/**
	 * Returns all added search directories.
	 *
	 * @return
	 */
	public Vector getSearchDirectories(){
		return searchDirectories;
	}


	/**
	 * Sets URI of digest algorithm using for digest calculating of certificate.
	 * Default value "http://www.w3.org/2000/09/xmldsig#sha1".
	 *
	 * @param uri
	 * 		The URI of applied digest algorithm for certificate.
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if uri not supported
	 */
	public void setCertDigestAlgURI(String uri)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setCertDigestAlgURI");
		certDigestAlgURI = XMLSignatureFactory.CheckDigestAlgURI(uri);
	}


	/**
	 * Returns the URI of the digest algorithm using for digest calculating of certificate.
	 * Default value "http://www.w3.org/2000/09/xmldsig#sha1".
	 *
	 * @return
	 *		The URI of the digest algorithm using for digest calculating of certificate.
	 */
	public String getCertDigestAlgURI(){
		return certDigestAlgURI;
	}


	/**
	 * Sets URI of digest algorithm using for digest calculating of CRL.
	 * Default value "http://www.w3.org/2000/09/xmldsig#sha1".
	 *
	 * @param uri
	 * 		The URI of applied digest algorithm for CRL.
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if uri not supported
	 */
	public void setCRLDigestAlgURI(String uri)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setCRLDigestAlgURI");
		crlDigestAlgURI = XMLSignatureFactory.CheckDigestAlgURI(uri);
	}


	/**
	 * Returns URI of digest algorithm using for digest calculating of CRL.
	 * Default value "http://www.w3.org/2000/09/xmldsig#sha1".
	 *
	 * @return
	 *		The URI of the digest algorithm using for digest calculating of CRL.
	 */
	public String getCRLDigestAlgURI(){
		return crlDigestAlgURI;
	}


	/**
	 * Sets URI of digest algorithm using for digest calculating of OCSP Response.
	 * Default value "http://www.w3.org/2000/09/xmldsig#sha1".
	 *
	 * @param uri
	 * 		The URI of applied digest algorithm for OCSP Response.
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if uri not supported
	 */
	public void setOCSPDigestAlgURI(String uri)
	throws UnsupportedOperationException
	{
		assertNotPolicyBased("setOCSPDigestAlgURI");
		ocspDigestAlgURI = XMLSignatureFactory.CheckDigestAlgURI(uri);
	}


	/**
	 * Returns URI of digest algorithm using for digest calculating of OCSP Response.
	 * Default value "http://www.w3.org/2000/09/xmldsig#sha1".
	 *
	 * @return
	 *		The URI of the digest algorithm using for digest calculating of OCSP Responses.
	 */
	public String getOCSPDigestAlgURI(){
		return ocspDigestAlgURI;
	}


	/**
	 * Adds a ReferenceResolver.
	 *
	 * @param referenceResolver
	 */
	public void addReferenceResolver(ReferenceResolver referenceResolver){
		// Null is not filtered here, unlike the other add methods. A null entry makes the copy
		// constructor throw when it clones the resolvers.
		referenceResolvers.addElement(referenceResolver);
	}


	/**
	 * Return all added ReferenceResolvers.
	 *
	 * @return
	 */
	public Vector getReferenceResolvers(){
		return referenceResolvers;
	}


	/**
	 * Sets the canonicalization method for time stamp.
	 * Default value is null; the inclusive canonicalization URI is also stored as null.
	 *
	 * @param cem
	 *
	 * @throws UnsupportedOperationException, if XMLSignContext instance created from SignaturePolicy object
	 * @throws IllegalArgumentException, if uri not supported
	 */
	public void setCanonicalizationMethodForTimeStamps(String cem) {
		assertNotPolicyBased("setCanonicalizationMethodForTimeStamps");
		if (cem!=null){
			canonicalizationMethodForTimeStamps = XMLSignatureFactory.CheckCanonicalizationMethodURI(cem);
		}else{
			canonicalizationMethodForTimeStamps = null;
		}
		// The inclusive canonicalization URI is normalised to null, so null and that URI mean the
		// same thing here. After this setter, the getter never returns that URI. Values copied
		// straight from a policy in the policy constructor skip this normalisation.
		if ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(canonicalizationMethodForTimeStamps)){
			canonicalizationMethodForTimeStamps = null;
		}
	}


	/**
	 * Returns the used canonicalization method for time stamp.
	 * Default value is null.
	 *
	 * @return
	 */
	public String getCanonicalizationMethodForTimeStamps() {
		return canonicalizationMethodForTimeStamps;
	}


	/**
	 * Sets hash function for time stamp (MessageImprint/DigestAlgorithm).
	 * Default value is SHA-1.
	 *
	 * @param alg
	 * 			SHA-256, SHA-384, SHA-512, RIPEMD160 or MD5; any other value (including null) selects SHA-1.
	 */

	public void setDigestAlgForTimeStamps(String alg) {
		// The name is stored as an OID, not as the string given. Matching ignores case and accepts
		// the names with or without a hyphen, so "sha-256" and "SHA256" both give
		// 2.16.840.1.101.3.4.2.1. Null, "SHA1" or any unlisted name falls back to the SHA-1 OID.
		String algOid = "1.3.14.3.2.26"; // SHA-1 for unknown names

		if ("SHA256".equalsIgnoreCase(alg) || "SHA-256".equalsIgnoreCase(alg)) {
			algOid = "2.16.840.1.101.3.4.2.1";
		}else if ("SHA384".equalsIgnoreCase(alg) || "SHA-384".equalsIgnoreCase(alg)) {
			algOid = "2.16.840.1.101.3.4.2.2";
		}else if ("SHA512".equalsIgnoreCase(alg) || "SHA-512".equalsIgnoreCase(alg)) {
			algOid = "2.16.840.1.101.3.4.2.3";
		}else if ("MD5".equalsIgnoreCase(alg) || "MD-5".equalsIgnoreCase(alg)) {
			algOid = "1.2.840.113549.2.5";
		}else if ("RIPEMD160".equalsIgnoreCase(alg) || "RIPEMD-160".equalsIgnoreCase(alg)) {
			algOid = "1.3.36.3.2.1";
		}

		this.digestAlgOidForTimeStamps = algOid;
	}


	/**
	 * Returns the used algorithm for time stamp.
	 * Default value is "SHA-1".
	 *
	 * @return
	 * 			SHA-1, SHA-256, SHA-384, SHA-512, RIPEMD160 or MD5.
	 */
	public String getDigestAlgForTimeStamps() {
		// This is the inverse of the setter's table. Names come back in one canonical spelling, so
		// "sha256" reads back as "SHA-256" and "MD-5" as "MD5". Any OID not listed reads back as
		// "SHA-1".
		String alg = "SHA-1";

		if ("2.16.840.1.101.3.4.2.1".equals(digestAlgOidForTimeStamps)) {
			alg = "SHA-256";
		}else if ("2.16.840.1.101.3.4.2.2".equals(digestAlgOidForTimeStamps)) {
			alg = "SHA-384";
		}else if ("2.16.840.1.101.3.4.2.3".equals(digestAlgOidForTimeStamps)) {
			alg = "SHA-512";
		}else if ("1.2.840.113549.2.5".equals(digestAlgOidForTimeStamps)) {
			alg = "MD5";
		}else if ("1.3.36.3.2.1".equals(digestAlgOidForTimeStamps)) {
			alg = "RIPEMD160";
		}

		return alg;
	}



}
