/*
 * Verifies an XML signature read from a file or stream and fills the given Parameters with what it
 * finds in it. The public verifySignature overloads open or accept the input and all reach
 * verifyStream. verifyStream parses the Signature element and checks its value with either the
 * caller's key or the key in KeyInfo. It then extracts the signed comment text, the serialized
 * document, certificates and X.509 names, XAdES signed signature properties, external reference
 * URIs and the contents of base64-encoded signed Objects. When a signature timestamp handler is
 * set, it also obtains a new SignatureTimeStamp, writes it into the in-memory document under the
 * XAdES unsigned properties and re-serializes the document text.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.XMLSignatureCreationSupport;
import hu.telvilia.cryptosigno.api.XMLSignatureVerificationSupport;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.xades.IncludeType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Stateless between calls apart from the control object; each verification writes its results into
 * the Parameters passed in, and the boolean returned is only the outcome of the signature value
 * check.
 */
public class A2XMLSignatureVerifier extends XMLSignatureVerificationSupport {

    /**
     * Source of the certificate checker used for the optional key-usage check in verifyStream.
     */
    private A2ApiControlImpl apiControl;

    /**
     * Package-private, so instances are created inside this package; the cast requires the control
     * to be an A2ApiControlImpl and throws ClassCastException otherwise.
     */
    A2XMLSignatureVerifier(A2ApiControl ctrl) {
        super();
        this.apiControl = (A2ApiControlImpl) ctrl;
    }

    static Log log = LogFactory
            .getLog("hu.telvilia.cryptosigno.api.a2.A1XMLSignatureVerificationSupport");

    /**
     * Verifies with the key found in the signature's own KeyInfo and hands the file's URL string
     * to the signature object as its base URL.
     */
    public final boolean verifySignature(Parameters parameters, File signaturefile)
            throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, ApiException {
        FileInputStream inputStream;
        File signatureFile;
        boolean finalResult;

        // Checked before the stream is opened, so a null file gives NullPointerException with this
        // message.
        if (signaturefile == null)
            throw new NullPointerException("null signaturefile");

        finalResult = false;
        signatureFile = signaturefile;
        // Opened before the try, so a missing file throws FileNotFoundException and there is
        // nothing yet to close.
        inputStream = new FileInputStream(signatureFile);

        try {
            finalResult = verifySignature(parameters, inputStream, signatureFile.toURI().toURL().toString());
        } finally {
            // Closed in finally so the file handle is released also when verification throws; here
            // the stream is owned by this method, whereas the stream overload leaves closing to
            // its caller.
            inputStream.close();
        }

        return finalResult;
    }

    /**
     * Works on an already open stream that the caller keeps and must close; xmlsigfileurl must be
     * non-null and serves as the base URL, and the public key always comes from KeyInfo.
     */
    public final boolean verifySignature(Parameters parameters, InputStream signaturestream, String xmlsigfileurl)
            throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, ApiException {
        boolean finalResult;

        finalResult = false;
        finalResult = verifyStream(parameters, signaturestream, xmlsigfileurl, null);

        return finalResult;
    }

    /**
     * Same as the file overload, but the signature value is checked against the given key instead
     * of the one in KeyInfo, so KeyInfo may then be absent.
     */
    public final boolean verifySignature(Parameters parameters, File signaturefile, PublicKey publickey)
            throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, ApiException {
        boolean finalResult;
        FileInputStream inputStream;
        File signatureFile;

        if (signaturefile == null)
            throw new NullPointerException("null signaturefile");

        // A null key is rejected here because passing null on would make verifyStream switch to
        // the KeyInfo key without notice.
        if (publickey == null)
            throw new InvalidKeyException("null publickey");

        finalResult = false;
        signatureFile = signaturefile;
        inputStream = new FileInputStream(signatureFile);

        try {
            finalResult = verifyStream(parameters, inputStream, signatureFile.toURI().toURL().toString(), publickey);
        } finally {
            inputStream.close();
        }

        return finalResult;
    }

    /**
     * Does all the work for the overloads and writes every result except the boolean into
     * parameters. Signer certificate, signing time, production place and claimed roles are only
     * set when found, so a reused Parameters object may still hold them from an earlier call.
     * Values set before a failing step stay set when it throws.
     */
    protected boolean verifyStream(Parameters parameters, InputStream signaturestream, String xmlsigfileurl,
            PublicKey publicKey)
            throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, ApiException {
        Element signatureElement;
        XASSignature xmlSignature;
        boolean finalResult;
        NodeList childNodes;

        Element qualifyingPropertiesElement;
        Element signedPropertiesElement;
        Element signedSignatureProperties;
        Element signingTimeElement;
        Element signatureProductionPlaceElement;
        Element cityElement;
        Element stateOrProvinceElement;
        Element postalCodeElement;
        Element countryNameElement;
        Element signerRoleElement;
        Element claimedRolesElement;
        XMLSignatureCreationSupport.SignerClaimedRoles signerClaimedRoles;

        // Formats the current time to millisecond precision; the same formatter later builds the
        // Id of the new SignatureTimeStamp element, so two calls within one millisecond yield the
        // same Id.
        SimpleDateFormat idFormatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS");
        Date datebuffer = new Date();
        String targetId = "" + idFormatter.format(datebuffer);

        String tmpstring;
        Document document;
        ByteArrayOutputStream byteos;
        Vector<String> referenceURIs;
        Vector<XMLSignatureCreationSupport.InsideToBeSignedInfo> insideInfos;
        String commentFromSignedText;
        PublicKey publickey;

        // These checks run before the try, so the nulls reach the caller as NullPointerException
        // and are not wrapped into ApiXMLException.
        if (parameters == null)
            throw new NullPointerException("null parameters");

        if (signaturestream == null)
            throw new NullPointerException("null InputStream");

        if (xmlsigfileurl == null)
            throw new NullPointerException("null xmlsigfileurl");

        finalResult = false;
        try {
            insideInfos = null;
            referenceURIs = null;

            // The owner document is kept because later steps search its root's children and insert
            // new timestamp elements into it.
            signatureElement = Util.ReadSignatureElementFrom(signaturestream);
            document = signatureElement.getOwnerDocument();

            xmlSignature = new XASSignature(signatureElement, xmlsigfileurl);

            // Manifest references are not followed, so the value check does not descend into
            // Manifest contents.
            xmlSignature.setFollowNestedManifests(false);

            parameters.setIdAndTarget(xmlSignature.getId()); // signature ID-je

            commentFromSignedText = null;

            // a SignedText szovege lesz a comment; eloszor az Object elemek gyerekei kozott keresem
            for (int widoi = 0; widoi < xmlSignature.getObjectLength() && commentFromSignedText == null; widoi++) {
                // Only the direct children of each Object are inspected, and all loops stop once a
                // comment value is found.
                childNodes = xmlSignature.getObjectItem(widoi).getElement().getChildNodes();
                int wocni = 0;
                Node currentnode;
                NodeList childNodes2;
                for (wocni = 0, childNodes2 = childNodes, currentnode = null; wocni < childNodes2
                        .getLength()
                        && commentFromSignedText == null; wocni++) {
                    currentnode = childNodes2.item(wocni);
                    // The node name is compared including its prefix, so only an unprefixed
                    // SignedText or one with exactly the cs prefix is recognised, whatever
                    // namespace it belongs to.
                    if (currentnode.getNodeName().equals("SignedText")
                            || currentnode.getNodeName().equals("cs:SignedText")) {
                        NodeList childnodes2A = currentnode.getChildNodes();
                        int woi2 = 0;
                        for (woi2 = 0; woi2 < childnodes2A.getLength() && commentFromSignedText == null; woi2++) {
                            // Element children return null from getNodeValue, so the loop passes
                            // over them and keeps the first non-null value, such as a text node.
                            // For example, a SignedText whose only child is the text Hello gives
                            // the comment Hello. A SignedText without such a child leaves the
                            // comment null, and the search goes on.
                            commentFromSignedText = childnodes2A.item(woi2).getNodeValue();
                        } // -- vegigjarom a SignedText gyerekeit
                    } // ha NEM SignedText elementet talaltam, nem erdekel
                }
            }

            // ha ott nem volt SignedText, a dokumentum gyokerelemenek gyerekei kozott keresem
            if (commentFromSignedText == null) {
                // Fallback search over the direct children of the document element only; deeper
                // SignedText elements are not found.
                childNodes = document.getDocumentElement().getChildNodes();
                Node currentnode;
                int wocni = 0;
                for (wocni = 0, currentnode = null; wocni < childNodes.getLength()
                        && commentFromSignedText == null; wocni++) {
                    currentnode = childNodes.item(wocni);
                    if (currentnode.getNodeName().equals("SignedText")
                            || currentnode.getNodeName().equals("cs:SignedText")) {
                        NodeList childnodes2A = currentnode.getChildNodes();
                        int woi2 = 0;
                        for (woi2 = 0; woi2 < childnodes2A.getLength() && commentFromSignedText == null; woi2++) {
                            commentFromSignedText = childnodes2A.item(woi2).getNodeValue();
                        } // -- vegigjarom a SignedText gyerekeit
                    } // if
                } // for (letezik-e SignedText)
            } // ha nem volt eddig SignedText

            // Stays null when neither search found any text.
            parameters.setComment(commentFromSignedText);

            // resolverek beallitasa
            A1XMLSignatureCreationSupport.configureResolvers(xmlSignature, parameters);

            // az egesz dokumentum szovege; xmltext property
            byteos = new ByteArrayOutputStream();

            Node rootElement;

            // felfele megkeresem a gyokeret
            for (rootElement = xmlSignature.getElement(); rootElement.getParentNode() != null;
                    rootElement = rootElement.getParentNode()) {
            }

            // The climb above stops where getParentNode returns null, which for a node inside a
            // parsed document is the Document itself, so the whole document is written out, not
            // just the Signature.
            Util.WriteTo(rootElement, byteos, true);

            // No charset is given to the String constructor, so the bytes are decoded with the
            // platform default charset.
            parameters.setXMLText(new String(byteos.toByteArray()));

            KeyInfo ki = xmlSignature.getKeyInfo();

            publickey = null;

            // Without a caller key, a missing KeyInfo or a KeyInfo without a usable key is
            // reported as InvalidKeyException instead of a false result.
            if (publicKey == null) {
                if (ki == null) {
                    throw new InvalidKeyException("XML signature doesn't contain KeyInfo element");
                }

                // a KeyInfo-ban levo publikus kulcs
                publickey = xmlSignature.getKeyInfo().getPublicKey();

                if (publickey == null)
                    throw new InvalidKeyException("XML signature doesn't contain public key");

                // The method's boolean is set only here or in the else branch; a false value does
                // not stop the extraction that follows.
                finalResult = xmlSignature.checkSignatureValue(publickey);
            } else {
                finalResult = xmlSignature.checkSignatureValue(publicKey);

                // Kept in publickey so the certificate loop below can match whichever key was
                // actually used.
                publickey = publicKey;
            }

            int cert_len;
            Vector<X509Certificate> certificates;
            X509Certificate cert;
            Vector<String> subjectNames;
            Vector<IssuerSerial> issuerSerials;
            {
                X509Data x509data;
                String subjname;
                XMLX509IssuerSerial xmlX509IssuerSerial;
                String issuerName;
                BigInteger serialNumber;
                // KeyInfo can be null here only when the caller supplied the key; then no
                // certificates or names are collected.
                cert_len = ki == null ? 0 : ki.lengthX509Data();
                certificates = new Vector<X509Certificate>();
                subjectNames = new Vector<String>();
                issuerSerials = new Vector<IssuerSerial>();
                for (int i = 0; i < cert_len; i++) {
                    x509data = null;
                    try {
                        // Any failure to read the i-th X509Data becomes ApiXMLException with a
                        // fixed message, and the original exception is not attached.
                        x509data = ki.itemX509Data(i);
                    } catch (Exception ex) {
                        throw new ApiXMLException("ds:X509Data is empty");
                    }
                    // CERTIFICATE
                    int cert_len2 = x509data.lengthCertificate();
                    for (int j = 0; j < cert_len2; j++) {
                        cert = XASSignature.toX509Certificate(x509data.itemCertificate(j));
                        certificates.addElement(cert);
                        // The signer certificate is the one whose public key equals the
                        // verification key. If several match, the last one wins; if none matches,
                        // nothing is set in this call.
                        if (cert.getPublicKey().equals(publickey)) {
                            parameters.setSignerCertificate(cert);
                        }
                    }
                    // SUBJECT NAME
                    cert_len2 = x509data.lengthSubjectName();
                    for (int sw = 0; sw < cert_len2; sw++) {
                        subjname = x509data.itemSubjectName(sw).getSubjectName();
                        subjectNames.addElement(subjname);
                    }
                    // ISSUER SERIAL
                    cert_len2 = x509data.lengthIssuerSerial();
                    for (int sw = 0; sw < cert_len2; sw++) {
                        xmlX509IssuerSerial = x509data.itemIssuerSerial(sw);
                        issuerName = xmlX509IssuerSerial.getIssuerName();
                        serialNumber = xmlX509IssuerSerial.getSerialNumber();
                        issuerSerials.addElement(new XMLSignatureVerificationSupport.IssuerSerial(issuerName,
                                serialNumber));
                    }
                } // for cert

                // Each list is reset to null and set only when non-empty, so callers get null
                // rather than an empty vector when KeyInfo has none of that kind.
                parameters.setCertificates(null);
                if (certificates.size() > 0) {
                    parameters.setCertificates(certificates);
                }
                parameters.setSubjectNames(null);
                if (subjectNames.size() > 0) {
                    parameters.setSubjectNames(subjectNames);
                }
                parameters.setIssuerSerials(null);
                if (issuerSerials.size() > 0) {
                    parameters.setIssuerSerials(issuerSerials);
                }
            }

            parameters.setQualified(false);
            if (parameters.getSignerCertificate() != null) {
                // False without a signer certificate; otherwise the QC compliance check of that
                // certificate decides.
                parameters.setQualified(Util.ContainsQcCompliance(parameters.getSignerCertificate()));
            }

            // Ha be van allitva, hogy ellenorizze..
            if (parameters.isEnabledCheckOnlyNonRepudiationBitIsSet() && parameters.getSignerCertificate() != null) {
                try {
                    // Runs only when enabled and a signer certificate was found; a failing check
                    // aborts the whole call even if the signature value was valid.
                    apiControl.certificateChecker.checkOnlyNonRepudiationBitIsSet(parameters.getSignerCertificate(),
                            2);
                } catch (Exception ex) {
                    // Whatever the checker throws becomes InvalidKeyException carrying only its
                    // message, so callers see one exception type for key problems.
                    throw new InvalidKeyException(ex.getMessage());
                }
            }

            // XAdES SignedSignatureProperties: az elso QualifyingProperties-t tartalmazo Object alapjan
            qualifyingPropertiesElement = null;
            signedPropertiesElement = null;
            signedSignatureProperties = null;

            // Only the first Object with a QualifyingProperties child is used. If it lacks
            // SignedProperties or SignedSignatureProperties, the loop breaks without trying later
            // Objects; otherwise it breaks after reading them.
            for (int woijo = 0; woijo < xmlSignature.getObjectLength(); woijo++) {
                qualifyingPropertiesElement = Util.GetChildElementOf(xmlSignature.getObjectItem(woijo).getElement(),
                        "http://uri.etsi.org/01903/v1.2.2#", "QualifyingProperties", 0);
                if (qualifyingPropertiesElement == null) {
                    continue;
                }

                signedPropertiesElement = Util.GetChildElementOf(qualifyingPropertiesElement,
                        "http://uri.etsi.org/01903/v1.2.2#", "SignedProperties", 0);
                if (signedPropertiesElement != null) {
                    signedPropertiesElement = Util.GetChildElementOf(signedPropertiesElement,
                            "http://uri.etsi.org/01903/v1.2.2#", "SignedSignatureProperties", 0);
                }

                // At this point signedPropertiesElement holds SignedSignatureProperties, or null
                // if either level was missing.
                if (signedPropertiesElement != null)
                    signedSignatureProperties = signedPropertiesElement;

                if (signedSignatureProperties == null) {
                    break;
                }

                signingTimeElement = Util.GetChildElementOf(signedSignatureProperties,
                        "http://uri.etsi.org/01903/v1.2.2#", "SigningTime", 0);
                if (signingTimeElement != null) {
                    // The first child must be a Text node. Any other first child fails the cast,
                    // and an empty element fails on the null child; either way the outer catch
                    // turns it into ApiXMLException. The same holds for the place fields below.
                    parameters.setSigningTime(Util
                            .ParseZuluDate(((Text) signingTimeElement.getFirstChild()).getData()));
                }

                signatureProductionPlaceElement = Util.GetChildElementOf(signedSignatureProperties,
                        "http://uri.etsi.org/01903/v1.2.2#", "SignatureProductionPlace", 0);
                if (signatureProductionPlaceElement != null) {
                    String city = null;
                    String stateOrProvince = null;
                    String postalCode = null;
                    String countryName = null;
                    cityElement = Util.GetChildElementOf(signatureProductionPlaceElement,
                            "http://uri.etsi.org/01903/v1.2.2#", "City", 0);
                    if (cityElement != null) {
                        city = ((Text) cityElement.getFirstChild()).getData();
                    }
                    stateOrProvinceElement = Util.GetChildElementOf(signatureProductionPlaceElement,
                            "http://uri.etsi.org/01903/v1.2.2#", "StateOrProvince", 0);
                    if (stateOrProvinceElement != null) {
                        stateOrProvince = ((Text) stateOrProvinceElement.getFirstChild()).getData();
                    }
                    postalCodeElement = Util.GetChildElementOf(signatureProductionPlaceElement,
                            "http://uri.etsi.org/01903/v1.2.2#", "PostalCode", 0);
                    if (postalCodeElement != null) {
                        postalCode = ((Text) postalCodeElement.getFirstChild()).getData();
                    }
                    countryNameElement = Util.GetChildElementOf(signatureProductionPlaceElement,
                            "http://uri.etsi.org/01903/v1.2.2#", "CountryName", 0);
                    if (countryNameElement != null) {
                        countryName = ((Text) countryNameElement.getFirstChild()).getData();
                    }
                    // A missing field is passed as null, and the place is set whenever
                    // SignatureProductionPlace exists, even with none of its four children.
                    parameters.setSignatureProductionPlace(new XMLSignatureCreationSupport.SignatureProductionPlace(
                            city, stateOrProvince, postalCode, countryName));
                }

                signerRoleElement = Util.GetChildElementOf(signedSignatureProperties,
                        "http://uri.etsi.org/01903/v1.2.2#", "SignerRole", 0);

                if (signerRoleElement != null)
                    claimedRolesElement = Util.GetChildElementOf(signerRoleElement,
                            "http://uri.etsi.org/01903/v1.2.2#", "ClaimedRoles", 0);
                else
                    claimedRolesElement = null;

                if (claimedRolesElement != null) {
                    signerClaimedRoles = new XMLSignatureCreationSupport.SignerClaimedRoles();
                    final String claimedRoleNodeName = "ClaimedRole";
                    NodeList childNodes2 = claimedRolesElement.getChildNodes();
                    int woi = 0;
                    Node childNode;
                    for (woi = 0, childNode = null; woi < childNodes2.getLength(); woi++) {
                        childNode = childNodes2.item(woi);
                        // Matched by unprefixed node name only, so a prefixed ClaimedRole is not
                        // collected; whitespace and other non-element children fail the same test
                        // and are skipped.
                        if (childNode.getNodeName().equals(claimedRoleNodeName)) {
                            signerClaimedRoles.addRole(((Text) childNode.getFirstChild()).getData());
                        }
                    }
                    parameters.setSignerClaimedRoles(signerClaimedRoles);
                }
                // Ends the search after the first QualifyingProperties Object has been read.
                break;
            }

            // file:, http:, https: hivatkozasok
            referenceURIs = null;
            referenceURIs = new Vector<String>();
            SignedInfo wosio;

            int wolen;
            String myref;
            {
                wosio = xmlSignature.getSignedInfo();
                wolen = wosio.getLength();
                for (int woi = 0; woi < wolen; woi++) {
                    myref = wosio.item(woi).getURI();
                    // The scheme test is case-insensitive: a URI starting with Http: or FILE: is
                    // recorded in its original case, while same-document references such as #obj1
                    // and empty URIs are not.
                    tmpstring = myref.toUpperCase();
                    if (tmpstring.startsWith("FILE:") || tmpstring.startsWith("HTTP:")
                            || tmpstring.startsWith("HTTPS:"))
                        referenceURIs.addElement(new String(myref));
                }
                // Set even when nothing matched, so callers get an empty vector here, not null.
                parameters.setReferenceURIs(referenceURIs);
            }

            // base64 kodolasu Object-ekre mutato referenciak tartalma
            insideInfos = null;
            insideInfos = new Vector<XMLSignatureCreationSupport.InsideToBeSignedInfo>();
            XMLSignatureCreationSupport.InsideToBeSignedInfo hoisi;

            ObjectContainer curr_obj;
            String currentURI;
            int sc;
            {
                wosio = xmlSignature.getSignedInfo();
                wolen = wosio.getLength();
                {
                    for (int i = 0; i < wolen; i++) {
                        curr_obj = null;
                        Reference refobj = wosio.item(i);
                        String dalgname = refobj.getMessageDigestAlgorithm().getAlgorithmURI();

                        currentURI = refobj.getURI();
                        sc = xmlSignature.getObjectLength();

                        // Only references typed as pointing to an Object are matched. The URI must
                        // equal # followed by the Object's Id; otherwise curr_obj ends as null and
                        // the reference is skipped.
                        if (refobj.typeIsReferenceToObject())
                            for (int j = 0; j < sc; j++) {
                                curr_obj = xmlSignature.getObjectItem(j);
                                if (currentURI.equals("#" + curr_obj.getId())) {
                                    break;
                                }
                                curr_obj = null;
                            }

                        // Only Objects declaring the XML-DSig base64 encoding are collected. For
                        // each, the reference content after its transforms, the Object's MIME type
                        // and the reference's digest algorithm URI form one entry.
                        if (curr_obj != null
                                && curr_obj.getEncoding().equals("http://www.w3.org/2000/09/xmldsig#base64")) {
                            byte[] data = refobj.getContentsAfterTransformation().getBytes();
                            hoisi = new XMLSignatureCreationSupport.InsideToBeSignedInfo(data, curr_obj.getMimeType());
                            hoisi.setDigestAlgURI(dalgname);

                            insideInfos.addElement(hoisi);
                        }
                    }
                }
                // Set even when empty, unlike the certificate lists above.
                parameters.setInsideToBeSignedInfos(insideInfos);
            }

            // TIMESTAMP
            if (parameters.getSignatureTimeStampHandler() != null) {
                byte[] newTimeStamp = null;

                String signatureElementId_wo_hash;
                Element child = Util.GetChildElementOf(xmlSignature.getElement(),
                        "http://www.w3.org/2000/09/xmldsig#", "SignatureValue", 0);
                // A Signature without SignatureValue leaves child null and ends in ApiXMLException
                // via the outer catch. A missing Id attribute yields an empty string, so the
                // Include URI built below is then just #.
                signatureElementId_wo_hash = child.getAttributeNS(null, "Id");

                byte[] hashbuffer = null;
                Element existingEncapsulatedTimeStampElement = null;

                // a QualifyingProperties-t tartalmazo Object; kesobb ebbe irom az idobelyeget
                qualifyingPropertiesElement = XMLUtils.SelectObjectWithQualifyingProperties(xmlSignature
                        .getElement());
                // The helper's result is treated as the Object that holds QualifyingProperties, so
                // QualifyingProperties itself is looked up one level below it.
                if (qualifyingPropertiesElement != null) {
                    Element alsoQualifyingPropertiesElement = Util.GetChildElementOf(qualifyingPropertiesElement,
                            "http://uri.etsi.org/01903/v1.2.2#", "QualifyingProperties", 0);
                    if (alsoQualifyingPropertiesElement != null) {
                        Element unsignedElement = Util.GetChildElementOf(alsoQualifyingPropertiesElement,
                                "http://uri.etsi.org/01903/v1.2.2#", "UnsignedProperties", 0);
                        if (unsignedElement != null) {
                            unsignedElement = Util.GetChildElementOf(unsignedElement,
                                    "http://uri.etsi.org/01903/v1.2.2#", "UnsignedSignatureProperties", 0);
                        }
                        if (unsignedElement != null) {
                            existingEncapsulatedTimeStampElement = Util.GetChildElementOf(unsignedElement,
                                    "http://uri.etsi.org/01903/v1.2.2#", "SignatureTimeStamp", 0);
                        }
                    }
                }

                // a meglevo idobelyeg csak akkor kerul at, ha az Include a SignatureValue-ra mutat
                if (existingEncapsulatedTimeStampElement != null) {
                    Element included = Util.GetChildElementOf(existingEncapsulatedTimeStampElement,
                            "http://uri.etsi.org/01903/v1.2.2#", "Include", 0);
                    Element encapsulatedTimeStampElement = Util.GetChildElementOf(
                            existingEncapsulatedTimeStampElement, "http://uri.etsi.org/01903/v1.2.2#",
                            "EncapsulatedTimeStamp", 0);
                    String includeuri = "";
                    boolean doinclude = true;
                    // Without both Include and EncapsulatedTimeStamp, includeuri stays empty and
                    // the URI comparison below clears doinclude, since an empty string never
                    // equals # plus an Id.
                    if (included != null && encapsulatedTimeStampElement != null) {
                        includeuri = included.getAttributeNS(null, "URI");
                        String includedreferencedata = included.getAttributeNS(null, "referencedData");
                        if (Util.Empty(includeuri)) {
                            doinclude = false;
                        }
                        // A referencedData value of true in any case, or 1, excludes the timestamp
                        // even when its URI would match.
                        if (!Util.Empty(includedreferencedata)
                                && (includedreferencedata.equalsIgnoreCase("true")
                                        || includedreferencedata.equals("1"))) {
                            doinclude = false;
                        }
                    }
                    if (doinclude == true) {
                        // For example, SignatureValue Id sv1 with Include URI #sv1 and no
                        // referencedData keeps doinclude true. Include URI #other, or
                        // referencedData set to 1, makes it false, and hashbuffer stays null.
                        if (!includeuri.equals("#" + signatureElementId_wo_hash)) {
                            doinclude = false;
                        }
                    }
                    if (doinclude == true) {
                        // Decodes the element's base64 content; the handler receives these bytes
                        // as its second argument, or null when no matching timestamp exists.
                        hashbuffer = Base64.decode(encapsulatedTimeStampElement);
                    }
                }

                // A fresh SignatureTimeStamp with an Include pointing at this SignatureValue and
                // empty timestamp bytes, used to compute the data that must be timestamped.
                IncludeType includeref = new IncludeType("#" + signatureElementId_wo_hash);
                TimeStampType signaturetimestamp = new TimeStampType(includeref, new byte[0]);

                signaturetimestamp.setBaseLocalName("SignatureTimeStamp");
                Element newelement = signaturetimestamp.createElement(document);
                // The Id comes from the millisecond formatter, pattern yyyy.MM.dd.HH.mm.ss.SSS.
                XMLUtils.SetIdOf(
                        newelement,
                        "" + idFormatter.format(new Date()));

                // Re-reads the element with the signature's base URI so the Include reference can
                // be resolved when the bytes to be timestamped are computed.
                TimeStampType created_properties_element = new TimeStampType(newelement,
                        xmlSignature.getBaseURI());

                byte[] toBeTimeStamped = created_properties_element.getToBeTimeStamped((List) null);

                // Without a QualifyingProperties Object the handler is never called, newTimeStamp
                // stays null and the document is left unchanged.
                if (qualifyingPropertiesElement != null)
                    newTimeStamp = parameters.getSignatureTimeStampHandler().handle(toBeTimeStamped, hashbuffer);

                // az uj idobelyeg beirasa a dokumentumba
                if (newTimeStamp != null && newTimeStamp.length > 0) {
                    // Each missing level among UnsignedProperties, UnsignedSignatureProperties,
                    // SignatureTimeStamp, Include and EncapsulatedTimeStamp is created and
                    // appended as its parent's last child. Existing ones are reused, so a repeated
                    // call overwrites the one timestamp instead of adding another.
                    Element qualifyingProperties = Util.GetChildElementOf(qualifyingPropertiesElement,
                            "http://uri.etsi.org/01903/v1.2.2#", "QualifyingProperties", 0);

                    Element unsignedProperties = Util.GetChildElementOf(qualifyingProperties,
                            "http://uri.etsi.org/01903/v1.2.2#", "UnsignedProperties", 0);
                    if (unsignedProperties == null) {
                        // New elements take the prefix of QualifyingProperties, matching the
                        // existing XAdES markup.
                        unsignedProperties = createXadesElement(document, qualifyingProperties, "UnsignedProperties");
                        qualifyingProperties.appendChild(unsignedProperties);
                    }

                    Element unsignedSignatureProperties = Util.GetChildElementOf(unsignedProperties,
                            "http://uri.etsi.org/01903/v1.2.2#", "UnsignedSignatureProperties", 0);
                    if (unsignedSignatureProperties == null) {
                        unsignedSignatureProperties = createXadesElement(document, qualifyingProperties,
                                "UnsignedSignatureProperties");
                        unsignedProperties.appendChild(unsignedSignatureProperties);
                    }

                    Element encapsulatedTimeStampElement = Util.GetChildElementOf(unsignedSignatureProperties,
                            "http://uri.etsi.org/01903/v1.2.2#", "SignatureTimeStamp", 0);
                    if (encapsulatedTimeStampElement == null) {
                        encapsulatedTimeStampElement = createXadesElement(document, qualifyingProperties,
                                "SignatureTimeStamp");
                        unsignedSignatureProperties.appendChild(encapsulatedTimeStampElement);
                    }

                    if (Util.GetChildElementOf(encapsulatedTimeStampElement, "http://uri.etsi.org/01903/v1.2.2#",
                            "Include", 0) == null) {
                        Element includesubelement = createXadesElement(document, qualifyingProperties, "Include");
                        encapsulatedTimeStampElement.appendChild(includesubelement);
                        // An existing Include is kept as it is; only a newly created one gets this
                        // URI.
                        includesubelement.setAttributeNS(null, "URI", "#" + signatureElementId_wo_hash);
                    }

                    Element sternencapsulatedTimeStampElement = Util.GetChildElementOf(encapsulatedTimeStampElement,
                            "http://uri.etsi.org/01903/v1.2.2#", "EncapsulatedTimeStamp", 0);
                    if (sternencapsulatedTimeStampElement == null) {
                        sternencapsulatedTimeStampElement = createXadesElement(document, qualifyingProperties,
                                "EncapsulatedTimeStamp");
                        encapsulatedTimeStampElement.appendChild(sternencapsulatedTimeStampElement);
                    }

                    // Removing all children makes the new base64 text the only content, replacing
                    // any earlier timestamp.
                    while (sternencapsulatedTimeStampElement.hasChildNodes()) {
                        sternencapsulatedTimeStampElement.removeChild(sternencapsulatedTimeStampElement
                                .getFirstChild());
                    }

                    tmpstring = Base64.encode(newTimeStamp);
                    // An encoding longer than 76 characters gets a newline before and after it, so
                    // a 100-character encoding is stored as 102 characters; shorter ones are
                    // stored unchanged.
                    if (tmpstring.length() > 76) {
                        tmpstring = "\n" + tmpstring + "\n";
                    }

                    sternencapsulatedTimeStampElement.appendChild(document.createTextNode(tmpstring));

                    // The same fixed Id is written on every call.
                    sternencapsulatedTimeStampElement.setAttributeNS(null, "Id", "SignatureTimeStamp_1");

                    byteos = new ByteArrayOutputStream();

                    {
                        Node rootElement2;
                        // felfele megkeresem a gyokeret
                        for (rootElement2 = xmlSignature.getElement(); rootElement2.getParentNode() != null;
                                rootElement2 = rootElement2
                                        .getParentNode()) {
                        }

                        // Re-serializes the whole document so XMLText includes the new timestamp;
                        // the input file or stream itself is never written to.
                        Util.WriteTo(rootElement2, byteos, true);

                        parameters.setXMLText(new String(byteos.toByteArray()));
                    }
                } // if newTimeStamp
            } // if SignatureTimeStampHandler
        } // try and catches

        // catches
        catch (ApiXMLException ex) {
            // The declared checked types are rethrown unchanged; only other exceptions, such as
            // runtime failures from missing or malformed elements, are wrapped below.
            throw ex;
        } catch (ApiException ex) {
            throw ex;
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (MalformedURLException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            // The original exception is kept as the cause, so its stack trace survives the
            // wrapping.
            throw new ApiXMLException(ex.getMessage(), ex);
        }

        // Reached only without an exception; the value is the signature-value check result alone.
        return finalResult;
    }

    /**
     * Creates an element in the XAdES 1.2.2 namespace, named with the parent's prefix. For
     * example, a parent xades:QualifyingProperties and localName Include give xades:Include. A
     * null prefix gives an unprefixed name.
     */
    private static Element createXadesElement(Document document, Element parent, String localName) {
        String prefix = parent.getPrefix();
        return document.createElementNS("http://uri.etsi.org/01903/v1.2.2#",
                prefix == null ? localName : prefix + ":" + localName);
    }

}
