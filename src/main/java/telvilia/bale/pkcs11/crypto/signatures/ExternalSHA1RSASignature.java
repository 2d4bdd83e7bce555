/*
 * Supplies its ExternalDigestSignature base with SHA-1 RSA signing over the raw RSA_PKCS
 * mechanism. encodeDigest passes each digest, together with digestOid, to buildDigestInfo.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;

public class ExternalSHA1RSASignature extends ExternalDigestSignature
{
	protected static String digestName = "SHA";
	protected static String digestOid  = "1.3.14.3.2.26";
	protected static String algorithmName = "SHA1withRSA";
	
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
		// digestOid must name the same digest as getDigestName, so changing one means changing the
		// other.
		return buildDigestInfo(digestOid, digest);
	}
}
