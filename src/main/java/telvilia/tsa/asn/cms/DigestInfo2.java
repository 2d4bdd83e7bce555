/*
 * Represents a DigestInfo: a SEQUENCE of an AlgorithmIdentifier and an OCTET STRING digest.
 * Instances come from the values themselves, from DER bytes, or from a decoded ASN.1 object.
 * decode reads components 0 and 1, toAsn1Object writes them back in that order, and getEncoded
 * turns that into DER bytes.
 */
package telvilia.tsa.asn.cms;

import telvilia.tsa.asn.Asn1OctetString;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.common.AlgorithmIdentifier;
import telvilia.tsa.util.UTIL;

public class DigestInfo2 implements Asn1Convertible {

	private AlgorithmIdentifier digestAlgorithm;
	private byte[] digestValue;
  
	public DigestInfo2(byte[] encoded) throws CodingException {
		decode(DerCodec.decodeBytes(encoded));
	}
	
	public DigestInfo2(AlgorithmIdentifier digestAlgId, byte[] digest) {
		this.digestAlgorithm = digestAlgId;
		this.digestValue = digest;
	}
	
	public DigestInfo2(Asn1Type obj) throws CodingException {
		decode(obj);
	}
	
	public byte[] getEncoded() {
		return DerCodec.encodeToBytes(toAsn1Object());
	}
	
	public Asn1Type toAsn1Object() {
		SequenceType seq =  new SequenceType();
		seq.addComponent2(digestAlgorithm.toAsn1Object());
		seq.addComponent2(new Asn1OctetString(digestValue));
		return seq;
	}
	
	public AlgorithmIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}
	
	public byte[] getDigestValue() {
		return digestValue;
	}

	

	/**
	 * Any failure, such as a missing component or a value that is not a byte array, is rethrown as
	 * CodingException with the original's toString text.
	 */
	public void decode(Asn1Type obj) throws CodingException  {
		try {
			digestAlgorithm = new AlgorithmIdentifier(obj.getComponentAt2(0));
			digestValue = (byte[])(obj.getComponentAt2(1).getValue());
		} catch(Exception e) {
			throw new CodingException(e.toString());
		}
	}
  
	public String toString() {
		return describe(false);
	}

	/**
	 * Throws NullPointerException when digestValue is null.
	 */
	public String describe(boolean verbose) {
		StringBuffer sb = new StringBuffer();
		sb.append("Digest algorithm: ");
		sb.append(this.digestAlgorithm).append("\n");
		sb.append("digest value: ");
		sb.append(this.digestValue.length);
		sb.append(" bytes [");
		sb.append(UTIL.ToString(this.digestValue,0,5)+"...]\n");
		return sb.toString();
	}
	
}
