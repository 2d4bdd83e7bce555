/*
 * DSA signature over a digest from the delegate engine named "SHA", passed to the token without
 * DigestInfo wrapping; the token's raw r and s become a DER SEQUENCE, and on verify r and s are
 * each padded to 20 bytes.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import java.security.SignatureException;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * SHA-1 with DSA digital signature.
 */

public class ExternalSHA1DSASignature extends ExternalDigestSignature
	{

	protected static String sha1DigestName = "SHA",
		dsaSignatureName = "DSA";
		
	protected String getAlgorithmName()
		{
		return dsaSignatureName;
		}

	protected Mechanism getMechanism()
		{
		return Mechanism.DSA;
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
		return super.verify(DSAUtil.ASN1toRS(signature,20));
		}
	}
