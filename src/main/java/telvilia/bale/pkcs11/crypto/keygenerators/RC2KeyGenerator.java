package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant RC2 keys.
 */
public class RC2KeyGenerator extends Pkcs11KeyGenerator
{
	protected Mechanism getMechanism() { return Mechanism.RC2_KEY_GEN; }
}
