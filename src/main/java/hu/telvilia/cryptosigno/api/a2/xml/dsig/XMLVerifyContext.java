package hu.telvilia.cryptosigno.api.a2.xml.dsig;

import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.A2ApiInit;
import hu.telvilia.cryptosigno.api.a2.policy.SignaturePolicy;
import hu.telvilia.cryptosigno.api.a2.xml.XMLConstants;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * XML verification context object
 */
public class XMLVerifyContext implements XMLSignatureContext {

    static {
        // Runs once when the class is loaded, before any constructor.
        A2ApiInit.Init();
    }

    private Vector searchDirectories = new Vector();
    private Vector referenceResolvers = new Vector();
    private int formatType = XMLConstants.FORMAT_TYPE_STANDARD;
    private int includeSignatureTimeStamp = XMLConstants.SIGNATURETIMESTAMP_NO;
    private int includeCompleteCertificateRefs = XMLConstants.COMPLETECERTIFICATEREFS_NO;
    private int includeCompleteRevocationRefs = XMLConstants.COMPLETEREVOCATIONREFS_NO;
    private int includeCertificateValues = XMLConstants.CERTIFICATEVALUES_NO;
    private int includeRevocationValues = XMLConstants.REVOCATIONVALUES_NO;


    private String canonicalizationMethodForTimeStamps;
    private String digestAlgOidForTimeStamps;  
    /**
     * Defaults apply to the no-argument constructor. The other constructors overwrite them.
     */
    private String certDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";     
    private String crlDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";       
    private String ocspDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";      
    private SignaturePolicy signaturePolicy = null;
    
    private int includeComplementaryTimeStamp = XMLConstants.COMPLEMENTARYTIMESTAMP_NO;
    
    private boolean ocspRevocationCheckEnabled = false;
    
    private SortedMap standardAuxData;
    
    /**
     * Constructs a verify context from SignaturePolicy
     * @param policy The SignaturePolicy object.
     */
    public XMLVerifyContext(SignaturePolicy policy) {
        // this() runs the field defaults first. The null check follows, so a null policy still
        // throws before any policy value is read.
        this();
        if (policy == null) throw new NullPointerException("null signaturepolicy");
        searchDirectories = new Vector();
        referenceResolvers = new Vector();
        formatType = policy.getFormatType();
        includeSignatureTimeStamp = policy.getIncludeSignatureTimeStamp();
        includeCompleteCertificateRefs = policy.getIncludeCompleteCertificateRefs();
        includeCompleteRevocationRefs = policy.getIncludeCompleteRevocationRefs();
        includeCertificateValues = policy.getIncludeCertificateValues();
        includeRevocationValues = policy.getIncludeRevocationValues();
        
        certDigestAlgURI = policy.getCertDigestAlgURI();  
        crlDigestAlgURI = policy.getCRLDigestAlgURI();    
        ocspDigestAlgURI = policy.getOCSPDigestAlgURI();   
        
        // A non-null policy locks the format type, the digest URIs, the timestamp inclusion
        // setting and the canonicalization method against later setters.
        signaturePolicy = policy;
        
        includeComplementaryTimeStamp = XMLConstants.COMPLEMENTARYTIMESTAMP_NO;
        ocspRevocationCheckEnabled = false;
        
        // Assigned directly rather than through setCanonicalizationMethodForTimeStamps. The policy
        // value is therefore stored as given, with no URI check and no mapping of inclusive C14N
        // to null.
        canonicalizationMethodForTimeStamps = policy.getCanonicalizationMethodForTimeStamps();
        // The timestamp digest goes through the setter, so the policy's name is mapped to an OID.
        // An unrecognised name becomes SHA-1.
        setDigestAlgForTimeStamps(policy.getDigestAlgForTimeStamps());
    }
    /**
     * Constructor.
     * @param control The control object.
     */
    public XMLVerifyContext(A2ApiControl control) {
        // A null control throws NullPointerException here. A control that returns a null policy
        // throws inside this(policy).
        this(control.getSignaturePolicy());
    }
    
    /**
     * Constructs a default XML verify context with format type 1,
     * the SHA-1 digest algorithm URIs and all inclusion settings at 0.
     */      
    public XMLVerifyContext() {
        canonicalizationMethodForTimeStamps = null;
        // Because null maps to SHA-1, digestAlgOidForTimeStamps is never null once a constructor
        // has finished.
        setDigestAlgForTimeStamps(null);
    }

    /**
     * Constructs a verify context from a verify context.
     * @param context Input verify context.
     */
    public XMLVerifyContext(XMLVerifyContext context) {
        this();

        formatType = context.getFormatType();
        certDigestAlgURI = context.getCertDigestAlgURI();
        crlDigestAlgURI = context.getCRLDigestAlgURI();
        ocspDigestAlgURI = context.getOCSPDigestAlgURI();
        includeSignatureTimeStamp = context.getIncludeSignatureTimeStamp();
        includeCompleteCertificateRefs = context.getIncludeCompleteCertificateRefs();
        includeCompleteRevocationRefs = context.getIncludeCompleteRevocationRefs();
        includeCertificateValues = context.getIncludeCertificateValues();
        includeRevocationValues = context.getIncludeRevocationValues();
        // Copied as stored, so an inclusive-C14N null in the source stays null.
        canonicalizationMethodForTimeStamps = context.getCanonicalizationMethodForTimeStamps();
        setDigestAlgForTimeStamps(context.getDigestAlgForTimeStamps());


        int i=0;
        int l=0;
        String ss = null;

        Vector v = context.getSearchDirectories();
        l = v.size();
        for (i=0;i<l;i++) {
            ss = (String)v.elementAt(i);
            try {
                // A null entry makes new String throw, and the empty catch skips it. Only non-null
                // directories are copied into this context.
                this.searchDirectories.addElement(new String(ss));
            }
            catch(Exception e) {}
        }

        v = context.getReferenceResolvers();
        l = v.size();
        for(i=0;i<l;i++) {
            ReferenceResolver rr = (ReferenceResolver)v.elementAt(i);
            // Each resolver is cloned with cloneIt, so changes to the source's resolver list do
            // not affect this context.
            this.referenceResolvers.addElement(rr.cloneIt());
        }


        this.signaturePolicy = null;
        // Copies the policy instead of sharing it, and a null policy stays null. The copy keeps
        // policy-only setters refused, as in the source.
        if (context.signaturePolicy != null) this.signaturePolicy = new SignaturePolicy(context.signaturePolicy);
        // Unlike the sign-context constructor, these are carried over from the source context.
        this.includeComplementaryTimeStamp = context.includeComplementaryTimeStamp;
        this.ocspRevocationCheckEnabled = context.ocspRevocationCheckEnabled;
    }

    /***
     * Constructor from XMLSignContext.
     * @param context The sign context to copy the settings from.
     */
    public XMLVerifyContext(XMLSignContext context) {
            this();

            formatType = context.getFormatType();
            certDigestAlgURI = context.getCertDigestAlgURI();
            crlDigestAlgURI = context.getCRLDigestAlgURI();
            ocspDigestAlgURI = context.getOCSPDigestAlgURI();
            includeSignatureTimeStamp = context.getIncludeSignatureTimeStamp();
            // The verify-side setter rejects 1, so the sign-side value 1 is stored as 2 here.
            // Other values are copied unchanged. The certificate values setting is copied
            // separately and is not forced to 1 here.
            if (context.getIncludeCompleteCertificateRefs() == XMLConstants.COMPLETECERTIFICATEREFS_EXTERNAL) {
                // The sign-side value 1 maps to the verify-side value 2
                includeCompleteCertificateRefs = XMLConstants.COMPLETECERTIFICATEREFS_INSIDE;
            }
            else {
                includeCompleteCertificateRefs = context.getIncludeCompleteCertificateRefs();
            }
            if (context.getIncludeCompleteRevocationRefs() == XMLConstants.COMPLETEREVOCATIONREFS_EXTERNAL) {
                // The sign-side value 1 maps to the verify-side value 2
                includeCompleteRevocationRefs = XMLConstants.COMPLETEREVOCATIONREFS_INSIDE;
            }
            else {
                includeCompleteRevocationRefs = context.getIncludeCompleteRevocationRefs();
            }
            includeCertificateValues = context.getIncludeCertificateValues();
            includeRevocationValues = context.getIncludeRevocationValues();
            canonicalizationMethodForTimeStamps = context.getCanonicalizationMethodForTimeStamps();
            setDigestAlgForTimeStamps(context.getDigestAlgForTimeStamps());

            int i=0;
            int l=0;
            String ss = null;



            Vector v = context.getSearchDirectories();
            l = v.size();
            for (i=0;i<l;i++) {
                ss = (String)v.elementAt(i);
                try {
                    this.searchDirectories.addElement(new String(ss));
                }
                catch(Exception e) {}
            }

            v = context.getReferenceResolvers();
            l = v.size();
            for(i=0;i<l;i++) {
                ReferenceResolver rr = (ReferenceResolver)v.elementAt(i);
                this.referenceResolvers.addElement(rr.cloneIt());
            }


            // The signing-side policy is copied if present, which locks this context's
            // policy-guarded setters.
            this.signaturePolicy = null;
            if (context.getSignaturePolicy() != null) this.signaturePolicy = new SignaturePolicy(context.getSignaturePolicy());
            // These two are not taken from the sign context. They always start at 0 and false.
            this.includeComplementaryTimeStamp = XMLConstants.COMPLEMENTARYTIMESTAMP_NO;
            this.ocspRevocationCheckEnabled = false;
    }

    /**
     * Constructs a verify context.
     * @param formType    Format type.
     * @throws IllegalArgumentException Invalid parameter.
     */
    public XMLVerifyContext(int formType) throws IllegalArgumentException {
        this();

        // Throws IllegalArgumentException for an unknown format type before the type is stored.
        XMLSignatureFactory.StrictCheckFormatType(formType);
    	this.formatType = formType;
    	
    	// Full completion by default. Refs at 2 with values at 1 matches the coupling kept by the
    	// refs and values setters.
    	includeSignatureTimeStamp = XMLConstants.SIGNATURETIMESTAMP_AT_VERIFY;
    	includeCompleteCertificateRefs = XMLConstants.COMPLETECERTIFICATEREFS_INSIDE;
    	includeCompleteRevocationRefs = XMLConstants.COMPLETEREVOCATIONREFS_INSIDE;
    	includeCertificateValues = XMLConstants.CERTIFICATEVALUES_YES;
    	includeRevocationValues = XMLConstants.REVOCATIONVALUES_YES;
        signaturePolicy = null;
        includeComplementaryTimeStamp = XMLConstants.COMPLEMENTARYTIMESTAMP_NO;
        ocspRevocationCheckEnabled = false;
        
        certDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
        crlDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
        ocspDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
        
        canonicalizationMethodForTimeStamps = null;
        setDigestAlgForTimeStamps(null);
    	
    }

    /**
     * Constructs a verify context.
     * @param formType    Format type.
     * @param               algSet Algorithm set, must be one of
     *               "SHA-1", "SHA-256", "SHA-384" or "SHA-512"
     * @throws IllegalArgumentException Invalid alg set or format type.
     * @throws UnsupportedOperationException The alg set is not supported in the format type.
     */
    public XMLVerifyContext(int formType, String algSet) throws IllegalArgumentException {
        this(formType);

        // A null algSet matches none of the literals and ends in the IllegalArgumentException
        // below, not a NullPointerException.
        if ("SHA-1".equals(algSet)) {
            this.certDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
            this.crlDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
            this.ocspDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
        }
        else if ("SHA-256".equals(algSet)) {
            this.certDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha256";
            this.crlDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha256";
            this.ocspDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha256";
        }
        else if ("SHA-384".equals(algSet)) {
            this.certDigestAlgURI = "http://www.w3.org/2001/04/xmldsig-more#sha384";
            this.crlDigestAlgURI = "http://www.w3.org/2001/04/xmldsig-more#sha384";
            this.ocspDigestAlgURI = "http://www.w3.org/2001/04/xmldsig-more#sha384";
        }
        else if ("SHA-512".equals(algSet)) {
            this.certDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha512";
            this.crlDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha512";
            this.ocspDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha512";
        }
        else throw new IllegalArgumentException("Unknown alg set: " + algSet);

        //formType at this point is a valid value

        if (formType == 0) {
                // formType was validated by this(formType). Format type 0 allows only SHA-1 and
                // type 3 allows SHA-1 or SHA-256. Any other valid type accepts all four sets.
                if (!algSet.equals("SHA-1")) {
                    throw new UnsupportedOperationException(
                        "Alg set " + algSet + 
                        " is not supported in format type " + formType);
                }
        }
        else if (formType == 3) {
            if (!algSet.equals("SHA-1") &&
                !algSet.equals("SHA-256")) {

                    throw new UnsupportedOperationException(
                        "Alg set " + algSet + 
                        " is not supported in format type " + formType);
            }
        }
        
        canonicalizationMethodForTimeStamps = null;
        setDigestAlgForTimeStamps(null);
    }


    /**
     * Check if the instance is created from SignaturePolicy. In this case some operations
     * are not allowed.
     * @param methodName Name of the operation, used in the exception message.
     * @throws UnsupportedOperationException
     */
    private void checkNotFromPolicy(String methodName) throws UnsupportedOperationException {
        // A non-null signaturePolicy marks a policy-built instance. Both copy constructors keep a
        // copy of the policy, so their copies refuse the same setters.
        if (this.signaturePolicy != null) {
            throw new UnsupportedOperationException(methodName + " is not supported when XMLVerifyContext instance created from SignaturePolicy object");
        }
    }
    
    
    /**
     * Get flags for complementary timestamp.
     * @return Ok
     * @see #setIncludeComplementaryTimeStamp(int value)
     */
    public int getIncludeComplementaryTimeStamp() { 
        return includeComplementaryTimeStamp; 
    }
    
    /**
     * Set complementary timestamp.
     * @param value Setting, checked by XMLSignatureFactory.
     */
    public void setIncludeComplementaryTimeStamp(int value) {
        // XMLSignatureFactory validates and returns the value. No policy check applies, so this
        // can be set on policy-built instances.
        includeComplementaryTimeStamp = XMLSignatureFactory.CheckIncludeComplementaryTimeStamp(value);
    }

    public boolean isOCSPRevocationCheckEnabled() {
        return this.ocspRevocationCheckEnabled;
    }

    public void setOCSPRevocationCheckEnabled(boolean value) {
        ocspRevocationCheckEnabled = value;
    }

    /**
     * Check time stamp signer certificate validity.
     * Returns true only if XMLVerifyContext is created from SignaturePolicy object and
     * the signaturepolicy has this settings.
     */
    public boolean isTimeStampSignerRevocationCheckEnabled()
    {
    	// Without a policy this check is always off. Only a SignaturePolicy can enable it.
    	if (this.getSignaturePolicy() != null)
    		return getSignaturePolicy().isTimeStampSignerRevocationCheckEnabled();
    	else
    		return false;
    }
    
    /**
     * Check ocsp response signer certificate validity.
     * Returns true only if XMLVerifyContext is created from SignaturePolicy object and
     * the signaturepolicy has this settings.
     */
    public boolean isOCSPResponseSignerRevocationCheckEnabled()
    {
    	// Without a policy this check is always off. Only a SignaturePolicy can enable it.
    	if (this.getSignaturePolicy() != null)
    		return getSignaturePolicy().isOCSPResponseSignerRevocationCheckEnabled();
    	else
    		return false;
    }
    

    //
    //Standard stuff
    //

    /**
     * Returns format type.
     * @return Format type.
     */
    public int getFormatType() {
            return formatType;
    }

    /**
     * Sets format type.
     * @param formType Format type.
     * @throws UnsupportedOperationException May thrown if the instance was created from a SignaturePolicy object
     * @throws IllegalArgumentException May thrown if formType is not one of the defined constants
     */
    public void setFormatType(int formType) throws UnsupportedOperationException, IllegalArgumentException {
        checkNotFromPolicy("setFormatType");
        // The policy check runs first, so a policy-built instance throws
        // UnsupportedOperationException even for a valid formType.
        formatType = XMLSignatureFactory.StrictCheckFormatType(formType);
    }

    /**
     * Gets include signature time stamp setting.
     * @return Setting.
     */
    public int getIncludeSignatureTimeStamp() {
            return includeSignatureTimeStamp;
    }

	/**
	 * Sets signature timestamp inclusion.
	 * @param value Setting, checked by XMLSignatureFactory.
	 * @throws UnsupportedOperationException If the instance was created from a SignaturePolicy object.
	 */
    public void setIncludeSignatureTimeStamp(int value) throws UnsupportedOperationException {
        checkNotFromPolicy("setIncludeSignatureTimeStamp");
        includeSignatureTimeStamp = XMLSignatureFactory.CheckIncludeSignatureTimeStamp(value);
    }

    /**
     * Gets include complete certificate refs setting.
     * @return         Setting.
     */
    public int getIncludeCompleteCertificateRefs() {
            return includeCompleteCertificateRefs;
    }

	/**
	 * Sets certificate refs inclusion. Setting 2 also sets the certificate values setting to 1.
	 * @param value Setting, checked by XMLSignatureFactory; 1 is not allowed for verification.
	 * @throws IllegalArgumentException
	 */
    public void setIncludeCompleteCertificateRefs(int value) throws IllegalArgumentException  {
            // The value 1 is refused here before XMLSignatureFactory checks the range, so 1 never
            // reaches the field through this setter.
            if (value == 1) {
                throw new IllegalArgumentException("invalid COMPLETECERTIFICATEREFS_EXTERNAL for verify operation");
            }
            includeCompleteCertificateRefs = XMLSignatureFactory.CheckIncludeCompleteCertificateRefs(value);
            // Refs setting 2 forces certificate values to 1, and setIncludeCertificateValues(1)
            // forces refs back to 2, so the pair stays consistent. Setting refs to 0 leaves the
            // values setting unchanged.
            if (includeCompleteCertificateRefs == XMLConstants.COMPLETECERTIFICATEREFS_INSIDE) {
                includeCertificateValues = XMLConstants.CERTIFICATEVALUES_YES;
            }
    }

    /**
     * Gets include crl refs settings.
     * @return            Setting.
     */
    public int getIncludeCompleteRevocationRefs() {
            return includeCompleteRevocationRefs;
    }

	/**
	 * Sets revocation refs inclusion. Setting 2 also sets the revocation values setting to 1.
	 * @param value Setting, checked by XMLSignatureFactory; 1 is not allowed for verification.
	 * @throws IllegalArgumentException
	 */
    public void setIncludeCompleteRevocationRefs(int value) throws IllegalArgumentException {
            if (value == 1) {
                throw new IllegalArgumentException("invalid COMPLETEREVOCATIONREFS_EXTERNAL for verify operation");
            }
            includeCompleteRevocationRefs = XMLSignatureFactory.CheckIncludeCompleteRevocationRefs(value);
            // Same coupling as for certificates: refs setting 2 forces revocation values to 1. A
            // value of 0 leaves the values setting as it was.
            if (includeCompleteRevocationRefs == XMLConstants.COMPLETEREVOCATIONREFS_INSIDE) {
                includeRevocationValues = XMLConstants.REVOCATIONVALUES_YES;
            }
    }

    /**
     * Gets include certs setting.
     * @return      Setting.
     */
    public int getIncludeCertificateValues() {
            return includeCertificateValues;
    }

    /**
     * Sets include certificate values setting. Setting 1 also sets the
     * complete certificate refs setting to 2.
     * @param inc   Setting.
     */
    public void setIncludeCertificateValues(int inc) {
            includeCertificateValues = XMLSignatureFactory.CheckIncludeCertificateValues(inc);

            // Setting 1 forces refs to 2. Other values leave the refs setting unchanged.
            if (includeCertificateValues == XMLConstants.CERTIFICATEVALUES_YES) {
                includeCompleteCertificateRefs = XMLConstants.COMPLETECERTIFICATEREFS_INSIDE;
            }
    }

    /**
     * Gets include crls setting.
     * @return  Setting.
     */
    public int getIncludeRevocationValues() {
            return includeRevocationValues;
    }

    /**
     * Sets include revocation values setting. Setting 1 also sets the
     * complete revocation refs setting to 2.
     * @param inc      Setting.
     */
    public void setIncludeRevocationValues(int inc) {
            includeRevocationValues = XMLSignatureFactory.CheckIncludeRevocationValues(inc);

            // Setting 1 forces revocation refs to 2. Other values leave the refs setting
            // unchanged.
            if (includeRevocationValues == XMLConstants.REVOCATIONVALUES_YES) {
                includeCompleteRevocationRefs = XMLConstants.COMPLETEREVOCATIONREFS_INSIDE;
            }
    }

    /**
     * Returns the SignaturePolicy object if the instance was
     * created from a SignaturePolicy object.
     * @return null if wasn't otherwise the SignaturePolicy object.
     */
    public SignaturePolicy getSignaturePolicy() {
        return signaturePolicy;
    }


    /**
     * Adds a search directory to be used to search unresolved crls/certs.
     * @param directory Directory.
     */
    public void addSearchDirectory(String directory) {
        // Null directories are ignored. The vector returned by getSearchDirectories is live,
        // however, so callers can still add entries directly.
        if (directory != null) {
            this.searchDirectories.addElement(directory);
        }
    }

    /**
     * Gets search directories.
     * @return List of search directories. The returned vector can
     *                   be modified by the caller.
     */
    public Vector getSearchDirectories() {
            return this.searchDirectories;
    }

    /**
     * Sets algorithm URI for the computation of certificate digests.
     * @param   algURI Algorithm URI, checked by XMLSignatureFactory.
     * @throws UnsupportedOperationException if the instance of XMLVerifyContext was created from a SignaturePolicy.
     */
    public void setCertDigestAlgURI(String algURI) throws UnsupportedOperationException {
            checkNotFromPolicy("setCertDigestAlgURI");
            // The policy check comes before the URI check, so an invalid URI on a policy-built
            // instance reports the policy error.
            certDigestAlgURI = XMLSignatureFactory.CheckDigestAlgURI(algURI);
    }

    /**
     * Gets algorithm URI for the computation of certificate digests.
     * @return The algorithm URI.
     */
    public String getCertDigestAlgURI() {
            return certDigestAlgURI;
    }

    /**
     * Sets algorithm URI for the computation of CRL digests.
     * @param algURI Algorithm URI, checked by XMLSignatureFactory.
     * @throws UnsupportedOperationException If the instance  was created from a SignaturePolicy object.
     */
    public void setCRLDigestAlgURI(String algURI) throws UnsupportedOperationException {
            checkNotFromPolicy("setCRLDigestAlgURI");
            crlDigestAlgURI = XMLSignatureFactory.CheckDigestAlgURI(algURI);
    }

    /**
     * Gets algorithm URI for the computation of CRL digests.
     * @return Algorithm URI.
     */
    public String getCRLDigestAlgURI() {
            return crlDigestAlgURI;
    }

    /**
     * Sets algorithm URI for the computation of OCSP digests.
     * @param algURI Algorithm URI, checked by XMLSignatureFactory.
     * @throws UnsupportedOperationException If the instance  was created from a SignaturePolicy object.
     */
    public void setOCSPDigestAlgURI(String algURI) throws UnsupportedOperationException {
        checkNotFromPolicy("setOCSPDigestAlgURI");
        ocspDigestAlgURI =  XMLSignatureFactory.CheckDigestAlgURI(algURI);
    }

    /**
     * Gets algorithm URI for the computation of OCSP digests. 
     * @return Algorithm URI.
     */
    public String getOCSPDigestAlgURI() {
            return ocspDigestAlgURI;
    }


    /**
     * Don't use unless you know what you're doing.
     * Adds a reference resolver.
     * @param    rr  Reference resolver.
     */
    public void addReferenceResolver(ReferenceResolver rr) {
        // Stored without copying or null check. The copy constructors call cloneIt on every entry.
        this.referenceResolvers.addElement(rr);
    }

    /**
     * Don't use unless you know what you're doing.
     * Gets reference resolvers.
     *
     * @return List of reference resolvers.
     * The returned vector can
     * be modified by the caller.
     */
    public Vector getReferenceResolvers() {
            // Returns the live vector. Changes by the caller affect this context and any copy made
            // from it later.
            return this.referenceResolvers;
    }
    
    
    /**
     * Sets canonicalization for time stamp generation.
     * The inclusive C14N (omit comments) method is stored as null.
     * @param  canonicalizationMethodURI Canonicalization method URI, checked by
     *         XMLSignatureFactory, or null.
     * @throws UnsupportedOperationException If the instance was created from a SignaturePolicy object.
     *         
     */
    public void setCanonicalizationMethodForTimeStamps(String canonicalizationMethodURI) {
        checkNotFromPolicy("setCanonicalizationMethodForTimeStamps");
        if (canonicalizationMethodURI != null) {
            this.canonicalizationMethodForTimeStamps = XMLSignatureFactory.CheckCanonicalizationMethodURI(canonicalizationMethodURI);
        }
        else {
            this.canonicalizationMethodForTimeStamps = null;
        }
        // The inclusive C14N URI (omit comments) is stored as null, so afterwards the getter
        // returns null both for that URI and for a null argument. Callers must treat null as
        // meaning this method.
        if ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(this.canonicalizationMethodForTimeStamps)) {
            this.canonicalizationMethodForTimeStamps = null;
        }
    }

    /**
     * Gets canonicalization for time stamp generation.
     * @return Canonicalization method URI or null.
     */
    public String getCanonicalizationMethodForTimeStamps() { 
        return this.canonicalizationMethodForTimeStamps; 
    }

    /**
     * Sets digest algorithm for time stamp generation.
     * @param   digestAlgName Valid digest algorithm name. If null or not valid algorithm name
     * then it is set to SHA-1.
     */
    public void setDigestAlgForTimeStamps(String digestAlgName) {
        // Any name not matched below, including null, falls back to the SHA-1 OID. Matching
        // ignores case and accepts the name with or without the hyphen.
        String digestAlgOid = "1.3.14.3.2.26";
        if ("SHA256".equalsIgnoreCase(digestAlgName) || "SHA-256".equalsIgnoreCase(digestAlgName)) 
            digestAlgOid = "2.16.840.1.101.3.4.2.1"; 
        else if ("SHA384".equalsIgnoreCase(digestAlgName) || "SHA-384".equalsIgnoreCase(digestAlgName)) 
            digestAlgOid = "2.16.840.1.101.3.4.2.2"; 
        else if ("SHA512".equalsIgnoreCase(digestAlgName) || "SHA-512".equalsIgnoreCase(digestAlgName)) 
            digestAlgOid = "2.16.840.1.101.3.4.2.3"; 
        else if ("MD5".equalsIgnoreCase(digestAlgName) || "MD-5".equalsIgnoreCase(digestAlgName)) 
            digestAlgOid = "1.2.840.113549.2.5"; 
        else if ("RIPEMD160".equalsIgnoreCase(digestAlgName) || "RIPEMD-160".equalsIgnoreCase(digestAlgName)) 
            digestAlgOid = "1.3.36.3.2.1"; 
        
        this.digestAlgOidForTimeStamps = digestAlgOid;
    }
    
    /**
     * Gets digest algorithm for timestamp generation.
     * @return Digest algorithm name
     */
    public String getDigestAlgForTimeStamps() {
        // This is the reverse of the mapping in setDigestAlgForTimeStamps, so names come back
        // normalised. For example, "sha256" returns "SHA-256" and an unknown name returns "SHA-1".
        String n = "SHA-1";
        if ("2.16.840.1.101.3.4.2.1".equals(this.digestAlgOidForTimeStamps))
            n = "SHA-256";
        else if ("2.16.840.1.101.3.4.2.2".equals(this.digestAlgOidForTimeStamps))
            n = "SHA-384";
        else if ("2.16.840.1.101.3.4.2.3".equals(this.digestAlgOidForTimeStamps))
            n = "SHA-512";
        else if ("1.2.840.113549.2.5".equals(this.digestAlgOidForTimeStamps))
            n = "MD5";
        else if ("1.3.36.3.2.1".equals(this.digestAlgOidForTimeStamps))
            n = "RIPEMD160";
        return n;
    }

    /**
     * Disables all completion. Sets all inclusion flags to 0.
     * @see #setIncludeSignatureTimeStamp(int value)
     * @see #setIncludeCompleteCertificateRefs(int value)
     * @see #setIncludeCertificateValues(int inc)
     * @see #setIncludeCompleteRevocationRefs(int value)
     * @see #setIncludeRevocationValues(int inc)
     * @see #setIncludeComplementaryTimeStamp(int value)
     */
    public void disableCompletion() {
            // The first call runs checkNotFromPolicy, so on an instance built from a
            // SignaturePolicy this throws UnsupportedOperationException before any setting
            // changes.
            setIncludeSignatureTimeStamp(XMLConstants.SIGNATURETIMESTAMP_NO);
            setIncludeCompleteCertificateRefs(XMLConstants.COMPLETECERTIFICATEREFS_NO);
            setIncludeCertificateValues(XMLConstants.CERTIFICATEVALUES_NO);
            setIncludeCompleteRevocationRefs(XMLConstants.COMPLETEREVOCATIONREFS_NO);
            setIncludeRevocationValues(XMLConstants.REVOCATIONVALUES_NO);
            setIncludeComplementaryTimeStamp(XMLConstants.COMPLEMENTARYTIMESTAMP_NO);
    }
    
    /**
     * Set standard auxilary data. Reserved for future use.
     * @param key   Key
     * @param data  Data
     * @throws UnsupportedOperationException For format type 0.
     */
    public void setStandardAuxData(String key, Object data) throws UnsupportedOperationException {
        // Format type 0 stores no aux data, and the getter below returns null for it.
        if (this.formatType == XMLConstants.FORMAT_TYPE_MMM) {
            throw new UnsupportedOperationException("Not supported for FORMAT_TYPE_MMM");
        }
        // The map is created on first use. A TreeMap with natural ordering throws
        // NullPointerException for a null key.
        if (this.standardAuxData == null) this.standardAuxData = new TreeMap();
        this.standardAuxData.put(key, data);
    }

    /**
     * Return standard auxilary data. Reserved for future use.
     * @param key Key
     * @return The data, or null for format type 0 or if not set.
     */
    public Object getStandardAuxData(String key) {
        if (this.formatType == XMLConstants.FORMAT_TYPE_MMM) {
            return null;
        }
        // A null map means nothing was ever stored, so any key gives null.
        if (this.standardAuxData == null) return null;
        return this.standardAuxData.get(key);
    }    
}
