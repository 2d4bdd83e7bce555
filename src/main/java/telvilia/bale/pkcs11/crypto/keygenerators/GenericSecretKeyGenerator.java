package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant GenericSecret keys.
 */
public class GenericSecretKeyGenerator extends Pkcs11KeyGenerator
{
	/**
	 * Selects the PKCS#11 generic secret key generation mechanism for the shared generator.
	 */
	protected Mechanism getMechanism() { return Mechanism.GENERIC_SECRET_KEY_GEN; }
}
