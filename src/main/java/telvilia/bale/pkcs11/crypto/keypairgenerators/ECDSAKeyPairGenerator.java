/*
 * Generates ECDSA key pairs on a PKCS#11 token by supplying only the mechanism to
 * Pkcs11KeyPairGenerator. Because checkParams is not overridden, any non-null algorithm parameter
 * spec is refused at initialize. Both templates come straight from the caller's
 * Pkcs11KeyPairGenerationSpec, so all key attributes must be set there.
 */
package telvilia.bale.pkcs11.crypto.keypairgenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class ECDSAKeyPairGenerator extends Pkcs11KeyPairGenerator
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
	public ECDSAKeyPairGenerator()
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
		return Mechanism.ECDSA_KEY_PAIR_GEN;
	}
}
