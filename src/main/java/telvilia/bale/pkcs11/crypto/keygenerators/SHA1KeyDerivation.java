package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant sha1 derived keys.
 */
public class SHA1KeyDerivation extends Pkcs11KeyDerivation
{
	protected Mechanism getMechanism() { return Mechanism.SHA1_KEY_DERIVATION; }
}
