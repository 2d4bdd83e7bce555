package hu.telvilia.cryptosigno.app.common.nr;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier;
import hu.telvilia.cryptosigno.api.nr.NRTokenSigner;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenListType;
import hu.telvilia.cryptosigno.api.nr.xml.objects.EntityData;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding;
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
 * Builds the receipt token that answers the examiner's last token. The purpose is cloned from it,
 * the requester is its subject and the direction is inverted. No NRS info is attached.
 */
public class NRR_PetitionOperation extends NRProduceOperation
							   implements NR_XMLStructure {

	protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.nr.NRR_PetitionOperation");

	/**
	 * In an expression, Input names this field and not the nested type, because a variable
	 * obscures a type of the same name.
	 */
	protected Input Input;

	/**
	 * vizsgÃ¡ljuk, hogy adott service-re illetve tokenre mit szabad csinÃ¡lni
	 */
	protected NRExaminer Examiner;

	public NRR_PetitionOperation ( OperationCallback callback, Document nrtokensdocument, Input input, NRTokenSigner tokensigner	) throws NullPointerException, ApiXMLException {
		// The delegated constructor has already built the token while TokenSigner was null. The
		// signer set here reaches the token list only through later getTokenListType calls.
		this(callback,nrtokensdocument,input);
		if(tokensigner == null)	{
			// This check runs only after the token is built, so a null signer is reported after
			// construction has finished.
			throw new NullPointerException("null tokensigner");
		}
		TokenSigner = tokensigner;
	}

	public NRR_PetitionOperation ( OperationCallback callback, Document nrtokensdocument, Input input	) throws NullPointerException, ApiXMLException {
		super(callback);

		if(nrtokensdocument == null) {throw new NullPointerException("null nrtokensdocument"); }
		if(input == null) 			 {throw new NullPointerException("null input"); }

		// egysÃ©gesen nullÃ¡zzuk
		ModalDialog 	 = null;
		WorkingFolder 	 = null;
		OutputFileName 	 = null;
		OutputStream	 = null;
		TokenListType	 = null;
		Token 			 = null;
		TokenSigner 	 = null;
		SigningOperation = null;

		// csak az ExaminerrÃ¡l gondoskodunk...
		Examiner = new NRExaminer(nrtokensdocument);

		// Examiner and Input must both be set before the token is built, because
		// createTokenFromInput reads both.
		Input = input;
		// ha kell egy token akkor azt szabÃ¡lyosnak kell lennie
		Token = createTokenFromInput();
	}

	public NRExaminer getExaminer() {
		return Examiner;
	}


	/**
	 * tokennel kapcsolatos mindfÃ©le input adatokbÃ³l token objektumot hoz lÃ©tre
	 */
	protected Token createTokenFromInput() throws IllegalArgumentException,ApiXMLException {
		Token token = null;

		// This runs outside the try, so whatever check throws reaches the caller unwrapped. Any
		// later failure, such as a missing last token or token list, becomes an ApiXMLException.
		Input.check();

		try {
			final Token lasttoken = getExaminer().getLastToken();

			/* signedtokendata */
			/* /ExtensionCritical */
			/* /D */
			/* /PI */
			Purpose purpose = NROperationUtils.Clone(lasttoken.getSignedTokenProperties().getPurpose());
			ObjectIdentifier policyindication = (ObjectIdentifier)Input.getInputDataObject("SignedTokenProperties","PolicyIndication");

			/* /DSP */
			/* /DSP/SKI */
			/* /DSP/DN */
			X509Certificate subjectcertificate = (X509Certificate)Input.getInputDataObject("SignedTokenProperties","Subject");
			// The subject is wrapped without a null check, unlike the optional generator below.
			EntityData subject = new EntityData(subjectcertificate);

			/* /GC */
			/* /DSP/SKI */
			/* /DSP/DN */
			X509Certificate generatorcertificate = (X509Certificate)Input.getInputDataObject("SignedTokenProperties","Generator");
			EntityData generator = null;
			if(generatorcertificate != null) {
				generator = new EntityData(generatorcertificate);
			}

			/* /DSP/RQP */
			/* /RC */
			EntityData requester = new EntityData(lasttoken.getSignedTokenProperties().getSubject().getCertificate());

			/* /TS */
			/* /DSP/D */
			Date producedat = (Date)Input.getInputDataObject("SignedTokenProperties","ProducedAt");
			// ha nem volt megadva akkor az aktuÃ¡lis idÅ‘t hasznÃ¡ljuk...
			if(producedat == null) {
				// If ProducedAt is not given, the time of building is used, so two builds from the
				// same input get different times.
				producedat = new Date();
			}

			/* /DSP/D - ellentettjÃ©t az utolsÃ³nak - petition/petition/reply */
			String direction = NROperationUtils.InverseDirection(lasttoken.getSignedTokenProperties().getDirection());

			/* /F */
			/* /F/DS */
			/* /F/DSA */
			Forwarding requestforreply = (Forwarding)Input.getInputDataObject("SignedTokenProperties","RequestForReply");

			/* /DSP/ML */
			/* /IL */
			/* /IL/* */
			/* /IL/IDP */
			/* /IL/DA */
			@SuppressWarnings("rawtypes")
			List messagelist = (List)Input.getInputDataObject("SignedTokenProperties","Messages");

			/* /DSP/DS */
			Element othersigneddataelement = (Element)Input.getInputDataObject("SignedTokenProperties","OtherSignedData");

			SignedTokenProperties signedtokenproperties = new SignedTokenProperties(purpose,direction);
			signedtokenproperties.setPolicyIndication(policyindication);
			signedtokenproperties.setSubject(subject);

			signedtokenproperties.setGenerator(generator);

			signedtokenproperties.setRequester(requester);
			signedtokenproperties.setProducedAt(producedat);
			signedtokenproperties.setRequestForReply(requestforreply);
			// A plain petition never carries NRS info.
			signedtokenproperties.setNRSInfo(null);
			signedtokenproperties.setMessageList(messagelist);
			// amikor sikeres vÃ¡lasz jÃ¶n akkor is null...?
			signedtokenproperties.setSearchResultList(null);
			signedtokenproperties.setOtherSignedDataElement(othersigneddataelement);

			/* Token */
			/* ExtensionCritical */
			/* STP */
			/* SS */
			/* IT */
			Element unsignedtokenpropertieselement = (Element)Input.getInputDataObject("Token","UnsignedTokenProperties");
			/* E */
			int number = getTokenListType().getTokenList().size()+1;

			// The number above is one past the current list size: with three tokens already
			// listed, the new one gets 4.
			Token sanityCheckToken = Token;

			/* T */
			String type = "NRR - non repudiation of receipt";

			// Messages is optional, so the list passed here may be null.
			String status = NROperationUtils.DetermineStatus(messagelist);

			// STP, ST, UTPE, Types (Api.Sign...),
			token = new Token(signedtokenproperties,(Element)null,unsignedtokenpropertieselement,number,type,status);

		} catch(Exception e) {
			throw new ApiXMLException(e);
		}

		return token;
	}

	@SuppressWarnings("unused")
	@Override
	/**
	 * ez a mƒ±velet a v√°lasz l√©tehozat√°l√∫ val√≥sul meg √≠gy itt meg sz√ºks√©genl k√ºl√∂n blokkom√≠nzni ezt a lehet≈ës√©khet...
	 */
	public void setTokenListType(TokenListType tokenlisttype) {
		// The token list always comes from the examiner, so this throws on every call.
		throw new UnsupportedOperationException("setTokenListType is not allowed for Non Repudiation of Receipt");
	}

	@Override
	public TokenListType getTokenListType() {
		// The list is re-read from the examiner on each call and the current signer is reattached
		// to it. A null list is returned as is.
		TokenListType = Examiner.getTokenListType();
		if(TokenListType != null) {
			TokenListType.setTokenSigner(TokenSigner);
		}
		return TokenListType;
	}

	@Override
	public void checkParameters() throws BadApiUsageException {
		super.checkParameters();
	}

	@Override
	public String getOperationName() {
		return("NRR_PetitionOperation");
	}

    /**
     * Input data of the operation; the registry lists the accepted input items.
     */
    public static class Input extends NRInput {

    	 /**
    	  * This list is shared by every Input instance, and getRegistry hands out the list itself.
    	  */
    	 private static List REGISTRY = new ArrayList();

    	 /**
    	  * In this static block is the registry created.
    	  */
    	 static {

    			/* /D */
    			/* /PI */
    			REGISTRY.add(new InputDataItem("SignedTokenProperties","PolicyIndication","hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier","CONFIG",true));

    			/* /DSP */

    			/* /DSP/SKI */
    			/* /DSP/DN */
    			REGISTRY.add(new InputDataItem("SignedTokenProperties","Subject","java.security.cert.X509Certificate","CONFIG",true));

    			/* /GC */
    			/* Generator */
    			/* /DSP/SKI */
    			/* /DSP/DN */
    			// ez most NEM rajtunk mÃºlik - legyen config szintÃ¼
    			REGISTRY.add(new InputDataItem("SignedTokenProperties","Generator","java.security.cert.X509Certificate","CONFIG",false));

    			/* ProducedAt */
    			/* /TS */
    			/* /DSP/D */
    			REGISTRY.add(new InputDataItem("SignedTokenProperties","ProducedAt", "java.util.Date","API",false));

    			/* /F */
    			/* /F/DS */
    			/* /F/DSA */
    			REGISTRY.add(new InputDataItem("SignedTokenProperties","RequestForReply","hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding","CONFIG",true));

    			/* Messages */
    			/* /DSP/ML */
    			/* /IL */
    			/* /IL/* */
    			/* /IL/IDP */
    			/* /IL/DA - ezek azok az enveloppek amiket tartalmaz... */
    			REGISTRY.add(new InputDataItem("SignedTokenProperties","Messages","java.util.List","GUI",false));

    			/* OtherSignedData */

    			/* /DSP/DS */
    			REGISTRY.add(new InputDataItem("SignedTokenProperties","OtherSignedData","org.w3c.dom.Element","API",false));

    			/* Token */

    			/* /UnsignedTokenPropertiesElement */
    				REGISTRY.add(new InputDataItem("Token","UnsignedTokenProperties","org.w3c.dom.Element","API",false));

    		 }

    	public Input() {
    		super("NRR_Petition_Input");
    	}

    	public List getRegistry() {
    		return(REGISTRY);
    	}

    }

}
