/*
 * Identifies a certificate by key identifier bytes, compared with the certificate's
 * SubjectKeyIdentifier extension. The bytes come from the caller, from a certificate's extension,
 * or from a decoded OCTET STRING. They are encoded back as a plain OCTET STRING, which
 * SignerIdentifier then tags. extractKeyIdentifier is shared by construction and matching.
 */
package telvilia.tsa.asn.cms;

import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.x509.X509Certificate2;
import telvilia.tsa.asn.x509.X509Exception;
import telvilia.tsa.util.UTIL;

public class SubjectKeyIdentifier implements CertificateSelector {
 
	/**
	 * Null after the no-argument constructor until decode runs; matches then returns false.
	 */
	private byte[] keyIdentifier;
	
	public SubjectKeyIdentifier() {
		super();
	}
	
	public SubjectKeyIdentifier(byte[] keyID) {
		this();
		keyIdentifier = keyID;
	} 
	
	/**
	 * Throws X509Exception if the certificate has no SubjectKeyIdentifier extension.
	 */
	public SubjectKeyIdentifier(X509Certificate2 certificate) throws X509Exception {
		this();
		loadSkiExtension(certificate);
	}

	public SubjectKeyIdentifier(Asn1Type obj) throws CodingException {
		this();
		decode(obj);
	}
	
	private void loadSkiExtension(X509Certificate2 cert) throws IllegalArgumentException, X509Exception {
		keyIdentifier = extractKeyIdentifier(cert);
	}

	/**
	 * A certificate without the extension yields false instead of an exception, and so does a null
	 * identifier on either side.
	 */
	public boolean matches(X509Certificate2 cert) {
    try {
      byte[] keyIdentFromCert = extractKeyIdentifier(cert);
      if (keyIdentifier == null || keyIdentFromCert == null) {
        return false;
      }
      return UTIL.EqualsBlock(keyIdentifier,keyIdentFromCert);
    } catch(X509Exception e) {
      return false;
    }
	}
	
	/**
	 * Hashes the identifier bytes, the same data that equals compares.
	 */
	public int hashCode() {
		return UTIL.CalculateHashCode(keyIdentifier);
	}
	
	private byte[] extractKeyIdentifier(X509Certificate2 cert)
	throws X509Exception {
		// Fully qualified because the extension class shares this class's simple name.
		telvilia.tsa.asn.x509.ext.SubjectKeyIdentifier skiExt =
			(telvilia.tsa.asn.x509.ext.SubjectKeyIdentifier) cert.getExtension(
  telvilia.tsa.asn.x509.ext.SubjectKeyIdentifier.SUBJECT_KEY_IDENTIFIER_OID);
		if (skiExt == null) {
			throw new X509Exception(
				"No SubjectKeyIdentifier extension included in given certificate");
		}
		return skiExt.getKeyIdentifier();
	}

	public byte[] getKeyIdentifier() {
		return keyIdentifier;
	}
	
	public String getTypeName() {
		return "SubjectKeyIdentifier";
	}

	public int getType() {
		return SUBJECT_KEY_IDENTIFIER;
	}

	/**
	 * Accepts either this class or the certificate extension class and compares the key bytes: two
	 * null identifiers are equal, while one null and one set are not.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		byte[] id = null;
		if (obj instanceof SubjectKeyIdentifier) {
			id = ((SubjectKeyIdentifier) obj).getKeyIdentifier(); 
		} else if (obj instanceof telvilia.tsa.asn.x509.ext.SubjectKeyIdentifier) {
			id = ((telvilia.tsa.asn.x509.ext.SubjectKeyIdentifier) obj).getKeyIdentifier();
		} else {
			return false;
		}
		if (keyIdentifier != null && id != null) {
			return UTIL.EqualsBlock(keyIdentifier,id);
		}
		return (keyIdentifier == null && id == null);
	}

	/**
	 * The value is cast to byte[] unchecked, so a value that is not a byte array throws
	 * ClassCastException.
	 */
	public void decode(Asn1Type obj) throws CodingException {
		keyIdentifier = (byte[]) obj.getValue();
	}

	public Asn1Type toAsn1Object() {
		Asn1Type oct = null;
		try {
			oct = Asn1Tag.create(Asn1Tag.OCTET_STRING, keyIdentifier);
		} catch(InstantiationException ie) {}
		return oct;
		
	}
	
	public String toString() {
		return UTIL.ToString(keyIdentifier);
	}
}
