/*
 * ECDSA signature over a digest from the delegate engine named "SHA", passed to the token without
 * DigestInfo wrapping; raw r and s become a DER SEQUENCE, and on verify qSize 0 sizes both values
 * to the longer one.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import java.security.SignatureException;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * SHA-1 with ECDSA digital signature.
 */

public class ExternalSHA1ECDSASignature extends ExternalDigestSignature
	{

	protected static String sha1DigestName = "SHA",
		ecdsaSignatureName = "ECDSA";
		
	protected String getAlgorithmName()
		{
		return ecdsaSignatureName;
		}

	protected Mechanism getMechanism()
		{
		return Mechanism.ECDSA;
		}

	protected String getDigestName()
		{
		return sha1DigestName;
		}

	protected byte[] sign() throws SignatureException
		{
		return DSAUtil.RStoASN1(super.sign());
		}

	protected boolean verify(byte[] signature) throws SignatureException
		{
		return super.verify(DSAUtil.ASN1toRS(signature,0));
		}

	}
