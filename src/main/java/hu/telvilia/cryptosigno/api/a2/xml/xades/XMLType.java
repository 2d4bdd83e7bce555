package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.XMLStructure;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.ElementProxy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the classes that stand for a XAdES element. A subclass is built either from its data
 * objects (then createElement writes the element) or from a parsed element (then the parsing
 * constructor reads it, after checkXAdESNamespace).
 */
public abstract class XMLType implements XMLStructure {

    /** The element last created or parsed; null before. */
    protected Element TheElement;

    /** 1 after parsing, 0 after createElement, -1 before either. */
    protected int TheState = -1;

    /** 122 for XAdES v1.2.2, 132 for XAdES v1.3.2. */
    protected int XAdESVersion = 122;

    /** Local name of the element. */
    public abstract String getBaseLocalName();

    /** Creates the element in doc from the data objects held. */
    public abstract Element createElement(Document doc) throws ApiXMLException;

    public Element getElement() {
        return TheElement;
    }

    public void setXAdESVersion(int version) {
        if (version != 122 && version != 132) {
            throw new IllegalArgumentException("Unknown XAdES version: " + version);
        }
        XAdESVersion = version;
    }

    public int getXAdESVersion() {
        return XAdESVersion;
    }

    /** The namespace URI that belongs to the XAdES version. */
    public String getXAdESNamespace() {
        if (XAdESVersion == 132) {
            return NAMESPACE_SPEC_XADES_132;
        }
        return NAMESPACE_SPEC_XADES;
    }

    /** The namespace of this object's element: the XAdES one unless a subclass places it elsewhere. */
    public String getNamespace() {
        return getXAdESNamespace();
    }

    /** Creates an empty element named getBaseLocalName() in the namespace of this object. */
    public Element createElementInCorrectNamespace(Document doc) {
        return CreateElementInNamespace(doc, getNamespace(), getBaseLocalName());
    }

    /**
     * Checks that element is in one of the XAdES namespaces, takes its version and returns the
     * namespace URI.
     */
    public String checkXAdESNamespace(Element element) throws ApiXMLException {
        if (element == null) {
            throw new NullPointerException("null element");
        }
        String ns = element.getNamespaceURI();
        if (NAMESPACE_SPEC_XADES_132.equals(ns)) {
            XAdESVersion = 132;
        } else if (NAMESPACE_SPEC_XADES.equals(ns)) {
            XAdESVersion = 122;
        } else {
            throw new ApiXMLException("Not a XAdES element: {" + ns + "}" + element.getLocalName());
        }
        return ns;
    }

    /**
     * Creates an element in namespace ns with the default prefix registered for ns (see
     * XMLUtils.SetDefaultPrefixForNamespace), declaring the namespace on it.
     */
    public static Element CreateElementInNamespace(Document doc, String ns, String localName) {
        return ElementProxy.createElementForFamily(doc, ns, localName);
    }

    /** Creates an element in namespace ns with the given prefix, declaring the namespace on it. */
    public static Element CreateElementInNamespace(Document doc, String ns, String localName, String prefix) {
        if (prefix == null || prefix.length() == 0) {
            Element e = doc.createElementNS(ns, localName);
            e.setAttributeNS(NAMESPACE_SPEC_NS, "xmlns", ns);
            return e;
        }
        Element e = doc.createElementNS(ns, prefix + ":" + localName);
        e.setAttributeNS(NAMESPACE_SPEC_NS, "xmlns:" + prefix, ns);
        return e;
    }

    /** The JCE name of a digest algorithm URI; SHA-1 for null. */
    protected static String DigestAlgToJCE(String digestAlgURI) throws GeneralSecurityException {
        if (digestAlgURI == null || DIGEST_ALG_SHA1.equals(digestAlgURI)) {
            return ALG_SET_SHA1;
        } else if (DIGEST_ALG_SHA256.equals(digestAlgURI)) {
            return ALG_SET_SHA256;
        } else if (DIGEST_ALG_SHA384.equals(digestAlgURI)) {
            return ALG_SET_SHA384;
        } else if (DIGEST_ALG_SHA512.equals(digestAlgURI)) {
            return ALG_SET_SHA512;
        } else if (DIGEST_ALG_RIPEMD160.equals(digestAlgURI)) {
            return "RIPEMD160";
        }
        throw new GeneralSecurityException("Unknown digest algorithm: " + digestAlgURI);
    }

    /** The digest of data with the algorithm named by its URI. */
    protected static byte[] DigestOf(byte[] data, String digestAlgURI) throws GeneralSecurityException {
        return MessageDigest.getInstance(DigestAlgToJCE(digestAlgURI)).digest(data);
    }

    /** An element in namespace ns holding text. */
    protected static Element CreateTextElement(Document doc, String ns, String localName, String text) {
        Element e = CreateElementInNamespace(doc, ns, localName);
        e.appendChild(doc.createTextNode(text));
        return e;
    }

    /**
     * A XAdES element named localName (DigestAlgAndValue, CertDigest, SigPolicyHash) holding
     * ds:DigestMethod and ds:DigestValue.
     */
    protected Element createDigestAlgAndValue(Document doc, String localName, String digestAlgURI, byte[] digest) {
        Element e = CreateElementInNamespace(doc, getXAdESNamespace(), localName);
        Element dm = CreateElementInNamespace(doc, NAMESPACE_SPEC_XMLDSIG, TAG_DigestMethod);
        dm.setAttributeNS(null, "Algorithm", digestAlgURI);
        e.appendChild(doc.createTextNode("\n"));
        e.appendChild(dm);
        e.appendChild(doc.createTextNode("\n"));
        e.appendChild(CreateTextElement(doc, NAMESPACE_SPEC_XMLDSIG, TAG_DigestValue, Base64.encode(digest)));
        e.appendChild(doc.createTextNode("\n"));
        return e;
    }

    /** The digest method URI of an element written by createDigestAlgAndValue. */
    protected static String ReadDigestAlgURI(Element digestAlgAndValue) {
        Element dm = hu.telvilia.cryptosigno.api.a2.xml.XMLUtils.GetChildElementOf(digestAlgAndValue, NAMESPACE_SPEC_XMLDSIG, TAG_DigestMethod, 0);
        return dm == null ? null : dm.getAttributeNS(null, "Algorithm");
    }

    /** The digest value of an element written by createDigestAlgAndValue, base64 without line breaks. */
    protected static String ReadDigestValue(Element digestAlgAndValue) {
        Element dv = hu.telvilia.cryptosigno.api.a2.xml.XMLUtils.GetChildElementOf(digestAlgAndValue, NAMESPACE_SPEC_XMLDSIG, TAG_DigestValue, 0);
        if (dv == null) {
            return null;
        }
        String text = hu.telvilia.cryptosigno.api.a2.xml.XMLUtils.GetTextFromIgnoreEmptyLines(dv);
        return text == null ? null : text.replaceAll("\\s", "");
    }

    /** The base64 form of digest without line breaks, for comparing with ReadDigestValue. */
    protected static String Base64NoBreaks(byte[] digest) {
        return Base64.encode(digest).replaceAll("\\s", "");
    }
}
