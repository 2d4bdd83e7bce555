package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant CAST3 keys.
 */
public class CAST3KeyGenerator extends Pkcs11KeyGenerator
{
	/**
	 * Selects the PKCS#11 CAST3 key generation mechanism for the shared generator.
	 */
	protected Mechanism getMechanism() { return Mechanism.CAST3_KEY_GEN; }
}
