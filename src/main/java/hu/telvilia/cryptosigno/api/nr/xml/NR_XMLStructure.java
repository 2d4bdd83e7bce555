package hu.telvilia.cryptosigno.api.nr.xml;

import hu.telvilia.cryptosigno.api.a2.xml.XMLConstants;

/**
 * Names of the XML structure of the non-repudiation tokens (EANR): the namespace and the local
 * names of the elements and attributes that the token objects read and write.
 */
public interface NR_XMLStructure extends XMLConstants {

    /** Namespace of every EANR element. */
    public static final String NAMESPACE_SPEC_EANR = "http://www.telvilia.hu/ns/eanr/v1.0.0#";

    /** Prefix declared for the EANR namespace on the root of a token document. */
    public static final String PREFIX_EANR = "eanr";

    public static final String TAG_NRTokens = "NRTokens";
    public static final String TAG_NRToken = "NRToken";
    public static final String TAG_SignedTokenProperties = "SignedTokenProperties";
    public static final String TAG_UnsignedTokenProperties = "UnsignedTokenProperties";
    public static final String TAG_Petition = "Petition";
    public static final String TAG_Affirmation = "Affirmation";
    public static final String TAG_Notification = "Notification";
    public static final String TAG_StoragePetition = "StoragePetition";
    public static final String TAG_RetrievalPetition = "RetrievalPetition";
    public static final String TAG_LendPetition = "LendPetition";
    public static final String TAG_RolloutPetition = "RolloutPetition";
    public static final String TAG_RolloutAffirmation = "RolloutAffirmation";
    public static final String TAG_ValidityPeriodNotification = "ValidityPeriodNotification";
    public static final String TAG_Target = "Target";
    public static final String TAG_RetrievalTarget = "RetrievalTarget";
    public static final String TAG_RegistryIds = "RegistryIds";
    public static final String TAG_Period = "Period";
    public static final String TAG_FromDateInclusive = "FromDateInclusive";
    public static final String TAG_ToDateInclusive = "ToDateInclusive";
    public static final String TAG_ExpirationInformations = "ExpirationInformations";
    public static final String TAG_ExpirationInformation = "ExpirationInformation";
    public static final String TAG_PolicyIndication = "PolicyIndication";
    public static final String TAG_PolicyId = "PolicyId";
    public static final String TAG_Subject = "Subject";
    public static final String TAG_Generator = "Generator";
    public static final String TAG_Requester = "Requester";
    public static final String TAG_ProducedAt = "ProducedAt";
    public static final String TAG_Direction = "Direction";
    public static final String TAG_RequestForOnlineReply = "RequestForOnlineReply";
    public static final String TAG_RequestForOfflineReply = "RequestForOfflineReply";
    public static final String TAG_NRSInfo = "NRSInfo";
    public static final String TAG_Messages = "Messages";
    public static final String TAG_Message = "Message";
    public static final String TAG_Text = "Text";
    public static final String TAG_ErrNO = "ErrNO";
    public static final String TAG_SearchResult = "SearchResult";
    public static final String TAG_OtherSignedData = "OtherSignedData";
    public static final String TAG_Name = "Name";
    public static final String TAG_EmailAddress = "EmailAddress";
    public static final String TAG_EntityCertificate = "EntityCertificate";
    public static final String TAG_CertID = "CertID";
    public static final String TAG_InitialSignature = "InitialSignature";
    public static final String TAG_MusterRoll = "MusterRoll";
    public static final String TAG_RegistryId = "RegistryId";
    public static final String TAG_Organization = "Organization";
    public static final String TAG_OrganizationUnit = "OrganizationUnit";
    public static final String TAG_Description = "Description";
    public static final String TAG_RegistryNumber = "RegistryNumber";
    public static final String TAG_RegistryDate = "RegistryDate";
    public static final String TAG_ReceivedAt = "ReceivedAt";
    public static final String TAG_ReceiveMethod = "ReceiveMethod";
    public static final String TAG_DeliveryNumber = "DeliveryNumber";
    public static final String TAG_OnlineSendIn = "OnlineSendIn";
    public static final String TAG_OfflineSendIn = "OfflineSendIn";
    public static final String TAG_Protocol = "Protocol";
    public static final String TAG_AgentName = "AgentName";
    public static final String TAG_AgentVersion = "AgentVersion";
    public static final String TAG_Medium = "Medium";
    public static final String TAG_Person = "Person";
    public static final String TAG_MusterRollNumber = "MusterRollNumber";
    public static final String TAG_NumberOfAttachments = "NumberOfAttachments";
    public static final String TAG_Labelling = "Labelling";
    public static final String TAG_Keywords = "Keywords";
    public static final String TAG_Keyword = "Keyword";
    public static final String TAG_ExpirationDate = "ExpirationDate";
    public static final String TAG_AcceptanceDate = "AcceptanceDate";

    /** Names of the XMLDSig and XAdES elements that the tokens carry. */
    public static final String TAG_Signature = "Signature";
    public static final String TAG_SignedInfo = "SignedInfo";
    public static final String TAG_SignatureValue = "SignatureValue";
    public static final String TAG_SignedProperties = "SignedProperties";
    public static final String TAG_CertDigest = "CertDigest";
    public static final String TAG_DigestMethod = "DigestMethod";
    public static final String TAG_DigestValue = "DigestValue";
    public static final String TAG_IssuerSerial = "IssuerSerial";
    public static final String TAG_X509IssuerName = "X509IssuerName";
    public static final String TAG_X509SerialNumber = "X509SerialNumber";
    public static final String TAG_EncapsulatedX509Certificate = "EncapsulatedX509Certificate";

    /** Attributes of NRToken. */
    public static final String ATT_TokenType = "TokenType";
    public static final String ATT_Number = "Number";
    public static final String ATT_Status = "Status";
    public static final String ATT_Type = "Type";
    public static final String ATT_Id = "Id";
}
