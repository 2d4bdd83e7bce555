/*
 * Signs and verifies with the raw DSA mechanism, turning the r and s bytes produced by
 * super.sign() into a DER SEQUENCE of two INTEGERs, and turning an ASN.1 signature back into r and
 * s padded to 20 bytes each.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import java.security.SignatureException;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * DSA digital signature.
 */

public class DSASignature extends Pkcs11BufferedSignature
	{
	protected static String rawAlgorithm = "RawDSA";

	protected String getAlgorithmName()
		{
		return rawAlgorithm;
		}

	protected Mechanism getMechanism()
		{
		return Mechanism.DSA;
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
