package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant RC5 keys.
 */
public class RC5KeyGenerator extends Pkcs11KeyGenerator
{
	protected Mechanism getMechanism() { return Mechanism.RC5_KEY_GEN; }
}
