package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant IDEA keys.
 */
public class IDEAKeyGenerator extends Pkcs11KeyGenerator
{
	/**
	 * Selects the PKCS#11 IDEA key generation mechanism for the shared generator.
	 */
	protected Mechanism getMechanism() { return Mechanism.IDEA_KEY_GEN; }
}
