/*
 * RSA PKCS signature over an MD5 digest computed by the software delegate engine named by
 * md5DigestName; encodeDigest wraps the digest in a DER DigestInfo whose algorithm identifier is
 * md5Oid before the token signs or verifies it.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;

/**
 * MD5 with RSA digital signature
 */

public class ExternalMD5RSASignature extends ExternalDigestSignature
	{

	protected static String md5DigestName = "MD5",
		md5Oid = "1.2.840.113549.2.5",
		md5SignatureName = "MD5withRSA";
		
	protected String getAlgorithmName()
		{
		return md5SignatureName;
		}

	protected Mechanism getMechanism()
		{
		return Mechanism.RSA_PKCS;
		}

	protected String getDigestName()
		{
		return md5DigestName;
		}

	protected byte[] encodeDigest(byte[] digest) throws Pkcs11ProviderException
		{
		return buildDigestInfo(md5Oid,digest);
		}

	}
