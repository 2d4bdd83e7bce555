/*
 * Generates RSA key pairs on a PKCS#11 token by naming the PKCS key-pair mechanism for
 * Pkcs11KeyPairGenerator. The inherited checkParams refuses any non-null algorithm parameter spec,
 * so attributes such as modulus size and public exponent can only come from the caller's
 * templates, which pass through unchanged.
 */
package telvilia.bale.pkcs11.crypto.keypairgenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class RSAKeyPairGenerator extends Pkcs11KeyPairGenerator
{
	//------------------------------------------------------------------------
	//	CLASS MEMBERS
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	//	INSTANCE MEMBERS
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	//	CONSTRUCTORS
	//------------------------------------------------------------------------
	public RSAKeyPairGenerator()
	{
		
	}

	//------------------------------------------------------------------------
	//	STATIC METHODS
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	//	INSTANCE METHODS
	//------------------------------------------------------------------------
	protected Mechanism getMechanism()
	{
		return Mechanism.RSA_PKCS_KEY_PAIR_GEN;
	}
	
}
