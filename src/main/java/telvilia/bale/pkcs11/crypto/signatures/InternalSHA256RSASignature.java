/*
 * Binds the name SHA256withRSA to Mechanism.SHA256_RSA_PKCS on the Pkcs11Signature base; no digest
 * name or encoding is supplied.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class InternalSHA256RSASignature extends Pkcs11Signature
{
	protected static String algorithmName = "SHA256withRSA";
	
	protected String getAlgorithmName()
	{
		return algorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		return Mechanism.SHA256_RSA_PKCS;
	}
}
