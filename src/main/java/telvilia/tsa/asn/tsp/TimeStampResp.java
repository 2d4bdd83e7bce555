package telvilia.tsa.asn.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.cms.CMSException;
import telvilia.tsa.asn.cms.SignedData;
import telvilia.tsa.asn.cms.SignerInfo;
import telvilia.tsa.asn.cms.ess.ESSCertID;
import telvilia.tsa.asn.cms.ess.SigningCertificate2;
import telvilia.tsa.asn.common.Attribute;
import telvilia.tsa.asn.x509.X509Certificate2;
import telvilia.tsa.init.TimeStampInit;
import telvilia.tsa.tsp.TSAException;
import telvilia.tsa.tsp.TSATokenCompromisedException;
import telvilia.tsa.tsp.TSAUnacceptedExtensionsException;
import telvilia.tsa.tsp.TSAUnacceptedPolicyException;
import telvilia.tsa.tsp.verify.VERIFY;
import telvilia.tsa.util.UTIL;

/** Wrapper class for the contents of the TimeStampResp ASN.1 structure.
 * <pre>
 * 		TimeStampResponse ::=	 SEQUENCE {
 *     	Status							PKIStatusInfo,
 *     	TimeStampToken			TimeStampToken	   OPTIONAL  }
 * </pre>
 */

public final class TimeStampResp implements Asn1Convertible {
    static Log log = LogFactory.getLog("telvilia.tsa.asn.tsp.TimeStampResp");
	
	/* miscellania */
	protected static final int MIN_ELEMENTS = 1;
	protected static final int MAX_ELEMENTS = 2;
	protected static final int NO_TAG = 0;
	
	/* protected fields */
	protected PKIStatusInfo statusInfo;
	protected TimeStampToken timeStampToken;	
	
    /** Constructs an empty TimeStampResp. */
	protected TimeStampResp() {
		statusInfo = null;
		timeStampToken = null;
 	}
 	
 	/** Constructs a TimeStampResp with the given status info. */
    public TimeStampResp( PKIStatusInfo statusInfo )
    	throws IllegalArgumentException
    {
 		this.statusInfo =  null;
		this.timeStampToken = null;
		
		if( statusInfo instanceof PKIStatusInfo )
			this.statusInfo = statusInfo;
		else
			throw new IllegalArgumentException( "null PKIStatusInfo" );

    }
    
    /** Constructs a TimeStampResp from an ASN.1 type.
 	  * @param asn1msg the ASN.1 object holding the response.
 	  * @throws CodingException thrown when decoding fails
 	  */
    public TimeStampResp( Asn1Type asn1msg )
    	throws CodingException
    {
    	this.timeStampToken = null;
    	try {
    		// Both fields start null, so a failed parse leaves nothing half set; the catch clears
    		// them again.
    		this.reset();
    		this.parse( asn1msg );
    	}
    	catch( CodingException ce ) {
    		this.reset();
    		throw ce;
    	}
    }
    
    /** Constructs a TimeStampResp from a byte array containing the ASN.1 encoding.
 	  * @param encoded array containing the ASN.1 encoding of the TimeStampResp.
 	  * @throws CodingException thrown when decoding fails
 	  */
    public TimeStampResp( byte[] encoded )
    	throws CodingException
    {
    	this( DerCodec.decodeBytes( encoded ) );
    }

    /** Constructs a TimeStampResp from an input stream with the ASN.1 encoded contents.
	  * @param is stream containing the ASN.1 encoding of the TimeStampResp.
	  * @throws CodingException thrown when decoding fails
     */
    public TimeStampResp(InputStream is)
    	throws IOException, CodingException
    {
    	this( DerCodec.readObject( is ) );
    }
	/** Resets this instance to its initial value.
	 */
    protected void reset()
    {
		this.statusInfo = null;
		this.timeStampToken = null;
    }

    /** Getter for property timeStampToken.
     * @return Value of property timeStampToken.  */
   public TimeStampToken getTimeStampToken()
	{
		return timeStampToken;
	}

    /** Setter for property timeStampToken.
     * @param timeStampToken New value of property timeStampToken.
     * @throws IllegalArgumentException thrown when the timeStampToken is null
     * */
	public void setTimeStampToken( TimeStampToken timeStampToken )
		throws IllegalArgumentException
	{
		if( timeStampToken instanceof TimeStampToken  )
			this.timeStampToken = timeStampToken;
		else
			throw new IllegalArgumentException( "null TimeStampToken" );
	}

    /** Getter for property PKIStatusInfo.
    * @return Value of property PKIStatusInfo.
     */
    public PKIStatusInfo getPKIStatusInfo()
    {
        return this.statusInfo;
    }

    /** Setter for property PKIStatusInfo.
     * @param statusInfo new value for the PKISTatusInfo
     * @throws IllegalArgumentException thrown when the status info i null
     */
    public void setPKIStatusInfo( PKIStatusInfo statusInfo )
		throws IllegalArgumentException
    {
    	if( statusInfo instanceof PKIStatusInfo )
    		this.statusInfo = statusInfo;
    	else
    		throw new IllegalArgumentException( "null PKIStatusInfo" );
    }

   /** Reads the response fields from an ASN.1 sequence. */
    protected void parse( Asn1Type asn1msg )
    	throws CodingException 
	{
        initLogger( this.getClass() );

		int offset = 0;
        
		/*
		 * Check the outer element is a sequence.
		 */
		if ( asn1msg.matchesTag( Asn1Tag.SEQUENCE ) == false )
			throw new CodingException( "Not a TimeStampResp" );
		SequenceType sequence = ( SequenceType ) asn1msg;

		/*
		 * Now check the lengths of the sequence.
		 */
		if ( sequence.getComponentCount2() < TimeStampResp.MIN_ELEMENTS )
			throw new CodingException( "Too few elements in TimeStampResp" );

		// A response holds status alone, or status plus token: one or two components.
		if ( sequence.getComponentCount2() > TimeStampResp.MAX_ELEMENTS )
			throw new CodingException( "Too many elements in TimeStampResp" );

		// The status always comes first and is handed to PKIStatusInfo without a tag check.
		this.statusInfo = new PKIStatusInfo( sequence.getComponentAt2( offset ) );
		if( ++offset == sequence.getComponentCount2() )
			return;

		// The token is optional. A second component that is not a SEQUENCE is not consumed and
		// fails the count check below.
		if ( sequence.getComponentAt2( offset ).matchesTag( Asn1Tag.SEQUENCE ) )
		{
			try {
				this.timeStampToken = new TimeStampToken( sequence.getComponentAt2( offset++ ) );
			}
			catch( CMSException cme ) {
				throw new CodingException( cme.getMessage() );
			}
		}

		if( offset != sequence.getComponentCount2() )
		{
			throw new CodingException( "Not a TimeStampResp" );
		}

		// when enabled, hands the token's generation time over to the init class
		if ( TimeStampInit.isVerbose())
		{	
			try {
				TimeStampInit.setDateStamp(timeStampToken.getTSTInfo().getGenTimeAsDate());
			}catch ( InternalError ie )
			{
				// InternalError passes through unchanged. Any other failure while reading the
				// generation time, including an absent token, becomes a CodingException with the
				// original attached by UTIL.InitCause.
				throw ie;
			} catch (Throwable t ) {
				CodingException ce =  new CodingException( t.getMessage() );
				UTIL.InitCause(ce, t);
				throw ce;
			}  	
		}
		
	}

   /**
    * Returns the ASN.1 encoding of this response.
    */
    public byte[] getEncoded()
    	throws CMSException
    {
    	return DerCodec.encodeToBytes( buildAsn1() );
    }
	
   /**
    * Builds the ASN.1 sequence of this response.
    */
    protected SequenceType buildAsn1()
    {
		SequenceType sequence = new SequenceType();
		sequence.addComponent2( this.statusInfo.toAsn1Object() );
		// If the token cannot be converted, the exception is printed and the token left out, so
		// the sequence then holds only the status.
		if ( timeStampToken != null )
		{
			try {
				sequence.addComponent2( timeStampToken.toAsn1Object() );
			}
			catch( CMSException e ) {
				e.printStackTrace();
		    }
		}
    	return sequence;
    }
	
    public void decode( Asn1Type message )
        throws CodingException
    {
         try {
            // Clearing first drops a token from an earlier decode when the new response carries
            // only a status.
            this.reset();
            this.parse( message );
        }
        catch( CodingException ce ) {
            this.reset();
            System.out.println( ce.toString() );
            throw ce;
        }
    }

    public Asn1Type toAsn1Object()
    {
    	return this.buildAsn1();
    }

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nTimeStampResp\n");
		sb.append( "PKIStatusInfo: " );
		// Requires statusInfo; the protected constructor leaves it null.
		sb.append( this.statusInfo.toString() );
		sb.append( "\n" );
		if( timeStampToken instanceof TimeStampToken )
		{
			sb.append("TimeStampToken: ");
			sb.append( this.timeStampToken.toString() );
			sb.append("\n");
		}
		sb.append( "ASN.1: \n" );
		try {
			sb.append( new Asn1Message( this.buildAsn1() ).toString() );
		}
		catch( CodingException ce ) {
			if ( log.isDebugEnabled())
				log.debug( ce.toString(), ce);
		}
		return sb.toString();
	}

	public X509Certificate getSignerX509Certificate()
		throws 	TSAUnacceptedExtensionsException,
				TSAUnacceptedPolicyException,
				TSATokenCompromisedException,
       	TSAException
    {
		// Returns null for a rejected status, and also when the SignedData carries no
		// certificates. A non-null result matched the first ESSCertID through matchesCertificate
		// and by certificate hash.
		X509Certificate x509Cert = null;
    // step 1: Check the PKIStatus is GRANTED(0) or GRANTED_WITH_MODS(1)
   	PKIStatusInfo statusInfo = this.getPKIStatusInfo();
    if( statusInfo.getPKIStatus().getStatus() == PKIStatus.GRANTED || 
        statusInfo.getPKIStatus().getStatus() == PKIStatus.GRANTED_WITH_MODS ) 
    {
			TimeStampToken tst = this.getTimeStampToken();
			
				if (! (tst instanceof TimeStampToken ))
            throw new TSATokenCompromisedException( "There is no TimeStampToken" );
         
            // 2.  Verify that the ContentType field is of type SignedData. 
				if (! Asn1ObjectIdentifier.pkcs7_signedData.equals( tst.getContentType() ))
            throw new TSATokenCompromisedException( "There is no SignedData" );
         
				// The cast relies on the content type check just above.
				SignedData signedData = ( SignedData ) tst.getContent();

            // 3.  Verify that the eContentType within SignedData is id-ct-TSTInfo.
				if (! TSTInfo.id_ct_TSTInfo.equals( signedData.getEncapContentType() ))
            throw new TSATokenCompromisedException( "There is no TSTInfo, ID is wrong" );
            
				try
				{
					
					// 4. Exactly one signer is expected.
					SignerInfo[] signerInfo = signedData.getSignerInfos();

					if( signerInfo.length != 1 )
						throw new TSATokenCompromisedException( "Number of signers is not 1" );
					
					// This is a reinforcement that the signed attribute SigningCertificate MUST be present
					// 5: ESSSigningCertificate Matching Requirement
					Attribute attribute = signerInfo[0].getSignedAttribute( Asn1ObjectIdentifier.signingCertificate );
					
					// instanceof is false for null, so an absent attribute is rejected here.
					if( ! ( attribute instanceof Attribute ) )
						throw new TSATokenCompromisedException( "Cannot find a ESSCertID signed attribute" );
						
					Asn1Type[] signingCertificateAttributeValues = attribute.getValue();
					
					// There can be only one 
					if( signingCertificateAttributeValues.length != 1 )
						throw new TSATokenCompromisedException( "ESSCertID has more than one hashed certificates" );
					
					Asn1Type theSigningCertificate  = null;
					SigningCertificate2 signingCertificate2 = null;
					try {
						// A malformed attribute value is reported as a compromised token rather
						// than a coding error.
						signingCertificate2 = new SigningCertificate2( signingCertificateAttributeValues[0] );
					}
					catch( CodingException ce ) {
						throw new TSATokenCompromisedException( ce.getMessage() );
					}

					ESSCertID[] essCertIDarray = signingCertificate2.getCerts();

					if( ! ( essCertIDarray instanceof ESSCertID[]  ) )
						throw new TSATokenCompromisedException( "There is no ESSCertID in the SignerInfo" );
						
					if( essCertIDarray.length < 1 )
						throw new TSATokenCompromisedException( "Number of ESSCertIDs is not 1" );
						
					boolean certProvided = true;
					// With no certificates in the SignedData, the checks above still apply, but no
					// certificate is looked up and null is returned.
					if( ! ( signedData.getCertificates() instanceof X509Certificate2[]  ) )
							certProvided = false;

					if( certProvided )
					{
							X509Certificate2 foundedX509Cert = null;
							
							essCertIDarray[0].getIssuerSerial();

							// the certificate already provided
							X509Certificate2[] X509Certificate2Array = signedData.getCertificates();
							
							if(! ( X509Certificate2Array instanceof X509Certificate2[] ))
				 				throw new TSATokenCompromisedException( "Requested certificates not found in reply" );

							for( int i = 0 ; i < X509Certificate2Array.length; i++ )
							{
								// Only the first ESSCertID selects the certificate, and the first
								// certificate it matches is taken.
								if( essCertIDarray[0].matchesCertificate( X509Certificate2Array[i] ) )
								{
									foundedX509Cert = X509Certificate2Array[i];
									break;
								}
					 		}
							
							if(! (  foundedX509Cert instanceof X509Certificate2 ) )
								throw new TSATokenCompromisedException( 
												"Certificate issuer and serial number does not match " +
												"ESScertID issuer and serial number" );

							// check the x509 Certificate hash is equal to ESSCertID.certHASH
							byte [] certHash = null;
							try
							{
								// A fresh ESSCertID hashes the found certificate's encoding. The
								// result is compared with the hash carried in the signed
								// attribute.
								ESSCertID essCertID = new ESSCertID();
								essCertID.computeCertHash( foundedX509Cert.getEncoded() );
								certHash = essCertID.getCertHash() ;
							}
							catch( Exception e )
							{
								e.printStackTrace();
								// Hashing failures surface as the unchecked InternalError, not as
								// a token error.
								throw new InternalError( "Unable to calculate Certificate hash " + e.getMessage() );
							}
							
							if(! VERIFY.CompareByteArrays( certHash, essCertIDarray[0].getCertHash()) )
				 				throw new TSATokenCompromisedException( 
										"Certificate hash does not match hash from ESSCertID" );
				 
				 			x509Cert = UTIL.X509CertificateFrom( foundedX509Cert );
						}							
				}	
				catch( NoSuchAlgorithmException nse )
				{
					// A missing digest algorithm is reported as a compromised token, like every
					// other verification failure here.
					throw new TSATokenCompromisedException( "Unable to verify Certificate: " +  nse.getMessage() );
				}
    }
    else
    {
        // step 1.B. TimeStampToken MUST NOT be present
        if( this.getTimeStampToken() instanceof TimeStampToken )
            throw new TSATokenCompromisedException( "TimeStampToken MUST NOT be present" );
        
        // step 1.C. PKIFailureInfo must be provided 
        if (! (statusInfo.getPKIFailureInfo() instanceof PKIFailureInfo ))
            throw new TSATokenCompromisedException( 
                    "PKIFailureInfo must be provided if the PKIStatus is not GRANTED or GRANTED_WITH_MODS" );
    }
    
    return x509Cert;
	}

	
	/* for debug purposes */
	public String details() 
	{
		
			StringBuffer buff = new StringBuffer();
			buff.append( "-------------------------------------- start of TimeStamp response \r\n");
			
				TimeStampResp timeStampResp = this;
    		buff.append( "TimeStampResp:\r\n");

				PKIStatusInfo statusInfo = timeStampResp.getPKIStatusInfo();
    		buff.append( "PKIStatus: " + statusInfo.getPKIStatus().getStatus() +"\r\n" );

    		// status 0 means GRANTED
    		if( statusInfo.getPKIStatus().getStatus() == PKIStatus.GRANTED ) 
    			buff.append( timeStampResp.getTimeStampToken().details() );
				else
				{
					if( statusInfo.getPKIFailureInfo() instanceof PKIFailureInfo )
						buff.append( statusInfo.getPKIFailureInfo().toString() + "\r\n" );
						
					if( statusInfo.getPKIFreeText() instanceof PKIFreeText ) {
						buff.append( "PKIFreeText: \r\n");
						for( int i = 0; i < statusInfo.getPKIFreeText().getSize(); i++ )
							buff.append( statusInfo.getPKIFreeText().getStringAt( i ) + "\r\n" );
					}
				}
				
			buff.append( "-------------------------------------- end of TimeStamp response \r\n");
			return buff.toString();
		}
	
	private static boolean loggerInitialized = false;

	private static void initLogger( Class<?> clazz )
	{
		// Runs the class check on the first parse only; later parses and other instances skip it.
		if ( !loggerInitialized )
		{
			TimeStampInit.checkClassAndLog( clazz, log );
			loggerInitialized = true;
		}
	}

}  // TimeStampResp
