/*
 * Builds an unsigned non-repudiation token with a petition purpose from values gathered in a
 * nested Input collector, and keeps it in the inherited Token field. The constructor clears the
 * inherited state, stores the Input and then calls createTokenFromInput, so the token exists as
 * soon as the object does. That method checks the Input, reads each item by group and name, fills
 * a SignedTokenProperties and wraps it in a Token. The four-argument constructor adds a signer
 * only after that token is built. Input's static registry names every item the method reads, with
 * its expected class.
 */
package hu.telvilia.cryptosigno.app.common.nr;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier;
import hu.telvilia.cryptosigno.api.nr.NRTokenSigner;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenListType;
import hu.telvilia.cryptosigno.api.nr.xml.objects.EntityData;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Petition;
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
 * An operation to create a new NRToken.
 * 
 * NROOperationInputIndicator : NRO_Petition_Input
 * 
 */
public class NRO_PetitionOperation extends NRProduceOperation implements NR_XMLStructure {

	/**
	 * LOGGER
	 */
	protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.nr.NRO_PetitionOperation");

	/**
	 * Input
	 */
	protected Input Input;

	/**
	 * Initializes a newly created object.
	 * 
	 * @param callback
	 *            callback
	 * @param input
	 *            input
	 * @throws NullPointerException
	 *             if NULL arguments
	 * @throws ApiXMLException
	 *             if error occurs
	 */
	public NRO_PetitionOperation(OperationCallback callback, Input input) throws NullPointerException, ApiXMLException {
		super(callback);
		// This runs after super(callback), so the callback has already reached the superclass when
		// a null input is rejected.
		if (input == null) throw new NullPointerException("null input");
		
		// Resets each inherited field. Token is set again below, and TokenSigner only by the
		// three-argument constructor.
		ModalDialog = null;
		WorkingFolder = null;
		OutputFileName = null;
		OutputStream = null;
		TokenListType = null;
		Token = null;
		TokenSigner = null;
		SigningOperation = null;

		// Must come before createTokenFromInput, which reads this field and calls check() on it.
		// Swapping the two lines would use a null Input.
		Input = input;
		Token = createTokenFromInput();
	}
	
	/**
	 * Initializes a newly created object.
	 * 
	 * @param callback
	 *            callback
	 * @param input
	 *            input
	 * @param tokensigner
	 *            tokensigner
	 * @throws NullPointerException
	 *             if NULL arguments
	 * @throws ApiXMLException
	 *             if error occurs
	 */
	public NRO_PetitionOperation(OperationCallback callback, Input input, NRTokenSigner tokensigner) 
		throws NullPointerException, ApiXMLException {
		// Delegating builds the token first, so a null tokensigner is rejected only after
		// createTokenFromInput has already run.
		this(callback, input);

		if (tokensigner == null) throw new NullPointerException("null tokensigner");
		TokenSigner = tokensigner;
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
		// check() sits outside the try, so its exceptions propagate as thrown. Any exception
		// inside the try, including a ClassCastException from a value of the wrong type, is
		// wrapped in ApiXMLException.
		Input.check();
		try {
			// The value is cast to Petition, so a Purpose of any other subtype fails here.
			Purpose purpose = (Petition) Input.getInputDataObject("SignedTokenProperties", "Petition");
			ObjectIdentifier policyindication = (ObjectIdentifier) Input.getInputDataObject("SignedTokenProperties", "PolicyIndication");
			X509Certificate subjectcertificate = (X509Certificate) Input.getInputDataObject("SignedTokenProperties", "Subject");
			// The subject EntityData comes from a helper that takes the whole Input.
			EntityData subject = NROperationUtils.CreateSubjectEntityDataFrom(Input);
			X509Certificate generatorcertificate = (X509Certificate) Input.getInputDataObject("SignedTokenProperties", "Generator");
			EntityData generator = null;
			// Generator is optional. With no certificate it stays null and is passed to
			// setGenerator as null; requester is handled the same way.
			if (generatorcertificate != null) generator = new EntityData(generatorcertificate);
			EntityData requester = null;
			X509Certificate requestercertificate = (X509Certificate) Input.getInputDataObject("SignedTokenProperties", "Requester");
			if (requestercertificate != null) requester = new EntityData(requestercertificate);
			// The production time is the moment the token is built, and no input item overrides
			// it.
			Date producedat = new Date();
			// Every petition token gets the fixed direction "INPUT".
			String direction = "INPUT";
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
			// A petition carries no NRS info and no search results, so both are set to null
			// explicitly.
			signedtokenproperties.setNRSInfo(null);
			signedtokenproperties.setMessageList(messagelist);
			signedtokenproperties.setSearchResultList(null);
			signedtokenproperties.setOtherSignedDataElement(othersigneddataelement);
			
			Element unsignedtokenpropertieselement = (Element) Input.getInputDataObject("Token", "UnsignedTokenProperties");
			// The null signature element means the token is created unsigned. The version 1,
			// description and status "OK" are fixed for this operation.
			token = new Token(signedtokenproperties, (Element) null, unsignedtokenpropertieselement, 1, "NRO - non repudiation of origin", "OK");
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
		// Always throws, so no token list type can be attached to this operation.
		throw new UnsupportedOperationException("setTokenListType is not allowed for Non Repudiation of Origin");
	}

	/**
	 * Validates any object parameters, if some is invalid, throws an exception
	 * 
	 * @throws BadApiUsageException if some parameters invalid
	 */
	public void checkParameters() throws BadApiUsageException {
		// Adds no checks of its own beyond the superclass.
		super.checkParameters();
	}

	/**
	 * Returns the name of the operation
	 * 
	 * @return the name of the operation
	 */
	public String getOperationName() {
		return "NRO_PetitionOperation";
	}

	/**
	 * The NRO_PetitionOperation operation's input data collector class
	 * 
	 */
	public static class Input extends NRInput {
		
		/**
		 * REGISTRY
		 */
		private static List REGISTRY = new ArrayList();

		static {
			// Each entry gives the group and name used as keys by getInputDataObject, the expected
			// value class name, a source tag and a boolean flag. The flag is true for Petition,
			// PolicyIndication, Subject and RequestForReply.
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "Petition", "hu.telvilia.cryptosigno.api.nr.xml.objects.Petition", "API", true));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "PolicyIndication", "hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier", "CONFIG", true));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "Subject", "java.security.cert.X509Certificate", "CONFIG", true));
			// createTokenFromInput does not read the three Subject* strings itself; only the
			// subject helper receives them through Input.
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "SubjectOrganization", "java.lang.String", "GUI", false));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "SubjectOrganizationUnit", "java.lang.String", "GUI", false));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "SubjectEmailAddress", "java.lang.String", "GUI", false));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "Generator", "java.security.cert.X509Certificate", "CONFIG", false));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "Requester", "java.security.cert.X509Certificate", "CONFIG", false));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "RequestForReply", "hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding", "CONFIG", true));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "Messages", "java.util.List", "GUI", false));
			REGISTRY.add(new InputDataItem("SignedTokenProperties", "OtherSignedData", "org.w3c.dom.Element", "API", false));
			// This item belongs to group "Token" rather than "SignedTokenProperties", and it is
			// read with that group key.
			REGISTRY.add(new InputDataItem("Token", "UnsignedTokenProperties", "org.w3c.dom.Element", "API", false));
		}

		/**
		 * Initializes a newly created object.
		 */
		public Input() {
			// Passes the indicator name "NRO_Petition_Input" to NRInput.
			super("NRO_Petition_Input");
		}

		/**
		 * Returns REGISTRY List object
		 * 
		 * @return REGISTRY List object
		 */
		public List getRegistry() {
			// Returns the shared static list itself, so a change made through any instance is seen
			// by every Input.
			return REGISTRY;
		}
	}

}
