package hu.telvilia.cryptosigno.api.nr.xml.eanr;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.nr.NRTokenSigner;
import hu.telvilia.cryptosigno.api.nr.NRUtil;
import hu.telvilia.cryptosigno.api.nr.xml.IdGenerator;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Token;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The list of the tokens of one exchange, the NRTokens document:
 * <pre>
 *   &lt;NRTokens xmlns:eanr="..."&gt;&lt;NRToken/&gt;+&lt;/NRTokens&gt;
 * </pre>
 */
public class TokenListType implements NR_XMLStructure {

    /** List of Token. */
    protected List TokenList;
    protected NRTokenSigner TokenSigner;
    protected Element TheElement;
    protected String BaseURI;

    public TokenListType(List tokenlist, NRTokenSigner tokensigner) throws NullPointerException {
        if (tokenlist == null) {
            throw new NullPointerException("null tokenlist");
        }
        this.TokenList = tokenlist;
        this.TokenSigner = tokensigner;
    }

    public TokenListType(Element element, String baseuri) throws ApiXMLException {
        NRUtil.CheckElement(element, TAG_NRTokens);
        this.TheElement = element;
        this.BaseURI = baseuri;
        this.TokenList = new ArrayList();
        List elements = NRUtil.GetChildren(element, TAG_NRToken);
        for (int i = 0; i < elements.size(); i++) {
            TokenList.add(new Token((Element) elements.get(i), baseuri));
        }
    }

    public List getTokenList() {
        return TokenList;
    }

    public Token getTokenAt(int i) {
        return (Token) TokenList.get(i);
    }

    public Element getElement() {
        return TheElement;
    }

    public void setTokenSigner(NRTokenSigner tokensigner) {
        this.TokenSigner = tokensigner;
    }

    public NRTokenSigner getTokenSigner() {
        return TokenSigner;
    }

    /** The i-th NRToken element of the list element. */
    public Element getTokenTypeElementAt(int i) {
        if (TheElement == null) {
            throw new IllegalStateException("The token list has no element yet");
        }
        return (Element) NRUtil.GetChildren(TheElement, TAG_NRToken).get(i);
    }

    /** The i-th token as a TokenType read from its element, with the token signer of the list. */
    public TokenType getTokenTypeAt(int i, String baseuri) throws ApiXMLException {
        TokenType tokentype = new TokenType(getTokenTypeElementAt(i), baseuri);
        tokentype.setTokenSigner(TokenSigner);
        return tokentype;
    }

    /** Verifies the signature of the i-th token with the token signer of the list. */
    public XMLSignatureVerificationResult verifySignatureAt(int i) throws ApiException {
        return getTokenTypeAt(i, BaseURI != null ? BaseURI : "NRTokens.xml").verifySignature();
    }

    /** Writes the NRTokens element with every token of the list signed in it. */
    public Element createElement(Document doc, IdGenerator idgenerator) throws ApiException {
        Element e = NRUtil.CreateElement(doc, TAG_NRTokens);
        e.setAttributeNS(NAMESPACE_SPEC_NS, "xmlns:" + PREFIX_EANR, NAMESPACE_SPEC_EANR);
        e.appendChild(doc.createTextNode("\n"));
        for (int i = 0; i < TokenList.size(); i++) {
            TokenType tokentype = new TokenType(getTokenAt(i), TokenSigner);
            NRUtil.Append(e, tokentype.createElement(doc, idgenerator));
            TokenList.set(i, tokentype.getToken());
        }
        TheElement = e;
        return e;
    }

    /**
     * Signs the token and appends it to the list and to the list element, in the document of the
     * list element.
     *
     * @return the list element
     */
    public Element createElementWithNewToken(Token token, IdGenerator idgenerator) throws ApiException {
        if (TheElement == null) {
            throw new IllegalStateException("The token list has no element yet");
        }
        TokenType tokentype = new TokenType(token, TokenSigner);
        NRUtil.Append(TheElement, tokentype.createElement(TheElement.getOwnerDocument(), idgenerator));
        TokenList.add(tokentype.getToken());
        return TheElement;
    }
}
