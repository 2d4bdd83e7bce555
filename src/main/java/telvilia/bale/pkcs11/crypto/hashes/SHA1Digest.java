/*
 * Binds the PKCS#11 SHA_1 mechanism to a 20-byte "SHA-1" result; Pkcs11Digest does all the
 * hashing.
 */
package telvilia.bale.pkcs11.crypto.hashes;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class SHA1Digest extends Pkcs11Digest{
	
	protected static final String algorithmName = "SHA-1";
	protected static final int hashLength = 20;
	
	public SHA1Digest() {
		super(algorithmName, hashLength, Mechanism.SHA_1);
	}
	
}
