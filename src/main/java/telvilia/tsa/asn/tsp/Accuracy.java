package telvilia.tsa.asn.tsp;

import java.math.BigInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;

/**
* Accuracy contains a time deviation given in
* seconds, milliseconds and microseconds.
*/
public final class Accuracy implements Asn1Convertible {
	// logging implementation
	static Log log =
		LogFactory.getLog("telvilia.tsa.asn.tsp.Accuracy");

	/**
	* undefined value integer holder
	*/
	public static final int NOT_DEFINED = -1;

	/*
	* Explicit tag flag...
	*/
	protected static final boolean IS_EXPLICIT = true;

	/**
	* Accuracy contains seconds value
	*/
	protected int seconds;

	/*
	* Tagged flag
	*/
	protected static final boolean IS_TAGGED = true;

	/**
	* absolute minimum value for seconds
	*/
	protected static final int MIN_SECONDS = 0;

	/**
	* micros are context-specific with tag in range [0,..]
	* here we set the value to tag micros with
	*/
	protected static final int MICROS_TAG = 1;

	/**
	* absolute minimum value for millis
	*/
	protected static final int MIN_MILLIS = 1;

	/**
	* absolute maximum value for millis
	*/
	protected static final int MAX_MILLIS = 999;
	/**
	* Accuracy contains millis value
	*/
	protected int millis;

	/**
	* absolute minimum value for micros
	*/
	protected static final int MIN_MICROS = 1;

	/**
	* absolute maximum value for micros
	*/
	protected static final int MAX_MICROS = 999;

	/**
	* Accuracy contains micros value
	*/
	protected int micros;

	/**
	* minimum valid number of elements in SEQUENCE
	*/
	protected static final int MIN_ELEMENTS = 0;

	/**
	* index of first element in SEQUENCE
	*/
	protected static final int FIRST_INDEX = 0;

	/**
	* maximum valid number of elements in SEQUENCE
	*/
	protected static final int MAX_ELEMENTS = 3;

	/**
	* Creates new instance of Accuracy
	*/
	public Accuracy() {
		// A millis or micros value of 0 means absent, so a new Accuracy encodes as SEQUENCE {
		// INTEGER 0 }.
		seconds = MIN_SECONDS;
		millis = 0;
		micros = 0;
	}

	/**
	* Creates new instance of Accuracy with the value from
	* given Asn1Type which should contain Accuracy as SEQUENCE
	* @param value Asn1Type object
	* @throws CodingException if provided value does not contain
	*        Accuracy object
	*/
	public Accuracy(Asn1Type value) throws CodingException {
		// Fields missing from the input keep these defaults, so they are left out again when
		// re-encoded.
		seconds = MIN_SECONDS;
		millis = 0;
		micros = 0;
		try {
			parseFields(value);
		} catch (CodingException ce) {
			// After a failed parse every field is NOT_DEFINED, so no partly parsed values survive.
			resetFields();
			throw ce;
		}
	}	

	/**
	* resets all private fields
	*/
	protected void resetFields() {
		// -1 is below MIN_MILLIS and MIN_MICROS, so toSequence leaves out millis and micros after
		// a reset.
		seconds = NOT_DEFINED;
		millis = NOT_DEFINED;
		micros = NOT_DEFINED;
	}

	/**
	* Returns seconds
	* @return seconds 
	*/
	public int getSeconds() {
		return seconds;
	}

	/**
	* Sets seconds
	* @param seconds
	* @throws IllegalArgumentException if value given is out of range
	*/
	public void setSeconds(int seconds) throws IllegalArgumentException {
		checkSeconds(seconds);
		this.seconds = seconds;
	}

	/**
	* Returns millis
	* @return millis 
	*/
	public int getMillis() {
		return millis;
	}

	/**
	* Sets millis
	* @param millis
	* @throws IllegalArgumentException if value given is out of range
	*         or if given value is less than MIN_MILLIS or greater
	*         than MAX_MILLIS
	*/
	public void setMillis(int millis) throws IllegalArgumentException {
		// The range 1..999 means the setter can never clear millis back to absent (0).
		checkMillis(millis);
		this.millis = millis;
	}

	/**
	* Returns micros
	* @return micros 
	*/
	public int getMicros() {
		return micros;
	}

	/**
	* Sets micros
	* @param micros
	* @throws IllegalArgumentException if value given is out of range
	*         or if given value is less than MIN_MICROS or greater
	*         than MAX_MICROS
	*/
	public void setMicros(int micros) throws IllegalArgumentException {
		checkMicros(micros);
		this.micros = micros;
	}

	/**
	* returns binary encoded byte array
	* @return binary encoded byte array
	*/
	public byte[] getEncoded() {
		return DerCodec.encodeToBytes(toSequence());
	}

	/**
	* for @see telvilia.tsa.asn.Asn1Convertible implementation
	*/
	public Asn1Type toAsn1Object() {
		return toSequence();
	}

	/**
	* Converts this object to telvilia.tsa.asn.SequenceType
	* @return telvilia.tsa.asn.SequenceType
	*/
	protected SequenceType toSequence() {
		SequenceType seq = new SequenceType();
		seq.addComponent(new Asn1Integer(seconds));
		// Values below 1 (0 from the constructors, NOT_DEFINED after a reset) mean absent and are
		// left out. Example: seconds 2, millis 0, micros 500 gives SEQUENCE { INTEGER 2, [1]
		// INTEGER 500 }.
		if (millis >= MIN_MILLIS) {
			// millis are tagged with [0]
			seq.addComponent(new TaggedValue(
				0,
				new Asn1Integer(millis),
				IS_EXPLICIT));
		}
		if (micros >= MIN_MICROS) {
			seq.addComponent(new TaggedValue(
				MICROS_TAG,
				new Asn1Integer(micros),
				IS_EXPLICIT));
		}
		return seq;
	}

	/**
	* parses ASN.1 fields from given Asn1Type
	* @param value source Asn1Type
	* @throws CodingException if parsing fails
	*/
	protected void parseFields(Asn1Type value) throws CodingException {
		// Components are read in the fixed order seconds INTEGER, then [0] millis, then [1]
		// micros. Each one is optional, but a later one may not come before an earlier one.
		if (! value.matchesTag(Asn1Tag.SEQUENCE))
			throw new CodingException("Not an Accuracy");
		SequenceType seq = (SequenceType)value;

		// we have this far a SEQUENCE
		if (seq.getComponentCount() < MIN_ELEMENTS)
			throw new CodingException("Too few elements");
		if (seq.getComponentCount() > MAX_ELEMENTS)
			throw new CodingException("Too many elements");
		// An empty SEQUENCE is accepted and changes no field. From the constructor the fields stay
		// 0; from decode seconds stays 0 and millis and micros stay NOT_DEFINED, because
		// resetFields ran first.
		if (MIN_ELEMENTS == seq.getComponentCount())
			return;

		// at this point we should have count of elements > MIN_ELEMENTS
		int count = FIRST_INDEX; // index of the component
		if (seq.getComponentAt(count).matchesTag(Asn1Tag.INTEGER)) {
			Asn1Integer aint = (Asn1Integer)seq.getComponentAt(count);
			// component 0 is the seconds
			// check the value and if passes assign to this object
			int ttseconds = ((BigInteger)aint.getValue()).intValue();
			try {
				checkSeconds(ttseconds);
			} catch (IllegalArgumentException iae) {
				throw new CodingException(
					"Wrong seconds format: " +
					ttseconds + " ! " + iae.getMessage());
			}
			this.seconds = ttseconds;
			// The index advances only when seconds was consumed. If element 0 is not an INTEGER,
			// the checks below inspect element 0 as a tagged value.
			count += 1;
			// check if we have come to the end
			if (count == seq.getComponentCount())
				return;
		}
		if (seq.getComponentAt(count).matchesTag(Asn1Tag.CONTEXT_SPECIFIC)) {
			// our component tagged with [CONTEXT_SPECIFIC]
			TaggedValue tvalue = (TaggedValue)seq.getComponentAt(count);
			// For implicit tagging the content is declared INTEGER, so that getValue below can be
			// cast to Asn1Integer.
			if (tvalue.isImplicit()) {
				tvalue.setTaggedType(Asn1Tag.INTEGER);
			}
			// A context tag other than 0 leaves count unchanged, so the same component is tried
			// again as micros below.
			if (tvalue.getTag().getNumber() == 0) {
				// ok we have millis tag
				Asn1Integer aint = (Asn1Integer)tvalue.getValue();
				// check the value and if passes assign to this object
				int ttmillis = ((BigInteger)aint.getValue()).intValue();
				try {
					checkMillis(ttmillis);
				} catch (IllegalArgumentException iae) {
					throw new CodingException(
						"Wrong millis format: " +
						ttmillis + " ! " + iae.getMessage());
				}
				this.millis = ttmillis;
				count += 1;
				// check if we have come to the end
				if (count == seq.getComponentCount())
					return;
			}
		}
		if (seq.getComponentAt(count).matchesTag(Asn1Tag.CONTEXT_SPECIFIC)) {
			// our component tagged with [CONTEXT_SPECIFIC]
			TaggedValue tvalue = (TaggedValue)seq.getComponentAt(count);
			if (tvalue.isImplicit()) {
				tvalue.setTaggedType(Asn1Tag.INTEGER);
			}
			// Here only tag 1 is allowed; any other context tag at this position fails the parse.
			if (tvalue.getTag().getNumber() == MICROS_TAG) {
				// ok we have micros tag
				Asn1Integer aint = (Asn1Integer)tvalue.getValue();
				// check the value and if passes assign to this object
				int ttmicros = ((BigInteger)aint.getValue()).intValue();
				try {
					checkMicros(ttmicros);
				} catch (IllegalArgumentException iae) {
					throw new CodingException(
						"Wrong micros format: " +
						ttmicros + " ! " + iae.getMessage());
				}
				this.micros = ttmicros;
				count += 1;
				// check if we have come to the end
				if (count == seq.getComponentCount())
					return;
			} else
				throw new CodingException(
					"Wrong micros tag: " + String.valueOf(tvalue.getTag().getNumber()));
		}
		// if we come this far then there must be something wrong with input
		if (count != seq.getComponentCount())
			throw new CodingException("Not an Accuracy");
	}

	/**
	* Initalizes this object from value given
	* @throws CodingException in case of wrong data
	*/
	public void decode(Asn1Type value) throws CodingException {
		try {
			// Resetting first keeps values from an earlier decode from surviving a shorter input.
			resetFields();
			seconds = MIN_SECONDS;
			parseFields(value);
		} catch (CodingException ce) {
			resetFields();
			throw ce;
		}
	}

	/**
	* checks if value passes for seconds
	* @throws IllegalArgumentException if value is out of range
	*/
	protected void checkSeconds(int value) throws IllegalArgumentException {
		// Seconds has a lower bound only.
		if (value < MIN_SECONDS) {
			throw new IllegalArgumentException(
				"Seconds must be >= " + String.valueOf(MIN_SECONDS));
		}
	}

	/**
	* checks if value passes for millis for accuracy
	* @throws IllegalArgumentException if value is out of range
	*/
	protected void checkMillis(int value) throws IllegalArgumentException {
		if ((value < MIN_MILLIS) ||
			(value > MAX_MILLIS)) {
			throw new IllegalArgumentException(
				"Millis must be in range: " +
				String.valueOf(MIN_MILLIS) + " - " + String.valueOf(MAX_MILLIS));
		}
	}

	/**
	* checks if value passes for micros
	* @throws IllegalArgumentException if value is out of range
	*/
	protected void checkMicros(int value) throws IllegalArgumentException {
		if ((value < MIN_MICROS) ||
			(value > MAX_MICROS)) {
			throw new IllegalArgumentException(
				"Micros must be in range: " +
				String.valueOf(MIN_MICROS) + " - " + String.valueOf(MAX_MICROS));
		}
	}

	/**
	* returns string-represntation of this object
	*/
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("\nAccuracy\n");

		buffer.append("Seconds: ");
		buffer.append(String.valueOf(seconds));
		buffer.append("\n");

		buffer.append("Millis: ");
		buffer.append(String.valueOf(millis));
		// This matches toSequence, which leaves out any value below 1.
		if (millis <= 0)
			buffer.append(" (not present)");
		buffer.append("\n");

		buffer.append("Micros: ");
		buffer.append(String.valueOf(micros));
		if (micros <= 0)
			buffer.append(" (not present)");
		buffer.append("\n");
		buffer.append("ASN.1: \n");
		try {
			// If building the ASN.1 dump fails, it is only logged at debug level and the text ends
			// after "ASN.1:".
			buffer.append(new Asn1Message(toSequence()).toString());
		} catch (CodingException ex) {
			if (log.isDebugEnabled())
				log.debug(ex.toString(), ex);
		}
		return buffer.toString();
	}

}
