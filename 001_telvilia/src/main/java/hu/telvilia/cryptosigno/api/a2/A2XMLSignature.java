package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.InvalidMimeTypeException;
import hu.telvilia.cryptosigno.api.InvalidXMLSignatureException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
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
        signingDate = context.apiControl.clock.now();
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
        signingDate = context.apiControl.clock.now();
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
        signingDate = context.apiControl.clock.now();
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

}
