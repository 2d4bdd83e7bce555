/*
 * Extends XMLConstants with the local names of the XML Signature and XAdES elements and attributes
 * that the signing code reads and writes. It also declares getElement, through which each
 * implementing structure yields its DOM form. Implementers see every constant from both interfaces
 * unqualified. The names carry no prefix and no namespace, so the namespace has to come
 * separately, for example from the NAMESPACE_SPEC_ values. Because XML names are case-sensitive,
 * each string must keep its exact capitalisation.
 */
package hu.telvilia.cryptosigno.api.a2.xml;

import hu.telvilia.cryptosigno.api.ApiXMLException;

import org.w3c.dom.Element;

/**
 * Az XML műveletekhez szükséges XML információk.
 */
public interface XMLStructure extends XMLConstants {

    /**
     * Signature is the root of an XML Signature; the names from here down to Transform belong to
     * the XML Signature vocabulary.
     */
    public static final String TAG_Signature = "Signature";

    public static final String TAG_SignedInfo = "SignedInfo";

    public static final String TAG_CanonicalizationMethod = "CanonicalizationMethod";

    public static final String TAG_SignatureMethod = "SignatureMethod";

    public static final String TAG_SignatureValue = "SignatureValue";

    public static final String TAG_KeyInfo = "KeyInfo";

    /**
     * Names of the certificate and CRL children that a KeyInfo can carry inside X509Data.
     */
    public static final String TAG_X509Data = "X509Data";

    public static final String TAG_X509Certificate = "X509Certificate";

    public static final String TAG_X509IssuerName = "X509IssuerName";

    public static final String TAG_X509SerialNumber = "X509SerialNumber";

    public static final String TAG_X509CRL = "X509CRL";

    public static final String TAG_Object = "Object";

    public static final String TAG_Reference = "Reference";

    public static final String TAG_DigestMethod = "DigestMethod";

    public static final String TAG_DigestValue = "DigestValue";

    public static final String TAG_Transforms = "Transforms";

    public static final String TAG_Transform = "Transform";

    /**
     * From here on the element names belong to the XAdES vocabulary, whose QualifyingProperties
     * sits inside an Object of the signature.
     */
    public static final String TAG_QualifyingProperties = "QualifyingProperties";

    public static final String TAG_SignedProperties = "SignedProperties";

    public static final String TAG_SignedSignatureProperties = "SignedSignatureProperties";

    public static final String TAG_SigningTime = "SigningTime";

    public static final String TAG_SigningCertificate = "SigningCertificate";

    /**
     * Cert, CertDigest and IssuerSerial describe one entry of SigningCertificate and are reused by
     * the certificate reference list further down.
     */
    public static final String TAG_Cert = "Cert";

    public static final String TAG_CertDigest = "CertDigest";

    public static final String TAG_IssuerSerial = "IssuerSerial";

    /**
     * Identifier, Description and the DocumentationReferences pair make up a XAdES
     * ObjectIdentifier.
     */
    public static final String TAG_Identifier = "Identifier";

    public static final String TAG_Description = "Description";

    public static final String TAG_DocumentationReferences = "DocumentationReferences";

    public static final String TAG_DocumentationReference = "DocumentationReference";

    public static final String TAG_ObjectIdentifier = "ObjectIdentifier";

    /**
     * NoticeRef holds an Organization and NoticeNumbers, whose entries are int elements; the
     * lowercase name is the element's real name, not a Java type.
     */
    public static final String TAG_NoticeRef = "NoticeRef";

    public static final String TAG_Organization = "Organization";

    public static final String TAG_NoticeNumbers = "NoticeNumbers";

    public static final String TAG_int = "int";

    public static final String TAG_SPUserNotice = "SPUserNotice";

    public static final String TAG_ExplicitText = "ExplicitText";

    /**
     * A SignaturePolicyIdentifier holds either SignaturePolicyImplied or a SignaturePolicyId with
     * its SigPolicyId, SigPolicyHash and optional qualifiers such as SPURI and SPUserNotice.
     */
    public static final String TAG_SignaturePolicyIdentifier = "SignaturePolicyIdentifier";

    public static final String TAG_SignaturePolicyImplied = "SignaturePolicyImplied";

    public static final String TAG_SignaturePolicyId = "SignaturePolicyId";

    public static final String TAG_SigPolicyId = "SigPolicyId";

    public static final String TAG_SigPolicyHash = "SigPolicyHash";

    public static final String TAG_SigPolicyQualifiers = "SigPolicyQualifiers";

    public static final String TAG_SigPolicyQualifier = "SigPolicyQualifier";

    public static final String TAG_SPURI = "SPURI";

    public static final String TAG_SignatureProductionPlace = "SignatureProductionPlace";

    public static final String TAG_City = "City";

    public static final String TAG_StateOrProvince = "StateOrProvince";

    public static final String TAG_PostalCode = "PostalCode";

    public static final String TAG_CountryName = "CountryName";

    /**
     * SignerRole carries ClaimedRoles, asserted by the signer, and CertifiedRoles, backed by
     * attribute certificates.
     */
    public static final String TAG_SignerRole = "SignerRole";

    public static final String TAG_ClaimedRoles = "ClaimedRoles";

    public static final String TAG_ClaimedRole = "ClaimedRole";

    public static final String TAG_CertifiedRoles = "CertifiedRoles";

    public static final String TAG_CertifiedRole = "CertifiedRole";

    public static final String TAG_SignedDataObjectProperties = "SignedDataObjectProperties";

    public static final String TAG_DataObjectFormat = "DataObjectFormat";

    public static final String TAG_MimeType = "MimeType";

    public static final String TAG_Encoding = "Encoding";

    public static final String TAG_ObjectReference = "ObjectReference";

    /**
     * A commitment indication applies either to AllSignedDataObjects or to listed ObjectReference
     * entries, mirroring the ALL and PERPIECE commitment codes.
     */
    public static final String TAG_CommitmentTypeIndication = "CommitmentTypeIndication";

    public static final String TAG_CommitmentTypeId = "CommitmentTypeId";

    public static final String TAG_CommitmentTypeQualifiers = "CommitmentTypeQualifiers";

    public static final String TAG_CommitmentTypeQualifier = "CommitmentTypeQualifier";

    public static final String TAG_AllSignedDataObjects = "AllSignedDataObjects";

    /**
     * Data object timestamps cover either all signed objects or selected ones, which are listed
     * with Include elements.
     */
    public static final String TAG_AllDataObjectsTimeStamp = "AllDataObjectsTimeStamp";

    public static final String TAG_IndividualDataObjectsTimeStamp = "IndividualDataObjectsTimeStamp";

    public static final String TAG_UnsignedProperties = "UnsignedProperties";

    public static final String TAG_UnsignedSignatureProperties = "UnsignedSignatureProperties";

    public static final String TAG_EncapsulatedX509Certificate = "EncapsulatedX509Certificate";

    public static final String TAG_EncapsulatedCRLValue = "EncapsulatedCRLValue";

    public static final String TAG_EncapsulatedOCSPValue = "EncapsulatedOCSPValue";

    public static final String TAG_TimeStamp = "TimeStamp";

    /**
     * EncapsulatedTimeStamp holds the encoded time-stamp token itself.
     */
    public static final String TAG_EncapsulatedTimeStamp = "EncapsulatedTimeStamp";

    public static final String TAG_SignatureTimeStamp = "SignatureTimeStamp";

    public static final String TAG_Include = "Include";

    /**
     * Complete references point to certificates and revocation data (CRLs and OCSP responses) by
     * digest and identifier without embedding them; CertificateValues and RevocationValues further
     * down embed the data itself.
     */
    public static final String TAG_CompleteCertificateRefs = "CompleteCertificateRefs";

    public static final String TAG_CertRefs = "CertRefs";

    public static final String TAG_CompleteRevocationRefs = "CompleteRevocationRefs";

    public static final String TAG_CRLRefs = "CRLRefs";

    public static final String TAG_CRLRef = "CRLRef";

    public static final String TAG_CRLIdentifier = "CRLIdentifier";

    public static final String TAG_DigestAlgAndValue = "DigestAlgAndValue";

    public static final String TAG_Issuer = "Issuer";

    public static final String TAG_IssueTime = "IssueTime";

    public static final String TAG_Number = "Number";

    /**
     * An OCSP reference identifies a response by ResponderID and ProducedAt, alongside its digest.
     */
    public static final String TAG_OCSPRefs = "OCSPRefs";

    public static final String TAG_OCSPRef = "OCSPRef";

    public static final String TAG_OCSPIdentifier = "OCSPIdentifier";

    public static final String TAG_ResponderID = "ResponderID";

    public static final String TAG_ProducedAt = "ProducedAt";

    public static final String TAG_AttributeCertificateRefs = "AttributeCertificateRefs";

    public static final String TAG_AttributeRevocationRefs = "AttributeRevocationRefs";

    /**
     * Timestamps over the signature together with its references, or over the references only,
     * matching the COMPLEMENTARYTIMESTAMP_ codes.
     */
    public static final String TAG_SigAndRefsTimeStamp = "SigAndRefsTimeStamp";

    public static final String TAG_RefsOnlyTimeStamp = "RefsOnlyTimeStamp";

    public static final String TAG_CertificateValues = "CertificateValues";

    public static final String TAG_RevocationValues = "RevocationValues";

    public static final String TAG_CRLValues = "CRLValues";

    public static final String TAG_OCSPValues = "OCSPValues";

    /**
     * ArchiveTimeStamp covers the signature together with all of its validation data.
     */
    public static final String TAG_ArchiveTimeStamp = "ArchiveTimeStamp";

    /**
     * A CounterSignature wraps another Signature that signs this one.
     */
    public static final String TAG_CounterSignature = "CounterSignature";

    /**
     * Attribute names start here; ATT_MimeType, ATT_Encoding and ATT_ObjectReference hold the same
     * strings as TAG_MimeType, TAG_Encoding and TAG_ObjectReference, so only the prefix tells
     * whether an attribute or an element is meant.
     */
    public static final String ATT_Id = "Id";

    public static final String ATT_Algorithm = "Algorithm";

    public static final String ATT_MimeType = "MimeType";

    public static final String ATT_FileName = "FileName";

    public static final String ATT_Encoding = "Encoding";

    public static final String ATT_Target = "Target";

    public static final String ATT_URI = "URI";

    public static final String ATT_Qualifier = "Qualifier";

    public static final String ATT_Type = "Type";

    public static final String ATT_ObjectReference = "ObjectReference";

    public static final String ATT_referencedData = "referencedData";

    /**
     * Element names resume after the attribute block, here for the validation data of attribute
     * authorities.
     */
    public static final String TAG_AttrAuthoritiesCertValues = "AttrAuthoritiesCertValues";

    public static final String TAG_AttributeRevocationValues = "AttributeRevocationValues";

    /**
     * The two alternatives for naming an OCSP responder inside ResponderID: by its name or by a
     * hash of its key.
     */
    public static final String TAG_ByName = "ByName";

    public static final String TAG_ByKey = "ByKey";
    
    /**
     * Az XML struktúra XML reprezentációjának visszaadása.
     *
     * @return az XML reprezentáció ({@code org.w3c.dom.Element})
     * @throws ApiXMLException
     */
    public Element getElement() throws ApiXMLException;
}
