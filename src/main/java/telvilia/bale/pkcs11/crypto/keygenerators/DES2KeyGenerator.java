package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant DES2 keys.
 */
public class DES2KeyGenerator extends Pkcs11KeyGenerator
{
	/**
	 * Selects the PKCS#11 DES2 key generation mechanism for the shared generator.
	 */
	protected Mechanism getMechanism() { return Mechanism.DES2_KEY_GEN; }
}
