/*
 * Binds the name SHA384withRSA to Mechanism.SHA384_RSA_PKCS on the Pkcs11Signature base; no digest
 * name or encoding is supplied.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class InternalSHA384RSASignature extends Pkcs11Signature
{
	protected static String algorithmName = "SHA384withRSA";
	
	protected String getAlgorithmName()
	{
		return algorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		return Mechanism.SHA384_RSA_PKCS;
	}
}
