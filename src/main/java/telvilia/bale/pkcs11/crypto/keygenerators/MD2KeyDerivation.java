package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Provides a class for generating PKCS #11 compliant MD2 derived keys.
 */
public class MD2KeyDerivation extends Pkcs11KeyDerivation
{
	/**
	 * Selects the PKCS#11 MD2 key derivation mechanism for the shared derivation logic.
	 */
	protected Mechanism getMechanism() { return Mechanism.MD2_KEY_DERIVATION; }
}
