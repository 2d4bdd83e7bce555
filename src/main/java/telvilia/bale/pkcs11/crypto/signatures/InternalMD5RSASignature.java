/*
 * Binds the name MD5withRSA to Mechanism.MD5_RSA_PKCS on the Pkcs11Signature base; no digest name
 * or encoding is supplied.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class InternalMD5RSASignature extends Pkcs11Signature
{
	protected static String algorithmName = "MD5withRSA";
	
	protected String getAlgorithmName()
	{
		return algorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		return Mechanism.MD5_RSA_PKCS;
	}
}
