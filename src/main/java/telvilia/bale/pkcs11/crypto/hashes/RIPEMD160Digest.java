/*
 * Binds the PKCS#11 RIPEMD160 mechanism to a 20-byte result; Pkcs11Digest does all the hashing.
 */
package telvilia.bale.pkcs11.crypto.hashes;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class RIPEMD160Digest extends Pkcs11Digest {

	protected static final String algorithmName = "RipeMd160";
    protected static final int hashLength = 20;
	
	public RIPEMD160Digest() {
		super(algorithmName, hashLength, Mechanism.RIPEMD160);
	}
}
