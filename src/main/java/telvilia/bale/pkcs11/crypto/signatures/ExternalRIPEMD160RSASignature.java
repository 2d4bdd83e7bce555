/*
 * RSA PKCS signature over a digest from the delegate engine requested as ripemd160DigestName;
 * encodeDigest wraps that digest in a DER DigestInfo carrying ripemd160Oid, and the token then
 * signs or verifies the encoded bytes with the RSA_PKCS mechanism.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;

/**
 * RIPEMD-160 with RSA digital signature
 */

public class ExternalRIPEMD160RSASignature extends ExternalDigestSignature
	{

	protected static String ripemd160DigestName = "RipeMd160",
		ripemd160Oid = "1.3.36.3.2.1",
		ripemd160SignatureName = "RIPEMD160withRSA";
		
	protected String getAlgorithmName()
		{
		return ripemd160SignatureName;
		}

	protected Mechanism getMechanism()
		{
		return Mechanism.RSA_PKCS;
		}

	protected String getDigestName()
		{
		return ripemd160DigestName;
		}

	protected byte[] encodeDigest(byte[] digest) throws Pkcs11ProviderException
		{
		return buildDigestInfo(ripemd160Oid,digest);
		}

	}
