/*
 * Translates between ASN.1 object identifiers for digest, signature, cipher and PBE algorithms and
 * the algorithm names that Java security providers accept, in both directions. A static
 * initializer fills two shared hashtables through register, one keyed by identifier and one keyed
 * by upper-cased name. The public lookups that take an identifier, its text or an
 * AlgorithmIdentifier2 all funnel into the identifier-keyed table, and the name-based lookups end
 * in GetAlgorithmId. Any name or identifier not registered raises NoSuchAlgorithmException.
 */
package telvilia.sig.pki;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.pkcs7.PKCS7Oids;
import telvilia.sig.asn.cms.CmsOids;
import telvilia.sig.asn.pkcs12.Pkcs12Ids;
import telvilia.sig.asn.rsa.RsaSignatureIds;
import telvilia.sig.asn.x509.AlgorithmIdentifier2;

public class AlgorithmMapper {
	private static Hashtable javaNameByOid = new Hashtable();
	private static Hashtable oidByJavaName = new Hashtable();

	static {
		// Both tables are filled in this order, so when two names share one identifier the later
		// registration wins in the reverse table: TripleDES and DESede both use DES_EDE3_CBC, so
		// that identifier maps back to "DESede".
		register("SHA1", RsaSignatureIds.idSha1);
		register("MD2", RsaSignatureIds.md2);
		register("MD5", RsaSignatureIds.md5);

		register("SHA1withRSA", RsaSignatureIds.sha1WithRsaEncryption);
		register("MD2withRSA", RsaSignatureIds.md2WithRsaEncryption);
		register("MD5withRSA", RsaSignatureIds.md5WithRsaEncryption);
		register("RSA", RsaSignatureIds.rsaEncryption);

		register("TripleDES", CmsOids.DES_EDE3_CBC);
		register("DESede", CmsOids.DES_EDE3_CBC);
		register("DSA", CmsOids.DSA);
		register("DSAwithSHA1", CmsOids.DSA_WITH_SHA1);
		register("RC2", CmsOids.RC2_CBC);
		register("DES", PKCS7Oids.desCbcOid);

		register("PBEWithSHA1AndTripleDES", Pkcs12Ids.pbeWithSha1And3KeyTripleDesCbc);
		register("PBEWithSHA1And40BitRC2", Pkcs12Ids.pbeWithSha1And40BitRc2Cbc);

	}

	private static void register(String javaName, ObjectIdentifier oid) {
		javaNameByOid.put(oid, javaName);
		// Names are stored upper-cased so that GetAlgorithmId matches them case-insensitively,
		// while the identifier-to-name table keeps the original spelling.
		oidByJavaName.put(javaName.toUpperCase(), oid);
	}

	private AlgorithmMapper() {
	}


	/**
	 * Joins the two looked-up names with "with", so a digest mapping to "SHA1" and an encryption
	 * algorithm mapping to "RSA" give "SHA1withRSA".
	 */
	public static String GetJavaAlgorithm(AlgorithmIdentifier2 digestAlgorithm, AlgorithmIdentifier2 encryptionAlgorithm) throws NoSuchAlgorithmException {
		StringBuffer sb = new StringBuffer();
		sb.append(GetJavaAlgorithm(digestAlgorithm));
		sb.append("with");
		sb.append(GetJavaAlgorithm(encryptionAlgorithm));
		return sb.toString();
	}

	public static String GetJavaAlgorithm(AlgorithmIdentifier2 algorithm) throws NoSuchAlgorithmException {
		return GetJavaAlgorithm(algorithm.getAlgorithm());
	}

	public static String GetJavaAlgorithm(String oidText) throws NoSuchAlgorithmException {
		ObjectIdentifier id = new ObjectIdentifier(oidText);
		id.setValue(oidText);
		return GetJavaAlgorithm(id);
	}

	/**
	 * Prefixes the mapped digest name, so the SHA1 identifier yields "HmacSHA1".
	 */
	public static String GetJavaMacAlgorithm(String oidText) throws NoSuchAlgorithmException {
		ObjectIdentifier id = new ObjectIdentifier(oidText);
		id.setValue(oidText);
		StringBuffer sb = new StringBuffer();
		sb.append("Hmac");
		sb.append(GetJavaAlgorithm(id));
		return sb.toString();
	}

	public static String GetJavaSecretKeyFactoryAlgorithm(String oidText) throws NoSuchAlgorithmException {
		ObjectIdentifier id = new ObjectIdentifier(oidText);
		id.setValue(oidText);
		StringBuffer sb = new StringBuffer();
		// The SHA1 identifier yields "PBEWithHmacSHA1".
		sb.append("PBEWithHmac");
		sb.append(GetJavaAlgorithm(id));
		return sb.toString();
	}

	public static String GetJavaAlgorithm(ObjectIdentifier id) throws NoSuchAlgorithmException {
		String javaName = (String) javaNameByOid.get(id);
		if (javaName != null) return javaName;
		// The message holds the identifier's string form followed by its identifier text in
		// parentheses.
		throw new NoSuchAlgorithmException(new StringBuffer().append(id.toString()).append("(").append(id.getIdentifier()).append(")").toString());
	}

	public static ObjectIdentifier GetDigestAlgorithmId(String javaName) throws NoSuchAlgorithmException {
		try {
			// Takes the text before the first "with", so "MD5withRSA" looks up "MD5"; the match on
			// "with" is case-sensitive. Without "with", indexOf returns -1, substring throws, and
			// the catch turns that into NoSuchAlgorithmException.
			return GetAlgorithmId(javaName.substring(0,javaName.indexOf("with")));
		} catch (IndexOutOfBoundsException ioobe) {
			throw new NoSuchAlgorithmException(new StringBuffer().append("Can't find digest algorithm for ").append(javaName).toString());
		}
	}

	public static ObjectIdentifier GetEncryptionAlgorithmId(String javaName) throws NoSuchAlgorithmException {
		try {
			// Takes the text after the first "with", so "SHA1withRSA" looks up "RSA".
			return GetAlgorithmId(javaName.substring(javaName.indexOf("with") + "with".length()));
		} catch (IndexOutOfBoundsException ioobe) {
			throw new NoSuchAlgorithmException(new StringBuffer().append("Can't find encryption algorithm for ").append(javaName).toString());
		}
	}


	public static ObjectIdentifier GetAlgorithmId(String javaName) throws NoSuchAlgorithmException {
		ObjectIdentifier oid = (ObjectIdentifier) oidByJavaName.get(javaName.toUpperCase());
		if (oid != null) return oid;
		throw new NoSuchAlgorithmException(javaName);
	}
}
