package telvilia.tsa.asn.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.asn.Asn1Boolean;
import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.asn.x509.X509Exception;
import telvilia.tsa.asn.x509.X509Extensions;
import telvilia.tsa.init.TimeStampInit;

/** Wrapper class for the contents of the TimeStampReq ASN.1 structure.
 * <pre>
 * TimeStampReq ::= SEQUENCE  {
 *  version					INTEGER  { v1(1) },
 *  messageImprint		  	MessageImprint,
 * 	reqPolicy			 	TSAPolicyId OPTIONAL,
 *  nonce			  		INTEGER OPTIONAL,
 *  certReq				 	BOOLEAN  DEFAULT FALSE,
 *  extensions				[0] IMPLICIT Extensions OPTIONAL
 * }
 * </pre>
 */

public final class TimeStampReq implements Asn1Convertible
{
	static Log log = LogFactory.getLog( "telvilia.tsa.asn.tsp.TimeStampReq" );
	
	/* ASN.1 global numbers */
	public static final int PROTOCOL_VERSION = 1;

	/* ASN.1 tag values speciffic to this class */
	protected static final int ZERO_TAG = 0;
	
	/* miscellania */
	protected static final boolean TRUE_FLAG = true;
	protected static final int VERSION_ONE = 1;
	protected static final int NO_FLAG = 0;
	protected static final int MIN_ELEMENTS = 2;
	protected static final int MAX_ELEMENTS = 6;
	
	/* protected fields */
	protected int 				version;
	protected X509Extensions 	extensions;
	protected boolean			certReq;
	protected BigInteger 		nonce;
	protected Asn1ObjectIdentifier		tsaPolicyID;
	protected MessageImprint 	messageImprint;
	
	/** Constructs an empty TimeStampReq. */
	protected TimeStampReq() {
		// The version is preset because buildAsn1 always writes it, even for a request that was
		// never parsed.
		version = TimeStampReq.PROTOCOL_VERSION;
		messageImprint =  null;
		tsaPolicyID = null;
		nonce = null;
		certReq = false;
		extensions = null;
 	}

 	/** Constructs a TimeStampReq structure. 
 	  * @param messageImprint the message imprint of the request.
 	  * @throws IllegalArgumentException thrown when the message imprint is null.
 	  */
	public TimeStampReq ( MessageImprint messageImprint )
		throws IllegalArgumentException 
	{
		this.version = TimeStampReq.PROTOCOL_VERSION;
		this.messageImprint =  null;
		this.tsaPolicyID = null;
		this.nonce = null;
		this.certReq = false;
		this.extensions = null;
	
	   	if( messageImprint == null )
	   		throw new IllegalArgumentException( "null MessageImprint" );
	   	else
	   		this.messageImprint = messageImprint;
	}
	
	/** Constructs a TimeStampReq from an ASN.1 type.
 	  * @param asn1msg the ASN.1 object holding the request.
 	  * @throws CodingException thrown when decoding fails
 	  */
    public TimeStampReq ( Asn1Type asn1msg )
    	throws CodingException
    {
        this.version = TimeStampReq.PROTOCOL_VERSION;
 		this.messageImprint =  null;
		this.tsaPolicyID = null;
		this.nonce = null;
		this.certReq = false;
		this.extensions = null;
		
    	// parse may have filled some fields before failing, so they are cleared before the
    	// exception propagates.
    	try {
    		this.parse( asn1msg );
    	}
    	catch( CodingException ce ) {
    		this.reset();
    		throw ce;
    	}
    }
    
    /** Constructs a TimeStampReq from a byte array containing the ASN.1 encoding.
 	  * @param encoded array containing the ASN.1 encoding of the request.
 	  * @throws CodingException thrown when decoding fails
 	  */
    public TimeStampReq( byte[] encoded )
    	throws CodingException
    {
    	this( DerCodec.decodeBytes( encoded ) );
    }
    
    /** Constructs a TimeStampReq from an input stream with the ASN.1 encoded contents. 
     */
    public TimeStampReq(InputStream is)
    	throws IOException, CodingException
    {
    	this( DerCodec.readObject( is ) );
    }
    
    /** Sets the ASN.1 object identifier of the TSA policy identifier.
     */
	public void setTSAPolicyID ( Asn1ObjectIdentifier tsaPolicyID )
	{
		// instanceof is false for null, so this rejects null without a separate check.
		if( tsaPolicyID instanceof Asn1ObjectIdentifier )
			this.tsaPolicyID = tsaPolicyID;
		else
			throw new IllegalArgumentException( "null Asn1ObjectIdentifier" );
	}
	
    /** Sets the optional nonce in the TimeStampReq.
     */
	public void setNonce ( BigInteger nonce )
	{
		if( nonce instanceof BigInteger )
			this.nonce = nonce;
		else
			throw new IllegalArgumentException( "null BigInteger" );
	}
	    
    /** Sets the message imprint of the request.
     * @throws IllegalArgumentException thrown when the argument message imprint is null. 
     */
	public void setMessageImprint ( MessageImprint messageImprint )
		throws IllegalArgumentException
	{
		if( messageImprint instanceof MessageImprint )
			this.messageImprint =  messageImprint;
		else 
			throw new IllegalArgumentException( "null MessageImprint" );
	}
	    
    /** Sets the X509 extensions of the request.
     * @throws IllegalArgumentException thrown when the argument x.509 extensions is null. 
     */
	public void setExtensions ( X509Extensions extensions )
	{
		if( extensions instanceof X509Extensions )
			this.extensions = extensions;
		else
			throw new IllegalArgumentException( "null X509Extensions" );
	}
	
    /** Sets the certificate request flag.
     */
	public void setCertReq ( boolean certReq )
	{
		this.certReq =  certReq;
	}

	/** Resets this instance to its initial value.
	 */
    protected void reset()
    {
 		this.messageImprint =  null;
		this.tsaPolicyID = null;
		this.nonce = null;
		this.certReq = false;
		this.extensions = null;
    }

	/** Reads the request fields from an ASN.1 sequence. */
    protected void parse( Asn1Type asn1msg )
    	throws CodingException
	{
        initLogger( this.getClass() );

		// Optional fields are matched by tag in schema order: OID is the policy, INTEGER the
		// nonce, BOOLEAN certReq, [0] the extensions. Each is taken only if it sits at the current
		// offset. Example: version, imprint, INTEGER, BOOLEAN gives nonce and certReq with no
		// policy, and offset ends at 4.
		int offset = 0;
        
		/*
		 * Check the outer element is a sequence.
		 */
		if ( asn1msg.matchesTag( Asn1Tag.SEQUENCE ) == false )
			throw new CodingException( "Not a TimeStampReq" );
		SequenceType sequence = ( SequenceType ) asn1msg;

		/*
		 * Now check the lengths of the sequence.
		 */
		if ( sequence.getComponentCount2() < TimeStampReq.MIN_ELEMENTS )
			throw new CodingException( "Too few elements in TimeStampReq" );

		// Two required plus four optional fields give the range of 2 to 6 components.
		if ( sequence.getComponentCount2() > TimeStampReq.MAX_ELEMENTS )
			throw new CodingException( "Too many elements in TimeStampReq" );

		if ( sequence.getComponentAt2( offset ).matchesTag( Asn1Tag.INTEGER ) )
		{
			int version = ( ( BigInteger ) ( ( Asn1Integer ) sequence.getComponentAt2( offset ) ).getValue() ).intValue();
			if ( version != PROTOCOL_VERSION )
				throw new CodingException( "TimeStampReq.Version " + sequence.getComponentAt2( offset ) + " is not provided");
			else
				this.version = version;
		}
		else
			throw new CodingException( "TimeStampReq.Version not found" );

		// Component 1 is handed to MessageImprint without a tag check here.
		this.messageImprint = new MessageImprint( sequence.getComponentAt2( ++offset ) );
		// The pre-increment moves past the imprint to offset 2. A request holding only version and
		// imprint ends here.
		if( ++offset == sequence.getComponentCount2() )
			return;

		if ( sequence.getComponentAt2( offset ).matchesTag( Asn1Tag.OBJECT_IDENTIFIER ) )
		{
			this.tsaPolicyID = ( Asn1ObjectIdentifier ) sequence.getComponentAt2( offset++ );
			if( offset == sequence.getComponentCount2() )
				return;
		}

		// The version was already taken at offset 0, so an INTEGER here can only be the nonce.
		if ( sequence.getComponentAt2( offset ).matchesTag( Asn1Tag.INTEGER ) )
		{
			this.nonce = ( ( BigInteger ) ( ( Asn1Integer ) sequence.getComponentAt2( offset++ ) ).getValue() );
			if( offset == sequence.getComponentCount2() )
				return;
		}

		if ( sequence.getComponentAt2( offset ).matchesTag( Asn1Tag.BOOLEAN ) )
		{
			this.certReq = ( ( Boolean ) ( ( Asn1Boolean ) sequence.getComponentAt2( offset++ ) ).getValue() );
			if( offset == sequence.getComponentCount2() )
				return;
		}

		if ( sequence.getComponentAt2( offset ).matchesTag( Asn1Tag.CONTEXT_SPECIFIC ) )
		{
			TaggedValue nextSequence = ( TaggedValue ) sequence.getComponentAt2( offset );
			// The [0] IMPLICIT tag replaces the SEQUENCE tag of Extensions, so the tagged value is
			// given SEQUENCE as its inner type before getValue reads it as Extensions.
			nextSequence.setTaggedType( Asn1Tag.SEQUENCE );
			if ( nextSequence.getTag().getNumber() == TimeStampReq.ZERO_TAG )
			{
				try
				{
					this.extensions = new X509Extensions( ( Asn1Type ) nextSequence.getValue() );
				}
				catch ( X509Exception xe )
				{
					// Extension errors are rethrown as CodingException with the message only, so
					// callers handle a single exception type.
					throw new CodingException( xe.getMessage() );
				}

				++offset;
			}
			else
				throw new CodingException( "Wrong tag in TimeStampReq.Extension: " + nextSequence.getTag().getNumber() );
		}
		// A component out of schema order, such as a BOOLEAN before an OID or a second [0], is
		// never consumed. Offset then falls short of the count and the request is rejected.
		if( offset != sequence.getComponentCount2() )
		{
			throw new CodingException( "Unable to parse, unknown elements in TimeStampReq" );
		}
	}

    /** Getter for property version.
     * @return Value of property version.
     */
	public int getVersion()
	{
		return this.version;
	}
	
    /** Getter for property TSAPolicyID.
     * @return Value of property TSAPolicyID. */
	public Asn1ObjectIdentifier getTSAPolicyID()
	{
		return tsaPolicyID;
	}
	
    /** Getter for property OID of the TSAPolicyID.
     * @return Value of property OID of the TSAPolicyID. */
	public String getTSAPolicyOID()
	{
		// Requires a policy: with tsaPolicyID null this throws NullPointerException.
		return this.tsaPolicyID.getOID();
	}

    /** Getter for property nonce.
     * @return Value of property nonce. */
	public BigInteger getNonce()
	{
		return nonce;
	}

    /** Getter for property messageImprint.
     * @return Value of property messageImprint. */
	public MessageImprint getMessageImprint()
	{
		return messageImprint;
	}
	
    /** Getter for property extensions.
     * @return Value of property extensions. */
	public X509Extensions getExtensions()
	{
		return extensions;
	}
	
    /** Getter for property certReq.
     * @return Value of property certReq. */
	public boolean getCertReq()
	{
		return certReq;
	}
	
   /**
    * Returns the ASN.1 encoding of this request.
    */
    public byte[] getEncoded()
    {
    	return DerCodec.encodeToBytes( buildAsn1() );
    }

   /**
    * Builds the ASN.1 sequence of this request.
    */
    protected SequenceType buildAsn1()
    {
		SequenceType sequence = new SequenceType();
		// Components are added in schema order, because parse tells the optional ones apart by tag
		// in that same order.
		sequence.addComponent2( new Asn1Integer( this.version ) );
		sequence.addComponent2( this.messageImprint.toAsn1Object() );

    	if ( tsaPolicyID != null ) 
 			sequence.addComponent2( tsaPolicyID );
 			
    	if ( nonce != null )
			sequence.addComponent2( new Asn1Integer( nonce ) );
			
		// Under DER a field equal to its DEFAULT is omitted, so certReq is written only when true.
		// When it is absent, parse leaves it false.
		if ( certReq )
			sequence.addComponent2( new Asn1Boolean( certReq ) );
			
    	if ( extensions != null )
    	{
    		try {
				sequence.addComponent2( new TaggedValue( ZERO_TAG, extensions.toAsn1Object(), true ) );
			}
			catch (X509Exception e) {
				e.printStackTrace();
	    		// InternalError is unchecked, so getEncoded and toAsn1Object declare no exception
	    		// for a failing extension.
	    		throw new InternalError( "Error at Extensions member" );
			}
    	}

    	return sequence;
    }
	
    public void decode( Asn1Type message )
        throws CodingException
    {
         try {
            // Clearing first stops optional fields from an earlier decode surviving when the new
            // message omits them.
            this.reset();
            this.parse( message );
        }
        catch( CodingException ce ) {
            this.reset();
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
		sb.append("\nTimeStampReq\n");
		sb.append( "Version: " + String.valueOf(this.version) + "\n");
		// Requires messageImprint; the protected constructor leaves it null.
		sb.append( "Message Imprint: " + this.messageImprint.toString() + "\n" );
		if( tsaPolicyID instanceof Asn1ObjectIdentifier )
			sb.append( "RegPolicy: " + this.tsaPolicyID.toString() + "\n" );
		if( nonce instanceof BigInteger )
			sb.append( "nonce (low-order 64 bits): " + String.valueOf(this.nonce.longValue()) + "\n" );
		if( certReq )
			sb.append( "certReq: " + String.valueOf( this.certReq ) + "\n" );
		if( extensions instanceof X509Extensions )
			sb.append( "Extensions: " + this.extensions.toString() + "\n" );

		sb.append( "ASN.1: \n" );
		try {
			sb.append( new Asn1Message( this.buildAsn1() ).toString() );
		}
		catch( CodingException ce ) {
			if ( log.isDebugEnabled())
				log.debug( ce.toString(), ce );
		}
		return sb.toString();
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

}  // TimeStampReq
