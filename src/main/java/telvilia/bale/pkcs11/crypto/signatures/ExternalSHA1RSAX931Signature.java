/*
 * Supplies its ExternalDigestSignature base with SHA-1 RSA X9.31 signing over the raw RSA_X9_31
 * mechanism. encodeDigest appends two fixed trailer bytes to the digest.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;

public class ExternalSHA1RSAX931Signature extends ExternalDigestSignature
{
	protected static String digestName = "SHA";
	protected static String algorithmName = "SHA1withRSAX931";
	
	protected String getAlgorithmName()
	{
		return algorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		return Mechanism.RSA_X9_31;
	}
	
	protected String getDigestName()
	{
		return digestName;
	}


	@Override
	protected byte[] encodeDigest(byte[] digest)
			throws Pkcs11ProviderException
	{
		// The digest bytes keep their positions and the trailer follows them: a 20-byte digest
		// gives a 22-byte result with indexes 20 and 21 set.
		byte[] result = new byte[digest.length + 2];
		System.arraycopy(digest, 0, result, 0, digest.length);
		result[result.length - 2] = 0x33;
		result[result.length - 1] = (byte) 0xCC;
		
		return result;
	}
}
