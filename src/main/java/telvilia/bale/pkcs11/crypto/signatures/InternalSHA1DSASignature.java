/*
 * Binds DSA to the combined DSA_SHA1 mechanism and converts signatures with DSAUtil: RStoASN1 on
 * the result of sign, and ASN1toRS on the input to verify.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import java.security.SignatureException;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class InternalSHA1DSASignature extends Pkcs11Signature
{
	protected static String algorithmName = "DSA";
	
	protected String getAlgorithmName()
	{
		return algorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		return Mechanism.DSA_SHA1;
	}
	
	@Override
	protected byte[] sign() throws SignatureException
	{
		return DSAUtil.RStoASN1(super.sign());
	}

	@Override
	protected boolean verify(byte[] signature) throws SignatureException
	{
		// This class passes 20 as the second argument, where the ECDSA classes pass 0.
		return super.verify(DSAUtil.ASN1toRS(signature, 20));
	}
}
