package telvilia.tsa.asn.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.asn.Asn1Boolean;
import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.asn.TextString;
import telvilia.tsa.asn.cms.CMSParsingException;
import telvilia.tsa.asn.cms.Content;
import telvilia.tsa.asn.common.TaggedName;
import telvilia.tsa.asn.x509.X509Exception;
import telvilia.tsa.asn.x509.X509Extensions;
import telvilia.tsa.init.TSAModel;
import telvilia.tsa.util.UTIL;

/**
 * Time Stamp Token Info
 *
 * <p>TSTInfo defined in RFC 3161 is CMS content of type TSTInfo.  TSTInfo contains version,
 * policy, TSA imprint of the hashed message, serial number, genTime,
 * accuracy, ordering, nonce, tsa, and extensions.
 * <pre>
 *  TSTInfo ::= SEQUENCE  {
 *      version                      INTEGER  { v1(1) },
 *      policy                       OBJECT IDENTIFIER,
 *      messageImprint               MessageImprint,
 *       -- MUST have the same value as the similar field in
 *       -- TimeStampReq
 *      serialNumber                 INTEGER,
 *       -- Time-Stamping users MUST be ready to accommodate integers
 *       -- up to 160 bits.
 *      genTime                      GeneralizedTime,
 *      accuracy                     Accuracy                 OPTIONAL,
 *      ordering                     BOOLEAN             DEFAULT FALSE,
 *      nonce                        INTEGER                  OPTIONAL,
 *       -- MUST be present if the similar field was present
 *       -- in TimeStampReq.  In that case it MUST have the same value.
 *      tsa                          [0] TSAName               OPTIONAL,
 *      extensions                   [1] IMPLICIT Extensions   OPTIONAL  }
 * </pre>
 *
 * <ul>
 *	<li>
 * <b>version</b> - must equal TSAModel.PROTOCOL_VERSION. 
 *  </li>
 *	<li>
 * <b>policy identifier</b> of the TSA
 *  </li>
 *  <li>
 * <b>messageImprint</b> - Hash Algorithm and the hashed message.
 *  </li>
 *  <li>
 * <b>serialNumber</b> - INTEGER number of arbitrary length.
 *  </li>
 *  <li>
 * <b>genTime</b> - GeneralizedTime string, for example:
 *	  <ul>
 *		<li>
 *	  yyyyMMddHHmmss'Z'							GeneralizedTime
 *	  yyyyMMddHHmmss.fffZ						GeneralizedTime
 *	  </li>
 *   </ul>
 *	<li>
 * <b>accuracy</b> - the accuracy of the time found in genTime.  The nonce,
 *    tsa, and extensions are all optional.  
 *  </li>
 *  <li>
 * <b>nonce</b> - the nonce from the request, if one was given.
 *  </li>
 *  <li>
 * <b>tsa</b> - The name of the TSA.
 *  </li>
 *  <li>
 * <b>extensions</b> for any future expansion.
 *  </li>
 *  </ul>
 */
public final class TSTInfo implements Content {
	static Log log = LogFactory.getLog("telvilia.tsa.asn.tsp.TSTInfo"); //$NON-NLS-1$

	// RFC3161 TSTInfo
	//   id-ct-TSTInfo ::=  SEQUENCE {
	//		 version, policy, messageImprint, serialNumber, genTime, 
	//		 accuracy, ordering, nonce, tsa, extensions  }
	public static Asn1ObjectIdentifier id_ct_TSTInfo = new Asn1ObjectIdentifier("1.2.840.113549.1.9.16.1.4", "id-ct-TSTInfo");

	//	 minumum number of elements
	protected static final int MIN_ELEMENTS = 5;
	//	 maximum number of elements
	protected static final int MAX_ELEMENTS = 10;

	//	 integer 0
	protected static final int ENUM_ZERO = 0;
	//	 integer 1
	protected static final int ENUM_ONE = 1;

	//	 indexes of the mandatory components
	protected static final int INT_ZERO = 0;
	/**
	 * INT_ZERO..INT_FOUR are component positions. INT_ZERO and INT_ONE also serve as the context
	 * tag numbers [0] tsa and [1] extensions.
	 */
	protected static final int INT_ONE = 1;
	protected static final int INT_TWO = 2;
	protected static final int INT_THREE = 3;
	//	 last mandatory component; optional ones follow
	protected static final int INT_FOUR = 4;

	//	 boolean constants
	protected static final boolean FLAG_FALSE = false;
	/**
	 * Third argument to TaggedValue. tsa ([0]) is built with FLAG_FALSE and the IMPLICIT
	 * extensions ([1]) with FLAG_TRUE.
	 */
	protected static final boolean FLAG_TRUE = true;

	// Defaults to PROTOCOL_VERSION...
	protected int version = TSAModel.PROTOCOL_VERSION;

	// Set in constructor...
	protected Asn1ObjectIdentifier policyId;
	protected MessageImprint messageImprint;
	protected BigInteger serialNumber;
	protected String genTime;

	protected Accuracy accuracy;
	protected boolean ordering;
	/**
	 * The nonce is encoded only while noncePresent is true. Only setNonce and decoding set that
	 * flag.
	 */
	protected BigInteger nonce;
	protected TaggedName tsaName;
	protected X509Extensions extensions;

	// Whether a nonce is present...
	protected boolean noncePresent;

	protected TSTInfo() {
		this.policyId = null;
		this.messageImprint = null;
		this.serialNumber = null;
		this.genTime = null;
		this.accuracy = null;
		this.ordering = false;
		this.nonce = null;
		this.tsaName = null;
		this.extensions = null;
		this.noncePresent = false;
	}

	/**
	 * Create a TSTInfo with the minimum required fields.
	 *
	 * @param policyId The policy identifier of the TSA.
	 * @param messageImprint The hash algorithm and Content of the message that 
	 *    was received.
	 * @param serialNumber   the serial number.
	 * @param genTime A GeneralizedTime string, for example:
	 *	  <ul>
	 *		<li>
	 *	  yyyyMMddHHmmss'Z'							GeneralizedTime
	 *	  yyyyMMddHHmmss.fffZ						GeneralizedTime
	 *	  </li>
	 *   </ul>
	 */
	public TSTInfo(Asn1ObjectIdentifier policyId, MessageImprint messageImprint,
			BigInteger serialNumber, String genTime) throws IllegalArgumentException {
		this.policyId = null;
		this.messageImprint = null;
		this.serialNumber = null;
		this.genTime = null;
		this.accuracy = null;
		this.ordering = false;
		this.nonce = null;
		this.tsaName = null;
		this.extensions = null;
		this.noncePresent = false;

		// instanceof is false for null, so all four arguments must be non-null. Otherwise every
		// field stays null and IllegalArgumentException is thrown.
		if (policyId instanceof Asn1ObjectIdentifier &&
				messageImprint instanceof MessageImprint &&
				serialNumber instanceof BigInteger &&
				genTime instanceof String) {
			this.policyId = policyId;
			this.messageImprint = messageImprint;
			this.serialNumber = serialNumber;
			this.genTime = genTime;
		} else {
			throw new IllegalArgumentException("Missing parameters");
		}
	}

	/**
	 * Construct a TSTInfo from an Asn.1 source representing the 
	 * SEQUENCE to decode.
	 * <p>
	 * The <code>TSTInfo</code> sequence may have 5, 6, 7, 8, 9, or 
	 * 10 elements as follows:
	 * </p>
	 * <pre>
	 * TSTInfo ::= SEQUENCE  {
	 *   version                      INTEGER  { v1(1) },
	 *   policy                       OBJECT IDENTIFIER,
	 *   messageImprint               MessageImprint,
	 *   serialNumber                 INTEGER,
	 *   genTime                      GeneralizedTime,
	 *   accuracy                     Accuracy                 OPTIONAL,
	 *   ordering                     BOOLEAN             DEFAULT FALSE,
	 *   nonce                        INTEGER                  OPTIONAL,
	 *   tsa                          [0] TSAName               OPTIONAL,
	 *   extensions                   [1] IMPLICIT Extensions   OPTIONAL  }
	 * </pre>
	 *
	 * @param source
	 *          <code>Asn1Type</code> representing the SEQUENCE.
	 * @exception CodingException
	 *              Encoding problem in the ASN.1.
	 */
	public TSTInfo(Asn1Type source) throws CodingException {
		this.policyId = null;
		this.messageImprint = null;
		this.serialNumber = null;
		this.genTime = null;
		this.accuracy = null;
		this.ordering = false;
		this.nonce = null;
		this.tsaName = null;
		this.extensions = null;
		this.noncePresent = false;

		// On failure, reset clears the fields decodeFields may have assigned, and the original
		// exception is rethrown.
		try {
			decodeFields(source);
		} catch (CodingException ce) {
			reset();
			throw ce;
		}
	}

	/**
	 * Return tsa as a <code>TaggedName</code>.
	 */
	public TaggedName getTsa() {
		return tsaName;
	}

	/**
	 * Set tsa.
	 */
	public void setTsa(TaggedName tsa) throws IllegalArgumentException {
		if (tsa instanceof TaggedName) {
			this.tsaName = tsa;
		} else {
			throw new IllegalArgumentException("null TSAName");

		}
	}

	/**
	 * Return the tsaPoilicyID as an <code>Asn1ObjectIdentifier</code>.
	 */
	public Asn1ObjectIdentifier getTSAPolicyID() {
		return policyId;
	}

	/**
	 * Set TSAPolicyID.
	 */
	public void setTSAPolicyID(Asn1ObjectIdentifier policyId) throws IllegalArgumentException {
		if (policyId instanceof Asn1ObjectIdentifier) {
			this.policyId = policyId;
		} else {
			throw new IllegalArgumentException("null TSAPolicyID");

		}
	}

	/**
	 * Return the serialNumber field as a <code>BigInteger</code>.
	 */
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Set Serial Number...
	 */
	public void setSerialNumber(BigInteger serialNumber) throws IllegalArgumentException {
		if (serialNumber instanceof BigInteger) {
			this.serialNumber = serialNumber;
		} else {
			throw new IllegalArgumentException("null SerialNumber must be set!");
		}
	}

	/**
	 * Return the ordering boolean -- default is false.
	 */
	public boolean getOrdering() {
		return ordering;
	}

	/**
	 * Set ordering boolean.
	 */
	public void setOrdering(boolean ordering) {
		this.ordering = ordering;
	}

	/**
	 * Return the nonce field as a <code>BigInteger</code>.
	 * 
	 * @return Nonce contained in the TimeStampReq.
	 */
	public BigInteger getNonce() {
		return nonce;
	}

	/**
	 * Set nonce the same as the one in TimeStampReq.
	 */
	public void setNonce(BigInteger nonce) throws IllegalArgumentException {
		if (nonce instanceof BigInteger) {
			this.nonce = nonce;
			// Setting the flag makes buildSequence emit the nonce. reset clears the flag but not
			// the value, so getNonce can still return a nonce that is no longer encoded.
			this.noncePresent = true;
		} else {
			throw new IllegalArgumentException("null Nonce");

		}
	}

	/**
	 * Returns the messageImprint field.
	 * <p/>
	 * The messageImprint is an MessageImprint -- a SEQUENCE with
	 * the HashAlgorithm and the TSA imprint of the hashed message.
	 */
	public MessageImprint getMessageImprint() {
		return messageImprint;
	}

	/**
	 * Set MessageImprint.
	 */
	public void setMessageImprint(MessageImprint imprint) throws IllegalArgumentException {
		if (imprint instanceof MessageImprint) {
			this.messageImprint = imprint;
		} else {
			throw new IllegalArgumentException("null MessageImprint");
		}
	}

	/**
	 * Returns the genTime parsed as a java <code>Date</code>.
	 */
	public Date getGenTimeAsDate() throws java.text.ParseException {
		Date genTimeDate = null;
		// genTime must be set. StringBuffer throws NullPointerException on a null string.
		StringBuffer sb = new StringBuffer(getGenTime());

		// Replace the trailing 'Z' with the UTC zone
		if (sb.toString().endsWith("Z")) {
			sb.setLength(sb.length() - 1);
			sb.append("UTC");
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmsszzz"); //$NON-NLS-1$
		try {
			// A value with fractional seconds fails this parse, and the catch block below handles
			// it.
			genTimeDate = sdf.parse(sb.toString());
		} catch (java.text.ParseException pe0) {
			// The fallback restarts from the stored genTime, not from the string altered above.
			sb.setLength(0);
			sb.append(getGenTime());

			// Remove postfix Z
			if (sb.toString().endsWith("Z")) {
				sb.setLength(sb.length() - 1);
			}

			String gt = sb.toString();
			int start = gt.indexOf("."); //$NON-NLS-1$

			// No fractional seconds... no clue how to parse...
			if (start > -1) {
				String s1;
				String s2;
				sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS zzz"); //$NON-NLS-1$
				sdf = new SimpleDateFormat("yyyyMMddHHmmsszzz"); //$NON-NLS-1$
				// The part before the '.' plus "UTC" is parsed with the same pattern as the first
				// attempt.
				s1 = gt.substring(0, start);
				s1 += "UTC"; //$NON-NLS-1$

				// Parse the whole seconds part.
				Date d1 = sdf.parse(s1);

				// Parse the fraction to get milliseconds.
				s2 = gt.substring(start + 1);
				// The fraction is scaled by 10 to milliseconds
				try {
					// A two-digit fraction such as .12 gives 10 * 12 = 120 ms. Non-digit text
					// becomes a ParseException whose offset points just past the '.'.
					int millis = 10 * Integer.parseInt(s2);
					// Adding through a calendar carries 1000 ms or more into the seconds instead
					// of overflowing the field.
					GregorianCalendar gc2 = new GregorianCalendar();
					gc2.setTime(d1);
					gc2.add(Calendar.MILLISECOND, millis);
					d1 = gc2.getTime();
				} catch (NumberFormatException nfe) {
					// Bad fractional second format
					throw new java.text.ParseException("Invalid fractional-seconds in " + getGenTime(),
							start + 1);
				}
				genTimeDate = d1;
			} else {
				throw pe0;
			}
		}
		return genTimeDate;
	}

	/**
	 * Returns the genTime String.
	 */
	public String getGenTime() {
		return genTime;
	}

	/**
	 * Set genTime.
	 */
	public void setGenTime(String genTime) throws IllegalArgumentException {
		if (genTime instanceof String) {
			this.genTime = genTime;
		} else {
			throw new IllegalArgumentException("null GenTime");

		}
	}

	/**
	 * Returns the X509Extensions or <code>null</code>.
	 *
	 * @see telvilia.tsa.asn.x509.X509Extensions
	 */
	public X509Extensions getExtensions() {
		return extensions;
	}

	/**
	 * Set extensions.
	 *
	 * @see telvilia.tsa.asn.x509.X509Extensions
	 */
	public void setExtensions(X509Extensions extensions) throws IllegalArgumentException {
		if (extensions instanceof X509Extensions) {
			this.extensions = extensions;
		} else {
			throw new IllegalArgumentException("null Extensions");

		}
	}

	/**
	 * Returns block size. Not used.
	 */
	public int getBlockSize() {
		return 0;
	}

	/**
	 * Set block size. Not used.
	 */
	public void setBlockSize(int bs) {
	}

	/**
	 * Returns accuracy object.
	 */
	public Accuracy getAccuracy() {
		return accuracy;
	}

	/**
	 * Set Accuracy.
	 */
	public void setAccuracy(Accuracy accuracy) throws IllegalArgumentException {
		if (accuracy instanceof Accuracy) {
			this.accuracy = accuracy;
		} else {
			throw new IllegalArgumentException("null Accuracy");
		}
	}

	/**
	 * Reset the fields; accuracy, nonce and tsa are left as they are.
	 */
	protected void reset() {
		this.policyId = null;
		this.messageImprint = null;
		this.serialNumber = null;
		this.genTime = null;
		this.ordering = false;
		this.extensions = null;
		this.noncePresent = false;
	}

	/**
	 * Decode the message contents.
	 *
	 * @param source An Asn1Type source.
	 */
	protected void decodeFields(Asn1Type source) throws CodingException {
		// RFC3161 TSTInfo...
		//   id-ct-TSTInfo ::=  SEQUENCE {
		//		 version, policy, messageImprint, serialNumber, genTime, 
		//		 accuracy, ordering, nonce, tsa, extensions  }

		if (!source.matchesTag(Asn1Tag.SEQUENCE)) {
			throw new CodingException("Not a TSTInfo"); //$NON-NLS-1$
		}

		// The count is checked before indexing, so components 0 to 4 are known to exist below.
		SequenceType sequence = (SequenceType) source;
		// Check lower limit...
		if (sequence.getComponentCount2() < MIN_ELEMENTS) {
			throw new CodingException("Too few elements in TSTInfo"); //$NON-NLS-1$
		}
		// Check the upper limit...
		if (sequence.getComponentCount2() > MAX_ELEMENTS) {
			throw new CodingException("Too many elements in TSTInfo"); //$NON-NLS-1$
		}

		// Get mandatory version (INTEGER 1)...
		if (sequence.getComponentAt2(INT_ZERO).matchesTag(Asn1Tag.INTEGER)) {
			// Test version number for correct value...
			int version = ((BigInteger) ((Asn1Integer) sequence.getComponentAt2(INT_ZERO)).getValue()).intValue();
			// Any version other than TSAModel.PROTOCOL_VERSION rejects the whole TSTInfo.
			if (TSAModel.PROTOCOL_VERSION != version) {
				throw new CodingException("Version " + sequence.getComponentAt2(INT_ZERO) + " not provided");
			}

			// The version field is assigned only after the value has been checked.
			this.version = version;
		} else {
			throw new CodingException("Not a TSTInfo"); //$NON-NLS-1$		
		}

		// <constructors will handle coding exceptions>
		try {
			// Get mandatory policyIdentifier (Asn1ObjectIdentifier)...
			policyId = (Asn1ObjectIdentifier) sequence.getComponentAt2(INT_ONE);

			// Get mandatory imprint (MesageImprint)...
			messageImprint = new MessageImprint(sequence.getComponentAt2(INT_TWO));

			// Get mandatory serialNumber (INTEGER)...
			if (sequence.getComponentAt2(INT_THREE).matchesTag(Asn1Tag.INTEGER)) {
				// Kept as a BigInteger because the serial number can be longer than 64 bits.
				serialNumber = (BigInteger) ((Asn1Integer) sequence.getComponentAt2(INT_THREE)).getValue();
			} else {
				throw new CodingException("No serialNumber found"); //$NON-NLS-1$
			}

			// Get mandatory genTime (GeneralizedTime)...
			if (sequence.getComponentAt2(INT_FOUR).matchesTag(Asn1Tag.GENERALIZED_TIME)) {
				// Stored as text without checking its format. getGenTimeAsDate parses it on
				// demand.
				genTime = (String) ((TextString) sequence.getComponentAt2(INT_FOUR)).getValue();
			} else {
				throw new CodingException("No genTime found");
			}

			// After 5 elements have been decoded, optional may be used...
			int index = INT_FOUR + 1;

			// Get optional Accuracy SEQUENCE...
			if (index == sequence.getComponentCount2()) {
				// Exactly five elements means no optional fields, so ordering stays at its default
				// false.
				return;
			} else if (sequence.getComponentAt2(index).matchesTag(Asn1Tag.SEQUENCE)) {
				// Each optional component is recognised only by its tag at the current index. The
				// order accuracy, ordering, nonce, tsa, extensions must therefore be kept, and a
				// component out of place is not consumed.
				accuracy = new Accuracy(sequence.getComponentAt2(index));
				// Any optional elements left?
				index++;
				if (index == sequence.getComponentCount2()) {
					return;
				}
			}

			// Get optional BOOLEAN DEFAULT FALSE ordering...
			if (sequence.getComponentAt2(index).matchesTag(Asn1Tag.BOOLEAN)) {
				// An explicit BOOLEAN overrides the default false.
				ordering = ((Boolean) ((Asn1Boolean) sequence.getComponentAt2(index)).getValue()).booleanValue();
				// Any optional elements left?
				index++;
				if (index == sequence.getComponentCount2()) {
					return;
				}
			}

			// Get optional INTEGER nonce (must be same as one from Request)...
			if (sequence.getComponentAt2(index).matchesTag(Asn1Tag.INTEGER)) {
				// Setting noncePresent makes re-encoding include the nonce again.
				nonce = (BigInteger) ((Asn1Integer) sequence.getComponentAt2(index)).getValue();
				noncePresent = true;
				// Any optional elements left?
				index++;
				if (index == sequence.getComponentCount2()) {
					return;
				}
			}

			// Get optional [0] TSAName tsa...
			// <hack> handle the tagging hassle -- just untag </hack>
			if (sequence.getComponentAt2(index).matchesTag(Asn1Tag.CONTEXT_SPECIFIC)) {
				TaggedValue taggedValue = (TaggedValue) sequence.getComponentAt2(index);
				// A context tag with a number other than 0 is not consumed here. It falls through
				// to the extensions check, which rejects any number other than 1.
				if (taggedValue.getTag().getNumber() == TSTInfo.INT_ZERO) {
					// Take the tagged content...
					Asn1Type choiceAsn1Object = (Asn1Type) taggedValue.getValue();
					// Construe as a TaggedName...
					tsaName = new TaggedName(choiceAsn1Object);
					// Any optional elements left?
					index++;
					if (index == sequence.getComponentCount2()) {
						return;
					}
				}
			}

			// Get optional [1] IMPLICIT Extensions extensions...
			// <hack> handle the tagging hassle -- just untag </hack>
			if (sequence.getComponentAt2(index).matchesTag(Asn1Tag.CONTEXT_SPECIFIC)) {
				// extensions is IMPLICIT [1], so its content carries no SEQUENCE tag of its own.
				// The tagged type is set to SEQUENCE before the value is read.
				TaggedValue taggedValue = (TaggedValue) sequence.getComponentAt2(index);
				// Unfortunately, still has to be coerced into a SEQUENCE...
				taggedValue.setTaggedType(Asn1Tag.SEQUENCE);
				if (taggedValue.getTag().getNumber() != TSTInfo.INT_ONE) {
					throw new CodingException("Wrong extensions tag " + taggedValue.getTag().getNumber()); //$NON-NLS-1$
				}
				extensions = new X509Extensions((Asn1Type) taggedValue.getValue());
				// Any optional elements left?
				index++;
				// index should be at end of input sequence...
			}
			if (index != sequence.getComponentCount2()) {
				throw new CodingException("Not a TSTInfo"); //$NON-NLS-1$
			}
		} catch (X509Exception xe) {
			// Converted so callers deal with one exception type. Only the message is kept, not the
			// cause.
			throw new CodingException(xe.getMessage());
		}
	}

	/**
	 * Return the version number.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Return this TSTInfo as DER encoded rawOctets.
	 */
	public byte[] getEncoded() {
		return DerCodec.encodeToBytes(buildSequence());
	}

	/**
	 * Get contentType.
	 */
	public Asn1ObjectIdentifier getContentType() {
		return id_ct_TSTInfo;
	}

	/**
	 * Returns a raw sequence with the components in the right order.
	 */
	protected SequenceType buildSequence() {
		// TSTInfo ::= SEQUENCE  {
		//   version                      INTEGER  { v1(1) },
		//   policy                       OBJECT IDENTIFIER,
		//   messageImprint               MessageImprint,
		//   serialNumber                 INTEGER,
		//   genTime                      GeneralizedTime,
		//   accuracy                     Accuracy                 OPTIONAL,
		//   ordering                     BOOLEAN             DEFAULT FALSE,
		//   nonce                        INTEGER                  OPTIONAL,
		//   tsa                          [0] TSAName               OPTIONAL,
		//   extensions                   [1] IMPLICIT Extensions   OPTIONAL  }

		SequenceType sequence = new SequenceType();

		// version...
		sequence.addComponent2(new Asn1Integer(version));
		// Every mandatory field must be non-null here. The protected constructor and reset leave
		// them null, and encoding then fails.
		sequence.addComponent2(policyId);
		sequence.addComponent2(messageImprint.toAsn1Object());
		sequence.addComponent2(new Asn1Integer(serialNumber));
		sequence.addComponent2(new TextString(genTime));
		if (accuracy != null) {
			sequence.addComponent2(accuracy.toAsn1Object());
		}
		// DER requires a component equal to its DEFAULT to be omitted, so only true is written.
		if (ordering)   // FALSE is DEFAULT
		{
			sequence.addComponent2(new Asn1Boolean(ordering));
		}
		// Controlled by the flag, not by whether nonce is null.
		if (noncePresent) {
			sequence.addComponent2(new Asn1Integer(nonce));
		}
		try {
			if (tsaName != null) {
				// The CodingException becomes an unchecked InternalError, so buildSequence needs
				// no throws clause. The stack trace also goes to standard error.
				sequence.addComponent2(new TaggedValue(TSTInfo.INT_ZERO, tsaName.toAsn1Object(), FLAG_FALSE));
			}
		} catch (CodingException fie) {
			fie.printStackTrace();
			throw new InternalError("CodingException");
		}
		try {
			if (extensions != null) {
				sequence.addComponent2(new TaggedValue(TSTInfo.INT_ONE, extensions.toAsn1Object(), TSTInfo.FLAG_TRUE));
			}
		} catch (X509Exception fie) {
			fie.printStackTrace();
			throw new InternalError("X509ExtensionException");
		}
		return (sequence);
	}

	/**
	 * Read the content value from the stream.
	 *
	 * @param source InputStream with the DER encoded TSTInfo.
	 *
	 * @exception CMSParsingException Incorrect format.
	 * @exception IOException  InputStream read error.
	 */
	public void decode(InputStream source) throws CMSParsingException, IOException {

		try {
			// Clears the mandatory fields and the nonce flag before decoding. The fields reset
			// leaves alone keep their values unless the new source supplies them.
			reset();
			decodeFields(DerCodec.readObject(source));
		} catch (CodingException ce) {
			reset();
			// Only the message of the CodingException is carried over. An IOException from reading
			// the stream passes through unchanged.
			throw new CMSParsingException(ce.getMessage());
		}
	}

	/**
	 * Decode the content from the given ASN.1 object.
	 *
	 * @exception CMSParsingException Incorrect format.
	 */
	public void decode(Asn1Type source) throws CMSParsingException {

		try {
			reset();
			decodeFields(source);
		} catch (CodingException ce) {
			reset();
			throw new CMSParsingException(ce.getMessage());
		}
	}

	/**
	 * Return the content as an ASN.1 Sequence. 
	 */
	public Asn1Type toAsn1Object() {
		return (buildSequence());
	}

	/**
	 * Return a string portion or complete representation.
	 *
	 * @param fullDump If false then return "TSTInfo".  If true call toString().
	 */
	public String toString(boolean fullDump) {
		if (fullDump) {
			return toString();
		} else {
			return "TSTInfo";
		}
	}

	/**
	 * Return a string representation.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("\nTSTInfo\n"); //$NON-NLS-1$
		sb.append("Version: " + String.valueOf(version) + "\n");
		// Requires policyId, messageImprint and serialNumber to be set, or a NullPointerException
		// is thrown.
		sb.append("Policy: " + policyId.toString() + "\n");
		sb.append("MessageImprint: " + messageImprint.toString() + "\n");
		// longValue keeps only the low 64 bits, so a longer serial number shows as a different
		// value.
		sb.append("SerialNumber (low-order 64 bits): " + String.valueOf(serialNumber.longValue()) + "\n");
		sb.append("GenTime: " + genTime + "\n");

		if (accuracy instanceof Accuracy) {
			sb.append("Accuracy: ");
			sb.append(accuracy.toString());
			sb.append("\n");
		}

		sb.append("Ordering: ");
		sb.append(String.valueOf(ordering));
		sb.append("\n");

		if (noncePresent) {
			sb.append("nonce (low-order 64 bits): ");
			sb.append(String.valueOf(nonce.longValue()));
			sb.append("\n");
		}

		if (tsaName instanceof TaggedName) {
			sb.append("tsa: ");
			sb.append(tsaName.toString());
			sb.append("\n");
		}

		if (extensions instanceof X509Extensions) {
			sb.append("extensions: ");
			sb.append(extensions.toString());
			sb.append("\n");
		}

		sb.append("ASN.1: \n"); //$NON-NLS-1$
		try {
			sb.append((new Asn1Message(buildSequence())).toString());
		} catch (CodingException ce) {
			if (log.isDebugEnabled()) {
				log.debug(ce.toString(), ce);
			}
		}

		return (sb.toString());
	}

	/**
	 * Return details of the content.
	 */
	public String details() {
		StringBuffer sb = new StringBuffer();
		TSTInfo tstInfo = null;
		StringBuffer genTimeString = new StringBuffer();

		// Formatted genTime, left empty if it cannot be parsed
		tstInfo = this;
		try {
			genTimeString.append("(");
			// Any failure, including a null genTime, leaves the parenthesised date out.
			genTimeString.append(new SimpleDateFormat(TSAModel.TIME_DATE_FORMAT).format(tstInfo.getGenTimeAsDate()));
			genTimeString.append(")");
		} catch (Exception gte) {
			// No string to append...
			genTimeString.setLength(0);
		}

		sb.append("        TSTInfo: \r\n");
		sb.append("           Version: " + tstInfo.getVersion() + "\r\n");
		sb.append("           TSAPolicyID: " + "\r\n");
		sb.append("           " + tstInfo.getTSAPolicyID().toString() + "\r\n");
		sb.append("           MessageImprint: " + "\r\n");
		sb.append("             HashAlgorithm: " + tstInfo.getMessageImprint().getHashAlgorithm() + "\r\n");
		sb.append("             HashedMessage: " + UTIL.ToString(tstInfo.getMessageImprint().getHashedMessage()) + "\r\n");
		sb.append("           SerialNumber (low-order 64 bits): " + String.valueOf(tstInfo.getSerialNumber().longValue()) + "\r\n");
		sb.append("           Stamped Time: " + tstInfo.getGenTime() + " " + genTimeString + "\r\n");
		Accuracy acc = tstInfo.getAccuracy();

		if (acc instanceof Accuracy) {
			sb.append("           Accuracy: " + "\r\n");
			// A value of -1 omits the line. Millis or micros of 0 are still printed, marked "(not
			// present)".
			if (acc.getSeconds() != -1) {
				sb.append("             Seconds: ");
				sb.append(acc.getSeconds());
				sb.append("\r\n");
			}
			if (acc.getMillis() != -1) {
				sb.append("             Millis: ");
				sb.append(acc.getMillis());
				if (acc.getMillis() == 0) {
					sb.append(" (not present)");
				}
				sb.append("\r\n");
			}
			if (acc.getMicros() != -1) {
				sb.append("             Micros: ");
				sb.append(acc.getMicros());
				if (acc.getMicros() == 0) {
					sb.append(" (not present)");
				}
				sb.append("\r\n");
			}
		} else {
			sb.append("           Accuracy: not present " + "\r\n");
		}

		sb.append("           Ordering: " + tstInfo.getOrdering() + "\r\n");
		// Shown whenever the value is non-null, whereas toString shows it only when noncePresent
		// is set.
		if (tstInfo.getNonce() instanceof BigInteger) {
			sb.append("           Nonce: " + tstInfo.getNonce() + "\r\n");
		}

		TaggedName tsa = tstInfo.getTsa();
		if (tsa instanceof TaggedName) {
			sb.append("           TSA: " + tsa.toString() + "\r\n");
		}

		X509Extensions ext = tstInfo.getExtensions();
		if (ext instanceof X509Extensions) {
			sb.append("           Extensions:" + ext.toString() + "\r\n");
		}

		return sb.toString();
	}
}
