/*
 * Binds the PKCS#11 SHA256 mechanism to a 32-byte result; Pkcs11Digest does all the hashing.
 */
package telvilia.bale.pkcs11.crypto.hashes;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class SHA256Digest extends Pkcs11Digest{
	
	protected static final String algorithmName = "SHA-256";
	protected static final int hashLength = 32;
	
	
	public SHA256Digest() {
		super(algorithmName, hashLength, Mechanism.SHA256);
	}
	
}
