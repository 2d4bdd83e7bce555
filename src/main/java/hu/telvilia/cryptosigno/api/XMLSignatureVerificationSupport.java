package hu.telvilia.cryptosigno.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/**
 * Base class for XML signature (XMLDSIG) verification.
 */
public abstract class XMLSignatureVerificationSupport {

    /**
     * Protected, so instances come only from concrete subclasses that supply the verifySignature
     * variants.
     */
    protected XMLSignatureVerificationSupport() {}

    /** verifies the signature of the given XML file */
    public abstract boolean verifySignature(Parameters parameters, File file) throws InvalidKeyException,
            MalformedURLException, IOException, ApiXMLException, ApiException;

    /** verifies the signature of the XML read from the given stream */
    public abstract boolean verifySignature(Parameters parameters, InputStream inputStream, String baseURI)
            throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, ApiException;

    /** verifies the signature of the given XML file with the given public key */
    public abstract boolean verifySignature(Parameters parameters, File file, PublicKey publicKey)
            throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, ApiException;

    /** Parameters of XML Signature Verification */
    public static class Parameters {
     
        /** constructor, setting defaults */
        public Parameters() {
            // Defaults: a qualified certificate is not required, and the KeyUsage nonRepudiation
            // check is on.
            qualified=false;
            enabledCheckOnlyNonRepudiationBit = true;
            idAndTarget = null;
            
            signingTime = null;
            signatureProductionPlace = null;
            signerClaimedRoles = null;
            // Both vectors start empty rather than null, so readers can iterate them until a
            // setter replaces them, possibly with null.
            insideToBeSignedInfos = new Vector();
            signatureTimeStampHandler = null;
            referenceURIs = new Vector();
        }
        
        /** constructor from Parameters of XMLSignatureCreationSupport */
        public Parameters(XMLSignatureCreationSupport.Parameters parameters) {
            // Runs the default constructor first, so every field not copied below keeps its
            // default.
            this ();
            
            // Only this flag and the search directories carry over from the creation parameters;
            // all other settings stay at their defaults.
            this.enabledCheckOnlyNonRepudiationBit = parameters.isEnabledCheckOnlyNonRepudiationBitIsSet();            
            
            // copy the search directories
            Vector dir_vec = parameters.getSearchDirectories();
            for (int i=0, dir_vec_size = dir_vec.size(); i<dir_vec_size; i++)
            {
                // An element that is null or not a String throws here and is skipped, so the copy
                // can hold fewer entries than the source.
                try {
                    this.searchDirectories.addElement (new String( (String)dir_vec.elementAt(i) ));
                } catch(Exception e) {};
            }

        }
        
        /** sets the xml text */
        public void setXMLText(String xmlText) {
            this.xmlText = xmlText;
        }
        
        /** gets the xml text */
        public String getXMLText() {
            return xmlText;
        }

        
        /** sets the signer certificate */
        public void setSignerCertificate(X509Certificate signerCertificate) {
            this.signerCertificate = signerCertificate;
        }
        
        /** gets the signer certificate */
        public X509Certificate getSignerCertificate() {
            return signerCertificate;
        }
        
        /** sets the certificate path, elements must be X509Certificate classes */
        public void setCertificates(Vector certificates)
                throws IllegalArgumentException
        {
            // Null clears the path, and getCertificates then returns null.
            if (certificates==null)
             {
              this.certificates = null;
              return;
             }
                
            // Every element is checked before anything is stored, so on failure the previous value
            // stays unchanged. An empty vector is accepted and later gives a zero-length array,
            // which is distinct from null.
            int vec_s = certificates.size();
            for (int i=0; i<vec_s; i++)
            {
            if ( !(certificates.elementAt(i) instanceof X509Certificate) )
                throw new IllegalArgumentException("Not a X.509 certificate at position: " + i);
            }            
            // The caller's vector itself is stored, so later changes to it show through here
            // without being checked again.
            this.certificates = certificates;
        }
        
        
        /** gets the certificate path as an array, or null if none is set */
        public X509Certificate[] getCertificates() {
            if (certificates==null) return null;
            
            int vs = certificates.size();        
            X509Certificate[] certs = new X509Certificate[vs];
            for (int i=0; i<vs; i++) {
                // A cast that fails leaves that slot null instead of aborting, so the array always
                // has the vector's length.
                try {               
                    certs[i] = (X509Certificate)certificates.elementAt(i);
                }catch(Exception e){};
            }
            
            return certs;
        }
        

       /** sets the subject names of the certificate path, elements must be String classes */
        public void setSubjectNames(Vector subjectNames) {
            if (subjectNames==null)
            {
                this.subjectNames = null;
                return;
            }
            int vec_s = subjectNames.size();
            for (int i=0; i<vec_s; i++)
            {
            // Same rule as setCertificates: all elements are checked first, and a failure leaves
            // the old value in place.
            if ( !(subjectNames.elementAt(i) instanceof  String) )
                throw new IllegalArgumentException("Not a String at position: " + i);
            }
            this.subjectNames = subjectNames;
        }

        /** gets the subject names of the certificate path, or null if none is set */
        public String[] getSubjectNames() {
            if (this.subjectNames==null) return null;
                        
            int vc_s = this.subjectNames.size();        
            String[] subjs = new String[vc_s];
            for (int i=0; i<vc_s; i++) {
                // A failed cast leaves a null slot, the same as in getCertificates.
                try {               
                    subjs[i] = (String)this.subjectNames.elementAt(i);
                }catch(Exception e){};
            }
            
            return subjs;
        }
        
        
        
        /** sets the issuer serial numbers of the certificate path, elements must be IssuerSerial classes */
        public void setIssuerSerials(Vector issuerSerials) {
            if (issuerSerials==null)
            {
                this.issuerSerials = null;
                return;
            }
            int vec_s = issuerSerials.size();
            for (int i=0; i<vec_s; i++)
            {
            // All elements must be IssuerSerial; the check runs before the vector replaces the
            // previous value.
            if ( !(issuerSerials.elementAt(i) instanceof  IssuerSerial) )
                throw new IllegalArgumentException("Not an IssuerSerial at position: " + i);
            }
            this.issuerSerials = issuerSerials;
        }        

    /** get the issuer serial numbers of the certificate path, or null if none is set */
    public  IssuerSerial[] getIssuerSerials()
    {
            if (this.issuerSerials==null) return null;
            
            int vs = this.issuerSerials.size();        
            IssuerSerial[] iss = new IssuerSerial[vs];
            for (int i=0; i<vs; i++) {
                // A failed cast leaves a null slot and the remaining elements are still copied.
                try {               
                    iss [i] = (IssuerSerial)this.issuerSerials.elementAt(i);
                }catch(Exception e){};
            }
            
            return iss;
    }    

  /** sets the object of CertPathBuilderAndValidatorResult */
  public void setCertPathBuilderAndValidatorResult (  CertPathBuilderAndValidatorResult cv_par )
     {
        this.certPathBuilderAndValidatorResult = cv_par;
     }

  /** gets the object of CertPathBuilderAndValidatorResult */
  public CertPathBuilderAndValidatorResult getCertPathBuilderAndValidatorResult ( )
     {
      return this.certPathBuilderAndValidatorResult;
     }
        
        
        /** true if the signer certificate must be qualified certificate */
        public void setQualified(boolean qualified) {
            this.qualified = qualified;
        }
        
        /** true if the signer certificate must be qualified certificate */
        public boolean isQualified() {
            return this.qualified;
        }
        
        
        /** add 1 directory, if it is not null */
        public void addSearchDirectory (String _directory) {
            // Null is ignored, while duplicates are added again.
            if (null != _directory)
            searchDirectories.addElement (_directory);
            }
        
        
    /** returns the list of search directories, or empty vector if no directory is given */        
    public Vector getSearchDirectories()
    {
    // Returns the live vector, so adding to it changes these parameters. It is never null.
    return this.searchDirectories;
    }    
        
        
        /** get flag value of the KeyUsage nonRepudiationBit check */
        public boolean isEnabledCheckOnlyNonRepudiationBitIsSet() {
            return this.enabledCheckOnlyNonRepudiationBit;
        }
        /** set value of the KeyUsage nonRepudiationBit check (default true) */
        public void enableCheckOnlyNonRepudiationBitIsSet(boolean _disable) {
            // The argument is stored as is despite its name: true keeps the check on, and false
            // turns it off.
            this.enabledCheckOnlyNonRepudiationBit = _disable;
        }
              
  /** 
    Sets the particular ID and Target information
  */
  public void setIdAndTarget(String idAndTarget) 
    {
      this.idAndTarget = idAndTarget;
    }
   
  /**
    Gets the particular ID and Target information
    @see #setIdAndTarget
   */
  public String getIdAndTarget()
   {
     return this.idAndTarget;
   }
   
   
  
        /** set the comment */
        public void setComment(String comment) {
            this.comment = comment;
        }
        
        public String getComment() {
            return comment;
        }
        
  /** sets the signing time*/
  public void setSigningTime(Date signingTime) 
    {
      this.signingTime = signingTime;
    }
   
  /** get the signing time
  */
  public Date getSigningTime()
   {
     return this.signingTime;
   }

  /** Sets the signature production place */
  public void setSignatureProductionPlace(XMLSignatureCreationSupport.SignatureProductionPlace place) 
    {
      this.signatureProductionPlace = place;
    }
   
  /** Gets the signature production place
  */
  public XMLSignatureCreationSupport.SignatureProductionPlace getSignatureProductionPlace()
   {
     return this.signatureProductionPlace;
   }
   
  /** Sets the signer claimed roles */
  public void setSignerClaimedRoles(XMLSignatureCreationSupport.SignerClaimedRoles roles) 
    {
      this.signerClaimedRoles = roles;
    }

  /** gets the signer claimed roles */
  public XMLSignatureCreationSupport.SignerClaimedRoles getSignerClaimedRoles()
   {
     return this.signerClaimedRoles;
   }
   
  /** set the 'inside to be signed' infos */
  public void setInsideToBeSignedInfos(Vector objects) 
    {
      // The default is an empty vector; passing null replaces it, so readers must then handle
      // null.
      this.insideToBeSignedInfos = objects;
    }
   
  /** get the 'inside to be signed' infos
  */
  public Vector getInsideToBeSignedInfos()
   {
     return this.insideToBeSignedInfos;
   }
   
       /** set the list of references */
     public void setReferenceURIs(Vector references) {
      // The default is an empty vector; null may replace it here.
      this.referenceURIs=references;
    }

  /** get the list of references */
  public Vector getReferenceURIs()
   {
     return this.referenceURIs;
   }   
   
  /**
    Sets the Signature Time Stamp handler.
  */
  public void setSignatureTimeStampHandler (SignatureTimeStampHandler handler)
   {
     this.signatureTimeStampHandler = handler;
   }

  /** gets the timestamp handler previously registered with setSignatureTimeStampHandler() */ 
  public SignatureTimeStampHandler getSignatureTimeStampHandler()
   {
     return this.signatureTimeStampHandler;
   }
  
        private String xmlText;
        private X509Certificate signerCertificate;
        private Vector certificates;
        private Vector subjectNames;
        private Vector issuerSerials;
        private CertPathBuilderAndValidatorResult certPathBuilderAndValidatorResult;
        private boolean qualified;
        /**
         * Initialised at the declaration so addSearchDirectory and the copy constructor always
         * have a vector to add to.
         */
        private Vector searchDirectories = new Vector();
        private boolean enabledCheckOnlyNonRepudiationBit ;
        private String comment;
        private String idAndTarget;
        private Date signingTime;
        private XMLSignatureCreationSupport.SignatureProductionPlace signatureProductionPlace;
        private XMLSignatureCreationSupport.SignerClaimedRoles signerClaimedRoles;
        private Vector insideToBeSignedInfos;
        private SignatureTimeStampHandler signatureTimeStampHandler;
        private Vector referenceURIs;
    }

    /** Object with content of IssuerName, SerialNumber pair. */
    public static class IssuerSerial {    
        
        private String issuerName;
        private java.math.BigInteger serialNumber;
  
  /** 
   constructor with issuer name and serial number pair.
  */
  public IssuerSerial(String issuerName, java.math.BigInteger serialNumber)  
     {
        // NULL pointer test
        if (issuerName==null) throw new NullPointerException("null issuername");
        // Both values are required, so the getters never return null.
        if (serialNumber==null) throw new NullPointerException("null serialnumber");

        this.issuerName=issuerName;
        this.serialNumber=serialNumber;
     }

  /** 
   get issuer name
  */
  public String getIssuerName()
     {
      return   this.issuerName;
     }
     
  /** get serial number */       
  public java.math.BigInteger getSerialNumber()
     {
      return   this.serialNumber;
     }

  /** returns the dump form of properties */
  public String toString() 
     {
      // Example: issuer "CN=Test CA" with serial 42 gives "IssuerName: CN=Test CA,  SerialNumber:
      // 42", with two spaces after the comma.
      StringBuffer buf = new StringBuffer();
      buf.append("IssuerName: ");buf.append(this.issuerName);
      buf.append(",  SerialNumber: "); buf.append(this.serialNumber);
      return buf.toString();
     }    
     
  }  

    /**
      Handler for the signature <code>TimeStamps</code>.
   */
   
    public static abstract class SignatureTimeStampHandler {
    
      /** method for handling Signature <code>TimeStamp</code> of the given data.<BR>
          @param XMLSignedData       the data to be time stamped
          @param XMLSignatureValueHash                hash value belonging to the data
          @return the created timestamp in binary.
      */
      public abstract byte[] handle (byte[] XMLSignedData, byte[] XMLSignatureValueHash) 
        throws InvalidXMLSignatureException, ApiException;
    }   

}
