package telvilia.tsa.asn.cms;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Vector;

import javax.crypto.Cipher;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1OctetString;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.asn.cms.ess.SigningCertificate2;
import telvilia.tsa.asn.common.AlgorithmIdentifier;
import telvilia.tsa.asn.common.Attribute;
import telvilia.tsa.asn.common.AttributeValue;
import telvilia.tsa.asn.x509.X509Certificate2;
import telvilia.tsa.util.UTIL;

/**
 * The ASN.1 syntax for SignerInfo is:<br>
 * <br>
 * SignerInfo ::= SEQUENCE {<br>
 *    version Version,<br>
 *    sid SignerIdentifier,<br>
 *    digestAlgorithm            DigestAlgorithmIdentifier,<br>
 *    signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,<br>
 *    signatureAlgorithm         SignatureAlgorithmIdentifier,<br>
 *    signature                  SignatureValue,<br>
 *    unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL}<br><br>
 *    
 * SignatureAlgorithmIdentifier ::= AlgorithmIdentifier<br><br>
 *  
 * SignatureValue ::= OCTET STRING<br><br>
 *  
 * UnsignedAttributes ::= SET SIZE (1..MAX) OF Attribute
 */
public class SignerInfo implements Asn1Convertible{
    
    /*--------------------------------------------------------
     * INSTANCE VARIABLES
     *--------------------------------------------------------*/
    
    /**
     * Cached class of Attribute, loaded on first use.
     */
    static Class CLASS_Attribute;

    /**
     * getSigningCertificateAttribute reads the attribute value through the registry of Attribute.
     */
    static {
        Attribute.Register(Asn1ObjectIdentifier.signingCertificate, SigningCertificate2.class);
    }
    
    /**
     * True once the signature value has been set explicitly.
     */
    private boolean signatureValueSet = false;
    
    /**
     * A PrivateKey must be set when a new signature needs to 
     * be computed
     */
    PrivateKey PrivateKey;
    
    /**
     * Version number:<br>
     * * If the SignerIdentifier is the CHOICE issuerAndSerialNumber,<br>
     * *     then the version is 1.<br>
     * * If the SignerIdentifier is subjectKeyIdentifier,<br>
     * *     then the version is 3.<br>
     */
    int Version = 1;
    
    /**
     * Every SignerInfo shall include a SignerIdentifier. 
     * A required field!
     */
    CertificateSelector SignerIdentifier;

    /**
     * Identifies the message digest algorithm. 
     * A required field!
     */   
    AlgorithmIdentifier DigestAlgorithm = AlgorithmIdentifier.sha1;
    
    
    /**
     * Signed attributes; when none are present the signature 
     * is calculated directly over the content digest.
     */
    Attribute[] SignedAttributes;
    
    /**
     * Identifies the algorithm used to generate the signature. 
     */
    AlgorithmIdentifier SignatureAlgorithm = AlgorithmIdentifier.rsaEncryption;
    
    
    /**
     * Represents a digital signature on the message digest 
     * and may include other signed attributes.
     */
    byte[] SignatureValue;
    
    /**
     * The unsigned attributes must not be taken into account 
     * when verifying a signature. They are typically added 
     * after the signature is generated. They can be changed after 
     * the signature is generated without affecting the signature.
     */
    Attribute[] UnsignedAttributes = null;
    
    /**
     * Supplies the digest of the content.
     */
    DigestCalculator DigestProvider;
    
    /*--------------------------------------------------------
     * Constructors ...
     *--------------------------------------------------------*/
    
    /**
     * Creates an empty SignerInfo.
     */
    public SignerInfo(){
    }
    
    /**
     * Creates a signature CMS-Signer.
     * 
     * @param signerIdentifier Identifies the signer. 
     * @param digestAlgorithm Identifies the message digest algorithm. 
     * @param key The private key for performing the signature. 
     */
    public SignerInfo(CertificateSelector signerIdentifier, 
            AlgorithmIdentifier digestAlgorithm, 
            PrivateKey key) 
    {
        this();
        SignerIdentifier = signerIdentifier;
        int type = signerIdentifier.getType();
        // 1: subjectKeyIdentifier, 0: issuerAndSerialNumber
        if (type == 1){
            Version = 3;
        }else if (type != 0){
            throw new IllegalArgumentException("Invalid signerIdentifier! Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");   
        }
        this.DigestAlgorithm = digestAlgorithm;
        PrivateKey = key;
    }
    
    /**
     * Creates a new SignerInfo object..
     * 
     * @param signerIdentifier Identifies the signer. 
     * @param digestAlgorithm Identifies the message digest algorithm. 
     * @param signatureAlgorithm Identifies the algorithm used to generate the signature. Can be null.
     * @param key The private key for performing the signature. 
     */
    public SignerInfo(CertificateSelector signerIdentifier, 
            AlgorithmIdentifier digestAlgorithm, 
            AlgorithmIdentifier signatureAlgorithm, 
            PrivateKey key) 
    {
        this(signerIdentifier, digestAlgorithm, key);
        if (signatureAlgorithm != null){            
            SignatureAlgorithm = signatureAlgorithm;
        }
    }
    
    /**
     * Creates a new empty SignerInfo and calls method 
     * decode() with the provided <b>asn</b>.
     * 
     * @see #decode(Asn1Type)
     */
    public SignerInfo(Asn1Type asn) throws CodingException{
        this();
        decode(asn);    
    }
    
    /*--------------------------------------------------------
     * VerifySignature ...
     *--------------------------------------------------------*/
    
    /**
     * Performs the signature verification if the digest is know.<br>
     * To verify a signature the <b>sha</b> byte-array is 
     * compared with the hash value stored in the 
     * SignedAttributes.
     * @param sha Hash of the data. 
     * @param key Public key for signature verification. 
     * @return true if the signature is valid<br>
     *         false otherweise
     * @throws InvalidKeyException Error verifying signature. 
     * @throws SignatureException Error verifying signature. 
     */
    public boolean verifySignature(byte[] sha, PublicKey key) 
    	throws  InvalidKeyException, 
    			SignatureException
    {
        try{
			if (SignedAttributes != null && SignedAttributes.length>0){
				// Compare the supplied digest with the digest in the message-digest attribute.
				if (!UTIL.EqualsBlock(sha, getSignedDigest())){
					throw new SignatureException("Signature verification error: message hash!");
				}			
				return VerifySignatureFromSignedAttributes(
						SignatureAlgorithm,
						DigestAlgorithm, 
						key,
						DerCodec.encodeToBytes(Asn1Tag.toSet(SignedAttributes, signatureValueSet)),
						SignatureValue);
			}else{
				return VerifySignatureFromHash(
						SignatureAlgorithm,
						DigestAlgorithm, 
						key, 
						sha,	
						SignatureValue);
			}
        }catch(Exception ex){
            throw new SignatureException(ex.toString());
        }
    }

    public boolean verifySignature(PublicKey key) 
		throws InvalidKeyException, SignatureException
	{
    	try {
    		return verifySignature(DigestProvider.calculateDigest(DigestAlgorithm), key);
    	} catch (NoSuchAlgorithmException nsae){
    		throw new SignatureException("Unable to verify signature: "+nsae.getMessage());	
    	}			
	}
    
    /*--------------------------------------------------------
     * Asn1Convertible ...
     *--------------------------------------------------------*/
    
    public Asn1Type toAsn1Object() throws CodingException{
        SequenceType cms = new SequenceType();
        try{
	        cms.addComponent2(new Asn1Integer(Version));
	        cms.addComponent2(new SignerIdentifier(SignerIdentifier).toAsn1Object());    
	        cms.addComponent2(DigestAlgorithm.toAsn1Object()); 

	        calculateSignature(false);
	        
	        if (SignedAttributes != null && SignedAttributes.length>0){
	        	Asn1Type asn = Asn1Tag.toSet(SignedAttributes, true);
	            cms.addComponent2(new TaggedValue(0, asn, true));
	        }
	        
	        String jceAlg = SignatureAlgorithm.getJCEName();
            if(jceAlg != null && jceAlg.toUpperCase().indexOf("DSA") != -1){
                cms.addComponent2(SignatureAlgorithm.toAsn1Object(false));    
            }
            else{
                cms.addComponent2(SignatureAlgorithm.toAsn1Object());    
            }

	        cms.addComponent2(new Asn1OctetString(SignatureValue));
	
	        if (UnsignedAttributes != null){
	        	Asn1Type asn = Asn1Tag.toAttributeSet(UnsignedAttributes);
	            cms.addComponent2(new TaggedValue(1, asn , true));
	        }
        }catch(Exception ex){
            throw new CodingException(ex.toString());
        }
        return cms;
    }
    
    /*--------------------------------------------------------
     * unsigned attrubutes
     *--------------------------------------------------------*/
    
    public void setUnsignedAttributes(Attribute[] unsignedAttributes){
        UnsignedAttributes = unsignedAttributes;
    }

    
    /*--------------------------------------------------------
     * signed attrubutes
     *--------------------------------------------------------*/
    
    /**
     * Sets the authenticated attributes. With every call of 
     * this method, the SignatureValue is reset to null. 
     */
    public void setSignedAttributes(Attribute[] signedAttributes){
        SignedAttributes = signedAttributes;
        SignatureValue = null;
    }
    
    /**
     * Sets the signature value. No further modifications 
     * on the attributes are allowed except for the 
     * unsigned attributes.
     * 
     * @see #setUnsignedAttributes(Attribute[])
     * @param signatureValue The new signature value. 
     */
    public void setSignatureValue(byte[] signatureValue){
        SignatureValue = signatureValue;
        signatureValueSet = true;
    }
    
    /**
     * Adds a message-digest attribute with the given digest 
     * to the signed attributes, unless one is already included 
     * or there are no signed attributes.
     */
    void calculateMessageDigestAttribute(byte[] hashInput) throws CMSException{
        if(SignedAttributes==null || SignedAttributes.length<=0){
            return;
        }
        int givenAttribs = SignedAttributes.length;
        boolean included = false;
        for (int i=0; i<givenAttribs; i++){
            if (SignedAttributes[i].getType().equals(Asn1ObjectIdentifier.messageDigest)){
                included = true;
                break;
            }
        }
        if (!included){
            try{
                Asn1OctetString os = new Asn1OctetString(hashInput);
                SignedAttributes = (Attribute[])UTIL.ResizeArray(SignedAttributes, givenAttribs+1);            
                SignedAttributes[givenAttribs] = new Attribute(Asn1ObjectIdentifier.messageDigest, new Asn1Type[]{os});
            }catch(Exception ex){
                throw new CMSException("Unable to calculate MessageDigest attribute: "+ex.getMessage());
            }
            
        }
    }
    
    /*--------------------------------------------------------
     * SignatureValue/EncryptedDigest
     *--------------------------------------------------------*/
    
    public void setEncryptedDigest(byte[] encryptedDigest){
        setSignatureValue(encryptedDigest);
    }
    
    /*--------------------------------------------------------
     * get... methods ...
     *--------------------------------------------------------*/
    
    /**
     * Test if the given <b>signingCertificate</b> is the signer 
     * certificate described in this SignerInof. 
     *  
     * @param signingCertificate Possible signer certificate.
     * @return true: <b>signingCertificate</b> is the signer certificate. 
     * @throws CMSException Unable to extract and test the 
     * content of the signed SigningCertificateAttribute. 
     */
    public boolean isSignerCertificate(X509Certificate2 signingCertificate) throws CMSException{
        boolean result = false;
        if (SignerIdentifier.matches(signingCertificate)){
            result = true;
            if (SignedAttributes!=null){
                try{
                    SigningCertificate2 sc2 = getSigningCertificateAttribute();
                    if (sc2 != null){
                        result = sc2.firstCertificateMatches(signingCertificate);
                    }
                }catch(NoSuchAlgorithmException nsae){
                    //sha1 is not supported.
                    throw new CMSException("Cannot check included SigningCertificate attribute: " +
                            "Algorithm SHA-1 not supported!");
                }
            }
        }
        return result;
    }
    
    /**
     * @return The version number:<br>
     * * If the SignerIdentifier is the CHOICE issuerAndSerialNumber,<br>
     * *     then the version is 1.<br>
     * * If the SignerIdentifier is subjectKeyIdentifier,<br>
     * *     then the version is 3.<br>
     */
    public int getVersion(){
        return Version;
    }
    
    /**
     * Finds all <b>unsigned</b> attributes in this SignerInfo that match the 
     * <b>attributeOID</b>. When no such attribute is found, this 
     * method returns null.
     * 
     * @param attributeOID The ASN.1 type of the attribute. 
     * @return null or an array with all unsigned attributes that match 
     * the requested OID.  
     * @see #getUnsignedAttribute(Asn1ObjectIdentifier)
     */
    public Attribute[] getUnsignedAttributes(Asn1ObjectIdentifier attributeOID){
        if(UnsignedAttributes == null){
            return null;
        }                    
        Vector v = new Vector();
        for(int i=0; i<UnsignedAttributes.length; i++){
            if(UnsignedAttributes[i].getType().equals(attributeOID)){
                v.addElement(UnsignedAttributes[i]);
            }
        }
        if(v.isEmpty()){
            return null;
        }
        
        Attribute[] result = new Attribute[v.size()];
        v.copyInto(result);
        return result;
    }
    
    /**
     * @return Null or the array of the unsigned attributes. 
     */
    public Attribute[] getUnsignedAttributes(){
        return UnsignedAttributes;
    }
    
    /**
     * Extracts the first <b>unsigned</b> attribute of the given 
     * <b>attributeOID</b>. When no such attribute is found, 
     * this method returns null.
     * 
     * @param attributeOID The ASN.1 type of the attribute. 
     * @return Null or the unsigned attribute. 
     */
    public Attribute getUnsignedAttribute(Asn1ObjectIdentifier attributeOID){
        if(UnsignedAttributes == null){
            return null;
        }             
        for(int i=0; i<UnsignedAttributes.length; i++){
            if(UnsignedAttributes[i].getType().equals(attributeOID)){
                return UnsignedAttributes[i];
            }
        }
        return null;
    }
    
    /**
     * Extracts and decodes the attribute SigningCertificate 
     * from this SignerInfo.
     * 
     * @return The SigningCertificate or null if this SignerInfo has no such 
     * attribute.
     * @throws CMSException Unable to extract or decode this attribute. 
     */
    public SigningCertificate2 getSigningCertificateAttribute() throws CMSException{
        SigningCertificate2 result = null;
        Attribute attr = getSignedAttribute(Asn1ObjectIdentifier.signingCertificate);        
        if(attr != null){
            try{
                result = (SigningCertificate2)attr.getAttributeValue();
            }catch(CodingException ce){
                throw new CMSException("Unable to parse SigningCertificate attribute: "+ce.getMessage());
            }
        }
        return result;
    }
    
    /**
     * Extracts the signer identifier from this SignerInfo.
     * 
     * @return The signer identifier. 
     */
    public CertificateSelector getSignerIdentifier(){
        return SignerIdentifier;
    }
    
    /**
     * Searches for the digest attribute in this SignerInfo 
     * and returns its content.
     * 
     * @return The digest included in this SignerInfo.
     * @throws CMSException The digest attribute is not included 
     * in the signed attributes.
     */
    public byte[] getSignedDigest() throws CMSException{
        if (SignedAttributes == null){
            throw new CMSException("No signed attributes included");	
        }
        for (int i=0; i<SignedAttributes.length; i++){
            if ( SignedAttributes[i].getType().equals( Asn1ObjectIdentifier.messageDigest ) ){
                return (byte[]) SignedAttributes[i].getValue()[0].getValue();
            }
        }
    	throw new CMSException("Message digest not included in authenticated attributes!");
    }    
        
    /**
     * Finds all <b>signed</b> attributes in this SignerInfo that match the 
     * <b>attributeOID</b>.
     * 
     * @param attributeOID The ASN.1 type of the attribute. 
     * @return null or an array with all signed attributes that match 
     * the requested OID.  
     */
    public Attribute[] getSignedAttributes(Asn1ObjectIdentifier attributeOID){
        if (SignedAttributes == null){
            return null;
        }
        Vector v = new Vector();
        for (int i=0; i<SignedAttributes.length; i++){
            if ( SignedAttributes[i].getType().equals(attributeOID) ){
                v.addElement(SignedAttributes[i]);
            }
        }
        if(v.isEmpty()){
            return null;
        }
        
        Attribute[] result = new Attribute[v.size()];
        v.copyInto(result);
        return result;
    }
    
    /**
     * @return Null or the array of the signed attributes. 
     */
    public Attribute[] getSignedAttributes(){
        return SignedAttributes;
    }
    
    /**
     * Decodes and extracts the content of the first <b>signed</b> 
     * attribute of the given OID.
     * 
     * @param attributeOID The ASN.1 type of the attribute. 
     * @return Null: attribute not found. 
     * @throws CMSException Error decoding attribute. 
     */
    public AttributeValue getSignedAttributeValue(Asn1ObjectIdentifier attributeOID) throws CMSException{
        AttributeValue result = null;        
        Attribute attr = getSignedAttribute(attributeOID);        
        if(attr != null){
            try{
                result = attr.getAttributeValue();
            }catch(CodingException ce){
                throw new CMSException("Unable to decode "+
                        "attribute "+attributeOID.getName()+": "+ce.getMessage());
            }
        }
        return result; 
    }
    
    /**
     * Extracts the attribute of the given OID. 
     * Only the first occurrence of such an attribute
     * will be reported if multiple attributes with the
     * same OID appear.<br>
     * Use {@link #getSignedAttributes(Asn1ObjectIdentifier)} 
     * to extract all occurrences.
     * 
     * @param attributeOID OID of the attribute to be returned. 
     * @return Null or the first attribute that matches the given OID. 
     */
    public Attribute getSignedAttribute(Asn1ObjectIdentifier attributeOID){
        if (SignedAttributes == null){
            return null;
        }
        for (int i=0; i<SignedAttributes.length; i++){
            if ( SignedAttributes[i].getType().equals(attributeOID) ){
                return SignedAttributes[i];
            }
        }
        return null;
    }
    
    /** 
     * Extracts the signature value.
     * @return The signature. 
     * @see #getSignatureAlgorithm()
     */
    public byte[] getSignatureValue(){
        return SignatureValue;
    }
    
    /** 
     * Extracts the signature algorithm.
     * @return The algorithm identifier for the signature. 
     * @see #getSignatureValue()
     */
    public AlgorithmIdentifier getSignatureAlgorithm() {
        return SignatureAlgorithm;
    }
    
    /**
     * Extracts the digest algorithm.
     * @return The algorithm identifier for the digest. 
     * @see #getDigest()
     */
    public AlgorithmIdentifier getDigestAlgorithm() {
        return DigestAlgorithm;
    }
    
    /**
     * @return The data digest calculated from the content.
     * @throws CMSException Unable to calculate the digest on the content. 
     */
    public byte[] getDigest() throws CMSException{
	    try{    	    
	        return DigestProvider.calculateDigest(DigestAlgorithm);
	    }catch (NoSuchAlgorithmException e){
	    	throw new CMSException("Unable to calculate digest on the content: "+e.getMessage());
	    }    	    
    }
    
    /*--------------------------------------------------------
     * Asn1Convertible ...
     *--------------------------------------------------------*/

    public void decode(Asn1Type asn) throws CodingException {
        try{
            TaggedValue tobj = null;
            // Offset for the optional signed attributes
            int o = 0;
            Version = ((BigInteger) asn.getComponentAt2(0).getValue()).intValue();
            SignerIdentifier = new SignerIdentifier(asn.getComponentAt2(1)).getIdentifier();
            DigestAlgorithm = new AlgorithmIdentifier(asn.getComponentAt2(2));
            Asn1Type obj = asn.getComponentAt2(3);
            if (obj.matchesTag(Asn1Tag.SIGNED_ATTRIBUTES_TAG)){
                tobj = (TaggedValue)obj;
                tobj.setTaggedType(Asn1Tag.SET);
                SignedAttributes = (Attribute[])Asn1Tag.toArray((Asn1Type)tobj.getValue(),
                        CLASS_Attribute == null ? (CLASS_Attribute = LoadClass("telvilia.tsa.asn.common.Attribute")) : CLASS_Attribute);
                o++;
            }
            SignatureAlgorithm = new AlgorithmIdentifier(asn.getComponentAt2(3+o));
            SignatureValue = (byte[])asn.getComponentAt2(4+o).getValue();
            if (5+o < asn.getComponentCount2()){
                tobj = (TaggedValue)asn.getComponentAt2(5+o);
                tobj.setTaggedType(Asn1Tag.SET);
                UnsignedAttributes = (Attribute[])Asn1Tag.toArray((Asn1Type)tobj.getValue(),
                		CLASS_Attribute == null ? (CLASS_Attribute = LoadClass("telvilia.tsa.asn.common.Attribute")) : CLASS_Attribute);
            }
        }catch(Exception ex){
            throw new CodingException(ex.toString());
        }
    }
    
    void calculateSignature(boolean force) throws CMSException {
        try{
            if (SignatureValue!=null && !force){
                return;
            }
            byte[] sha = DigestProvider.calculateDigest(DigestAlgorithm);
            calculateMessageDigestAttribute(sha);
            if (SignedAttributes!=null && SignedAttributes.length!=0) {
    			byte[] attributes = DerCodec.encodeToBytes(
    					Asn1Tag.toSet(SignedAttributes, true));
    			setSignatureValue(SignerInfo.CalculateSignatureFromSignedAttributes(
    					SignatureAlgorithm,
    					DigestAlgorithm, 
    					PrivateKey,
    					attributes));
            }
            else{
            	SignatureValue = SignerInfo.CalculateSignatureFromHash(
            			SignatureAlgorithm, 
            			DigestAlgorithm, 
            			PrivateKey, 
            			sha);          
            }
        }catch(Exception ex){
            throw new CMSException("Unable to calculate signature: "+ex.getMessage());
        }
    }
  
    /**
     * Adds the given attributes to the existing set of attributes.
     * @param attributes The attributes for adding. 
     */
    public void addUnsignedAttributes(Attribute[] attributes) {
        Attribute[] newAttributes = attributes;
        if(newAttributes == null || newAttributes.length==0){
            return;
        }
        if(UnsignedAttributes != null && UnsignedAttributes.length!=0){
            // combine the existing and the given attributes in a new array
            Attribute[] all = new Attribute[UnsignedAttributes.length + newAttributes.length];
            System.arraycopy(UnsignedAttributes, 0, all, 0, UnsignedAttributes.length);
            System.arraycopy(newAttributes, 0, all, UnsignedAttributes.length, newAttributes.length);
            UnsignedAttributes = all;
        }  
        else{
            UnsignedAttributes = attributes;
        }
    }
    
    /**
     * Adds the given attributes to the existing set of attributes. 
     * Also, the SignatureValue is set to null. 
     * @param attributes The attributes for adding. 
     */
    public void addSignedAttributes(Attribute[] attributes) {
        Attribute[] newAttributes = attributes;
        if(newAttributes == null || newAttributes.length==0){
            return;
        }
        if(SignedAttributes != null && SignedAttributes.length!=0){
            Attribute[] all = new Attribute[SignedAttributes.length + newAttributes.length];
            System.arraycopy(SignedAttributes, 0, all, 0, SignedAttributes.length);
            System.arraycopy(newAttributes, 0, all, SignedAttributes.length, newAttributes.length);
            SignedAttributes = all;
        }  
        else{
            SignedAttributes = attributes;
        }
        SignatureValue = null;
    }
    
    /*--------------------------------------------------------
     * utility methods ...
     *--------------------------------------------------------*/
    
    public String toString(boolean alldata){        
        StringBuffer result = new StringBuffer();
        result.append("Version: ");
        result.append(Version);
        result.append("\n");
        result.append(SignerIdentifier);
        result.append("\n");
        result.append("Digest algorithm: ");        
        result.append(DigestAlgorithm);            
        result.append("\n");
        result.append("Signature algorithm: ");
        result.append(SignatureAlgorithm);
        result.append("\n");
        if (SignatureValue!=null){
            result.append("Signature value: "); 
            result.append(SignatureValue.length); 
            result.append(" Bytes [");
            result.append(UTIL.ToString(SignatureValue,0,5));
            result.append("...]\n");
        }else{
            result.append("Signature value: not yet set\n");    
        }
        if(SignedAttributes != null){
            result.append("Signed attributes:\n");
            for(int i=0; i<SignedAttributes.length; i++){
                result.append(SignedAttributes[i].toString());
            }
        }
        if(UnsignedAttributes != null){
            result.append("Unsignedattributes:\n");
            for(int i=0; i<UnsignedAttributes.length; i++){
                result.append(UnsignedAttributes[i].toString());
            }
        }
        return result.toString();
    }
    
    public String toString(){
    	return toString(false);
    }

	/*********************************************************
	 *                                                       *
	 *             static utility methods ...                *
	 *                                                       *
	 *********************************************************/
	
	/**
	 * Loads a class by its name.
	 * 
	 * @param className Name of the target class.<br>
	 * e.g. telvilia.tsa.asn.common.Attribute
	 * @return The loaded class.
	 */
	static Class LoadClass(java.lang.String className){
      try{
          return java.lang.Class.forName(className);
      }catch (java.lang.ClassNotFoundException ex){
          throw new java.lang.NoClassDefFoundError(ex.getMessage());
      }
    }

	/*********************************************************
	 *                                                       *
	 *                   static functions                    *
	 *                                                       *
	 *********************************************************/

	/**
	 * Verifies the signature over the encoded signed attributes.
	 * @param sa AlgorithmIdentifier of the signature algorithm
	 * @param da AlgorithmIdentifier of the digest algorithm, used for RSA
	 * @param key verifier's public key
	 * @param toBeSigned encoded signed attributes
	 * @param signature the signature for verification
	 * @return true: the signature is valid
	 * @throws Exception error occurs
	 */
	static public boolean VerifySignatureFromSignedAttributes(AlgorithmIdentifier sa,
			AlgorithmIdentifier da,
			PublicKey key,
			byte[] toBeSigned,
			byte[] signature)
	throws Exception {

		Signature sig = null;		
		if (sa.getJCEName() == "RSA") {
			// produce the signature instance: SHA256withRSA
			String algName = da.getJCEName()+"withRSA";
			sig = GetSignature(algName, Cipher.DECRYPT_MODE, key, null);
		} else {
			// produce the signature instance:
			sig = GetSignature(sa, Cipher.DECRYPT_MODE, key, null);
		}
		sig.update(toBeSigned);

		return sig.verify(signature);
	}

	/**
	 * Gets the signature instance of the given algorithm and initializes it 
	 * for signing (ENCRYPT_MODE) or verifying (DECRYPT_MODE).
	 */
	static public Signature GetSignature(AlgorithmIdentifier alg, int mode, Key
	key,String provider) throws Exception{
		Signature result = null;
		if (provider!=null){
			try{
				result = alg.getSignatureInstance(provider);
			}catch(Exception e){
				//the provider does not support that algorithm
				//just continue
			}
		}	
		if (result == null){
			result = alg.getSignatureInstance();
		}
		if (mode == Cipher.ENCRYPT_MODE){
			result.initSign((PrivateKey)key);
		}else if (mode == Cipher.DECRYPT_MODE){
			result.initVerify((PublicKey)key);
		}
		return result;
	}

	/**
	 * Verifies the signature <b>signature</b> over the content digest. 
	 * 
	 * @param signatureAlgorithm Identifier of the signature algorithm.
	 * @param digestAlgorithm Identifier of the content's 
	 * digest algorithm. It is used 
	 * only for the parameter of the RSA algorithm  
	 * @param key The public key used to verify the signature. 
	 * @param data The content's digest. 
	 * @param signature The signature for verification. 
	 * @throws Exception Unable to verify the signature. 
	 * @return true: Signature matches digest and signature algorithm.
	 */
	static public boolean VerifySignatureFromHash(AlgorithmIdentifier signatureAlgorithm,
			AlgorithmIdentifier digestAlgorithm,
			PublicKey key,
			byte[] data,
			byte[] signature) 
	throws Exception
	{
		boolean result = false;
		
		String alg = signatureAlgorithm.getJCEName();	    
		if(alg == "RSA") {
			// use RSA to decrypt the check value
			byte[] checkHash = 
				GetCipher("RSA/ECB/PKCS1Padding/Verify", Cipher.DECRYPT_MODE, key, (AlgorithmParameters)null, null)
				.doFinal(signature);

			// parse the result
			DigestInfo2 di = new DigestInfo2(checkHash);

			// check hash algorithm
			if (!digestAlgorithm.equals(di.getDigestAlgorithm())){
				throw new SignatureException("Digest AlgorithmIdentifier mismatch");
			}
			// compare the given digest
			result = UTIL.EqualsBlock(data, di.getDigestValue());
		} else if(alg.equals("SHA-1/DSA") || alg.equals("DSA"))	{
			// obtain the DSA instance
			Signature sig = GetSignature("RawDSA", Cipher.DECRYPT_MODE, key, null);
			sig.update(data);
			result = sig.verify(signature);
		} else if(alg.equals("ECDSA")) {
			// obtain the ECDSA instance
			Signature sig = GetSignature("RawECDSA", Cipher.DECRYPT_MODE, key, null);
			sig.update(data);
			result = sig.verify(signature);
		} else {
			throw new NoSuchAlgorithmException("Algorithm "+signatureAlgorithm.getAlgorithm()
					.getName()+" is not supported");
		}	

		return result;
	}

	static public Signature GetSignature(String alg,int mode,Key key,String
			provider) throws Exception{
		Signature result = null;
		if (provider!=null){
			try{
				result = Signature.getInstance(alg, provider);
			}catch(Exception e){
				//the provider does not support that algorithm
				//just continue
			}
		}
		if (result == null){
			result = Signature.getInstance(alg);
		}
		if (mode == Cipher.ENCRYPT_MODE){
			result.initSign((PrivateKey)key);
		}else if (mode == Cipher.DECRYPT_MODE){
			result.initVerify((PublicKey)key);
		}
		return result;
	}
	
	/**
	 * Uses the given transformation and the parameters for initialization of the 
	 * cipher instance for further encryption/decryption operations.
	 * 
	 * @param transformation RSA transformation with padding used like: RSA/ECB/PKCS1Padding
	 * @param opMode mode specified using the constants from Cipher class; 0 leaves the cipher uninitialized
	 * @param key signer's private key for signing, verifier's public key
	 * @param param algorithm parameters, may be null
	 * @param provider provider to be used when obtaining a Cipher instance
	 * @return returns the cipher instance
	 * @throws Exception error occurs
	 */
	static public Cipher GetCipher(String transformation,int opMode,Key key,
	AlgorithmParameters param,String provider) throws Exception{
	    		  
		// correct the transformation
	    if (transformation.startsWith("RSA/ECB/PKCS1Padding")) {
	    	transformation = "RSA/ECB/PKCS1Padding";
	    } 
		Cipher result = null;
		if (provider!=null){
			try{
				result = Cipher.getInstance(transformation, provider);
			}catch(Exception e){
				//the provider does not support that algorithm
				//just continue
			}
		}
		if (result == null){
			result = Cipher.getInstance(transformation);
		}
		if (opMode!=0){
			result.init(opMode,key,param,new SecureRandom());
		}

		return result;
	}
	  
	/**
	 * Generates signature over the provided digest using the corresponding 
	 * signing algorithm.
	 * @param sa AlgorithmIdentifier of signature algorithm
	 * @param da AlgorithmIdentifier of digest algorithm. It is used 
	 * only for the parameter of RSA algorithm
	 * @param prk signer's private key for signing
	 * @param hdata digest of the data to be signed
	 * @return returns signature over the provided data
	 * @throws Exception error creating the signature
	 */
	static public byte[] CalculateSignatureFromHash(AlgorithmIdentifier sa, 
	AlgorithmIdentifier da,
	PrivateKey prk,
	byte[] hdata) 
	throws Exception
	{
		Signature sig = null; 
		byte[] result = null;
	    
		String alg = sa.getJCEName();
		if(alg == "RSA") {
			// produce the ASN.1 object containing the digest for the RSA-signature
			DigestInfo2 digestInfo = new DigestInfo2(da, hdata);
			byte[] encodedDI = digestInfo.getEncoded();
			// use RSA to sign up the digestinfo
			result = GetCipher("RSA/ECB/PKCS1Padding/Sign", Cipher.ENCRYPT_MODE, prk, 
					(AlgorithmParameters)null, null)
					.doFinal(encodedDI);
		} else if (alg.equals("SHA-1/DSA") || alg.equals("DSA")) {	    	
			// produce the signature instance
			sig = GetSignature("RawDSA", Cipher.ENCRYPT_MODE, prk, null);
			sig.update(hdata);
			result = sig.sign();
		} else if (alg.equals("ECDSA")){
			// produce the signature instance
			sig = GetSignature("RawECDSA", Cipher.ENCRYPT_MODE, prk, null);
			sig.update(hdata);
			result = sig.sign();
		} else {
			throw new NoSuchAlgorithmException("Algorithm "+sa.getAlgorithm()
					.getName()+" is not supported");
		}

		return result;
	}

	static public byte[] CalculateSignatureFromSignedAttributes(AlgorithmIdentifier sigAlg,
			AlgorithmIdentifier digAlg,
			PrivateKey prk,
			byte[] attributes
	) throws Exception {

		// initialize the signature
		Signature sig = null;
		if(sigAlg.getJCEName() == "RSA") {
			// produce the signature instance: SHA256withRSA
			String algName = digAlg.getJCEName() + "withRSA";
			sig = GetSignature(algName, Cipher.ENCRYPT_MODE, prk, null);
		} else {
			// produce the signature instance:
			sig = GetSignature(sigAlg, Cipher.ENCRYPT_MODE, prk, null);
		}

		// sign the attributes
		sig.update(attributes);
		return sig.sign();
	}

}
