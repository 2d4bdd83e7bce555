package telvilia.tsa.asn.tsp;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.Utf8String;

/**
* PKIFreeText is structure containing arbitrary texts
*/
public final class PKIFreeText implements Asn1Convertible {
	// logging implementation
	static Log log =
		LogFactory.getLog("telvilia.tsa.asn.tsp.PKIFreeText");

	/**
	* minimum valid number of elements in SEQUENCE
	*/
	protected static final int MIN_TEXTS = 1;

	/**
	* internal vector of string texts
	*/
	Vector texts;

	/**
	* default constructor
	*/
	protected PKIFreeText() {
	}

	/**
	* Constructor that takes String as parameter
	* @param text <code>java.lang.String</code> containing the text
	*             to include in this PKIFreeText
	* @throws IllegalArgumentException in case text not set
	*/
	public PKIFreeText(String text) throws IllegalArgumentException {
		// instanceof also rejects null, so this constructor always starts with exactly one text.
		if (text instanceof String) {
			texts = new Vector();
			texts.addElement(text);
		} else {
			throw new IllegalArgumentException("Text must be set");
		}
	}

	/**
	* Constructor that parses the Asn1Type ASN.1 from <code>value</code> 
	* @param value Asn1Type containing ASN representation of the PKIFreeText
	* @throws CodingException in case if parsing fails
	*/
	public PKIFreeText(Asn1Type value) throws CodingException {
		texts = new Vector();
		try {
			// On failure, texts added before the bad component are removed again, leaving an empty
			// list.
			parseSequence(value);
		} catch (CodingException ce) {
			clearTexts();
			throw ce;
		}
	}

	/**
	* for @see telvilia.tsa.asn.Asn1Convertible implementation
	*/
	public Asn1Type toAsn1Object() {
		return toSequence();
	}

	/**
	* sets string at given location to given value
	* @param text String containing value to set
	* @param index index of texts where the new text is stored 
	* @throws ArrayIndexOutOfBoundsException if index is >= this.getSize()
	*/
	public void setStringAt(String text, int index) throws ArrayIndexOutOfBoundsException {
		// setElementAt only replaces an existing entry and never grows the list; use addString to
		// append.
		texts.setElementAt(text, index);
	}
	
	/**
	* returns string from given location
	* @param index index of texts where the string is stored
	* @return String object stored in location given
	* @throws ArrayIndexOutOfBoundsException if index is >= this.getSize()
	*/
	public String getStringAt(int index) throws ArrayIndexOutOfBoundsException {
		return (String)texts.elementAt(index);
	}

	/**
	* clears all texts in texts array
	*/
	protected void clearTexts() {
		texts.removeAllElements();
	}

	/**
	* parses given SEQUENCE object into fields
	* @param value source telvilia.tsa.asn.Asn1Type
	* @throws CodingException if parsing failed
	*/
	protected void parseSequence(Asn1Type value) throws CodingException {
		if (! value.matchesTag(Asn1Tag.SEQUENCE))
			throw new CodingException("Not a PKIFreeText");
		SequenceType seq = (SequenceType)value;
		// Parsing needs at least one text. toSequence does not check this and encodes whatever the
		// list holds.
		if (seq.getComponentCount() < MIN_TEXTS)
			throw new CodingException("To few components");
		Asn1Type type = null;
		int size = seq.getComponentCount();
		for(int i=0; i<size; i++) {
			type = seq.getComponentAt(i);
			// Every component must be a UTF8String; the first component of any other type stops
			// the parse.
			if (! type.matchesTag(Asn1Tag.UTF8_STRING)) {
				throw new CodingException("UTF8String not found in PKIFreeText");
			}
			texts.addElement((String)((Utf8String)type).getValue());
		}
	}

	/**
	* returns number of elements in string array
	* @return number of elements in string array
	*/
	public int getSize() {
		return texts.size();
	}

	/**
	* returns binary encoded byte array
	* @return binary encoded byte array
	*/
	public byte[] getEncoded() {
		return DerCodec.encodeToBytes(toSequence());
	}

	/**
	* Converts this object to telvilia.tsa.asn.SequenceType
	* @return telvilia.tsa.asn.SequenceType
	*/
	protected SequenceType toSequence() {
		SequenceType seq = new SequenceType();
		int size = texts.size();
		for(int i=0; i<size; ++i) {
			// Texts are encoded in list order, the same order in which they were parsed.
			seq.addComponent(new Utf8String((String)texts.elementAt(i)));
		}
		return seq;
	}

	/**
	* Initalizes this object from value given
	* @throws CodingException in case of wrong data
	*/
	public void decode(Asn1Type value) throws CodingException {
		try {
			// Without clearing first, the parsed texts would be appended after the old ones.
			clearTexts();
			parseSequence(value);
		} catch (CodingException ce) {
			clearTexts();
			throw ce;
		}
	}

	/**
	* adds one more text to array
	* @param text new text to insert in the array
	*/
	public void addString(String text) {
		texts.addElement(text);
	}


	/**
	* returns string-represntation of this object
	* @return String representation
	*/
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("\nPKIFreeText\n");
		int size = texts.size();
		for(int i=0; i<texts.size(); i++) {
			buffer.append(
				"[" + String.valueOf(i) + "] " +
				(String)texts.elementAt(i) +
				"\n"
			);
		}
		buffer.append("ASN.1: \n");
		try {
			buffer.append(new Asn1Message(toSequence()).toString());
		} catch (CodingException ex) {
			if (log.isDebugEnabled())
				log.debug(ex.toString(), ex);
		}
		return buffer.toString();
	}

}
