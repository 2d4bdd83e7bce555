package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.api.nr.NRUtil;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The initial signature that the data owner placed on the data: copies of its SignedInfo,
 * SignatureValue and (for XAdES) SignedProperties.
 * <pre>
 *   &lt;InitialSignature&gt;ds:SignedInfo ds:SignatureValue xades:SignedProperties?&lt;/InitialSignature&gt;
 * </pre>
 */
public class InitialSignature implements NR_XMLStructure {

    protected Element SignedInfoElement;
    protected Element SignatureValueElement;
    protected Element SignedPropertiesElement;

    /** Takes the parts of the first signature of the multiple signature. */
    public InitialSignature(XMLMultipleSignature signature) throws ApiXMLException {
        if (signature == null) {
            throw new NullPointerException("null signature");
        }
        Element sig;
        try {
            sig = signature.getFirstSignatureElement();
        } catch (ApiXMLException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiXMLException("No signature in the initial signature document", e);
        }
        if (sig == null) {
            throw new ApiXMLException("No signature in the initial signature document");
        }
        this.SignedInfoElement = XMLUtils.SelectSignedInfoFromSignature(sig);
        this.SignatureValueElement = XMLUtils.SelectSignatureValueFromSignature(sig);
        this.SignedPropertiesElement = FindSignedProperties(sig);
        if (SignedInfoElement == null || SignatureValueElement == null) {
            throw new ApiXMLException("Incomplete initial signature");
        }
    }

    public InitialSignature(Element signedinfoelement, Element signaturevalueelement, Element signedpropertieselement) throws NullPointerException {
        if (signedinfoelement == null) {
            throw new NullPointerException("null signedinfoelement");
        }
        if (signaturevalueelement == null) {
            throw new NullPointerException("null signaturevalueelement");
        }
        this.SignedInfoElement = signedinfoelement;
        this.SignatureValueElement = signaturevalueelement;
        this.SignedPropertiesElement = signedpropertieselement;
    }

    public InitialSignature(Element element) throws ApiXMLException {
        NRUtil.CheckElement(element, TAG_InitialSignature);
        this.SignedInfoElement = XMLUtils.GetChildElementOf(element, NAMESPACE_SPEC_XMLDSIG, TAG_SignedInfo, 0);
        this.SignatureValueElement = XMLUtils.GetChildElementOf(element, NAMESPACE_SPEC_XMLDSIG, TAG_SignatureValue, 0);
        this.SignedPropertiesElement = FindSignedProperties(element);
        if (SignedInfoElement == null || SignatureValueElement == null) {
            throw new ApiXMLException("Incomplete InitialSignature");
        }
    }

    protected static Element FindSignedProperties(Element parent) {
        Element e = XMLUtils.FindElement(parent, NAMESPACE_SPEC_XADES_132, TAG_SignedProperties);
        if (e == null) {
            e = XMLUtils.FindElement(parent, NAMESPACE_SPEC_XADES, TAG_SignedProperties);
        }
        return e;
    }

    protected static void DeclarePrefixOf(Element holder, Element part) {
        if (part == null || part.getNamespaceURI() == null) {
            return;
        }
        String prefix = part.getPrefix();
        holder.setAttributeNS(NAMESPACE_SPEC_NS, prefix == null ? "xmlns" : "xmlns:" + prefix, part.getNamespaceURI());
    }

    public Element getSignedInfoElement() {
        return SignedInfoElement;
    }

    public Element getSignatureValueElement() {
        return SignatureValueElement;
    }

    public Element getSignedPropertiesElement() {
        return SignedPropertiesElement;
    }

    /** The InitialSignature element with copies of the parts in doc. */
    public Element createElement(Document doc) {
        Element e = NRUtil.CreateElement(doc, TAG_InitialSignature);
        // The parts are cut from their Signature, which declares their prefixes; they are declared
        // here again.
        DeclarePrefixOf(e, SignedInfoElement);
        DeclarePrefixOf(e, SignedPropertiesElement);
        e.appendChild(doc.createTextNode("\n"));
        NRUtil.Append(e, doc.importNode(SignedInfoElement, true));
        NRUtil.Append(e, doc.importNode(SignatureValueElement, true));
        if (SignedPropertiesElement != null) {
            NRUtil.Append(e, doc.importNode(SignedPropertiesElement, true));
        }
        return e;
    }
}
