package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant CAST128 keys.
 */
public class CAST128KeyGenerator extends Pkcs11KeyGenerator
{
	/**
	 * Selects the PKCS#11 CAST128 key generation mechanism for the shared generator.
	 */
	protected Mechanism getMechanism() { return Mechanism.CAST128_KEY_GEN; }
}
