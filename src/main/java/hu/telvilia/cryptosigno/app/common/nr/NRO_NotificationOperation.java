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
import hu.telvilia.cryptosigno.api.nr.xml.objects.Notification;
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
import org.w3c.dom.Element;

/**
 * This Operation produces a Non-Repudiation of Origin token whose purpose is a Notification.
 * The Notification element must be given in the Input.
 * The token is built from the Input; its direction is OUTPUT and its number is 1.
 */
public class NRO_NotificationOperation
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
    protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.nr.NRO_NotificationOperation");

    /**
     * The Input for this Operation
     */
    protected hu.telvilia.cryptosigno.app.common.nr.NRO_NotificationOperation.Input Input;

    /*
     * =========================================================
     * METHODS
     * =========================================================
     */

    /**
     * Creates an NRO_NotificationOperation operation.
     *
     * @param   callback        The OperationCallback.
     * @param   input           The Input for creating the Token.
     * @throws  A               NullPointerException is thrown if any of the arguments is null.
     * @throws  An              ApiXMLException is thrown if input is bad.
     */
    public NRO_NotificationOperation(
        OperationCallback callback,
        Input input
        )
        throws NullPointerException, ApiXMLException
    {
        super(callback);

        if( input == null ) {
            throw new NullPointerException("null input");
        }

        // All inherited state starts null. No token list is needed, since the token number is
        // fixed at 1.
        this.ModalDialog = null;
        this.WorkingFolder = null;
        this.OutputFileName = null;
        this.OutputStream = null;
        this.TokenListType = null;
        this.Token = null;
        this.TokenSigner = null;
        this.SigningOperation = null;
        this.Input = input;
        // The token is built eagerly, so a bad Input fails the constructor rather than a later
        // call.
        this.Token = createTokenFromInput();
    }

    /**
     * Creates an NRO_NotificationOperation operation.
     *
     * @param   callback        The OperationCallback.
     * @param   input           The Input for creating the Token.
     * @param   tokensigner     The NRTokenSigner that has been initialized,
     *                          containing the objects required for signing.
     * @throws  A               NullPointerException is thrown if any of the arguments is null.
     * @throws  An              ApiXMLException is thrown if input is bad.
     */
    public NRO_NotificationOperation(
        OperationCallback callback,
        Input input,
        NRTokenSigner tokensigner
        )
        throws  NullPointerException, ApiXMLException
    {
        // The token is fully built by the delegated constructor before the signer is checked, so
        // TokenSigner is still null during token creation.
        this(callback, input);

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
        // check runs outside the try block, so its exceptions reach the caller unwrapped; anything
        // thrown inside the try, including a failed cast of an input object, becomes an
        // ApiXMLException.
        Input.check();
        try {

            // The assignment compiles only because Notification is a Purpose. The cast makes an
            // object of another type fail here.
            Purpose purpose = (Notification)Input.getInputDataObject("SignedTokenProperties", "Notification");

            ObjectIdentifier policyindication = (ObjectIdentifier)Input.getInputDataObject("SignedTokenProperties", "PolicyIndication");
            X509Certificate subjectcertificate = (X509Certificate)Input.getInputDataObject("SignedTokenProperties", "Subject");

            // The subject is built by NROperationUtils from the whole Input, not from the Subject
            // certificate alone.
            EntityData subject = NROperationUtils.CreateSubjectEntityDataFrom(this.Input);

            X509Certificate generatorcertificate = (X509Certificate)Input.getInputDataObject("SignedTokenProperties", "Generator");
            EntityData generator = null;
            if( generatorcertificate != null ) {
                generator = new EntityData(generatorcertificate);
            }
            // The requester is optional and stays null when no certificate is given.
            EntityData requester = null;
            X509Certificate requestercertificate = (X509Certificate)Input.getInputDataObject("SignedTokenProperties", "Requester");
            if( requestercertificate != null ) {
                requester = new EntityData(requestercertificate);
            }
            // ProducedAt is not an input item for this Operation, so the token always carries the
            // time of its creation.
            Date producedat = new Date();
            // An origin token has a fixed direction; an NRK token answering it derives its own
            // with NROperationUtils.InverseDirection.
            String direction = "OUTPUT";
            Forwarding requestforreply = (Forwarding)Input.getInputDataObject("SignedTokenProperties", "RequestForReply");
            NRSInfo nrsinfo = (NRSInfo)Input.getInputDataObject("SignedTokenProperties", "NRSInfo");
            List messagelist = (List)Input.getInputDataObject("SignedTokenProperties", "Messages");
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
            // There is no SearchResult input item here, so the list is always set to null.
            signedtokenproperties.setSearchResultList(null);
            signedtokenproperties.setOtherSignedDataElement(othersigneddataelement);

            Element unsignedtokenpropertieselement = (Element)Input.getInputDataObject("Token", "UnsignedTokenProperties");
            // Always 1: this token starts a new list instead of continuing an existing one.
            int number = 1;
            Token token1 = this.Token;
            String type = "NRO - non repudiation of origin";
            String status = NROperationUtils.DetermineStatus(messagelist);
            token = new Token(signedtokenproperties, (Element)null, unsignedtokenpropertieselement, number, type, status);
        }
        catch( Exception e ) {
            throw new ApiXMLException(e);
        }

        return token;
    }

    /**
     * Not supported for this Operation.
     */
    public void setTokenListType(TokenListType tokenlisttype) {
        // The token is numbered 1 and never joins a given list, so setting one is refused.
        throw new UnsupportedOperationException("setTokenListType is not allowed for Non Repudiation of Origin");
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
        return "NRO_NotificationOperation";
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

            // The Notification supplies the purpose of the token and has no counterpart in the NRK
            // registry.
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "Notification", "hu.telvilia.cryptosigno.api.nr.xml.objects.Notification", "API", true));

            // Group and name must match the pairs read in createTokenFromInput.
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "PolicyIndication", "hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier", "CONFIG", true));
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "Subject", "java.security.cert.X509Certificate", "CONFIG", true));

            // These three strings are not read in createTokenFromInput itself; they reach the
            // subject only through the Input passed to CreateSubjectEntityDataFrom.
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "SubjectOrganization", "java.lang.String", "GUI", false));
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "SubjectOrganizationUnit", "java.lang.String", "GUI", false));
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "SubjectEmailAddress", "java.lang.String", "GUI", false));

            REGISTRY.add(new InputDataItem("SignedTokenProperties", "Generator", "java.security.cert.X509Certificate", "CONFIG", false));

            // Unlike NRK, the requester is an optional input here, since there is no earlier token
            // to take it from.
            REGISTRY.add(new InputDataItem("SignedTokenProperties", "Requester", "java.security.cert.X509Certificate", "CONFIG", false));

            REGISTRY.add(new InputDataItem("SignedTokenProperties", "RequestForReply", "hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding", "CONFIG", true));

            REGISTRY.add(new InputDataItem("SignedTokenProperties", "NRSInfo", "hu.telvilia.cryptosigno.api.nr.xml.objects.NRSInfo", "API", false));

            REGISTRY.add(new InputDataItem("SignedTokenProperties", "Messages", "java.util.List", "GUI", false));

            REGISTRY.add(new InputDataItem("SignedTokenProperties", "OtherSignedData", "org.w3c.dom.Element", "API", false));
            REGISTRY.add(new InputDataItem("Token", "UnsignedTokenProperties", "org.w3c.dom.Element", "API", false));

        }

        /*
         * =================================================
         * METHODS
         * =================================================
         */

        /**
         * Creates an Input for an NRO Notification Operation.
         */
        public Input()
        {
            super("NRO_Notification_Input");
        }


        public List getRegistry()
        {
            // Returns the shared static list itself; a change made through it affects every Input
            // of this class.
            return REGISTRY;
        }

    }

}
