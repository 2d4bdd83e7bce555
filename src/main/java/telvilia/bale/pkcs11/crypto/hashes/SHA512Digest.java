/*
 * Binds the PKCS#11 SHA512 mechanism to a 64-byte result; Pkcs11Digest does all the hashing.
 */
package telvilia.bale.pkcs11.crypto.hashes;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class SHA512Digest  extends Pkcs11Digest {
	
	protected static final String algorithmName = "SHA-512";
	protected static final int hashLength = 64;
	
	public SHA512Digest() {
		super(algorithmName, hashLength, Mechanism.SHA512);
	}

}
