package telvilia.tsa.asn.tsp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;

/**
 * PKIStatusInfo.
 *
 * <pre>
 * PKIStatusInfo ::= SEQUENCE {
 *     status        PKIStatus,
 *     statusString  PKIFreeText     OPTIONAL,
 *     failInfo      PKIFailureInfo  OPTIONAL  }
 * </pre>
 */
public final class PKIStatusInfo implements Asn1Convertible {
	/**
	 * Used only by toString, and only at debug level, to report a failure while rendering the
	 * ASN.1 dump.
	 */
	static Log log = LogFactory.getLog("telvilia.tsa.asn.tsp.PKIStatusInfo"); //$NON-NLS-1$

	protected PKIStatus status;
	protected PKIFreeText freeText;
	protected PKIFailureInfo failureInfo;

	//	   PKIStatus values
	//	   GRANTED                 ::= INTEGER  { granted                 (0) }
	//	   GRANTED_WITH_MODS       ::= INTEGER  { grantedWithMods         (1) }   
	//	   WAITING                 ::= INTEGER  { waiting                 (3) }
	protected static final int GRANTED = 0;
	protected static final int GRANTED_WITH_MODS = 1;
	protected static final int WAITING = 3;

	protected PKIStatusInfo() {
		status = null;
		freeText = null;
		failureInfo = null;
	}

	/**
	 * Create a PKIStatusInfo containing just the required PKIStatus. 
	 *
	 * @param status The PKIStatus; must not be null. 
	 */
	public PKIStatusInfo(PKIStatus status) throws IllegalArgumentException {
		this.status = null;
		freeText = null;
		failureInfo = null;

		// instanceof is false for null, so this check rejects a null status. The fields stay null
		// and an IllegalArgumentException is thrown.
		if (status instanceof PKIStatus) {
			this.status = status;
		} else {
			throw new IllegalArgumentException("null PKIStatus");
		}
	}

	/**
	 * Create an PKIStatusInfo instance from the given asn.1 source.
	 *
	 * @param source
	 *          Asn1Type object in the sequence.
	 * @exception CodingException
	 */
	public PKIStatusInfo(Asn1Type source) throws CodingException {
		this.status = null;
		freeText = null;
		failureInfo = null;

		// If decoding fails part way, reset clears whatever was already assigned, so a failed
		// construction never leaves a partial status behind.
		try {
			decodeFields(source);
		} catch (CodingException ce) {
			reset();
			throw ce;
		}
	}

	/**
	 * Return the PKIStatusInfo object as an Asn1Type.
	 */
	public Asn1Type toAsn1Object() {
		return (buildSequence());
	}

	/**
	 * Set PKIStatus.
	 */
	public void setPKIStatus(PKIStatus status) throws IllegalArgumentException {
		if (status instanceof PKIStatus) {
			this.status = status;
		} else {
			throw new IllegalArgumentException("null PKIStatus");
		}
	}

	/**
	 * Set PKIFreeText.
	 */
	public void setPKIFreeText(PKIFreeText freeText) throws IllegalArgumentException {
		if (freeText instanceof PKIFreeText) {
			this.freeText = freeText;
		} else {
			throw new IllegalArgumentException("null PKIFreeTextt");
		}
	}

	/**
	 * Set PKIFailureInfo.
	 */
	public void setPKIFailureInfo(PKIFailureInfo failureInfo) throws IllegalArgumentException {
		if (failureInfo instanceof PKIFailureInfo) {
			this.failureInfo = failureInfo;
		} else {
			throw new IllegalArgumentException("null PKIFailureInfo");
		}
	}

	/**
	 * Reset the fields.
	 */
	protected void reset() {
		status = null;
		freeText = null;
		failureInfo = null;
	}

	/**
	 * Decode the fields from the given ASN.1 source.
	 *
	 * @param source The ASN.1 SEQUENCE of the <code>PKIStatusInfo</code>.
	 *
	 * @exception CodingException Coding error in the source.
	 */
	protected void decodeFields(Asn1Type source) throws CodingException {
		//		   PKIStatusInfo ::= SEQUENCE {
		//			   status        PKIStatus,
		//			   statusString  PKIFreeText     OPTIONAL,
		//			   failInfo      PKIFailureInfo  OPTIONAL  }

		if (!source.matchesTag(Asn1Tag.SEQUENCE)) {
			throw new CodingException("Not a PKIStatusInfo"); //$NON-NLS-1$
		}
		SequenceType sequence = (SequenceType) source;

		// status is mandatory and there are only two optional components, so a valid sequence has
		// 1 to 3 elements.
		if (sequence.getComponentCount2() < 1) {
			throw new CodingException("Too few elements"); //$NON-NLS-1$
		}
		if (sequence.getComponentCount2() > 3) {
			throw new CodingException("Too many elements"); //$NON-NLS-1$
		}

		// Get PKIStatus...
		// MUST be present.
		status = new PKIStatus(sequence.getComponentAt2(0));
		// index points at the next unconsumed component. An optional component is taken only if
		// its tag matches: a SEQUENCE is read as statusString and a BIT STRING as failInfo.
		// statusString must therefore come before failInfo.
		int index = 1;

		// Get optional statusString...
		if (index == sequence.getComponentCount2()) {
			// A one-element sequence carries only the status.
			return;
		} else if (sequence.getComponentAt2(index).matchesTag(Asn1Tag.SEQUENCE)) {
			// Construstor will attempt to decode it...
			freeText = new PKIFreeText(sequence.getComponentAt2(index));
			// Get the next element.
			index++;
			// With two elements, statusString was the last one. Otherwise the next element is
			// checked for failInfo.
			if (index == sequence.getComponentCount2()) {
				return;
			}
		}

		// Get optional failureInfo...
		if (sequence.getComponentAt2(index).matchesTag(Asn1Tag.BIT_STRING)) {
			// Construstor will attempt to decode it...
			failureInfo = new PKIFailureInfo(sequence.getComponentAt2(index));
			index++;
		}
		if (index != sequence.getComponentCount2()) {
			throw new CodingException("Not a PKIStatusInfo"); //$NON-NLS-1$

		}
	}

	/**
	 * Returns the PKIStatus component.
	 */
	public PKIStatus getPKIStatus() {
		return status;
	}

	/**
	 * Returns the PKIFreeText component.
	 */
	public PKIFreeText getPKIFreeText() {
		return freeText;
	}

	/**
	 * Returns the PKIFailureInfo component.
	 */
	public PKIFailureInfo getPKIFailureInfo() {
		return failureInfo;
	}

	/**
	 * Return this PKIStatusInfo as DER encoded octets.
	 */
	public byte[] getEncoded() {
		// The sequence is rebuilt on every call, so later setter calls show up in the next
		// encoding.
		return (DerCodec.encodeToBytes(buildSequence()));
	}

	/**
	 * Returns a raw sequence with the components in the right order.
	 */
	protected SequenceType buildSequence() {
		SequenceType sequence = new SequenceType();

		// status must be set before encoding. The protected constructor and a failed decode leave
		// it null, and this call then throws NullPointerException. The optional fields are added
		// only when non-null, in the order of the definition.
		sequence.addComponent2(status.toAsn1Object());
		if (freeText != null) {
			sequence.addComponent2(freeText.toAsn1Object());
		}
		if (failureInfo != null) {
			sequence.addComponent2(failureInfo.toAsn1Object());
		}
		return (sequence);
	}

	/**
	 * Decode the PKIStatusInfo from the Asn1Type.
	 *
	 * @param source An Asn1Type.
	 * @exception CodingException Asn.1 error while decoding.
	 */
	public void decode(Asn1Type source) throws CodingException {

		try {
			// Clearing first stops an optional field from a previous decode from surviving when
			// the new source omits it.
			reset();
			decodeFields(source);
		} catch (CodingException ce) {
			reset();
			throw ce;
		}
	}

	/**
	 * Return a string representation.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("\nPKIStatusInfo\n"); //$NON-NLS-1$
		// Needs a non-null status, as buildSequence does.
		sb.append("PKIStatus: " + status.toString() + "\n");

		if (freeText instanceof PKIFreeText) {
			sb.append("PKIFreeText: " + freeText.toString() + "\n");
		}
		if (failureInfo instanceof PKIFailureInfo) {
			sb.append("PKIFailureInfo: " + failureInfo.toString() + "\n");
		}

		sb.append("ASN.1: \n"); //$NON-NLS-1$
		// If building the dump fails, the text ends after "ASN.1:" and the exception shows up only
		// in the debug log.
		try {
			sb.append((new Asn1Message(buildSequence())).toString());
		} catch (CodingException ce) {
			if (log.isDebugEnabled()) {
				log.debug(ce.toString(), ce);
			}
		}

		return (sb.toString());
	}
}
