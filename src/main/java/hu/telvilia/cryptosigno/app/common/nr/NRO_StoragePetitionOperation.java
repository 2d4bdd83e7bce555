/*
 * Builds a non-repudiation-of-origin token for a storage petition from a keyed input object and
 * stores it in the inherited Token field of the NRProduceOperation base. Both constructors hand
 * the base a null token, reject a null input, assign the Input field and only then call
 * createTokenFromInput, which reads the field. That method pulls values by group and name from the
 * input, combines them into a registry id, muster roll, NRS info and signed token properties, and
 * wraps everything in a new Token. The nested Input class declares the static list of items
 * (group, name, expected type, source label, flag) that getRegistry exposes.
 */
package hu.telvilia.cryptosigno.app.common.nr;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;
import hu.telvilia.cryptosigno.api.nr.xml.objects.EntityData;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding;
import hu.telvilia.cryptosigno.api.nr.xml.objects.InitialSignature;
import hu.telvilia.cryptosigno.api.nr.xml.objects.MusterRoll;
import hu.telvilia.cryptosigno.api.nr.xml.objects.NRSInfo;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Purpose;
import hu.telvilia.cryptosigno.api.nr.xml.objects.RegistryId;
import hu.telvilia.cryptosigno.api.nr.xml.objects.SignedTokenProperties;
import hu.telvilia.cryptosigno.api.nr.xml.objects.StoragePetition;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Token;
import hu.telvilia.cryptosigno.app.common.InputDataItem;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.signing.SigningOperation;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

import telvilia.util.UTIL_;

/**
 * 
 * <p>Title: NRO_StoragePetition</p>
 * <p>Description: Operation transforming Non-Repudiation storage petition input data to an NRO token</p>
 *
 */

public class NRO_StoragePetitionOperation extends NRProduceOperation implements NR_XMLStructure
{
  protected static Log LOGGER = LogFactory.getLog(NRO_StoragePetitionOperation.class.getName());

  /**
   * Input of NR token (except technical ones)
   */
  protected Input Input = null;
    
  /**
   * Constructor of non-repudiation storage petition operation.
   * 
   * @param signingoperation specifies the operation executing signing process
   * @param input specifies the input of non-repudiation token
   * @param outfile specifies the output file name
   * @throws NullPointerException if input is null
   * @throws IllegalArgumentException if the input is incorrect
   * @throws ApiXMLException if the creation of non-repudiation token fails
   */
  public NRO_StoragePetitionOperation(SigningOperation signingoperation, Input input, String outfile) 
    throws NullPointerException,IllegalArgumentException,ApiXMLException
  {
    // The token cannot exist yet because building it needs the Input field and
    // getSigningOperation(), so the base is given null here and the real token is assigned once
    // this constructor has stored the input.
    super(signingoperation,(Token)null, outfile);

    // The check runs only after the base constructor, so a null input still constructs the
    // superclass before the exception is thrown.
    if (input==null)
    {
      throw new NullPointerException("null input");
    }

    // Input must be assigned before createTokenFromInput runs, since that method reads the field
    // rather than taking a parameter.
    Input = input;
    // Replaces the null token passed to the base with the one built from the input.
    Token = createTokenFromInput();
  }

  /**
   * Same construction order as the other constructor, with an OperationCallback passed through to
   * the base.
   */
  public NRO_StoragePetitionOperation(OperationCallback callback, SigningOperation signingoperation, Input input, String outfile) 
    throws NullPointerException,IllegalArgumentException,ApiXMLException
  {
    super(callback,signingoperation,(Token)null, outfile);

    if (input==null)
    {
      throw new NullPointerException("null input");
    }

    Input = input;
    Token = createTokenFromInput();
  } 
  
  /**
   * Create non-repudiation token from input parameters
   * 
   * @return non-repudiation token
   * @throws IllegalArgumentException
   * @throws ApiXMLException
   */
  protected Token createTokenFromInput() throws IllegalArgumentException,ApiXMLException
  {
    Token token = null;

    // check is called outside the try block, so its exceptions reach the caller unchanged, while
    // anything thrown later in this method is wrapped in ApiXMLException.
    Input.check();

    try
    {
      XMLMultipleSignature signature = null;

      //certificate of the subject, the owner of signing certificate
      X509Certificate subjectcertificate = (X509Certificate)Input.getInputDataObject("SignedTokenProperties","Subject");

      //registry identification
      String registrynumber = (String)Input.getInputDataObject("RegistryId","RegistryNumber");
      // Every getInputDataObject result is cast directly, so a stored value of the wrong type
      // throws ClassCastException, which the catch block below wraps.
      String organization = (String)Input.getInputDataObject("RegistryId", "Organization");
      String organizationunit = (String)Input.getInputDataObject("RegistryId","OrganizationUnit");
      RegistryId registryid = null;

      //if organization or organizationunit is empty we take the subject organization from certificate
      if(UTIL_.Empty(organization) || UTIL_.Empty(organizationunit)) {
        registryid = new RegistryId(subjectcertificate, registrynumber);
      } else {
        registryid = new RegistryId(organization, organizationunit, registrynumber);
      }
  
      //muster roll data
      MusterRoll musterroll = new MusterRoll(registryid);
      // The muster roll fields are copied from the input one by one, and any that were not
      // supplied are passed to the setters as null.
      musterroll.setRegistryDate((Date)Input.getInputDataObject("MusterRoll","RegistryDate"));
      musterroll.setSendIn((Forwarding)Input.getInputDataObject("MusterRoll","SendIn"));
      // The attachment count comes from the signing operation, not from the input; three signed
      // file names give a count of 3.
      musterroll.setNumberOfAttachments(getSigningOperation().getSignedFileNames().size());
      musterroll.setLabelling((String)Input.getInputDataObject("MusterRoll","Labelling"));
      musterroll.setDescription((String)Input.getInputDataObject("MusterRoll","Description"));
      musterroll.setKeywordList((List)Input.getInputDataObject("MusterRoll","Keywords"));
      musterroll.setExpirationDate((Date)Input.getInputDataObject("MusterRoll","ExpirationDate"));
      musterroll.setDeliveryNumber((String)Input.getInputDataObject("MusterRoll","DeliveryNumber"));
      musterroll.setReceivedAt((Date)Input.getInputDataObject("MusterRoll","ReceivedAt"));
      musterroll.setReceiveMethod((String)Input.getInputDataObject("MusterRoll","ReceiveMethod"));
      
      //NRS information
      //signing operation maintains the name of signature output file
      File signaturefile = new File(getSigningOperation().getWorkingFolder(),getSigningOperation().getOutputFileName());

      // The signature file is the signing operation's working folder combined with its output file
      // name, so both must already be set on the signing operation when this token is built.
      signature = new XMLMultipleSignature(signaturefile);
      InitialSignature initialsignature = new InitialSignature(signature);
      NRSInfo nrsinfo = new NRSInfo(initialsignature, musterroll);

      //purpose
      Purpose purpose = new StoragePetition(registryid);

      //policy indication
      ObjectIdentifier policyindication = (ObjectIdentifier)Input.getInputDataObject("SignedTokenProperties","PolicyIndication");

      //subject of message (the signed part of the message)
      EntityData subject = NROperationUtils.CreateSubjectEntityDataFrom(Input);

      //generator
      X509Certificate generatorcertificate = (X509Certificate)Input.getInputDataObject("SignedTokenProperties","Generator");
      EntityData generator = null;
      // Generator is optional in the registry; when no certificate is supplied the generator stays
      // null and is set as null on the properties.
      if(generatorcertificate!=null)
      {
        generator = new EntityData(generatorcertificate);
      }

      //requester
      X509Certificate requestercertificate = (X509Certificate)Input.getInputDataObject("SignedTokenProperties","Requester");
      EntityData requester = null;
      // Requester follows the same rule as the generator: it is an EntityData only when a
      // certificate is present, otherwise null.
      if(requestercertificate!=null)
      {
        requester = new EntityData(requestercertificate);
      }

      //date of message generation
      Date producedat = new Date();
      
      //message direction
      String direction = "INPUT";

      //request to reply
      Forwarding requestforreply =(Forwarding)Input.getInputDataObject("SignedTokenProperties","RequestForReply");

      //message list
      List messagelist = (List)Input.getInputDataObject("SignedTokenProperties","Messages");

      //search result list
      //invalid as NRO token
      List searchresultlist = null;

      //other signed data
      Element othersigneddataelement = (Element)Input.getInputDataObject("SignedTokenProperties","OtherSignedData");

      //create properties
      SignedTokenProperties signedtokenproperties = new SignedTokenProperties(purpose,direction);
      // Each value gathered above is set on the properties, including the nulls for missing
      // optional items and the always-null search result list.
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

      //unsigned token properties
      Element unsignedtokenpropertieselement = (Element)Input.getInputDataObject("Token","UnsignedTokenProperties");

      // The sequence number is fixed at 1, and the type and status are fixed strings.
      int number = 1;
      Token previoustoken = Token;
      String type = "NRO - non repudiation of origin";
      Token currenttoken = Token;
      String status = "OK";

      // The signed properties and the caller-supplied unsigned properties element are combined
      // with the fixed number, type and status; the second argument is always null here.
      token = new Token(signedtokenproperties,(Element)null,unsignedtokenpropertieselement,number,type,status);
    }
    catch (Exception ex)
    {
      // Every exception raised inside the try block is wrapped, runtime ones included, so failures
      // during construction arrive at the caller as ApiXMLException.
      throw new ApiXMLException(ex);
    }

    return token;
  }

  /**
   * Returns name of the operation
   * 
   * @return name of the operation
   */
  public String getOperationName()
  {
    // Returns a fixed name string.
    return "NRO_StoragePetitionOperation";
  }

  /**
   * Non repudiation storage petition input parameters
   *
   */
  public static class Input extends NRInput
  {
    /**
     * Input parameters registry
     */
    private static List REGISTRY = new ArrayList();
    /**
     * Runs once when the class loads, so the registry is filled before any Input instance exists.
     * Each entry gives a group, a name, a fully qualified type name, a source label and a boolean,
     * which is true for six items: RegistryNumber, SendIn, Labelling, PolicyIndication, Subject
     * and RequestForReply.
     */
    static
    {
      //Non-repudiation request parameters
      //first three are used for creating registry object
      REGISTRY.add(new InputDataItem("RegistryId", "RegistryNumber",       "java.lang.String",                                                     "GUI",    true));
      // Organization and OrganizationUnit are flagged false, which matches createTokenFromInput
      // falling back to the subject certificate when either is empty.
      REGISTRY.add(new InputDataItem("RegistryId", "Organization",         "java.lang.String",                                                     "GUI",    false));
      REGISTRY.add(new InputDataItem("RegistryId", "OrganizationUnit",     "java.lang.String",                                                     "GUI",    false));
      // The MusterRoll entries match the keys that createTokenFromInput reads for the muster roll
      // setters; the attachment count has no entry because it comes from the signing operation.
      REGISTRY.add(new InputDataItem("MusterRoll", "RegistryDate",         "java.util.Date",                                                       "GUI",    false));
      REGISTRY.add(new InputDataItem("MusterRoll", "SendIn",               "hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding",                         "CONFIG", true));
      REGISTRY.add(new InputDataItem("MusterRoll", "Labelling",            "java.lang.String",                                                     "GUI",    true));
      REGISTRY.add(new InputDataItem("MusterRoll", "Description",           "java.lang.String",                                                     "GUI",    false));
      REGISTRY.add(new InputDataItem("MusterRoll", "Keywords",             "java.util.List",                                                       "GUI",    false));
      REGISTRY.add(new InputDataItem("MusterRoll", "ExpirationDate",       "java.util.Date",                                                       "GUI",    false));
      REGISTRY.add(new InputDataItem("MusterRoll", "DeliveryNumber",       "java.lang.String",                                                     "GUI",    false));
      REGISTRY.add(new InputDataItem("MusterRoll", "ReceivedAt",           "java.util.Date",                                                       "GUI",    false));
      REGISTRY.add(new InputDataItem("MusterRoll", "ReceiveMethod",        "java.lang.String",                                                     "GUI",    false));
      

      //parameters defininig the signed part of token
      REGISTRY.add(new InputDataItem("SignedTokenProperties", "PolicyIndication",        "hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier",                       "CONFIG", true));
      // Subject is read in createTokenFromInput as the X509Certificate used for the registry id
      // fallback.
      REGISTRY.add(new InputDataItem("SignedTokenProperties", "Subject",                 "java.security.cert.X509Certificate",                                            "CONFIG", true));
      // These subject detail strings are not read directly in createTokenFromInput; the whole
      // Input is passed to NROperationUtils.CreateSubjectEntityDataFrom.
      REGISTRY.add(new InputDataItem("SignedTokenProperties", "SubjectOrganization",     "java.lang.String",                                                              "GUI",    false));
      REGISTRY.add(new InputDataItem("SignedTokenProperties", "SubjectOrganizationUnit", "java.lang.String",                                                              "GUI",    false));
      REGISTRY.add(new InputDataItem("SignedTokenProperties", "SubjectEmailAddress",     "java.lang.String",                                                              "GUI",    false));
      REGISTRY.add(new InputDataItem("SignedTokenProperties", "Generator",               "java.security.cert.X509Certificate",                                            "CONFIG", false));
      REGISTRY.add(new InputDataItem("SignedTokenProperties", "Requester",               "java.security.cert.X509Certificate",                                            "CONFIG", false));
      REGISTRY.add(new InputDataItem("SignedTokenProperties", "RequestForReply",         "hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding",                          "CONFIG", true));

      //message list
      REGISTRY.add(new InputDataItem("SignedTokenProperties", "Messages",       "java.util.List",                                                                "GUI",    false));
      // OtherSignedData and UnsignedTokenProperties are DOM elements labelled with the API source
      // and are cast to Element when the token is built.
      REGISTRY.add(new InputDataItem("SignedTokenProperties", "OtherSignedData", "org.w3c.dom.Element",                                                          "API",  false));

      //parameters defininig the unsigned part of token
      REGISTRY.add(new InputDataItem("Token", "UnsignedTokenProperties",  "org.w3c.dom.Element",                                                               "API",    false));
    }

    /**
     * Creates an input of the storage petition operation
     */
    public Input()
    {
      // Every instance is created under the same fixed input name.
      super("NRO_StoragePetition_Input");
    }

    public List getRegistry() 
    {
      // Returns the static list itself, so all Input instances share one registry, and a caller
      // that changes the returned list changes it for all of them.
      return REGISTRY;
    }
    
  }

}
