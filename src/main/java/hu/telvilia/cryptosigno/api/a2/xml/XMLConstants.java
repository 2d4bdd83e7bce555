/*
 * Collects the shared constants of the signing code: namespace URIs, XML Signature and XAdES
 * identifiers for canonicalization, transforms, signatures and digests, and small integer codes
 * that choose which optional signature parts to produce. As fields of an interface, all of them
 * are implicitly public static final. Every string and int here is a compile-time constant that
 * the compiler copies into the classes that use it, so a changed value only takes effect once
 * those classes are recompiled too.
 */
package hu.telvilia.cryptosigno.api.a2.xml;

/**
 * XML konstansok.
 */
public interface XMLConstants {

    public static final String NAMESPACE_SPEC_NS = "http://www.w3.org/2000/xmlns/";

    public static final String NAMESPACE_SPEC_XMLDSIG = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Two XAdES namespace versions are kept side by side; ENCODING_DER, REF_TYPE_SignedProperties
     * and the COMMITMENT_ strings below are all built on this 1.2.2 one.
     */
    public static final String NAMESPACE_SPEC_XADES = "http://uri.etsi.org/01903/v1.2.2#";
    
    public static final String NAMESPACE_SPEC_XADES_132 = "http://uri.etsi.org/01903/v1.3.2#";

    /**
     * Namespaces for the program's own elements, kept apart from the standard ones above.
     */
    public static final String NAMESPACE_SPEC_TELVILIA_CS = "http://www.vendor.example/ns/cs#";

    public static final String NAMESPACE_SPEC_TELVILIA_TEST = "http://www.vendor.example/ns/test#";

    public static final String ENCODING_DER = "http://uri.etsi.org/01903/v1.2.2#DER";

    public static final String REF_TYPE_Object = "http://www.w3.org/2000/09/xmldsig#Object";

    public static final String REF_TYPE_Manifest = "http://www.w3.org/2000/09/xmldsig#Manifest";

    public static final String REF_TYPE_SignatureProperties = "http://www.w3.org/2000/09/xmldsig#SignatureProperties";

    public static final String REF_TYPE_SignedProperties = "http://uri.etsi.org/01903/v1.2.2#SignedProperties";
    
    /**
     * Unlike REF_TYPE_SignedProperties above, these _132 reference types have no version segment
     * before the fragment, so the two SignedProperties types never compare equal.
     */
    public static final String REF_TYPE_SignedProperties_132 = "http://uri.etsi.org/01903#SignedProperties";
    
    public static final String REF_TYPE_CountersignedSignature_132 = "http://uri.etsi.org/01903#CountersignedSignature";

    /**
     * Codes for where the signature sits relative to the data it signs.
     */
    public static final int TYPE_ENVELOPED = 1;

    public static final int TYPE_ENVELOPING = 2;

    public static final String C14N_OMIT_COMMENTS = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    public static final String C14N_WITH_COMMENTS = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";

    public static final String C14N_EXCL_OMIT_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#";

    public static final String C14N_EXCL_WITH_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
    
    public static final String C14N11_OMIT_COMMENTS = "http://www.w3.org/2006/12/xml-c14n11";
    
    public static final String C14N11_WITH_COMMENTS = "http://www.w3.org/2006/12/xml-c14n11#WithComments";

    /**
     * The TRANSFORM_C14N constants hold exactly the same strings as the matching C14N constants,
     * and the C14N11 pair further down does the same, so a canonicalization URI compares equal
     * whichever name produced it.
     */
    public static final String TRANSFORM_C14N_OMIT_COMMENTS = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    public static final String TRANSFORM_C14N_WITH_COMMENTS = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";

    public static final String TRANSFORM_C14N_EXCL_OMIT_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#";

    public static final String TRANSFORM_C14N_EXCL_WITH_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";

    public static final String TRANSFORM_XSLT = "http://www.w3.org/TR/1999/REC-xslt-19991116";

    public static final String TRANSFORM_BASE64_DECODE = "http://www.w3.org/2000/09/xmldsig#base64";

    public static final String TRANSFORM_XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";

    public static final String TRANSFORM_ENVELOPED_SIGNATURE = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

    public static final String TRANSFORM_XPOINTER = "http://www.w3.org/TR/2001/WD-xptr-20010108";

    public static final String TRANSFORM_XPATH2FILTER04 = "http://www.w3.org/2002/04/xmldsig-filter2";
    
    public static final String TRANSFORM_C14N11_OMIT_COMMENTS = "http://www.w3.org/2006/12/xml-c14n11";

    public static final String TRANSFORM_C14N11_WITH_COMMENTS = "http://www.w3.org/2006/12/xml-c14n11#WithComments";

    /**
     * Signature algorithm URIs: RSA comes with four digest strengths, DSA only with SHA-1.
     */
    public static final String SIG_ALG_DSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";

    public static final String SIG_ALG_RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

    public static final String SIG_ALG_RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    public static final String SIG_ALG_RSA_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";

    public static final String SIG_ALG_RSA_SHA512 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";

    public static final String DIGEST_ALG_SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";

    public static final String DIGEST_ALG_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";

    public static final String DIGEST_ALG_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#sha384";

    public static final String DIGEST_ALG_SHA512 = "http://www.w3.org/2001/04/xmlenc#sha512";

    /**
     * RIPEMD-160 has no ALG_SET counterpart below.
     */
    public static final String DIGEST_ALG_RIPEMD160 = "http://www.w3.org/2001/04/xmlenc#ripemd160";

    /**
     * Digest names in the form java.security.MessageDigest.getInstance accepts, matching the first
     * four DIGEST_ALG URIs by algorithm.
     */
    public static final String ALG_SET_SHA1 = "SHA-1";

    public static final String ALG_SET_SHA256 = "SHA-256";

    public static final String ALG_SET_SHA384 = "SHA-384";

    public static final String ALG_SET_SHA512 = "SHA-512";

    /**
     * Format codes do not follow version order: the MMM 2.0 format is 3, numbered after both
     * standard formats.
     */
    public static final int FORMAT_TYPE_MMM = 0;

    public static final int FORMAT_TYPE_STANDARD = 1;
    
    public static final int FORMAT_TYPE_STANDARD_132 = 2;

    public static final int FORMAT_TYPE_MMM_20 = 3;

    /**
     * Marker strings for the two MMM formats; they differ only in their version segment.
     */
    public static final String FORMAT_MMM_COMMENT = "http://www.melasz.hu/uri/ready/xades/v.1.0.0";
    
    public static final String FORMAT_MMM_20_COMMENT = "http://www.melasz.hu/uri/ready/xades/v.2.0.0";

    public static final int VAL_INF_SIGNER_CERTIFICATE = 1;

    /**
     * KeyInfo content choices are numbered 1 to 5, from a bare key value up to a certificate path
     * with CRLs; 0 is not used in this group.
     */
    public static final int KEY_INFO_KEY_VALUE = 1;

    public static final int KEY_INFO_SIGNER_CERT_REF = 2;

    public static final int KEY_INFO_SIGNER_CERTIFICATE = 3;

    public static final int KEY_INFO_CERT_PATH = 4;

    public static final int KEY_INFO_CERT_PATH_AND_CRL = 5;

    public static final int KEYINFO_INCLUDE_ISSUERSERIAL_NO = 0;

    public static final int KEYINFO_INCLUDE_ISSUERSERIAL_YES = 1;

    /**
     * In every option group from here to the end except the SigningCertificate pair, 0 is the NO
     * choice.
     */
    public static final int DATAOBJECTFORMAT_NO = 0;

    public static final int DATAOBJECTFORMAT_IMPLICIT = 1;

    public static final int DATAOBJECTFORMAT_EXPLICIT = 2;

    public static final int COMMITMENTTYPEINDICATION_NO = 0;

    public static final int COMMITMENTTYPEINDICATION_ALL = 1;

    public static final int COMMITMENTTYPEINDICATION_PERPIECE = 2;

    /**
     * Each commitment type URI is the 1.2.2 XAdES namespace string with the type name appended, so
     * these follow NAMESPACE_SPEC_XADES and not the 1.3.2 namespace.
     */
    public static final String COMMITMENT_PROOF_OF_ORIGIN =
            NAMESPACE_SPEC_XADES+"ProofOfOrigin";

    public static final String COMMITMENT_PROOF_OF_RECEIPT =
            NAMESPACE_SPEC_XADES+"ProofOfReceipt";

    public static final String COMMITMENT_PROOF_OF_DELIVERY =
            NAMESPACE_SPEC_XADES+"ProofOfDelivery";

    public static final String COMMITMENT_PROOF_OF_SENDER =
            NAMESPACE_SPEC_XADES+"ProofOfSender";

    public static final String COMMITMENT_PROOF_OF_APPROVAL =
            NAMESPACE_SPEC_XADES+"ProofOfApproval";

    public static final String COMMITMENT_PROOF_OF_CREATION =
            NAMESPACE_SPEC_XADES+"ProofOfCreation";

    public static final int SIGNATURETIMESTAMP_NO = 0;

    public static final int SIGNATURETIMESTAMP_AT_SIGN = 1;

    public static final int SIGNATURETIMESTAMP_AT_VERIFY = 2;

    public static final int SIGNATURETIMESTAMP_ADD_NEW_AT_VERIFY = 3;

    public static final int COMPLETECERTIFICATEREFS_NO = 0;

    /**
     * EXTERNAL and INSIDE have the same values, 1 and 2, in both the certificate and the
     * revocation reference groups, so the two settings can be compared directly.
     */
    public static final int COMPLETECERTIFICATEREFS_EXTERNAL = 1;

    public static final int COMPLETECERTIFICATEREFS_INSIDE = 2;

    public static final int COMPLETEREVOCATIONREFS_NO = 0;

    public static final int COMPLETEREVOCATIONREFS_EXTERNAL = 1;

    public static final int COMPLETEREVOCATIONREFS_INSIDE = 2;

    public static final int CERTIFICATEVALUES_NO = 0;

    public static final int CERTIFICATEVALUES_YES = 1;

    public static final int REVOCATIONVALUES_NO = 0;

    public static final int REVOCATIONVALUES_YES = 1;

    public static final int COMPLEMENTARYTIMESTAMP_NO = 0;

    /**
     * Complementary timestamp kinds take codes 1 to 3, in the order SigAndRefs, RefsOnly, Archive,
     * matching the TAG_ names of those timestamp elements in XMLStructure.
     */
    public static final int COMPLEMENTARYTIMESTAMP_SIGANDREFS = 1;

    public static final int COMPLEMENTARYTIMESTAMP_REFSONLY = 2;

    public static final int COMPLEMENTARYTIMESTAMP_ARCHIVE = 3;

    public static final int SIGNINGCERTIFICATE_WITHOUT_URI = 0;

    public static final int SIGNINGCERTIFICATE_WITH_URI = 1;
}
