package telvilia.bale.pkcs11.crypto.signatures;

import java.security.SignatureException;

/**
 * Helper functions to convert between Pkcs11 (raw) and generic Java (ASN.1) DSA signatures.
 * The conversions are not supported and always throw a SignatureException.
 *
 */
public abstract class DSAUtil {
	
	public static byte[] ASN1toRS(byte[] signature, int qSize) throws SignatureException {
		throw new SignatureException("Not supported method: ASN1toRS");
	}
	
	public static byte[] RStoASN1(byte[] signature) throws SignatureException {
		throw new SignatureException("Not supported method: RStoASN1");
	}

}
