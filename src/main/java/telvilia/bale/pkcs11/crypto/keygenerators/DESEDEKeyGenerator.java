package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant DESEDE keys.
 */
public class DESEDEKeyGenerator extends Pkcs11KeyGenerator
{
	/**
	 * DESede keys come from the DES3 key generation mechanism.
	 */
	protected Mechanism getMechanism() { return Mechanism.DES3_KEY_GEN; }
}
