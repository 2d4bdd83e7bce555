package telvilia.tsa.asn.tsp;

import java.math.BigInteger;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;

/**
* <code>PKIStatus</code>. Implements PKIStatus ASN.1 type,
* which contains the following:
* <pre>
*	PKIStatus: 
*	granted 
*	When the PKIStatus contains the value zero a TimeStamToken, as requested, is present.
*	grantedWithMods 
*	When the PKIStatus contains the value one a TimeStampToken, with modifications, is present.
*	rejection 
*	When the PKIStatus contains the value two a TimeStampToken is not present. Failure information is indicated in the PKIFailureInfo.
*	waiting 
*	A TSA response is not yet available.
*	revocationWarning 
*	this message contains a warning that a revocation is imminent
*	revocationNotification 
*	notification that a revocation has occurred
* </pre>
*/
public final class PKIStatus implements Asn1Convertible {

	// status values of the TSP specification
	// value for status granted
	public static final int GRANTED = 0;

	// value for status grantedWithMods
	public static final int GRANTED_WITH_MODS = 1;

	// value for status rejection
	public static final int REJECTION = 2;

	// value for status waiting
	public static final int WAITING = 3;

	// value for status revocationWarning
	public static final int REVOCATION_WARNING = 4;

	// value for status revocationNotification
	public static final int REVOCATION_NOTIFICATION = 5;

	/**
	* minimum valid value for PKIStatus
	*/
	protected static final int MIN_STATUS = 0;

	/**
	* maximum valid value for PKIStatus
	*/
	protected static final int MAX_STATUS = 5;

	// status itself (default is rejection)
	protected int status;

	/**
	* default constructor
	*/
	protected PKIStatus() {
		// The default is REJECTION, so an object that has not been parsed never reads as granted.
		this.status = REJECTION;
	}

	/**
	* Constructor that takes status (int) as parameter
	* @param status integer representing PKIStatus
	* @throws IllegalArgumentException in case invalid argument is passed
	*/
	public PKIStatus(int status) throws IllegalArgumentException {
		// The range is checked before assignment; an invalid status throws and no object is built.
		checkStatus(status);
		this.status = status;
	}

	/**
	 * Constructor that initilizes the content of the status object from
	 * telvilia.tsa.asn.Asn1Type provided. The value must be a 
	 * telvilia.tsa.asn.Asn1Integer.
	 *
	 * @param value from which the status is constructed upon.
	 * @throws CodingException if the ASN.1 encoded data doesn't contain an 
	 *			instance of PKIStatus object.
	 */
	public PKIStatus(Asn1Type value) throws CodingException {
		try {
			parseStatus(value);
		} catch (CodingException ce) {
			// After a failed parse the status is REJECTION.
			resetStatus();
			throw ce;
		}
	}

	/**
	 * returns the ASN.1 representation of this status.
	 *
	 * @return  Asn1Type 
	 */
	public Asn1Type toAsn1Object() {
		return this.toInteger();
	}

	/**
	* checks if value given is valid for the PKIStatus object
	* @param value value to check
	* @throws IllegalArgumentException if check fails
	*/
	protected void checkStatus(int value) throws IllegalArgumentException {
		// The range 0..5 covers exactly the six status constants above; anything else is rejected.
		if ((value < MIN_STATUS) ||
			(value > MAX_STATUS)) {
				throw new IllegalArgumentException(
					"Status must be between " + String.valueOf(MIN_STATUS) +
					" and " + String.valueOf(MAX_STATUS)
				);
		}
	}

	/**
	 * returns status information as integer of this <code>PKIStatus</code>
	 * object.
	 *
	 * @return integer representing the status.
	 */
	public int getStatus() {
		return this.status;

	}

	/**
	 * sets status information of this <code>PKIStatus</code> object
	 * @param status integer representing the status
	 * @throws IllegalArgumentException in case if invalid argument provided
	 */
	public void setStatus(int status) throws IllegalArgumentException {
		// The range is checked before assignment, so a rejected value leaves the previous status
		// unchanged.
		checkStatus(status);
		this.status = status;
	}

	/**
	 * resets this <code>PKIStatus</code> to default values
	 * the default value for status is REJECTION
	 */
	protected void resetStatus() {
		this.status = REJECTION;
	}

	/**
	 * parses and inserts the values passed in
	 * @param value the ASN.1 encoded data
	 * @throws CodingException if the ASN.1 encoded data doesn't contain an 
	 *			instance of PKIStatus ASN.1 data type
	 */
	protected void parseStatus(Asn1Type value) throws CodingException {
		// check the type
		if (! value.matchesTag(Asn1Tag.INTEGER)) {
			throw new CodingException("Not a PKIStatus");
		}
		// BigInteger.intValue keeps only the low 32 bits, so a value wider than an int is
		// rejected before it is converted.
		BigInteger bigStatus = (BigInteger)((Asn1Integer)value).getValue();
		if (bigStatus.bitLength() > 31) {
			throw new CodingException("Wrong status: " + bigStatus.toString());
		}
		int wrkStatus = bigStatus.intValue();
		try {
			checkStatus(wrkStatus);
		} catch (IllegalArgumentException iae) {
			throw new CodingException("Wrong status: " + String.valueOf(wrkStatus));
		}
		// The status is assigned only after the range check, so a bad value never reaches the
		// field.
		status = wrkStatus;
	}

	/**
	* returns the binary encoded data of this object
	* @return byte[] contianing binary presentation of this PKIStatus
	*/
	public byte[] getEncoded() {
		return DerCodec.encodeToBytes(toInteger());
	}

	/**
	* creates integer representing this status object
	* @return telvilia.tsa.asn.Asn1Integer containing the PKIStatus
	*/
	protected Asn1Integer toInteger() {
		return new Asn1Integer(status);
	}

	/**
	* Initalizes this object from value given
	* @throws CodingException in case of wrong data
	*/
	public void decode(Asn1Type value) throws CodingException {
		try {
			// Resetting first means a failed decode ends at REJECTION, not at the previous status.
			resetStatus();
			parseStatus(value);
		} catch (CodingException ce) {
			resetStatus();
			throw ce;
		}
	}

	/**
	* returns string-represntation of this object
	* @return String representation
	*/
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("\nPKIStatus: ");
		buffer.append(String.valueOf(status));
		buffer.append("\n");
		switch (status) {
            // granted, when the PKIStatus contains the value
            // zero a Time Stamp Token, as requested, is present
			case GRANTED: {
				buffer.append("granted, when the PKIStatus contains " +
					"the value zero a Time Stamp Token, as " +
					"requested, is present");
				break;
			}

            // grantedWithMods, when the PKIStatus contains the value
            // one a Time Stamp Token, with modifications,
            // is present
			case GRANTED_WITH_MODS: {
				buffer.append("granted with mods, when the PKIStatus " +
					"contains " +
					"the value one a Time Stamp Token, with modifications, " +
					"is present");
				break;
			}

            // rejection, when the PKIStatus contains
            // the value two a Time Stamp Token is not present.
            // Failure information is indicated in the PKIFailureInfo
			case REJECTION: {
				buffer.append("rejection");
				break;
			}

            // waiting, when the PKIStatus contains
            // the value three a Time Stamp Token is not present.
			case WAITING: {
				buffer.append("waiting");
				break;
			}

            // revocationWarning, this message contains a warning
            // that a revocation is imminent
			case REVOCATION_WARNING: {
				buffer.append("revocationWarning, this message contains " +
					"a warning that a revocation is imminent");
				break;
			}

            // revocationNotification, notification that a revocation
            // has occurred
			case REVOCATION_NOTIFICATION: {
				buffer.append("revocationNotification, notification " +
					"that a revocation has occurred");
				break;
			}

            // otherwise we have unknown status
			default:
				// Every assignment of status in this class goes through checkStatus or sets
				// REJECTION, so this branch is reached only if the field is written from elsewhere
				// in the package. In that case the description line is empty.
				break;
		}
		buffer.append("\n");
		return buffer.toString();
	}

}
