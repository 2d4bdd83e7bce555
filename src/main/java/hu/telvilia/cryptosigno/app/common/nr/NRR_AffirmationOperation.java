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
 * 
 * Implements the procedure of generating a NRR Token.<br>
 *
 */
public class NRR_AffirmationOperation extends NRProduceOperation implements NR_XMLStructure {
	
	/**
	 * This is the Commons Logging logger. 
	 */
	protected static Log LOGGER = LogFactory.getLog(NRR_AffirmationOperation.class.getName());

	/**
	 * 
	 * Input to the operation.<br>
	 * 
	 */
	protected Input Input;

	/**
	 * 
	 * NRExaminer to get the list and its informations of NR tokens.<br>
	 * 
	 */
	protected NRExaminer Examiner;

	/**
	 * 
	 * Constructor for the callback based version of the operation.<br>
	 * 
	 * Initialize fields. <br>
	 * 
	 * @param callback OperationCallback interface implementor.
	 * @param nrtokensdocument Contains the incoming Evidences.
	 * @param input Input for the operation.
	 * @param tokensigner TokenSigner to use for signing the token.
	 * @throws NullPointerException If master document is null;
	 * @throws NullPointerException If input is null;
	 * @throws NullPointerException If tokensigner is null;
	 */
	public NRR_AffirmationOperation(OperationCallback callback, Document nrtokensdocument, Input input, NRTokenSigner tokensigner) throws NullPointerException, ApiXMLException {
		// Token creation happens in the delegated constructor while TokenSigner is still null. The
		// list only receives this signer the next time getTokenListType() is called, which
		// perform() does.
		this(callback, nrtokensdocument, input);

		// Check tokensigner
		if(tokensigner == null) {
			throw new NullPointerException("null tokensigner");
		}

		// Store tokensigner
		this.TokenSigner = tokensigner;
	}

	/**
	 * 
	 * Constructor for the callback based version of the operation.<br>
	 * 
	 * Initialize fields. <br>
	 * 
	 * @param callback OperationCallback interface implementor.
	 * @param nrtokensdocument Contains the incoming Evidences.
	 * @param input Input for the operation.
	 * @throws NullPointerException If master document is null;
	 * @throws NullPointerException If input is null;
	 */
	public NRR_AffirmationOperation(OperationCallback callback, Document nrtokensdocument, Input input) throws NullPointerException, ApiXMLException {
		super(callback);

		// Check nrtokensdocument
		if(nrtokensdocument == null) {
			throw new NullPointerException("null nrtokensdocument");
		}

		// Check input
		if(input == null) {
			throw new NullPointerException("null input");
		}

		// Init fields
		this.ModalDialog = null;
		
		this.WorkingFolder = null;
		this.OutputFileName = null;
		this.OutputStream = null;
		this.TokenListType = null;
		this.Token = null;
		this.TokenSigner = null;
		this.SigningOperation = null;

		// Save inputs
		this.Examiner = new NRExaminer(nrtokensdocument);
		this.Input = input;

		// Create the Token
		this.Token = createTokenFromInput();
	}

	/**
	 * 
	 * Get NRExaminer operating on this operation.
	 * 
	 */
	public NRExaminer getExaminer() {
		return this.Examiner;
	}

	/**
	 * 
	 * Creates a NRR Token based on the Input.<br>
	 * 
	 */
	protected Token createTokenFromInput() throws IllegalArgumentException, ApiXMLException {

		// check() runs outside the try, so its exceptions pass through unwrapped. Everything after
		// it is wrapped in ApiXMLException.
		Token token = null;

		// Check Input
		Input.check();

		/*
		 *  SignedTokenProperties
		 *  
		 *   policy: config
		 *   subject: config
		 *   generator: config
		 *   requester: from last token
		 *   producedat: API-set
		 *   direction: from last token
		 *   requestforreply: config
		 *   nrsinfo: API-set
		 *   messagelist: GUI
		 *   searchresultlist: null
		 *   othersigneddataelement: API-set
		 *   
		 *  UnsignedTokenProperties
		 *  
		 *   API-set
		 */

		try {
			
			/*
			 * ################ SignedTokenProperties ################
			 */
			Token lasttoken = getExaminer().getLastToken();
			// Purpose
			Purpose purpose = NROperationUtils.Clone(lasttoken.getSignedTokenProperties().getPurpose());
			// ObjectIdentifier
			ObjectIdentifier policyindication = (ObjectIdentifier)Input.getInputDataObject("SignedTokenProperties", "PolicyIndication");
			
			
			X509Certificate subjectcertificate = (X509Certificate)Input.getInputDataObject("SignedTokenProperties", "Subject");
			EntityData subject = new EntityData(subjectcertificate);
			
			X509Certificate generatorcertificate = (X509Certificate)Input.getInputDataObject("SignedTokenProperties", "Generator");
			EntityData generator = null;
			// Generator is left null when no certificate is given.
			if(generatorcertificate != null) {
				generator = new EntityData(generatorcertificate);
			}

			// Requester is the subject of the last token in the examined document. Purpose and
			// direction (inverted) are also taken from that token, so the receipt answers it.
			EntityData requester = new EntityData(lasttoken.getSignedTokenProperties().getSubject().getCertificate());
			// Date
			Date producedat = (Date)Input.getInputDataObject("SignedTokenProperties", "ProducedAt");
			// ProducedAt falls back to the current time when the input leaves it unset.
			if(producedat == null) {
				producedat = new Date();
			}
			// Direction
			
			String direction = NROperationUtils.InverseDirection(lasttoken.getSignedTokenProperties().getDirection()); 
			// NRSInfo
			NRSInfo nrsinfo = (NRSInfo)Input.getInputDataObject("SignedTokenProperties", "NRSInfo");
			// Forwarding
			Forwarding requestforreply = (Forwarding)Input.getInputDataObject("SignedTokenProperties", "RequestForReply");
			// List<Message>
			List messagelist = (List)Input.getInputDataObject("SignedTokenProperties", "Messages");
			// SearchResultList
			List searchresultlist = null;
			// OtherData
			Element OtherSignedDataObject = (Element)Input.getInputDataObject("SignedTokenProperties", "OtherSignedData");
			// Build SignedTokenProperties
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
			signedtokenproperties.setOtherSignedDataElement(OtherSignedDataObject);
			/*
			 * ################ UnsignedTokenProperties ################
			 */
			Element othertokendata = (Element)Input.getInputDataObject("Token", "UnsignedTokenProperties");
			/*
			 * ################ Token ################
			 */
			int tokennumber = getTokenListType().getTokenList().size() + 1;
			Token tokenreference = Token;
			String tokentype = "NRR - non repudiation of receipt";
			String tokenstatus = NROperationUtils.DetermineStatus(messagelist);
			// The token number is one past the current list size, for example a list holding 2
			// tokens gives number 3. The status is derived from the message list.
			token = new Token(signedtokenproperties, (Element)null, othertokendata, tokennumber, tokentype, tokenstatus);
		}catch(Exception e) {
			// Any failure, including a ClassCastException from an input value of the wrong type,
			// surfaces as ApiXMLException.
			throw new ApiXMLException(e);
		}

		return token;
	}

	/**
	 * 
	 * Unsupported for non repudiation of receipt.<br>
	 * 
	 */
	public void setTokenListType(TokenListType tokenlisttype) {
		// Unsupported
		throw new UnsupportedOperationException("setTokenListType is not allowed for Non Repudiation of Receipt");
	}

	/**
	 * 
	 * Takes the TokenListType from the NRExaminer.<br>
	 * 
	 */
	public TokenListType getTokenListType() {

		// Let us take it from the NRExaminer
		TokenListType = Examiner.getTokenListType();

		// Set TokenSigner if i have.
		if(TokenListType!=null) {
			// The list is re-read from the Examiner on every call, so a value stored in the field
			// by perform() is replaced here. Because the setter is unsupported, the list always
			// comes from the examined document.
			TokenListType.setTokenSigner(TokenSigner);
		}

		// Return
		return TokenListType;
	}

	/**
	 * 
	 * Checks parameters settings.<br>
	 * 
	 */
	public void checkParameters() throws BadApiUsageException {

		// Up to the super
		super.checkParameters();
	}

	/**
	 * 
	 * Returns the text describing this operation.<br>
	 * 
	 */
	public String getOperationName() {
		return "NRR_AffirmationOperation";
	}

	/*
	 * ----------------------- Input input data and GUI support part ---------------------------
	 */

	/**
	 * 
	 * Input for the NRR_AffirmationOperation operation.<br>
	 * 
	 */
	public static class Input extends NRInput {

		/**
		 * 
		 * The input data registry.<br>
		 * 
		 */		
		private static List REGISTRY = new ArrayList();

		/**
		 * 
		 * Static initialization for the registry.<br>
		 * 
		 */	
		static {
			// The section and key pairs must match the lookups in createTokenFromInput. The fourth
			// argument matches the sources listed there: CONFIG, API, GUI.
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "PolicyIndication", "hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier", "CONFIG", true));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "Subject", "java.security.cert.X509Certificate", "CONFIG", true));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "Generator", "java.security.cert.X509Certificate", "CONFIG", false));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "ProducedAt", "java.util.Date", "API", false));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "RequestForReply", "hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding", "CONFIG", true));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "NRSInfo", "hu.telvilia.cryptosigno.api.nr.xml.objects.NRSInfo", "API", false));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "Messages", "java.util.List", "GUI", false));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "OtherSignedData", "org.w3c.dom.Element", "API", false));
			REGISTRY.add(new InputDataItem("Token", "UnsignedTokenProperties", "org.w3c.dom.Element", "API", false));
		} 

		/**
		 * 
		 * Constructor for Input.<br>
		 * 
		 */
		public Input() {
			// The name is passed on to NRInput.
			super("NRR_Affirmation_Input");
		}

		/**
		 * 
		 * Get the input data registry for the operation.<br>
		 * 
		 */
		public List getRegistry() {
			// The registry is static, so every Input instance shares this one list, and a change
			// made through it affects all of them.
			return REGISTRY;	
		}
	}
}
