package hu.telvilia.cryptosigno.app.common.nr;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier;
import hu.telvilia.cryptosigno.api.nr.NRTokenSigner;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenListType;
import hu.telvilia.cryptosigno.api.nr.xml.objects.EntityData;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding;
import hu.telvilia.cryptosigno.api.nr.xml.objects.InitialSignature;
import hu.telvilia.cryptosigno.api.nr.xml.objects.MusterRoll;
import hu.telvilia.cryptosigno.api.nr.xml.objects.NRSInfo;
import hu.telvilia.cryptosigno.api.nr.xml.objects.RegistryId;
import hu.telvilia.cryptosigno.api.nr.xml.objects.RolloutAffirmation;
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
 * An operation to create a new NRToken and sign it.
 * 
 * NROOperationInputIndicator : NRO_RolloutAffirmation_Input
 * 
 */
public class NRO_RolloutAffirmationOperation extends NRProduceOperation implements NR_XMLStructure {

	/**
	 * LOGGER
	 */
	protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.nr.NRO_RolloutAffirmationOperation");
	
	/**
	 * Input
	 */
	protected Input Input;

	/**
	 * Examiner
	 */
	protected NRExaminer Examiner;
	
	/**
	 * Initializes a newly created object.
	 * 
	 * @param callback
	 *            callback
	 * @param nrtokensdocument
	 *            nrtokensdocument
	 * @param input
	 *            input
	 * @throws NullPointerException
	 *             if NULL arguments
	 * @throws ApiXMLException
	 *             if error occurs
	 */
	public NRO_RolloutAffirmationOperation(OperationCallback callback, Document nrtokensdocument, Input input) 
		throws NullPointerException, ApiXMLException {
		super(callback);
		
		// Both arguments are checked before any field is touched; the document is needed to build
		// the Examiner.
		if (nrtokensdocument == null) throw new NullPointerException("null nrtokensdocument");
		if (input == null) throw new NullPointerException("null input");
		
		ModalDialog = null;
		WorkingFolder = null;
		OutputFileName = null;
		OutputStream = null;
		TokenListType = null;
		Token = null;
		TokenSigner = null;
		SigningOperation = null;

		// Must be created before createTokenFromInput, which reads the document only through
		// getExaminer(). Input is likewise set before that call.
		Examiner = new NRExaminer(nrtokensdocument);
		Input = input;
		Token = createTokenFromInput();
	}
			
	/**
	 * Initializes a newly created object.
	 * 
	 * @param callback
	 *            callback
	 * @param nrtokensdocument
	 *            nrtokensdocument
	 * @param input
	 *            input
	 * @param tokensigner
	 *            tokensigner
	 * @throws NullPointerException
	 *             if NULL arguments
	 * @throws ApiXMLException
	 *             if error occurs
	 */
	public NRO_RolloutAffirmationOperation(OperationCallback callback, Document nrtokensdocument, Input input, NRTokenSigner tokensigner) 
		throws NullPointerException, ApiXMLException {
		this(callback, nrtokensdocument, input);

		// Checked only after this(...) has built the token, so a null signer is rejected after the
		// document has already been examined.
		if (tokensigner == null) throw new NullPointerException("null tokensigner");
		TokenSigner = tokensigner;
	}
	
	/**
	 * Returns the NRExaminer object
	 * 
	 * @return the NRExaminer object
	 */
	public NRExaminer getExaminer() {
		return Examiner;
	}
	
	/**
	 * Creates a new Token instance according to the Input object.
	 * 
	 * @return a new Token instance according to the Input object
	 * @throws IllegalArgumentException
	 *             if input invalid
	 * @throws ApiXMLException
	 *             if error occurs
	 */
	protected Token createTokenFromInput() throws IllegalArgumentException, ApiXMLException {
		Token token = null;
		// Outside the try, so exceptions from check() are not wrapped. Everything raised while
		// walking the token chain below is wrapped in ApiXMLException.
		Input.check();
		try {
			// The new token is derived from the existing chain: the subject comes from the first
			// token, while muster roll, initial signature, requester and direction come from the
			// last token.
			Token firsttoken = getExaminer().getFirstToken();
			EntityData firstsubject = firsttoken.getSignedTokenProperties().getSubject();

			MusterRoll musterroll = NROperationUtils.Clone(getExaminer().getMusterRollFromLastToken());

			Token lasttoken = getExaminer().getLastToken();
			// Requires the last token to carry NRSInfo with an initial signature. A null anywhere
			// in this chain becomes a NullPointerException, which the catch below rethrows as
			// ApiXMLException.
			InitialSignature lastinitialsignature = lasttoken.getSignedTokenProperties().getNRSInfo().getInitialSignature();
			// A new InitialSignature holding the same three elements as the last token's one.
			InitialSignature initialsignature = new InitialSignature(lastinitialsignature.getSignedInfoElement(), lastinitialsignature.getSignatureValueElement(), lastinitialsignature.getSignedPropertiesElement());
			NRSInfo nrsinfo = new NRSInfo(initialsignature, musterroll);
			
			RegistryId registry_id = musterroll.getRegistryId();
			// Rebuilt from the three parts of the muster roll's registry id and used as the target
			// of the affirmation.
			RegistryId registryid = new RegistryId(registry_id.getOrganization(), registry_id.getOrganizationUnit(), registry_id.getRegistryNumber());
			RolloutAffirmation purpose = new RolloutAffirmation(registryid);
			ObjectIdentifier policyindication = (ObjectIdentifier) Input.getInputDataObject("SignedTokenProperties", "PolicyIndication");
			EntityData subject = firstsubject;
			X509Certificate generatorcertificate = (X509Certificate) Input.getInputDataObject("SignedTokenProperties", "Generator");
			EntityData generator = null;
			if (generatorcertificate != null) generator = new EntityData(generatorcertificate);
			// The requester is the subject of the last token.
			EntityData requester = new EntityData(lasttoken.getSignedTokenProperties().getSubject().getCertificate());
			Date producedat = (Date) Input.getInputDataObject("SignedTokenProperties", "ProducedAt");
			// ProducedAt is optional for this operation; when absent the current time is used.
			if (producedat == null) producedat = new Date();
			// The direction is the inverse of the last token's direction.
			String direction = NROperationUtils.InverseDirection(lasttoken.getSignedTokenProperties().getDirection());
			Forwarding requestforreply = (Forwarding) Input.getInputDataObject("SignedTokenProperties", "RequestForReply");
			List messagelist = (List) Input.getInputDataObject("SignedTokenProperties", "Messages");
			Element othersigneddataelement = (Element) Input.getInputDataObject("SignedTokenProperties", "OtherSignedData");
			
			SignedTokenProperties signedtokenproperties = new SignedTokenProperties(purpose, direction);
			signedtokenproperties.setPolicyIndication(policyindication);
			signedtokenproperties.setSubject(subject);
			signedtokenproperties.setGenerator(generator);
			signedtokenproperties.setRequester(requester);
			signedtokenproperties.setProducedAt(producedat);
			signedtokenproperties.setRequestForReply(requestforreply);
			signedtokenproperties.setNRSInfo(nrsinfo);
			signedtokenproperties.setMessageList(messagelist);
			signedtokenproperties.setSearchResultList(null);
			signedtokenproperties.setOtherSignedDataElement(othersigneddataelement);
			
			Element unsignedtokenpropertieselement = (Element) Input.getInputDataObject("Token", "UnsignedTokenProperties");
			// Unlike the petition's fixed OK, the status here is derived from the message list.
			token = new Token(signedtokenproperties, (Element) null, unsignedtokenpropertieselement, 1, "NRO - non repudiation of origin", NROperationUtils.DetermineStatus(messagelist));
		} catch (Exception e) {
			throw new ApiXMLException(e);
		}

		return token;
	}
	
	/**
	 * Sets the TokenListType List object
	 * 
	 * @param tokenlisttype tokenlisttype
	 * @throws UnsupportedOperationException
	 *             each times
	 */
	public void setTokenListType(TokenListType tokenlisttype) {
		throw new UnsupportedOperationException("setTokenListType is not allowed for Non Repudiation of Receipt");
	}
	
	/**
	 * Returns null object each times
	 * 
	 * @return null object each times
	 */
	public TokenListType getTokenListType() {
		// Always null, whatever the inherited TokenListType field holds.
		return null;
	}
	
	/**
	 * Validates any object parameters, if some is invalid, throws an exception
	 * 
	 * @throws BadApiUsageException if some parameters invalid
	 */
	public void checkParameters() throws BadApiUsageException {
		super.checkParameters();
	}

	/**
	 * Returns the name of the operation
	 * 
	 * @return the name of the operation
	 */
	public String getOperationName() {
		return "NRO_RolloutAffirmationOperation";
	}

	/**
	 * The NRO_RolloutAffirmationOperation operation's input data collector class
	 * 
	 */
	public static class Input extends NRInput {
		
		/**
		 * REGISTRY
		 */
		private static List REGISTRY = new ArrayList();

		static {
			// No Petition, Subject or Requester entries: the purpose, subject and requester all
			// come from the existing tokens. ProducedAt is the only item here that the petition
			// input lacks.
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "PolicyIndication", "hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier", "CONFIG", true));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "Generator", "java.security.cert.X509Certificate", "CONFIG", false));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "RequestForReply", "hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding", "CONFIG", true));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "ProducedAt", "java.util.Date", "API", false));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "Messages", "java.util.List", "GUI", false));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "OtherSignedData", "org.w3c.dom.Element", "API", false));
			REGISTRY.add(new InputDataItem("Token", "UnsignedTokenProperties", "org.w3c.dom.Element", "API", false));
		}

		/**
		 * Initializes a newly created object.
		 */
		public Input() {
			super("NRO_RolloutAffirmation_Input");
		}

		/**
		 * Returns REGISTRY List object
		 * 
		 * @return REGISTRY List object
		 */
		public List getRegistry() {
			// Returns the shared static list itself, so a change made through it affects every
			// Input instance.
			return REGISTRY;
		}
	}

}
