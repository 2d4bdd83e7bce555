package hu.telvilia.cryptosigno.app.common.nr;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier;
import hu.telvilia.cryptosigno.api.nr.NRTokenSigner;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenListType;
import hu.telvilia.cryptosigno.api.nr.xml.objects.EntityData;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding;
import hu.telvilia.cryptosigno.api.nr.xml.objects.NRSInfo;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Purpose;
import hu.telvilia.cryptosigno.api.nr.xml.objects.SignedTokenProperties;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Token;
import hu.telvilia.cryptosigno.app.common.InputDataItem;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This Operation produces a token for Non-Repudiation of Knowledge.
 *
 * It is initialized with an existing NRTokens.xml document; the purpose, the direction
 * and the requester are taken from the first token of that document.
 * The rest of the token is built from the Input.
 *
 * The number of the produced token follows the tokens of the existing token list.
 */
public class NRK_Operation
    extends NRProduceOperation
    implements NR_XMLStructure
{

    /*
     * =========================================================
     * FIELDS
     * =========================================================
     */

    /**
     * The logger.
     */
    protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.nr.NRK_Operation");

    /**
     * The Input for this Operation
     */
    protected hu.telvilia.cryptosigno.app.common.nr.NRK_Operation.Input Input;

    /**
     * The Token Examiner for this Operation
     */
    protected NRExaminer Examiner;

    /*
     * =========================================================
     * FIELD ACCESSORS
     * =========================================================
     */

    /**
     * Gets the Token Examiner used by this Operation.
     *
     * @return The examiner or NULL if does not exist yet.
     */
    public NRExaminer getExaminer()
    {
        return this.Examiner;
    }

    /*
     * =========================================================
     * METHODS
     * =========================================================
     */

    /**
     * Creates an Token for Non Repudiation of Knowledge.
     *
     * @param   callback        The OperationCallback.
     * @param   nrtokensdocument The NRTokens.xml document containing the existing tokens.
     * @param   input           The Input for creating the Token.
     * @throws  A               NullPointerException is thrown if any of the arguments is null.
     * @throws  An              ApiXMLException is thrown if input is bad.
     */
    public NRK_Operation(
        OperationCallback callback,
        Document nrtokensdocument,
        Input input
        )
        throws NullPointerException, ApiXMLException
    {
        super(callback);

        if( nrtokensdocument == null ) {
            throw new NullPointerException("null nrtokensdocument");
        }

        if( input == null ) {
            throw new NullPointerException("null input");
        }

        // All inherited state starts null. TokenListType is not kept from here: getTokenListType
        // reloads it from the examiner on every call.
        this.ModalDialog = null;
        this.WorkingFolder = null;
        this.OutputFileName = null;
        this.OutputStream = null;
        this.TokenListType = null;
        this.Token = null;
        this.TokenSigner = null;
        this.SigningOperation = null;
        // The examiner must exist before createTokenFromInput runs, because the first token and
        // the list size are read through it. Building it parses the document and can throw
        // ApiXMLException.
        this.Examiner = new NRExaminer(nrtokensdocument);
        this.Input = input;
        this.Token = createTokenFromInput();
    }

    /**
     * Creates an Token for Non Repudiation of Knowledge.
     *
     * @param   callback        The OperationCallback.
     * @param   nrtokensdocument The NRTokens.xml document containing the existing tokens.
     * @param   input           The Input for creating the Token.
     * @param   tokensigner     The NRTokenSigner that has been initialized,
     *                          containing the objects required for signing.
     * @throws  A               NullPointerException is thrown if any of the arguments is null.
     * @throws  An              ApiXMLException is thrown if input is bad.
     */
    public NRK_Operation(
        OperationCallback callback,
        Document nrtokensdocument,
        Input input,
        NRTokenSigner tokensigner
        )
        throws  NullPointerException, ApiXMLException
    {
        // The token is fully built by the delegated constructor before the signer is checked, so
        // TokenSigner is still null during token creation and a null signer fails only after the
        // document and input were processed.
        this(callback, nrtokensdocument, input);

        if( tokensigner == null ) {
            throw new NullPointerException("null tokensigner");
        }

        this.TokenSigner = tokensigner;
    }

    /**
     * Creates the Token from the Input.
     *
     * @return  The Token.
     * @throws  An  IllegalArgumentException is thrown if the Input does not contains the necessary values.
     * @throws  An  ApiXMLException is thrown if the Input is bad.
     */
    protected Token createTokenFromInput()
        throws IllegalArgumentException, ApiXMLException
    {
        Token token = null;
        // check runs outside the try block, so its exceptions reach the caller unwrapped.
        // Everything thrown inside the try, including a ClassCastException from a wrongly typed
        // input object, becomes an ApiXMLException.
        Input.check();

        try {

            // The first token opens the exchange: its purpose, its direction and its subject shape
            // the token built here.
            Token firsttoken = this.getExaminer().getFirstToken();
            // The purpose goes through NROperationUtils.Clone instead of reusing the first token's
            // object.
            Purpose purpose = NROperationUtils.Clone(firsttoken.getSignedTokenProperties().getPurpose());
            ObjectIdentifier policyindication = (ObjectIdentifier)Input.getInputDataObject("SignedTokenProperties", "PolicyIndication");
            X509Certificate subjectcertificate = (X509Certificate)Input.getInputDataObject("SignedTokenProperties", "Subject");
            EntityData subject = new EntityData(subjectcertificate);
            X509Certificate generatorcertificate = (X509Certificate)Input.getInputDataObject("SignedTokenProperties", "Generator");
            EntityData generator = null;
            if( generatorcertificate != null ) {
                generator = new EntityData(generatorcertificate);
            }
            // The requester is the subject of the first token, not an input item; the registry has
            // no Requester entry.
            EntityData requester = new EntityData(firsttoken.getSignedTokenProperties().getSubject().getCertificate());
            Date producedat = (Date)Input.getInputDataObject("SignedTokenProperties", "ProducedAt");
            // ProducedAt is optional; when absent the token carries the time of its creation.
            if( producedat == null ) {
                producedat = new Date();
            }
            // This token runs in the opposite direction to the first token.
            String direction = NROperationUtils.InverseDirection(firsttoken.getSignedTokenProperties().getDirection());
            Forwarding requestforreply = (Forwarding)Input.getInputDataObject("SignedTokenProperties", "RequestForReply");
            NRSInfo nrsinfo = (NRSInfo)Input.getInputDataObject("SignedTokenProperties", "NRSInfo");
            // The message list is also used below to determine the status.
            List messagelist = (List)Input.getInputDataObject("SignedTokenProperties", "Messages");
            List searchresultlist = (List)Input.getInputDataObject("SignedTokenProperties", "SearchResult");
            Element othersigneddataelement = (Element)Input.getInputDataObject("SignedTokenProperties", "OtherSignedData");

            SignedTokenProperties signedtokenproperties = new SignedTokenProperties(purpose, direction);
            signedtokenproperties.setPolicyIndication(policyindication);
            signedtokenproperties.setSubject(subject);
            signedtokenproperties.setGenerator(generator);
            signedtokenproperties.setRequester(requester);
            signedtokenproperties.setProducedAt(producedat);
            signedtokenproperties.setRequestForReply(requestforreply);
            signedtokenproperties.setNRSInfo(nrsinfo);
            signedtokenproperties.setMessageList(messagelist);
            signedtokenproperties.setSearchResultList(searchresultlist);
            signedtokenproperties.setOtherSignedDataElement(othersigneddataelement);

            Element unsignedtokenpropertieselement = (Element)Input.getInputDataObject("Token", "UnsignedTokenProperties");
            // Numbering continues the existing list: with 3 tokens in the document the new token
            // gets number 4. getTokenListType also calls setTokenSigner with the current
            // TokenSigner, which is still null when reached from the constructor.
            int number = getTokenListType().getTokenList().size()+1;
            Token token1 = this.Token;
            String type = "NRK - non repudiation of knowledge";
            String status = NROperationUtils.DetermineStatus(messagelist);
            token = new Token(signedtokenproperties, (Element)null, unsignedtokenpropertieselement, number, type, status);
        }
        catch( Exception e ) {
            throw new ApiXMLException(e);
        }

        return token;
    }

    /**
     * Not supported: the token list is taken from the examined document.
     */
    public void setTokenListType(TokenListType tokenlisttype) {
        // The list always comes from the document given to the constructor, so it cannot be
        // replaced.
        throw new UnsupportedOperationException("setTokenListType is not allowed for Non Repudiation of Knowledge");
    }

    /**
     * Gets the token list of the examined document, with the token signer of this Operation set on it.
     */
    public TokenListType getTokenListType() {
        // The field is refreshed from the examiner on every call.
        TokenListType = Examiner.getTokenListType();
        if( TokenListType != null ) {
            // The signer is set on each call, so a signer assigned after construction is applied
            // the next time the list is fetched.
            TokenListType.setTokenSigner(TokenSigner);
        }
        return TokenListType;
    }

    public void checkParameters()
        throws BadApiUsageException
    {
        super.checkParameters();
    }

    /**
     * Gets the name of the Operation.
     *
     * @return  The name of the operation.
     */
    public String getOperationName()
    {
        return "NRK_Operation";
    }

    /*
     * =================================================================
     * INNER CLASSES
     * =================================================================
     */

    /**
     * The initialization parameters for this Operation.
     */
    public static class Input
        extends NRInput
    {

        /*
         * =================================================
         * FIELDS
         * =================================================
         */

        /**
         * The parameter registry of the input items.
         */
        private static List REGISTRY = new ArrayList();

        /**
         * Static initializations
         */
        static {

            // Group and name must match the pairs read in createTokenFromInput. Purpose, direction
            // and requester have no entries because they come from the first token.
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "PolicyIndication", "hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier", "CONFIG", true));
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "Subject", "java.security.cert.X509Certificate", "CONFIG", true));
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "Generator", "java.security.cert.X509Certificate", "CONFIG", false));
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "ProducedAt", "java.util.Date", "API", false));
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "RequestForReply", "hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding", "CONFIG", true));
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "NRSInfo", "hu.telvilia.cryptosigno.api.nr.xml.objects.NRSInfo", "API", false));

            REGISTRY.add(new InputDataItem("SignedTokenProperties", "Messages", "java.util.List", "GUI", false));
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "SearchResult", "java.util.List", "GUI", false));

            REGISTRY.add(new InputDataItem("SignedTokenProperties", "OtherSignedData", "org.w3c.dom.Element", "API", false));
            REGISTRY.add(new InputDataItem("Token", "UnsignedTokenProperties", "org.w3c.dom.Element", "API", false));

        }

        /*
         * =================================================
         * METHODS
         * =================================================
         */

        /**
         * Creates an Input for an NRK Operation.
         */
        public Input()
        {
            super("NRK_Input");
        }


        public List getRegistry()
        {
            // Returns the shared static list itself; a change made through it affects every Input
            // of this class.
            return REGISTRY;
        }

    }

}
