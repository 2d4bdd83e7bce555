package telvilia.tsa.asn.tsp;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.BitString2;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;

/**
* The {@link telvilia.tsa.asn.tsp.PKIFailureInfo PKIFailureInfo} data structure implements the 
* PKIFailureInfo ASN.1 type. This data structure provides
* the concrete reason for "rejection" when the PKIStatus
* value does not take the "granted" or
* "grantedWithMods" values.
* PKIFailureInfo is a Bit String that indicates the precise reason(s)
* for the "rejection" of a request.
* <pre>
*   PKIFailureInfo ::= BIT STRING {
*	    badAlg               (0),
*	    -- unrecognized or unsupported Algorithm Identifier
*	    badRequest           (2),
*	    -- transaction not permitted or supported
*	    badDataFormat        (5),
*	    -- the data submitted has the wrong format
*	    timeNotAvailable    (14),
*	    -- the TSA's time source is not available
*	    unacceptedPolicy    (15),
*	    -- the requested TSA policy is not supported by the TSA
*	    unacceptedExtension (16),
*	    -- the requested extension is not supported by the TSA
*	    addInfoNotAvailable (17)
*	    -- the additional information requested could not be understood
*	    -- or is not available
* 	    systemFailure       (25)
*	    -- the request cannot be handled due to system failure
*      }
* </pre>
*/
public final class PKIFailureInfo implements Asn1Convertible {

	/**
	* FailureInfo: 00000000000000000000000001
	*/
	public static final String SYSTEM_FAILURE
			= "00000000000000000000000001";

	/**
	* FailureInfo: 000000000000000001
	*/
	public static final String ADD_INFO_NOT_AVAILABLE
			= "000000000000000001";

	/**
	* FailureInfo: 00000000000000001
	*/
	public static final String UNACCEPTED_EXTENSION
			= "00000000000000001";

	/**
	* FailureInfo: 0000000000000001
	*/
	public static final String UNACCEPTED_POLICY
			= "0000000000000001";
	
	/**
	* FailureInfo: 000000000000001
	*/
	public static final String TIME_NOT_AVAILABLE
			= "000000000000001";

	/**
	* FailureInfo: 000001
	*/
	public static final String BAD_DATA_FORMAT
			= "000001";

	/**
	* FailureInfo: 001
	*/
	public static final String BAD_REQUEST
			= "001";

	/**
	* FailureInfo: 1
	*/
	public static final String BAD_ALG
			= "1";

	// definitions of positions (counting from left)
	// that bit has special meaning in failure info
	
	/**
	* index of BAD_ALG FailureInfo
	*/
	public static final int POS_BAD_ALG = 0;

	/**
	* index of BAD_REQUEST FailureInfo
	*/
	public static final int POS_BAD_REQUEST = 2;

	/**
	* index of BAD_DATA_FORMAT FailureInfo
	*/
	public static final int POS_BAD_DATA_FORMAT = 5;

	/**
	* index of TIME_NOT_AVAILABLE FailureInfo
	*/
	public static final int POS_TIME_NOT_AVAILABLE = 14;

	/**
	* index of UNACCEPTED_POLICY FailureInfo
	*/
	public static final int POS_UNACCEPTED_POLICY = 15;

	/**
	* index of UNACCEPTED_EXTENSION FailureInfo
	*/
	public static final int POS_UNACCEPTED_EXTENSION = 16;

	/**
	* index of ADD_INFO_NOT_AVAILABLE FailureInfo
	*/
	public static final int POS_ADD_INFO_NOT_AVAILABLE = 17;
 
	/**
	* index of SYSTEM_FAILURE FailureInfo
	*/
	public static final int POS_SYSTEM_FAILURE = 25;
 
	/**
	* default value for FailureInfo
	*/
	protected static final String DEFAULT_FAILURE_INFO = "0";
		
	// failure info
	protected String failureInfo;

	/**
	* default constructor
	*/
	protected PKIFailureInfo() {
		// With the default "0", indexOf('1') returns -1, which validateFailureInfo rejects. This
		// value can only be set directly, here and in resetFailureInfo.
		this.failureInfo = DEFAULT_FAILURE_INFO;
	}
	
	/**
	* Constructor that takes a FailureInfo string (contains string of
	* 0s and 1s in big endian form as String) as parameter
	* @param failureInfo <code>java.lang.String</code> representing 
	*               FailureInfo as string of 0s and 1s in big
	*               endian form (see ASN.1 documentation for details)
	*  @throws IllegalArgumentException in case wrong failure info
	*          is provided
	*/
	public PKIFailureInfo(String failureInfo) throws IllegalArgumentException {
		// Validation runs before assignment, so a rejected string never becomes the stored value.
		validateFailureInfo(failureInfo);
		this.failureInfo = failureInfo;
	}

	/**
	 * Constructor that takes a telvilia.tsa.asn.Asn1Type object containing
	 * ASN.1 representation of the failure info as BIT STRING
	 *
	 * @param value a telvilia.tsa.asn.Asn1Type object parsed into the
	 *	failure info of this <code>PKIFailureInfo</code> 
	 * @throws CodingException if the value is in the wrong format
	 *			i.e. not a BIT STRING.
	 */
	public PKIFailureInfo(Asn1Type value) throws CodingException {
		try {
			parseFailureInfo(value);
		} catch (CodingException ce) {
			// After a failed parse the object holds the default "0".
			resetFailureInfo();
			throw ce;
		}
	}

	/**
	 * returns the ASN.1 compatible Asn1Type representation of this
	 * <code>PKIFailureInfo</code> object.
	 *
	 * @return a telvilia.tsa.asn.Asn1Type representation of this PKIFailureInfo object 
	 */
	public Asn1Type toAsn1Object() {
		return this.toBitString();
	}

	/**
	* makes the checks for Failure Info value and 
	* throws an IllegalArgumentException if something
	* is wrong
	* @param info String representing the FailureInfo in
	*             big endian bit string format
	* @throws IllegalArgumentException in case of check 
	*         fails
	*/
	protected void validateFailureInfo(String info) throws IllegalArgumentException {
		// Only the position of the first '1' is checked; later bits are not inspected. For
		// example, "001001" passes as badRequest, while "0" or "0100" is rejected (index -1 and
		// 1).
		int ix = info.indexOf('1');
		if ((ix != POS_BAD_ALG) &&
			(ix != POS_BAD_REQUEST) &&
			(ix != POS_BAD_DATA_FORMAT) &&
			(ix != POS_TIME_NOT_AVAILABLE) &&
			(ix != POS_UNACCEPTED_POLICY) &&
			(ix != POS_UNACCEPTED_EXTENSION) &&
			(ix != POS_ADD_INFO_NOT_AVAILABLE) &&
			(ix != POS_SYSTEM_FAILURE)) {
				throw new IllegalArgumentException(
					"Illegal FailureInfo value: " + info
				);
		}
	}

	/**
	 * sets the info of this <code>PKIFailureInfo</code> to the string given. 
	 * @param failureInfo as <code>java.lang.String</code>
	 */
	public void setFailureInfo(String failureInfo) throws IllegalArgumentException {
		validateFailureInfo(failureInfo);
		this.failureInfo = failureInfo;
		}

	/**
	 * resets field(s) of this <code>PKIFailureInfo</code> to default value: "0"
	 */
	protected void resetFailureInfo() {
		this.failureInfo = DEFAULT_FAILURE_INFO;
	}

	/**
	 * parses and inserts the ASN.1 value passed in as info.
	 *
	 * @param value the ASN.1 encoded data the failure info is constructed upon.
	 * @throws CodingException if the ASN.1 encoded data doesn't contain an 
	 *			instance of PKIFailureInfo.
	 */
	protected void parseFailureInfo(Asn1Type value) throws CodingException {
		// check if we got the correct type
		if (! value.matchesTag(Asn1Tag.BIT_STRING)) {
			throw new CodingException("Not a PKIFailureInfo");
		}
		// the data inside may not be readable through toBitString
		try {
			// This cast relies on the BIT_STRING tag check above. Unreadable content surfaces as
			// NumberFormatException and is rethrown as CodingException.
			this.failureInfo = ((BitString2)value).toBitString();
		} catch (NumberFormatException nfe) {
			throw new CodingException("Not an Asn1BitString");
		}
		try {
			// failureInfo is already assigned before validation, so an invalid value stays in
			// place until the caller's reset replaces it with "0".
			validateFailureInfo(this.failureInfo);
		} catch(IllegalArgumentException iae) {
			throw new CodingException("Invalid FailureInfo: [" +
				String.valueOf(this.failureInfo) + "] [" +
				this.failureInfo + "]");
		}
	}

	/**
	 * returns FailureInfo as <code>java.lang.String</code>
	 * @return <code>java.lang.String</code> representing the FailureInfo
	 */
	public String getFailureInfo() {
		return this.failureInfo;
	}

	/**
	 * returns the ASN.1 DER encoded form information of this 
	 * <code>PKIFailureInfo</code>.
	 *
	 * @return <code>byte[]</code> the 
	 *	ASN.1 DER encoded form information of this 
	 *  <code>PKIFailureInfo</code>
	 */
	public byte[] getEncoded() {
		return DerCodec.encodeToBytes(toBitString());
	}

	/**
	 * converts this object to @see telvilia.tsa.asn.BitString2 
	 * @return @see telvilia.tsa.asn.BitString2 
	 */
	protected BitString2 toBitString() {
		return new BitString2(this.failureInfo);
	}

	/**
	* Initalizes this object from value given
	* @throws CodingException in case of wrong data
	*/
	public void decode(Asn1Type value) throws CodingException {
		try {
			// Resetting first means a failed decode always ends at "0", whatever was held before.
			resetFailureInfo();
			parseFailureInfo(value);
		} catch (CodingException ce) {
			resetFailureInfo();
			throw ce;
		}
	}

	/**
	* debug string for failure info
	* @return string for failure info
	*/
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("\nPKIFailureInfo: ");
		buffer.append(String.valueOf(this.failureInfo));
		buffer.append("\n");

		// Only the first set bit is described. A value with no '1', such as the default "0", gets
		// an empty description line.
		int ix = this.failureInfo.indexOf('1');
		if (ix == POS_BAD_ALG) {
			buffer.append("unrecognized or unsupported Algorithm Identifier");
		} else if (ix == POS_BAD_REQUEST) {
			buffer.append("transaction not permitted or supported");
		} else if (ix == POS_BAD_DATA_FORMAT) {
			buffer.append("the data submitted has the wrong format");
		} else if (ix == POS_TIME_NOT_AVAILABLE) {
			buffer.append("the TSA's time source is not available");
		} else if (ix == POS_UNACCEPTED_POLICY ) {
			buffer.append("the requested TSA policy is not supported by the TSA");
		} else if (ix == POS_UNACCEPTED_EXTENSION) {
			buffer.append("the requested extension is not supported by the TSA");
		} else if (ix == POS_ADD_INFO_NOT_AVAILABLE) {
			buffer.append("the additional information requested could not be understood or is not available");
		} else if (ix == POS_SYSTEM_FAILURE) {
			buffer.append("the request cannot be handled due to system failure");
		}
		buffer.append("\n");
		return buffer.toString();
	}
}
