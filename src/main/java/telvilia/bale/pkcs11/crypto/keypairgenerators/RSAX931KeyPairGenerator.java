/*
 * Generates RSA key pairs with the PKCS#11 X9.31 key-pair mechanism and leaves everything else to
 * Pkcs11KeyPairGenerator. The inherited checkParams refuses any non-null algorithm parameter spec,
 * and both templates pass through unchanged from the caller's Pkcs11KeyPairGenerationSpec, so key
 * size and exponent must be set there.
 */
package telvilia.bale.pkcs11.crypto.keypairgenerators;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class RSAX931KeyPairGenerator extends Pkcs11KeyPairGenerator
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
	public RSAX931KeyPairGenerator()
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
		return Mechanism.RSA_X9_31_KEY_PAIR_GEN;
	}
	
}
