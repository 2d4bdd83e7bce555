package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant AES keys.
 */
public class AESKeyGenerator extends Pkcs11KeyGenerator
{
	/**
	 * Selects the PKCS#11 AES key generation mechanism for the shared generator.
	 */
	protected Mechanism getMechanism() { return Mechanism.AES_KEY_GEN; }
}
