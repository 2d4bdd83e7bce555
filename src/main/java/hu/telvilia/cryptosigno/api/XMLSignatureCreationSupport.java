package hu.telvilia.cryptosigno.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for XML signature (XMLDSIG / XAdES) creation, with the parameters and the pieces of
 * data a signature is made of.
 */
public abstract class XMLSignatureCreationSupport {

    /** off-line resources of remote references, shared by every signature of the JVM */
    private static Vector offLineResources = new Vector();

    /** properties forwarded to the reference resolvers */
    private static Properties properties = new Properties();

    /**
     * Protected, so instances come only from concrete subclasses that supply createSignature.
     */
    protected XMLSignatureCreationSupport() {}

    /**
     * Creates the signature described by the parameters, writes it to the output stream and
     * returns its document. The target file gives the base URI of the signature.
     */
    public abstract Document createSignature(Parameters params, File targetFile, OutputStream targetOutputStream,
            PrivateKey signerPrivateKey, X509Certificate[] certificateChain, X509CRL[] referencedCRLs,
            Provider specialProvider) throws InvalidKeyException, MalformedURLException, BadApiUsageException,
            ApiXMLException;

    /** the off-line resources (elements are OfflineResource), the live shared Vector */
    public static Vector GetOffLineResources() {
        return offLineResources;
    }

    /** removes all off-line resources */
    public static void ClearOffLineResources() {
        offLineResources.clear();
    }

    /** the properties forwarded to the resolvers, the live shared object */
    public static Properties GetProperties() {
        return properties;
    }

    /** Parameters of XML Signature Creation */
    public static class Parameters {

        /** constructor, setting defaults: enveloped, C14N, RSA-SHA1, SHA-1, KeyInfo detail level 3 */
        public Parameters() {
            type = 1;
            canonicalizationMethod = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
            signatureMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
            digestMethod = "http://www.w3.org/2000/09/xmldsig#sha1";
            detailLevelKeyInfo = 3;
            qualified = false;
            enabledCheckOnlyNonRepudiationBit = true;
        }

        /**
         * constructor from other parameters: the algorithm and format settings are always copied,
         * the data (infos, texts, elements, place, roles, search directories) only if
         * cloneAlsoData is true.
         */
        public Parameters(Parameters src, boolean cloneAlsoData) {
            this();
            type = src.type;
            canonicalizationMethod = src.canonicalizationMethod;
            signatureMethod = src.signatureMethod;
            digestMethod = src.digestMethod;
            detailLevelKeyInfo = src.detailLevelKeyInfo;
            qualified = src.qualified;
            enabledCheckOnlyNonRepudiationBit = src.enabledCheckOnlyNonRepudiationBit;
            idAndTarget = src.idAndTarget;
            if (src.standardAuxData != null) standardAuxData = new TreeMap(src.standardAuxData);

            if (cloneAlsoData) {
                detachedToBeSignedInfos.addAll(src.detachedToBeSignedInfos);
                insideToBeSignedInfos.addAll(src.insideToBeSignedInfos);
                searchDirectories.addAll(src.searchDirectories);
                signatureProductionPlace = src.signatureProductionPlace;
                signerClaimedRoles = src.signerClaimedRoles;
                toBeSignedText = src.toBeSignedText;
                comment = src.comment;
                rootElementForEnveloped = src.rootElementForEnveloped;
                childElementForEnveloping = src.childElementForEnveloping;
                childNodeListForEnveloping = src.childNodeListForEnveloping;
            }
        }

        /** 1: enveloped signature, any other value: enveloping signature */
        public int getType() { return type; }
        public void setType(int type) { this.type = type; }

        public String getCanonicalizationMethod() { return canonicalizationMethod; }
        public void setCanonicalizationMethod(String uri) { canonicalizationMethod = uri; }

        public String getSignatureMethod() { return signatureMethod; }
        public void setSignatureMethod(String uri) { signatureMethod = uri; }

        public String getDigestMethod() { return digestMethod; }
        public void setDigestMethod(String uri) { digestMethod = uri; }

        /** level of detailing of KeyInfo: 2 certificate, 3 with names, 5 with the chain, 6 with CRLs */
        public int getDetailLevelKeyInfo() { return detailLevelKeyInfo; }
        public void setDetailLevelKeyInfo(int level) { detailLevelKeyInfo = level; }

        /** true if the signer certificate must be qualified certificate */
        public boolean isQualified() { return qualified; }
        public void setQualified(boolean qualified) { this.qualified = qualified; }

        /** get flag value of the KeyUsage nonRepudiationBit check */
        public boolean isEnabledCheckOnlyNonRepudiationBitIsSet() { return enabledCheckOnlyNonRepudiationBit; }
        /** set value of the KeyUsage nonRepudiationBit check (default true) */
        public void enableCheckOnlyNonRepudiationBitIsSet(boolean enable) { enabledCheckOnlyNonRepudiationBit = enable; }

        /** the Id of the signature and the Target of its qualifying properties */
        public String getIdAndTarget() { return idAndTarget; }
        public void setIdAndTarget(String idAndTarget) { this.idAndTarget = idAndTarget; }

        public String getToBeSignedText() { return toBeSignedText; }
        public void setToBeSignedText(String text) { toBeSignedText = text; }

        public String getComment() { return comment; }
        public void setComment(String comment) { this.comment = comment; }

        /** the element that an enveloped signature is put in (a copy of it), or null for a new one */
        public Element getRootElementForEnveloped() { return rootElementForEnveloped; }
        public void setRootElementForEnveloped(Element element) { rootElementForEnveloped = element; }

        /** the element that an enveloping signature holds (a copy of it) */
        public Element getChildElementForEnveloping() { return childElementForEnveloping; }
        public void setChildElementForEnveloping(Element element) { childElementForEnveloping = element; }

        /** the nodes that an enveloping signature holds (copies of them); never null */
        public NodeList getChildNodeListForEnveloping() { return childNodeListForEnveloping; }
        public void setChildNodeListForEnveloping(NodeList nodes) {
            childNodeListForEnveloping = nodes == null ? EMPTY_NODE_LIST : nodes;
        }

        public Vector getDetachedToBeSignedInfos() { return detachedToBeSignedInfos; }
        public void addDetachedToBeSignedInfo(DetachedToBeSignedInfo info) {
            if (info == null) throw new NullPointerException("null detachedtobesignedinfo");
            detachedToBeSignedInfos.addElement(info);
        }

        public Vector getInsideToBeSignedInfos() { return insideToBeSignedInfos; }
        public void addInsideToBeSignedInfo(InsideToBeSignedInfo info) {
            if (info == null) throw new NullPointerException("null insidetobesignedinfo");
            insideToBeSignedInfos.addElement(info);
        }

        public SignatureProductionPlace getSignatureProductionPlace() { return signatureProductionPlace; }
        public void setSignatureProductionPlace(SignatureProductionPlace place) { signatureProductionPlace = place; }

        public SignerClaimedRoles getSignerClaimedRoles() { return signerClaimedRoles; }
        public void setSignerClaimedRoles(SignerClaimedRoles roles) { signerClaimedRoles = roles; }

        /** add 1 directory, if it is not null */
        public void addSearchDirectory(String directory) {
            if (directory != null) searchDirectories.addElement(directory);
        }

        /** returns the list of search directories, or empty vector if no directory is given */
        public Vector getSearchDirectories() { return searchDirectories; }

        /**
         * Additional settings by name ("NoDocumentComment", "NoQualifyingProperties",
         * "KeyInfoNotSigned": Boolean.TRUE turns them on).
         */
        public void setStandardAuxData(String id, Object obj) {
            if (standardAuxData == null) standardAuxData = new TreeMap();
            standardAuxData.put(id, obj);
        }

        public Object getStandardAuxData(String id) {
            return standardAuxData == null ? null : standardAuxData.get(id);
        }

        private int type;
        private String canonicalizationMethod;
        private String signatureMethod;
        private String digestMethod;
        private int detailLevelKeyInfo;
        private boolean qualified;
        private boolean enabledCheckOnlyNonRepudiationBit;
        private String idAndTarget;
        private String toBeSignedText;
        private String comment;
        private Element rootElementForEnveloped;
        private Element childElementForEnveloping;
        private NodeList childNodeListForEnveloping = EMPTY_NODE_LIST;
        private Vector detachedToBeSignedInfos = new Vector();
        private Vector insideToBeSignedInfos = new Vector();
        private SignatureProductionPlace signatureProductionPlace;
        private SignerClaimedRoles signerClaimedRoles;
        private Vector searchDirectories = new Vector();
        private TreeMap standardAuxData;
    }

    private static final NodeList EMPTY_NODE_LIST = new NodeList() {
        public Node item(int index) { return null; }
        public int getLength() { return 0; }
    };

    /** The transform algorithm URIs of a reference, in the order they are applied. */
    public static class Transforms extends hu.telvilia.cryptosigno.api.a2.xml.objects.Transforms {
    }

    /** Data outside the signature, addressed by a reference URI. */
    public static class DetachedToBeSignedInfo {

        private String referenceURI;
        private Transforms transforms;
        private String digestAlgURI;
        private String referenceID;
        private String referenceType;

        /** a reference to the file: its absolute URI, or if isFullPath is false its name relative to its folder */
        public DetachedToBeSignedInfo(File file, boolean isFullPath) throws URISyntaxException {
            if (file == null) throw new NullPointerException("null file");
            referenceURI = Util.ToURI(file, isFullPath);
        }

        public DetachedToBeSignedInfo(String referenceURI, Transforms transforms, String digestAlgURI,
                String referenceID, String referenceType) {
            if (referenceURI == null) throw new NullPointerException("null referenceuri");
            this.referenceURI = referenceURI;
            this.transforms = transforms;
            this.digestAlgURI = digestAlgURI;
            this.referenceID = referenceID;
            this.referenceType = referenceType;
        }

        public String getReferenceURI() { return referenceURI; }
        /** the transforms, or null if there are none */
        public Transforms getTransforms() { return transforms; }
        /** the digest algorithm URI, or null for SHA-1 */
        public String getDigestAlgURI() { return digestAlgURI; }
        /** the Id of the reference, or null for a generated one */
        public String getReferenceID() { return referenceID; }
        /** the Type of the reference, or null */
        public String getReferenceType() { return referenceType; }
    }

    /** Data put into the signature, base64 encoded in an Object. */
    public static class InsideToBeSignedInfo {

        private byte[] data;
        private String mimeType;
        private String digestAlgURI;
        private String referenceID;

        public InsideToBeSignedInfo(byte[] data, String mimeType) {
            if (data == null) throw new NullPointerException("null data");
            this.data = data;
            this.mimeType = mimeType;
        }

        /** the content of the file */
        public InsideToBeSignedInfo(File file, String mimeType) throws IOException {
            if (file == null) throw new NullPointerException("null file");
            InputStream is = new FileInputStream(file);
            try {
                this.data = Util.ToByteArray(is);
            } finally {
                is.close();
            }
            this.mimeType = mimeType;
        }

        public byte[] getData() { return data; }
        public String getMimeType() { return mimeType; }
        /** the digest algorithm URI, or null for SHA-1 */
        public String getDigestAlgURI() { return digestAlgURI; }
        public void setDigestAlgURI(String digestAlgURI) { this.digestAlgURI = digestAlgURI; }
        /** the Id of the reference, or null for a generated one */
        public String getReferenceID() { return referenceID; }
        public void setReferenceID(String referenceID) { this.referenceID = referenceID; }
    }

    /** A remote URI whose content is read from a local file instead. */
    public static class OfflineResource extends hu.telvilia.cryptosigno.api.a2.xml.objects.OfflineResource {
        public OfflineResource(String remoteURI, String localFileName, String mimeType) {
            super(remoteURI, localFileName, mimeType);
        }
    }

    /** The place where the signature was made (XAdES SignatureProductionPlace). */
    public static class SignatureProductionPlace extends hu.telvilia.cryptosigno.api.a2.xml.objects.SignatureProductionPlace {
        public SignatureProductionPlace(String city, String stateOrProvince, String postalCode, String countryName) {
            super(city, stateOrProvince, postalCode, countryName);
        }
    }

    /** The roles the signer claims (XAdES ClaimedRoles). */
    public static class SignerClaimedRoles extends hu.telvilia.cryptosigno.api.a2.xml.objects.SignerClaimedRoles {
        /** the roles, as Strings */
        public Enumeration elements() {
            return Roles.elements();
        }
    }
}
