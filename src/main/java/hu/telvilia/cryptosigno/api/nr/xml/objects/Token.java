package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.nr.NRUtil;
import hu.telvilia.cryptosigno.api.nr.xml.IdGenerator;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A non-repudiation token.
 * <pre>
 *   &lt;NRToken Id="..." TokenType="..." Number="..." Status="..."&gt;
 *     &lt;SignedTokenProperties/&gt; &lt;UnsignedTokenProperties/&gt;? ds:Signature?
 *   &lt;/NRToken&gt;
 * </pre>
 * The signature is an enveloped one over the NRToken element.
 */
public class Token implements NR_XMLStructure {

    protected SignedTokenProperties SignedTokenProperties;
    protected Element SignatureElement;
    protected Element UnsignedTokenPropertiesElement;
    protected int Number;
    protected String TokenType;
    protected String Status;

    /**
     * @param signatureelement the ds:Signature of the token, null before signing
     * @param unsignedtokenpropertieselement an UnsignedTokenProperties element, or null
     * @param number the position of the token in its list, from 1
     */
    public Token(SignedTokenProperties signedtokenproperties, Element signatureelement, Element unsignedtokenpropertieselement,
                 int number, String tokentype, String status) throws NullPointerException, IllegalArgumentException {
        if (signedtokenproperties == null) {
            throw new NullPointerException("null signedtokenproperties");
        }
        if (tokentype == null) {
            throw new NullPointerException("null tokentype");
        }
        if (status == null) {
            throw new NullPointerException("null status");
        }
        if (number < 1) {
            throw new IllegalArgumentException("Bad token number: " + number);
        }
        this.SignedTokenProperties = signedtokenproperties;
        this.SignatureElement = signatureelement;
        this.UnsignedTokenPropertiesElement = unsignedtokenpropertieselement;
        this.Number = number;
        this.TokenType = tokentype;
        this.Status = status;
    }

    public Token(Element element, String baseuri) throws ApiXMLException {
        NRUtil.CheckElement(element, TAG_NRToken);
        this.TokenType = element.getAttributeNS(null, ATT_TokenType);
        this.Status = element.getAttributeNS(null, ATT_Status);
        try {
            this.Number = Integer.parseInt(element.getAttributeNS(null, ATT_Number));
        } catch (NumberFormatException e) {
            throw new ApiXMLException("Bad Number of NRToken", e);
        }
        this.SignedTokenProperties = new SignedTokenProperties(NRUtil.GetMandatoryChild(element, TAG_SignedTokenProperties), baseuri);
        this.UnsignedTokenPropertiesElement = NRUtil.GetChild(element, TAG_UnsignedTokenProperties);
        this.SignatureElement = Util.GetChildElementOf(element, NAMESPACE_SPEC_XMLDSIG, TAG_Signature, 0);
    }

    public SignedTokenProperties getSignedTokenProperties() { return SignedTokenProperties; }
    public Element getSignatureElement() { return SignatureElement; }
    public Element getUnsignedTokenPropertiesElement() { return UnsignedTokenPropertiesElement; }
    public int getNumber() { return Number; }
    public String getTokenType() { return TokenType; }
    public String getStatus() { return Status; }

    /** Writes the NRToken element without signature; the EANR namespace is declared on it. */
    public Element createElement(Document doc, IdGenerator idgenerator) throws ApiXMLException {
        Element e = NRUtil.CreateElement(doc, TAG_NRToken);
        e.setAttributeNS(NAMESPACE_SPEC_NS, "xmlns:" + PREFIX_EANR, NAMESPACE_SPEC_EANR);
        e.setAttributeNS(null, ATT_Id, idgenerator.generateId(TAG_NRToken));
        e.setAttributeNS(null, ATT_TokenType, TokenType);
        e.setAttributeNS(null, ATT_Number, "" + Number);
        e.setAttributeNS(null, ATT_Status, Status);
        e.appendChild(doc.createTextNode("\n"));
        NRUtil.Append(e, SignedTokenProperties.createElement(doc, idgenerator));
        if (UnsignedTokenPropertiesElement != null) {
            NRUtil.Append(e, doc.importNode(UnsignedTokenPropertiesElement, true));
        }
        return e;
    }

    public String toString() {
        return TokenType + " #" + Number + " (" + Status + ")";
    }
}
