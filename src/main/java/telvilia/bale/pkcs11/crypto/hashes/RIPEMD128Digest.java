/*
 * Binds the PKCS#11 RIPEMD128 mechanism to a 16-byte result; Pkcs11Digest does all the hashing.
 */
package telvilia.bale.pkcs11.crypto.hashes;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class RIPEMD128Digest extends Pkcs11Digest{

	protected static final String algorithmName = "RipeMd128";
    protected static final int hashLength = 16;
	
	public RIPEMD128Digest() {
		super(algorithmName, hashLength, Mechanism.RIPEMD128);
	}
}
