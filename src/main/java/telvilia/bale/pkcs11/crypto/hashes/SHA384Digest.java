/*
 * Binds the PKCS#11 SHA384 mechanism to a 48-byte result; Pkcs11Digest does all the hashing.
 */
package telvilia.bale.pkcs11.crypto.hashes;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class SHA384Digest extends Pkcs11Digest {

	protected static final String algorithmName = "SHA-384";
	protected static final int hashLength = 48;
	
	
	public SHA384Digest() {
		super(algorithmName, hashLength, Mechanism.SHA384);
	}

}
