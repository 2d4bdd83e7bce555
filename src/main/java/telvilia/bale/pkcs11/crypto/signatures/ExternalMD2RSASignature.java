/*
 * RSA PKCS signature over an MD2 digest computed by the software delegate engine named by
 * md2DigestName; encodeDigest wraps the digest in a DER DigestInfo whose algorithm identifier is
 * md2Oid before the token signs or verifies it.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;

/**
 * MD2 with RSA digital signature
 */

public class ExternalMD2RSASignature extends ExternalDigestSignature
	{

	protected static String md2DigestName = "MD2",
		md2Oid = "1.2.840.113549.2.2",
		md2SignatureName = "MD2withRSA";
		
	protected String getAlgorithmName()
		{
		return md2SignatureName;
		}

	protected Mechanism getMechanism()
		{
		return Mechanism.RSA_PKCS;
		}

	protected String getDigestName()
		{
		return md2DigestName;
		}

	protected byte[] encodeDigest(byte[] digest) throws Pkcs11ProviderException
		{
		return buildDigestInfo(md2Oid,digest);
		}

	}
