/*
 * Keeps the digest for one algorithm on behalf of a DigestProvider. The digest is either a value
 * given up front or one taken from a MessageDigest on first request. equals compares by JCE
 * algorithm name against another holder or an AlgorithmIdentifier.
 */
package telvilia.tsa.asn.cms;

import java.security.MessageDigest;

import telvilia.tsa.asn.common.AlgorithmIdentifier;
import telvilia.tsa.util.InternalErrorException;

class DigestHolder {

	byte[] digest;
	MessageDigest messageDigest;
	AlgorithmIdentifier algorithm;
	private final DigestProvider owner;
	
	DigestHolder(DigestProvider owner, AlgorithmIdentifier algId, byte[] digest) {
		this.owner = owner;
		this.algorithm = algId;
		this.digest = digest;
	}
	
	DigestHolder(DigestProvider owner, AlgorithmIdentifier algId) {
		this.owner = owner;
		this.algorithm = algId;
	}
	void setDigest(byte[] digest) {
		this.digest = digest;
	}

	/**
	 * If no value is set, messageDigest must be initialized and the owner's input must answer
	 * available(); otherwise this throws InternalErrorException. digest() resets the
	 * MessageDigest, so the result is cached and later calls return the same bytes.
	 */
	byte[] getDigest() {
		if (this.digest == null) {
			if (messageDigest == null) {
				throw new InternalErrorException("MessageDigest not initialized yet");
			}
			int signal = -1;
			try {
				signal = owner.input.available();
			} catch(Exception ioe) {
				throw new InternalErrorException("InputStream not set yet");
			}
			digest = messageDigest.digest();
		}
		return digest;
	}
	public boolean equals(Object o) {
		try {
			if (o instanceof DigestHolder) {
				return algorithm.getJCEName().equals(
					((DigestHolder)o).algorithm.getJCEName());
			} 
			if (o instanceof AlgorithmIdentifier) {
				return algorithm.getJCEName().equals(
					((AlgorithmIdentifier)o).getJCEName());
			}
		} catch(Exception e) {
			return false;
		}
		return false;
	}
}
