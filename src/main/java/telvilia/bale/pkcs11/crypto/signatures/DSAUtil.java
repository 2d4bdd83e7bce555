package telvilia.bale.pkcs11.crypto.signatures;

import java.math.BigInteger;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;

/**
 * Helper functions to convert between Pkcs11 (raw) and generic Java (ASN.1) DSA signatures.
 * The raw form is r and s, each of the same length, one after the other; the ASN.1 form is
 * SEQUENCE { INTEGER r, INTEGER s }.
 *
 */
public abstract class DSAUtil {
	
	/** qSize is the length of r and s in bytes; 0 takes the length of the longer of the two. */
	public static byte[] ASN1toRS(byte[] signature, int qSize) throws SignatureException {
		BigInteger r, s;
		try {
			ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(signature);
			r = DERInteger.getInstance(seq.getObjectAt(0)).getPositiveValue();
			s = DERInteger.getInstance(seq.getObjectAt(1)).getPositiveValue();
		} catch (Exception e) {
			throw new SignatureException("Invalid ASN.1 signature: " + e);
		}
		int n = qSize > 0 ? qSize : (Math.max(r.bitLength(), s.bitLength()) + 7) / 8;
		byte[] rs = new byte[2 * n];
		copyUnsigned(r, rs, 0, n);
		copyUnsigned(s, rs, n, n);
		return rs;
	}
	
	public static byte[] RStoASN1(byte[] signature) throws SignatureException {
		if (signature == null || signature.length == 0 || signature.length % 2 != 0) {
			throw new SignatureException("Invalid raw signature");
		}
		int n = signature.length / 2;
		byte[] r = new byte[n];
		byte[] s = new byte[n];
		System.arraycopy(signature, 0, r, 0, n);
		System.arraycopy(signature, n, s, 0, n);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(new BigInteger(1, r)));
		v.add(new DERInteger(new BigInteger(1, s)));
		try {
			return new DERSequence(v).getEncoded();
		} catch (java.io.IOException e) {
			throw new SignatureException(e.toString());
		}
	}

	private static void copyUnsigned(BigInteger value, byte[] to, int offset, int length) throws SignatureException {
		byte[] b = value.toByteArray();
		int start = (b.length > length && b[0] == 0) ? 1 : 0;
		int len = b.length - start;
		if (len > length) {
			throw new SignatureException("Signature value too long");
		}
		System.arraycopy(b, start, to, offset + length - len, len);
	}

}
