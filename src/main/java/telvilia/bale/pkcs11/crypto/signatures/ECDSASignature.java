/*
 * Signs and verifies with the raw ECDSA mechanism, converting raw r and s to a DER SEQUENCE and
 * back; verification passes qSize 0, so both values take the byte length of the longer one.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import java.security.SignatureException;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * ECDSA digital signature.
 */

public class ECDSASignature extends Pkcs11BufferedSignature
	{
	protected static String rawAlgorithm = "RawECDSA";

	protected String getAlgorithmName()
		{
		return rawAlgorithm;
		}

	protected Mechanism getMechanism()
		{
		return Mechanism.ECDSA;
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
