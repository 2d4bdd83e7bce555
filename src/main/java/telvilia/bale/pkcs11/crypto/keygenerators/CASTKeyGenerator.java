package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant CAST keys.
 */
public class CASTKeyGenerator extends Pkcs11KeyGenerator
{
	/**
	 * Selects the PKCS#11 CAST key generation mechanism for the shared generator.
	 */
	protected Mechanism getMechanism() { return Mechanism.CAST_KEY_GEN; }
}
