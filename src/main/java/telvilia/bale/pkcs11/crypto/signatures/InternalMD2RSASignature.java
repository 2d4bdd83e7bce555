/*
 * Binds the name MD2withRSA to Mechanism.MD2_RSA_PKCS on the Pkcs11Signature base; no digest name
 * or digest encoding is supplied here.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class InternalMD2RSASignature extends Pkcs11Signature
{
	protected static String algorithmName = "MD2withRSA";
	
	protected String getAlgorithmName()
	{
		return algorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		return Mechanism.MD2_RSA_PKCS;
	}
}
