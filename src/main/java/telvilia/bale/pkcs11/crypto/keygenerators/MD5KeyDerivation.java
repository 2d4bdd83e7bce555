package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant MD5 derived keys.
 */
public class MD5KeyDerivation extends Pkcs11KeyDerivation
{
	/**
	 * Selects the PKCS#11 MD5 key derivation mechanism for the shared derivation logic.
	 */
	protected Mechanism getMechanism() { return Mechanism.MD5_KEY_DERIVATION; }

}
