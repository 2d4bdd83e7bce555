package hu.telvilia.cryptosigno.app.common.nr;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenListType;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenType;
import hu.telvilia.cryptosigno.api.nr.xml.objects.MusterRoll;
import hu.telvilia.cryptosigno.api.nr.xml.objects.NRSInfo;
import hu.telvilia.cryptosigno.api.nr.xml.objects.SignedTokenProperties;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Token;
import hu.telvilia.cryptosigno.app.common.Examiner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contains getters to retrieve common objects from a list of tokens.
 */
public class NRExaminer
    implements Examiner
{

    /*
     * ================================================
     * FIELDS
     * ================================================
     */

    /**
     * The TokenListType containing tokens that contain the objects.
     */
    protected TokenListType TokenListType;

    /**
     * If the TokeListType object was created from the contents of a NRTokens.xml document then it is stored here.
     */
    protected Document NRTokensDocument;

    /*
     * ================================================
     * METHODS
     * ================================================
     */

    /**
     * Creates a NRExaminer used to retrieve common objects from a list of tokens.
     *
     * @param   tokenlisttype   The TokeListType object.
     * @throws  A               NullPointerException is thrown if tokenlisttype is NULL.
     */
    public NRExaminer(TokenListType tokenlisttype)
        throws NullPointerException
    {
        // Rejected here so that every getter can use TokenListType without its own null check.
        if( tokenlisttype == null ) {
            throw new NullPointerException("null tokenlisttype");
        }

        this.TokenListType = tokenlisttype;
        // A list given directly has no source document, so getNRTokensDocument returns null for
        // examiners built this way.
        this.NRTokensDocument = null;
    }

    /**
     * Creates a NRExaminer from the token list of a NRTokens.xml document.
     *
     * @param   nrtokensdocument A NRTokens.xml document
     * @throws  A               NullPointerException is thrown if nrtokensdocument is NULL.
     * @throws  An              ApiXMLException is thrown if the document is not valid.
     */
    public NRExaminer(Document nrtokensdocument)
        throws NullPointerException, ApiXMLException
    {
        if( nrtokensdocument == null ) {
            throw new NullPointerException("null nrtokensdocument");
        }

        // The root element of the document is read as the token list itself.
        Element tokenlisttypelement = nrtokensdocument.getDocumentElement();
        this.TokenListType = new TokenListType(tokenlisttypelement, "NRTokens.xml");
        // Kept so that getNRTokensDocument can hand back the document this list was read from.
        this.NRTokensDocument = nrtokensdocument;
    }

    /**
     * Gets the NRTokensDocument if it exists.
     *
     * @return The NRTokensDocument.
     */
    public Document getNRTokensDocument() {
        return this.NRTokensDocument;
    }

    /**
     * Gets the TokenListType containing tokens that contain the objects.
     *
     * @return The TokenListType.
     */
    public TokenListType getTokenListType() {
        return this.TokenListType;
    }

    /**
     * Gets the last token of the TokenListType.
     *
     * @return The last Token object.
     */
    public Token getLastToken() {

        // Precondition: the list holds at least one token. With 3 tokens n is 3 and index 2 is
        // read; an empty list would give index -1.
        int n = TokenListType.getTokenList().size();

        return TokenListType.getTokenAt(n-1);
    }

    /**
     * Gets the first token of the TokenListType.
     *
     * @return The first Token object.
     */
    public Token getFirstToken() {

        // Precondition: the list is not empty.
        return TokenListType.getTokenAt(0);
    }

    /**
     * Gets the last token of the TokenListType as a TokenType object.
     *
     * @return The last Token object as TokenType.
     * @throws An ApiXMLException is thrown if the token is bad.
     */
    public TokenType getLastTokenType()
        throws ApiXMLException
    {

        // Same index rule as getLastToken: n tokens give index n-1, so the list must not be empty.
        int n = TokenListType.getTokenList().size();

        return TokenListType.getTokenTypeAt(n-1, "NRTokens.xml");
    }

    /**
     * Gets the first token of the TokenListType as a TokenType object.
     *
     * @return The first Token object as TokenType.
     * @throws An ApiXMLException is thrown if the token is bad.
     */
    public TokenType getFirstTokenType()
        throws ApiXMLException
    {
        return TokenListType.getTokenTypeAt(0, "NRTokens.xml");
    }

    /**
     * Gets the MusterRoll object containing the roll from the last token.
     *
     * @return The MusterRoll object or NULL if it does not exist.
     */
    public MusterRoll getMusterRollFromLastToken() {

        // Only the last token is consulted; rolls in earlier tokens are never looked at. The
        // token, its SignedTokenProperties and its NRSInfo are dereferenced without a null check,
        // so only the roll itself may be missing.
        Token token = getLastToken();
        SignedTokenProperties signedtokenproperties = token.getSignedTokenProperties();
        NRSInfo nrsinfo = signedtokenproperties.getNRSInfo();
        MusterRoll musterroll = nrsinfo.getMusterRoll();
        return musterroll;
    }

    /**
     * Provides information about this Examiner.
     *
     * @return The information in a String.
     */
    public String info() {

        StringBuffer sb = new StringBuffer();

        return sb.toString();
    }
}
