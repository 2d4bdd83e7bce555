package hu.telvilia.cryptosigno.api;

/**
 * API interface constants.
 */
public class ApiConstants {
	
	/**
	 * This class only holds static constants. The OPER_ values 1 to 5 are the only operation ids
	 * ApiControl.CheckOperType accepts, so a new operation needs a case there as well.
	 * CERT_UNIDENTIFIED is -1, below every real certificate type. The KEYUSAGE_ values 0 to 8
	 * follow the bit positions of the X.509 keyUsage extension, from digitalSignature at 0 to
	 * decipherOnly at 8, so they must not be renumbered. OID_id_ad_ocsp and OID_id_pkix_ocsp hold
	 * the same string, so a comparison against either matches both. The OCSP nocheck and nonce
	 * OIDs are arcs under that value, and OID_anyExtendedKeyUsage is an arc under
	 * OID_id_ce_extKeyUsage, so a prefix test on a parent OID also matches these children.
	 */
	private ApiConstants() {} // Private constructor to disable using
	
	/**
	 * Operation type: signing<br/><br/>
	 * Security level recommendation: <b>loose</b> control. 
	 */
	public static final int OPER_SIGN		= 1;
	
	/**
	 * Operation type: signature verification<br/><br/>
	 * Security level recommendation: <b>loose</b> control. 
	 */
	public static final int OPER_VERIFY 	= 2;

	/**
	 * Operation type: de-/encryption<br/><br/>  
     * Security level recommendation: used <b>only</b> <b>internally</b> by
     * secure services.
	 */
	public static final int OPER_ENCRYPT 	= 3;
	
	/**
	 * Operation type: de-/encryption<br/><br/>  
     * Security level recommendation: used <b>only</b> <b>internally</b> by
     * secure services.
	 */
	public static final int OPER_DECRYPT 	= 4;

	/**
	 * Operation type: authentication<br/><br/>  
	 * Security level recommendation: <b>loose</b> control (normally).
	 */
	public static final int OPER_AUTH 		= 5;

	
	
	/**
	 * Certificate type: unidentified. The SW is unable to determine the
     * certificate type.<br/><br/>  
     * Security level recommendation: doesn't matter (such certificates must
     * be rejected anyway).
	 */
	public static final int CERT_UNIDENTIFIED = -1;
	
	/**
	 * Certificate type: trust anchor<br/><br/>  
     * Security level recommendation: <b>strict</b> control is required.
	 */
	public static final int CERT_TRUSTANCHOR = 1;
	
	/**
	 * Certificate type: intermediate certificate<br/><br/>  
     * Security level recommendation: <b>very strict</b> control is required.
	 */
	public static final int CERT_INTERMEDIATE = 2;
	
	/**
	 * Certificate type: end certificate<br/><br/>  
     * Security level recommendation: <b>basic</b> control is required.
	 */
	public static final int CERT_ENDCERTIFICATE = 3;	

	
	
	/**
	 * Cert key usage control: digital signature.
	 * Security level recommendation: <b>strict</b> control is required.
     */
	public static final int KEYUSAGE_digitalSignature = 0;
	
	/**
     * Cert key usage control: non repudiation.
     * Security level recommendation: <b>very strict</b> control is required.
     */
    public static final int KEYUSAGE_nonRepudiation = 1;

    /**
     * Cert key usage control: key encipherment.
     * Security level recommendation: <b>strict</b> control is required.
     */
	public static final int KEYUSAGE_keyEncipherment = 2;
	
	/**
     * Cert key usage control: data encipherment.
     * Security level recommendation: <b>strict</b> control is required.
     */
    public static final int KEYUSAGE_dataEncipherment = 3;

    /**
     * Cert key usage control: key agreement.
     * Security level recommendation: <b>strict</b> control is required.
     */
	public static final int KEYUSAGE_keyAgreement = 4;
	
	/**
     * Cert key usage control: key cert sign.
     * Security level recommendation: <b>very strict</b> control is required.
     */
    public static final int KEYUSAGE_keyCertSign = 5;

    /**
     * Cert key usage control: CRL sign.
     * Security level recommendation: <b>basic</b> control is required.
     */
	public static final int KEYUSAGE_cRLSign = 6;
	
	/**
     * Cert key usage control: encipherOnly.
     * Security level recommendation: <b>basic</b> control is required.
     */
    public static final int KEYUSAGE_encipherOnly = 7;

    /**
     * Cert key usage control: decipherOnly.
     * Security level recommendation: <b>basic</b> control is required.
     */
	public static final int KEYUSAGE_decipherOnly = 8;
	
	
	
	/**
	 * Extension in ocsp response. 
	 */ 
	public static final String OID_id_pkix_ocsp_nocheck = "1.3.6.1.5.5.7.48.1.5";
	
	/**
	 * Extension in CRL.
	 */
	public static final String OID_id_ce_deltaCRLIndicator = "2.5.29.27";
	
	/**
	 * Extension in CRL.
	 */
	public static final String OID_id_ce_issuingDistributionPoint = "2.5.29.28";
	
	/**
	 * Extension for cert.
	 */
	public static final String OID_id_ce_keyUsage = "2.5.29.15";
	
	/**
	 * Extension for cert or ocsp response.
	 */
	public static final String OID_id_ce_extKeyUsage = "2.5.29.37";
	
	/**
	 * Extension in cert.
	 */
	public static final String OID_id_ce_certificatePolicies = "2.5.29.32";
	
	/**
	 * Extension in CRL.
	 */
	public static final String OID_id_ce_cRLDistributionPoints = "2.5.29.31";
	
	/**
	 * Extension in cert.
	 */
	public static final String OID_id_pe_authorityInfoAccess = "1.3.6.1.5.5.7.1.1";
	
	/**
	 * OID for CPSuri qualifier.
	 */
	public static final String OID_id_qt_cps = "1.3.6.1.5.5.7.2.1";
	
	/**
	 * OID for UserNotice qualifier.
	 */
	public static final String OID_id_qt_unotice = "1.3.6.1.5.5.7.2.2";
	
	/**
     * Extension in cert. 
     */
    public static final String OID_id_pe_qcStatements = "1.3.6.1.5.5.7.1.3";
	
    /**
     * Extension for timestamping.
     */
	public static final String OID_id_kp_timeStamping = "1.3.6.1.5.5.7.3.8";
	
    /**
     * Extension in cert. 
     */
    public static final String OID_id_ad_ocsp = "1.3.6.1.5.5.7.48.1";
	
    /**
     * Extension in cert. 
     */
    public static final String OID_id_ad_caIssuers = "1.3.6.1.5.5.7.48.2";
    
    /**
     * Extension in cert. 
     */
    public static final String OID_id_ad_timeStamping = "1.3.6.1.5.5.7.48.3";

    /**
     * OID for OCSP
     */
    public static final String OID_id_pkix_ocsp = "1.3.6.1.5.5.7.48.1";
    
    /**
     * OID for OCSP nonce
     */
    public static final String OID_id_pkix_ocsp_nonce = "1.3.6.1.5.5.7.48.1.2";
    
    /**
     * Extension for ocsp signing
     */
	public static final String OID_id_kp_OCSPSigning = "1.3.6.1.5.5.7.3.9";
	
	/**
	 * Extension for cert or ocsp response.
	 */
    public static final String OID_anyExtendedKeyUsage = "2.5.29.37.0";
    
    /**
     * Name part: common name
     */
    public static final String OID_NAME_CN = "2.5.4.3";
    
    /**
     * Name part: surname
     */
    public static final String OID_NAME_SURNAME = "2.5.4.4";

    /**
     * Name part: serial number
     */
    public static final String OID_NAME_SN = "2.5.4.5";

    /**
     * Name part: country
     */
    public static final String OID_NAME_C = "2.5.4.6";

    /**
     * Name part: local/region name
     */
    public static final String OID_NAME_L = "2.5.4.7";

    /**
     * Name part: state or province
     */
    public static final String OID_NAME_ST = "2.5.4.8";

    /**
     * Name part: street address
     */
    public static final String OID_NAME_STREET = "2.5.4.9";

    /**
     * Name part: organisation
     */
    public static final String OID_NAME_O = "2.5.4.10";

    /**
     * Name part: organisational unit
     */
    public static final String OID_NAME_OU = "2.5.4.11";
    
    /**
     * Name part: title
     */
    public static final String OID_NAME_T = "2.5.4.12";

    /**
     * Name part: postal code
     */
    public static final String OID_NAME_POSTALCODE = "2.5.4.17";

    /**
     * Name part: given name
     */
    public static final String OID_NAME_GIVENNAME = "2.5.4.42";

    /**
     * Name part: initials
     */
    public static final String OID_NAME_INITIALS = "2.5.4.43";

    /**
     * Name part: generation (e.g. 'Jr.', 'III', etc)
     */
    public static final String OID_NAME_GENERATION = "2.5.4.44";

    /**
     * Name part: unique identifier
     */
    public static final String OID_NAME_UNIQUEIDENTIFIER = "2.5.4.45";

    /**
     * Name part: email address
     */
    public static final String OID_NAME_EMAILADDRESS = "1.2.840.113549.1.9.1";

    /**
     * Name part: unstructured name
     */
    public static final String OID_NAME_UNSTRUCTUREDNAME = "1.2.840.113549.1.9.2";

    /**
     * Name part: unstructured address
     */
    public static final String OID_NAME_UNSTRUCTUREDADDRESS = "1.2.840.113549.1.9.8";
    
    /**
     * Name part: uid
     */
    public static final String OID_NAME_UID = "0.9.2342.19200300.100.1.1";

    /**
     * Name part: domain (for DNS names)
     */
    public static final String OID_NAME_DC = "0.9.2342.19200300.100.1.25";
	
}
