/*
 * Binds the FASTHASH mechanism, named "FastHash", to a 40-byte result; Pkcs11Digest does all the
 * hashing.
 */
package telvilia.bale.pkcs11.crypto.hashes;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class FASTDigest extends Pkcs11Digest{
	protected static final String algorithmName = "FastHash";
    protected static final int hashLength = 40;
	
	public FASTDigest() {
		super(algorithmName, hashLength, Mechanism.FASTHASH);
	}
}
