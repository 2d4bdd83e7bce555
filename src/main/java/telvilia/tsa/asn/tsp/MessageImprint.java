package telvilia.tsa.asn.tsp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1OctetString;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.common.AlgorithmIdentifier;

/**
* class <code>MessageImprint</code> implements <i>MessageImprint</i> ASN.1 type.
* <pre>
*   MessageImprint ::= SEQUENCE  {
*	    hashAlgorithm					AlgorithmIdentifier,
*	    hashedMessage					OCTET STRING
*	}
* </pre>
*/
public final class MessageImprint implements Asn1Convertible {

	// logging implementation
	static Log log =
		LogFactory.getLog("telvilia.tsa.asn.tsp.MessageImprint");

	/**
	* the index of hashAlgorithm in SEQUENCE
	*/
	protected static final int ALG_INDEX = 0;

	/**
	* the index of hashedMessage in SEQUENCE
	*/
	protected static final int HASH_INDEX = 1;

	/**
	* the count of components in this SEQUENCE
	*/
	protected static final int COMPONENT_COUNT = 2;

	// hashed message
	protected byte[] hashedMessage;

	// algorithm identifier
	protected AlgorithmIdentifier hashAlgorithm;

	/**
	 * Both fields stay null, so decode must succeed before toSequence, equals, toString or the
	 * name and OID getters are used; each of them dereferences these fields.
	 */
	protected MessageImprint() {
		hashAlgorithm = null;
		hashedMessage = null;
	}

	/**
	* Constructor that takes AlgorithmIdentifier and hashedMessage as parameter
	* @param hashAlgorithm AlgorithmIdentifier containing hash algorithm used in computation of hash
	* @param hashedMessage binary presentation of the message imprint
	* @throws IllegalArgumentException in case invalid arguments are passed
	*/
	public MessageImprint(AlgorithmIdentifier hashAlgorithm, byte[] hashedMessage) throws IllegalArgumentException {
		this.hashAlgorithm = null;
		this.hashedMessage = null;
		// instanceof also rejects a null hashAlgorithm.
		if ((hashAlgorithm instanceof AlgorithmIdentifier) &&
			(hashedMessage != null)) {
			this.hashAlgorithm = hashAlgorithm;
			// The array is stored by reference without copying, so later changes by the caller
			// show up in the encoding.
			this.hashedMessage = hashedMessage;
		} else {
			throw new IllegalArgumentException(
				"null AlgorithmIdentifier or data");
		}
	}

	/**
	* Constructor that takes message digest algorithm name and hashedMessage as parameter
	* @param digestAlgorithm message digest algorithm
	* @param hashedMessage binary presentation of the message imprint
	* @throws IllegalArgumentException in case if digest algorithm is invalid or hash is null
	*/
	public MessageImprint(String digestAlgorithm, byte[] hashedMessage) throws IllegalArgumentException {
		if (hashedMessage == null) {
			throw new IllegalArgumentException("null hash");
		}
		if (digestAlgorithm == null) {
			throw new IllegalArgumentException("null digestalg");
		}
		// different spellings of the digest name are accepted
		if (digestAlgorithm.equalsIgnoreCase("SHA")) {
			this.hashAlgorithm = AlgorithmIdentifier.sha1;
		} else if (digestAlgorithm.equalsIgnoreCase("SHA1") ||
				digestAlgorithm.equalsIgnoreCase("SHA-1")) {
			this.hashAlgorithm = AlgorithmIdentifier.sha1;
		} else if (digestAlgorithm.equalsIgnoreCase("SHA256") ||
				digestAlgorithm.equalsIgnoreCase("SHA-256")) {
			this.hashAlgorithm = AlgorithmIdentifier.sha256;
		} else if (digestAlgorithm.equalsIgnoreCase("SHA384") ||
				digestAlgorithm.equalsIgnoreCase("SHA-384")) {
			this.hashAlgorithm = AlgorithmIdentifier.sha384;
		} else if (digestAlgorithm.equalsIgnoreCase("SHA512") ||
				digestAlgorithm.equalsIgnoreCase("SHA-512")) {
			this.hashAlgorithm = AlgorithmIdentifier.sha512;
		} else if (digestAlgorithm.equalsIgnoreCase("MD5") ||
				digestAlgorithm.equalsIgnoreCase("MD-5")) {
			this.hashAlgorithm = AlgorithmIdentifier.md5;
		} else if (digestAlgorithm.equalsIgnoreCase("RIPEMD160") ||
				digestAlgorithm.equalsIgnoreCase("RIPEMD-160")) {
			this.hashAlgorithm = AlgorithmIdentifier.ripeMd160;
		} else {
			// Unrecognised names are rejected rather than mapped to a default algorithm.
			throw new IllegalArgumentException(
				"Invalid algorithm: " + digestAlgorithm
			);
		}
		// The array is stored by reference here too, after the algorithm lookup has succeeded.
		this.hashedMessage = hashedMessage;
	}

	/**
	* Constructor from Asn1Type value
	* @param value Asn1Type to parse
	* @throws CodingException in case if parsing fails
	*/
	 public MessageImprint(Asn1Type value) throws CodingException {
		 hashAlgorithm = null;
		 hashedMessage = null;
		 try {
			parseSequence(value);
		 } catch (CodingException ce) {
			 // parseSequence may already have set hashAlgorithm before failing on the hash, so
			 // both fields are cleared together.
			 resetFields();
			 throw ce;
		 }
	}

	/**
	* returns telvilia.tsa.asn.Asn1Type respresenting ASN.1 Sequence of this <code>MessageImprint</code>
	* @return telvilia.tsa.asn.Asn1Type respresenting ASN.1 Sequence of this <code>MessageImprint</code>
	*/
	public Asn1Type toAsn1Object() {
		return toSequence();
	}

	protected void resetFields() {
		hashAlgorithm = null;
		hashedMessage = null;
	}

	/**
	* parses given SEQUENCE object into fields
	* @param value source telvilia.tsa.asn.Asn1Type
	* @throws CodingException if parsing failed
	*/
	protected void parseSequence(Asn1Type value) throws CodingException {
		if (! value.matchesTag(Asn1Tag.SEQUENCE))
			throw new CodingException("Not a MessageImprint");
		SequenceType seq = (SequenceType)value;
		// The component count is checked before indexing, so getComponentAt(HASH_INDEX) below
		// always has two components to read from.
		if (seq.getComponentCount() == COMPONENT_COUNT) {
			// now we have two components
			// first component AlgorithmIdentifier which is in itself SEQUENCE
			this.hashAlgorithm = new AlgorithmIdentifier(
				seq.getComponentAt(ALG_INDEX)
			);
		} else {
			throw new CodingException("Count of  component in MessageImprint must be " +
				String.valueOf(COMPONENT_COUNT) + " ! (found " +
				seq.getComponentCount() + " components)");
		}
		// By this point hashAlgorithm is already assigned; a failure here relies on the caller's
		// reset to clear it.
		if (seq.getComponentAt(HASH_INDEX).matchesTag(Asn1Tag.OCTET_STRING)) {
				// second component OCTET_STRING
				// this should be the hash itself
				this.hashedMessage = (byte[])seq.getComponentAt(HASH_INDEX).getValue();
		}
		else
			throw new CodingException("MessageImprint.hashedMessage is not a OCTET_STRING");
	}

	/**
	* returns <code>byte[]</code> containing the hashed message
	* @return <code>byte[]</code> containing the hashed message
	*/
	public byte[] getHashedMessage() {
		// This returns the internal array itself, not a copy.
		return this.hashedMessage;
	}

	/**
	* returns <code>telvilia.tsa.asn.common.AlgorithmIdentifier</code> indicating the 
	* hash algorithm used in creation hashed document
	* @return <code>telvilia.tsa.asn.common.AlgorithmIdentifier</code>
	*/
	public AlgorithmIdentifier getHashAlgorithm() {
		return this.hashAlgorithm;
	}

	/**
	* returns <code>java.lang.String</code> indicating the 
	* hash algorithm used in creation hashed document
	* @return <code>java.lang.String</code> containing same information as
	*      <code>getHashAlgorithm()</code> in text format
	*/
	public String getHashAlgorithmName() {
		return this.hashAlgorithm.getAlgorithm().getName();
	}

	/**
	* returns <code>java.lang.String</code> indicating the 
	* hash algorithm used in creation hashed document
	* @return <code>java.lang.String</code> indicating the
	*         hash algorithm used in creation hashed document
	*/
	public String getHashAlgorithmOID() {
		return this.hashAlgorithm.getAlgorithm().getOID();
	}

	/**
	* returns <code>java.lang.String</code> containing name and OID for algorithm indicating the 
	* hash algorithm used in creation hashed document
	* @return <code>java.lang.String</code> of name and OID for indicating the
	*      hash algorithm used in creation hashed document
	*/
	public String getHashAlgorithmNameAndOID() {
		return this.hashAlgorithm.getAlgorithm().getNameAndOID();
	}

	// implementation of the Asn1Convertible
	/**
	* returns byte[] presentation of this object
	* @return byte[] presentation of this object
	*/
	public byte[] getEncoded() {
		return DerCodec.encodeToBytes(toSequence());
	}

	/**
	* Converts this object tp telvilia.tsa.asn.SequenceType object
	* @return telvilia.tsa.asn.SequenceType object representing this object
	*/
	protected SequenceType toSequence() {
		SequenceType sequence = new SequenceType();
		// The algorithm comes first and the octet string second, matching ALG_INDEX and HASH_INDEX
		// used when parsing.
		sequence.addComponent(hashAlgorithm.toAsn1Object());
		sequence.addComponent(new Asn1OctetString(hashedMessage));
		return sequence;
	}

	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (obj == this) return true;
		if (! (obj instanceof MessageImprint)) return false;
		MessageImprint mi = (MessageImprint)obj;
		if (! hashAlgorithm.equals(mi.hashAlgorithm)) return false;
		// The lengths are compared first so that the loop never indexes past the shorter array.
		if (hashedMessage.length != mi.hashedMessage.length) return false;
		for(int i=0; i<hashedMessage.length; i++) {
			if (hashedMessage[i] != mi.hashedMessage[i]) return false;
		}
		return true;
	}

	public int hashCode() {
		// Only the hash bytes are used, which stays consistent with equals.
		return java.util.Arrays.hashCode(hashedMessage);
	}

	/**
	* Initalizes this object from value given
	* @throws CodingException in case of wrong data
	*/
	public void decode(Asn1Type value) throws CodingException {
		// No reset happens first: a successful parse always overwrites both fields, and a failed
		// one clears them.
		try {
			parseSequence(value);
		} catch (CodingException ce) {
			resetFields();
			throw ce;
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("\nMessage Imprint\n");

		buffer.append("Hash Algorithm: ");
		buffer.append(hashAlgorithm.toString());
		buffer.append("\n");

		buffer.append("Hashed Message: ");
		buffer.append(telvilia.tsa.util.UTIL.ToString(hashedMessage));
		buffer.append("\n");

		try {
			buffer.append(new Asn1Message(toSequence()).toString());
		} catch (CodingException ex) {
			if (log.isDebugEnabled())
				log.debug(ex.toString(), ex);
		}
		return buffer.toString();
	}

}
