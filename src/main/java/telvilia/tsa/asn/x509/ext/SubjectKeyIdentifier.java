/*
 * Holds the byte string that identifies a subject's key. The bytes come from a caller, from init,
 * or from hashing a public key; toAsn1Object wraps them in an OCTET STRING and toString renders
 * them through the shared utility.
 */
package telvilia.tsa.asn.x509.ext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.BitString2;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.util.UTIL;

public class SubjectKeyIdentifier extends V3Extension {

	public static final Asn1ObjectIdentifier SUBJECT_KEY_IDENTIFIER_OID = new Asn1ObjectIdentifier("2.5.29.14", "SubjectKeyIdentifier");
	private byte[] keyIdentifier;
	
	public SubjectKeyIdentifier() {}
	
	public SubjectKeyIdentifier(byte[] kid) {
		keyIdentifier = kid;
	}
	
	public SubjectKeyIdentifier(PublicKey publicKey) throws NoSuchAlgorithmException, CodingException {
		byte[] pubKey = null;
		try {
			// Decodes the key's encoded form as a sequence and takes the bit string at index 1,
			// the raw key bits without the algorithm identifier; any failure here, including a
			// wrong cast, becomes a CodingException.
			pubKey = (byte[]) ((BitString2) DerCodec.decodeBytes(publicKey.getEncoded()).getComponentAt2(1)).getValue();
		} catch (Exception e) {
			throw new CodingException(e.getMessage());
		}
		// SHA names SHA-1 in the standard providers, so the identifier comes out as 20 bytes.
		MessageDigest md = MessageDigest.getInstance("SHA");
		md.update(pubKey);
		keyIdentifier = md.digest();
	}

	public void init(Asn1Type aValue) {
		keyIdentifier = (byte[]) aValue.getValue();
	}
	
	public void setKeyIdentifier(byte[] kid) {
		keyIdentifier = kid;
	}
	
	public byte[] getKeyIdentifier() {
		return keyIdentifier;
	}
	
	public int hashCode() {
		return SUBJECT_KEY_IDENTIFIER_OID.hashCode();
	}
	
	public Asn1ObjectIdentifier getOID() {
		return SUBJECT_KEY_IDENTIFIER_OID;
	}
	
	public Asn1Type toAsn1Object() {
		Asn1Type aValue = null;
		try {
			// If the encoder throws InstantiationException the exception is dropped and the method
			// returns null.
			aValue = Asn1Tag.encodeTagged(Asn1Tag.OCTET_STRING, keyIdentifier);
		} catch (InstantiationException ie) {}
		return aValue;
	}
	
	public String toString() {
		return UTIL.ToString(keyIdentifier);
	}
	
    private SubjectKeyIdentifier(RuntimePermission ignore) {}

    // Returns the fully qualified name of this class.
    private static String reflectClassName(String permissionName) {
        return new SubjectKeyIdentifier(new RuntimePermission(permissionName)).getClass().getName();
    }

    public static String ToString() {
        return reflectClassName("-");
    }
}
