package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant RC4 keys.
 */
public class RC4KeyGenerator extends Pkcs11KeyGenerator
{
	protected Mechanism getMechanism() { return Mechanism.RC4_KEY_GEN; }
}
