/*
 * Binds the PKCS#11 MD2 mechanism to a 16-byte result; Pkcs11Digest does all the hashing.
 */
package telvilia.bale.pkcs11.crypto.hashes;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class MD2Digest extends Pkcs11Digest {

	protected static final String algorithmName = "MD2";
    protected static final int hashLength = 16;
	
	public MD2Digest() {
		super(algorithmName, hashLength, Mechanism.MD2);
	}
}
