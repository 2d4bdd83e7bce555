/*
 * RSA PKCS signature over a digest from the delegate engine requested as ripemd128DigestName;
 * encodeDigest wraps that digest in a DER DigestInfo carrying ripemd128Oid, and the token then
 * signs or verifies the encoded bytes with the RSA_PKCS mechanism.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;

/**
 * RIPEMD-128 with RSA digital signature
 */

public class ExternalRIPEMD128RSASignature extends ExternalDigestSignature
	{

	protected static String ripemd128DigestName = "RipeMd128",
		ripemd128Oid = "1.3.36.3.2.2",
		ripemd128SignatureName = "RIPEMD128withRSA";
		
	protected String getAlgorithmName()
		{
		return ripemd128SignatureName;
		}

	protected Mechanism getMechanism()
		{
		return Mechanism.RSA_PKCS;
		}

	protected String getDigestName()
		{
		return ripemd128DigestName;
		}

	protected byte[] encodeDigest(byte[] digest) throws Pkcs11ProviderException
		{
		return buildDigestInfo(ripemd128Oid,digest);
		}

	}
