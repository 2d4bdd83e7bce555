/*
 * Supplies its ExternalDigestSignature base with SHA-512 RSA signing over the raw RSA_PKCS
 * mechanism. encodeDigest passes each digest with digestOid to buildDigestInfo.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;

public class ExternalSHA512RSASignature extends ExternalDigestSignature
{
	protected static String digestName = "SHA-512";
	protected static String digestOid  = "2.16.840.1.101.3.4.2.3";
	protected static String algorithmName = "SHA512withRSA";
	
	protected String getAlgorithmName()
	{
		return algorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		return Mechanism.RSA_PKCS;
	}
	
	protected String getDigestName()
	{
		return digestName;
	}

	@Override
	protected byte[] encodeDigest(byte[] digest) throws Pkcs11ProviderException
	{
		// digestOid must match the digest named by getDigestName, so a change to one needs the
		// same change to the other.
		return buildDigestInfo(digestOid, digest);
	}
}
