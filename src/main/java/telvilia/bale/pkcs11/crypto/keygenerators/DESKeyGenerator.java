package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant DES keys.
 */
public class DESKeyGenerator extends Pkcs11KeyGenerator
{
	/**
	 * Selects the PKCS#11 DES key generation mechanism for the shared generator.
	 */
	protected Mechanism getMechanism() { return Mechanism.DES_KEY_GEN; }
}
