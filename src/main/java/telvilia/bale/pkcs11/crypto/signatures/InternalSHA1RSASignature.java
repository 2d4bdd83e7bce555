/*
 * Binds the name SHA1withRSA to Mechanism.SHA1_RSA_PKCS on the Pkcs11Signature base; no digest
 * name or encoding is supplied.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class InternalSHA1RSASignature extends Pkcs11Signature
{
	protected static String algorithmName = "SHA1withRSA";
	
	protected String getAlgorithmName()
	{
		return algorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		return Mechanism.SHA1_RSA_PKCS;
	}
}
