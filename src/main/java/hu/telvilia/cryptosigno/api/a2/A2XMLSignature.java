package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiConstants;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.InvalidMimeTypeException;
import hu.telvilia.cryptosigno.api.InvalidXMLSignatureException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLConstants;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Transforms;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttrAuthoritiesCertValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttributeRevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.SignedInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;
import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPEncodeException;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.OCSPVerifyException;
import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampRequestException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.XMLSignatureCreationSupport;
import hu.telvilia.cryptosigno.api.a2.ac.objects.AttributeCertificate_;
import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPAvailabilityInfos;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPChecker;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPUtils;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertificateStatus;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.GoodInfo;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.RevokedInfo_;
import hu.telvilia.cryptosigno.api.a2.policy.SignaturePolicy;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampChecker;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xas.A1XMLOfflineResolver;
import hu.telvilia.cryptosigno.api.a2.xas.A1XMLResolverLocalFilesystem;
import hu.telvilia.cryptosigno.api.a2.xas.A2XMLResolverReference;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.DefaultCRLAccessHelper;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;
import hu.telvilia.cryptosigno.api.a2.xml.objects.AnyElement;
import hu.telvilia.cryptosigno.api.a2.xml.objects.CommitmentTypeIndication;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DataObjectFormat;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Digester;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DigesterOutputStream;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.IssuerSerial;
import hu.telvilia.cryptosigno.api.a2.xml.objects.MessageImprint;
import hu.telvilia.cryptosigno.api.a2.xml.objects.OfflineResource;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ProperCRLInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignaturePolicyIdentifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignatureProductionPlace;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerCertifiedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerClaimedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CRLRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertIDType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CommitmentTypeIndicationType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.DataObjectFormatType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.IncludeType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.OCSPRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SignaturePolicyIdentifierType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SignatureProductionPlaceType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SignerRoleType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SigningCertificate;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.XMLType;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SortedMap;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.utils.URI;
import org.w3c.dom.Comment;
import org.w3c.dom.NodeList;
import telvilia.tsa.asn.cms.CMSException;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.tsa.init.TSAModel;
import telvilia.tsa.util.UTIL;

/**
 * Contains a single XML signature, generates the
 * xml signature block from it and inserts it into resultDocument.
 */
class A2XMLSignature extends XMLSignature {

    protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");

    private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    private A2XMLSignatureFactory context;
    private XASSignature xasSignature;
    // Processing mode; 0 while adding a parallel or counter signature
    private int mode;
    private Signature signatureEngine;
    private ObjectContainer documentObjectContainer;
    private ObjectContainer childObject;
    private Transforms transforms;
    private X509Certificate signerCertificate;
    private Date signingDate;
    private Date validationTime;
    private Date signingTime;
    private TreeMap idCounters;
    private Vector dataObjectFormats;
    private Vector timeStampIncludes;
    private Vector detachedElements;
    private Vector dataObjectReferences;
    private Vector elementReferences;
    private Element referenceElement;
    private Element auxElement;
    private Element qualifyingProperties;
    private Element signedProperties;
    private Element signatureElement;
    private Element signedDataObjectProperties;
    private Element unsignedProperties;
    private Element unsignedPropertiesElement;
    private CertificateValuesType certificateValues;
    private AttrAuthoritiesCertValuesType attrAuthoritiesCertValues;
    private RevocationValuesType revocationValues;
    private AttributeRevocationValuesType attributeRevocationValues;
    private VerificationReport certificateSource;
    private boolean completed;
    private String randomIdPattern;
    private boolean cacheHit;
    private boolean complete;
    int gracePeriodMinutes;
    private boolean afterGracePeriod;
    private boolean checkSignatureTimeStamp;
    private Vector trustAnchors;
    private ArrayList timeStamps;
    private ArrayList referenceList;
    private XMLMultipleSignature multipleSignature;
    private ArrayList dataObjectReferences2;
    private String cachedXAdESNamespace;
    private ArrayList acRoles;
    private ArrayList acHolderPkcs;
    private ArrayList acIssuerPkcs;

    private Element signatureProperties;

	private boolean timeStampRequired;


    A2XMLSignature(A2XMLSignatureFactory factory) {

        context = factory;
        // Mode 2 is the default. addParallelSignature and addCounterSignature set it to 0 once
        // their input checks pass.
        mode = 2;
        idCounters = new TreeMap();
        dataObjectReferences2 = new ArrayList();
        // Canonicalization algorithm
        c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

        acRoles = new ArrayList();
        acHolderPkcs = new ArrayList();
        acIssuerPkcs = new ArrayList();
    }




    /**
     * Creates a new XAdES signature in resultDocument over the configured references and signs it
     * with key. certChain[0] must be the signer certificate.
     */
    void signDocument(Document resultDocument, String signatureBase,
                      PrivateKey key, X509Certificate[] certChain, X509CRL[] crls)
        throws InvalidKeyException, MalformedURLException,
        BadApiUsageException, InvalidMimeTypeException, ApiXMLException,
        InvalidXMLSignatureException {

        // set the signing date and time
        signingDate = context.apiControl.timeChecker.getDate2();
        // prepare DataObjectFormats for individual references
        dataObjectFormats = new Vector();
        // prepare for DataTimeStamp references
        timeStampIncludes = new Vector();
        // Check restrictions
        XMLSignContext signContext = getSignContext();
        // The first certificate in the chain is the signer's. An empty or null chain fails here,
        // outside the try block, so that error is not turned into ApiXMLException.
        X509Certificate cert = certChain[0];
        checkQualifiedCertificate(cert);
        // check certificate purpose
        checkCertKeyUsage(cert);
        // check restrictions on detached reference URIs
        checkDetachedReferenceUris();
        // check the time stamp requirements
        checkTimeStampRequirements(signContext);
        String signatureMethod = chooseSignatureMethod(cert, key, signContext);
        checkKeyAlgorithmMatch(key, cert);
        writeOutput(signatureMethod);

        // All checks up to here run before resultDocument is touched in this method. Their
        // exceptions propagate unwrapped because they are outside the try block.
        validateCompleteRefs(certChain, crls);

        boolean addComment = true;
        // Only a Boolean TRUE suppresses the header comment. A missing value or one of another
        // type keeps it.
        if (Boolean.TRUE.equals(signContext.getStandardAuxData("NoDocumentComment"))) {
            addComment = false;
        }
        // The comment is appended before the signature, so in document order it comes before the
        // Signature element.
        if (addComment)
            resultDocument.appendChild(resultDocument.createComment(
                    buildReportHeader(signContext)));

        // create (but do not insert yet)
        // an enveloped Signature with the right signature method
        // and canonicalization
        xasSignature = createSignature(resultDocument, signatureBase, signatureMethod,
                        signContext.getCanonicalizationMethod());

        // XAdES Stage1: set Id attribute and target to the signed element
        // (default Target="Signature")
        String idAndTarget = "Signature";
        if (signContext.getIdAndTarget() != null) {
            idAndTarget = signContext.getIdAndTarget();
        }

        // The timestamp element is added to the signature element before that element is appended
        // to the document.
        appendTimeStampElement(xasSignature.getElement(), idAndTarget);

        boolean signatureContextInsertion = false;

        try {
            // append signature to the output
            appendSignature(resultDocument);
            configureResolvers(xasSignature, signContext,
                    dataObjectReferences2);
            // add KeyInfo
            addKeyInfo(certChain, crls);
            // Now create QualifyingProperties
            buildQualifyingProperties(certChain, crls);
// XAdES Stage1: create references
            addDetachedReferences();
            addDataObjectReferences();
            appendDataObjectFormats();
            addCommitmentTypeIndication();
            // append data object timestamps
            addDataObjectsTimeStamps();
            // add a newline before the document object container
            xasSignature.getElement().insertBefore(
                resultDocument.createTextNode("\n"),
                documentObjectContainer.getElement()
            );

            // get the CompleteReference(?)s
            appendCompleteReferences(certChain, crls);
            addFormatComment();

            // With no signature engine set, the signature uses the default signing path. Otherwise
            // the engine is used with the key.
            if (signatureEngine == null) {
                xasSignature.sign(key);
            } else {
                xasSignature.signWithEngine(key, signatureEngine);
            }

            // Signature timestamps are processed only after the signature value has been computed.
            // If the sign context is not an XMLSignatureContext, the cast fails and is reported as
            // ApiXMLException.
            processSignatureTimeStamps((XMLSignatureContext) signContext);

            isLenientFormat();

            signatureContextInsertion = true;

        } catch (MalformedURLException x) {
            throw x;
        } catch (BadApiUsageException x) {
            throw x;
        } catch (InvalidMimeTypeException x) {
            throw x;
        } catch (ApiXMLException x) {
            throw x;
        } catch (InvalidXMLSignatureException x) {
            // Declared exceptions pass through unchanged. Any other exception, runtime ones
            // included, is wrapped in ApiXMLException with its message and cause.
            throw x;
        } catch (Exception x) {
            throw new ApiXMLException(x.getMessage(), x);

        }
    } // <- signDocument


    /**
     * Adds a parallel signature to inputSignature and returns a new XMLMultipleSignature with it.
     * Each entry in includeIDs must be '#' followed by the Id of an element in that document.
     * Enveloped signatures and mixed XAdES namespaces are refused.
     */
    XMLMultipleSignature addParallelSignature(XMLMultipleSignature inputSignature, String[] includeIDs, PrivateKey key, X509Certificate[] certChain, X509CRL[] crls)
        throws InvalidKeyException, MalformedURLException,
        BadApiUsageException, InvalidMimeTypeException, ApiXMLException,
        InvalidXMLSignatureException {

        // init helpers
        StringBuffer tempBuf = new StringBuffer();
        // init RandomIdPattern if not present

        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS");

        // The default pattern is "_" followed by the current system time as
        // yyyy.MM.dd.HH.mm.ss.SSS. It comes from new Date(), not the API clock used for
        // signingDate. Only a String RandomIdPattern aux value replaces it; null or other types
        // keep the default.
        randomIdPattern = new StringBuffer("_").append(df.format(new Date())).toString();
        if (getSignContext().getStandardAuxData("RandomIdPattern") instanceof String) {
            randomIdPattern = (String) getSignContext().getStandardAuxData("RandomIdPattern");
        }
        // set the signing date and time
        signingDate = context.apiControl.timeChecker.getDate2();
        // prepare DataObjectFormats for individual references
        dataObjectFormats = new Vector();
        // prepare for DataTimeStamp references
        timeStampIncludes = new Vector();

        // Check restrictions
        XMLSignContext signContext = getSignContext();
        X509Certificate cert = certChain[0];
        checkQualifiedCertificate(cert);
        // check certificate purpose
        checkCertKeyUsage(cert);
        // check restrictions on detached reference URIs
        checkDetachedReferenceUris();
        // check the time stamp requirements
        checkTimeStampRequirements(signContext);
        String signatureMethod = chooseSignatureMethod(cert, key, signContext);
        checkKeyAlgorithmMatch(key, cert);
        writeOutput(signatureMethod);

        validateCompleteRefs(certChain, crls);

        Element parallelSigElement;
        try {
            this.multipleSignature = new XMLMultipleSignature(inputSignature);

            parallelSigElement = this.multipleSignature.getFirstSignatureElement();
            XASSignature xasInputSignature = new XASSignature(parallelSigElement, this.multipleSignature.getBaseURI());
            xasInputSignature.setSigningMode(false);

            // an enveloped signature has a reference with an empty URI
            boolean envelopedSignature = false;
            SignedInfo mySignedInfo = xasInputSignature.getSignedInfo();
            int myReferenceCount = mySignedInfo.getLength();
            for (int i = 0; i < myReferenceCount; i++) {
                // A reference with an empty URI marks the first signature as enveloped. A parallel
                // signature is refused for it, and nothing has been added at that point.
                if ("".equals(mySignedInfo.item(i).getURI())) {
                    envelopedSignature = true;
                    break;
                }
            }
            if (envelopedSignature) {
                throw new ApiXMLException("Impossible to add parallel Signature element to enveloped XML signature");
            }

            // check includeids
            int numberOfRefs = 0;
            // A null includeIDs is treated like an empty array, so no ids are checked here.
            if (includeIDs != null)
                numberOfRefs = includeIDs.length;
            for (int i = 0; i < numberOfRefs; i++) {
                String elementIdWithNumberCharacter = includeIDs[i];
                // skip the '#'
                if (elementIdWithNumberCharacter.startsWith("#")) {
                    // Only ids of the form '#...' get this far. The part after '#' must name an
                    // element in this document, so every id is checked before any reference is
                    // created.
                    String elementId = Util.Substr(elementIdWithNumberCharacter, 2);
                    Element referredElement = XMLUtils.GetElementById(multipleSignature.getDocument(), elementId);
                    if (referredElement == null) {
                        tempBuf.setLength(0);
                        tempBuf.append("No element in this multiple signature document with Id: ").append(elementId);
                        throw new ApiXMLException(tempBuf.toString());
                    }
                } else {
                    tempBuf.setLength(0);
                    tempBuf.append("Bad Id in includeids parameter: ").append(elementIdWithNumberCharacter).append(", must start with '#'");
                    throw new ApiXMLException(tempBuf.toString());
                }
            }

            // The mode changes only after all input checks have passed. A rejected call leaves it
            // as it was.
            mode = 0;

            this.initCanonicalizationMethod();
            String otherNS;
            // Picks the XAdES namespace the document must not contain. If getC14nAlgorithmUri()
            // equals the v1.2.2 namespace, v1.3.2 elements are rejected; any other value makes
            // v1.2.2 elements the rejected ones.
            if (getC14nAlgorithmUri().equals("http://uri.etsi.org/01903/v1.2.2#")) {
                otherNS = "http://uri.etsi.org/01903/v1.3.2#";
            } else {
                otherNS = "http://uri.etsi.org/01903/v1.2.2#";
            }

            // the whole document must not use the other XAdES namespace
            Node n = parallelSigElement;
            // Climbs to the topmost ancestor so the namespace check covers the whole document, not
            // just the first signature.
            while (n.getParentNode() != null) {
                n = n.getParentNode();
            }
            int modifiedElementsCountWantZero = 0;
            modifiedElementsCountWantZero = XMLUtils.AllChildCountWithNamespace(n, otherNS);
            if (modifiedElementsCountWantZero > 0) {
                tempBuf.setLength(0);
                tempBuf.append("Inconsistent XAdES namespaces, ").append(modifiedElementsCountWantZero).append(" element found with ").append(otherNS).append(" bad namespace");
                throw new ApiXMLException(tempBuf.toString());
            }

            // The document is wrapped before the new signature is created in it, so
            // createSignature works on the wrapped document.
            this.wrapInMultipleSignature();

            xasSignature = createSignature(multipleSignature.getDocument(), multipleSignature.getBaseURI(), signatureMethod,
                signContext.getCanonicalizationMethod());

            String IdAndTarget = "Signature";
            if (signContext.getIdAndTarget() != null) {
                IdAndTarget = signContext.getIdAndTarget();
            }
            tempBuf.setLength(0);
            // The new Id is randomIdPattern, "_" and the target. For example, the pattern "_abc"
            // with the default target gives "_abc_Signature".
            tempBuf.append(randomIdPattern).append("_").append(IdAndTarget);

            xasSignature.setId(tempBuf.toString());

            // add the included elements to this signature
            addReferences(includeIDs);

            // configure resolvers
            configureResolvers(xasSignature, signContext, dataObjectReferences2);

            // add KeyInfo
            addKeyInfo(certChain, crls);
            // Now create QualifyingProperties
            buildQualifyingProperties(certChain, crls);
// XAdES Stage1: create references
            addDetachedReferences();
            addDataObjectReferences();
            appendDataObjectFormats();
            addCommitmentTypeIndication();
            // append data object timestamps
            addDataObjectsTimeStamps();
            // add a newline before the document object container
            xasSignature.getElement().insertBefore(
                multipleSignature.getDocument().createTextNode("\n"),
                documentObjectContainer.getElement()
            );

            // get the CompleteReference(?)s
            appendCompleteReferences(certChain, crls);
            addFormatComment();

            if (signatureEngine == null) {
                xasSignature.sign(key);
            } else {
                xasSignature.signWithEngine(key, signatureEngine);
            }

            processSignatureTimeStamps((XMLSignatureContext) signContext);

            isLenientFormat();

        } catch (MalformedURLException x) {
            throw x;
        } catch (BadApiUsageException x) {
            throw x;
        } catch (InvalidMimeTypeException x) {
            throw x;
        } catch (ApiXMLException x) {
            throw x;
        } catch (InvalidXMLSignatureException x) {
            throw x;
        } catch (Exception x) {
            // Any other exception is wrapped in ApiXMLException with its message and cause, as in
            // signDocument.
            throw new ApiXMLException(x.getMessage(), x);
        }
        try {
            // The result is a new XMLMultipleSignature built from the modified one. A failure here
            // is also reported as ApiXMLException.
            return new XMLMultipleSignature(this.multipleSignature);
        } catch (Exception e) {
            throw new ApiXMLException(e.getMessage(), e);
        }
    }

    /**
     * Adds a counter signature to the given Signature element.
     */
    XMLMultipleSignature addCounterSignature(XMLMultipleSignature inputSignature, Element counterSignedElement, PrivateKey key, X509Certificate[] certChain, X509CRL[] crls)
        throws InvalidKeyException, MalformedURLException,
        BadApiUsageException, ApiXMLException,
        InvalidXMLSignatureException {

        // init helpers
        StringBuffer tempBuf = new StringBuffer();
        // init RandomIdPattern if not present

        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS");

        // The default Id pattern is built as in addParallelSignature. Only a String aux value
        // overrides it.
        randomIdPattern = new StringBuffer("_").append(df.format(new Date())).toString();
        if (getSignContext().getStandardAuxData("RandomIdPattern") instanceof String) {
            randomIdPattern = (String) getSignContext().getStandardAuxData("RandomIdPattern");
        }
        // set the signing date and time
        signingDate = context.apiControl.timeChecker.getDate2();
        // prepare DataObjectFormats for individual references
        dataObjectFormats = new Vector();
        // prepare for DataTimeStamp references
        timeStampIncludes = new Vector();

        // Check restrictions
        XMLSignContext signContext = getSignContext();
        X509Certificate cert = certChain[0];
        checkQualifiedCertificate(cert);
        // check certificate purpose
        checkCertKeyUsage(cert);
        // check restrictions on detached reference URIs
        checkDetachedReferenceUris();
        // check the time stamp requirements
        checkTimeStampRequirements(signContext);
        String signatureMethod = chooseSignatureMethod(cert, key, signContext);
        checkKeyAlgorithmMatch(key, cert);
        writeOutput(signatureMethod);

        validateCompleteRefs(certChain, crls);

        try {
            this.multipleSignature = new XMLMultipleSignature(inputSignature);

            // A counter signature signs only the counter signed element. Any detached or inside
            // document, or a root element, in the sign context is rejected.
            if (signContext.getDetachedToBeSignedInfos().size() > 0) {
                throw new ApiXMLException("CounterSignature should not contain signed detached document");
            }
            if (signContext.getInsideToBeSignedInfos().size() > 0) {
                throw new ApiXMLException("CounterSignature should not contain signed inside document");
            }
            if (signContext.getRootElement() != null) {
                throw new ApiXMLException("CounterSignature should not contain root element");
            }

            // The counter signature reaches the signed element through its Id, so an element
            // without one is refused.
            String referredSignatureId = this.getIdAttribute(counterSignedElement);
            if (Util.Empty(referredSignatureId)) {
                throw new ApiXMLException("The provided Signature element has no Id. "
                    + "Id attribute is mandatory to add CounterSignature to this Signature element.");
            }

            mode = 0;

            this.initCanonicalizationMethod();
            String otherNS;
            if (getC14nAlgorithmUri().equals("http://uri.etsi.org/01903/v1.2.2#")) {
                otherNS = "http://uri.etsi.org/01903/v1.3.2#";
            } else {
                otherNS = "http://uri.etsi.org/01903/v1.2.2#";
            }

            // the counter signed element must not use the other XAdES namespace
            Node n = counterSignedElement;
            // Unlike the parallel case, only the subtree of the counter signed element is scanned
            // for the other namespace, not the whole document.
            int modifiedElementsCountWantZero = 0;
            modifiedElementsCountWantZero = XMLUtils.AllChildCountWithNamespace(n, otherNS);
            if (modifiedElementsCountWantZero > 0) {
                tempBuf.setLength(0);
                tempBuf.append("Inconsistent XAdES namespaces, ").append(modifiedElementsCountWantZero).append(" element found with ").append(otherNS).append(" bad namespace");
                throw new ApiXMLException(tempBuf.toString());
            }

            xasSignature = createSignature(multipleSignature.getDocument(), multipleSignature.getBaseURI(), signatureMethod,
                signContext.getCanonicalizationMethod());

            String IdAndTarget = "Signature";
            if (signContext.getIdAndTarget() != null) {
                IdAndTarget = signContext.getIdAndTarget();
            }
            tempBuf.setLength(0);
            tempBuf.append(randomIdPattern).append("_").append(IdAndTarget);

            xasSignature.setId(tempBuf.toString());

            // add the counter signed element to this signature
            addCounterSignatureReference(counterSignedElement);

            // add KeyInfo
            addKeyInfo(certChain, crls);

            // Now create QualifyingProperties
            buildQualifyingProperties(certChain, crls);

            // Detached and data object references are not added here, since the checks above
            // already exclude documents to sign.
            appendDataObjectFormats();
            addCommitmentTypeIndication();

// append data object timestamps
            addDataObjectsTimeStamps();

            // add a newline before the document object container
            xasSignature.getElement().insertBefore(
                multipleSignature.getDocument().createTextNode("\n"),
                documentObjectContainer.getElement()
            );

            // get the CompleteReference(?)s
            appendCompleteReferences(certChain, crls);
            addFormatComment();

            if (signatureEngine == null) {
                xasSignature.sign(key);
            } else {
                xasSignature.signWithEngine(key, signatureEngine);
            }

            processSignatureTimeStamps((XMLSignatureContext) signContext);

            isLenientFormat();

        } catch (MalformedURLException x) {
            throw x;
        } catch (BadApiUsageException x) {
            throw x;
        } catch (ApiXMLException x) {
            throw x;
        } catch (InvalidXMLSignatureException x) {
            throw x;
        } catch (Exception x) {
            throw new ApiXMLException(x.getMessage(), x);
        }
        try {
            // The result is a new XMLMultipleSignature built from the modified one. Constructor
            // failures become ApiXMLException.
            return new XMLMultipleSignature(this.multipleSignature);
        } catch (Exception e) {
            throw new ApiXMLException(e.getMessage(), e);
        }
    }

	VerificationReport verifySignature(Element signatureElement, String baseURI,
			PublicKey validatingKey) {

		StringBuffer b = new StringBuffer();
		if (log.isDebugEnabled()) {
			b.append("\n.........................................................................................\n");
			b.append("\t\tBEGIN: A2XMLSignature.verifySignature");
			b.append("\nSignature element: ");
			b.append(XMLUtils.GetIdOf(signatureElement));
			b.append("\nBase URI: ");
			b.append(baseURI);
			b.append("\nImmediate verification: ");
			b.append((validatingKey == null));
			b.append("\n. . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .\n");
			log.debug(b.toString());
		}
		validationTime = context.apiControl.timeChecker.getDate2();
		completed = false;
		if (validatingKey == null) {
			completed = true;
		}

		certificateSource = new VerificationReport();
		timeStamps = new ArrayList();
		referenceList = new ArrayList();
		XMLVerifyContext verifyContext = getVerifyContext();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS");

		randomIdPattern = (new StringBuffer()).append("_")
				.append(sdf.format(new Date())).toString();
		if (getVerifyContext().getStandardAuxData("RandomIdPattern") instanceof String) {
			randomIdPattern = (String) getVerifyContext().getStandardAuxData(
					"RandomIdPattern");
		} 
		try {
			xasSignature = parseSignature(signatureElement, baseURI,
					validatingKey);
			int xadesCount = XMLUtils.AllChildCountWithNamespace(
					signatureElement, "http://uri.etsi.org/01903/v1.3.2#");
			if (xadesCount > 0)
				certificateSource.setExploredFormatType(2);
			int xades12Count = XMLUtils.AllChildCountWithNamespace(
					signatureElement, "http://uri.etsi.org/01903/v1.2.2#");

			if ((xadesCount > 0) && (xades12Count > 0)) {
				certificateSource
						.appendInvalidVerification(
								"verifySignature",
								0,
								"XML signature contains XAdES v1.2.2 and v1.3.2 namespace also",
								log);
				throw new ApiXMLException(
						"XML signature contains XAdES v1.2.2 and v1.3.2 namespace also");
			}
			String xadesSignatureVersion = XMLUtils
					.GetCommentFromIgnoreEmptyLines(getElement());
			if (xadesSignatureVersion != null) {
				if (xadesSignatureVersion
						.indexOf("http://www.melasz.hu/uri/ready/xades/v.1.0.0") > -1)
					certificateSource
							.setExploredFormatType(0);
				else if (xadesSignatureVersion
						.indexOf("http://www.melasz.hu/uri/ready/xades/v.2.0.0") > -1) {
					certificateSource
							.setExploredFormatType(3);
				}
			}
			if (xadesSignatureVersion == null) {
				if ((verifyContext.getFormatType() == XMLConstants.FORMAT_TYPE_MMM)
						&& (xadesCount == 0)) {
					certificateSource
							.setExploredFormatType(0);
				}

				if ((verifyContext.getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20)
						&& (xadesCount > 0)) {
					certificateSource
							.setExploredFormatType(3);
				}
			}

			configureResolvers(xasSignature, verifyContext, dataObjectReferences2);

			certificateSource.setExploredFormatType(xasSignature.getSignatureIndex());

			certificateSource.setSignatureName(xasSignature.getSignedInfo().getSignatureMethodURI());

			extractSignedText();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// serialize the whole document, starting from its root
			Node node = xasSignature.getElement();
			while (node.getParentNode() != null) {
				node = node.getParentNode();
			}
			Util.WriteTo(node, baos, true);
			certificateSource.setMessage(new String(baos.toByteArray(),
					"UTF-8"));

			boolean result = false;

			KeyInfo keyInfo = xasSignature.getKeyInfo();

			PublicKey publicKey = null;

			if (context.cache == null) {
				if (validatingKey == null) {
					if (keyInfo == null) {
						certificateSource
								.appendInvalidVerification(
										"verifySignature",
										2,
										"XML signature doesn't contain KeyInfo element",
										log);
						throw new InvalidKeyException(
								"XML signature doesn't contain KeyInfo element");
					}
					publicKey = xasSignature.getKeyInfo().getPublicKey();

					if (publicKey == null) {
						certificateSource
								.appendInvalidVerification(
										"verifySignature",
										1,
										"XML signature doesn't contain public key",
										log);
						throw new InvalidKeyException(
								"XML signature doesn't contain public key");
					}

					try {
						result = xasSignature.checkSignatureValue(publicKey);
					} catch (Exception e) {
					}
				} else {
					try {
						publicKey = validatingKey;
						result = xasSignature.checkSignatureValue(validatingKey);
					} catch (Exception e) {
					}
				}
			}

			if (context.cache != null) {
				if (validatingKey == null) {
					if (keyInfo == null) {
						certificateSource
								.appendInvalidVerification(
										"verifySignature",
										2,
										"XML signature doesn't contain KeyInfo element",
										log);
						throw new InvalidKeyException(
								"XML signature doesn't contain KeyInfo element");
					}
					publicKey = xasSignature.getKeyInfo().getPublicKey();

					if (publicKey == null) {
						certificateSource
								.appendInvalidVerification(
										"verifySignature",
										1,
										"XML signature doesn't contain public key",
										log);
						throw new InvalidKeyException(
								"XML signature doesn't contain public key");
					}

					try {
						result = xasSignature.checkSignatureValue(publicKey);
						context.cache.put("sigok", new Boolean(result));
						if (log.isDebugEnabled()) {
							b.setLength(0);
							b.append("~~~~~ CACHE.PUT('sigok',");
							b.append(result);
							b.append(")");
							log.debug(b.toString());
						}
					} catch (Exception e) {
					}
				} else {
					try {
						publicKey = validatingKey;
						boolean cached = false;
						if (context.cache.get("sigok") != null) {
							Boolean answer = (Boolean) context.cache.get("sigok");
							result = answer.booleanValue();
							cached = true;
							if (log.isDebugEnabled()) {
								b.setLength(0);
								b.append("~~~~~ CACHE.GET('sigok')=");
								b.append(answer);
								log.debug(b.toString());
							}
						}
						if (!cached) {
							result = xasSignature.checkSignatureValue(validatingKey);
						}
					} catch (Exception e) {
					}
				}
			}
			String problem = checkReferenceHashes();
			if ((Util.Empty(problem)) && (result == false)) {
				problem = "XMLDSIG 3.2.2 core signature validation failed";
			}

			if (result == false) {
				certificateSource
						.appendInvalidVerification(
								"verifySignature",
								3,
								(new StringBuffer())
										.append("Signature tampered: ")
										.append(problem).toString(), log);

			}

			loadKeyInfo(publicKey);

			certificateSource.setVerified(false);

			if (certificateSource.getSignerOrSigningCertificate() != null) {
				boolean b_ = (Util
						.ContainsQcCompliance(certificateSource
								.getSignerCertificate()));
				certificateSource.setVerified(b_);
			}

			if (certificateSource.getSignerOrSigningCertificate() != null) {
				try {
					if (verifyContext.getSignaturePolicy() == null) {
						context.apiControl.certificateChecker.checkKeyUsage(
								certificateSource.getSignerCertificate(),
								2);
					} else {
						verifyContext.getSignaturePolicy().checkKeyUsage(
								certificateSource.getSignerCertificate());
					}
				} catch (Exception ex) {
					throw new InvalidKeyException(ex.getMessage());
				}
			}

			checkTimeStampRequirements(verifyContext);

			if ((verifyContext.getFormatType() == XMLConstants.FORMAT_TYPE_STANDARD)
					|| (verifyContext.getFormatType() == XMLConstants.FORMAT_TYPE_STANDARD_132))
				if (XMLUtils
						.SelectObjectWithQualifyingProperties(xasSignature
								.getElement()) == null) {

					certificateSource.setValidity(result);
					return certificateSource;
				}

			boolean formatOK = true;

				if (!checkFormat())
					formatOK = false;
				if (!parseQualifyingProperties())
					formatOK = false;
				if (!verifySignedProperties())
					formatOK = false;
				if (!parseSignedInfo())
					formatOK = false;

				parseTimeStampProperties();

				processSignatureTimeStamps(verifyContext);

				addRefsAndValues();

				if (!completed) {
					XMLUtils.AmendSignatureElementWithUnsignedSignaturePropertiesElement(xasSignature.getElement(), getC14nAlgorithmUri());
				}

				requestRefsOnlyTimeStamp();

				completeAtVerify();

				parseArchiveTimeStamps();

				if (!verifyByFormat())
					formatOK = false;

				addArchiveTimeStamp();

				ByteArrayOutputStream baos2 = new ByteArrayOutputStream();

				Node node2 = xasSignature.getElement();
				while (node2.getParentNode() != null) {
					node2 = node2.getParentNode();
				}
				Util.WriteTo(node2, baos2, true);
				certificateSource.setMessage(new String(baos2.toByteArray(),
						"UTF-8"));

				if (!completed) {
					if (context.trustServiceStatusList == null) {
						CertPathBuilderAndValidatorResult result2 = this.context.apiControl.certificateChecker
								.buildAndValidatePathForward(
										certificateSource
												.getSignerOrSigningCertificate(),
										signingTime, -1, false, trustAnchors);
						certificateSource.setCertPathResult(result2);
						boolean pathKeyOk = xasSignature
								.checkSignatureValue((Key) result2
										.getPublicKey());
						result = (result && pathKeyOk);
					} else {
						boolean keyOk = xasSignature
								.checkSignatureValue(validatingKey);
						result = (result && keyOk);
					}
				}

			ArrayList onePunkto = new ArrayList();
			if (!completed) {
				boolean revocationOk = checkRevocation(onePunkto, Util
						.Empty(certificateSource.getIncompleteInfo()));
				result = (result && revocationOk);
			}
			boolean b2 = checkSignatureStatus(null);

			result = (result && b2);

			if (!Util.Empty(certificateSource.getInvalidInfo())) {
				result = false;
			}

			if (!completed) {
				boolean b3 = checkTimeStampsAndRevocation(onePunkto);
				result = (result && b3);
			}
			if (formatOK) {
				certificateSource.setValidity(result);
			} else {
				certificateSource.appendInvalidVerification("verifySignature",
						4, "Not MMM format", log);
				certificateSource.setValidity(false);
			}

			if ((certificateSource.getResult() == "VALID")
					&& (!Util.Empty(certificateSource.getIncompleteInfo())))
				certificateSource
						.setStatus("INCOMPLETE");
		} catch (Exception ex) {
			certificateSource.setStatus("INVALID");
			certificateSource.addException("verifySignature", 5, ex, log);
		}
		if (log.isDebugEnabled()) {
			b.setLength(0);
			b.append("\n. . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .\n");
			b.append("\t\tEND: A2XMLSignature.verifySignature");
			b.append("\nSignature element: ");
			b.append(XMLUtils.GetIdOf(signatureElement));
			b.append("\nBase URI: ");
			b.append(baseURI);
			b.append("\nImmediate verification: ");
			b.append((validatingKey == null));
			b.append(new StringBuffer().append("\nVerification result: ")
					.append(certificateSource.getResult()).toString());
			b.append("\n.........................................................................................\n");
			log.debug(b.toString());
		}
		return certificateSource;
	}


	private XASSignature createSignature(Document doc, String baseURI,
			String signatureMethodAlgorithm, String digestAlgorithm)
			throws ApiXMLException {

		XASSignature signatureElement = null;
		try {
			signatureElement = new XASSignature(doc, baseURI, signatureMethodAlgorithm,
					digestAlgorithm);
			signatureElement.setSigningMode(true); /*
														 * this signature
														 * created for signing
														 */
			this.mode = 0;
			initCanonicalizationMethod();
		} catch (Exception ex) {
			throw new ApiXMLException("Unable to create XMLSignature", ex);
		}
		return signatureElement;
	}


	private XASSignature parseSignature(Element signatureElement, String baseURI,
			PublicKey key) throws ApiXMLException {

		XASSignature xmlSig = null;
		StringBuffer b = new StringBuffer();
		try {
			this.mode = 1;
			initCanonicalizationMethod();
			if (context.cache == null) {
				xmlSig = new XASSignature(signatureElement, baseURI);

				xmlSig.setSigningMode(false); /*
															 * this signature
															 * created for
															 * verification
															 */
			}
			if (context.cache != null) {
				if (key == null) {
					xmlSig = new XASSignature(signatureElement, baseURI);
					xmlSig.setSigningMode(false);
					context.cache.put("xmlsig", xmlSig);
					if (log.isDebugEnabled()) {
						b.setLength(0);
						b.append("~~~~~ CACHE.PUT('xmlsig',");
						b.append(getElementDescription(xmlSig));
						b.append(")");
						log.debug(b.toString());
					}
				} else {
					if (context.cache.get("xmlsig") == null) {
						xmlSig = new XASSignature(signatureElement, baseURI);
						xmlSig.setSigningMode(false);
						context.cache.put("xmlsig", xmlSig);
						if (log.isDebugEnabled()) {
							b.setLength(0);
							b.append("~~~~~ CACHE.PUT('xmlsig',");
							b.append(getElementDescription(xmlSig));
							b.append(")");
							log.debug(b.toString());
						}
					} else {
						xmlSig = (XASSignature) context.cache.get("xmlsig");
						if (log.isDebugEnabled()) {
							b.setLength(0);
							b.append("~~~~~ CACHE.GET('xmlsig')=");
							b.append(getElementDescription(xmlSig));
							log.debug(b.toString());
						}
					}
				}
			}
		} catch (Exception ex) {
			throw new ApiXMLException("Unable to parse into XMLSignature", ex);
		}
		return xmlSig;
	}


	/**
	 * Returns the base URI.
	 * 
	 * @return base URI
	 */
	public String getBaseURI() {
		return xasSignature.getBaseURI();
	}


	/**
	 * Returns the document that owns this signature.
	 * 
	 * @return <code>Document</code> that owns this signature
	 */
	public Document getOwnerDocument() {
		return this.xasSignature.getElement().getOwnerDocument();
	}


	/**
	 * Returns the enveloping <code>Signature</code> element for this signature.
	 * 
	 * @return <code>Element</code> for this signature
	 */
	public Element getElement() {
		return this.xasSignature.getElement();
	}


	public XMLSignContext getSignContext() {
		return context.signContext;
	}


	public XMLVerifyContext getVerifyContext() {
		return context.verifyContext;
	}


	public XMLSignatureContext getSignatureContext() {
		if (this.mode == 1) {
			return context.verifyContext;
		} else {
			return context.signContext;
		}
	}


	private static void configureResolvers(XASSignature sig,
			XMLSignatureContext sc, ArrayList resolvers) {

		Vector we = XMLSignatureFactory.GetOffLineResources();
		int c = we.size();
		if (c > 0) {
			for (int i = 0; i < c; i++) {
				OfflineResource or = (OfflineResource) we.elementAt(i);
				A1XMLOfflineResolver.Register(or.getRemoteURI(), or
						.getLocalFileName(), or.getMimeType());
			}
		} else {
			A1XMLOfflineResolver.ClearAll();
		}

		Vector searchDirs = sc.getSearchDirectories();
		int searchDirCount = searchDirs.size();
		if (searchDirCount > 0) {
			A1XMLResolverLocalFilesystem sr = new A1XMLResolverLocalFilesystem();
			for (int i = 0; i < searchDirCount; i++) {
				sr.addSearchDirectory((String) searchDirs.elementAt(i));
			}
			sig.addResolver(sr);
			resolvers.add(sr);
		}
		forwardResolverProperties(sig);
		Vector refResolvers = sc.getReferenceResolvers();

		c = refResolvers.size();
		for (int i = 0; i < c; i++) {
			ReferenceResolver ar = (ReferenceResolver) refResolvers.elementAt(i);
			A2XMLResolverReference arr = new A2XMLResolverReference(ar);

			sig.addResolver(arr);
			resolvers.add(arr);
		}
	}


	private static void forwardResolverProperties(XASSignature sig) {
		SignedInfo si = sig.getSignedInfo();
		Properties ps = XMLSignatureCreationSupport.GetProperties();
		for (Enumeration e = ps.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String va = ps.getProperty(key);
			si.setResolverProperty(key, va);
			if (log.isDebugEnabled())
				log.debug((new StringBuffer())
						.append("A2XMLSignature: forwarding: key=").append(key)
						.append(", value=").append(va).toString());
		}
	}


	private void writeOutput(String operationResult)
			throws BadApiUsageException {
		XMLSignContext context = getSignContext();
		if (context.getFormatType() == XMLConstants.FORMAT_TYPE_MMM) {
			checkSha1Profile(operationResult);
		} else if (context.getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20) {
			checkSha256Profile(operationResult);
		}
	}


    /**
     * Checks the signing context against the SHA-1 profile. Each violation adds one line to the
     * buffer instead of throwing at once, so a single BadApiUsageException lists every problem. If
     * nothing is wrong, the method returns without effect.
     */
    private void checkSha1Profile(String a2SignatureInternalName)
            throws BadApiUsageException {

        XMLSignContext signContext = getSignContext();

        StringBuffer sbuf = new StringBuffer();

        //Signature 
        //CanonicalizationMethod
        if (signContext.getCanonicalizationMethod() != "http://www.w3.org/TR/2001/REC-xml-c14n-20010315") {
            // Only inclusive canonical XML without comments is accepted.
            sbuf.append("Invalid canonicalization method: ");
            sbuf.append(signContext.getCanonicalizationMethod());
            sbuf.append("\n");
        }

        //SignatureMethod 
        if (!a2SignatureInternalName
                .equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
            // The SHA-1 profile accepts only the RSA-SHA1 signature method, so a DSA key can never
            // pass it.
            sbuf.append("Invalid signature algorithm: ");
            sbuf.append(a2SignatureInternalName);
            sbuf.append("\n");
        }

        //Type 
        if (signContext.getType() == XMLConstants.TYPE_ENVELOPED) {
            // Type 1 is reported as ENVELOPED, which this profile does not allow.
            sbuf.append("Invalid signature type: ENVELOPED");
            sbuf.append("\n");
        }

        //Reference/Transform 
        //DetachedToBeSignedInfo (DetachedDataObjects)
        java.util.Vector detachedInfos = signContext
                .getDetachedToBeSignedInfos();
        // A reference with null Transforms counts as having none and passes. Only c14n and base64
        // transforms are allowed.
        int length = detachedInfos.size();
        for (int i = 0; i < length; ++i) {
            DetachedToBeSignedInfo tobeSignedData = (DetachedToBeSignedInfo) detachedInfos
                    .elementAt(i);
            Transforms trans = tobeSignedData.getTransforms();
            int len;
            if (trans != null) {
                len = trans.size();
            } else {
                len = 0;
            }

            for (int j = 0; j < len; ++j) {
                String t = (String) trans.elementAt(j);
                if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
                        .equals(t)
                        && !"http://www.w3.org/2000/09/xmldsig#base64".equals(t)) {
                    sbuf.append("Invalid transform algorithm: ");
                    sbuf.append(t);
                    sbuf.append(" in Reference ");
                    sbuf.append(tobeSignedData.toString());
                    sbuf.append("\n");
                }
            }
        }
        //Reference/Transform 
        //SignaturePolicyIdentifier
        SignaturePolicyIdentifier spi = signContext
                .getSignaturePolicyIdentifier();
        // An implicit policy has no transforms or hash of its own, so the policy checks run only
        // for explicit policies.
        if (!spi.isImplicit()) {
            Transforms trans = spi.getTransforms();
            int len;
            if (trans != null) {
                len = trans.size();
            } else {
                len = 0;
            }

            for (int j = 0; j < len; ++j) {
                String t = (String) trans.elementAt(j);
                if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
                        .equals(t)
                        && !"http://www.w3.org/2000/09/xmldsig#base64".equals(t)) {
                    sbuf.append("Invalid transform algorithm: ");
                    sbuf.append(t);
                    sbuf.append(" in SignaturePolicyIdentifier ");
                    sbuf.append(spi.toString());
                    sbuf.append("\n");
                }
            }
        }

        //Reference/DigestMethod 
        // detached data objects
        java.util.Vector detachedInfos1 = signContext
                .getDetachedToBeSignedInfos();
        int length1 = detachedInfos1.size();
        for (int i = 0; i < length1; ++i) {
            DetachedToBeSignedInfo tobeSignedData = (DetachedToBeSignedInfo) detachedInfos1
                    .elementAt(i);
            String digestAlgURI = tobeSignedData.getDigestAlgURI();
            // A null per-reference digest falls back to the context default, so the default must
            // also be SHA-1.
            if (digestAlgURI == null) {
                digestAlgURI = signContext.getDigestMethod();
            }
            if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(digestAlgURI)) {
                sbuf.append("Invalid DigestMethod in DetachedToBeSignedInfo: ");
                sbuf.append(tobeSignedData.toString());
                sbuf.append("\n");
            }
        }
        //Reference/DigestMethod 
        // inside data objects
        java.util.Vector insideInfos = signContext
                .getInsideToBeSignedInfos();
        int length2 = insideInfos.size();
        for (int i = 0; i < length2; ++i) {
            InsideToBeSignedInfo tobeSignedData = (InsideToBeSignedInfo) insideInfos
                    .elementAt(i);
            String digestAlgURI = tobeSignedData.getDigestAlgURI();
            if (digestAlgURI == null) {
                digestAlgURI = signContext.getDigestMethod();
            }
            if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(digestAlgURI)) {
                sbuf.append("Invalid DigestMethod in InsideToBeSignedInfo: ");
                sbuf.append(tobeSignedData.toString());
                sbuf.append("\n");
            }
        }

        //SigningCertificate/CertID/DigestMethod
        if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(signContext
                .getCertDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod for CertID: ");
            sbuf.append(signContext.getCertDigestAlgURI());
            sbuf.append("\n");
        }

        //CompleteRevocationRefs/CRLRefs/CRLRef/DigestMethod
        if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(signContext
                .getCRLDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod for CRLRef: ");
            sbuf.append(signContext.getCRLDigestAlgURI());
            sbuf.append("\n");
        }

        //CompleteRevocationRefs/OCSPRefs/OCSPRef/DigestMethod
        if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(signContext
                .getOCSPDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod for OCSPRef: ");
            sbuf.append(signContext.getOCSPDigestAlgURI());
            sbuf.append("\n");
        }

        //SignaturePolicyIdentifier/SigPolicyHash/DigestMethod
        if (!spi.isImplicit()
                && !"http://www.w3.org/2000/09/xmldsig#sha1"
                        .equals(spi.getDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod in SignaturePolicyIdentifier: ");
            sbuf.append(spi.getDigestAlgURI());
            sbuf.append("\n");
        }

        //KeyInfo - must contain only one X509Data element
        if (signContext.getDetailLevelKeyInfo() == XMLConstants.KEY_INFO_KEY_VALUE
                || signContext.getDetailLevelKeyInfo() == XMLConstants.KEY_INFO_SIGNER_CERT_REF
                || signContext.getIncludeKeyValue()) {
            // Detail levels 1 and 2, or an included KeyValue, add content to KeyInfo beyond
            // X509Data, so each of them is rejected.
            sbuf.append("KeyInfo should contain only X509Data element");
            sbuf.append("\n");
        }

        //DataObjectFormat - is mandatory
        if (signContext.getIncludeDataObjectFormat() == XMLConstants.DATAOBJECTFORMAT_NO) {
            // A value of 0 means no DataObjectFormat is written, and the profile requires one.
            sbuf
                    .append("DataObjectFormat is mandatory, use XMLSignContext.setIncludeDataObjectFormat(XMLConstants.DATAOBJECTFORMAT_IMPLICIT) or ");
            sbuf
                    .append("XMLSignContext.setIncludeDataObjectFormat(XMLConstants.DATAOBJECTFORMAT_IMPLICIT) settings");
            sbuf.append("\n");
        }

        //DataObjectFormat.FileName - cannot be empty
        java.util.Vector insideInfosFileName = signContext
                .getInsideToBeSignedInfos();
        int length3 = insideInfosFileName.size();
        // Only inside objects are required to carry a FileName. Detached objects are not checked
        // for it.
        for (int i = 0; i < length3; ++i) {
            InsideToBeSignedInfo tobeSignedData = (InsideToBeSignedInfo) insideInfosFileName
                    .elementAt(i);
            if (Util.Empty(tobeSignedData.getFileName())) {
                sbuf.append("FileName data is not provided for ");
                sbuf.append(tobeSignedData.toString());
                sbuf.append("\n");
            }
        }

        // Setting 1 for CompleteRevocationRefs is rejected; the message asks for inside references
        // only.
        if (signContext.getIncludeCompleteRevocationRefs() == XMLConstants.COMPLETEREVOCATIONREFS_EXTERNAL) {
            sbuf
                    .append("CompleteRevocationRefs should contain only inside references");
            sbuf.append("\n");
        }

        // An empty buffer means every check passed.
        if (sbuf.length() > 0) {
            throw new BadApiUsageException(sbuf.toString());
        }

    }


    /**
     * Checks the context against the SHA-256 profile. The rules are the same as in
     * checkSha256Profile's SHA-1 counterpart, except that every digest may be SHA-1 or SHA-256 and
     * the signature method may be RSA-SHA1 or RSA-SHA256. Violations are collected and thrown
     * together.
     */
    private void checkSha256Profile(String a2SignatureInternalName)
            throws BadApiUsageException {

        XMLSignContext signContext = getSignContext();

        StringBuffer sbuf = new StringBuffer();

        //Signature 
        //CanonicalizationMethod
        if (signContext.getCanonicalizationMethod() != "http://www.w3.org/TR/2001/REC-xml-c14n-20010315") {
            sbuf.append("Invalid canonicalization method: ");
            sbuf.append(signContext.getCanonicalizationMethod());
            sbuf.append("\n");
        }

        //SignatureMethod 
        if (!a2SignatureInternalName
                .equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1")
                && !a2SignatureInternalName
                        .equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")) {
            sbuf.append("Invalid signature algorithm: ");
            sbuf.append(a2SignatureInternalName);
            sbuf.append("\n");
        }

        //Reference/Transform 
        //DetachedToBeSignedInfo (DetachedDataObjects)
        java.util.Vector detachedInfos = signContext
                .getDetachedToBeSignedInfos();
        int length = detachedInfos.size();
        for (int i = 0; i < length; ++i) {
            DetachedToBeSignedInfo tobeSignedData = (DetachedToBeSignedInfo) detachedInfos
                    .elementAt(i);
            Transforms trans = tobeSignedData.getTransforms();
            int len;
            if (trans != null) {
                len = trans.size();
            } else {
                len = 0;
            }

            for (int j = 0; j < len; ++j) {
                String t = (String) trans.elementAt(j);
                if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
                        .equals(t)
                        && !"http://www.w3.org/2000/09/xmldsig#base64".equals(t)) {
                    sbuf.append("Invalid transform algorithm: ");
                    sbuf.append(t);
                    sbuf.append(" in Reference ");
                    sbuf.append(tobeSignedData.toString());
                    sbuf.append("\n");
                }
            }
        }
        //Reference/Transform 
        //SignaturePolicyIdentifier
        SignaturePolicyIdentifier spi = signContext
                .getSignaturePolicyIdentifier();
        if (!spi.isImplicit()) {
            Transforms trans = spi.getTransforms();
            int len;
            if (trans != null) {
                len = trans.size();
            } else {
                len = 0;
            }

            for (int j = 0; j < len; ++j) {
                String t = (String) trans.elementAt(j);
                if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
                        .equals(t)
                        && !"http://www.w3.org/2000/09/xmldsig#base64".equals(t)) {
                    sbuf.append("Invalid transform algorithm: ");
                    sbuf.append(t);
                    sbuf.append(" in SignaturePolicyIdentifier ");
                    sbuf.append(spi.toString());
                    sbuf.append("\n");
                }
            }
        }

        //Reference/DigestMethod 
        // detached data objects
        java.util.Vector detachedInfos1 = signContext
                .getDetachedToBeSignedInfos();
        int length1 = detachedInfos1.size();
        for (int i = 0; i < length1; ++i) {
            DetachedToBeSignedInfo tobeSignedData = (DetachedToBeSignedInfo) detachedInfos1
                    .elementAt(i);
            String digestAlgURI = tobeSignedData.getDigestAlgURI();
            // As in the SHA-1 profile, a null per-reference digest is checked through the context
            // default.
            if (digestAlgURI == null) {
                digestAlgURI = signContext.getDigestMethod();
            }
            if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(digestAlgURI)
                    && !"http://www.w3.org/2001/04/xmlenc#sha256"
                            .equals(digestAlgURI)) {
                sbuf.append("Invalid DigestMethod in DetachedToBeSignedInfo: ");
                sbuf.append(tobeSignedData.toString());
                sbuf.append("\n");
            }
        }

        //Reference/DigestMethod 
        // inside data objects
        java.util.Vector insideInfos = signContext
                .getInsideToBeSignedInfos();
        int length2 = insideInfos.size();
        for (int i = 0; i < length2; ++i) {
            InsideToBeSignedInfo tobeSignedData = (InsideToBeSignedInfo) insideInfos
                    .elementAt(i);
            String digestAlgURI = tobeSignedData.getDigestAlgURI();
            if (digestAlgURI == null) {
                digestAlgURI = signContext.getDigestMethod();
            }
            if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(digestAlgURI)
                    && !"http://www.w3.org/2001/04/xmlenc#sha256"
                            .equals(digestAlgURI)) {
                sbuf.append("Invalid DigestMethod in InsideToBeSignedInfo: ");
                sbuf.append(tobeSignedData.toString());
                sbuf.append("\n");
            }
        }

        //SigningCertificate/CertID/DigestMethod
        if (!"http://www.w3.org/2000/09/xmldsig#sha1"
                .equals(signContext.getCertDigestAlgURI())
                && !"http://www.w3.org/2001/04/xmlenc#sha256"
                        .equals(signContext.getCertDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod for CertID: ");
            sbuf.append(signContext.getCertDigestAlgURI());
            sbuf.append("\n");
        }

        //CompleteRevocationRefs/CRLRefs/CRLRef/DigestMethod
        if (!"http://www.w3.org/2000/09/xmldsig#sha1"
                .equals(signContext.getCRLDigestAlgURI())
                && !"http://www.w3.org/2001/04/xmlenc#sha256"
                        .equals(signContext.getCRLDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod for CRLRef: ");
            sbuf.append(signContext.getCRLDigestAlgURI());
            sbuf.append("\n");
        }

        //CompleteRevocationRefs/OCSPRefs/OCSPRef/DigestMethod
        if (!"http://www.w3.org/2000/09/xmldsig#sha1"
                .equals(signContext.getOCSPDigestAlgURI())
                && !"http://www.w3.org/2001/04/xmlenc#sha256"
                        .equals(signContext.getOCSPDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod for OCSPRef: ");
            sbuf.append(signContext.getOCSPDigestAlgURI());
            sbuf.append("\n");
        }

        //SignaturePolicyIdentifier/SigPolicyHash/DigestMethod
        if (!spi.isImplicit()
                && !"http://www.w3.org/2000/09/xmldsig#sha1"
                        .equals(spi.getDigestAlgURI())
                && !"http://www.w3.org/2001/04/xmlenc#sha256"
                        .equals(spi.getDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod in SignaturePolicyIdentifier: ");
            sbuf.append(spi.getDigestAlgURI());
            sbuf.append("\n");
        }

        //KeyInfo - must contain only one X509Data element
        if (signContext.getDetailLevelKeyInfo() == XMLConstants.KEY_INFO_KEY_VALUE
                || signContext.getDetailLevelKeyInfo() == XMLConstants.KEY_INFO_SIGNER_CERT_REF
                || signContext.getIncludeKeyValue()) {
            sbuf.append("KeyInfo should contain only X509Data element");
            sbuf.append("\n");
        }

        //DataObjectFormat - is mandatory
        if (signContext.getIncludeDataObjectFormat() == XMLConstants.DATAOBJECTFORMAT_NO) {
            sbuf
                    .append("DataObjectFormat is mandatory, use XMLSignContext.setIncludeDataObjectFormat(XMLConstants.DATAOBJECTFORMAT_IMPLICIT) or ");
            sbuf
                    .append("XMLSignContext.setIncludeDataObjectFormat(XMLConstants.DATAOBJECTFORMAT_IMPLICIT) settings");
            sbuf.append("\n");
        }

        //DataObjectFormat.FileName - cannot be empty
        java.util.Vector insideInfosFileName = signContext
                .getInsideToBeSignedInfos();
        int length3 = insideInfosFileName.size();
        for (int i = 0; i < length3; ++i) {
            InsideToBeSignedInfo tobeSignedData = (InsideToBeSignedInfo) insideInfosFileName
                    .elementAt(i);
            if (Util.Empty(tobeSignedData.getFileName())) {
                sbuf.append("FileName data is not provided for ");
                sbuf.append(tobeSignedData.toString());
                sbuf.append("\n");
            }
        }

        if (signContext.getIncludeCompleteRevocationRefs() == XMLConstants.COMPLETEREVOCATIONREFS_EXTERNAL) {
            sbuf
                    .append("CompleteRevocationRefs should contain only inside references");
            sbuf.append("\n");
        }

        if (sbuf.length() > 0) {
            throw new BadApiUsageException(sbuf.toString());
        }

    }


    private void checkQualifiedCertificate(X509Certificate cert)
            throws BadApiUsageException {
        XMLSignContext signContext = getSignContext();

        // The check applies only to qualified signatures. A non-qualified context accepts any
        // certificate here.
        if (signContext.isQualified()
                && !Util.ContainsQcCompliance(cert)) {
            StringBuffer sbuf = new StringBuffer();
            sbuf
                    .append("Certificate is not suitable for qualified electronic signature ");
            sbuf
                    .append("in absence of qcStatements extension or id-etsi-qcs-QcCompliance OID.\n");
            throw new BadApiUsageException(sbuf.toString());
        }
    }


    private void checkCertKeyUsage(X509Certificate signerCert)
            throws InvalidKeyException {

        XMLSignContext signContext = getSignContext();

        try {
            // Without a signature policy, the generic certificate checker validates key usage.
            // Otherwise the policy's own rule replaces it.
            if (signContext.getSignaturePolicy() == null) {
                this.context.apiControl.certificateChecker
                        .checkKeyUsage(signerCert, ApiConstants.OPER_SIGN);
            } else {
                signContext.getSignaturePolicy().checkKeyUsage(
                        signerCert);
            }
        } catch (Exception ex) {
            // Any failure becomes an InvalidKeyException. Only the message survives; the original
            // exception is not kept as the cause.
            throw new InvalidKeyException(ex.getMessage());
        }

    }


    private void checkDetachedReferenceUris() throws MalformedURLException {

        XMLSignContext signContext = getSignContext();

        boolean noCheckDetachedToBeSignedInfosBeforeSign = false;
        // Only a Boolean TRUE skips the check. A null value, Boolean FALSE or a string "true"
        // still runs it.
        if (Boolean.TRUE.equals(signContext
                .getStandardAuxData("NoCheckDetachedToBeSignedInfosBeforeSign"))) {
            noCheckDetachedToBeSignedInfosBeforeSign = true;
        }

        if (noCheckDetachedToBeSignedInfosBeforeSign) {
            return;
        }

        // detached data objects
        java.util.Vector detachedObjects = signContext
                .getDetachedToBeSignedInfos();
        int len = detachedObjects.size();
        for (int i = 0; i < len; ++i) {
            DetachedToBeSignedInfo detachedData = (DetachedToBeSignedInfo) detachedObjects
                    .elementAt(i);
            String uri = detachedData.getReferenceURI();
            try {
                // The URI object is built only to parse the reference. A parse failure is rethrown
                // as MalformedURLException, and the first bad reference stops the loop.
                new org.apache.xml.utils.URI(uri);
            } catch (org.apache.xml.utils.URI.MalformedURIException ue) {
                throw new MalformedURLException("Bad URI: " + uri);
            }
        }
    }


    private void checkKeyAlgorithmMatch(java.security.PrivateKey privateKey,
            X509Certificate cert) throws InvalidKeyException {

        // The two algorithm names must match exactly, for example "RSA" and "RSA". A mismatch
        // fails before any signature is computed.
        if (!cert.getPublicKey().getAlgorithm().equals(
                privateKey.getAlgorithm())) {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append("Private key algorithm is ");
            sbuf.append(privateKey.getAlgorithm());
            sbuf.append(" public key (from certificate) algorithm is ");
            sbuf.append(cert.getPublicKey().getAlgorithm());
            sbuf.append(" !?");
            throw new InvalidKeyException(sbuf.toString());
        }

    }


    /**
     * Builds the text block with the optional comment, the application, API and signing-time lines
     * between two rows of stars. signingDate must already be set, because both date lines format
     * it.
     */
    private String buildReportHeader(XMLSignContext ctx) {

        // 79 stars make one separator row.
        char[] chars = new char[79];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = '*';
        }
        String stars = new String(chars);

        StringBuffer sb = new StringBuffer();
        sb.append("\n");

        // A null comment is left out entirely, but the blank lines around it are still written.
        if (ctx.getComment() != null) {
            sb.append(ctx.getComment());
            sb.append("\n");
        }

        sb.append("\n");
        sb.append(stars);
        sb.append("\n");
        sb.append("\t");
        sb.append("Application: ");
        sb.append(context.apiControl.getA2ApiModel().getAppName());
        sb.append("\n");
        sb.append("\t");
        sb.append("API:         ");
        sb.append("Example Signing Interop JAVA API");
        sb.append(" v");
        sb.append("2.2.1");
        sb.append(" b");
        sb.append(140);
        sb.append("\n");

        sb.append("\t");
        sb.append("Date:        ");
        sb.append(Util.FormatDateLong(signingDate));
        sb.append(" [");
        sb.append(Util.FormatZuluDate(signingDate));
        sb.append("]");
        sb.append("\n");

        sb.append(stars);
        sb.append("\n");
        return sb.toString();
    }


    private String chooseSignatureMethod(X509Certificate signerCert,
            java.security.PrivateKey privateKey, XMLSignContext ctx)
            throws InvalidKeyException {

        String a2SignatureInternalName = "";
        // The engine is cleared on every call, so a call without a provider leaves it null instead
        // of keeping one from an earlier signing.
        signatureEngine = null;

        if (context.provider != null) {
            signatureEngine = CertUtil.createSignatureForAlgorithm(
                    signerCert.getPublicKey(), context.provider, ctx
                            .getSignatureMethod());
        }
        if (signerCert.getPublicKey() instanceof java.security.interfaces.RSAPublicKey) {
            // An RSA key with the DSA-SHA1 method is switched to RSA-SHA1. Any other requested
            // method is passed through unchanged for RSA.
            if (ctx.getSignatureMethod().equals(
                    "http://www.w3.org/2000/09/xmldsig#dsa-sha1")) {
                a2SignatureInternalName = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
            } else {
                a2SignatureInternalName = ctx.getSignatureMethod();
            }
        } else if (signerCert.getPublicKey() instanceof java.security.interfaces.DSAPublicKey) {
            // A DSA key always gets DSA-SHA1, whatever method was requested.
            a2SignatureInternalName = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
        } else {
            // Keys that are neither RSA nor DSA are rejected before any profile check runs.
            throw new InvalidKeyException(
                    "Unsupported key algorithm in signer certificate: "
                            + signerCert.getPublicKey().getAlgorithm());
        }
        return a2SignatureInternalName;
    }


    /**
     * Supplies a newly generated Id to the given element.
     * 
     * @param timestampObject
     *            the element that gets the Id
     * @param timestampObjectIdPattern
     *            base of the generated Id
     */
    public void appendTimeStampElement(org.w3c.dom.Element timestampObject,
            String timestampObjectIdPattern) {
        // The Id comes from the same counters as all other generated Ids, so it cannot repeat an
        // Id already handed out with the same prefix.
        String newObjectId = generateId(timestampObjectIdPattern);
        XMLSignature.SupplyIdFor(timestampObject, newObjectId);
    }


    private void setContainerId(ObjectContainer target, String pattern) {
        // Containers share the id counters with timestamp elements, so a repeated base still
        // yields distinct Ids.
        target.setId(generateId(pattern));
    }


    /**
     * Generates a unique Id from the given base, followed by a per-base
     * counter.
     * 
     * @param idBase
     *            a <code>String</code> value
     * @return a <code>String</code> value
     */
    public String generateId(String idBase) {
        StringBuffer sbuf = new StringBuffer();
        // In mode 0 the prefix is the XAS signature Id when one is set, and no prefix is used
        // otherwise. Any other mode always uses randomIdPattern.
        if (mode == 0) {
            if (xasSignature != null
                    && !Util.Empty(xasSignature.getId())) {
                sbuf.append(xasSignature.getId());
                sbuf.append("__");
            }
        } else {
            sbuf.append(randomIdPattern);
            sbuf.append("__");
        }
        sbuf.append(idBase);
        String idPattern = sbuf.toString();
        // Counters are keyed by the full prefix, not just the base, so each prefix numbers from 1
        // independently. For example, with XAS Id "S1" and base "Obj", the calls give "S1__Obj-1"
        // and then "S1__Obj-2", while a different base starts again at 1.
        Integer internalCount = (Integer) idCounters.get(idPattern);
        if (internalCount == null) {
            internalCount = new Integer(0);
        }
        internalCount = new Integer(internalCount.intValue() + 1);
        idCounters.put(idPattern, internalCount);

        internalCount = (Integer) idCounters.get(idPattern);
        sbuf.setLength(0);
        sbuf.append(idPattern);
        sbuf.append("-");
        sbuf.append(internalCount);
        return sbuf.toString();
    }


    /**
     * Returns the value of the element's Id attribute.
     * 
     * @param element
     *            a <code>Element</code> value
     * @return a <code>String</code> value
     */
    public String getIdAttribute(org.w3c.dom.Element element) {
        // Under DOM, an absent Id attribute yields an empty string rather than null.
        return element.getAttributeNS(null, "Id");
    }


    /**
     * Supplies a newly generated Id, built from idPattern, to an element that has none yet.
     */
    private void assignId(Element element, String idPattern) {
        XMLSignature.SupplyIdFor(element, generateId(idPattern));
    }

    private String getContainerId(ObjectContainer target) {
        return target.getId();
    }

	
	
	
	/**
	 * Type 1 produces an enveloped signature: if there is no root element, a new cs:Envelope is
	 * created to hold the signature. Any other type adds the signature plus a document object
	 * container.
	 */
	private void appendSignature(Document doc) throws TransformationException, XMLSignatureException
	{
		XMLSignContext signContext = getSignContext();
		String appName = context.apiControl.getModel().getProperty("APP_NAME");
		//Do not use the DEFAULT value
		if(appName.equalsIgnoreCase("default"))
		{
			appName = "Sample Signer Interop JAVA API";
		}
		
		// Yields "2.2.1 b140".
		StringBuffer versionBuffer = new StringBuffer();
		versionBuffer.append("2.2.1");
		versionBuffer.append(" b");
		versionBuffer.append(140);
		
		StringBuffer APINameBuffer = new StringBuffer();
		APINameBuffer.append("Sample Signer Interop JAVA API");
		APINameBuffer.append(" v");
		APINameBuffer.append(versionBuffer);
		
		
		String signedTxt = "";
		if(!Util.Empty(signContext.getToBeSignedText()))
		{
			StringBuffer signedTxtBuffer = new StringBuffer();
			signedTxtBuffer.append(signContext.getToBeSignedText());
			signedTxt = signedTxtBuffer.toString();
		}
		
		
		// The per-signature fields are rebuilt on each call, so nothing from an earlier signature
		// carries over.
		this.documentObjectContainer = new ObjectContainer(doc);
		setContainerId(documentObjectContainer, "Object");
		
		this.childObject = null;
		this.referenceElement = null;
		this.auxElement = null;
		Element element = null;
		Element parentElement = null;
		
		if(signContext.getRootElement()!=null)
		{
			Element selectedRootElement = signContext.getRootElement().getElement();
			
			// The signature goes into a deep copy imported into doc; apart from the ID stripping
			// below, the caller's root element stays as it was.
			Node tempRootElement = doc.importNode(signContext.getRootElement().getElement().cloneNode(true),true);
			doc.appendChild(tempRootElement);
			element = (Element)tempRootElement;
			
			Element originRoot = signContext.getParentElementForSignature().getElement();
			// Finds the copy of the signature's parent inside the copied tree: first by its ID
			// attributes, then by its invisible ID.
			parentElement = XMLUtils.FindElementByIds(doc,XMLUtils.GetIdsOf(originRoot));
			if(parentElement==null)
			{
				parentElement = XMLUtils.FindElementByInvisibleId(doc, XMLUtils.GetInvisibleId(originRoot));
			}
			
			//Remove temporary IDs
			if(signContext.getRootElement()!=null)
			{
				XMLUtils.RemoveInvisibleId(signContext.getRootElement().getElement());
			}
			
			if(signContext.getParentElement()!=null)
			{ 
				XMLUtils.RemoveInvisibleId(signContext.getParentElement().getElement());
			}
			
			XMLUtils.RemoveInvisibleId(element);
			if(parentElement!=null)
			{
				XMLUtils.RemoveInvisibleId(parentElement);
			}
		}
		
		String idSTR = "";
		if(signContext.getType()==XMLConstants.TYPE_ENVELOPED)
		{
			if(signContext.getRootElement()==null)
			{
				//XML Document to be signed does not exist, so create a new one
				
				//ENVELOPE
				String envelopeNamespace = "http://www.telvilia.hu/ns/cs#";
				String envelopeNSPrefix = "cs";
				String envelopeName = "Envelope";
				//NS
				String CUSTOMNBS = "http://www.telvilia.hu/ns/cs#";

				//Create element
				Element Envelope = doc.createElementNS(envelopeNamespace,envelopeNSPrefix+":"+envelopeName);
				//Create attributes
				Envelope.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:"+envelopeNSPrefix,envelopeNamespace);
				Envelope.setAttributeNS(CUSTOMNBS,"ApiName","Sample Signer Interop JAVA API");
				Envelope.setAttributeNS(CUSTOMNBS,"ApiVersion",versionBuffer.toString());
				Envelope.setAttributeNS(CUSTOMNBS,"Application",appName);
				
				doc.appendChild(Envelope);
				
				if(!Util.Empty(XMLUtils.GetIdOf(Envelope)))
				{
					StringBuffer idSTRBuffer = new StringBuffer();
					idSTRBuffer.append("#");
					idSTRBuffer.append(XMLUtils.GetIdOf(Envelope));
					idSTR = idSTRBuffer.toString();
				}
				
				appendSignedText(signedTxt,Envelope);
				
				parentElement = Envelope;
			}

			// Needs a parent here: either the element found in the copied tree or the new
			// Envelope.
			parentElement.appendChild(doc.createTextNode("\n"));
			parentElement.appendChild(this.xasSignature.getElement());
			parentElement.appendChild(doc.createTextNode("\n"));
			
			org.apache.xml.security.transforms.Transforms transforms = new org.apache.xml.security.transforms.Transforms(doc);  
			
			// The enveloped-signature transform comes first so the digest leaves out this
			// Signature element; the root's own transforms follow it in their given order.
			transforms.addTransform(org.apache.xml.security.transforms.Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			
			if(signContext.getRootElement()!=null && signContext.getRootElement().getTransforms().size()>0)
			{
				Transforms rootTransforms = signContext.getRootElement().getTransforms();
				int transformsSize = rootTransforms.size();
				for(int x=0;x<transformsSize;x++)
				{
					//No TransformParameters
					transforms.addTransform((String)rootTransforms.elementAt(x));
				}//end for
			}
			
			// An ID on the root element makes the reference point at it, e.g. ID "doc1" gives
			// "#doc1".
			if(signContext.getRootElement()!=null && !Util.Empty(XMLUtils.GetIdOf(signContext.getRootElement().getElement())))
			{
				StringBuffer idSTRBuffer = new StringBuffer();
				idSTRBuffer.append("#");
				idSTRBuffer.append(XMLUtils.GetIdOf(signContext.getRootElement().getElement()));
				idSTR = idSTRBuffer.toString();
			}
			
			// The reference ID is generated before addDocument so that the DataObjectFormat below
			// can point at it, e.g. ID "R1" gives "#R1".
			String referenceID = generateId("Reference");
			
			this.xasSignature.addDocument(idSTR,transforms,signContext.getDigestMethod(),referenceID,null);
			this.xasSignature.appendObject(documentObjectContainer);
			
			// Without a root element the signed data is the new Envelope, so the format defaults
			// to text/xml; otherwise the root's own format replaces it.
			DataObjectFormat dataObjectFormat = new DataObjectFormat("text/xml",(String)null);
			
			if(signContext.getRootElement()!=null)
			{
				dataObjectFormat = signContext.getRootElement().getDataObjectFormat();
			}
			
			StringBuffer dataObjectFormatURIBuffer = new StringBuffer();
			dataObjectFormatURIBuffer.append("#");
			dataObjectFormatURIBuffer.append(referenceID);
			
			DataObjectFormatType dataObjectFormatElement = new DataObjectFormatType(dataObjectFormat,dataObjectFormatURIBuffer.toString());
			dataObjectFormatElement.setXAdESVersion(getXAdESVersion());
			this.dataObjectFormats.addElement(dataObjectFormatElement);
			
			this.referenceElement = XMLUtils.SelectReferenceByIdFromSignature(this.xasSignature.getElement(),referenceID);
		}
		else
		{
			boolean needCSNamespace = true;
			
			// Without a root element the Signature becomes the document element; otherwise it is
			// appended under the parent in the copied tree.
			if(element==null)
			{
				doc.appendChild(this.xasSignature.getElement());
				// Only Boolean.TRUE turns off the cs namespace declaration; null or any other
				// value keeps it.
				if(Boolean.TRUE.equals(signContext.getStandardAuxData("NoCSNamespace")))
				{
					needCSNamespace = false;
				}
				
				if(needCSNamespace == true)
				{
					this.xasSignature.getElement().setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:cs","http://www.telvilia.hu/ns/cs#");
				}
			}
			else
			{
				parentElement.appendChild(doc.createTextNode("\n"));
				parentElement.appendChild(this.xasSignature.getElement());
				parentElement.appendChild(doc.createTextNode("\n"));
				if(Boolean.TRUE.equals(signContext.getStandardAuxData("NoCSNamespace")))
				{
					needCSNamespace = false;
				}
				
				if(needCSNamespace == true)
				{
					element.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:cs","http://www.telvilia.hu/ns/cs#");
				}
			}
			
			//c14n transform
			org.apache.xml.security.transforms.Transforms transforms = new org.apache.xml.security.transforms.Transforms(doc);  
			
			transforms.addTransform(c14nAlgorithmURI);
			
			this.xasSignature.appendObject(this.documentObjectContainer);
		}//end else
		
		// A child object is always created, even when it stays empty; this.transforms is reset
		// here and only gathers the single child element's transforms.
		boolean createChildObject = false;
		if(signContext.getChildElement() != null || signContext.getChildElementsByParent()!=null)
		{
			createChildObject = true;
		}
		
		this.childObject = new ObjectContainer(doc);
		this.transforms = new Transforms();
		
		if(createChildObject==false)
		{
			// Signed text goes into the child object only for type 2. For type 1 it was written
			// into the new Envelope instead, and only when there was no root element.
			if(signContext.getType()==XMLConstants.TYPE_ENVELOPING)
			{
				addSignedTextToContainer(signedTxt,childObject);
			}
		}//end if
		else
		{
			if(signContext.getChildElement() != null)
			{
				Node importedChild = doc.importNode(signContext.getChildElement().getElement().cloneNode(true),true);
				
				this.childObject.getElement().appendChild(doc.createTextNode("\n"));
				this.childObject.getElement().appendChild(importedChild);
				this.childObject.getElement().appendChild(doc.createTextNode("\n"));
				
				Transforms childTransforms = signContext.getChildElement().getTransforms();
				int transformsSize = childTransforms.size();
				for(int x=0;x<transformsSize;x++)
				{
					//No TransformParameters
					this.transforms.addTransform((String)childTransforms.elementAt(x));
				}//end for
			}		
			if(signContext.getChildElementsByParent() != null)
			{
				// Every child node, including text and comment nodes, is copied. The count is
				// taken once; appending to the container does not change this list.
				NodeList tempNodeList = signContext.getChildElementsByParent().getElement().getChildNodes();
				int size = tempNodeList.getLength();
				
				for(int y=0;y<size;y++)
				{
					Node importedChild = doc.importNode(tempNodeList.item(y).cloneNode(true),true);
					this.childObject.getElement().appendChild(importedChild);
				}			
				
			}//end if
		}//end else
	}

	
	
	
	/**
	 * If the document element is a ds:Signature (enveloping), moves a copy into a new
	 * cs:MultipleSignature root so more signatures can sit beside it. Returns true only when
	 * wrapped; otherwise this.multipleSignature is left unchanged.
	 */
	private boolean wrapInMultipleSignature()
	throws ParserConfigurationException, MalformedURLException
	{
		Document doc = this.multipleSignature.getDocument();
		Element rootNode = doc.getDocumentElement();
		boolean envelopingSignature = false;
		
		if("Signature".equals(rootNode.getLocalName()) && "http://www.w3.org/2000/09/xmldsig#".equals(rootNode.getNamespaceURI()))
		{
			//Signature element is at the root of the Document -- Enveloping signature
			
			Document tempDoc = Util.GetXMLDocumentHandler().newDocument();		
			
			Element multipleSignatureElement = XMLType.CreateElementInNamespace(tempDoc,"http://www.telvilia.hu/ns/cs#","MultipleSignature","cs"); 
			
			tempDoc.appendChild(multipleSignatureElement);
			
			multipleSignatureElement.appendChild(tempDoc.createTextNode("\n"));
			multipleSignatureElement.appendChild(tempDoc.importNode(rootNode,true));
			multipleSignatureElement.appendChild(tempDoc.createTextNode("\n"));
			
			this.multipleSignature = new XMLMultipleSignature(tempDoc);
			envelopingSignature = true;
		}//end if
		
		return envelopingSignature;
	}

	
	
	
	/**
	 * Appends the new signature as the last child of the document element and records it as the
	 * last added one. extraReferences may be null, which means no extra references.
	 */
	private void addReferences(String[] extraReferences) throws TransformationException, XMLSignatureException
	{		
		Document doc = this.multipleSignature.getDocument();
		
		XMLSignContext signContext = getSignContext();
		String signedTxt = "";
		
		if(!Util.Empty(signContext.getToBeSignedText()))
		{
			StringBuffer signedTxtBuffer = new StringBuffer();
			signedTxtBuffer.append(signContext.getToBeSignedText());
			signedTxt = signedTxtBuffer.toString();
		}
		
		this.documentObjectContainer = new ObjectContainer(doc);
		setContainerId(documentObjectContainer, "Object");
		this.childObject = null;
		this.referenceElement = null;
		this.auxElement = null;
		Element element = null;
		element = doc.getDocumentElement();
		
		element.appendChild(doc.createTextNode("\n"));
		element.appendChild(doc.createTextNode("\n"));
		element.appendChild(this.xasSignature.getElement());
		element.appendChild(doc.createTextNode("\n"));
		this.multipleSignature.setLastAddedSignatureElement(this.xasSignature.getElement());
		
		//c14n transform
		org.apache.xml.security.transforms.Transforms transforms = new org.apache.xml.security.transforms.Transforms(doc);  
		transforms.addTransform(c14nAlgorithmURI);
			
		this.xasSignature.appendObject(this.documentObjectContainer);
		
		boolean createChildObject = false;
		if(signContext.getChildElement() != null || signContext.getChildElementsByParent()!=null)
		{
			createChildObject = true;
		}
		
		this.childObject = new ObjectContainer(doc);
		
		if(createChildObject==false)
		{
			addSignedTextToContainer(signedTxt,childObject);
		}//end if
		else
		{
			if(signContext.getChildElement() != null)
			{
				Node importedChild = doc.importNode(signContext.getChildElement().getElement().cloneNode(true),true);
				
				this.childObject.getElement().appendChild(doc.createTextNode("\n"));
				this.childObject.getElement().appendChild(importedChild);
				this.childObject.getElement().appendChild(doc.createTextNode("\n"));
			}		
			if(signContext.getChildElementsByParent() != null)
			{
				NodeList tempNodeList = signContext.getChildElementsByParent().getElement().getChildNodes();
				int size = tempNodeList.getLength();
				
				for(int y=0;y<size;y++)
				{
					Node importedChild = doc.importNode(tempNodeList.item(y).cloneNode(true),true);
					this.childObject.getElement().appendChild(importedChild);
				}			
				
			}//end if
		}//end else
		
		//Add any extra references
		int numberOfReferences = 0;
		
		if(extraReferences!=null)
		{
			numberOfReferences = extraReferences.length;			
		}
		
		// One Transforms instance is shared by all extra references; each reference gets its own
		// generated ID.
		org.apache.xml.security.transforms.Transforms refTransforms = new org.apache.xml.security.transforms.Transforms(doc);
		refTransforms.addTransform(c14nAlgorithmURI);
		
		for(int i=0;i<numberOfReferences;i++)
		{
			String rootElementURI = extraReferences[i];
			
			this.xasSignature.addDocument(rootElementURI, refTransforms, signContext.getDigestMethod(), generateId("Reference"),null);
		}//end for					
	}

	
	/**
	 * Counter-signs the signature whose ID matches originRoot. The new signature goes into a
	 * CounterSignature element under that signature's UnsignedSignatureProperties, at the position
	 * that BeforeElementForCounterSignature gives.
	 */
	private void addCounterSignatureReference(Element originRoot) throws TransformationException, XMLSignatureException
	{
		Document doc = this.multipleSignature.getDocument();
		XMLSignContext signContext = getSignContext();
	
		String signedTxt = "";
	
		if(!Util.Empty(signContext.getToBeSignedText()))
		{
			StringBuffer signedTxtBuffer = new StringBuffer();
			signedTxtBuffer.append(signContext.getToBeSignedText());
			signedTxt = signedTxtBuffer.toString();
		}
	
		this.documentObjectContainer = new ObjectContainer(doc);
		setContainerId(documentObjectContainer, "Object");
		this.childObject = null;
		this.referenceElement = null;
		this.auxElement = null;
		Element parentElement = null;
	
		parentElement = XMLUtils.GetElementById(doc, getIdAttribute(originRoot));
		
		Element unsignedSignatureProperties = XMLUtils.AmendSignatureElementWithUnsignedSignaturePropertiesElement(parentElement, getXAdESNamespace());
		Element counterSignatureElement = XMLType.CreateElementInNamespace(doc, getXAdESNamespace(), "CounterSignature");
		
		// Only XAdES 1.2.2 gets a timestamp element inside CounterSignature, and its reference
		// carries no Type. Other versions instead mark the reference with the
		// CountersignedSignature type.
		if("http://uri.etsi.org/01903/v1.2.2#".equals(getXAdESNamespace()))
		{
			appendTimeStampElement(counterSignatureElement, "CounterSignature");
		}
		
		XMLUtils.AppendChildTo(unsignedSignatureProperties, counterSignatureElement, XMLUtils.BeforeElementForCounterSignature(parentElement), true);
		
		counterSignatureElement.appendChild(doc.createTextNode("\n"));
		counterSignatureElement.appendChild(this.xasSignature.getElement());
		counterSignatureElement.appendChild(doc.createTextNode("\n"));
		
		// The counter-signature's reference covers the first SignatureValue of the signature being
		// countersigned, by its ID.
		Element signatureValue = XMLUtils.GetChildElementOf(parentElement, "http://www.w3.org/2000/09/xmldsig#", "SignatureValue",0);
		
		String valueId = getIdAttribute(signatureValue);
		
		//c14n transform
		org.apache.xml.security.transforms.Transforms transforms = new org.apache.xml.security.transforms.Transforms(doc);
		transforms.addTransform(c14nAlgorithmURI);
		
		if("http://uri.etsi.org/01903/v1.2.2#".equals(getXAdESNamespace()))
		{
			this.xasSignature.addDocument("#" + valueId, transforms, signContext.getDigestMethod(), generateId("Reference"), null);
		}
		else
		{
			this.xasSignature.addDocument("#" + valueId, transforms, signContext.getDigestMethod(), generateId("Reference"), "http://uri.etsi.org/01903#CountersignedSignature");
		}
					
		this.multipleSignature.setLastAddedSignatureElement(this.xasSignature.getElement());
		
		//c14n transform
		org.apache.xml.security.transforms.Transforms objTransforms = new org.apache.xml.security.transforms.Transforms(doc);  
		objTransforms.addTransform(c14nAlgorithmURI);
			
		this.xasSignature.appendObject(this.documentObjectContainer);
		
		boolean createChildObject = false;
		if(signContext.getChildElement() != null || signContext.getChildElementsByParent()!=null)
		{
			createChildObject = true;
		}
		
		this.childObject = new ObjectContainer(doc);
		
		if(createChildObject==false)
		{
			addSignedTextToContainer(signedTxt,childObject);
		}//end if
		else
		{
			if(signContext.getChildElement() != null)
			{
				Node importedChild = doc.importNode(signContext.getChildElement().getElement().cloneNode(true),true);
				
				this.childObject.getElement().appendChild(doc.createTextNode("\n"));
				this.childObject.getElement().appendChild(importedChild);
				this.childObject.getElement().appendChild(doc.createTextNode("\n"));
			}		
			if(signContext.getChildElementsByParent() != null)
			{
				NodeList tempNodeList = signContext.getChildElementsByParent().getElement().getChildNodes();
				int size = tempNodeList.getLength();
				
				for(int y=0;y<size;y++)
				{
					Node importedChild = doc.importNode(tempNodeList.item(y).cloneNode(true),true);
					this.childObject.getElement().appendChild(importedChild);
				}			
				
			}//end if
		}//end else
	}

			

	/**
	 * Does nothing for empty text. Adds a newline before SignedText but none after it.
	 */
	private void appendSignedText(String signedTxt, Element parentElement)
	{
		if(Util.Empty(signedTxt))
		{
			return;
		}
		
		Document doc = getOwnerDocument();
		
		//Create a new SignedText element
		Element SignedText = XMLType.CreateElementInNamespace(doc,"http://www.telvilia.hu/ns/cs#","SignedText","cs");
		SignedText.appendChild(doc.createTextNode(signedTxt));
		
		parentElement.appendChild(doc.createTextNode("\n"));
		parentElement.appendChild(SignedText);
	}
//end appendSignedText

	
	/**
	 * Does nothing for empty text. Wraps SignedText in newlines on both sides.
	 */
	private void addSignedTextToContainer(String signedTxt,ObjectContainer container)
	{
		if(Util.Empty(signedTxt))
		{
			return;
		}
		
		Document doc = getOwnerDocument();
		
		//Create a new SignedText element
		Element SignedText = XMLType.CreateElementInNamespace(doc,"http://www.telvilia.hu/ns/cs#","SignedText","cs");
		SignedText.appendChild(doc.createTextNode(signedTxt));
		
		container.appendChild(doc.createTextNode("\n"));
		container.appendChild(SignedText);
		container.appendChild(doc.createTextNode("\n"));
	}
//end addSignedTextToContainer
	
	
	/**
	 * Detail levels build on each other. At 1 or 2, or with includeKeyValue, the KeyValue is
	 * added. From 2, X509Data is added. From 3, the signer certificate is added. From 4, the rest
	 * of the chain is added. From 5, the CRLs are added. chain must hold at least the signer
	 * certificate at index 0.
	 */
	private void addKeyInfo(X509Certificate[] chain,X509CRL[] crlBag) throws XMLSecurityException, CRLException
	{
		XMLSignContext signContext = getSignContext();
		X509Certificate cert = chain[0];
		PublicKey publicKey = null;
		
		if((signContext.getDetailLevelKeyInfo()==XMLConstants.KEY_INFO_KEY_VALUE) || (signContext.getDetailLevelKeyInfo()==XMLConstants.KEY_INFO_SIGNER_CERT_REF) || signContext.getIncludeKeyValue())
		{
			publicKey = cert.getPublicKey();
			this.xasSignature.addKeyInfo(publicKey);
		}
									
		KeyInfo keyInfo = this.xasSignature.getKeyInfo();
		
		X509Data x509Data = new X509Data(getOwnerDocument());
		boolean x509DataPresent = false;
									
		if(signContext.getDetailLevelKeyInfo()>=XMLConstants.KEY_INFO_SIGNER_CERT_REF)
		{
			x509DataPresent = true;
			
			// The subject name and issuer/serial of the signer are added with include level 1, or
			// always at detail level exactly 2.
			if((signContext.getIncludeLevelKeyInfo()==XMLConstants.KEYINFO_INCLUDE_ISSUERSERIAL_YES) || (signContext.getDetailLevelKeyInfo() == XMLConstants.KEY_INFO_SIGNER_CERT_REF))
			{
				x509Data.addSubjectName(cert);
				x509Data.addIssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber());
			}
											
			if(signContext.getDetailLevelKeyInfo()>=XMLConstants.KEY_INFO_SIGNER_CERTIFICATE)
			{
				x509Data.addCertificate(cert);
			}//end if			
		}//end if
									
		if(signContext.getDetailLevelKeyInfo()>=XMLConstants.KEY_INFO_CERT_PATH)
		{
			// Index 0 is the signer, handled above. The chain's names appear only with include
			// level 1.
			for(int certIndex=1;certIndex<chain.length;certIndex++)
			{
				x509DataPresent = true;
				X509Certificate chainCert = chain[certIndex];
				if(signContext.getIncludeLevelKeyInfo()==XMLConstants.KEYINFO_INCLUDE_ISSUERSERIAL_YES)
				{
					x509Data.addSubjectName(chainCert);
					
					x509Data.addIssuerSerial(chainCert.getIssuerX500Principal().getName(), chainCert.getSerialNumber());
				}
				
				//Do not add TA certificate to XAdES KeyInfo
				boolean found = context.apiControl.trustAnchorRegistry.contains(chainCert);
				if(!found) 
				{
					//Certificate not found in TA Registry, add it to the KeyInfo
				    x509Data.addCertificate(chainCert);
				}
			}//end for
		}
		
		if(crlBag!=null && signContext.getDetailLevelKeyInfo()>=XMLConstants.KEY_INFO_CERT_PATH_AND_CRL)
		{
			for(int certIndex=0;certIndex<crlBag.length;certIndex++)
			{
				x509DataPresent = true;
				x509Data.addCRL(crlBag[certIndex].getEncoded());
			}
		}
		
		// X509Data is attached only when some level put content in it, so a KeyInfo with no X509
		// data gets no empty element.
		if(x509DataPresent)
		{
			keyInfo.add(x509Data);
		}
		
		// Timestamp elements follow for KeyInfo, SignedInfo and SignatureValue, in that order.
		Element keyInfoElement = XMLUtils.SelectKeyInfoFromSignature(this.xasSignature.getElement());	
		appendTimeStampElement(keyInfoElement, "KeyInfo");
		
		Element signedInfoElement = XMLUtils.SelectSignedInfoFromSignature(this.xasSignature.getElement());
		appendTimeStampElement(signedInfoElement, "SignedInfo");
		
		Element signatureValueElement = XMLUtils.SelectSignatureValueFromSignature(this.xasSignature.getElement());	
		appendTimeStampElement(signatureValueElement, "SignatureValue");
	}

	
	
	/**
	 * Adds one Reference per detached item. detachedElements is rebuilt on each call and ends up
	 * in the same order as the references.
	 */
	private void addDetachedReferences() throws TransformationException, XMLSignatureException, InvalidMimeTypeException
	{
		this.detachedElements = new Vector();
		
		XMLSignContext signContext = getSignContext();
		Vector detachedReferences = signContext.getDetachedToBeSignedInfos();
		int refCount = detachedReferences.size();
		
		for(int i=0;i<refCount;i++)
		{
			DetachedToBeSignedInfo detachedRef = (DetachedToBeSignedInfo)detachedReferences.elementAt(i);
			
			//Possible External References are null
			boolean refTransParamSet = false;
			org.apache.xml.security.transforms.Transforms xasTransform = null;
			Transforms drTransforms = detachedRef.getTransforms();
			
			// With no transforms, null is passed, so the reference carries no Transforms element.
			if(drTransforms!=null)
			{	
				int numberOfTransforms = drTransforms.size();
				xasTransform = new org.apache.xml.security.transforms.Transforms(getOwnerDocument());
				
				for(int k=0;k<numberOfTransforms;k++)
				{
					boolean haveThisTransformProperty = true;
					
					if(haveThisTransformProperty)
					{
						xasTransform.addTransform((String)drTransforms.elementAt(k));
					}//end if
				}//end for		
			}//end if
			
			boolean useDetachedReferenceID = true;
			String referenceID = detachedRef.getReferenceID();
			
			// The caller's reference ID is kept only if it is non-empty and no element in the
			// document already has it; otherwise a new ID is generated.
			if(Util.Empty(referenceID))
			{
				//Use default naming scheme
				useDetachedReferenceID = false;
			}
			else
			{
				Element certRef = XMLUtils.GetElementById(getOwnerDocument(),referenceID);
				
				if(certRef!=null)
				{
					//ID already taken, use the default naming scheme
					useDetachedReferenceID = false;
				}
			}
		
			if(useDetachedReferenceID==false)
			{
				referenceID = generateId("Reference");
			}
											
			String hashAlgURI = detachedRef.getDigestAlgURI();
			
			// A null digest URI falls back to the context's digest method.
			if(hashAlgURI==null)
			{
				//Use Default
				hashAlgURI = signContext.getDigestMethod();
			}
			this.xasSignature.addDocument(detachedRef.getReferenceURI(), xasTransform,hashAlgURI, referenceID,null);
			
			//Add optional DataObjectFormat
			DataObjectFormat dataObjectFormat = context.CreateDataObjectFormat(detachedRef,signContext.getIncludeDataObjectFormat());
			
			if(dataObjectFormat!=null)
			{
				StringBuffer dataObjectFormatURIBuffer = new StringBuffer();
				dataObjectFormatURIBuffer.append("#");
				dataObjectFormatURIBuffer.append(referenceID);
							
				DataObjectFormatType dataObjectFormatElement = new DataObjectFormatType(dataObjectFormat,dataObjectFormatURIBuffer.toString());
				dataObjectFormatElement.setXAdESVersion(getXAdESVersion());
				this.dataObjectFormats.addElement(dataObjectFormatElement);																	
			}//end if
			
			// The timestamp include points at the reference by "#" plus its ID and is marked as
			// base64-encoded.
			if(detachedRef.getIncludeInDataObjectsTimeStamp()==true)
			{
				StringBuffer includeBuffer = new StringBuffer();
				includeBuffer.append("#");
				includeBuffer.append(referenceID);
				boolean includeBase64Encoded = true;
				
				IncludeType otherXMLReferenceInclude = new IncludeType(includeBuffer.toString(),includeBase64Encoded);
				otherXMLReferenceInclude.setXAdESVersion(getXAdESVersion());
				this.timeStampIncludes.addElement(otherXMLReferenceInclude);
			}//end if
									
			this.detachedElements.addElement(XMLUtils.SelectReferenceByIdFromSignature(this.xasSignature.getElement(), referenceID));
		}//end for							
	}


    private void addDataObjectReferences()
            throws TransformationException, XMLSignatureException,
            InvalidMimeTypeException, ApiXMLException {
        // Only the reference lists are reset here. dataObjectFormats and timeStampIncludes are appended to
        // and must already be non-null.
        dataObjectReferences = new Vector();
        XMLSignContext sctx = getSignContext();
        Vector tbsis = sctx.getInsideToBeSignedInfos();
        int count = tbsis.size();
        for (int i = 0; i < count; i++) {
            InsideToBeSignedInfo info = (InsideToBeSignedInfo) tbsis
                    .elementAt(i);
            String uri = info.getReferenceID();
            // An empty or already-used Reference Id is replaced by a generated one, so every
            // Reference Id stays unique within the owner document.
            if (Util.Empty(uri) || null != XMLUtils.GetElementById(getOwnerDocument(), uri)) {
                uri = generateId("Reference");
            }
            childObject = new ObjectContainer(getOwnerDocument());
            if (!Util.Empty(info.getMimeType())) {
                childObject.setMimeType(info.getMimeType());
            }
            childObject.setEncoding("http://www.w3.org/2000/09/xmldsig#base64");
            childObject.appendChild(getOwnerDocument()
                    .createTextNode("\n"));
            childObject.appendChild(getOwnerDocument().createTextNode(Base64.encode(info
                    .getData())));
            childObject.appendChild(getOwnerDocument()
                    .createTextNode("\n"));
            org.apache.xml.security.transforms.Transforms transforms =
                    new org.apache.xml.security.transforms.Transforms(getOwnerDocument());
            // The base64 transform decodes the Object's text, so the digest covers the raw bytes
            // of info.getData(). The newlines around the encoded text do not change the digest.
            transforms.addTransform("http://www.w3.org/2000/09/xmldsig#base64");

            String digestAlgo = info.getDigestAlgURI();
            if (digestAlgo == null)
                digestAlgo = sctx.getDigestMethod();
            // The Object Id must be set before the Reference URI is built from it.
            setContainerId(childObject, "Object");
            xasSignature.addReference("#" + getContainerId(childObject), transforms,
                    digestAlgo, uri, "http://www.w3.org/2000/09/xmldsig#Object");
            xasSignature.appendObject(childObject);
            // The newline goes in only after appendObject, because insertBefore needs the Object
            // element to already be a child of the signature.
            xasSignature.getElement().insertBefore(getOwnerDocument().createTextNode("\n"),
                    childObject.getElement());
            DataObjectFormat format = A2XMLSignatureFactory
                    .CreateDataObjectFormat(info, sctx
                            .getIncludeDataObjectFormat());
            // A null format means this data object gets no DataObjectFormat entry, though it still
            // gets a Reference.
            if (null != format) {
                DataObjectFormatType type = new DataObjectFormatType(format,
                        "#" + uri);
                type.setXAdESVersion(getXAdESVersion());
                dataObjectFormats.addElement(type);
            }
            if (info.getIncludeInDataObjectsTimeStamp()) {
                IncludeType t = new IncludeType("#" + uri, true);
                t.setXAdESVersion(getXAdESVersion());
                timeStampIncludes.addElement(t);
            }
            // The Reference was given uri as its Id, so it can be found again by that Id.
            dataObjectReferences.addElement(XMLUtils
                    .SelectReferenceByIdFromSignature(xasSignature.getElement(), uri));
        }

        this.elementReferences = new Vector();

        Vector elements = sctx.getElementsToBeSigned();
        int elementCount = elements.size();
        // type 2: the signed elements live in the signed document itself
        if (elementCount > 0 && sctx.getType() == XMLConstants.TYPE_ENVELOPING) {
            // One Transforms instance holding only c14nAlgorithmURI is shared by all element
            // References.
            org.apache.xml.security.transforms.Transforms elementTransforms =
                    new org.apache.xml.security.transforms.Transforms(getOwnerDocument());
            elementTransforms.addTransform(c14nAlgorithmURI);
            for (int i = 0; i < elementCount; i++) {
                AnyElement element = (AnyElement) elements.elementAt(i);
                // The element is looked up by its Id attribute first. If the Id is empty or not
                // found in the document, the lookup falls back to its Id map, and the Reference
                // then uses the Id taken from that map.
                String idAttr = XMLUtils.GetIdOf(element.getElement());
                Element elem = XMLUtils.GetElementById(getOwnerDocument(), idAttr);
                SortedMap ids = null;
                if (Util.Empty(idAttr) || elem == null) {
                    ids = XMLUtils.GetIdsOf(element.getElement());
                    elem = XMLUtils.FindElementByIds(getOwnerDocument(), ids);
                    idAttr = XMLUtils.GetIdFromIds(ids);
                }
                // At this point ids is null when the Id lookup succeeded, so the message may show
                // "null" for the map.
                if (elem == null)
                    throw new ApiXMLException(
                            "Unable to find element with Id: " + idAttr
                                    + " or Id map: " + ids);
                String uri = generateId("Reference");
                xasSignature.addReference("#" + idAttr, elementTransforms, sctx
                        .getDigestMethod(), uri, null);
                // An element without its own DataObjectFormat is described as text/xml.
                DataObjectFormat format = new DataObjectFormat("text/xml",
                        (String) null);
                if (element.getDataObjectFormat() != null)
                    format = element.getDataObjectFormat();
                DataObjectFormatType type = new DataObjectFormatType(format, "#" + uri);
                type.setXAdESVersion(getXAdESVersion());
                dataObjectFormats.addElement(type);
                if (element.getIncludeInDataObjectsTimeStamp()) {
                    IncludeType t = new IncludeType("#" + uri, true);
                    t.setXAdESVersion(getXAdESVersion());
                    timeStampIncludes.addElement(t);
                }
                this.elementReferences.addElement(XMLUtils.SelectReferenceByIdFromSignature(xasSignature.getElement(), uri));
            }
        }
    }


    private void buildQualifyingProperties(X509Certificate[] certs, X509CRL[] crls)
            throws XMLSignatureException, TransformationException,
            ApiXMLException {
        Document doc = getOwnerDocument();
        XMLSignContext sctx = getSignContext();
        Element e;
        // certs[0] is taken as the signer certificate, so certs must have at least one entry.
        signerCertificate = certs[0];
        Element qp = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "QualifyingProperties");
        appendTimeStampElement(qp, "QualifyingProperties");
        String id = xasSignature.getSignatureId();
        // Target ties the QualifyingProperties to this signature's Id.
        qp.setAttributeNS(null, "Target", "#" + id);
        Element sp = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "SignedProperties");
        appendTimeStampElement(sp, "SignedProperties");
        Element ssp = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "SignedSignatureProperties");
        sp.appendChild(doc.createTextNode("\n"));
        sp.appendChild(ssp);

        boolean includeSigningTime = true;
        // Only Boolean.TRUE switches the element off. A missing or non-Boolean aux value leaves it
        // in.
        if (Boolean.TRUE.equals(sctx.getStandardAuxData("NoSigningTime")))
            includeSigningTime = false;

        if (includeSigningTime) {
            Element signingTime = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "SigningTime");

            // A ForcedSigningTime that fails to parse leaves signingDate unchanged.
            if (sctx.getStandardAuxData("ForcedSigningTime") instanceof String) {
                Date tst = Util.ParseZuluDate((String) sctx.getStandardAuxData("ForcedSigningTime"));
                if (tst != null)
                    signingDate = tst;
            }

            signingTime.appendChild(doc.createTextNode(Util.FormatZuluDate(signingDate)));
            ssp.appendChild(doc.createTextNode("\n"));
            ssp.appendChild(signingTime);
        }

        boolean includeSigningCertificate = true;
        if (includeSigningCertificate) {
            ssp.appendChild(doc.createTextNode("\n"));
            ssp.appendChild(buildSigningCertificate(certs, crls));
        }

        boolean includeSignaturePolicyIdentifier = true;
        if (Boolean.TRUE.equals(sctx.getStandardAuxData("NoSignaturePolicyIdentifier")))
            includeSignaturePolicyIdentifier = false;

        if (includeSignaturePolicyIdentifier) {
            SignaturePolicyIdentifier signaturePolicy = sctx.getSignaturePolicyIdentifier();
            SignaturePolicyIdentifierType signaturePolicyType = new SignaturePolicyIdentifierType(signaturePolicy);
            signaturePolicyType.setXAdESVersion(getXAdESVersion());
            ssp.appendChild(doc.createTextNode("\n"));
            ssp.appendChild(signaturePolicyType.createElement(doc));
        }

        if (sctx.getSignatureProductionPlace() != null) {
            SignatureProductionPlace place = sctx.getSignatureProductionPlace();
            SignatureProductionPlaceType placeType = new SignatureProductionPlaceType(place);
            placeType.setXAdESVersion(getXAdESVersion());
            e = placeType.createElement(doc);
            if (e != null) {
                ssp.appendChild(doc.createTextNode("\n"));
                ssp.appendChild(e);
            }
        }

        if (sctx.getSignerClaimedRoles() != null || sctx.getSignerCertifiedRoles() != null) {
            SignerClaimedRoles claimed = sctx
                    .getSignerClaimedRoles();
            SignerCertifiedRoles certified = sctx
                    .getSignerCertifiedRoles();
            String[] certifiedRoles = null;
            // One generated Id per certified role. With no certified roles the Id array stays
            // null.
            if (certified != null && certified.size() != 0) {
                int count = certified.size();
                certifiedRoles = new String[count];
                for (int i = 0; i < count; i++) {
                    certifiedRoles[i] = generateId("CertifiedRole");
                }
            }
            SignerRoleType roles = new SignerRoleType(claimed, certified, certifiedRoles);
            roles.setXAdESVersion(getXAdESVersion());
            e = roles.createElement(doc);
            if (e != null) {
                ssp.appendChild(doc.createTextNode("\n"));
                ssp.appendChild(e);
                ssp.appendChild(doc.createTextNode("\n"));
            }
        }

        boolean includeSignedDataObjectProperties = true;
        Element sdo = null;
        if (Boolean.TRUE.equals(sctx.getStandardAuxData("NoSignedDataObjectProperties")))
            includeSignedDataObjectProperties = false;
        if (includeSignedDataObjectProperties) {
            sdo = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "SignedDataObjectProperties");
            sdo.appendChild(doc.createTextNode("\n"));
            sp.appendChild(doc.createTextNode("\n"));
            sp.appendChild(sdo);
            sp.appendChild(doc.createTextNode("\n"));
        }

        boolean includeUnsignedProperties = true;
        Element up = null;
        if (Boolean.TRUE.equals(sctx.getStandardAuxData("NoUnsignedProperties")))
            includeUnsignedProperties = false;
        if (includeUnsignedProperties) {
            up = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "UnsignedProperties");
        }

        // UnsignedSignatureProperties is always built and stored, even when NoUnsignedProperties
        // leaves it outside any parent.
        Element usp = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "UnsignedSignatureProperties");
        usp.appendChild(doc.createTextNode("\n"));
        if (up != null) {
            up.appendChild(doc.createTextNode("\n"));
            up.appendChild(usp);
            up.appendChild(doc.createTextNode("\n"));
        }

        qp.appendChild(doc.createTextNode("\n"));
        qp.appendChild(sp);

        if (up != null) {
            qp.appendChild(doc.createTextNode("\n"));
            qp.appendChild(up);
        }

        qp.appendChild(doc.createTextNode("\n"));

        // Put QualifyingProperties in the document object container
        documentObjectContainer.appendChild(doc.createTextNode("\n"));
        // QualifyingProperties must be in the container before the SignedProperties Reference
        // below is added, so that its "#Id" can be resolved.
        documentObjectContainer.appendChild(qp);
        documentObjectContainer.appendChild(doc.createTextNode("\n"));

        org.apache.xml.security.transforms.Transforms transforms =
                new org.apache.xml.security.transforms.Transforms(doc);
        transforms.addTransform(c14nAlgorithmURI);
        // SignedProperties is canonicalised with c14nAlgorithmURI and referenced with the
        // SignedProperties reference type.
        xasSignature.addReference("#" + getIdAttribute(sp), transforms, sctx
                .getDigestMethod(), generateId("Reference"), XMLUtils
                .GetRefTypeSignedProperties(getC14nAlgorithmUri()));
        // childObject is appended only when it has child nodes, so an empty container never
        // becomes an Object.
        if (childObject != null && childObject.getElement().getChildNodes().getLength() > 0) {
            setContainerId(childObject, "Object");
            xasSignature.appendObject(childObject);
            xasSignature.getElement().insertBefore(doc.createTextNode("\n"), childObject.getElement());
            if (sctx.getType() == XMLConstants.TYPE_ENVELOPING) {
                String uri = generateId("Reference");
                org.apache.xml.security.transforms.Transforms transformers =
                        new org.apache.xml.security.transforms.Transforms(doc);
                // Transforms configured on this signature replace the default canonicalisation for
                // the child Object Reference.
                if (this.transforms != null && this.transforms.size() > 0) {
                    int count = this.transforms.size();
                    for (int c = 0; c < count; c++) {
                        transformers.addTransform((String) this.transforms.elementAt(c));
                    }
                } else {
                    transformers.addTransform(c14nAlgorithmURI);
                }
                xasSignature.addReference("#" + getContainerId(childObject), transformers, sctx.getDigestMethod(), uri,
                        "http://www.w3.org/2000/09/xmldsig#Object");
                DataObjectFormat format = new DataObjectFormat("text/xml", (String) null);
                if (sctx.getChildElement() != null)
                    format = sctx.getChildElement().getDataObjectFormat();
                // When both are set, the format from ChildElementsByParent wins over that of
                // ChildElement.
                if (sctx.getChildElementsByParent() != null)
                    format = sctx.getChildElementsByParent().getDataObjectFormat();
                DataObjectFormatType type = new DataObjectFormatType(format, "#" + uri);
                type.setXAdESVersion(getXAdESVersion());
                dataObjectFormats.addElement(type);
                // If both sources ask for it, two Include entries with the same URI are added.
                if (sctx.getChildElement() != null && sctx.getChildElement().getIncludeInDataObjectsTimeStamp()) {
                    IncludeType t = new IncludeType("#" + uri, true);
                    t.setXAdESVersion(getXAdESVersion());
                    timeStampIncludes.addElement(t);
                }
                if (sctx.getChildElementsByParent() != null && sctx.getChildElementsByParent().getIncludeInDataObjectsTimeStamp()) {
                    IncludeType t = new IncludeType("#" + uri, true);
                    t.setXAdESVersion(getXAdESVersion());
                    timeStampIncludes.addElement(t);
                }
                auxElement = XMLUtils.SelectReferenceByIdFromSignature(xasSignature.getElement(), uri);
            }
        }

        // signedDataObjectProperties and unsignedProperties stay null when their aux flags turned them
        // off.
        this.qualifyingProperties = qp;
        this.signedProperties = sp;
        this.signatureProperties = ssp;
        this.signedDataObjectProperties = sdo;
        this.unsignedProperties = up;
        this.unsignedPropertiesElement = usp;
    }


    private Element buildSigningCertificate(X509Certificate[] certs, X509CRL[] crls)
            throws ApiXMLException {
        SigningCertificate signingCertificate;
        X509Certificate signerCert;
        String signerCertId;
        XMLSignContext sctx = getSignContext();
        Document doc = getOwnerDocument();

        certificateValues = null;

        X509Certificate[] certsToAdd = null;
        String[] ids = null;

        // set when the signing certificate is referenced by its URI instead of a local Id
        boolean referenceByUri = false;

        // Certificates, keep a reference for the signing certificate
        if (sctx.getSigningCertificateElementType() == XMLConstants.SIGNINGCERTIFICATE_WITHOUT_URI) {
            if (sctx.getIncludeCertificateValues() == XMLConstants.CERTIFICATEVALUES_NO) {
                // Below detail level 3, only the signer certificate (certs[0]) goes into the
                // certificate values, with a fresh Id. Otherwise the signer is read back from
                // KeyInfo, and no certificate values are written.
                if (sctx.getDetailLevelKeyInfo() < XMLConstants.KEY_INFO_SIGNER_CERTIFICATE) {
                    signerCert = certs[0];
                    signerCertId = generateId("X509Certificate");
                    certsToAdd = new X509Certificate[1];
                    ids = new String[1];
                    certsToAdd[0] = signerCert;
                    ids[0] = signerCertId;
                } else {
                    try {
                        // Any exception while reading the first KeyInfo certificate, including its
                        // absence, surfaces as ApiXMLException.
                        xasSignature.getKeyInfo().itemX509Data(0).itemCertificate(0).getElement();
                        signerCert = XASSignature.toCertificate(xasSignature.getKeyInfo().itemX509Data(0).itemCertificate(0));
                        signerCertId = null;
                    } catch (Exception e) {
                        throw new ApiXMLException(e);
                    }
                }
            } else if (sctx.getDetailLevelKeyInfo() >= XMLConstants.KEY_INFO_SIGNER_CERTIFICATE) {
                try {
                    xasSignature.getKeyInfo().itemX509Data(0).itemCertificate(0).getElement();
                    signerCert = XASSignature.toCertificate(xasSignature.getKeyInfo().itemX509Data(0).itemCertificate(0));
                    signerCertId = null;
                } catch (Exception e) {
                    throw new ApiXMLException(e);
                }
                // The chain without certs[0] goes into the certificate values, since the signer is
                // already in KeyInfo. A one-element chain gives empty arrays here.
                certsToAdd = new X509Certificate[certs.length - 1];
                ids = new String[certs.length - 1];
                for (int i = 1; i < certs.length; i++) {
                    certsToAdd[i - 1] = certs[i];
                    ids[i - 1] = generateId("X509Certificate");
                }
            } else {
                // We must add the whole chain
                certsToAdd = new X509Certificate[certs.length];
                ids = new String[certs.length];
                for (int i = 0; i < certs.length; i++) {
                    certsToAdd[i] = certs[i];
                    ids[i] = generateId("X509Certificate");
                }

                signerCert = certsToAdd[0];
                signerCertId = ids[0];
            }

            if (certsToAdd != null) {
                certificateValues = new CertificateValuesType(certsToAdd, ids);
                certificateValues.setXAdESVersion(getXAdESVersion());
            }
        } else {
            // In this branch certificate values are always built first. With
            // includeCertificateValues at 0 they hold only the signer, otherwise the whole chain
            // with the signer first.
            if (sctx.getIncludeCertificateValues() == XMLConstants.CERTIFICATEVALUES_NO) {
                signerCert = certs[0];
                signerCertId = generateId("X509Certificate");
                certsToAdd = new X509Certificate[1];
                ids = new String[1];
                certsToAdd[0] = signerCert;
                ids[0] = signerCertId;
            } else {
                certsToAdd = new X509Certificate[certs.length];
                ids = new String[certs.length];
                for (int i = 0; i < certs.length; i++) {
                    certsToAdd[i] = certs[i];
                    ids[i] = generateId("X509Certificate");
                }

                signerCert = certsToAdd[0];
                signerCertId = ids[0];
            }

            certificateValues = new CertificateValuesType(certsToAdd, ids);
            certificateValues.setXAdESVersion(getXAdESVersion());

            // Only Boolean.TRUE drops the certificate values. The signer is then referenced
            // through the URI the context gives for it.
            if (Boolean.TRUE.equals(sctx.getStandardAuxData("NoCertificateValuesForSigningCertificate"))) {
                referenceByUri = true;
            }
            if (referenceByUri) {
                certificateValues = null;
                signerCertId = sctx.getCertificateURI(signerCert);
            }
        }

        // Revocation values
        revocationValues = null;
        // Each CRL gets its own Id. An empty crls array adds no RevocationValues, and crls must
        // not be null.
        if (sctx.getIncludeRevocationValues() > XMLConstants.REVOCATIONVALUES_NO) {
            String[] revocationIds = new String[crls.length];
            for (int i = 0; i < crls.length; i++) {
                // Append CRL IDs
                revocationIds[i] = generateId("X509CRL");
            }

            if (crls.length > 0) {
                revocationValues = new RevocationValuesType(crls, revocationIds);
                revocationValues.setXAdESVersion(getXAdESVersion());
            }
        }

        // The SigningCertificate refers to the signer in one of three ways: "#id" for a local
        // certificate value, a bare URI when referenced by URI, or no reference when the signer
        // comes from KeyInfo.
        if (signerCertId != null) {
            if (!referenceByUri) {
                signingCertificate = new SigningCertificate(signerCert, sctx.getCertDigestAlgURI(), "#" + signerCertId);
            } else {
                signingCertificate = new SigningCertificate(signerCert, sctx.getCertDigestAlgURI(), signerCertId);
            }
        } else {
            signingCertificate = new SigningCertificate(signerCert, sctx.getCertDigestAlgURI(), null);
        }

        signingCertificate.setXAdESVersion(getXAdESVersion());

        return signingCertificate.createElement(doc);
    }


    private void appendDataObjectFormats() throws ApiXMLException {
        XMLSignContext sctx = getSignContext();
        Document doc = getOwnerDocument();
        Element sdo = XMLUtils
                .SelectSignedDataObjectPropertiesFromSignature(xasSignature.getElement());
        // With includeDataObjectFormat at 0, the collected formats are never written out.
        if (sctx.getIncludeDataObjectFormat() == XMLConstants.DATAOBJECTFORMAT_NO)
            return;
        int count = dataObjectFormats.size();
        // Formats are written in the order collected: data objects, then signed elements, then the
        // child Object.
        for (int i = 0; i < count; i++) {
            sdo.appendChild(((DataObjectFormatType)dataObjectFormats
                    .elementAt(i)).createElement(doc));
            sdo.appendChild(doc.createTextNode("\n"));
        }
    }



	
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
		if (context.getIncludeCommitmentTypeIndication() == XMLConstants.COMMITMENTTYPEINDICATION_NO) {
			return;
		}
		
		CommitmentTypeIndicationType commitmentTypeIndicationElement = null;
		CommitmentTypeIndication cti = null;

		Vector ctiVec = new Vector();
		// ctiVec and referenceVec are kept parallel: entry i of referenceVec is the "#Id" of the
		// object that entry i of ctiVec commits to.
		Vector referenceVec = new Vector();
		// one indication for all data objects
		if (context.getIncludeCommitmentTypeIndication() == XMLConstants.COMMITMENTTYPEINDICATION_ALL) {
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
		if (sigCtx.getIncludeSignatureTimeStamp() >= XMLConstants.SIGNATURETIMESTAMP_AT_SIGN)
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
			if (((XMLVerifyContext) sigCtx).getIncludeComplementaryTimeStamp() > XMLConstants.COMPLEMENTARYTIMESTAMP_NO) {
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
						if (verifyContext.getIncludeSignatureTimeStamp() != XMLConstants.SIGNATURETIMESTAMP_NO)
							toBeAdded = true;
						
						// certicates and crls
						if ((verifyContext.getIncludeCompleteCertificateRefs() != XMLConstants.COMPLETECERTIFICATEREFS_NO) ||
							(verifyContext.getIncludeCertificateValues() != XMLConstants.CERTIFICATEVALUES_NO))
							toBeAdded = true;
						
						// ocsp
						if ((verifyContext.getIncludeCompleteRevocationRefs() != XMLConstants.COMPLETEREVOCATIONREFS_NO) ||
							(verifyContext.getIncludeRevocationValues() != XMLConstants.REVOCATIONVALUES_NO))
							toBeAdded = true;

						// timestamp
						if (verifyContext.getIncludeComplementaryTimeStamp() != XMLConstants.COMPLEMENTARYTIMESTAMP_NO)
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
			if (context.getIncludeSignatureTimeStamp() == XMLConstants.SIGNATURETIMESTAMP_AT_SIGN)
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
			if (context.getIncludeSignatureTimeStamp() >= XMLConstants.SIGNATURETIMESTAMP_ADD_NEW_AT_VERIFY)
				if (!completed)
					requestSignatureTimeStamp();
		} else {
			if (context.getIncludeSignatureTimeStamp() >= XMLConstants.SIGNATURETIMESTAMP_AT_VERIFY) {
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
			(this.getVerifyContext().getSignaturePolicy().getSignatureTimeStampCheckType() == SignaturePolicy.SIGNATURE_TIMESTAMP_NO))
			timeStampRequired = false;
		
		if (timeStampRequired) {
			if (certificateSource.getSignatureTimeStamp() == null) {
				certificateSource.appendInvalidVerification("addSignatureTimeStamp",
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
		if (verifyCtx.getIncludeComplementaryTimeStamp() == XMLConstants.COMPLEMENTARYTIMESTAMP_NO)
			return;
		if (verifyCtx.getIncludeComplementaryTimeStamp() == XMLConstants.COMPLEMENTARYTIMESTAMP_ARCHIVE)
			return;
		
		// check if OCSP values
		ArrayList ocspResponses = certificateSource.getOCSPResponses();
		ArrayList aaOcspResponses = certificateSource.getAAOCSPResponses();
		int ocspTotal = ocspResponses.size() + aaOcspResponses.size(); 
		boolean hasOCSPValues = (ocspTotal > 0) ? true : false;

		// SigAndRefsTimeStamp
		if (!hasOCSPValues) { // OCSP value doesn't exist
			if ((verifyCtx.getIncludeComplementaryTimeStamp() == XMLConstants.COMPLEMENTARYTIMESTAMP_SIGANDREFS)) {
				// allow if AcceptRequestSigAndRefsTimeStampInAbsenceOfOCSPResponses
				Object object = verifyCtx.getStandardAuxData("AcceptRequestSigAndRefsTimeStampInAbsenceOfOCSPResponses");
				boolean authenticate = Boolean.TRUE.equals(object) ? true : false;
				if (!authenticate)
					verifyCtx.setIncludeComplementaryTimeStamp(XMLConstants.COMPLEMENTARYTIMESTAMP_REFSONLY);
			}
		} else { // if (!hasOCSPValues)
			if (verifyCtx.getIncludeComplementaryTimeStamp() == XMLConstants.COMPLEMENTARYTIMESTAMP_REFSONLY) {
				// allow if AcceptRequestRefsOnlyTimeStampIfOCSPResponsePresent
				Object object = verifyCtx.getStandardAuxData("AcceptRequestRefsOnlyTimeStampIfOCSPResponsePresent");
				boolean authenticate = Boolean.TRUE.equals(object) ? true : false;
				if (!authenticate)
					verifyCtx.setIncludeComplementaryTimeStamp(XMLConstants.COMPLEMENTARYTIMESTAMP_SIGANDREFS);
			}
		} // if (!hasOCSPValues) ~ else
		
		
		Vector includeElements = new Vector();
		
		// Only a SigAndRefsTimeStamp covers SignatureValue and the SignatureTimeStamps collected
		// in timeStamps. Both kinds cover the reference elements below.
		if (verifyCtx.getIncludeComplementaryTimeStamp() == XMLConstants.COMPLEMENTARYTIMESTAMP_SIGANDREFS){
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
		if (verifyCtx.getIncludeComplementaryTimeStamp() == XMLConstants.COMPLEMENTARYTIMESTAMP_SIGANDREFS) {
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
	  if (verifyContext.getIncludeComplementaryTimeStamp() != XMLConstants.COMPLEMENTARYTIMESTAMP_ARCHIVE)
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
						boolean allowedByChecker=this.context.apiControl.certificateChecker.containsCertificate(certificate);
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
		}
 // completeAtVerify() ended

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


  /**
   * Checks that the certificates and CRLs needed for the requested references and values
   * are provided, and collects the attribute certificates of the signer certified roles.
   * @param ALLCertificates X509Certificate[]: certificates to refer to
   * @param ALLcrls X509CRL[]: CRLs to refer to
   * @throws BadApiUsageException if something needed is missing or the roles can't be checked
   */
  private void validateCompleteRefs(
      X509Certificate[] ALLCertificates,
      X509CRL[] ALLcrls) throws
          BadApiUsageException {
      XMLSignContext psc = getSignContext();

    StringBuffer sb=new StringBuffer();
    if (ALLCertificates == null || ALLCertificates.length == 0) {
      if (psc.getIncludeCompleteCertificateRefs() > XMLConstants.COMPLETECERTIFICATEREFS_NO)
        throw new BadApiUsageException("Certificates are not provided for CompleteCertificateRefs element");
      if (psc.getIncludeCertificateValues() > XMLConstants.CERTIFICATEVALUES_NO)
        throw new BadApiUsageException("Certificates are not provided for CertificateValues element");
    }
    // With a setting of 1 each certificate is referenced by its URI, so every certificate needs
    // one. The empty-array check above has already thrown in that case, so the array is non-empty
    // here.
    if (psc.getIncludeCompleteCertificateRefs() == XMLConstants.COMPLETECERTIFICATEREFS_EXTERNAL) {
      for (int i = 0; i < ALLCertificates.length; i++) {
        if (psc.getCertificateURI(ALLCertificates[i]) == null) {sb.setLength(0);
                sb.append("URI is not provided for certificate: ")
                .append(Util.CertificateDescription(ALLCertificates[i]));
          throw new BadApiUsageException(sb.toString());
        }
      }
    }
    if (ALLcrls == null || ALLcrls.length == 0) {
      if (psc.getIncludeCompleteRevocationRefs() > XMLConstants.COMPLETEREVOCATIONREFS_NO)
        throw new BadApiUsageException("CRLs are not provided for CompleteRevocationRefs element");
      if (psc.getIncludeRevocationValues() > XMLConstants.REVOCATIONVALUES_NO)
        throw new BadApiUsageException("CRLs are not provided for RevocationValues element");
    }
    // With a setting of 1 each CRL is referenced by its URI. The null or empty case has already
    // thrown above, so every CRL in the array must have a URI.
    if (psc.getIncludeCompleteRevocationRefs() == XMLConstants.COMPLETEREVOCATIONREFS_EXTERNAL) {
      for (int i = 0; i < ALLcrls.length; i++) {
        if (psc.getCRLURI(ALLcrls[i]) == null) {sb.setLength(0);
                sb.append("URI is not provided for CRL: ")
          .append("[Issuer: ").append(ALLcrls[i].getIssuerX500Principal().
                  getName())
          .append(", thisUpdate: ").append(Util.FormatDate(ALLcrls[i].
                  getThisUpdate()))
          .append(", nextUpdate: ").append(Util.FormatDate(ALLcrls[i].
                  getNextUpdate()))
          .append("]");
                throw new BadApiUsageException( sb.toString());
             }
      }
    }
    // Every exception in this block, including the BadApiUsageException for a missing URI, is
    // rethrown wrapped in a new BadApiUsageException. Callers therefore see one exception type for
    // role-check failures.
    try {
      // Without signer certified roles there are no attribute certificates to collect. The XAdES
      // 1.2.2 restrictions below are then never checked.
      if (psc.getSignerCertifiedRoles() == null || psc.getSignerCertifiedRoles().size() == 0)
        return;
      if (getXAdESVersion() == 122) {
        if (psc.getIncludeCompleteCertificateRefs() == XMLConstants.COMPLETECERTIFICATEREFS_INSIDE)
          throw new ApiXMLException("AttAuthoritiesCertValues is not supported in XAdES 1.2.2");
        if (psc.getIncludeCompleteRevocationRefs() == XMLConstants.COMPLETEREVOCATIONREFS_INSIDE)
          throw new ApiXMLException("AttributeRevocationValues is not supported in XAdES 1.2.2");
      }
      A2AttributeCertificateChecker checker =
          new A2AttributeCertificateChecker(context.apiControl);
      SignerCertifiedRoles scr = psc.getSignerCertifiedRoles();
      int r_siz = scr.size();
      for (int i = 0; i < r_siz; i++) {
        checker.checkWithCurrentTime(scr.getRoleAt(i));
        acRoles.add(checker.getLastCheckedAC());
        // Holder and issuer certificates are added only when present, so the indexes of acRoles
        // and acIssuerPkcs need not match.
        if (checker.getLastCheckedACHolderPKC() != null)
          acHolderPkcs.add(checker.getLastCheckedACHolderPKC());
        if (checker.getLastCheckedACIssuerPKC() != null)
          acIssuerPkcs.add(checker.getLastCheckedACIssuerPKC());
      }
      // Reset first so that values left over from an earlier call are never appended when the
      // setting is not 2.
      attrAuthoritiesCertValues = null;
      if (psc.getIncludeCompleteCertificateRefs() == XMLConstants.COMPLETECERTIFICATEREFS_INSIDE) {
        int acs_size = acIssuerPkcs.size();
        X509Certificate[] acs = new X509Certificate[acs_size];
        String[] idarr = new String[acs_size];
        for (int i = 0;
             i < acs_size;
             i++) {
          acs[i] = (X509Certificate)acIssuerPkcs.get(i);
          // The ids are generated in the same order as acIssuerPkcs, so entry i of the ids belongs
          // to entry i of acIssuerPkcs. appendCompleteReferences relies on this when building
          // "#id" URIs.
          idarr[i] = generateId("X509Certificate");
        }

        attrAuthoritiesCertValues = new AttrAuthoritiesCertValuesType(acs,
            idarr);
        attrAuthoritiesCertValues.setXAdESVersion(getXAdESVersion());
      }

      if (psc.getIncludeCompleteCertificateRefs() == XMLConstants.COMPLETECERTIFICATEREFS_EXTERNAL) {
        int acs_size = acIssuerPkcs.size();
        for (int i = 0;
             i < acs_size;
             i++) {
          if (psc.getCertificateURI( (X509Certificate)acIssuerPkcs.
                                  get(i)) == null) {sb.setLength(0);
                  sb.append("URI is not provided for certificate: ")
                  .append(Util.CertificateDescription((X509Certificate)acIssuerPkcs.get(i)));
            throw new BadApiUsageException( sb.toString());

          }
        }
      }
    }
    catch (Exception ex) {
      throw new BadApiUsageException(ex);
    }
  }


  /**
   * Builds the CompleteCertificateRefs, AttributeCertificateRefs and CompleteRevocationRefs
   * elements. A setting of 1 refers to external URIs; a setting of 2 refers to "#id" of the
   * matching values element. The values elements are appended at the end.
   */
  private void appendCompleteReferences(X509Certificate[] originalCrtColl,
                                        X509CRL[] originalCRLColl) throws
      ApiXMLException {
      XMLSignContext psc = getSignContext();
    Document apiDocument = getOwnerDocument();
    Element referencesElement=null;
    Element crlrefselement=null, certrefselement=null;
    Element completeElement=null ;
    String uri;
    Element attrCertRefsElement=null;
    int i;
    X509Certificate crt;
    X509CRL crl;

    //appending complete certificate references:
    if (psc.getIncludeCompleteCertificateRefs() >= XMLConstants.COMPLETECERTIFICATEREFS_EXTERNAL) {
      completeElement = XMLType.CreateElementInNamespace(apiDocument,
          getC14nAlgorithmUri(),
          "CompleteCertificateRefs");
      completeElement.appendChild(apiDocument.createTextNode("\n"));
      referencesElement = XMLType.CreateElementInNamespace(apiDocument,
          getC14nAlgorithmUri(),
          "CertRefs");
      completeElement.appendChild(referencesElement);
      completeElement.appendChild(apiDocument.createTextNode("\n"));
      referencesElement.appendChild(apiDocument.createTextNode("\n"));
      //index into the ids of the certificate values
      int cert_ind =1;
      if (certificateValues != null &&
          certificateValues.getCertificates().length !=originalCrtColl.length)
        cert_ind=0;
      // Starts at 1, so originalCrtColl[0] never gets a reference in CertRefs.
      for (i = 1; i < originalCrtColl.length; i++) {
        crt = originalCrtColl[i];
        if (psc.getIncludeCompleteCertificateRefs() == XMLConstants.COMPLETECERTIFICATEREFS_EXTERNAL)
          uri = psc.getCertificateURI(crt);
        else
          uri = "#" + certificateValues.getIds()[cert_ind];
        CertIDType certIDType =
            new CertIDType(crt,
                           psc.
                           getCertDigestAlgURI(), uri);
        certIDType.setXAdESVersion(getXAdESVersion());
        referencesElement.appendChild(certIDType.createElement(apiDocument));
        referencesElement.appendChild(apiDocument.createTextNode("\n"));
        cert_ind++;
      }
      // Attribute certificate refs are built only after the certificate refs have been placed, and
      // only when roles produced at least one issuer certificate.
      appendCompleteCertificateRefs(completeElement);
      if (psc.getSignerCertifiedRoles() != null &&
          psc.getSignerCertifiedRoles().size() != 0 && acIssuerPkcs.size()>0){
        attrCertRefsElement = XMLType.CreateElementInNamespace(apiDocument,
            getC14nAlgorithmUri(),
            "AttributeCertificateRefs");
        attrCertRefsElement.appendChild(apiDocument.createTextNode("\n"));
        certrefselement = XMLType.CreateElementInNamespace(apiDocument,
            getC14nAlgorithmUri(),
            "CertRefs");
        attrCertRefsElement.appendChild(certrefselement);
        attrCertRefsElement.appendChild(apiDocument.createTextNode("\n"));
        certrefselement.appendChild(apiDocument.createTextNode("\n"));
        //appending attribute certificate refs:
        int acs_size = acIssuerPkcs.size();
        for (i = 0;
             i < acs_size;
             i++) {
          crt = (X509Certificate) acIssuerPkcs.get(i);
          if (psc.getIncludeCompleteCertificateRefs() == XMLConstants.COMPLETECERTIFICATEREFS_EXTERNAL)
            uri = psc.getCertificateURI(crt);
          else
            uri = "#" + attrAuthoritiesCertValues.getIds()[i];
          CertIDType certIDType =
              new CertIDType(crt, psc.getCertDigestAlgURI(), uri);
          certIDType.setXAdESVersion(getXAdESVersion());
          certrefselement.appendChild(certIDType.createElement(apiDocument));
          certrefselement.appendChild(apiDocument.createTextNode("\n"));

        }
        appendAttributeCertificateRefs(attrCertRefsElement);
      }
    }
    //appending complete revocation references:
    if (psc.getIncludeCompleteRevocationRefs() >= XMLConstants.COMPLETEREVOCATIONREFS_EXTERNAL) {
      completeElement = XMLType.CreateElementInNamespace(apiDocument,
          getC14nAlgorithmUri(),
          "CompleteRevocationRefs");
      completeElement.appendChild(apiDocument.createTextNode("\n"));
      crlrefselement = XMLType.CreateElementInNamespace(apiDocument,
          getC14nAlgorithmUri(),
          "CRLRefs");
      completeElement.appendChild(crlrefselement);
      completeElement.appendChild(apiDocument.createTextNode("\n"));
      crlrefselement.appendChild(apiDocument.createTextNode("\n"));

      // With a setting of 2 the CRL ids are indexed by i. The revocation values must therefore
      // hold the CRLs in the same order and count as originalCRLColl.
      for (i = 0; i < originalCRLColl.length; i++) {
        crl = originalCRLColl[i];
        if (psc.getIncludeCompleteRevocationRefs() == XMLConstants.COMPLETEREVOCATIONREFS_EXTERNAL)
          uri = psc.getCRLURI(crl);
        else
          uri = "#" + revocationValues.getCRLIds()[i];
        CRLRefType crlRefType =
            new CRLRefType(crl,
                           psc.getCRLDigestAlgURI(), uri);
        crlRefType.setXAdESVersion(getXAdESVersion());
        crlrefselement.appendChild(crlRefType.createElement(apiDocument));
        crlrefselement.appendChild(apiDocument.createTextNode("\n"));
      }
      appendCompleteRevocationRefs(completeElement);
    }
    // These calls run whatever the reference settings are. Each one returns without effect when
    // its values field is null.
    appendCertificateValues();
    appendRevocationValues();
    appendAttrAuthoritiesCertValues();
  }


  /**
   * Each append helper first adds the time-stamp element. It then inserts the element into
   * UnsignedSignatureProperties before the sibling chosen by XMLUtils, so the children keep their
   * required order. A null element is ignored.
   */
  private void appendCompleteCertificateRefs(Element completeCertRefs) throws
      ApiXMLException {
    if (completeCertRefs == null)
      return;
    appendTimeStampElement(completeCertRefs, "CompleteCertificateRefs");
    Element sibling =
        XMLUtils.BeforeElementForCompleteCertificateRefs(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), completeCertRefs, sibling);
  }


  private void appendCompleteRevocationRefs(Element completeRevocationRefs) throws
      ApiXMLException {
    if (completeRevocationRefs == null)
      return;
    appendTimeStampElement(completeRevocationRefs, "CompleteRevocationRefs");
    Element sibling =
        XMLUtils.BeforeElementForCompleteRevocationRefs(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), completeRevocationRefs, sibling);
  }


  private void appendAttributeCertificateRefs(Element attrCertRefs) throws
      ApiXMLException {
    if (attrCertRefs == null)
      return;
    // Attribute refs and values are never written for XAdES 1.2.2, in line with the rejection of
    // setting 2 in validateCompleteRefs.
    if (getXAdESVersion() == 122)
      return;

    appendTimeStampElement(attrCertRefs, "AttributeCertificateRefs");
    Element sibling =
        XMLUtils.BeforeElementForAttributeCertificateRefs(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), attrCertRefs, sibling);
  }


  private void appendAttributeRevocationRefs(Element attrRevocRefs) throws
      ApiXMLException {
    if (attrRevocRefs == null)
      return;
    if (getXAdESVersion() == 122)
      return;
    appendTimeStampElement(attrRevocRefs, "AttributeRevocationRefs");
    Element sibling =
        XMLUtils.BeforeElementForAttributeRevocationRefs(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), attrRevocRefs, sibling);
  }


  private void appendCertificateValues() throws ApiXMLException {
    if (certificateValues == null)
      return;
    Document apiDocument = getOwnerDocument();
    Element certValues = certificateValues.createElement(apiDocument);
    appendTimeStampElement(certValues, "CertificateValues");
    Element sibling =
        XMLUtils.BeforeElementForCertificateValues(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), certValues, sibling);

  }


  private void appendRevocationValues() throws ApiXMLException {
    if (revocationValues == null)
      return;
    Document apiDocument = getOwnerDocument();
    Element revoValues = revocationValues.createElement(apiDocument);
    appendTimeStampElement(revoValues, "RevocationValues");
    Element sibling =
        XMLUtils.BeforeElementForRevocationValues(xasSignature.getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), revoValues, sibling);

  }


  private void appendAttrAuthoritiesCertValues() throws ApiXMLException {
    if (attrAuthoritiesCertValues == null)
      return;
    if (getXAdESVersion() == 122)
      return;

    Document apiDocument = getOwnerDocument();
    Element attrAuthValues = attrAuthoritiesCertValues.createElement(
        apiDocument);
    appendTimeStampElement(attrAuthValues, "AttrAuthoritiesCertValues");
    Element sibling =
        XMLUtils.BeforeElementForAttrAuthoritiesCertValues(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), attrAuthValues, sibling);

  }


  private void appendAttributeRevocationValues() throws ApiXMLException {
    if (attributeRevocationValues == null)
      return;
    if (getXAdESVersion() == 122)
      return;

    Document apiDocument = getOwnerDocument();
    Element attrRevoValues = attributeRevocationValues.createElement(
        apiDocument);
    appendTimeStampElement(attrRevoValues, "AttributeRevocationValues");
    Element sibling =
        XMLUtils.BeforeElementForAttributeRevocationValues(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), attrRevoValues, sibling);

  }


  /**
   * Only format types 0 and 3 get a marker comment. It is inserted before ds:SignedInfo, followed
   * by a line break.
   */
  private void addFormatComment() {
      XMLSignContext psc = getSignContext();
    if (psc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM) {
      addV1Comment();
    }
    else if (psc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20) {
      addV2Comment();
    }
  }


  private void addV1Comment() {
      XMLSignContext psc = getSignContext();

    Document apiDocument = getOwnerDocument();
    Comment v = apiDocument.createComment("http://www.melasz.hu/uri/ready/xades/v.1.0.0");
    Element content = XMLUtils.GetChildElementOf(xasSignature.getElement(),
                                                 "http://www.w3.org/2000/09/xmldsig#",
                                                 "SignedInfo",
                                                 0);
    xasSignature.getElement().insertBefore(v, content);
    xasSignature.getElement().insertBefore(apiDocument.createTextNode("\n"),
                                    content);
  }


  private void addV2Comment() {
      XMLSignContext psc = getSignContext();

    Document apiDocument = getOwnerDocument();
    Comment v = apiDocument.createComment("http://www.melasz.hu/uri/ready/xades/v.2.0.0");
    Element content = XMLUtils.GetChildElementOf(xasSignature.getElement(),
                                                 "http://www.w3.org/2000/09/xmldsig#",
                                                 "SignedInfo",
                                                 0);
    xasSignature.getElement().insertBefore(v, content);
    xasSignature.getElement().insertBefore(apiDocument.createTextNode("\n"),
                                    content);
  }


  /**
   *
   * @return boolean: currently always true
   */
  private boolean isLenientFormat() {
      XMLSignContext psc = getSignContext();

    boolean isLeniet = true;
    int verType = -1;
    if (psc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM ||
        psc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20)
      verType = 1;
    if (verType == 1 && isLeniet == false)
      isLeniet = false;
    return isLeniet;
  }


  /**
   *
   * @return boolean: false if it is already invalid
   * @throws ApiXMLException: if the Target attribute of QualifyingProperties or the
   * reference to SignedProperties is not correct
   */
  private boolean parseQualifyingProperties() throws ApiXMLException {
      XMLVerifyContext psc = getVerifyContext();
    Document apiDocument = getOwnerDocument();
    String msg = "";
    boolean contValidity = true;

    int verType = -1;
    if (psc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM ||
        certificateSource.getExploredFormatType() == XMLConstants.FORMAT_TYPE_MMM ||
        psc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20 ||
        certificateSource.getExploredFormatType() == XMLConstants.FORMAT_TYPE_MMM_20)
      verType = 1;

    try {

      // msg is reassigned before each step, so the catch block reports the last step that was
      // reached.
      msg = "Signature doesn't contain Object element";
      if (XMLUtils.ChildCountOf(xasSignature.getElement(),
                                "http://www.w3.org/2000/09/xmldsig#",
                                "Object") == 0) {
        // Thrown only to jump into the catch block with the current msg.
        throw new NullPointerException("null Object");
      }

      Element objectElement = XMLUtils.SelectObjectWithQualifyingProperties(
          xasSignature.getElement());
      int t = 0;
      // Reset so that a container from an earlier parse is not kept. The first Object holding
      // QualifyingProperties wins, and the field stays null if none does.
      documentObjectContainer = null;
      int objectCount = xasSignature.getObjectLength();
      for (t = 0; t < objectCount; t++) {
        ObjectContainer empty_obj = xasSignature.getObjectItem(t);
        if (
        XMLUtils.ChildCountOf(empty_obj.getElement(),
                                  getC14nAlgorithmUri(),
                                  "QualifyingProperties") > 0) {
          documentObjectContainer = empty_obj;
          break;
        }
      }
      msg =
          "Object doesn't contain QualifyingProperties element";
      // Taken from the Object chosen by XMLUtils, not from the loop above.
      qualifyingProperties = XMLUtils.GetChildElementOf(objectElement,
          getC14nAlgorithmUri(),
          "QualifyingProperties", 0);
      if (!completed &&
          XMLUtils.UnsignedPropertiesManyToOne(xasSignature.getElement())) {
        certificateSource.setCompleted(true);
      }
      signedProperties = XMLUtils.GetChildElementOf(qualifyingProperties,
                                                    getC14nAlgorithmUri(),
                                                    "SignedProperties", 0);
      unsignedProperties = XMLUtils.GetChildElementOf(qualifyingProperties,
          getC14nAlgorithmUri(),
          "UnsignedProperties", 0);
      // Empty UnsignedProperties and UnsignedSignatureProperties are created only for a signature
      // that is not completed, so that unsigned values can be appended later. Creating them also
      // marks the report as completed.
      if (unsignedProperties == null && completed == false) {
        certificateSource.setCompleted(true);
        unsignedProperties =
            XMLType.CreateElementInNamespace(apiDocument,
                                             getC14nAlgorithmUri(),
                                             "UnsignedProperties");
        qualifyingProperties.appendChild(apiDocument.createTextNode("\n"));
        qualifyingProperties.appendChild(unsignedProperties);
        qualifyingProperties.appendChild(apiDocument.createTextNode("\n"));

      }
      unsignedPropertiesElement = null;
      if (unsignedProperties != null) {
        unsignedPropertiesElement = XMLUtils.GetChildElementOf(
            unsignedProperties,
            getC14nAlgorithmUri(),
            "UnsignedSignatureProperties", 0);
      }
      if (unsignedPropertiesElement == null && completed == false) {
        certificateSource.setCompleted(true);
        unsignedPropertiesElement = XMLType.CreateElementInNamespace(
            apiDocument,
            getC14nAlgorithmUri(),
            "UnsignedSignatureProperties");
        // Reached only when unsignedProperties is non-null: it was either found or created just
        // above under the same condition.
        unsignedProperties.appendChild(apiDocument.createTextNode("\n"));
        unsignedProperties.appendChild(unsignedPropertiesElement);
        unsignedProperties.appendChild(apiDocument.createTextNode("\n"));

      }
      msg =
          "QualifyingProperties doesn't contain SignedProperties element";
      signatureElement = XMLUtils.GetChildElementOf(signedProperties,
          getC14nAlgorithmUri(),
          "SignedSignatureProperties", 0);

      signedDataObjectProperties = XMLUtils.
          GetChildElementOf(signedProperties,
                            getC14nAlgorithmUri(),
                            "SignedDataObjectProperties", 0);
      msg =
          "SignedProperties doesn't contain SignedSignatureProperties element";
      // The result is discarded. The call only checks that SigningTime exists, and a failure is
      // reported with the preceding msg.
      XMLUtils.GetChildElementOf(signatureElement,
                                 getC14nAlgorithmUri(),
                                 "SigningTime", 0);

    }
    catch (Exception ex) {

      InvalidXMLSignatureException xv = new InvalidXMLSignatureException(msg);
      certificateSource.addException("parseQualifyingProperties_AtVerify",
                                     1, xv, log);
      // A format error is recorded when either the requested or the explored format type is 0 or
      // 3. The status becomes INVALID only when the verify context itself requests 0 or 3.
      if (psc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM ||
          certificateSource.getExploredFormatType() == XMLConstants.FORMAT_TYPE_MMM ||
          psc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20 ||
          certificateSource.getExploredFormatType() == XMLConstants.FORMAT_TYPE_MMM_20) {
        certificateSource.appendFormatError("parseQualifyingProperties_AtVerify",
                                            2,
                                            msg, log);
        if (getVerifyContext().getFormatType() == XMLConstants.FORMAT_TYPE_MMM ||
            getVerifyContext().getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20) {
          certificateSource.setStatus("INVALID");
          contValidity = false;
        }
      }
    }
    // Runs after the catch block, so it is skipped when parsing stopped before
    // QualifyingProperties was found. A mismatch throws instead of being recorded.
    if (qualifyingProperties != null) {
      String target = qualifyingProperties.getAttributeNS(null, "Target");
      // Target must be "#" followed by the Id of ds:Signature. For example, Id "S1" needs Target
      // "#S1".
      if (!("#" + XMLUtils.GetIdOf(xasSignature.getElement())).
          equals(target)) {
        certificateSource.setStatus("INVALID");
        contValidity = false;
        throw new ApiXMLException(
            "Target attribute of QualifyingProperties must be the same as Id of ds:Signature element");
      }
    }
    if (signedProperties != null) {
      //check the reference to SignedProperties:
      String id = XMLUtils.GetIdOf(signedProperties);
      SignedInfo si = xasSignature.getSignedInfo();
      Reference teref = null;
      int length = si.getLength();
      // Errors while reading the references are ignored. A reference that is not found is then
      // reported by the null check below.
      try {
        int t = 0;

        for (t = 0; t < length; t++) {
          Reference empty_ref = si.item(t);
          String refid = empty_ref.getId();
          String refUri = empty_ref.getURI();
          String refType = empty_ref.getType();

          if ( ("#" + id).equals(refUri)) {
            teref = empty_ref;
            break;

          }
        }
      }
      catch (Exception ex1) {}
      if (teref == null) {
        certificateSource.setStatus("INVALID");
        contValidity = false;
        throw new ApiXMLException("Reference to SignedProperties was not found");

      }
      // The reference type expected depends on the namespace returned by getC14nAlgorithmUri.
      if (!XMLUtils.GetRefTypeSignedProperties(getC14nAlgorithmUri()).equals(teref.
          getType())) {
        certificateSource.setStatus("INVALID");
        contValidity = false;
        throw new ApiXMLException(
            "Type of Reference to SignedProperties should be " +
            XMLUtils.GetRefTypeSignedProperties(getC14nAlgorithmUri()));
      }

    }
    return contValidity;
  }



    /**
     * Reads the signed signature properties into certificateSource and checks the attribute
     * certificates of any certified roles. With no signature element, true is returned and nothing
     * is recorded. Returns false only when a mandatory property is missing and the verify context
     * itself asks for format type 0 or 3. When only the explored format type is 0 or 3, the
     * missing properties are recorded as format errors but the result stays true.
     */
    private boolean verifySignedProperties()
            throws TransformerException, ApiXMLException, DigestException,
            CertificateEncodingException {
        boolean result = true; // Return value

        XMLVerifyContext verifyContext = getVerifyContext();
        getOwnerDocument();

        boolean isMandatory = false;
        // Properties are mandatory if either the requested or the explored format type is 0 or 3.
        if ((verifyContext.getFormatType() == XMLConstants.FORMAT_TYPE_MMM)
                || (certificateSource.getExploredFormatType() == XMLConstants.FORMAT_TYPE_MMM)
                || (verifyContext.getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20)
                || (certificateSource.getExploredFormatType() == XMLConstants.FORMAT_TYPE_MMM_20))
            isMandatory = true;

        boolean hasError = false;
        StringBuffer error = new StringBuffer();
        String base = xasSignature.getBaseURI();

        // Extracting SignedSignatureProperties:
        if (signatureElement == null)
            return result;

        Element e_SStartTime = XMLUtils.GetChildElementOf(signatureElement,
                getC14nAlgorithmUri(), "SigningTime", 0);
        if (e_SStartTime != null) {
            // This local shadows the signingTime field, and only certificateSource receives the
            // parsed value.
            Date signingTime = Util.ParseZuluDate(
                    XMLUtils.GetTextFromIgnoreEmptyLines(e_SStartTime));
            certificateSource.setSigningTime(signingTime);
        }
        else if (isMandatory) {
            // The buffer is shared by every message in the method and must be cleared first. The
            // number passed after the method tag tells the message sites apart (1, 3, 4).
            error.setLength(0);
            error.append("6.1.1 Mandatory SigningTime missing");
            certificateSource.appendFormatError(
                    "parseSignedSignatureProperties_AtVerify",
                    1, error, log);
            hasError = true;
        }

        Element e_SigningCert = XMLUtils.GetChildElementOf(signatureElement,
                getC14nAlgorithmUri(), "SigningCertificate", 0);
        if (e_SigningCert != null) {
            // The signer certificate is recorded before the digest check, so it stays set even if
            // checkDigest throws.
            SigningCertificate cert =
                    createSigningCertificate(e_SigningCert, base,
                            "parseSignedSignatureProperties_AtVerify", 2);
            certificateSource.setSignerCertificate(cert.getCertificate());

            // check SigningCertificate digest:
            cert.checkDigest();
        }
        else if (isMandatory) {
            error.setLength(0);
            error.append("6. Mandatory SigningCertificate missing");
            certificateSource.appendFormatError(
                    "parseSignedSignatureProperties_AtVerify",
                    3, error, log);
            hasError = true;
        }

        Element e_SPolicyId = XMLUtils.GetChildElementOf(signatureElement,
                getC14nAlgorithmUri(), "SignaturePolicyIdentifier", 0);
        if (e_SPolicyId != null) {
            SignaturePolicyIdentifierType policy =
                    new SignaturePolicyIdentifierType(e_SPolicyId, base);
            certificateSource.setPolicyIdentifier(
                    policy.getSignaturePolicyIdentifier());
        }
        else if (isMandatory) {
            error.setLength(0);
            error.append("6. Mandatory SignaturePolicyIdentifier missing");
            certificateSource.appendFormatError(
                    "parseSignedSignatureProperties_AtVerify",
                    4, error, log);
            hasError = true;
        }

        // SignatureProductionPlace and SignerRole are optional, and no error is recorded when they
        // are absent.
        Element e_SPlace = XMLUtils.GetChildElementOf(signatureElement,
                getC14nAlgorithmUri(), "SignatureProductionPlace", 0);
        if (e_SPlace != null) {
            SignatureProductionPlaceType place =
                    new SignatureProductionPlaceType(e_SPlace, base);
            certificateSource.setProductionPlace(
                    place.getSignatureProductionPlace());
        }

        Element e_SRole = XMLUtils.GetChildElementOf(signatureElement,
                getC14nAlgorithmUri(), "SignerRole", 0);
        if (e_SRole != null) {
            SignerRoleType role = new SignerRoleType(e_SRole, base);
            certificateSource.setClaimedRoles(role.getSignerClaimedRoles());
            certificateSource.setCertifiedRoles(
                    role.getSignerCertifiedRoles());
        }

        // Increasing index according to error
        if (isMandatory && hasError) {
            // Index 1 marks missing mandatory properties. It becomes 2 when the signature element
            // still has content in the XAdES 1.3.2 namespace.
            certificateSource.setExploredFormatType(1);

            // Check if there are any XAdES properties:
            noPropertiesCheck :
            {
                int count = XMLUtils.AllChildCountWithNamespace(
                        xasSignature.getElement(),
                        "http://uri.etsi.org/01903/v1.3.2#");
                if (count > 0) {
                    // signature has property info
                    certificateSource.setExploredFormatType(2);
                }
            }

            // Only the requested format type makes the signature INVALID. A failure against the
            // explored type stays a recorded error.
            if ((verifyContext.getFormatType() == XMLConstants.FORMAT_TYPE_MMM) ||
                    (verifyContext.getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20)) {
                certificateSource.setStatus("INVALID");
                result = false;
            }
        }

        if ((certificateSource.getSignerCertifiedRoles() != null) &&
                (certificateSource.getSignerCertifiedRoles().size() > 0)) {
            A2AttributeCertificateChecker checker =
                    new A2AttributeCertificateChecker(context.apiControl);
            // The signer (or signing) certificate is the only extra root given to the checker.
            List roots = new ArrayList();
            roots.add(certificateSource.getSignerOrSigningCertificate());
            // Attribute certificates are checked at the signing time when one was parsed,
            // otherwise at the current time of the time checker.
            java.util.Date now = context.apiControl.timeChecker.getDate2();
            if (certificateSource.getSigningTime() != null)
                now = certificateSource.getSigningTime();
            SignerCertifiedRoles certifiedRoles =
                    certificateSource.getSignerCertifiedRoles();
            int count = certifiedRoles.size();
            for (int i = 0; i < count; i++) {
                error.setLength(0);
                AttributeCertificate_ ac =
                        certifiedRoles.getRoleAt(i);
                // Every attribute certificate is added to acRoles, including those that fail. The
                // holder and issuer PKCs are added only after a check that does not throw, and
                // only when the checker reports them. The three lists can therefore differ in
                // length and are not aligned by index. All three lists must be non-null before
                // this loop runs.
                acRoles.add(ac);
                error.append("Found AC [")
                        .append(i + 1).append("]: ").append(ac.shortDesc());
                try {
                    // Failures are caught per certificate, so one bad attribute certificate does
                    // not stop the rest from being checked. Failures reach the log message only
                    // and never change the status.
                    checker
                            .checkWithExtraCerts(certifiedRoles.getRoleAt(i), now,
                                    false, roots, null);
                    if (checker.getLastCheckedACHolderPKC() != null) {
                        acHolderPkcs.add(
                                checker.getLastCheckedACHolderPKC());
                        error.append("\n\t")
                                .append("AC Holder PKC: ")
                                .append(Util.CertificateDescription(
                                        checker.getLastCheckedACHolderPKC()));
                    }
                    if (checker.getLastCheckedACIssuerPKC() != null) {
                        acIssuerPkcs.add(
                                checker.getLastCheckedACIssuerPKC());
                        error.append("\n\t")
                                .append("AC Issuer PKC: ")
                                .append(Util.CertificateDescription(
                                        checker.getLastCheckedACIssuerPKC()));
                    }
                }
                catch (Exception ex) {
                    error.append("Invalid attribute certificate: ");
                    error.append(ac.shortDesc()).append("\n");
                    Throwable _ex = ex;
                    // Walks the cause chain, writing one tab-indented line per throwable with its
                    // class name and, if present, its message.
                    while (_ex != null) {
                        error.append("\t")
                                .append(_ex.getClass().getName());
                        if (_ex.getMessage() != null)
                            error.append(": ").append(_ex.getMessage());
                        error.append("\n");
                        _ex = _ex.getCause();
                    }
                }
                if (error.length() > 0)
                    certificateSource.logMessage(
                            "parseSignedSignatureProperties_AtVerify",
                            5, error, log);
            } // for (int i=0; i < count; i++)
        } // if ((certifiedRoles != null) && (certifiedRoles.size() > 0))

        return result;
    }


    /**
     * Sets the count to 2, or to 1 when any reference carries the enveloped-signature transform.
     * It then stores the text of the first SignedText element as the signer name. For type 1 this
     * is searched among the children of the first top-level element whose local name is Envelope.
     * Otherwise it is searched in the ds:Object children of the signature. The name is null when
     * nothing is found.
     */
    private void extractSignedText()
            throws XMLSecurityException {
        Node doc = getOwnerDocument();

        String signedText = null;

        org.apache.xml.security.transforms.Transforms transforms = null;
        int tsize = 0;

        int reflen = 0;
        Reference ref = null;
        String id = null;

        certificateSource.setType(2);
        SignedInfo signedInfo = xasSignature.getSignedInfo();
        reflen = signedInfo.getLength();
        for (int i = 0; i < reflen; i++) {
            ref = signedInfo.item(i);
            id = ref.getURI();
            transforms = ref.getTransforms();
            tsize = 0;
            if (transforms != null)
                tsize = transforms.getLength();
            for (int j = 0; j < tsize; j++) {
                if ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".
                        equals(transforms.item(j).getURI())) {
                    // One enveloped transform in any reference is enough, and later references
                    // cannot set the count back to 2.
                    certificateSource.setType(1);
                }
            }
        }

        if (certificateSource.getType() == 1) {
            NodeList lst = doc.getChildNodes();
            int size = lst.getLength();
            Node opt = null;
            for (int i = 0; i < size; i++) {
                Node node = lst.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    if (node.getLocalName().equals("Envelope")) {
                        opt = node;
                        break;
                    }
                }
            }
            if (opt != null) {
                lst = opt.getChildNodes();
                size = lst.getLength();
            }
            else {
                // With no Envelope element the search is skipped and signedText stays null.
                size = 0;
            }
            for (int i = 0; i < size; i++) {
                Node node = lst.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    if (node.getLocalName().
                            equals("SignedText")) {
                        signedText = XMLUtils.GetTextFrom(node);
                        break;
                    }
                }
            }
        }
        else {
            int size = XMLUtils.ChildCountOf(
                    xasSignature.getElement(),
                    "http://www.w3.org/2000/09/xmldsig#",
                    "Object");
            for (int i = 0; i < size; i++) {
                Element eObj = XMLUtils.GetChildElementOf(
                        xasSignature.getElement(),
                        "http://www.w3.org/2000/09/xmldsig#",
                        "Object", i);
                NodeList lst = eObj.getChildNodes();
                int subSize = lst.getLength();

                for (int j = 0; j < subSize; j++) {
                    Node node = lst.item(j);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        if (node.getLocalName().
                                equals("SignedText")) {
                            signedText = XMLUtils.GetTextFrom(node);
                            break;
                        }
                    }
                }
                // The search stops at the first Object that yields non-empty text. An empty
                // SignedText in an earlier Object does not end it.
                if (!Util.Empty(signedText))
                    break;
            }
        }

        certificateSource.setSignerName(signedText);
    }


    /**
     * Builds the Id-to-URI maps from verification results that SignedInfo already holds, so
     * SignedInfo must have been verified before this is called. No digest is computed here.
     * References that matched go to the property map and the rest go to the attribute map, both
     * sorted by Reference Id. A duplicate Id replaces the earlier entry. Returns one line per
     * mismatching reference, or an empty string when all match.
     */
    private String checkReferenceHashes()
            throws XMLSecurityException {
        getOwnerDocument();
        StringBuffer errMsgBuffer = null;
        SignedInfo signedInfo = null;
        int reflen = 0;
        Reference ref = null;
        SortedMap propertyMap = null;
        SortedMap attrMap = null;

        signedInfo = xasSignature.getSignedInfo();
        reflen = signedInfo.getLength();
        errMsgBuffer = new StringBuffer();
        propertyMap = new TreeMap();
        attrMap = new TreeMap();

        for (int i = 0; i < reflen; i++) {
            ref = signedInfo.item(i);
            String id = ref.getId();
            String idValue = ref.getURI();
            String type = ref.getType();

            boolean verified = false;
            verified = signedInfo.getVerificationResult(i);

            if (verified) {
                propertyMap.put(new String(id), new String(idValue));
            }
            else {
                attrMap.put(new String(id), new String(idValue));
                errMsgBuffer.append(
                        "hash does not match for Reference with Id=");
                errMsgBuffer.append(id);
                errMsgBuffer.append(", URI=");
                errMsgBuffer.append(idValue);
                errMsgBuffer.append("\n");
            }
        }

        certificateSource.setPropertyMap(propertyMap);
        certificateSource.setAttributeMap(attrMap);

        return errMsgBuffer.toString();
    }


    /**
     * Resets the certificate, CRL and OCSP collections of certificateSource and replaces
     * trustAnchors. It then gathers certificates and CRLs from every X509Data of KeyInfo. Throws
     * when KeyInfo is absent. The lists are set back only when at least one certificate or CRL was
     * found.
     */
    private void loadKeyInfo(PublicKey verificationKey)
            throws
            ApiXMLException, XMLSecurityException,
            CertificateException, CRLException, SignatureException {
        Element signatureValueElement = XMLUtils.GetChildElementOf(
                xasSignature.getElement(),
                "http://www.w3.org/2000/09/xmldsig#",
                "SignatureValue", 0);

        // The description is the Id attribute of ds:SignatureValue.
        certificateSource.setDescription(
                getIdAttribute(signatureValueElement));

        KeyInfo keyInfo = xasSignature.getKeyInfo();
        if (keyInfo == null) {
            throw new ApiXMLException(
                    "XML signature doesn't contain KeyInfo element");
        }

        certificateSource.setCertificates(null);
        ArrayList certificates = certificateSource.getCertificates();

        certificateSource.setCrls(null);
        ArrayList crls = certificateSource.getCRLs();

        certificateSource.setOcspResponses(null);

        certificateSource.setValidCertificates(null);
        certificateSource.setRevocationLists((ArrayList) null);
        certificateSource.setValidOcspResponses(null);

        trustAnchors = new Vector();

        int kiLen = keyInfo.lengthX509Data();
        Object item = null;

        Vector xCertificates = new Vector();
        Vector xCRLs = new Vector();
        Vector xSubjects = new Vector();
        Vector xIssuerSerials = new Vector();

        for (int i = 0; i < kiLen; i++) {
            try {
                item = keyInfo.itemX509Data(i);
            }
            catch (Exception ex) {
                // Any failure fetching an X509Data entry is reported as empty, and the original
                // exception is not kept.
                throw new ApiXMLException("ds:X509Data is empty");
            }
            X509Data x509Data = (X509Data) item;
            int numChild = 0;
            numChild = x509Data.lengthCertificate();

            java.security.cert.X509Certificate cert = null;

            for (int j = 0; j < numChild; j++) {
                cert = (java.security.cert.X509Certificate)
                        Util.CertificateFromBytes(
                                x509Data.itemCertificate(j).getCertificateBytes());
                xCertificates.addElement(cert);

                // Looking for cert that is associated with available
                // public key:
                PublicKey pk = cert.getPublicKey();
                // A certificate whose public key equals the verification key sets cacheHit and
                // becomes the certificate of certificateSource. If several match, the last one
                // wins. cacheHit is never cleared here, so it keeps a true value from earlier
                // calls.
                if (pk.equals(verificationKey)) {
                    cacheHit = true;
                    certificateSource.setCertificate(cert);
                }
            }

            numChild = x509Data.lengthSubjectName();
            for (int j = 0; j < numChild; j++) {
                xSubjects.addElement(
                        x509Data.itemSubjectName(j).getSubjectName());
            }

            numChild = x509Data.lengthIssuerSerial();
            for (int j = 0; j < numChild; j++) {
                XMLX509IssuerSerial issuerSerial =
                        x509Data.itemIssuerSerial(j);
                String issuerName = issuerSerial.getIssuerName();
                BigInteger serialNumber = issuerSerial.getSerialNumber();
                xIssuerSerials.addElement(
                        new IssuerSerial(issuerName, serialNumber));
            }

            X509CRL crl = null;
            numChild = x509Data.lengthCRL();

            for (int j = 0; j < numChild; j++) {
                crl = (X509CRL) Util.CRLFromBytes(
                        x509Data.itemCRL(j).getCRLBytes());
                xCRLs.addElement(crl);
            }
        }

        if (xCertificates.size() > 0) {
            int vecSize = xCertificates.size();
            for (int i = 0; i < vecSize; i++)
                addCertificate(certificates, (X509Certificate)
                        xCertificates.elementAt(i));
            certificateSource.setCertificates(certificates);
        }
        if (xCRLs.size() > 0) {
            int vecSize = xCRLs.size();
            for (int i = 0; i < vecSize; i++) {
                addCRL(crls, (X509CRL) xCRLs.elementAt(i));
            }
            certificateSource.setCrls(crls);
        }
    }


    /**
     * Runs at most one profile check, with the requested format type taking precedence over the
     * explored one. The order is requested 0, requested 3, explored 0, explored 3. Returns true
     * when none of these applies.
     */
    private boolean checkFormat()
            throws XMLSecurityException, TransformerException, ApiXMLException {
        XMLVerifyContext verifyContext = getVerifyContext();

        boolean result = true, checked = false;

        if (!checked && (verifyContext.getFormatType() == XMLConstants.FORMAT_TYPE_MMM)) {
            result = checkSignatureFormat2();
            checked = true;
        }

        if (!checked && (verifyContext.getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20)) {
            result = checkFormatThreeProfile();
            checked = true;
        }

        // check explored format type 0:
        if (!checked && (certificateSource.getExploredFormatType() == XMLConstants.FORMAT_TYPE_MMM)) {
            result = checkSignatureFormat2();
            checked = true;
        }

        // check explored format type 3:
        if (!checked &&
                (certificateSource.getExploredFormatType() == XMLConstants.FORMAT_TYPE_MMM_20)) {
            result = checkFormatThreeProfile();
            checked = true;
        }

        return result;
    }


    /**
     * Checks the profile rules when the requested or explored format type is 0. Canonicalization
     * must be inclusive C14N 1.0 and the signature method must be rsa-sha1. Every Reference needs
     * a non-empty URI and Id. Transforms, including those of the SignaturePolicyIdentifier, may
     * only be C14N or base64. Every violation is recorded and checking continues, so one call
     * reports all errors. The result is false only when the requested type is 0.
     */
    private boolean checkSignatureFormat2()
            throws XMLSecurityException, TransformerException, ApiXMLException {
        boolean result = true;

        XMLVerifyContext verifyContext = getVerifyContext();
        getOwnerDocument();

        // stays true while no format error has been found
        boolean valid = true;
        boolean checked = false;
        StringBuffer error = new StringBuffer();
        String base = xasSignature.getBaseURI();

        if ((verifyContext.getFormatType() == XMLConstants.FORMAT_TYPE_MMM) ||
                (certificateSource.getExploredFormatType() == XMLConstants.FORMAT_TYPE_MMM)) {
            checked = true;

            Element e_SignedInfo = XMLUtils.GetChildElementOf(xasSignature.
                    getElement(), "http://www.w3.org/2000/09/xmldsig#",
                    "SignedInfo", 0);

            Element e_C14Method = XMLUtils.GetChildElementOf(
                    e_SignedInfo,
                    "http://www.w3.org/2000/09/xmldsig#",
                    "CanonicalizationMethod", 0);
            String uri = e_C14Method.getAttributeNS(null, "Algorithm");
            if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(uri)) {
                error.setLength(0);
                error.append("4.1.1 Invalid CanonicalizationMethod algorithm: ");
                error.append(uri).append(" (should be ");
                error.append("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                error.append(")");
                certificateSource.appendFormatError(
                        "checkMMMFormat_AtVerify_1", 1, error, log);
                valid = false;
            }

            Element e_SignatureMethod = XMLUtils.GetChildElementOf(
                    e_SignedInfo, "http://www.w3.org/2000/09/xmldsig#",
                    "SignatureMethod", 0);
            uri = e_SignatureMethod.getAttributeNS(null, "Algorithm");
            if (!"http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(uri)) {
                error.setLength(0);
                error.append("4.1.2 Invalid SignatureMethod algorithm: ");
                error.append(uri).append(" (should be ");
                error.append("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
                error.append(")");
                certificateSource.appendFormatError(
                        "checkMMMFormat_AtVerify_1", 2, error, log);
                valid = false;
            }

            SignedInfo signedInfo = xasSignature.getSignedInfo();
            Reference ref = null;
            int reflen = 0;
            reflen = signedInfo.getLength();

            for (int i = 0; i < reflen; i++) {
                ref = signedInfo.item(i);

                if (Util.Empty(ref.getURI())) {
                    error.setLength(0);
                    error.append("4.1.3 Reference with no URI at position ");
                    error.append(i + 1);
                    certificateSource.appendFormatError(
                            "checkMMMFormat_AtVerify_1", 3, error, log);
                    valid = false;
                }
            }

            for (int i = 0; i < reflen; i++) {
                ref = signedInfo.item(i);

                if (Util.Empty(ref.getId())) {
                    error.setLength(0);
                    error.append("4.1.3 Reference with no Id at position ");
                    error.append(i + 1);
                    certificateSource.appendFormatError(
                            "checkMMMFormat_AtVerify_1", 4, error, log);
                    valid = false;
                }
            }

            for (int i = 0; i < reflen; i++) {
                ref = signedInfo.item(i);
                String id = ref.getURI();
                String tempID = id.toUpperCase();

                boolean formatFound = false;
                if (tempID.startsWith("FILE:") ||
                        tempID.startsWith("HTTP:") ||
                        tempID.startsWith("HTTPS:")) {
                    formatFound = true;
                    if (tempID.indexOf("#") > -1) {
                        error.setLength(0);
                        error.append("4.1.3 Invalid Reference ('#'): ");
                        error.append(id);
                        certificateSource.appendFormatError(
                                "checkMMMFormat_AtVerify_1", 5, error, log);
                        valid = false;
                    }
                }

                // Same-document references such as "#obj1" are accepted as they are.
                if (tempID.startsWith("#")) {
                    formatFound = true;
                }

                if (!formatFound) {
                    error.setLength(0);
                    error.append("4.1.3 Invalid Reference: ");
                    error.append(id);
                    certificateSource.appendFormatError(
                            "checkMMMFormat_AtVerify_1", 6, error, log);
                    valid = false;
                }
            }

            Transforms transforms = null;
            int tsize = 0;

            for (int i = 0; i < reflen; i++) {
                ref = signedInfo.item(i);
                org.apache.xml.security.transforms.Transforms refTransforms =
                        ref.getTransforms();

                tsize = 0;
                if (refTransforms != null)
                    tsize = refTransforms.getLength();

                for (int j = 0; j < tsize; j++) {
                    String transformUri = refTransforms.item(j).getURI();
                    if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".
                            equals(transformUri) &&
                            !"http://www.w3.org/2000/09/xmldsig#base64".
                                    equals(transformUri)) {
                        error.setLength(0);
                        error.append("4.1.3.1 Invalid transform in Reference: ");
                        error.append(transformUri);
                        certificateSource.appendFormatError(
                                "checkMMMFormat_AtVerify_1", 7, error, log);
                        valid = false;
                    }
                }
            }

            // Check the transforms of the SignaturePolicyIdentifier:
            Element e_QualifyingProperties =
                    XMLUtils.SelectObjectWithQualifyingProperties(
                            xasSignature.getElement());
            if (e_QualifyingProperties != null) {
                Element e_SPolicyId =
                        XMLUtils.SelectSignaturePolicyIdentifierFromObject(
                                e_QualifyingProperties);

                if (e_SPolicyId != null) {
                    SignaturePolicyIdentifierType policy =
                            new SignaturePolicyIdentifierType(e_SPolicyId, base);
                    // Policy transforms are held as URI strings, unlike the Reference transforms
                    // above.
                    transforms =
                            policy.getSignaturePolicyIdentifier().getTransforms();

                    tsize = 0;
                    if (transforms != null)
                        tsize = transforms.size();

                    for (int j = 0; j < tsize; j++) {
                        String transform = (String) transforms.elementAt(j);
                        if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".
                                equals(transform) &&
                                !"http://www.w3.org/2000/09/xmldsig#base64".
                                        equals(transform)) {
                            error.setLength(0);
                            error.append("4.1.3.1 Invalid transform in SignaturePolicyIdentifier: ");
                            error.append(transform);
                            certificateSource.appendFormatError(
                                    "checkMMMFormat_AtVerify_1", 8, error, log);
                            valid = false;
                        }
                    }
                }
            }
        }

        // Uses the same index rule as the signed property check: 1 for a format error, 2 if XAdES
        // 1.3.2 content is present.
        if (checked && !valid) {
            certificateSource.setExploredFormatType(1);

            // Check if there are any XAdES properties:
            noPropertiesCheck :
            {
                int count = XMLUtils.AllChildCountWithNamespace(
                        xasSignature.getElement(),
                        "http://uri.etsi.org/01903/v1.3.2#");
                if (count > 0) {
                    // signature has xadesProp
                    certificateSource.setExploredFormatType(2);
                }
            }

            // Only a requested format type of 0 makes the signature INVALID. A failure against the
            // explored type stays a recorded format error.
            if (verifyContext.getFormatType() == XMLConstants.FORMAT_TYPE_MMM) {
                certificateSource.setStatus("INVALID");
                result = false;
            }
        }

        return result;
    }


    private boolean checkFormatThreeProfile() throws XMLSecurityException, TransformerException, ApiXMLException
    {
        boolean ok = true;
        XMLVerifyContext vc = getVerifyContext();
        getOwnerDocument();
        boolean formatOk = true;
        StringBuffer errbuf = new StringBuffer();
        String baseuri = xasSignature.getBaseURI();
        /* Format check of the 3rd profile, if it was requested or explored. */
        boolean needToCheck = false;
        if (vc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20 || certificateSource.getExploredFormatType() == XMLConstants.FORMAT_TYPE_MMM_20)
        {
            needToCheck = true;
            // 4.1.1
            Element signedInfoElem = XMLUtils.GetChildElementOf(xasSignature.getElement(), "http://www.w3.org/2000/09/xmldsig#", "SignedInfo", 0);
            Element canonMElement = XMLUtils.GetChildElementOf(signedInfoElem, "http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod", 0);
            String canonMAlgo = canonMElement.getAttributeNS(null, "Algorithm");
            if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(canonMAlgo))
            {
                errbuf.setLength(0);
                errbuf.append("4.1.1 Invalid CanonicalizationMethod algorithm: ");
                errbuf.append(canonMAlgo);
                errbuf.append(" (should be ");
                errbuf.append("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                errbuf.append(")");
                certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 1, errbuf, log);
                formatOk = false;
            }
            // 4.1.2
            canonMElement = XMLUtils.GetChildElementOf(signedInfoElem, "http://www.w3.org/2000/09/xmldsig#", "SignatureMethod", 0);
            canonMAlgo = canonMElement.getAttributeNS(null, "Algorithm");
            if (!"http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(canonMAlgo) && !"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(canonMAlgo))
            {
                errbuf.setLength(0);
                errbuf.append("4.1.2 Invalid SignatureMethod algorithm: ");
                errbuf.append(canonMAlgo);
                errbuf.append(" (should be ");
                errbuf.append("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
                errbuf.append(" or ");
                errbuf.append("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
                errbuf.append(")");
                certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 2, errbuf, log);
                formatOk = false;
            }
            // 4.1.3
            SignedInfo si = xasSignature.getSignedInfo();
            int l = si.getLength();
            /* Kelljen minden hivatkozáshoz azonosítónak lennie! */
            for (int i = 0; i < l; i++)
            {
                if (Util.Empty(si.item(i).getId()))
                {
                    errbuf.setLength(0);
                    errbuf.append("4.1.3 Reference with no Id at position ");
                    errbuf.append(i + 1);
                    certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 4, errbuf, log);
                    formatOk = false;
                }
            }
            /* Az Uri egy #Id is lehet, vagy a fájlrendszer példánya helyi ill. távoli, az utóbbi '#' nélkül! */
            for (int i = 0; i < l; i++)
            {
                String uri = si.item(i).getURI();
                String uriup = uri.toUpperCase();
                if (uriup.startsWith("FILE:") == true || uriup.startsWith("HTTP:") == true || uriup.startsWith("HTTPS:") == true)
                {
                    /* Nem lehet benne # érték */
                    if (uriup.indexOf("#") > -1)
                    {
                        errbuf.setLength(0);
                        errbuf.append("4.1.3 Invalid Reference ('#'): ");
                        errbuf.append(uri);
                        certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 5, errbuf, log);
                        formatOk = false;
                    }
                }
                else if (uriup.startsWith("#") == true || uriup.equals("") == true)
                {
                    // nothing
                }
                else
                {
                    errbuf.setLength(0);
                    errbuf.append("4.1.3 Invalid Reference: ");
                    errbuf.append(uri);
                    certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 6, errbuf, log);
                    formatOk = false;
                }
            }
            // 4.1.3.1
            for (int i = 0; i < l; i++)
            {
                org.apache.xml.security.transforms.Transforms transforms = si.item(i).getTransforms();
                int tl = 0;
                if (transforms != null)
                {
                    tl = transforms.getLength();
                }
                for (int j = 0; j < tl; j++)
                {
                    String transformuri = transforms.item(j).getURI();
                    if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(transformuri) && !"http://www.w3.org/2000/09/xmldsig#base64".equals(transformuri) && !"http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(transformuri))
                    {
                        errbuf.setLength(0);
                        errbuf.append("4.1.3.1 Invalid transform in Reference: ");
                        errbuf.append(transformuri);
                        certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 7, errbuf, log);
                        formatOk = false;
                    }
                }
            }
            /* SignaturePolicyIdentifier transforms */
            Element qpelem = XMLUtils.SelectObjectWithQualifyingProperties(xasSignature.getElement());
            if (qpelem != null)
            {
                Element sielem = XMLUtils.SelectSignaturePolicyIdentifierFromObject(qpelem);
                if (sielem != null)
                {
                    SignaturePolicyIdentifierType ispec = new SignaturePolicyIdentifierType(sielem, baseuri);
                    Transforms trs = ispec.getSignaturePolicyIdentifier().getTransforms();
                    int tl = 0;
                    if (trs != null)
                    {
                        tl = trs.size();
                    }
                    for (int i = 0; i < tl; i++)
                    {
                        String transformuri = (String)trs.elementAt(i);
                        if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(transformuri) && !"http://www.w3.org/2000/09/xmldsig#base64".equals(transformuri))
                        {
                            errbuf.setLength(0);
                            errbuf.append("4.1.3.1 Invalid transform in SignaturePolicyIdentifier: ");
                            errbuf.append(transformuri);
                            certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 8, errbuf, log);
                            formatOk = false;
                        }
                    }
                }
            }
        }
        if (needToCheck && !formatOk)
        {
            certificateSource.setExploredFormatType(1);
            /* Ha mégis ETSI, akkor az a másik indexre a hibás. */
            int etsicnt = XMLUtils.AllChildCountWithNamespace(xasSignature.getElement(), "http://uri.etsi.org/01903/v1.3.2#");
            if (etsicnt > 0)
            {
                certificateSource.setExploredFormatType(2);
            }
            /* Hibás, ha a bemenetkor kértük is az ellenőrzést */
            if (vc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20)
            {
                certificateSource.setStatus("INVALID");
                ok = false;
            }
        }
        return ok;
    }


    private boolean parseSignedInfo() throws XMLSecurityException, TransformerException, ApiXMLException, URISyntaxException, URI.MalformedURIException, MalformedURLException, IOException
    {
        boolean ok = true;
        XMLVerifyContext vc = getVerifyContext();
        Document doc = getOwnerDocument();
        StringBuffer errbuf = new StringBuffer();
        String baseuri = xasSignature.getBaseURI();
        /* Format check of the 1st profile, if it was requested or explored. */
        boolean needToCheck = false;
        if (vc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM || certificateSource.getExploredFormatType() == XMLConstants.FORMAT_TYPE_MMM)
        {
            needToCheck = true;
        }
        /* Referenciák feltárása */
        SignedInfo si = xasSignature.getSignedInfo();
        DetachedToBeSignedInfo signedata = null;
        /* Az adat assoc tábla: <Reference @Id, DataObjectFormat> */
        TreeMap formathash = new TreeMap();
        if (signedDataObjectProperties != null)
        {
            int l = XMLUtils.ChildCountOf(signedDataObjectProperties, getC14nAlgorithmUri(), "DataObjectFormat");
            for (int i = 0; i < l; i++)
            {
                Element child = XMLUtils.GetChildElementOf(signedDataObjectProperties, getC14nAlgorithmUri(), "DataObjectFormat", i);
                DataObjectFormatType dotype = new DataObjectFormatType(child, baseuri);
                DataObjectFormat data = dotype.getDataObjectFormat();
                String refid = dotype.getObjectReference();
                formathash.put(Util.Substr(refid, 2), data);
            }
        }
        /* CommitmentTypeIndication objektumok a Reference.Id-val összerendelve */
        TreeMap cIndicationHash = new TreeMap();
        if (signedDataObjectProperties != null)
        {
            int l = XMLUtils.ChildCountOf(signedDataObjectProperties, getC14nAlgorithmUri(), "CommitmentTypeIndication");
            for (int i = 0; i < l; i++)
            {
                Element child = XMLUtils.GetChildElementOf(signedDataObjectProperties, getC14nAlgorithmUri(), "CommitmentTypeIndication", i);
                CommitmentTypeIndicationType citype = new CommitmentTypeIndicationType(child, baseuri);
                /* Ha van alap tartalma, akkor a SignedProperties szinten kell eltárolni */
                if (citype.getCommitmentTypeIndication() != null)
                {
                    certificateSource.setCommitmentType(citype.getCommitmentTypeIndication());
                }
                else
                { /* Ha nincs, akkor a hivatkozott objektumokhoz rendeljük */
                    Vector ctypes = citype.getCommitmentTypeIndications();
                    Vector oreferences = citype.getObjectReferences();
                    int s = ctypes.size();
                    for (int j = 0; j < s; j++)
                    {
                        String objectreference = (String)oreferences.elementAt(j);
                        CommitmentTypeIndication ct = (CommitmentTypeIndication)ctypes.elementAt(j);
                        cIndicationHash.put(Util.Substr(objectreference, 2), ct);
                    }
                }
            }
        }
        /* Detached and embedded signed data, Reference Id -> URI, Reference Id -> referenced object */
        Vector sd_buffer_only = new Vector();
        Vector sd_buffer_only2 = new Vector();
        SortedMap sd_buffer = new TreeMap();
        SortedMap sd_id_map = new TreeMap();
        /* Ciklus a referenciákon. */
        int l = si.getLength();
        for (int i = 0; i < l; i++)
        {
            Object refvalue = null;
            Reference x = si.item(i);
            String refuri = x.getURI().toUpperCase();
            String refuri2 = x.getURI();
            String refid = x.getId();
            String digestalgo = x.getMessageDigestAlgorithm().getAlgorithmURI();
            /* Relative path upwards is also a detached reference */
            boolean backward = false;
            if (refuri.startsWith("..") == true)
            {
                backward = true;
            }
            if (refuri.startsWith("FILE:") == true || refuri.startsWith("HTTP:") == true || refuri.startsWith("HTTPS:") == true || backward == true)
            {
                String path = null;
                boolean isfullpath = true;
                String suri = refuri2;
                if (refuri.startsWith("FILE:") == true)
                {
                    path = Util.ToAccent(Util.Replace(Util.RemoveFileSchemeFromURI2(suri).toString(), "%20", " "));
                    File f = new File(path);
                    isfullpath = f.isAbsolute();
                    suri = f.toURL().toString();
                    if (!isfullpath)
                    {
                        suri = "file:" + path;
                    }
                    errbuf.setLength(0);
                    errbuf.append(" Found reference to file: ");
                    errbuf.append(path);
                    errbuf.append(", isfullpath=" + isfullpath);
                    errbuf.append(", refuri=" + suri);
                    certificateSource.logMessage("parseSignedInfo_AtVerify", 1, errbuf, log);
                }
                /* Transform-ok */
                Transforms trs = new Transforms();
                org.apache.xml.security.transforms.Transforms transforms = x.getTransforms();
                int tl = 0;
                if (transforms != null)
                {
                    tl = transforms.getLength();
                }
                for (int j = 0; j < tl; j++)
                {
                    trs.addTransform(transforms.item(j).getURI());
                }
                /* Szignaturakellék */
                signedata = new DetachedToBeSignedInfo(this, suri, isfullpath, trs, digestalgo, refid);
                /* Esetleges, hozzá tartozó DataObjectFormat. */
                DataObjectFormat format = (DataObjectFormat)formathash.get(refid);
                signedata.setDataObjectFormat(format);
                /* Esetleges, hozzá tartozó commitment type */
                signedata.setCommitmentTypeIndication((CommitmentTypeIndication)cIndicationHash.get(refid));
                sd_buffer_only.addElement(signedata);
                refvalue = signedata;
            }
            else if (x.typeIsReferenceToObject() == false)
            {
                /* Csak a base64 Transform-mal beágyazott adatot vesszük fel. */
                boolean need = false;
                org.apache.xml.security.transforms.Transforms refexs = x.getTransforms();
                int tl = 0;
                if (refexs != null)
                {
                    tl = refexs.getLength();
                }
                for (int j = 0; j < tl; j++)
                {
                    String encuri = refexs.item(j).getURI();
                    if (encuri.equals("http://www.w3.org/2000/09/xmldsig#base64") == true)
                    { // Belül van a fájl
                        need = true;
                        break;
                    }
                }
                if (need)
                {
                    byte[] fdata = x.getContentsAfterTransformation().getBytes();
                    DataObjectFormat format = (DataObjectFormat)formathash.get(refid);
                    String mimetype = null;
                    try
                    {
                        mimetype = format.getMimeType();
                    }
                    catch (NullPointerException brr)
                    {
                        mimetype = null;
                    }
                    InsideToBeSignedInfo infile = new InsideToBeSignedInfo(fdata, mimetype, refid, digestalgo);
                    /* Esetleges, hozzá tartozó DataObjectFormat. */
                    infile.setDataObjectFormat(format);
                    /* Esetleges, hozzá tartozó commitment type */
                    infile.setCommitmentTypeIndication((CommitmentTypeIndication)cIndicationHash.get(refid));
                    try
                    {
                        infile.setFileName(infile.getDataObjectFormat().getDescription());
                    }
                    catch (NullPointerException brr)
                    {   // nem baj
                    }
                    sd_buffer_only2.addElement(infile);
                    refvalue = infile;
                }
            }
            else
            {
                /* Hivatkozás Object elemre */
                int zl = xasSignature.getObjectLength();
                ObjectContainer oc = null;
                /* Ha nincs egyezés, az utolsó Object marad kiválasztva. */
                for (int j = 0; j < zl; j++)
                {
                    oc = xasSignature.getObjectItem(j);
                    if (refuri2.equals("#" + oc.getId()))
                    {
                        break;
                    }
                }
                if (oc != null && oc.getEncoding().equals("http://www.w3.org/2000/09/xmldsig#base64"))
                {
                    byte[] fdata = x.getContentsAfterTransformation().getBytes();
                    InsideToBeSignedInfo infile = new InsideToBeSignedInfo(fdata, oc.getMimeType(), refid, digestalgo);
                    /* Esetleges, hozzá tartozó DataObjectFormat. */
                    DataObjectFormat format = (DataObjectFormat)formathash.get(refid);
                    infile.setDataObjectFormat(format);
                    /* Esetleges, hozzá tartozó commitment type */
                    infile.setCommitmentTypeIndication((CommitmentTypeIndication)cIndicationHash.get(refid));
                    try
                    {
                        infile.setFileName(infile.getDataObjectFormat().getDescription());
                    }
                    catch (NullPointerException brr)
                    {   // nem baj
                    }
                    sd_buffer_only2.addElement(infile);
                    refvalue = infile;
                }
            }
            /* Nem fájl és nem ismert objektum... Lehet, hogy egy SignedProperties vagy más elem referencia. */
            if (refvalue == null && x.getURI().startsWith("#") == true)
            {
                Object refobject = XMLUtils.GetElementById(doc, Util.Substr(x.getURI(), 2));
                if (refobject != null && refobject instanceof Element)
                {
                    Element refobjectelem = (Element)refobject;
                    if (getC14nAlgorithmUri().equals(refobjectelem.getNamespaceURI()) && "SignedProperties".equals(refobjectelem.getLocalName()))
                    {
                        refvalue = refobjectelem;
                    }
                    /* Ha nem a SignedProperties elem, akkor általános elemként adjuk tovább. */
                    if (refvalue == null)
                    { /* Buta objektum, nem derítjük ki, hogy mi van benne. */
                        AnyElement audata = new AnyElement(refobjectelem);
                        Transforms trs = new Transforms();
                        org.apache.xml.security.transforms.Transforms transforms = x.getTransforms();
                        int tl = 0;
                        if (transforms != null)
                        {
                            tl = transforms.getLength();
                        }
                        for (int j = 0; j < tl; j++)
                        {
                            trs.addTransform(transforms.item(j).getURI());
                        }
                        audata.setTransforms(trs);
                        DataObjectFormat format = (DataObjectFormat)formathash.get(refid);
                        audata.setDataObjectFormat(format);
                        audata.setCommitmentTypeIndication((CommitmentTypeIndication)cIndicationHash.get(refid));
                        refvalue = audata;
                    }
                }
            }
            sd_buffer.put(new String(x.getId()), new String(x.getURI()));
            sd_id_map.put(new String(x.getId()), refvalue);
        }
        /* Érték beállítása */
        certificateSource.setErrors(sd_buffer_only);
        certificateSource.setWarnings(sd_buffer_only2);
        certificateSource.setDigestMap(sd_buffer);
        certificateSource.setIdMap(sd_id_map);
        /* Formátum ellenőrzése */
        if (needToCheck && !ok)
        {
            certificateSource.setExploredFormatType(1);
            /* Ha mégis ETSI, akkor az a másik indexre a hibás. */
            int etsicnt = XMLUtils.AllChildCountWithNamespace(xasSignature.getElement(), "http://uri.etsi.org/01903/v1.3.2#");
            if (etsicnt > 0)
            {
                certificateSource.setExploredFormatType(2);
            }
            /* Hibás, ha a bemenetkor kértük is az ellenőrzést */
            if (vc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM)
            {
                certificateSource.setStatus("INVALID");
                ok = false;
            }
        }
        return ok;
    }


    private void parseTimeStampProperties() throws ApiXMLException, BadApiUsageException, IOException, TimeStampRequestException, TimeStampDecodeException, TimeStampVerifyException
    {
        getOwnerDocument();
        String baseURI = xasSignature.getBaseURI();
        StringBuffer ebuffer = new StringBuffer();
        /* nincs aláírás-kellék elem! */
        if (signedDataObjectProperties == null)
        {
            return;
        }
        /* AllDataObjectsTimeStamp elemek; több is lehet belőlük. */
        String AllDataObjectsTimeStampElementName = "AllDataObjectsTimeStamp";
        int l = XMLUtils.ChildCountOf(signedDataObjectProperties, getC14nAlgorithmUri(), AllDataObjectsTimeStampElementName);
        Element elem = null;
        if (l > 0)
        {
            ebuffer.setLength(0);
            ebuffer.append("Found ");
            ebuffer.append(l);
            ebuffer.append(" AllDataObjectsTimeStamp(s).");
            certificateSource.logMessage("parseSignedDataObjectProperties_AtVerify", 1, ebuffer, log);
            TimeStampResp[] resps = new TimeStampResp[l];
            int ti;
            for (ti = 0; ti < l; ti++)
            {
                elem = XMLUtils.GetChildElementOf(signedDataObjectProperties, getC14nAlgorithmUri(), "AllDataObjectsTimeStamp", ti);
                TimeStampType tst = new TimeStampType(elem, baseURI);
                TimeStampResp resp = TimeStampUtils.CreateTimeStampFrom(tst.getTimeStampBytes());
                resps[ti] = resp;
                timeStamps.add(tst);
            }
            certificateSource.setTimeStampResponses(resps);
        }
        /* IndividualDataObjectsTimeStamp */
        String IndividualDataObjectsTimeStampElementName = "IndividualDataObjectsTimeStamp";
        l = XMLUtils.ChildCountOf(signedDataObjectProperties, getC14nAlgorithmUri(), IndividualDataObjectsTimeStampElementName);
        if (l > 0)
        {
            ebuffer.setLength(0);
            ebuffer.append("Found ");
            ebuffer.append(l);
            ebuffer.append(" IndividualDataObjectsTimeStamp(s).");
            certificateSource.logMessage("parseSignedDataObjectProperties_AtVerify", 2, ebuffer, log);
            TimeStampResp[] resps = new TimeStampResp[l];
            int ti;
            for (ti = 0; ti < l; ti++)
            {
                elem = XMLUtils.GetChildElementOf(signedDataObjectProperties, getC14nAlgorithmUri(), "IndividualDataObjectsTimeStamp", ti);
                TimeStampType tst = new TimeStampType(elem, baseURI);
                TimeStampResp resp = TimeStampUtils.CreateTimeStampFrom(tst.getTimeStampBytes());
                resps[ti] = resp;
                timeStamps.add(tst);
            }
            certificateSource.setTimeStampTokens(resps);
        }
    }


    // ###################### Complete Signature, AddRefs and Values ##################################

    private void addRefsAndValues() throws ApiXMLException, CertPathBuilderException, CertificateEncodingException, CRLException, DigestException, LoginException, TimeStampDecodeException, SignatureException, CertificateException, IOException, TimeStampDecodeException, TimeStampVerifyException, BadApiUsageException, OCSPException {
        // Completes the XAdES validation data at verification time. It requests missing OCSP
        // responses and works out which CRLs and certificates are still missing. It then writes
        // new CertificateValues, RevocationValues, AttrAuthoritiesCertValues and
        // AttributeRevocationValues, with the matching reference elements, into the unsigned
        // properties. It returns without changing the document in these cases: an assessment-only
        // check, the grace period has not ended, nothing is missing, any include option is off, or
        // an ArchiveTimeStamp exists. A certificate whose issuer cannot be found throws
        // UnknownCertificateIssuerException.
        XMLVerifyContext vctx = getVerifyContext();

        Document xmlDoc = getOwnerDocument();
        xasSignature.getBaseURI();

        boolean quasiCheck = false;
        // With format type 0 from either the context or the explored signature, a signature
        // missing SigningTime, SigningCertificate or SignaturePolicyIdentifier returns before any
        // completion. When all three are present it goes on.
        if (vctx.getFormatType() == XMLConstants.FORMAT_TYPE_MMM || certificateSource.getExploredFormatType() == XMLConstants.FORMAT_TYPE_MMM) {
            quasiCheck = true;
        }

        X509Certificate signingCert = certificateSource.getSignerOrSigningCertificate();
        // Falls back to validationTime only when the signature has neither a stamped nor a plain
        // signing time. This date is the reference time for the chain and CRL lookups of the
        // signer and the AC certificates.
        Date sigTimeDate = validationTime;
        if (certificateSource.getStampedSigningTimeOrSigningTime() != null) {
            sigTimeDate = certificateSource.getStampedSigningTimeOrSigningTime();
        }
        signingTime = sigTimeDate;
        X509Certificate issuerCert = findIssuerCertificate(signingCert);

        // With a trust service status list configured, an unknown issuer for the signer is
        // tolerated and issuerCert stays null. The AC certificate checks below throw whether or
        // not a list is set.
        if ((issuerCert == null) && (context.trustServiceStatusList == null)) {
            StringBuffer sb = new StringBuffer();
            sb.setLength(0);
            sb.append("Unknown issuer: ");
            sb.append(signingCert.getIssuerX500Principal());
            sb.append("\n");
            sb.append(Util.CertificateDescription(signingCert));
            certificateSource.appendInvalidVerification("addRefsAndValues_AtVerify", 1, sb, log);
            throw new UnknownCertificateIssuerException(sb.toString());
        }

        // Shared message buffer; each use resets it with setLength(0) first.
        StringBuffer sb = new StringBuffer();
        // Every AC holder and AC issuer certificate needs a known issuer. The first one without a
        // known issuer records error 1 and throws.
        if (acHolderPkcs.size() > 0) {
            int ctHolderPkcs = acHolderPkcs.size();
            for (int i = 0; i < ctHolderPkcs; i++) {
                X509Certificate holderPkCert = (X509Certificate) acHolderPkcs.get(i);
                X509Certificate holderPkIssuerCert = findIssuerCertificate(holderPkCert);
                if (holderPkIssuerCert == null) {
                    StringBuffer sbLocal = new StringBuffer();
                    sbLocal.setLength(0);
                    sbLocal.append("Unknown issuer: ");
                    sbLocal.append(holderPkCert.getIssuerX500Principal());
                    sbLocal.append("\n");
                    sbLocal.append(Util.CertificateDescription(holderPkCert));
                    certificateSource.appendInvalidVerification("addRefsAndValues_AtVerify", 1, sbLocal, log);
                    throw new UnknownCertificateIssuerException(sbLocal.toString());
                }
            }
        }

        if (acIssuerPkcs.size() > 0) {
            int ct = acIssuerPkcs.size();
            for (int i = 0; i < ct; i++) {
                X509Certificate trustedCert = (X509Certificate) acIssuerPkcs.get(i);
                X509Certificate trustedIssuerCert = findIssuerCertificate(trustedCert);
                if (trustedIssuerCert == null) {
                    StringBuffer sbLocal = new StringBuffer();
                    sbLocal.setLength(0);
                    sbLocal.append("Unknown issuer: ");
                    sbLocal.append(trustedCert.getIssuerX500Principal());
                    sbLocal.append("\n");
                    sbLocal.append(Util.CertificateDescription(trustedCert));
                    certificateSource.appendInvalidVerification("addRefsAndValues_AtVerify", 1, sbLocal, log);
                    throw new UnknownCertificateIssuerException(sbLocal.toString());
                }
            }
        }

        collectValidationData();

        // Another check to find out if there is something which needs to be completed
        if (!completed && unsignedProperties != null && unsignedPropertiesElement != null) {

            boolean allValidationDataInCompletableForm = true;
            // Completion needs all four include options. Any option at zero blocks every OCSP
            // request below and makes the method return before writing.
            if (vctx.getIncludeCompleteCertificateRefs() == XMLConstants.COMPLETECERTIFICATEREFS_NO
                    || vctx.getIncludeCompleteRevocationRefs() == XMLConstants.COMPLETEREVOCATIONREFS_NO
                    || vctx.getIncludeCertificateValues() == XMLConstants.CERTIFICATEVALUES_NO
                    || vctx.getIncludeRevocationValues() == XMLConstants.REVOCATIONVALUES_NO) {
                allValidationDataInCompletableForm = false;
            }

            // collecting existing certificates and CRLs and OCSP responses
            ArrayList certRefs = certificateSource.getCertRefList();
            ArrayList crlRefs = certificateSource.getCRLRefList();
            ArrayList ocspRefs = certificateSource.getOCSPRefList();
            ArrayList certs = certificateSource.getCertificates();
            ArrayList crls = certificateSource.getCRLs();
            ArrayList ocsps = certificateSource.getOCSPResponses();
            ArrayList acCertRefs = certificateSource.getAACertRefList();
            ArrayList acCRLRefs = certificateSource.getAACRLRefList();
            ArrayList acOCSPRefs = certificateSource.getAAOCSPRefList();
            ArrayList acCerts = certificateSource.getAACertificates();
            ArrayList acCRLs = certificateSource.getAACRLs();
            ArrayList acOCSPs = certificateSource.getAAOCSPResponses();

            // quasi check for assessment, only the existence of:
            // -SigningTime
            // -SigningCertificate
            // -SignaturePolicyIdentifier
            boolean qualityInfo = true;
            if (certificateSource.getSigningTime() == null
                    || certificateSource.getSigningCertificate() == null
                    || certificateSource.getSignaturePolicyIdentifier() == null) {
                qualityInfo = false;
            }
            if (quasiCheck && !qualityInfo)
                return; // returning if we check only for assessment

            // Before the grace period has ended nothing is requested or written, and verification
            // must be run again later.
            if (!afterGracePeriod)
                return;

            // newly obtained OCSP responses and CRLs
            List newOcspResponses = new ArrayList();
            List acNewOcspResponses = new ArrayList();
            List newAcCrls = new ArrayList();
            List relocatedAcOcspResponses = new ArrayList();
            List relocatedAcCrls = new ArrayList();

            // requesting the missing OCSP responses
            if (!context.apiControl.isBypassRevocationCheckEnabled() && vctx.isOCSPRevocationCheckEnabled()) {

                // Candidates start as every certificate already in the signature except the
                // signer. Each subject below merges in its chain and removes itself. The list then
                // holds only other chain members that may need their own OCSP response.
                ArrayList possibleCandidatesForOCSPSigners = new ArrayList();
                possibleCandidatesForOCSPSigners.addAll(certs);
                possibleCandidatesForOCSPSigners.remove(signingCert);

                // check OCSP response for the signing certificate
                OCSPAvailabilityInfos ocspAvailabilityInfos = context.apiControl.serviceGetOCSPAvailabilityInfos();
                // A request is made only if all four hold: no response for this certificate and
                // issuer is held yet, a handler is configured for the issuer, and completion is
                // enabled. Each request below uses the same test.
                if (!OCSPUtils.ContainsOCSPResponseWithInfo(ocsps, signingCert, issuerCert) && (ocspAvailabilityInfos != null) && (ocspAvailabilityInfos.getHandlerByIssuer(issuerCert) != null) && allValidationDataInCompletableForm) {

                    try {
                        // collecting the chain certificates as possible OCSP signers
                        List missCerts = context.apiControl.certificateChecker.checkMissingCertificates(signingCert, sigTimeDate, possibleCandidatesForOCSPSigners, (List) null);

                        for (X509Certificate missCert : (List<X509Certificate>) missCerts) {
                            if (!possibleCandidatesForOCSPSigners.contains(missCert)) {
                                possibleCandidatesForOCSPSigners.add(missCert);
                            }
                        }
                        possibleCandidatesForOCSPSigners.remove(signingCert);
                    } catch (Exception ex) {
                    }

                    OCSPHandler ocspHandler = ocspAvailabilityInfos.getHandlerByIssuer(issuerCert);
                    try {
                        byte[] ocspResponseData = ocspHandler.requestOCSP(signingCert, issuerCert);
                        // The response is checked before its status is read, so a response
                        // rejected here is never stored.
                        context.apiControl.ocspChecker.checkOCSPResponse(signingCert, ocspResponseData, null);
                        CertificateStatus status = ocspHandler.getCertStatus(signingCert, issuerCert, ocspResponseData);

                        // Only a good or revoked status is kept; any other status is dropped
                        // without a message. The response is added to ocsps as well as
                        // newOcspResponses. Later ContainsOCSPResponseWithInfo checks therefore
                        // see it, and the same certificate is not requested twice in one run.
                        if (status instanceof GoodInfo || status instanceof RevokedInfo_) {

                            OCSPResponse_ ocspResp = new OCSPResponse_(ocspResponseData);
                            newOcspResponses.add(ocspResp);
                            ocsps.add(ocspResp);
                        }
                    } catch (InvalidXMLSignatureException ex) {
                        sb.setLength(0);
                        sb.append("Unsuccessful OCSP request or got invalid OCSP response, will continue with CRL based revocation checking: ");
                        sb.append(ex);
                        certificateSource.logMessage("addRefsAndValues_AtVerify", 2, sb, log);
                    }
                }

                // check OCSP responses for the time stamp signer certificates
                int ctTs = timeStamps.size();
                for (int i = 0; i < ctTs; i++) {

                    TimeStampResp tsResp = TimeStampUtils.CreateTimeStampFrom(((TimeStampType) timeStamps.get(i)).getTimeStampBytes());
                    Date stampTime = TimeStampUtils.GetStampedTime(tsResp);

                    X509Certificate tsSigningCert = TimeStampUtils.GetSignerCertificate(tsResp);
                    X509Certificate tsSigningIssuerCert = findIssuerCertificate(tsSigningCert);

                    // A time-stamp signer whose issuer cannot be found gets no request and no
                    // message.
                    if ((tsSigningIssuerCert != null) && !OCSPUtils.ContainsOCSPResponseWithInfo(ocsps, tsSigningCert, tsSigningIssuerCert) && (ocspAvailabilityInfos != null) && (ocspAvailabilityInfos.getHandlerByIssuer(tsSigningIssuerCert) != null) && allValidationDataInCompletableForm) {

                        try {
                            List missCerts = context.apiControl.certificateChecker.checkMissingCertificates(tsSigningCert, stampTime, possibleCandidatesForOCSPSigners, (List) null);

                            for (X509Certificate missCert : (List<X509Certificate>) missCerts) {
                                if (!possibleCandidatesForOCSPSigners.contains(missCert)) {
                                    possibleCandidatesForOCSPSigners.add(missCert);
                                }
                            }
                            possibleCandidatesForOCSPSigners.remove(tsSigningCert);
                        } catch (Exception ex) {
                        }

                        OCSPHandler ocspHandler = ocspAvailabilityInfos.getHandlerByIssuer(tsSigningIssuerCert);
                        try {
                            byte[] ocspResponseData = ocspHandler.requestOCSP(tsSigningCert, tsSigningIssuerCert);
                            context.apiControl.ocspChecker.checkOCSPResponse(tsSigningCert, ocspResponseData, null);

                            CertificateStatus status = ocspHandler.getCertStatus(tsSigningCert, tsSigningIssuerCert, ocspResponseData);
                            if (status instanceof GoodInfo || status instanceof RevokedInfo_) {
                                OCSPResponse_ ocspResp = new OCSPResponse_(ocspResponseData);
                                newOcspResponses.add(ocspResp);
                                ocsps.add(ocspResp);
                            }
                        } catch (InvalidXMLSignatureException ex) {
                        }
                    }
                }

                // check OCSP responses for AC holder public key certificates
                int ctACHPK = acHolderPkcs.size();
                for (int i = 0; i < ctACHPK; i++) {

                    X509Certificate _holderPkCert = (X509Certificate) acHolderPkcs.get(i);

                    // The signer was handled above, so an AC holder certificate equal to it is
                    // skipped. The same rule applies in the CRL and chain steps below.
                    if (!(_holderPkCert.equals(signingCert))) {

                        // AC holder and AC issuer certificates are dated by the signature time,
                        // not by a time-stamp time.
                        Date _stampedTime = sigTimeDate;
                        X509Certificate _tsIssuerCert = findIssuerCertificate(_holderPkCert);

                        if ((_tsIssuerCert != null) && !OCSPUtils.ContainsOCSPResponseWithInfo(ocsps, _holderPkCert, _tsIssuerCert) && (ocspAvailabilityInfos != null) && (ocspAvailabilityInfos.getHandlerByIssuer(_tsIssuerCert) != null) && allValidationDataInCompletableForm) {

                            try {
                                List missCerts = context.apiControl.certificateChecker.checkMissingCertificates(_holderPkCert, _stampedTime, possibleCandidatesForOCSPSigners, (List) null);

                                for (X509Certificate missCert : (List<X509Certificate>) missCerts) {
                                    if (!possibleCandidatesForOCSPSigners.contains(missCert)) {
                                        possibleCandidatesForOCSPSigners.add(missCert);
                                    }
                                }
                                possibleCandidatesForOCSPSigners.remove(_holderPkCert);
                            } catch (Exception ex) {
                            }

                            OCSPHandler ocspHandler = ocspAvailabilityInfos.getHandlerByIssuer(_tsIssuerCert);
                            try {
                                byte[] ocspResponseData = ocspHandler.requestOCSP(_holderPkCert, _tsIssuerCert);
                                context.apiControl.ocspChecker.checkOCSPResponse(_holderPkCert, ocspResponseData, null);

                                CertificateStatus status = ocspHandler.getCertStatus(_holderPkCert, _tsIssuerCert, ocspResponseData);
                                if (status instanceof GoodInfo || status instanceof RevokedInfo_) {
                                    OCSPResponse_ ocspResp = new OCSPResponse_(ocspResponseData);
                                    newOcspResponses.add(ocspResp);
                                    ocsps.add(ocspResp);
                                }
                            } catch (InvalidXMLSignatureException ex) {
                            }
                        }
                    }
                }

                // check OCSP responses for AC issuer public key certificates
                int ctACPK = acIssuerPkcs.size();
                for (int i = 0; i < ctACPK; i++) {

                    X509Certificate _acPkCert = (X509Certificate) acIssuerPkcs.get(i);
                    Date _stampedTime = sigTimeDate;
                    X509Certificate _acPkCertIssuerCert = findIssuerCertificate(_acPkCert);

                    // AC issuer certificates are checked against acOCSPs and stored in
                    // acNewOcspResponses, apart from the signer-side ocsps. This is what lets them
                    // end up in AttributeRevocationValues.
                    if ((_acPkCertIssuerCert != null) && !OCSPUtils.ContainsOCSPResponseWithInfo(acOCSPs, _acPkCert, _acPkCertIssuerCert) && (ocspAvailabilityInfos != null) && (ocspAvailabilityInfos.getHandlerByIssuer(_acPkCertIssuerCert) != null) && allValidationDataInCompletableForm) {

                        try {
                            List missCerts = context.apiControl.certificateChecker.checkMissingCertificates(_acPkCert, _stampedTime, possibleCandidatesForOCSPSigners, (List) null);

                            for (X509Certificate missCert : (List<X509Certificate>) missCerts) {
                                if (!possibleCandidatesForOCSPSigners.contains(missCert)) {
                                    possibleCandidatesForOCSPSigners.add(missCert);
                                }
                            }
                            possibleCandidatesForOCSPSigners.remove(_acPkCert);
                        } catch (Exception ex) {
                        }

                        OCSPHandler ocspHandler = ocspAvailabilityInfos.getHandlerByIssuer(_acPkCertIssuerCert);
                        try {
                            byte[] ocspResponseData = ocspHandler.requestOCSP(_acPkCert, _acPkCertIssuerCert);
                            context.apiControl.ocspChecker.checkOCSPResponse(_acPkCert, ocspResponseData, null);

                            CertificateStatus status = ocspHandler.getCertStatus(_acPkCert, _acPkCertIssuerCert, ocspResponseData);
                            if (status instanceof GoodInfo || status instanceof RevokedInfo_) {
                                OCSPResponse_ ocspResp = new OCSPResponse_(ocspResponseData);
                                acNewOcspResponses.add(ocspResp);
                                acOCSPs.add(ocspResp);
                            }
                        } catch (InvalidXMLSignatureException ex) {
                        }
                    }
                }

                // OCSP responses for the further chain certificates collected above
                if (possibleCandidatesForOCSPSigners.size() > 0) {
                    // Trusted certificates never get an OCSP request. This must run after all four
                    // subject loops have merged in their chains.
                    removeTrustedCertificates(possibleCandidatesForOCSPSigners);
                }
                if (possibleCandidatesForOCSPSigners.size() > 0) {
                    // Each candidate has its own try, so a failed request or check skips only that
                    // candidate.
                    for (X509Certificate candidate : (ArrayList<X509Certificate>) possibleCandidatesForOCSPSigners) {

                        try {
                            X509Certificate candidateIssuerCert = findIssuerCertificate(candidate);

                            if ((candidateIssuerCert != null) && !OCSPUtils.ContainsOCSPResponseWithInfo(ocsps, candidate, candidateIssuerCert) && (ocspAvailabilityInfos != null) && (ocspAvailabilityInfos.getHandlerByIssuer(candidateIssuerCert) != null) && allValidationDataInCompletableForm) {

                                OCSPHandler ocspHandler = ocspAvailabilityInfos.getHandlerByIssuer(candidateIssuerCert);

                                byte[] ocspResponseData = ocspHandler.requestOCSP(candidate, candidateIssuerCert);
                                context.apiControl.ocspChecker.checkOCSPResponse(candidate, ocspResponseData, null);
                                CertificateStatus status = ocspHandler.getCertStatus(candidate, candidateIssuerCert, ocspResponseData);

                                if (status instanceof GoodInfo || status instanceof RevokedInfo_) {
                                    OCSPResponse_ ocspResp = new OCSPResponse_(ocspResponseData);
                                    newOcspResponses.add(ocspResp);
                                    ocsps.add(ocspResp);
                                }
                            }
                        } catch (Exception ex_) {
                        }
                    }
                }
            }

            // no OCSP response for the signer: a new grace period is determined for CRL checking
            if (allValidationDataInCompletableForm && vctx.isOCSPRevocationCheckEnabled()) {
                // This runs after all requests, so ocsps already holds any response fetched above.
                // Only a signer still without a response gets the new grace period.
                if (!OCSPUtils.ContainsOCSPResponseWithInfo(ocsps, signingCert, issuerCert)) {

                    // This overwrites the field. The signer's CRL collection below uses the new
                    // value, so this block must stay before it.
                    gracePeriodMinutes = XMLSignatureFactory.DetermineGracePeriodInMinutes(vctx, certificateSource.isQualified(), false);
                    Date gracePeriodStartTime = certificateSource.getStampedSigningTimeOrSigningTime();

                    Date endOfGracePeriod = XMLSignatureFactory.DetermineEndOfGracePeriod(this.gracePeriodMinutes, gracePeriodStartTime, validationTime);
                    certificateSource.setValidationTime(endOfGracePeriod);

                    sb.setLength(0);
                    sb.append("No OCSP response found or unsuccessful OCSP request, new grace period determined for CRL revocation checking.\n");

                    afterGracePeriod = true;
                    // Example: with the end of the grace period at 11:00 and validationTime at
                    // 10:30, warning 3 is logged with the end time and the method returns. At
                    // exactly 11:00 it goes on, because before() is strict.
                    if (validationTime.before(certificateSource.getEndOfGracePeriod())) {
                        afterGracePeriod = false;
                    }

                    sb.append("GracePeriodInMinutes=");
                    sb.append(gracePeriodMinutes);
                    sb.append(", AfterGracePeriod=");
                    sb.append(afterGracePeriod);

                    if (!afterGracePeriod) {
                        sb.append("\n");
                        sb.append("Grace period hasn't been ended. Verification should be performed again after ");
                        sb.append(certificateSource.getEndOfGracePeriod());
                        sb.append(".");
                        certificateSource.appendIncompleteVerification("addRefsAndValues_AtVerify", 3, sb, log);
                        return;
                    } else
                        certificateSource.logMessage("addRefsAndValues_AtVerify", 4, sb, log);
                }
            }

            // collecting the CRL infos needed for the certificates
            boolean completeCertPath = true;

            List newCrlList = new ArrayList();
            List properCRLInfos = new ArrayList();
            List signingCertCRLInfos = new ArrayList();

            // Without a trust list, a path failure for the signer propagates. With one, the
            // failure is swallowed and the signer adds no CRL needs.
            if (context.trustServiceStatusList == null) {
                signingCertCRLInfos = collectCRLInfo(signingCert, 1, sigTimeDate, gracePeriodMinutes, sigTimeDate);
            } else {
                try {
                    signingCertCRLInfos = collectCRLInfo(signingCert, 1, sigTimeDate, gracePeriodMinutes, sigTimeDate);
                } catch (CertPathBuilderException ex) {
                }
            }
            // Needs are merged by equals, so a CRL needed by several certificates is listed once.
            for (ProperCRLInfo crl : (List<ProperCRLInfo>) signingCertCRLInfos) {
                if (!properCRLInfos.contains(crl))
                    properCRLInfos.add(crl);
            }
            // CRL needs already met by an OCSP response for the same certificate and issuer are
            // dropped. Each subject below repeats this step with its own issuer.
            OCSPUtils.RemoveProperCRLInfoIfOCSPResponseFound(properCRLInfos, ocsps, signingCert, findIssuerCertificate(signingCert));

            ArrayList allCertsTobeChecked = new ArrayList();

            int ctTs = timeStamps.size();
            // Each token is decoded once here and reused by the certificate chain step further
            // down.
            TimeStampResp[] tsResp = new TimeStampResp[ctTs];
            for (int i = 0; i < ctTs; i++) {
                tsResp[i] = TimeStampUtils.CreateTimeStampFrom(((TimeStampType) timeStamps.get(i)).getTimeStampBytes());
                Date stampTime = TimeStampUtils.GetStampedTime(tsResp[i]);

                X509Certificate tsSigningCert = TimeStampUtils.GetSignerCertificate(tsResp[i]);
                List listCRLInfos = new ArrayList();
                // A time-stamp signer is collected as type 2, with its own stamped time and a
                // grace period based on its QC compliance.
                listCRLInfos = collectCRLInfo(tsSigningCert, 2, sigTimeDate, XMLSignatureFactory.DetermineGracePeriodInMinutes(vctx, Util.ContainsQcCompliance(tsSigningCert, 2), false), stampTime);
                for (ProperCRLInfo crl : (List<ProperCRLInfo>) listCRLInfos) {
                    if (!properCRLInfos.contains(crl))
                        properCRLInfos.add(crl);
                }

                X509Certificate tsSigningIssuerCert = findIssuerCertificate(tsSigningCert);
                if (tsSigningIssuerCert != null) {
                    OCSPUtils.RemoveProperCRLInfoIfOCSPResponseFound(properCRLInfos, ocsps, tsSigningCert, tsSigningIssuerCert);
                }
            }

            ArrayList acHolderPkCertsTobeChecked = new ArrayList();

            int ctACHolderPkcs = acHolderPkcs.size();
            for (int i = 0; i < ctACHolderPkcs; i++) {
                X509Certificate _acCert = (X509Certificate) acHolderPkcs.get(i);
                if (!(_acCert.equals(signingCert))) {
                    List listCRLInfos = new ArrayList();
                    listCRLInfos = collectCRLInfo(_acCert, 1, sigTimeDate, XMLSignatureFactory.DetermineGracePeriodInMinutes(vctx, Util.ContainsQcCompliance(_acCert), false), sigTimeDate);
                    for (ProperCRLInfo crl : (List<ProperCRLInfo>) listCRLInfos) {
                        if (!properCRLInfos.contains(crl))
                            properCRLInfos.add(crl);
                    }

                    X509Certificate _acCertIssuerCert = findIssuerCertificate(_acCert);
                    if (_acCertIssuerCert != null) {
                        OCSPUtils.RemoveProperCRLInfoIfOCSPResponseFound(properCRLInfos, ocsps, _acCert, _acCertIssuerCert);
                    }
                }
            }

            ArrayList acCertsTobeChecked = new ArrayList();

            int ctACCert = acIssuerPkcs.size();
            for (int i = 0; i < ctACCert; i++) {
                X509Certificate _acCert = (X509Certificate) acIssuerPkcs.get(i);
                List listCRLInfos = new ArrayList();
                listCRLInfos = collectCRLInfo(_acCert, 1, sigTimeDate, XMLSignatureFactory.DetermineGracePeriodInMinutes(vctx, Util.ContainsQcCompliance(_acCert), false), sigTimeDate);
                for (ProperCRLInfo crl : (List<ProperCRLInfo>) listCRLInfos) {
                    if (!properCRLInfos.contains(crl))
                        properCRLInfos.add(crl);
                }

                X509Certificate _acCertIssuerCert = findIssuerCertificate(_acCert);
                if (_acCertIssuerCert != null) {
                    // AC issuer CRL needs are met only by responses in acOCSPs.
                    OCSPUtils.RemoveProperCRLInfoIfOCSPResponseFound(properCRLInfos, acOCSPs, _acCert, _acCertIssuerCert);
                }
            }

            ArrayList ocspRespresTobeChecked = new ArrayList();

            int ctOcspResps = ocsps.size();
            for (int i = 0; i < ctOcspResps; i++) {
                OCSPResponse_ ocspResp = (OCSPResponse_) ocsps.get(i);
                X509Certificate ocspResponseSignerCert = AbstractOCSPHandler.GetOCSPResponseSignerCertificate(ocspResp);
                if (ocspResponseSignerCert != null) {
                    // This local hides the gracePeriodMinutes field inside the loop; OCSP signers
                    // get their own grace period from their QC compliance.
                    int gracePeriodMinutes = XMLSignatureFactory.DetermineGracePeriodInMinutes(vctx, Util.ContainsQcCompliance(ocspResponseSignerCert, 3), false);
                    Date ocspSignerCertStampedTime = null;
                    try {
                        // When producedAt cannot be read, the time stays null and is passed on as
                        // is.
                        ocspSignerCertStampedTime = ocspResp.getBasicOCSPResponse().getProducedAt();
                    } catch (Exception ex) {
                    }
                    // OCSP response signers are collected as type 3 and dated by the response's
                    // producedAt.
                    for (ProperCRLInfo crl : (List<ProperCRLInfo>) collectCRLInfo(ocspResponseSignerCert, 3, sigTimeDate, gracePeriodMinutes, ocspSignerCertStampedTime)) {
                        // the OCSP signer's own CRL is not needed with the OCSP no check extension
                        if (CertUtil.hasExtension(ocspResponseSignerCert, "1.3.6.1.5.5.7.48.1.5") && ocspResponseSignerCert.equals(crl.getCertificate()))
                            ;
                        else if (!properCRLInfos.contains(crl))
                            properCRLInfos.add(crl);
                    }
                }
            }

            ArrayList ocspRespresacTobeChecked = new ArrayList();

            int ctdssigOcspResps = acOCSPs.size();
            for (int i = 0; i < ctdssigOcspResps; i++) {
                OCSPResponse_ ocspResp = (OCSPResponse_) acOCSPs.get(i);
                X509Certificate ocspResponseSignerCert = AbstractOCSPHandler.GetOCSPResponseSignerCertificate(ocspResp);
                if (ocspResponseSignerCert != null) {
                    int gracePeriodMinutes = XMLSignatureFactory.DetermineGracePeriodInMinutes(vctx, Util.ContainsQcCompliance(ocspResponseSignerCert, 3), false);
                    Date ocspSignerCertStampedTime = null;
                    try {
                        ocspSignerCertStampedTime = ocspResp.getBasicOCSPResponse().getProducedAt();
                    } catch (Exception ex) {
                    }
                    for (ProperCRLInfo crl : (List<ProperCRLInfo>) collectCRLInfo(ocspResponseSignerCert, 3, sigTimeDate, gracePeriodMinutes, ocspSignerCertStampedTime)) {
                        if (CertUtil.hasExtension(ocspResponseSignerCert, "1.3.6.1.5.5.7.48.1.5") && ocspResponseSignerCert.equals(crl.getCertificate()))
                            ;
                        else if (!properCRLInfos.contains(crl))
                            properCRLInfos.add(crl);
                    }
                }
            }

            boolean r_lt_fullComplete = true; // stays true if no needed CRL is missing
            boolean o_lt_fullComplete = r_lt_fullComplete; // also cleared for certificates checked by CRL only

            StringBuffer sbLocal = new StringBuffer();
            // Only needs not met by a CRL already in the signature count as missing. Types 1, 2
            // and 3 are the values passed to collectCRLInfo above: 1 for the signer and AC
            // certificates, 2 for time-stamp signers, 3 for OCSP response signers.
            for (ProperCRLInfo properCRLInfo : (List<ProperCRLInfo>) properCRLInfos) {
                if (!DefaultCRLAccessHelper.FoundProperCRLIn(crls, properCRLInfo)) {
                    boolean toBeAdded = true;
                    boolean missingCRLFound = false;

                    if (properCRLInfo.getCertificateType() == 1) {
                        r_lt_fullComplete = false;
                        o_lt_fullComplete = r_lt_fullComplete;
                        missingCRLFound = true;
                    } else if (properCRLInfo.getCertificateType() == 2) {
                        // A missing CRL for a time-stamp signer counts only when time-stamp signer
                        // revocation checking is on.
                        if (vctx.isTimeStampSignerRevocationCheckEnabled()) {
                            r_lt_fullComplete = false;
                            o_lt_fullComplete = r_lt_fullComplete;
                            missingCRLFound = true;
                        }
                    } else if (properCRLInfo.getCertificateType() == 3) {
                        // A missing CRL for an OCSP signer counts only when that check is on and
                        // the signer lacks the OCSP no check extension.
                        if (vctx.isOCSPResponseSignerRevocationCheckEnabled() && !CertUtil.hasExtension(properCRLInfo.getCertificate(), "1.3.6.1.5.5.7.48.1.5")) {
                            r_lt_fullComplete = false;
                            o_lt_fullComplete = r_lt_fullComplete;
                            missingCRLFound = true;
                        }
                    } else {
                        X509Certificate cert = properCRLInfo.getCertificate();
                        boolean ocspEcsists = OCSPUtils.ContainsOCSPResponseWithInfo(ocsps, cert, findIssuerCertificate(cert));
                        // A CRL-check-only certificate without its CRL clears only
                        // o_lt_fullComplete. It causes completion to go ahead but does not cause
                        // the assertCRLs warning.
                        boolean crlCheckOnly = context.apiControl.certificateChecker.isCrlIssuerOnly(cert);
                        if (!ocspEcsists) {
                            if (!crlCheckOnly) {
                                r_lt_fullComplete = false;
                                o_lt_fullComplete = r_lt_fullComplete;
                                missingCRLFound = true;
                            } else {
                                o_lt_fullComplete = false;
                                missingCRLFound = true;
                            }
                        }
                    }
                    if (missingCRLFound) {
                        sbLocal.append("Missing CRL (should be added at completion): ");
                        sbLocal.append(properCRLInfo.toString());
                        sbLocal.append("\n");
                    }
                }
            }

            // The assortCRLs result stands while r_lt_fullComplete is true. Otherwise assertCRLs
            // replaces it and writes the text of warning 5 into sb.
            List collectedCRLs = context.apiControl.getCRLAccessHelper().assortCRLs(properCRLInfos);

            if (!r_lt_fullComplete) {
                sb.setLength(0);
                collectedCRLs = context.apiControl.getCRLAccessHelper().assertCRLs(properCRLInfos, sb, vctx.isTimeStampSignerRevocationCheckEnabled(), vctx.isOCSPResponseSignerRevocationCheckEnabled());
                certificateSource.appendIncompleteVerification("addRefsAndValues_AtVerify", 5, sb, log);
            }

            // Collecting the new CRLs, those not yet in the signature
            int ctColctdCRLs = 0;
            int ctNewCRLs = 0;

            for (X509CRL crl : (List<X509CRL>) collectedCRLs) {
                ctColctdCRLs++;
                // X509CRL.equals compares encodings, so a CRL already in the signature or already
                // collected is not added twice.
                if (!crls.contains(crl) && !newCrlList.contains(crl)) {
                    newCrlList.add(crl);
                    ctNewCRLs++;
                }
            }

            boolean completeCertPartially = true;
            StringBuffer sbMissing = new StringBuffer();

            List missingCertsList = new ArrayList();

            List signingCertChain = new ArrayList();
            List missingCertificates = new ArrayList();

            if (context.trustServiceStatusList == null) {
                // signingCertChain is filled by this call. It later decides which missing
                // certificates get a CompleteCertificateRefs entry.
                missingCertificates = context.apiControl.certificateChecker.checkMissingCertificates(signingCert, sigTimeDate, certs, signingCertChain);
            } else {
                try {
                    missingCertificates = context.apiControl.certificateChecker.checkMissingCertificates(signingCert, sigTimeDate, certs, signingCertChain);
                } catch (CertPathBuilderException ex) {
                }
            }

            signingCertChain.size();
            // The signer itself never goes into missingCertsList.
            for (X509Certificate chainCert : (List<X509Certificate>) signingCertChain) {
                if (!chainCert.equals(signingCert)) {
                    if (!missingCertsList.contains(chainCert)) {
                        missingCertsList.add(chainCert);
                    }
                }
            }

            for (int i = 0; i < tsResp.length; i++) {

                X509Certificate tsSigningCert = TimeStampUtils.GetSignerCertificate(tsResp[i]);
                Date stampTime = TimeStampUtils.GetStampedTime(tsResp[i]);

                List tsCertChain = new ArrayList();
                List allMissingCerts = context.apiControl.certificateChecker.checkMissingCertificates(tsSigningCert, stampTime, certs, tsCertChain);
                int ctCertChain = tsCertChain.size();
                for (int i2 = 1; i2 < ctCertChain; i2++) {
                    X509Certificate certSign = (X509Certificate) tsCertChain.get(i2);
                    if (!missingCertsList.contains(certSign)) {
                        missingCertsList.add(certSign);
                    }
                }
                for (X509Certificate missingCert : (List<X509Certificate>) allMissingCerts) {
                    // The time-stamp signer itself is never listed as missing here.
                    if (!missingCert.equals(tsSigningCert)) {
                        if (!missingCertsList.contains(missingCert)) {
                            missingCertsList.add(missingCert);
                        }
                        if (!missingCertificates.contains(missingCert)) {
                            missingCertificates.add(missingCert);
                        }
                    }
                }
            }

            int ctOCSPResps = ocsps.size();
            for (int i = 0; i < ctOCSPResps; i++) {

                OCSPResponse_ ocspResp = (OCSPResponse_) ocsps.get(i);
                X509Certificate ocspResponseSignerCert = AbstractOCSPHandler.GetOCSPResponseSignerCertificate(ocspResp);
                if (ocspResponseSignerCert != null) {

                    Date ocspResponseSignerCertStampedTime = null;
                    try {
                        ocspResponseSignerCertStampedTime = ocspResp.getBasicOCSPResponse().getProducedAt();
                    } catch (Exception ex) {
                    }

                    List tsCertChain = new ArrayList();
                    List allMissingCerts = context.apiControl.certificateChecker.checkMissingCertificates(ocspResponseSignerCert, ocspResponseSignerCertStampedTime, certs, tsCertChain);

                    int ctCertChain = tsCertChain.size();
                    for (int i2 = 1; i2 < ctCertChain; i2++) {
                        X509Certificate certSign = (X509Certificate) tsCertChain.get(i2);
                        if (!missingCertsList.contains(certSign)) {
                            missingCertsList.add(certSign);
                        }
                    }
                    for (X509Certificate missingCert : (List<X509Certificate>) allMissingCerts) {
                        // Likewise the OCSP response signer itself is never listed as missing.
                        if (!missingCert.equals(ocspResponseSignerCert)) {
                            if (!missingCertsList.contains(missingCert)) {
                                missingCertsList.add(missingCert);
                            }
                            if (!missingCertificates.contains(missingCert)) {
                                missingCertificates.add(missingCert);
                            }
                        }
                    }
                }
            }

            int ctdssigOCSPResps = acOCSPs.size();
            for (int i = 0; i < ctdssigOCSPResps; i++) {

                OCSPResponse_ ocspResp = (OCSPResponse_) acOCSPs.get(i);
                X509Certificate ocspResponseSignerCert = AbstractOCSPHandler.GetOCSPResponseSignerCertificate(ocspResp);
                if (ocspResponseSignerCert != null) {

                    Date ocspResponseSignerCertStampedTime = null;
                    try {
                        ocspResponseSignerCertStampedTime = ocspResp.getBasicOCSPResponse().getProducedAt();
                    } catch (Exception ex) {
                    }

                    List tsCertChain = new ArrayList();
                    List allMissingCerts = context.apiControl.certificateChecker.checkMissingCertificates(ocspResponseSignerCert, ocspResponseSignerCertStampedTime, certs, tsCertChain);

                    int ctCertChain = tsCertChain.size();
                    for (int i2 = 1; i2 < ctCertChain; i2++) {
                        X509Certificate certSign = (X509Certificate) tsCertChain.get(i2);
                        if (!missingCertsList.contains(certSign)) {
                            missingCertsList.add(certSign);
                        }
                    }
                    for (X509Certificate missingCert : (List<X509Certificate>) allMissingCerts) {
                        if (!missingCert.equals(ocspResponseSignerCert)) {
                            if (!missingCertsList.contains(missingCert)) {
                                missingCertsList.add(missingCert);
                            }
                            if (!missingCertificates.contains(missingCert)) {
                                missingCertificates.add(missingCert);
                            }
                        }
                    }
                }
            }

            int ctFoundACHolderPkCerts = acHolderPkcs.size();
            for (int i = 0; i < ctFoundACHolderPkCerts; i++) {
                X509Certificate _acCert = (X509Certificate) acHolderPkcs.get(i);
                if (!_acCert.equals(signingCert)) {
                    List acCertChainCheck = new ArrayList();
                    List _dssigCertmissingCertMissing = context.apiControl.certificateChecker.checkMissingCertificates(_acCert, sigTimeDate, certs, acCertChainCheck);

                    int ctDssigCertChain = acCertChainCheck.size();
                    for (int i2 = 0; i2 < ctDssigCertChain; i2++) {
                        X509Certificate certSign = (X509Certificate) acCertChainCheck.get(i2);
                        if (!missingCertsList.contains(certSign)) {
                            missingCertsList.add(certSign);
                        }
                    }
                    for (X509Certificate missingCert : (List<X509Certificate>) _dssigCertmissingCertMissing) {
                        if (!missingCertsList.contains(missingCert)) {
                            missingCertsList.add(missingCert);
                        }
                        if (!missingCertificates.contains(missingCert)) {
                            missingCertificates.add(missingCert);
                        }
                    }
                }
            }

            int ctFoundACCerts = acIssuerPkcs.size();
            for (int i = 0; i < ctFoundACCerts; i++) {
                X509Certificate _acCert = (X509Certificate) acIssuerPkcs.get(i);
                List acCertChainCheck = new ArrayList();
                List _dssigCertmissingCertMissing = context.apiControl.certificateChecker.checkMissingCertificates(_acCert, sigTimeDate, certs, acCertChainCheck);

                int ctDssigCertChain = acCertChainCheck.size();
                for (int i2 = 1; i2 < ctDssigCertChain; i2++) {
                    X509Certificate certSign = (X509Certificate) acCertChainCheck.get(i2);
                    if (!missingCertsList.contains(certSign)) {
                        missingCertsList.add(certSign);
                    }
                }
                for (X509Certificate missingCert : (List<X509Certificate>) _dssigCertmissingCertMissing) {
                    if (!missingCertsList.contains(missingCert)) {
                        missingCertsList.add(missingCert);
                    }
                    if (!missingCertificates.contains(missingCert)) {
                        missingCertificates.add(missingCert);
                    }
                }
            }

            // A certificate missing from any of the chains checked above prevents the early return
            // below.
            if (missingCertificates.size() == 0)
                completeCertPartially = true;
            else
                completeCertPartially = false;

            int ctMissingCerts = missingCertificates.size();
            for (int i = 0; i < ctMissingCerts; i++) {
                X509Certificate missingCertificate = (X509Certificate) missingCertificates.get(i);
                sbMissing.append("Missing certificate (should be added at completion): ");
                sbMissing.append(Util.CertificateDescription(missingCertificate));
                sbMissing.append("\n");
            }

            StringBuffer sbAllMissing = new StringBuffer();
            sbAllMissing.append(sbLocal);
            sbAllMissing.append(sbMissing);

            boolean completeAll = r_lt_fullComplete && completeCertPartially;
            if (completeAll) {
                sb.setLength(0);
                sb.append("All the necessary certificates and CRLs have been found.");
                certificateSource.logMessage("addRefsAndValues_AtVerify", 16, sb, log);

                // Every needed CRL and certificate is present and no OCSP response was fetched, so
                // nothing is written and the document stays as it was.
                if (o_lt_fullComplete && newOcspResponses.size() == 0 && acNewOcspResponses.size() == 0)
                    return;
            }

            boolean missingValidationInformationIsAcceptable = true;

            // A signature policy whose all-validation-data check type is 8 marks missing data as
            // not acceptable. In that case the include-option warning below is not added.
            if (vctx.getSignaturePolicy() != null && vctx.getSignaturePolicy().getAllValidationDataCheckType() == SignaturePolicy.CLAIM_ALL_VALIDATION_DATA_NO)
                missingValidationInformationIsAcceptable = false;

            // completion is only done if all the refs and values are enabled
            if (vctx.getIncludeCompleteCertificateRefs() == XMLConstants.COMPLETECERTIFICATEREFS_NO || vctx.getIncludeCompleteRevocationRefs() == XMLConstants.COMPLETEREVOCATIONREFS_NO
                    || vctx.getIncludeCertificateValues() == XMLConstants.CERTIFICATEVALUES_NO
                    || vctx.getIncludeRevocationValues() == XMLConstants.REVOCATIONVALUES_NO) {

                if (missingValidationInformationIsAcceptable && !completeAll) {
                    sb.setLength(0);
                    sb.append("Missing certificates and/or CRLs and completion is not enabled");
                    sb.append("\n");
                    sb.append(sbAllMissing);
                    certificateSource.appendIncompleteVerification("addRefsAndValues_AtVerify", 6, sb, log);
                }
                return;
            }

            // With an ArchiveTimeStamp present nothing is written at all. Changing the elements it
            // covers would change what it stamped.
            if (XMLUtils.ContainsArchiveTimeStamp(xasSignature.getElement())) {
                if (missingValidationInformationIsAcceptable && !completeAll) {
                    certificateSource.logMessage("addRefsAndValues_AtVerify", 7, "Missing certificates and/or CRLs but existing ArchiveTimeStamp inhibit validation data completion", log);
                }

                return;
            }

            Element completeCertificateRefs = XMLUtils.SelectCompleteCertificateRefsFromSignature(xasSignature.getElement());
            Element completeRevocationRefs = XMLUtils.SelectCompleteRevocationRefsFromSignature(xasSignature.getElement());
            XMLUtils.SelectCertificateValuesFromSignature(xasSignature.getElement());
            XMLUtils.SelectRevocationValuesFromSignature(xasSignature.getElement());
            // These are selected before any change, so each old element can be removed just before
            // its replacement is appended.
            Element oldCompleteCertificateRefs = XMLUtils.SelectCompleteCertificateRefsFromSignature(xasSignature.getElement());
            Element oldCompleteRevocationRefs = XMLUtils.SelectCompleteRevocationRefsFromSignature(xasSignature.getElement());
            Element oldCertificateValues = XMLUtils.SelectCertificateValuesFromSignature(xasSignature.getElement());
            Element oldRevocationValues = XMLUtils.SelectRevocationValuesFromSignature(xasSignature.getElement());
            Element attributeCertificateRefs = XMLUtils.SelectAttributeCertificateRefsFromSignature(xasSignature.getElement());
            Element attributeRevocationRefs = XMLUtils.SelectAttributeRevocationRefsFromSignature(xasSignature.getElement());
            XMLUtils.SelectAttrAuthoritiesCertValuesFromSignature(xasSignature.getElement());
            XMLUtils.SelectAttributeRevocationValuesFromSignature(xasSignature.getElement());
            Element oldAttributeCertificateRefs = XMLUtils.SelectAttributeCertificateRefsFromSignature(xasSignature.getElement());
            Element oldAttributeRevocationRefs = XMLUtils.SelectAttributeRevocationRefsFromSignature(xasSignature.getElement());
            Element oldAttrAuthoritiesCertValues = XMLUtils.SelectAttrAuthoritiesCertValuesFromSignature(xasSignature.getElement());
            Element oldAttributeRevocationValues = XMLUtils.SelectAttributeRevocationValuesFromSignature(xasSignature.getElement());

            // CertificateValues: the existing values followed by the missing certificates
            List certValueList = new ArrayList();
            List certValueIds = new ArrayList();
            if (certificateValues != null) {
                X509Certificate[] existingCerts = certificateValues.getCertificates();
                String[] existingIds = certificateValues.getIds();
                int ctExisting = existingCerts.length;
                for (int i = 0; i < ctExisting; i++) {
                    certValueList.add(existingCerts[i]);
                    certValueIds.add(existingIds[i]);
                }
            }
            int ctNewCerts = missingCertificates.size();
            for (int i = 0; i < ctNewCerts; i++) {
                X509Certificate certificate = (X509Certificate) missingCertificates.get(i);
                certValueList.add(certificate);
                String id = generateId("X509Certificate");
                certValueIds.add(id);
                sb.setLength(0);
                sb.append("Completion report: adding new certificate to CertificateValues with Id=");
                sb.append(id);
                sb.append("\n");
                sb.append(Util.CertificateDescription(certificate));
                certificateSource.logMessage("addRefsAndValues_AtVerify", 8, sb, log);
                // certs grows too, so certificateSource reports the completed set.
                addCertificate(certs, certificate);
            }
            X509Certificate[] certValueArray = (X509Certificate[]) certValueList.toArray(new X509Certificate[certValueList.size()]);
            String[] certValueIdArray = (String[]) certValueIds.toArray(new String[certValueIds.size()]);
            if (certValueArray.length > 0) {
                certificateValues = new CertificateValuesType(certValueArray, certValueIdArray);
                certificateValues.setXAdESVersion(getXAdESVersion());
            } else {
                // This is null only when there are neither existing nor missing certificates, and
                // then CertificateValues is not rewritten.
                certificateValues = null;
            }
            certificateSource.setCertificates(certs);
            if (missingCertificates.size() > 0) {
                sb.setLength(0);
                sb.append("Completion report: ");
                sb.append(missingCertificates.size() + " certificate(s) added to ");
                sb.append(XMLUtils.GetIdOf(xasSignature.getElement()));
                certificateSource.logMessage("addRefsAndValues_AtVerify", 9, sb, log);
            }

            // When this system property is "true" in any case, no new AC CRL reaches the attribute
            // elements. The same property is read again before RevocationValues is built, where it
            // also keeps new signer-side CRLs out of RevocationValues and CRLRefs. OCSP responses
            // are added either way.
            if ("true".equalsIgnoreCase(System.getProperty("hu.telvilia.cryptosigno.api.a2.A2XMLSignature.DisableAddingMissingCRLs"))) {
                newAcCrls.clear();
            }
            boolean storeACIssuerRevocationInfo = false;
            // Only Boolean.TRUE switches relocation off. A missing value or any other value keeps
            // the default move to RevocationValues.
            if (Boolean.TRUE.equals(vctx.getStandardAuxData("StoreACIssuerPKCRevocationInfoInAttributeRevocationValues"))) {
                storeACIssuerRevocationInfo = true;
            }
            // unless requested otherwise, the AC issuer revocation data goes to RevocationValues
            if (!storeACIssuerRevocationInfo) {
                // This must run before RevocationValues is built below. Unless the aux data asks
                // otherwise, new AC issuer OCSP responses and CRLs move to the signer-side lists,
                // so they get values and refs in RevocationValues and CompleteRevocationRefs, not
                // in the attribute elements.
                relocatedAcOcspResponses.addAll(acNewOcspResponses);
                acNewOcspResponses.clear();
                relocatedAcCrls.addAll(newAcCrls);
                newAcCrls.clear();
                newCrlList.addAll(relocatedAcCrls);
                newOcspResponses.addAll(relocatedAcOcspResponses);
            }

            // RevocationValues: the existing values followed by the new CRLs and OCSP responses
            List crlValueList = new ArrayList();
            List crlValueIds = new ArrayList();
            List ocspValueList = new ArrayList();
            List ocspValueIds = new ArrayList();
            // Existing CRLs and OCSP responses keep their position and ids; new ones follow with
            // fresh ids.
            if (this.revocationValues != null) {
                X509CRL[] existingCRLs = this.revocationValues.getCRLs();
                String[] existingCRLIds = this.revocationValues.getCRLIds();
                int ctExistingCRLs = existingCRLs.length;
                for (int i = 0; i < ctExistingCRLs; i++) {
                    crlValueList.add(existingCRLs[i]);
                    crlValueIds.add(existingCRLIds[i]);
                }
                OCSPResponse_[] existingOCSPs = this.revocationValues.getOCSPResponses();
                String[] existingOCSPIds = this.revocationValues.getOCSPIds();
                int ctExistingOCSPs = existingOCSPs.length;
                for (int i = 0; i < ctExistingOCSPs; i++) {
                    ocspValueList.add(existingOCSPs[i]);
                    ocspValueIds.add(existingOCSPIds[i]);
                }
            }
            int ctNewCrlValues = newCrlList.size();
            // This second check clears newCrlList before the CRL refs are built, so no CRLRefs
            // entry is written for a CRL that was not added.
            if ("true".equalsIgnoreCase(System.getProperty("hu.telvilia.cryptosigno.api.a2.A2XMLSignature.DisableAddingMissingCRLs"))) {
                newCrlList.clear();
                ctNewCrlValues = 0;
            }
            for (int i = 0; i < ctNewCrlValues; i++) {
                X509CRL crl = (X509CRL) newCrlList.get(i);
                crlValueList.add(crl);
                String id = generateId("X509CRL");
                crlValueIds.add(id);
                sb.setLength(0);
                sb.append("Completion report: adding new CRL to RevocationValues with Id=");
                sb.append(id);
                sb.append("\n");
                sb.append(Util.CRLDescription(crl));
                certificateSource.logMessage("addRefsAndValues_AtVerify", 10, sb, log);
                addCRL(crls, crl);
            }
            int ctNewOcspValues = newOcspResponses.size();
            for (int i = 0; i < ctNewOcspValues; i++) {
                OCSPResponse_ ocspResp = (OCSPResponse_) newOcspResponses.get(i);
                ocspValueList.add(ocspResp);
                String id = generateId("OCSPResponse");
                ocspValueIds.add(id);
                sb.setLength(0);
                sb.append("Completion report: adding new OCSPResponse to RevocationValues with Id=");
                sb.append(id);
                sb.append("\n");
                sb.append(OCSPUtils.OCSPResponseDescription(ocspResp));
                certificateSource.logMessage("addRefsAndValues_AtVerify", 11, sb, log);
                addOCSPResponse(ocsps, ocspResp);
            }
            X509CRL[] crlValueArray = (X509CRL[]) crlValueList.toArray(new X509CRL[crlValueList.size()]);
            String[] crlValueIdArray = (String[]) crlValueIds.toArray(new String[crlValueIds.size()]);
            OCSPResponse_[] ocspValueArray = (OCSPResponse_[]) ocspValueList.toArray(new OCSPResponse_[ocspValueList.size()]);
            String[] ocspValueIdArray = (String[]) ocspValueIds.toArray(new String[ocspValueIds.size()]);
            // With no CRLs and no OCSP responses at all, revocationValues becomes null and the
            // RevocationValues element is left alone.
            if (crlValueArray.length + ocspValueArray.length > 0) {
                this.revocationValues = new RevocationValuesType(crlValueArray, crlValueIdArray, ocspValueArray, ocspValueIdArray);
                this.revocationValues.setXAdESVersion(getXAdESVersion());
            } else {
                this.revocationValues = null;
            }
            certificateSource.setCrls(crls);
            certificateSource.setOcspResponses(ocsps);
            if (newCrlList.size() + newOcspResponses.size() > 0) {
                sb.setLength(0);
                sb.append("Completion report: ");
                sb.append(newCrlList.size() + " CRL(s) and ");
                sb.append(newOcspResponses.size());
                sb.append(" OCSPResponse(s) ");
                sb.append("added to ");
                sb.append(XMLUtils.GetIdOf(xasSignature.getElement()));
                certificateSource.logMessage("addRefsAndValues_AtVerify", 12, sb, log);
            }

            boolean includeAttributeValues = true;
            ArrayList addedAcCerts = new ArrayList();
            ArrayList addedAcCrls = new ArrayList();
            ArrayList addedAcOcspResponses = new ArrayList();
            if (includeAttributeValues) {
                // AttrAuthoritiesCertValues: the existing values followed by the new AC issuer certificates
                List acCertValueList = new ArrayList();
                List acCertValueIds = new ArrayList();
                if (attrAuthoritiesCertValues != null) {
                    X509Certificate[] existingCerts = attrAuthoritiesCertValues.getCertificates();
                    String[] existingIds = attrAuthoritiesCertValues.getIds();
                    int ctExisting = existingCerts.length;
                    for (int i = 0; i < ctExisting; i++) {
                        acCertValueList.add(existingCerts[i]);
                        acCertValueIds.add(existingIds[i]);
                    }
                }
                int ctAcIssuerPkcs = acIssuerPkcs.size();
                int ctAddedAcCerts = 0;
                for (int i = 0; i < ctAcIssuerPkcs; i++) {
                    X509Certificate certificate = (X509Certificate) acIssuerPkcs.get(i);
                    // An AC issuer certificate already in AttrAuthoritiesCertValues is not added
                    // again. addedAcCerts holds only the new ones, and only those get
                    // AttributeCertificateRefs entries.
                    if (!acCertValueList.contains(certificate)) {
                        acCertValueList.add(certificate);
                        String id = generateId("X509Certificate");
                        acCertValueIds.add(id);
                        ctAddedAcCerts++;
                        addedAcCerts.add(certificate);
                        sb.setLength(0);
                        sb.append("Completion report: adding new certificate to AttrAuthoritiesCertValues with Id=");
                        sb.append(id);
                        sb.append("\n");
                        sb.append(Util.CertificateDescription(certificate));
                        certificateSource.logMessage("addRefsAndValues_AtVerify", 8, sb, log);
                        addCertificate(acCerts, certificate);
                    }
                }
                X509Certificate[] acCertValueArray = (X509Certificate[]) acCertValueList.toArray(new X509Certificate[acCertValueList.size()]);
                String[] acCertValueIdArray = (String[]) acCertValueIds.toArray(new String[acCertValueIds.size()]);
                if (acCertValueArray.length > 0) {
                    attrAuthoritiesCertValues = new AttrAuthoritiesCertValuesType(acCertValueArray, acCertValueIdArray);
                    attrAuthoritiesCertValues.setXAdESVersion(getXAdESVersion());
                } else {
                    attrAuthoritiesCertValues = null;
                }
                certificateSource.setValidCertificates(acCerts);
                if (ctAddedAcCerts > 0) {
                    sb.setLength(0);
                    sb.append("Completion report: ");
                    sb.append(ctAddedAcCerts + " AA certificate(s) added to ");
                    sb.append(XMLUtils.GetIdOf(xasSignature.getElement()));
                    certificateSource.logMessage("addRefsAndValues_AtVerify", 9, sb, log);
                }

                // AttributeRevocationValues: the existing values followed by the new AA CRLs and OCSP responses
                List acCrlValueList = new ArrayList();
                List acCrlValueIds = new ArrayList();
                List acOcspValueList = new ArrayList();
                List acOcspValueIds = new ArrayList();
                if (attributeRevocationValues != null) {
                    X509CRL[] existingCRLs = attributeRevocationValues.getCRLs();
                    String[] existingCRLIds = attributeRevocationValues.getCRLIds();
                    int ctExistingCRLs = existingCRLs.length;
                    for (int i = 0; i < ctExistingCRLs; i++) {
                        acCrlValueList.add(existingCRLs[i]);
                        acCrlValueIds.add(existingCRLIds[i]);
                    }
                    OCSPResponse_[] existingOCSPs = attributeRevocationValues.getOCSPResponses();
                    String[] existingOCSPIds = attributeRevocationValues.getOCSPIds();
                    int ctExistingOCSPs = existingOCSPs.length;
                    for (int i = 0; i < ctExistingOCSPs; i++) {
                        acOcspValueList.add(existingOCSPs[i]);
                        acOcspValueIds.add(existingOCSPIds[i]);
                    }
                }
                int ctAddedAcCrls = 0;
                int ctNewAcCrls = newAcCrls.size();
                for (int i = 0; i < ctNewAcCrls; i++) {
                    X509CRL crl = (X509CRL) newAcCrls.get(i);
                    // Matching uses equals, so an AA CRL or response already present is neither
                    // added again nor referenced again.
                    if (!acCrlValueList.contains(crl)) {
                        acCrlValueList.add(crl);
                        String id = generateId("X509CRL");
                        acCrlValueIds.add(id);
                        ctAddedAcCrls++;
                        addedAcCrls.add(crl);
                        sb.setLength(0);
                        sb.append("Completion report: adding new CRL to AttributeRevocationValues with Id=");
                        sb.append(id);
                        sb.append("\n");
                        sb.append(Util.CRLDescription(crl));
                        certificateSource.logMessage("addRefsAndValues_AtVerify", 10, sb, log);
                        addCRL(acCRLs, crl);
                    }
                }
                int ctNewAcOcsps = acNewOcspResponses.size();
                for (int i = 0; i < ctNewAcOcsps; i++) {
                    OCSPResponse_ ocspResp = (OCSPResponse_) acNewOcspResponses.get(i);
                    if (!acOcspValueList.contains(ocspResp)) {
                        acOcspValueList.add(ocspResp);
                        String id = generateId("OCSPResponse");
                        acOcspValueIds.add(id);
                        addedAcOcspResponses.add(ocspResp);
                        sb.setLength(0);
                        sb.append("Completion report: adding new OCSPResponse to AttributeRevocationValues with Id=");
                        sb.append(id);
                        sb.append("\n");
                        sb.append(OCSPUtils.OCSPResponseDescription(ocspResp));
                        certificateSource.logMessage("addRefsAndValues_AtVerify", 11, sb, log);
                        addOCSPResponse(acOCSPs, ocspResp);
                    }
                }
                X509CRL[] acCrlValueArray = (X509CRL[]) acCrlValueList.toArray(new X509CRL[acCrlValueList.size()]);
                String[] acCrlValueIdArray = (String[]) acCrlValueIds.toArray(new String[acCrlValueIds.size()]);
                OCSPResponse_[] acOcspValueArray = (OCSPResponse_[]) acOcspValueList.toArray(new OCSPResponse_[acOcspValueList.size()]);
                String[] acOcspValueIdArray = (String[]) acOcspValueIds.toArray(new String[acOcspValueIds.size()]);
                if (acCrlValueArray.length + acOcspValueArray.length > 0) {
                    attributeRevocationValues = new AttributeRevocationValuesType(acCrlValueArray, acCrlValueIdArray, acOcspValueArray, acOcspValueIdArray);
                    attributeRevocationValues.setXAdESVersion(getXAdESVersion());
                } else {
                    attributeRevocationValues = null;
                }
                certificateSource.setRevocationLists(acCRLs);
                certificateSource.setValidOcspResponses(acOCSPs);
                // The count includes AA responses relocated to RevocationValues above.
                if (ctAddedAcCrls + acNewOcspResponses.size() + relocatedAcOcspResponses.size() > 0) {
                    sb.setLength(0);
                    sb.append("Completion report: ");
                    sb.append(ctAddedAcCrls + " AA CRL(s) and ");
                    sb.append(acNewOcspResponses.size() + relocatedAcOcspResponses.size());
                    sb.append(" AA OCSPResponse(s) ");
                    sb.append("added to ");
                    sb.append(XMLUtils.GetIdOf(xasSignature.getElement()));
                    certificateSource.logMessage("addRefsAndValues_AtVerify", 12, sb, log);
                }
            }

            // A new CompleteCertificateRefs is built detached. appendCompleteCertificateRefs
            // attaches it only when certificates were missing.
            if (completeCertificateRefs == null) {
                completeCertificateRefs = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "CompleteCertificateRefs");
                // The newline text nodes only lay out the XML, but they become part of the written
                // element content.
                completeCertificateRefs.appendChild(xmlDoc.createTextNode("\n"));
            }

            Element certRefsElement = XMLUtils.GetChildElementOf(completeCertificateRefs, getXAdESNamespace(), "CertRefs", 0);
            if (certRefsElement == null) {
                certRefsElement = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "CertRefs");
                completeCertificateRefs.appendChild(certRefsElement);
                completeCertificateRefs.appendChild(xmlDoc.createTextNode("\n"));
                certRefsElement.appendChild(xmlDoc.createTextNode("\n"));
            }

            int crsfsLength = missingCertificates.size();
            // When the signature already holds a refs time stamp, no reference is added and
            // CompleteCertificateRefs is not replaced, so the refs elements it may cover stay as
            // they are. The values elements below are still updated.
            if (XMLUtils.ContainsRefsTimeStamp(xasSignature.getElement()))
                crsfsLength = 0;

            for (int i = 0; i < crsfsLength; i++) {
                X509Certificate certificate = (X509Certificate) missingCertificates.get(i);
                // Only missing certificates of the signer's own chain get a
                // CompleteCertificateRefs entry. Those from time-stamp, OCSP and AC chains go into
                // CertificateValues only.
                if (signingCertChain.contains(certificate)) {

                    String uriAttr = null;
                    int ctCertValues = 0;
                    if (certificateValues != null)
                        ctCertValues = certificateValues.getCertificates().length;

                    // certificateValues was rebuilt above with every missing certificate, so the
                    // lookup finds it. An id X becomes the URI "#X".
                    for (int i2 = 0; i2 < ctCertValues; i2++) {
                        if (certificateValues.getCertificates()[i2].equals(certificate)) {
                            uriAttr = "#" + certificateValues.getIds()[i2];
                            break;
                        }
                    }

                    CertIDType rr = new CertIDType(certificate, vctx.getCertDigestAlgURI(), uriAttr);
                    rr.setXAdESVersion(getXAdESVersion());
                    certRefsElement.appendChild(rr.createElement(xmlDoc));
                    certRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                    certRefs.add(rr);

                    sb.setLength(0);
                    sb.append("Completion report: adding new certificate to CompleteCertificateRefs with URI=");
                    sb.append(uriAttr);
                    sb.append("\n");
                    sb.append(Util.CertificateDescription(certificate));
                    certificateSource.logMessage("addRefsAndValues_AtVerify", 13, sb, log);
                }
            }

            // The old element is replaced whenever any certificate was missing, even if none of
            // them belonged to the signer chain.
            if (crsfsLength > 0) {

                // Removing before appending keeps a single CompleteCertificateRefs in the unsigned
                // properties.
                if (oldCompleteCertificateRefs != null)
                    unsignedPropertiesElement.removeChild(oldCompleteCertificateRefs);

                appendCompleteCertificateRefs(completeCertificateRefs);
            }
            // The ref lists are handed back even when nothing was added, so the report always
            // holds the current lists.
            certificateSource.setCertIds(certRefs);

            if (completeRevocationRefs == null) {
                completeRevocationRefs = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "CompleteRevocationRefs");
                completeRevocationRefs.appendChild(xmlDoc.createTextNode("\n"));
            }

            Element crlRefsElement = XMLUtils.GetChildElementOf(completeRevocationRefs, getXAdESNamespace(), "CRLRefs", 0);
            if (crlRefsElement == null) {
                crlRefsElement = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "CRLRefs");
                completeRevocationRefs.appendChild(crlRefsElement);
                completeRevocationRefs.appendChild(xmlDoc.createTextNode("\n"));
                crlRefsElement.appendChild(xmlDoc.createTextNode("\n"));
            }

            Element ocspRefsEtsi = XMLUtils.GetChildElementOf(completeRevocationRefs, getXAdESNamespace(), "OCSPRefs", 0);

            if (ocspRefsEtsi == null) {
                ocspRefsEtsi = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "OCSPRefs");
                completeRevocationRefs.appendChild(ocspRefsEtsi);
                completeRevocationRefs.appendChild(xmlDoc.createTextNode("\n"));
                ocspRefsEtsi.appendChild(xmlDoc.createTextNode("\n"));
            }

            int crrsLength = newCrlList.size();
            if (XMLUtils.ContainsRefsTimeStamp(xasSignature.getElement()))
                crrsLength = 0;

            // crrsFresh and ocrsFresh hold the counts actually written; they decide whether
            // CompleteRevocationRefs is replaced.
            int crrsFresh = crrsLength;
            for (int i = 0; i < crrsLength; i++) {

                X509CRL crl = (X509CRL) newCrlList.get(i);
                String issuer = crl.getIssuerX500Principal().getName();
                String uriAttr = null;

                int ctRevocValues = 0;
                if (this.revocationValues != null)
                    ctRevocValues = this.revocationValues.getCRLs().length;

                // Every CRL left in newCrlList was added to revocationValues above, so its id is
                // found here.
                for (int i2 = 0; i2 < ctRevocValues; i2++) {
                    if (this.revocationValues.getCRLs()[i2].equals(crl)) {
                        uriAttr = "#" + this.revocationValues.getCRLIds()[i2];
                        break;
                    }
                }

                CRLRefType cr = new CRLRefType(crl, vctx.getCRLDigestAlgURI(), uriAttr);
                cr.setXAdESVersion(getXAdESVersion());
                crlRefsElement.appendChild(cr.createElement(xmlDoc));
                crlRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                crlRefs.add(cr);

                sb.setLength(0);
                sb.append("Completion report: adding new CRL to CompleteRevocationRef with URI=");
                sb.append(uriAttr);
                sb.append("\n");
                sb.append(Util.CRLDescription(crl));
                certificateSource.logMessage("addRefsAndValues_AtVerify", 14, sb, log);
            }

            int ocrsLength = newOcspResponses.size();
            if (XMLUtils.ContainsRefsTimeStamp(xasSignature.getElement()))
                ocrsLength = 0;

            int ocrsFresh = ocrsLength;
            for (int i = 0; i < ocrsLength; i++) {

                OCSPResponse_ ocspResp = (OCSPResponse_) newOcspResponses.get(i);
                String uriAttr = null;

                int ctOcspResponses = 0;
                if (this.revocationValues != null)
                    ctOcspResponses = this.revocationValues.getOCSPResponses().length;

                // Every response in newOcspResponses was added to revocationValues above, so its
                // id is found here.
                for (int i2 = 0; i2 < ctOcspResponses; i2++) {
                    if (this.revocationValues.getOCSPResponses()[i2].equals(ocspResp)) {
                        uriAttr = "#" + this.revocationValues.getOCSPIds()[i2];
                        break;
                    }
                }
                OCSPRefType or = new OCSPRefType(ocspResp, vctx.getOCSPDigestAlgURI(), uriAttr);
                or.setXAdESVersion(getXAdESVersion());
                ocspRefsEtsi.appendChild(or.createElement(xmlDoc));
                ocspRefsEtsi.appendChild(xmlDoc.createTextNode("\n"));
                ocspRefs.add(or);

                sb.setLength(0);
                sb.append("Completion report: adding new OCSPresponse to CompleteRevocationRef with URI=");
                sb.append(uriAttr);
                sb.append("\n");
                sb.append(OCSPUtils.OCSPResponseDescription(ocspResp));
                certificateSource.logMessage("addRefsAndValues_AtVerify", 15, sb, log);
            }

            // Add combined RR (completeRevocationRefs) tag
            if (crrsFresh + ocrsFresh > 0) {

                // The old element is removed only when at least one new CRL or OCSP ref was
                // written.
                if (oldCompleteRevocationRefs != null)
                    unsignedPropertiesElement.removeChild(oldCompleteRevocationRefs);

                appendCompleteRevocationRefs(completeRevocationRefs);
            }

            certificateSource.setCrlRefs(crlRefs);
            certificateSource.setOcspRefs(ocspRefs);

            if (includeAttributeValues) {
                if (attributeCertificateRefs == null) {
                    attributeCertificateRefs = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "AttributeCertificateRefs");
                    attributeCertificateRefs.appendChild(xmlDoc.createTextNode("\n"));
                }
                Element acCertRefsElement = XMLUtils.GetChildElementOf(attributeCertificateRefs, getXAdESNamespace(), "CertRefs", 0);
                if (acCertRefsElement == null) {
                    acCertRefsElement = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "CertRefs");
                    attributeCertificateRefs.appendChild(acCertRefsElement);
                    attributeCertificateRefs.appendChild(xmlDoc.createTextNode("\n"));
                    acCertRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                }
                int acrsLength = addedAcCerts.size();
                if (XMLUtils.ContainsRefsTimeStamp(xasSignature.getElement()))
                    acrsLength = 0;

                // Only AC issuer certificates newly added to AttrAuthoritiesCertValues get a
                // reference; certificates already there keep the refs they had.
                for (int i = 0; i < acrsLength; i++) {
                    X509Certificate certificate = (X509Certificate) addedAcCerts.get(i);
                    String uriAttr = null;
                    int ctCertValues = 0;
                    if (attrAuthoritiesCertValues != null)
                        ctCertValues = attrAuthoritiesCertValues.getCertificates().length;

                    for (int i2 = 0; i2 < ctCertValues; i2++) {
                        if (attrAuthoritiesCertValues.getCertificates()[i2].equals(certificate)) {
                            uriAttr = "#" + attrAuthoritiesCertValues.getIds()[i2];
                            break;
                        }
                    }

                    CertIDType rr = new CertIDType(certificate, vctx.getCertDigestAlgURI(), uriAttr);
                    rr.setXAdESVersion(getXAdESVersion());
                    acCertRefsElement.appendChild(rr.createElement(xmlDoc));
                    acCertRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                    acCertRefs.add(rr);

                    sb.setLength(0);
                    sb.append("Completion report: adding new certificate to AttributeCertificateRefs with URI=");
                    sb.append(uriAttr);
                    sb.append("\n");
                    sb.append(Util.CertificateDescription(certificate));
                    certificateSource.logMessage("addRefsAndValues_AtVerify", 13, sb, log);
                }
                if (acrsLength > 0) {
                    if (oldAttributeCertificateRefs != null)
                        unsignedPropertiesElement.removeChild(oldAttributeCertificateRefs);

                    appendAttributeCertificateRefs(attributeCertificateRefs);
                }
                certificateSource.setValidCertIds(acCertRefs);

                if (attributeRevocationRefs == null) {
                    attributeRevocationRefs = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "AttributeRevocationRefs");
                    attributeRevocationRefs.appendChild(xmlDoc.createTextNode("\n"));
                }
                Element acCrlRefsElement = XMLUtils.GetChildElementOf(attributeRevocationRefs, getXAdESNamespace(), "CRLRefs", 0);
                if (acCrlRefsElement == null) {
                    acCrlRefsElement = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "CRLRefs");
                    attributeRevocationRefs.appendChild(acCrlRefsElement);
                    attributeRevocationRefs.appendChild(xmlDoc.createTextNode("\n"));
                    acCrlRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                }
                Element acOcspRefsElement = XMLUtils.GetChildElementOf(attributeRevocationRefs, getXAdESNamespace(), "OCSPRefs", 0);
                if (acOcspRefsElement == null) {
                    acOcspRefsElement = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "OCSPRefs");
                    attributeRevocationRefs.appendChild(acOcspRefsElement);
                    attributeRevocationRefs.appendChild(xmlDoc.createTextNode("\n"));
                    acOcspRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                }

                // Only AA CRLs actually added above get a reference, and none when a refs time
                // stamp exists.
                int acrrsLength = addedAcCrls.size();
                if (XMLUtils.ContainsRefsTimeStamp(xasSignature.getElement()))
                    acrrsLength = 0;

                int acrrsFresh = acrrsLength;
                for (int i = 0; i < acrrsLength; i++) {
                    X509CRL crl = (X509CRL) addedAcCrls.get(i);
                    String issuer = crl.getIssuerX500Principal().getName();
                    String uriAttr = null;

                    int ctRevocValues = 0;
                    if (attributeRevocationValues != null)
                        ctRevocValues = attributeRevocationValues.getCRLs().length;

                    for (int i2 = 0; i2 < ctRevocValues; i2++) {
                        if (attributeRevocationValues.getCRLs()[i2].equals(crl)) {
                            uriAttr = "#" + attributeRevocationValues.getCRLIds()[i2];
                            break;
                        }
                    }

                    CRLRefType cr = new CRLRefType(crl, vctx.getCRLDigestAlgURI(), uriAttr);
                    cr.setXAdESVersion(getXAdESVersion());
                    acCrlRefsElement.appendChild(cr.createElement(xmlDoc));
                    acCrlRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                    acCRLRefs.add(cr);

                    sb.setLength(0);
                    sb.append("Completion report: adding new CRL to AttributeRevocationRef with URI=");
                    sb.append(uriAttr);
                    sb.append("\n");
                    sb.append(Util.CRLDescription(crl));
                    certificateSource.logMessage("addRefsAndValues_AtVerify", 14, sb, log);
                }

                int aorsLength = addedAcOcspResponses.size();
                if (XMLUtils.ContainsRefsTimeStamp(xasSignature.getElement()))
                    aorsLength = 0;

                int aorsFresh = aorsLength;
                for (int i = 0; i < aorsLength; i++) {
                    OCSPResponse_ ocspResp = (OCSPResponse_) addedAcOcspResponses.get(i);
                    String uriAttr = null;

                    int ctOcspResponses = 0;
                    if (attributeRevocationValues != null)
                        ctOcspResponses = attributeRevocationValues.getOCSPResponses().length;

                    for (int i2 = 0; i2 < ctOcspResponses; i2++) {
                        if (attributeRevocationValues.getOCSPResponses()[i2].equals(ocspResp)) {
                            uriAttr = "#" + attributeRevocationValues.getOCSPIds()[i2];
                            break;
                        }
                    }
                    OCSPRefType or = new OCSPRefType(ocspResp, vctx.getOCSPDigestAlgURI(), uriAttr);
                    or.setXAdESVersion(getXAdESVersion());
                    acOcspRefsElement.appendChild(or.createElement(xmlDoc));
                    acOcspRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                    acOCSPRefs.add(or);

                    sb.setLength(0);
                    sb.append("Completion report: adding new OCSPresponse to AttributeRevocationRef with URI=");
                    sb.append(uriAttr);
                    sb.append("\n");
                    sb.append(OCSPUtils.OCSPResponseDescription(ocspResp));
                    certificateSource.logMessage("addRefsAndValues_AtVerify", 15, sb, log);
                }

                // The attribute revocation refs element is replaced only when a new AA CRL or OCSP
                // ref was written.
                if (acrrsFresh + aorsFresh > 0) {
                    if (oldAttributeRevocationRefs != null)
                        unsignedPropertiesElement.removeChild(oldAttributeRevocationRefs);

                    appendAttributeRevocationRefs(attributeRevocationRefs);
                }
                certificateSource.setValidCrlRefs(acCRLRefs);
                certificateSource.setValidOcspRefs(acOCSPRefs);
            }

            checkTimeStampChain("addRefsAndValues_AtVerify");
            checkTimeStampCertificates("addRefsAndValues_AtVerify");

            // Add CertificateValues tag if needed
            if (missingCertificates.size() > 0 && certificateValues != null) {
                if (oldCertificateValues != null)
                    unsignedPropertiesElement.removeChild(oldCertificateValues);
                appendCertificateValues();
            }

            // RevocationValues is replaced only when a new CRL or OCSP response went into it.
            if ((newCrlList.size() > 0 || newOcspResponses.size() > 0) && this.revocationValues != null) {
                if (oldRevocationValues != null)
                    unsignedPropertiesElement.removeChild(oldRevocationValues);
                appendRevocationValues();
            }

            if (includeAttributeValues) {
                // AttrAuthoritiesCertValues is replaced only when an AC issuer certificate was
                // actually added.
                if (addedAcCerts.size() > 0 && attrAuthoritiesCertValues != null) {
                    if (oldAttrAuthoritiesCertValues != null)
                        unsignedPropertiesElement.removeChild(oldAttrAuthoritiesCertValues);
                    appendAttrAuthoritiesCertValues();
                }
                if ((addedAcCrls.size() > 0 || addedAcOcspResponses.size() > 0) && attributeRevocationValues != null) {
                    if (oldAttributeRevocationValues != null)
                        unsignedPropertiesElement.removeChild(oldAttributeRevocationValues);
                    appendAttributeRevocationValues();
                }
            }

            // The report marks the signature completed only after every element has been written;
            // none of the early returns above sets it.
            certificateSource.setCompleted(true);
            return;
        }
    }

	
	/**
	 * Reads the value and reference properties of the XAdES signature into certificateSource:
	 * certificate values, revocation values, complete certificate refs and complete revocation
	 * refs, then the attribute-authority equivalents. The value lists are read without a reset, so
	 * anything collected earlier stays; the add helpers skip duplicates.
	 */
	private void collectValidationData  (  ) 
			throws ApiXMLException, DigestException, CRLException, CertificateException, CertificateEncodingException, SignatureException, OCSPException    
	{
		this.getVerifyContext();
		this.getOwnerDocument();
        String baseURI = xasSignature.getBaseURI();
        StringBuffer param = new StringBuffer  ( );
        
        // Each reference list is set to null before its getter is called. The certificate, CRL and
        // OCSP response lists are not cleared this way.
        certificateSource.setCertIds (null);
        ArrayList certRefs = certificateSource.getCertRefList  (  );
    	certificateSource.setCrlRefs (null);
    	ArrayList crlRefs = certificateSource.getCRLRefList  (  );
    	certificateSource.setOcspRefs (null);
    	ArrayList ocspRefs = certificateSource.getOCSPRefList  (  );
    	ArrayList certificates = certificateSource.getCertificates  (  );
    	ArrayList CRLs = certificateSource.getCRLs  (  );
    	ArrayList OCSPResponses = certificateSource.getOCSPResponses  (  );
    	certificateSource.setValidCertIds (null);
    	ArrayList aaCertRefs = certificateSource.getAACertRefList  (  );
    	certificateSource.setValidCrlRefs (null);
    	ArrayList aaCrlRefs = certificateSource.getAACRLRefList  (  );
    	certificateSource.setValidOcspRefs (null);
    	ArrayList aaOcspRefs = certificateSource.getAAOCSPRefList  (  );
    	ArrayList aaCertificates = certificateSource.getAACertificates  (  );
    	ArrayList aaCRLs = certificateSource.getAACRLs  (  );
    	ArrayList aaOCSPResponses = certificateSource.getAAOCSPResponses  (  );
      
    	// Values come before refs, so a certificate already embedded in CertificateValues is not
    	// added a second time when a ref resolves to it.
    	Element certificateValuesElement = XMLUtils.SelectCertificateValuesFromSignature ( xasSignature.getElement() );
        this.certificateValues = null;
        if  ( certificateValuesElement != null )  {
        	this.certificateValues = new CertificateValuesType  ( certificateValuesElement, baseURI );
            X509Certificate[] cs = certificateValues.getCertificates  (  );
            int length = cs.length;
            for  ( int i = 0; i < length; i++ )
            	addCertificate  ( certificates, cs[i] );
            param.setLength ( 0 );
            param.append ( "Found " );
            param.append ( length );
            param.append ( " certificate(s)." );
            certificateSource.logMessage ( "parseRefsAndValues_AtVerify", 4, param, log );
        }
        certificateSource.setCertificates ( certificates );
        
        Element revocationValuesElement = XMLUtils.SelectRevocationValuesFromSignature ( xasSignature.getElement() );
        this.revocationValues = null;
        if  ( revocationValuesElement != null )  {
        	this.revocationValues = new RevocationValuesType  ( revocationValuesElement, baseURI );
            X509CRL[] crls = revocationValues.getCRLs  (  );
            int length = crls.length;
            for  ( int i = 0; i < length; i++ )
            	addCRL  ( CRLs, crls[i] );
            param.setLength ( 0 );
            param.append ( "Found " );
            param.append ( length );
            param.append ( " CRL(s)." );
            certificateSource.logMessage ( "parseRefsAndValues_AtVerify", 5, param, log );
            OCSPResponse_[] responses = revocationValues.getOCSPResponses  (  );
            length = responses.length;
            for  ( int i = 0; i < length; i++ )
            	addOCSPResponse  ( OCSPResponses, responses[i] );
            param.setLength ( 0 );
            param.append ( "Found " );
            param.append ( length );
            param.append ( " OCSP response(s)." );
            certificateSource.logMessage ( "parseRefsAndValues_AtVerify", 6, param, log );
        }
        certificateSource.setCrls ( CRLs );
        certificateSource.setOcspResponses ( OCSPResponses );
        
        Element completeCertificateRefsElement = XMLUtils.SelectCompleteCertificateRefsFromSignature ( xasSignature.getElement() );
        Element certRefsElement = null;
        if  ( completeCertificateRefsElement != null )  {
        	certRefsElement = XMLUtils.GetChildElementOf ( completeCertificateRefsElement,
        			this.getC14nAlgorithmUri  (  ), "CertRefs", 0 );
        	int length = 0;
            if  ( certRefsElement != null )
                length = XMLUtils.ChildCountOf ( certRefsElement, this.getC14nAlgorithmUri  (  ), "Cert" );
            for  ( int i = 0; i < length; i++ )  {
                Element certElement = XMLUtils.GetChildElementOf ( certRefsElement, this.getC14nAlgorithmUri  (  ), "Cert", i );
                // The ref is added to certRefs before checkDigest. If the check throws, the method
                // exits before setCertIds, and the certificate this ref resolves to is not added.
                CertIDType certID = createCertID ( certElement, baseURI, "parseRefsAndValues_AtVerify", 1 );
                certRefs.add  ( certID );
                certID.checkDigest (  );
                addCertificate  ( certificates, certID.getCertificate  (  ) );
            }
        }
        certificateSource.setCertIds ( certRefs );

        Element completeRevocationRefsElement = XMLUtils.SelectCompleteRevocationRefsFromSignature ( xasSignature.getElement() );
        Element crlRefsElement = null;
        Element ocspRefsElement = null;
        if  ( completeRevocationRefsElement != null )  {
        	crlRefsElement = XMLUtils.GetChildElementOf ( completeRevocationRefsElement,
        			this.getC14nAlgorithmUri  (  ), "CRLRefs", 0 );
            int length = 0;
            if  ( crlRefsElement != null )
                length = XMLUtils.ChildCountOf ( crlRefsElement, this.getC14nAlgorithmUri  (  ), "CRLRef" );
            for  ( int i = 0; i < length; i++ )  {
                Element crlRefElement = XMLUtils.GetChildElementOf ( crlRefsElement, this.getC14nAlgorithmUri  (  ), "CRLRef", i );
                CRLRefType CRLRef = createCRLRef ( crlRefElement, baseURI, "parseRefsAndValues_AtVerify", 2 );
                crlRefs.add  ( CRLRef );
                CRLRef.checkDigest (  );
                addCRL  ( CRLs, CRLRef.getCRL  (  ) );
            }
            ocspRefsElement = XMLUtils.GetChildElementOf ( completeRevocationRefsElement,
            		this.getC14nAlgorithmUri  (  ), "OCSPRefs", 0 );
            length = 0;
            if  ( ocspRefsElement != null )
                length = XMLUtils.ChildCountOf ( ocspRefsElement, this.getC14nAlgorithmUri  (  ), "OCSPRef" );
            for  ( int i = 0; i < length; i++ )  {
                Element ocspRefElement = XMLUtils.GetChildElementOf ( ocspRefsElement, this.getC14nAlgorithmUri  (  ), "OCSPRef", i );
                OCSPRefType OCSPRef = createOCSPRef ( ocspRefElement, baseURI, "parseRefsAndValues_AtVerify", 3 );
                ocspRefs.add  ( OCSPRef );
                OCSPRef.checkDigest (  );
                addOCSPResponse  ( OCSPResponses, OCSPRef.getOCSPResponse  (  ) );
            }
        }
        certificateSource.setCrlRefs ( crlRefs );
        certificateSource.setOcspRefs ( ocspRefs );

        // The attribute-authority part repeats the steps above but fills the AA lists, so signer
        // data and attribute-authority data stay apart. The log codes 4, 5 and 6 are shared with
        // the signer part.
        Element attrAuthoritiesCertValuesElement = XMLUtils.SelectAttrAuthoritiesCertValuesFromSignature ( xasSignature.getElement() );
        attrAuthoritiesCertValues = null;
        if  ( attrAuthoritiesCertValuesElement != null )  {
        	attrAuthoritiesCertValues = new AttrAuthoritiesCertValuesType  ( attrAuthoritiesCertValuesElement, baseURI );
            X509Certificate[] certs = attrAuthoritiesCertValues.getCertificates  (  );
            int length = certs.length;
            for  ( int i = 0; i < length; i++ )
            	addCertificate  ( aaCertificates, certs[i] );
            param.setLength ( 0 );
            param.append ( "Found " );
            param.append ( length );
            param.append ( " AA certificate(s)." );
            certificateSource.logMessage ( "parseRefsAndValues_AtVerify", 4, param, log );
        }
        certificateSource.setValidCertificates ( aaCertificates );

        Element attributeRevocationValuesElement = XMLUtils.SelectAttributeRevocationValuesFromSignature ( xasSignature.getElement() );
        attributeRevocationValues = null;
        if  ( attributeRevocationValuesElement != null )  {
        	attributeRevocationValues = new AttributeRevocationValuesType  ( attributeRevocationValuesElement, baseURI );
            X509CRL[] crls = attributeRevocationValues.getCRLs  (  );
            int length = crls.length;
            for  ( int i = 0; i < length; i++ )
            	addCRL  ( aaCRLs, crls[i] );
            param.setLength ( 0 );
            param.append ( "Found " );
            param.append ( length );
            param.append ( " AA CRL(s)." );
            certificateSource.logMessage ( "parseRefsAndValues_AtVerify", 5, param, log );
            OCSPResponse_[] responses = attributeRevocationValues.getOCSPResponses  (  );
            length = responses.length;
            for  ( int i = 0; i < length; i++ )
            	addOCSPResponse  ( aaOCSPResponses, responses[i] );
            param.setLength ( 0 );
            param.append ( "Found " );
            param.append ( length );
            param.append ( " AA OCSP response(s)." );
            certificateSource.logMessage ( "parseRefsAndValues_AtVerify", 6, param, log );
        }
        certificateSource.setRevocationLists ( aaCRLs );
    	certificateSource.setValidOcspResponses ( aaOCSPResponses );
        
        Element attributeCertificateRefsElement = XMLUtils.SelectAttributeCertificateRefsFromSignature ( xasSignature.getElement() );
        Element attrCertRefsElement = null;
        if  ( attributeCertificateRefsElement != null )  {
        	attrCertRefsElement = XMLUtils.GetChildElementOf ( attributeCertificateRefsElement,
            		this.getC14nAlgorithmUri  (  ), "CertRefs", 0 );
            int length = 0;
            if  ( attrCertRefsElement != null )
                length = XMLUtils.ChildCountOf ( attrCertRefsElement, this.getC14nAlgorithmUri  (  ), "Cert" );
            for  ( int i = 0; i < length; i++ )  {
                Element certElement = XMLUtils.GetChildElementOf ( attrCertRefsElement, this.getC14nAlgorithmUri  (  ), "Cert", i );
                CertIDType certID = createCertID ( certElement, baseURI, "parseRefsAndValues_AtVerify", 1 );
                aaCertRefs.add  ( certID );
                certID.checkDigest (  );
                addCertificate  ( aaCertificates, certID.getCertificate  (  ) );
            }
        }
        certificateSource.setValidCertIds ( aaCertRefs );

        Element attributeRevocationRefsElement = XMLUtils.SelectAttributeRevocationRefsFromSignature ( xasSignature.getElement() );
        Element attrCrlRefsElement = null;
        Element attrOcspRefsElement = null;
        if  ( attributeRevocationRefsElement != null )  {
        	attrCrlRefsElement = XMLUtils.GetChildElementOf ( attributeRevocationRefsElement,
            		this.getC14nAlgorithmUri  (  ), "CRLRefs", 0 );
            int length = 0;
            if  ( attrCrlRefsElement != null )
                length = XMLUtils.ChildCountOf ( attrCrlRefsElement, this.getC14nAlgorithmUri  (  ), "CRLRef" );
            for  ( int i = 0; i < length; i++ )  {
                Element crlRefElement = XMLUtils.GetChildElementOf ( attrCrlRefsElement, this.getC14nAlgorithmUri  (  ), "CRLRef", i );
                CRLRefType CRLRef = createCRLRef ( crlRefElement, baseURI, "parseRefsAndValues_AtVerify", 2 );
                aaCrlRefs.add  ( CRLRef );
                CRLRef.checkDigest (  );
                addCRL  ( aaCRLs, CRLRef.getCRL  (  ) );
            }
            attrOcspRefsElement = XMLUtils.GetChildElementOf ( attributeRevocationRefsElement,
            		this.getC14nAlgorithmUri  (  ), "OCSPRefs", 0 );
            length = 0;
            if  ( attrOcspRefsElement != null )
                length = XMLUtils.ChildCountOf ( attrOcspRefsElement, this.getC14nAlgorithmUri  (  ), "OCSPRef" );
            for  ( int i = 0; i < length; i++ )  {
                Element ocspRefElement = XMLUtils.GetChildElementOf ( attrOcspRefsElement, this.getC14nAlgorithmUri  (  ), "OCSPRef", i );
                OCSPRefType OCSPRef = createOCSPRef ( ocspRefElement, baseURI, "parseRefsAndValues_AtVerify", 3 );
                aaOcspRefs.add  ( OCSPRef );
                OCSPRef.checkDigest (  );
                addOCSPResponse  ( aaOCSPResponses, OCSPRef.getOCSPResponse  (  ) );
            }
        }
        certificateSource.setValidCrlRefs ( aaCrlRefs );
        certificateSource.setValidOcspRefs ( aaOcspRefs );
        
	}

	
	/**
	 * Adds cert to list unless an equal certificate is already there. X509Certificate equality
	 * compares the encoded form, so a separately parsed copy of the same certificate counts as a
	 * duplicate.
	 */
	private void addCertificate  (  List list, X509Certificate cert  ) {
		if  ( ! list.contains  ( cert ) )
			list.add  ( cert );
		// A certificate goes into trustAnchors only if all three hold: it is not in the
		// intermediate registry, it is not already in trustAnchors, and the certificate checker
		// accepts it as a valid intermediate.
		if  ( context.apiControl.intermediateCertRegistry.contains  ( cert )
				|| trustAnchors.contains  ( cert )  // already added
				|| ! context.apiControl.certificateChecker.isValidIntermediate  ( cert )
				)
			return;
		trustAnchors.addElement  ( cert );
	}

	
	/**
	 * Adds crl to list without duplicates, as in addCertificate. X509CRL equality also compares
	 * the encoded form.
	 */
	private void addCRL  (  List list, X509CRL crl  ) 
			throws CRLException, SignatureException, CertificateException  
    {
		if  ( ! list.contains  ( crl ) )
			list.add  ( crl );
		if  ( context.apiControl.crlRegistry.contains  ( crl ) )
			return;
		// A CRL is registered only once, keyed by its own thisUpdate time. A CRL the registry
		// already holds is left untouched.
		context.apiControl.crlRegistry.add  ( crl, crl.getThisUpdate  (  ), context.apiControl );
	}

	
	/**
	 * OCSP responses are only de-duplicated in the list. Unlike certificates and CRLs, they go
	 * into no registry.
	 */
	private void addOCSPResponse  (  List list, OCSPResponse_ ocspResponse  ) {
		if  ( ! list.contains  ( ocspResponse ) )
			list.add  ( ocspResponse );
	}


	/**
	 * Picks the format check from the format type. The type in the verify context wins, and the
	 * explored type is used only when the context type is neither 0 nor 3. Example: context type 3
	 * with explored type 0 runs only verifyAlternateFormat. Any other pair of types runs no check
	 * and returns true.
	 */
	private boolean verifyByFormat (  ) 
			throws XMLSecurityException, TransformerException, ApiXMLException, CertificateException 
	{
		XMLVerifyContext verifyContext = this.getVerifyContext();
    	boolean result = true;
    	boolean found = false;
    	
    	if  ( ! found  &&  verifyContext.getFormatType (  ) == 0 )  {
    		result = checkSignatureFormat (  );
    		found = true;
    	}
       	
    	if  ( ! found  &&  verifyContext.getFormatType (  ) == 3 )  {
    		result = verifyAlternateFormat (  );
    		found = true;
    	}
    	
    	if  ( ! found  &&  certificateSource.getExploredFormatType (  ) == 0 )  {
    		result = checkSignatureFormat (  );
    		found = true;
    	}
       	
    	if  ( ! found  &&  certificateSource.getExploredFormatType (  ) == 3 )  {
    		result = verifyAlternateFormat (  );
    		found = true;
    	}
    	
		return result;
	}


	/**
	 * Checks the format rules when the context or the explored format type is 0. A broken rule
	 * appends a format error and clears formatOK, but checking goes on, so one pass reports every
	 * broken rule. The result is false only when the context itself asked for type 0.
	 */
	private boolean checkSignatureFormat  (  ) 
			throws XMLSecurityException, TransformerException, ApiXMLException, CertificateException    
	{
		boolean result = true;
		XMLVerifyContext verifyContext = this.getVerifyContext();
		this.getOwnerDocument();
    	boolean formatOK = true;
    	boolean error = false; 
    	StringBuffer param = new StringBuffer  ( );
        SignaturePolicyIdentifier spId;
    	String baseURI = null;

    	baseURI = xasSignature.getBaseURI();
    	if  ( verifyContext.getFormatType (  ) == 0  ||
    			certificateSource.getExploredFormatType (  ) == 0 )
    	{
    		// Here error only marks that the rule checks ran. The result handling and the
    		// completeness check below depend on it.
    		error = true;
	    	SignedInfo signedInfo = xasSignature.getSignedInfo (  );
			int length = signedInfo.getLength (  );
			for  ( int i = 0; i < length; i++ )  {
				Reference ref = signedInfo.item  ( i );
				String uri = ref.getMessageDigestAlgorithm (  ).getAlgorithmURI (  );
                // Every digest the format refers to must use the xmldsig SHA-1 URI: references,
                // SigningCertificate, certificate refs, CRL refs, OCSP refs and an explicit policy
                // identifier.
                if  ( ! "http://www.w3.org/2000/09/xmldsig#sha1".equals  ( uri ) )  {
					param.setLength ( 0 );
					param.append ( "4.1.3.2 Invalid DigestMethod in Reference: " );
					param.append ( uri );
					certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 1, param, log );
					formatOK = false;
				}
			}
			if  ( this.signatureElement != null )  {
				Element signingCertificateElement = XMLUtils.GetChildElementOf ( this.signatureElement,
						this.getC14nAlgorithmUri  (  ), "SigningCertificate", 0 );
				if  ( signingCertificateElement != null )  {
					SigningCertificate signingCertificate = createSigningCertificate ( signingCertificateElement, baseURI, "checkMMMFormat_AtVerify_2", 2 );
					if  ( ! "http://www.w3.org/2000/09/xmldsig#sha1".equals  ( signingCertificate.getDigestAlgURI (  ) ))  {
						param.setLength ( 0 );
						param.append ( "4.1.3.2 Invalid DigestMethod in SigningCertificate: " );
						param.append ( signingCertificate.getDigestAlgURI (  ) );
						certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 3, param, log );
						formatOK = false;
					}
				}
			}
			ArrayList certRefList = certificateSource.getCertRefList (  );
			for  ( int i = 0, size = certRefList.size (  ); i < size; i++ )  {
 				CertIDType certIdType = (CertIDType)certRefList.get  ( i );
				if  ( ! "http://www.w3.org/2000/09/xmldsig#sha1".equals  ( certIdType.getDigestAlgURI (  ) ) )  {
					param.setLength ( 0 );
					param.append ( "4.1.3.2 Invalid DigestMethod in CompleteCertificateRefs: " );
					param.append ( certIdType.getDigestAlgURI (  ) );
					certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 4, param, log );
					formatOK = false;
				}
			}
			ArrayList crlRefList = certificateSource.getCRLRefList (  );
			for  ( int i = 0, size = crlRefList.size (  ); i < size; i++ )  {
 				CRLRefType crlRefType = (CRLRefType)crlRefList.get  ( i );
				if  ( ! "http://www.w3.org/2000/09/xmldsig#sha1".equals  ( crlRefType.getDigestAlgURI (  ) ) )  {
					param.setLength ( 0 );
					param.append ( "4.1.3.2 Invalid DigestMethod in CompleteRevocationRefs: " );
					param.append ( crlRefType.getDigestAlgURI (  ) );
					certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 5, param, log );
					formatOK = false;
				}
			}
			ArrayList ocspRefList = certificateSource.getOCSPRefList (  );
			for  ( int i = 0, size = ocspRefList.size (  ); i < size; i++ )  {
				OCSPRefType ocspRefType = (OCSPRefType)ocspRefList.get  ( i );
				if  ( ! "http://www.w3.org/2000/09/xmldsig#sha1".equals  ( ocspRefType.getDigestAlgURI (  ) ) )  {
					param.setLength ( 0 );
					param.append ( "4.1.3.2 Invalid DigestMethod in CompleteRevocationRefs: " );
					param.append ( ocspRefType.getDigestAlgURI (  ) );
					certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 6, param, log );
					formatOK = false;
				}
			}
			spId = certificateSource.getSignaturePolicyIdentifier (  );
			// An implicit policy carries no digest, so only an explicit one is checked.
			if  ( spId != null  &&  ! spId.isImplicit (  ) )  {
				if  ( ! "http://www.w3.org/2000/09/xmldsig#sha1".equals  ( spId.getDigestAlgURI (  ) ) )  {
					param.setLength ( 0 );
					param.append ( "4.1.3.2 Invalid DigestMethod in SignaturePolicyIdentifier: " );
					param.append ( spId.getDigestAlgURI (  )  );
					certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 7, param, log );
					formatOK = false;
				}
			}
			KeyInfo ki = xasSignature.getKeyInfo (  );
			if  ( ki != null )  {
				// Only element children are counted, so whitespace text between them does not
				// matter. Example: a KeyInfo holding one X509Data and one KeyValue gives 2
				// elements against 1 X509Data, which is a format error.
				NodeList nl = ki.getElement().getChildNodes(  );
				length = nl.getLength (  );
				int count = 0;
				for  ( int i = 0; i < length; i++ )  {
					Node node = nl.item  ( i );
					if  ( node.getNodeType (  ) == Node.ELEMENT_NODE )
						count++;
				}
				if  ( count != ki.lengthX509Data(  ) )  {
					param.setLength ( 0 );
					param.append ( "4.3 KeyInfo should contain only X509Data element" );
					certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 8, param, log );
					formatOK = false;
				}
			}
			// A missing signer certificate is an error even when KeyInfo is absent.
			if  ( certificateSource.getSignerCertificate (  ) == null )  {
	        		param.setLength ( 0 );
	    			param.append ( "4.3 Missing X509Data with signer certificate in KeyInfo" );
	    			certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 9, param, log );
	    			formatOK = false;
	        }
			if  ( ki != null  &&  ! Util.Empty  ( ki.getId(  ) ) )  {
				String id = ki.getId (  );
				length = signedInfo.getLength (  );
				for  ( int i = 0; i < length; i++ )  {
					Reference ref = signedInfo.item  ( i );
					String uri = ref.getURI (  );
					// The match is exact against "#" plus the KeyInfo Id. With Id "ki1", only the
					// URI "#ki1" counts.
					if  ( ( new StringBuffer (  ) ).append  ( "#" ).append  ( id ).toString (  ).equals  ( uri ) )  {
						param.setLength ( 0 );
						param.append ( "4.3 Forbidden Reference to KeyInfo: " );
						param.append ( uri );
						certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 10, param, log );
						formatOK = false;
						// Stops at the first match, so this rule reports at most one error.
						break;
					}
				}
			}
			// Every certificate in every X509Data is decoded and tested. Each self-signed one adds
			// its own error.
			if  ( ki != null )  {
				length = ki.lengthX509Data (  );
				for  ( int i = 0; i < length; i++ )  {
					X509Data x509Data = ki.itemX509Data  ( i );
					int count = x509Data.lengthCertificate (  );
					for  ( int n = 0; n < count; n++ )  {
						byte[] buf = x509Data.itemCertificate  ( n ).getCertificateBytes (  );
						X509Certificate cert = (X509Certificate)Util.CertificateFromBytes  ( buf ); 
						if  ( this.context.apiControl.certificateChecker.isSelfSigned  ( cert ) )  {
							param.setLength ( 0 );
							param.append ( "4.3.1 Forbidden base64 encoded trust anchor certificate in KeyInfo" );
							certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 11, param, log );
							formatOK = false;
						}
					}
				}
			}
			Element signatureTimeStampElement = null;
			Element qualifyingPropertiesElement = null;
			
			qualifyingPropertiesElement = XMLUtils.SelectObjectWithQualifyingProperties  ( xasSignature.getElement() );
			if  ( qualifyingPropertiesElement != null )  {
				signatureTimeStampElement = XMLUtils.SelectFirstTimeStampFromObject  ( qualifyingPropertiesElement );
			}
			// Only the first time stamp in the qualifying properties object is looked at. A
			// missing one is an error only for a signature not yet completed and only when
			// checkSignatureTimeStamp is set.
			if  ( signatureTimeStampElement == null  &&  ! this.completed  &&  this.checkSignatureTimeStamp )  {
				param.setLength ( 0 );
				param.append ( "5.2 Mandatory SignatureTimeStamp missing" );
				certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 12, param, log );
				formatOK = false;
			}
			// The namespace rule runs only when every earlier rule passed, so its error never
			// appears next to other errors.
			if  ( formatOK )  {
				int length122 = XMLUtils.AllChildCountWithNamespace ( xasSignature.getElement(), "http://uri.etsi.org/01903/v1.2.2#" );
				int length132 = XMLUtils.AllChildCountWithNamespace ( xasSignature.getElement(), "http://uri.etsi.org/01903/v1.3.2#" );
				boolean namespaceOk = true;
				
				// At least one v1.2.2 element and no v1.3.2 element are needed. Example: 5 v1.2.2
				// elements with 1 v1.3.2 element fail. So does a signature with no v1.2.2 element
				// at all.
				if  ( length122 == 0 )
					namespaceOk = false;
				if  ( length132 > 0 )
					namespaceOk = false;
				if  ( ! namespaceOk )  {
		            param.setLength ( 0 );
		            param.append ( "XAdES namespace error (count of v1.2.2 elements: " );
		            param.append ( length122 );
		            param.append ( ", count of v1.3.2 elements: " );
		            param.append ( length132 );
		            param.append ( ")" );
		            certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 13, param, log );
		            formatOK = false;
    			}
    		}
    	}
    	if  ( error  &&  ! formatOK )  {
    		certificateSource.setExploredFormatType ( 1 );
			// Index 1 is kept unless the signature holds v1.3.2 elements, in which case it becomes
			// 2.
			if  ( XMLUtils.AllChildCountWithNamespace(xasSignature.getElement(),
					"http://uri.etsi.org/01903/v1.3.2#" ) > 0 )
				certificateSource.setExploredFormatType ( 2 );
			// When type 0 came only from the explored type, the errors stay recorded but the
			// status and the result are left unchanged.
			if  ( verifyContext.getFormatType (  ) == 0 )  {
				certificateSource.setStatus ( "INVALID" );
				result = false;
			}
    	}
		// complete starts true on every call and is reassessed only when the rule checks ran.
		complete = true;
    	if  ( error )  {
    		certificateSource.isChangedDuringVerification();
    		// Missing signing time, signing certificate or policy identifier means the signature
    		// is not complete.
    		if  ( 
    				certificateSource.getSigningTime (  ) == null ||
    				certificateSource.getSigningCertificate (  ) == null ||
    				certificateSource.getSignaturePolicyIdentifier (  ) == null )
    			complete = false;
    		// One detached or inside to-be-signed info without a DataObjectFormat is enough to
    		// make the signature not complete.
    		Vector detachedToBeSignedInfos = certificateSource.getDetachedToBeSignedInfos (  );
    		int size = detachedToBeSignedInfos.size (  );
    		for  ( int i = 0; i < size; i++ )  {
    			if  ( ((DetachedToBeSignedInfo)detachedToBeSignedInfos.elementAt ( i ) ).getDataObjectFormat (  ) == null )  {
    				complete = false;
    				break;
    			}
    		}
    		Vector insideToBeSignedInfos = certificateSource.getInsideToBeSignedInfos (  );
    		size = insideToBeSignedInfos.size (  );
    		for  ( int i = 0; i < size; i++ )  {
    			if  ( ((InsideToBeSignedInfo)insideToBeSignedInfos.elementAt ( i )).getDataObjectFormat (  )  == null )  {
    				complete = false;
    				break;
    			}
    		}
    		// Only a false value is pushed to certificateSource. A true result never sets
    		// completed back to true.
    		if  ( ! this.complete )  
    			certificateSource.setCompleted ( false );
    	}
		return  result;
	}


	/** UTILITY METHOD
	 * Checks the signature against the strict XML format rules.
	 * Format errors are recorded in the verification report.
	 * @return false only if the strict format was requested and a check failed
	 */
	private boolean verifyAlternateFormat() throws XMLSecurityException, TransformerException, ApiXMLException, CertificateException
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
		if ((vc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20) || (certificateSource.getExploredFormatType() == XMLConstants.FORMAT_TYPE_MMM_20))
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
				Element scEl = XMLUtils.GetChildElementOf(signatureElement, getXAdESNamespace(), "SigningCertificate", 0);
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
			certificateSource.setExploredFormatType(1);
			if (XMLUtils.AllChildCountWithNamespace(xasSignature.getElement(), "http://uri.etsi.org/01903/v1.3.2#") > 0) {
				certificateSource.setExploredFormatType(2);
			}
			// An explored-only type 3 still records the errors above, but leaves the status
			// unchanged and the return value true.
			if (vc.getFormatType() == XMLConstants.FORMAT_TYPE_MMM_20) {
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
	private boolean checkSignatureStatus(StringBuffer sb)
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
                    certificateSource.setStatus("INVALID");
            	}
            } catch (Throwable ccfe) {
            	checkOk = false;
            	sb.setLength(0);
            	sb.append("Revocation check of the signer certificate failed: ");
            	sb.append(ccfe.getMessage());
            	certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 1 ,sb, log);
            	certificateSource.setStatus("INVALID");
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
                    certificateSource.setStatus("INVALID");
				}
			}
			else {
				// ellenőrizzük a certificate-t
				sb.setLength(0);
				if (!XMLSignatureFactory.CheckRevocationByOCSPResponses(signerCert, issuerCert,
						 certificateSource.getOCSPResponses(), signingTime, checkTime, sb)) {
                    checkOk = false;
                    certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 2, sb, log);
                    certificateSource.setStatus("INVALID");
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
                            certificateSource.setStatus("INVALID");
						}
					}
					else {
						sb.setLength(0);
						if (!XMLSignatureFactory.CheckRevocationByOCSPResponses(cert, issuerCert,
								certificateSource.getOCSPResponses(), stampedTime,
								checkTime, sb)) {
                            checkOk = false;
                            certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 3 ,sb, log);
                            certificateSource.setStatus("INVALID");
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
	                            certificateSource.setStatus("INVALID");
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
                        certificateSource.setStatus("INVALID");
					}
				}
				else {
					sb.setLength(0);
					if (!XMLSignatureFactory.CheckRevocationByOCSPResponses(slaveCertificate, issuerCert,
							ocspRespAndARC, signingTime, checkTime, sb)) {
                        checkOk = false;
                        certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 2 ,sb, log);
                        certificateSource.setStatus("INVALID");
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
                        certificateSource.setStatus("INVALID");
					}
				}
				else {
					sb.setLength(0);
					if (!XMLSignatureFactory.CheckRevocationByOCSPResponses(slaveCertificate, issuerCert, 
							ocspRespAndARC, signingTime, checkTime, sb)) {
                        checkOk = false;
                        certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 2 ,sb, log);
                        certificateSource.setStatus("INVALID");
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
                certificateSource.setStatus("INVALID");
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
	                certificateSource.setStatus("INVALID");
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
    				context.apiControl.certificateChecker.buildAndValidatePathForward(cert, time, -1, false, trustAnchors);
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
                certificateSource.setStatus("INVALID");
                checkOk = false;
    			}
    
    		}
        }
        
        // False when any recorded check failed. The exceptions named above reach the caller
        // instead.
        return checkOk;
	}

	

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
				
				ArrayList ocspList = this.certificateSource.getOCSPResponses();
				if(!OCSPUtils.ContainsOCSPResponseWithInfo(ocspList, signer, issuer)){
					// CRL igenylese
					crlInfo = new ProperCRLInfo(signer, 2, false, stdate);
					X509CRL properCRL = context.apiControl.getCRLAccessHelper().properCRL(crlInfo);

					sb.setLength(0);
					if(!XMLSignatureFactory.CheckRevocationByCRL(signer, properCRL, stdate, stdate, sb)) {
						result = false;
						certificateSource.appendInvalidVerification("checkComplementaryTimeStamps", 1, sb, log);
						certificateSource.setStatus("INVALID");
					}
				}else{
					// OCSP ellenorzes
					sb.setLength(0);
					if(!XMLSignatureFactory.CheckRevocationByOCSPResponses(signer, issuer, this.certificateSource.getOCSPResponses(), stdate, stdate, sb)){
						result = false;
						certificateSource.appendInvalidVerification("checkComplementaryTimeStamps", 1, sb, log);
						certificateSource.setStatus("INVALID");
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
				certificateSource.logMessage("checkComplementaryTimeStamps", 2, sb, log);
				storeTimeStampResult(tst, true, sb);

			}catch(Exception t){

				sb.append(" failed: ");
				sb.append(t.getMessage());
				if(t.getCause() != null){
					sb.append("\n");
					sb.append(t.getCause().getMessage());
				}
				
				sb.append(extraInfo);
				certificateSource.appendInvalidVerification("checkComplementaryTimeStamps", 3, sb, log);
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
				cert = crlInfo.getCertificate();
				
				X509Certificate issuer = findIssuerCertificate(cert);
				
				ArrayList ocspList = this.certificateSource.getOCSPResponses();
				if(!OCSPUtils.ContainsOCSPResponseWithInfo(ocspList, cert, issuer)){
					
					crlInfo = new ProperCRLInfo(cert, 0, false, nextDate);
					
					boolean crlok = false;
					sb.setLength(0);
					
					if(context.apiControl.trustAnchorRegistry.contains(crlInfo.getCertificate())){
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
						certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 9, sb, log);
						certificateSource.setStatus("INVALID");
					}
					
				}else{
					sb.setLength(0);
					if(!XMLSignatureFactory.CheckRevocationByOCSPResponses(cert, issuer, this.certificateSource.getOCSPResponses(), nextDate, nextDate, sb)){
						result = false;
						String text = Util.Replace(sb.toString(), "signing ", "");
						sb.setLength(0);
						sb.append(text);
						certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 10, sb, log);
						certificateSource.setStatus("INVALID");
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
					context.apiControl.certificateChecker.buildAndValidatePathForward(cert, nextDate, -1, false, trustAnchors);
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

					certificateSource.appendInvalidVerification("checkRevocationState_AtVerify", 11, sb, log);
					certificateSource.setStatus("INVALID");
					result = false;
				}
			}
			
		}

		
		return result;
	}


	private void storeTimeStampResult(TimeStampType timeStamp, boolean ok, StringBuffer info) throws ApiXMLException{
		SortedMap map = null;
		if(ok) map = this.certificateSource.getValidTimeStampsMap();
		else map = this.certificateSource.getInvalidTimeStampsMap();
		
		String id = XMLUtils.GetIdOf(timeStamp.getElement());
		
		if(Util.Empty(id))
			id = "?"+ (map.size() + 1);
		
		timeStamp.setVerificationInfo(info.toString());

		map.put(id, timeStamp);
		
		if(ok) certificateSource.setUriMap(map);
		else certificateSource.setNamespaceMap(map);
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
				certificateSource.setCompleted(true);
				StringBuffer sb = new StringBuffer();
				sb.append("Empty CRLRefs element removed by request of ");
				sb.append(comment);
				certificateSource.logMessage("removeEmptyCRLRefs_AtVerify", 1, sb, log);
				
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
				certificateSource.setCompleted(true);
				StringBuffer sb = new StringBuffer();
				sb.append("Empty AA CRLRefs element removed by request of ");
				sb.append(comment);
				certificateSource.logMessage("removeEmptyCRLRefs_AtVerify", 2, sb, log);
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
				certificateSource.setCompleted(true);
				StringBuffer sb = new StringBuffer();
				sb.append("Empty OCSPRefs element removed by request of ");
				sb.append(comment);
				certificateSource.logMessage("removeEmptyOCSPRefs_AtVerify", 1, sb, log);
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
				certificateSource.setCompleted(true);
				StringBuffer sb = new StringBuffer();
				sb.append("Empty AA OCSPRefs element removed by request of ");
				sb.append(comment);
				certificateSource.logMessage("removeEmptyOCSPRefs_AtVerify", 2, sb, log);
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
		
		certificateSource.logMessage(originatedBy, eventID, buf, log);
		
		return certID;
	}


	private CRLRefType createCRLRef(Element parent, String argument, String originatedBy, int eventID) throws ApiXMLException{
		StringBuffer buf = new StringBuffer();
		CRLRefType crlRef = new CRLRefType(parent, argument, buf);
		
		certificateSource.logMessage(originatedBy, eventID, buf, log);
			
		return crlRef;
	}

	
	private OCSPRefType createOCSPRef(Element parent, String argument, String originatedBy, int eventID) throws ApiXMLException{
		StringBuffer buf = new StringBuffer();
		OCSPRefType ocspRef = new OCSPRefType(parent, argument, buf);
		
		certificateSource.logMessage(originatedBy, eventID, buf, log);
			
		return ocspRef;
	}


	private SigningCertificate createSigningCertificate(Element parent, String id, String originatedBy, int eventID) throws ApiXMLException{
		X509Certificate[] certs = new X509Certificate[0];
		
		if(context.trustServiceStatusList == null){
			if(this.cacheHit) {
				certs = new X509Certificate[1];
				certs[0] = this.certificateSource.getSignerCertificate();
			}
		} else {
			ArrayList reportCerts = certificateSource.getCertificates();
			certs = new X509Certificate [ reportCerts.size() ];
			for(int i=0; i<certs.length; i++){
				certs[i] = (X509Certificate) reportCerts.get(i);
			}
		}
		
		StringBuffer buf = new StringBuffer();
		
		SigningCertificate certList = new SigningCertificate(parent, id, certs, buf);

		certificateSource.logMessage(originatedBy, eventID, buf, log);
			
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

	
	private String getXAdESNamespace(){
		return getC14nAlgorithmUri();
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
			if(context.apiControl.trustAnchorRegistry.contains(cert))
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
			XMLVerifyContext verifyContext = getVerifyContext();
			method = verifyContext.getCanonicalizationMethodForTimeStamps();
		}
		if(Util.Empty(method))
			method = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
		
		this.c14nAlgorithmURI = method;
	}


	/**
	 * Returns an empty list unless mode is 1 and a certificate source is set. Plain certificates
	 * come first, then attribute authority certificates. Duplicates are dropped by equals within
	 * each group, but not across the two groups.
	 */
	private List collectCertificates() {

		List certificates = new ArrayList();

		if (mode == 1 && certificateSource != null) {

			List certificates1 = new ArrayList();
			List certificates2 = new ArrayList();

			if (certificateSource.getCertificates().size() == 0 || certificateSource.getCertificates().size() > 0) {

				try {
					getOwnerDocument();
					String baseURI = xasSignature.getBaseURI();

					/*
					 * get the set of certificates from the
					 * xades:CertificateValues container
					 */
					X509Certificate[] certificateValuesX509Certificates = null;

					Element certificateValuesElement = XMLUtils.SelectCertificateValuesFromSignature(xasSignature
							.getElement());
					if (certificateValuesElement != null) {
						try {
							certificateValuesX509Certificates = new CertificateValuesType(certificateValuesElement,
									baseURI).getCertificates();

							for (int i = 0, length = certificateValuesX509Certificates.length; i < length; i++) {
								X509Certificate x509Certificate = certificateValuesX509Certificates[i];
								if (!certificates1.contains(x509Certificate)) {
									certificates1.add(x509Certificate);
								}
							}
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}

					/*
					 * get the set of certificates from the
					 * xades:CompleteCertificateRefs container
					 */
					Element completeCertificateRefsElement = XMLUtils
							.SelectCompleteCertificateRefsFromSignature(xasSignature.getElement());
					if (completeCertificateRefsElement != null) {

						Element certRefs = XMLUtils.GetChildElementOf(
								completeCertificateRefsElement, getC14nAlgorithmUri(), "CertRefs", 0);

						int count = 0;
						if (certRefs != null) {
							count = XMLUtils.ChildCountOf(certRefs, getC14nAlgorithmUri(), "Cert");
						}
						for (int i = 0; i < count; i++) {
							try {
								// References are resolved against the certificates read from
								// CertificateValues, so that container must be read first. When it
								// is absent or fails to parse, null is passed and only the
								// reference itself is available.
								CertIDType cert = new CertIDType(XMLUtils.GetChildElementOf(certRefs,
										getC14nAlgorithmUri(), "Cert", i), baseURI, context.apiControl,
										certificateValuesX509Certificates, (StringBuffer) null);
								try {
									// A reference whose digest check or resolution throws is left
									// out of the result.
									cert.checkDigest();
									X509Certificate x509Certificate = cert.getCertificate();
									if (!certificates1.contains(x509Certificate)) {
										certificates1.add(x509Certificate);
									}
								} catch (Exception exception) {
									// ignored: reference is skipped
								}
							} catch (Exception exception) {
								// ignored: reference is skipped
							}
						}
					}

					/*
					 * get the set of attribute certificates from the
					 * xades:AttrAuthoritiesCertValues container
					 */
					X509Certificate[] attrAuthoritiesCertValuesX509Certificates = null;

					Element attrAuthoritiesCertValuesElement = XMLUtils
							.SelectAttrAuthoritiesCertValuesFromSignature(xasSignature.getElement());
					if (attrAuthoritiesCertValuesElement != null) {
						try {
							attrAuthoritiesCertValuesX509Certificates = new AttrAuthoritiesCertValuesType(
									attrAuthoritiesCertValuesElement, baseURI).getCertificates();
							for (int i = 0, length = attrAuthoritiesCertValuesX509Certificates.length; i < length; i++) {
								X509Certificate x509Certificate = attrAuthoritiesCertValuesX509Certificates[i];
								if (!certificates2.contains(x509Certificate)) {
									certificates2.add(x509Certificate);
								}
							}
						} catch (Exception exception) {
							// ignored
						}
					}

					/*
					 * get the set of attribute certificates from the
					 * xades:AttributeCertificateRefs container
					 */
					Element attributeCertificateRefsElement = XMLUtils
							.SelectAttributeCertificateRefsFromSignature(xasSignature.getElement());
					if (attributeCertificateRefsElement != null) {
						Element attrCertRefs = XMLUtils.GetChildElementOf(
								attributeCertificateRefsElement, getC14nAlgorithmUri(), "CertRefs", 0);
						int count = 0;
						if (attrCertRefs != null) {
							count = XMLUtils.ChildCountOf(attrCertRefs, getC14nAlgorithmUri(), "Cert");
						}
						for (int i = 0; i < count; i++) {
							try {
								// Attribute certificate references are resolved against the
								// AttrAuthoritiesCertValues certificates read above, or against
								// null when there are none.
								CertIDType attrCert = new CertIDType(XMLUtils.GetChildElementOf(attrCertRefs,
										getC14nAlgorithmUri(), "Cert", i), baseURI, context.apiControl,
										attrAuthoritiesCertValuesX509Certificates, (StringBuffer) null);
								try {
									attrCert.checkDigest();
									X509Certificate x509Certificate = attrCert.getCertificate();
									if (!certificates2.contains(x509Certificate)) {
										certificates2.add(x509Certificate);
									}
								} catch (Exception exception) {
									// ignored: reference is skipped
								}
							} catch (Exception exception) {
								// ignored: reference is skipped
							}
						}
					}
				}

				catch (Throwable exception) {
					// ignored: whatever was collected so far is used
				}
			}

			// When nothing was found, the empty list created at the start is returned.
			if (certificates1.size() > 0 || certificates2.size() > 0) {

				certificates = new ArrayList();
				certificates.addAll(certificates1);
				certificates.addAll(certificates2);
			}
		}

		return certificates;
	}


	/**
	 * The embedded certificates are collected again on every call. When none are found, null is
	 * passed instead of an empty list.
	 */
	private X509Certificate findIssuerCertificate(X509Certificate x509Certificate) {

		List additionalCertificates = null;

		// modify additional certificates according to mode
		if (mode == 1 && certificateSource != null) {
			List collectedCertificates = collectCertificates();
			if (collectedCertificates.size() > 0) {
				additionalCertificates = new ArrayList();
				additionalCertificates.addAll(collectedCertificates);
			}
		}

		return context.apiControl.certificateChecker.issuerOfCertificate(x509Certificate, additionalCertificates);
	}


	/**
	 * Returns the path certificates not already in initialCertificates, plus the looked-up issuer.
	 * collectedCertificates, when not null, receives all of them, including ones already in
	 * initialCertificates. A null certificate gives an empty list and collects nothing.
	 */
	private List buildCertificatePath(X509Certificate x509Certificate, Date date, List initialCertificates,
			List collectedCertificates) throws CertPathBuilderException {
		ArrayList newCertificates = new ArrayList();
		java.util.Vector currentTrustAnchors = null;

		// trust anchors come from the configuration; certificates embedded in the
		// xades structure of the signature are only used for issuer lookup
		currentTrustAnchors = trustAnchors;

		try {
			if (x509Certificate != null) {
				CertPath signingCertificatePath = context.apiControl.certificateChecker
						.buildCertPathWithVector(x509Certificate, date, -1, false, currentTrustAnchors);

				java.util.Vector signingCertificates = new java.util.Vector();

				signingCertificates.addAll(signingCertificatePath.getCertificates());

				int lastIndex = signingCertificates.size() - 1;

				// try to append the issuer of the last certificate on the path
				try {
					// The issuer of the last path certificate is looked up among the configured
					// and embedded certificates. If that lookup throws, the path stays as the
					// builder returned it.
					signingCertificates.add(findIssuerCertificate((X509Certificate) signingCertificates.get(lastIndex)));
				} catch (Exception exception) {
					// ignored
				}

				for (Object element : signingCertificates) {
					X509Certificate signingCertificate = (X509Certificate) element;
					if (!initialCertificates.contains(signingCertificate)) {
						newCertificates.add(signingCertificate);
					}
					if (collectedCertificates != null) {
						collectedCertificates.add(signingCertificate);
					}
				}
			}

			return newCertificates;
		}

		catch (Throwable throwable) {
			throw throwable;
		}
	}


	/**
	 * Returns one ProperCRLInfo per certificate on the signing certificate's path, with the
	 * signing certificate first. A null certificate gives an empty list.
	 */
	private List collectCRLInfo(X509Certificate x509Certificate, int caLevel, Date tProcTime, int secDelta,
			Date tContTime) throws CertPathBuilderException {
		List crlInfoList = new ArrayList();

		if (x509Certificate == null) {
			return crlInfoList;
		}

		/*
		 * List x509Certificates found on certificate path. First item is the
		 * signing certificate.
		 */
		List x509Certificates = new ArrayList();

		// re-validate signing certificate for collecting CRL info
		if (tContTime == null)
			tContTime = tProcTime;
		// The returned list is not used here. An empty initial list and a non-null collector make
		// x509Certificates receive every path certificate in path order.
		buildCertificatePath(x509Certificate, tContTime, new ArrayList(), x509Certificates);

		int size = x509Certificates.size();
		for (int i = 0; i < size; i++) {
			X509Certificate x509Certificate1 = (X509Certificate) x509Certificates.get(i);

			x509Certificate1.getIssuerX500Principal().getName();

			int caLev;
			Date tProvedRevTime;
			boolean cafield;
			// Only the signing certificate gets the shifted time. For example, with secDelta 15
			// and tProcTime 10:00, tProvedRevTime is 10:15 with cafield true and caLevel kept.
			// With secDelta 0 the time stays 10:00, cafield is false and caLev is 0, the same as
			// for every other certificate on the path.
			if (i == 0) {
				// the signing certificate: proved revocation time is shifted by secDelta minutes
				caLev = caLevel;
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(tProcTime);
				calendar.add(Calendar.MINUTE, secDelta);
				tProvedRevTime = calendar.getTime();
				cafield = true;
				if (secDelta == 0) {
					cafield = false;
					caLev = 0;
				}
			} else {
				caLev = 0;
				tProvedRevTime = tProcTime;
				cafield = false;
			}

			crlInfoList.add(new ProperCRLInfo(x509Certificate1, caLev, cafield, tProvedRevTime));
		}

		return crlInfoList;
	}

}
