/*
 * Computes a digest for the given algorithm, or throws NoSuchAlgorithmException.
 */
package telvilia.tsa.asn.cms;

import java.security.NoSuchAlgorithmException;

import telvilia.tsa.asn.common.AlgorithmIdentifier;

interface DigestCalculator {
	
	byte[] calculateDigest(AlgorithmIdentifier algId) throws NoSuchAlgorithmException;
}
