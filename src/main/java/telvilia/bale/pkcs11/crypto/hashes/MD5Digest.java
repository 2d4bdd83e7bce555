/*
 * Binds the PKCS#11 MD5 mechanism to a 16-byte result; Pkcs11Digest does all the hashing.
 */
package telvilia.bale.pkcs11.crypto.hashes;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class MD5Digest extends Pkcs11Digest {
	
	protected static final String algorithmName = "MD5";
    protected static final int hashLength = 16;
	
	public MD5Digest() {
		super(algorithmName, hashLength, Mechanism.MD5);
	}
}
