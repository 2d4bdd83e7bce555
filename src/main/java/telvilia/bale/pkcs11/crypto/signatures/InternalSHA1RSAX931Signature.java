/*
 * Binds the name SHA1withRSAX931 to Mechanism.SHA1_RSA_X9_31; no trailer is appended here, unlike
 * the external X9.31 class.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class InternalSHA1RSAX931Signature extends Pkcs11Signature
{
	protected static String algorithmName = "SHA1withRSAX931";
	
	protected String getAlgorithmName()
	{
		return algorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		return Mechanism.SHA1_RSA_X9_31;
	}
}
