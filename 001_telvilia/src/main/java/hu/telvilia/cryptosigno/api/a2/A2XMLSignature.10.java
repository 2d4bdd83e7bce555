package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ac.objects.AttributeCertificate_;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.IssuerSerial;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerCertifiedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Transforms;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SignaturePolicyIdentifierType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SignatureProductionPlaceType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SignerRoleType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SigningCertificate;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a general XAdES capable signature instance. It holds the
 * data of the signature and serves as an API for the signature operation.
 */
@SuppressWarnings("rawtypes")
class A2XMLSignature extends XMLSignature {

    /**
     * Logger.
     */
    protected static Log log =
            LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");

    private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    // A2 Global data:
    private A2XMLSignatureFactory context;

    private XASSignature xasSignature;

    private Signature signatureEngine;

    private Transforms transforms;

    private X509Certificate signerCertificate;

    private Date signingTime;

    private Vector elementReferences;

    private Element signatureElement = null;

    private CertificateValuesType certificateValues;

    private RevocationValuesType revocationValues;

    private VerificationReport certificateSource;

    private boolean cacheHit;

    private boolean complete;

    private Vector trustAnchors;

    private ArrayList acRoles;

    private ArrayList acHolderPkcs;

    private ArrayList acIssuerPkcs;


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

        XMLVerifyContext verifyContext = (XMLVerifyContext) getVerifyContext();
        getOwnerDocument();

        boolean isMandatory = false;
        // Properties are mandatory if either the requested or the explored format type is 0 or 3.
        if ((verifyContext.getFormatType() == 0)
                || (certificateSource.getExploredFormatType() == 0)
                || (verifyContext.getFormatType() == 3)
                || (certificateSource.getExploredFormatType() == 3))
            isMandatory = true;

        boolean hasError = false;
        StringBuffer error = new StringBuffer();
        String base = (String) xasSignature.getBaseURI();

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
            certificateSource.setIndex(1);

            // Check if there are any XAdES properties:
            noPropertiesCheck :
            {
                int count = XMLUtils.AllChildCountWithNamespace(
                        (Element) xasSignature.getElement(),
                        "http://uri.etsi.org/01903/v1.3.2#");
                if (count > 0) {
                    // signature has property info
                    certificateSource.setIndex(2);
                }
            }

            // Only the requested format type makes the signature INVALID. A failure against the
            // explored type stays a recorded error.
            if ((verifyContext.getFormatType() == 0) ||
                    (verifyContext.getFormatType() == 3)) {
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
            java.util.Date now = context.apiControl.timeChecker.getCurrentTime();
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

        certificateSource.setCount(2);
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
                    certificateSource.setCount(1);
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
                    (Element) xasSignature.getElement(),
                    "http://www.w3.org/2000/09/xmldsig#",
                    "Object");
            for (int i = 0; i < size; i++) {
                Element eObj = XMLUtils.GetChildElementOf(
                        (Element) xasSignature.getElement(),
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
                (Element) xasSignature.getElement(),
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
        XMLVerifyContext verifyContext = (XMLVerifyContext) getVerifyContext();

        boolean result = true, checked = false;

        if (!checked && (verifyContext.getFormatType() == 0)) {
            result = checkSignatureFormat2();
            checked = true;
        }

        if (!checked && (verifyContext.getFormatType() == 3)) {
            result = checkFormatThreeProfile();
            checked = true;
        }

        // check explored format type 0:
        if (!checked && (certificateSource.getExploredFormatType() == 0)) {
            result = checkSignatureFormat2();
            checked = true;
        }

        // check explored format type 3:
        if (!checked &&
                (certificateSource.getExploredFormatType() == 3)) {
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

        XMLVerifyContext verifyContext = (XMLVerifyContext) getVerifyContext();
        getOwnerDocument();

        // stays true while no format error has been found
        boolean valid = true;
        boolean checked = false;
        StringBuffer error = new StringBuffer();
        String base = (String) xasSignature.getBaseURI();

        if ((verifyContext.getFormatType() == 0) ||
                (certificateSource.getExploredFormatType() == 0)) {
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
                            (Element) xasSignature.getElement());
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
            certificateSource.setIndex(1);

            // Check if there are any XAdES properties:
            noPropertiesCheck :
            {
                int count = XMLUtils.AllChildCountWithNamespace(
                        (Element) xasSignature.getElement(),
                        "http://uri.etsi.org/01903/v1.3.2#");
                if (count > 0) {
                    // signature has xadesProp
                    certificateSource.setIndex(2);
                }
            }

            // Only a requested format type of 0 makes the signature INVALID. A failure against the
            // explored type stays a recorded format error.
            if (verifyContext.getFormatType() == 0) {
                certificateSource.setStatus("INVALID");
                result = false;
            }
        }

        return result;
    }

}
