package hu.telvilia.cryptosigno.api.nr.xml.eanr;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.nr.NRTokenSigner;
import hu.telvilia.cryptosigno.api.nr.xml.IdGenerator;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Token;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The signed NRToken element of a token. Made from a Token (createElement signs it with the token
 * signer) or read from an element (verifySignature checks its signature).
 */
public class TokenType implements NR_XMLStructure {

    protected Token Token;
    protected NRTokenSigner TokenSigner;
    protected Element TheElement;
    protected String BaseURI;

    public TokenType(Token token, NRTokenSigner tokensigner) throws NullPointerException {
        if (token == null) {
            throw new NullPointerException("null token");
        }
        this.Token = token;
        this.TokenSigner = tokensigner;
    }

    public TokenType(Element element, String baseuri) throws ApiXMLException {
        this.Token = new Token(element, baseuri);
        this.TheElement = element;
        this.BaseURI = baseuri;
    }

    public Token getToken() {
        return Token;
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

    /**
     * Writes the token and signs it. The returned element belongs to doc; it declares the EANR
     * namespace itself, so it may stand as the root of doc or inside an NRTokens element.
     *
     * @throws ApiException if there is no token signer or the signing fails
     */
    public Element createElement(Document doc, IdGenerator idgenerator) throws ApiException {
        if (TokenSigner == null) {
            throw new ApiException("No token signer to sign the token");
        }
        Element unsigned = Token.createElement(doc, idgenerator);
        Element signed = TokenSigner.signTokenElement(unsigned);
        TheElement = (Element) doc.importNode(signed, true);
        Token = new Token(TheElement, BaseURI);
        return TheElement;
    }

    /**
     * Verifies the signature of the token with the token signer.
     *
     * @throws ApiException if there is no element or token signer, or the token is not signed
     */
    public XMLSignatureVerificationResult verifySignature() throws ApiException {
        if (TheElement == null) {
            throw new ApiException("The token has no element yet");
        }
        if (TokenSigner == null) {
            throw new ApiException("No token signer to verify the token");
        }
        return TokenSigner.verifyTokenElement(TheElement, BaseURI != null ? BaseURI : "NRToken.xml");
    }
}
