/*
 * Supplies its ExternalDigestSignature base with SHA-512 ECDSA over the raw ECDSA mechanism. sign
 * passes the base result through DSAUtil.RStoASN1, and verify converts the caller's bytes with
 * DSAUtil.ASN1toRS before the base class checks them.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import java.security.SignatureException;

import telvilia.bale.pkcs11.bridge.Mechanism;

public class ExternalSHA512ECDSASignature extends ExternalDigestSignature
{
	protected static String digestName = "SHA512";
	protected static String algorithmName = "ECDSA";
	
	protected String getAlgorithmName()
	{
		return algorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		return Mechanism.ECDSA;
	}
	
	protected String getDigestName()
	{
		return digestName;
	}

	@Override
	protected byte[] sign() throws SignatureException
	{
		return DSAUtil.RStoASN1(super.sign());
	}
	
	@Override
	protected boolean verify(byte[] signature) throws SignatureException
	{
		return super.verify(DSAUtil.ASN1toRS(signature, 0));
	}
}
