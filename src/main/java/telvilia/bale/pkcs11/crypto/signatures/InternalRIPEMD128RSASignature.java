/*
 * Binds the name RIPEMD128withRSA to Mechanism.RIPEMD128_RSA_PKCS on the Pkcs11Signature base, and
 * supplies no separate digest name or encoding.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class InternalRIPEMD128RSASignature extends Pkcs11Signature
{
	protected static String algorithmName = "RIPEMD128withRSA";
	
	protected String getAlgorithmName()
	{
		return algorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		return Mechanism.RIPEMD128_RSA_PKCS;
	}
}
