/*
 * Binds the name RIPEMD160withRSA to Mechanism.RIPEMD160_RSA_PKCS on the Pkcs11Signature base, and
 * supplies no separate digest name or encoding.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class InternalRIPEMD160RSASignature extends Pkcs11Signature
{
	protected static String algorithmName = "RIPEMD160withRSA";
	
	protected String getAlgorithmName()
	{
		return algorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		return Mechanism.RIPEMD160_RSA_PKCS;
	}
}
