/*
 * Binds ECDSA to the combined ECDSA_SHA1 mechanism. sign passes the base result through
 * DSAUtil.RStoASN1, and verify converts the caller's bytes with DSAUtil.ASN1toRS.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import java.security.SignatureException;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class InternalSHA1ECDSASignature extends Pkcs11Signature
{
	protected static String algorithmName = "ECDSA";
	
	protected String getAlgorithmName()
	{
		return algorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		return Mechanism.ECDSA_SHA1;
	}
	
	@Override
	protected byte[] sign() throws SignatureException
	{
		return DSAUtil.RStoASN1(super.sign());
	}
	
	@Override
	protected boolean verify(byte[] signature) throws SignatureException
	{
		// This passes 0 as the second argument, unlike the SHA-1 DSA class, which passes 20.
		return super.verify(DSAUtil.ASN1toRS(signature, 0));
	}
}
