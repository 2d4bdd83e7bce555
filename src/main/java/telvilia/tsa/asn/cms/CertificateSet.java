/*
 * Holds the certificates of a CMS CertificateSet in insertion order in one vector, and accepts
 * only X.509 and attribute certificates. Certificates enter through the add and set methods or by
 * parsing an encoded SET. In that SET, untagged elements become X.509 certificates and implicit
 * tag [1] marks attribute certificates. toAsn1Object2 and writeTo encode them back with the same
 * tagging. The getters filter the shared vector by type and return null rather than an empty array
 * when nothing qualifies, and getMatchingCertificate lets a CertificateSelector pick a
 * certificate.
 */
package telvilia.tsa.asn.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

import telvilia.tsa.asn.Asn1InputStream;
import telvilia.tsa.asn.Asn1Set;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.asn.x509.X509Certificate2;
import telvilia.tsa.asn.x509.attr.AttributeCertificate;

public class CertificateSet {

	/**
	 * Elements are only X509Certificate2 or AttributeCertificate; the casts in
	 * getMatchingCertificate and toAsn1Object2 rely on this.
	 */
	private Vector certificates = new Vector();

	public CertificateSet() {
		super();
	}

	/**
	 * Parses at once, so malformed input throws from the constructor.
	 */
	public CertificateSet(InputStream is) throws IOException, CMSParsingException {
		this();
		readCertificates(is);
	}

	public void addCertificates(Certificate[] certificates) {
		for (int i = 0; i < certificates.length; i++) {
			addCertificate(certificates[i]);
		}
	}

	/**
	 * Any other Certificate subclass is rejected with IllegalArgumentException before it can reach
	 * the vector.
	 */
	public void addCertificate(Certificate cert) {
		if (!(cert instanceof X509Certificate2) &&
				!(cert instanceof AttributeCertificate)) {
			throw new IllegalArgumentException("Must be instance of " +
				"telvilia.tsa.asn.x509.X509Certificate or " +
				"telvilia.tsa.asn.x509.attr.AttributeCertificate");
		}
		certificates.addElement(cert);
	}

	/**
	 * Clears first, then adds one by one: if an element is rejected partway, the old contents are
	 * gone and the set keeps only the elements before it.
	 */
	public void setCertificates(Certificate[] value) {
		this.certificates.removeAllElements();
		addCertificates(value);
  }

	public void clearCertificates() {
		certificates.removeAllElements();
	}

	public boolean isEmpty() {
		return certificates.isEmpty();
	}

	public X509Certificate2[] getX509Certificates() {
		Vector x509Certs = new Vector();
		Enumeration e = certificates.elements();

		while (e.hasMoreElements()) {
			Object obj = e.nextElement();
			if (obj instanceof X509Certificate2) {
				x509Certs.addElement(obj);
			}
		}
		// With no X.509 certificates this returns null, not a zero-length array, so callers must
		// check.
		if (x509Certs.isEmpty()) {
			return null;
		}
		X509Certificate2[] x509CertArray = new X509Certificate2[x509Certs.size()];
		x509Certs.copyInto(x509CertArray);
		return x509CertArray;
	}

	/**
	 * Returns the first match in insertion order, or null. Entries are picked by getType() equal
	 * to "X.509" ignoring case, then cast to X509Certificate2 for the selector.
	 */
	public X509Certificate2 getMatchingCertificate(CertificateSelector ski) {
		Enumeration en = certificates.elements();
		while (en.hasMoreElements()) {
			Certificate cert = (Certificate) en.nextElement();
			if (cert.getType().equalsIgnoreCase("X.509")) {
				if (ski.matches((X509Certificate2) cert)) {
					return (X509Certificate2) cert;
				}
			}
		}
		return null;
	}

	public Certificate[] getCertificates() {
		int len = certificates.size();
		// An empty set returns null.
		if (len <= 0) {
			return null;
		}
		Certificate[] result = new Certificate[len];
		certificates.copyInto(result);
		return result;
	}

	public AttributeCertificate[] getAttributeCertificates() {
		Vector attrCerts = new Vector();
		Enumeration e = certificates.elements();

		while (e.hasMoreElements()) {
			Object obj = e.nextElement();
			if (obj instanceof AttributeCertificate) {
				attrCerts.addElement(obj);
			}
		}
		if (attrCerts.isEmpty()) {
			return null;
		}
		AttributeCertificate[] a = new AttributeCertificate[attrCerts.size()];
		attrCerts.copyInto(a);
		return a;
	}

	/**
	 * Accepts a plain stream or an Asn1InputStream, steps into the content of the enclosing SET,
	 * and reads elements until nextTag reports -1, the end of that content. An implicitly tagged
	 * element is read by its tag number: [0] is refused, [1] becomes an AttributeCertificate, and
	 * any other number throws. An untagged element is parsed as an X.509 certificate. Elements
	 * already added stay in the set if a later one fails.
	 */
	public void readCertificates(InputStream is) throws CMSParsingException, IOException {
		if (!(is instanceof Asn1InputStream)) {
			is = new Asn1InputStream(is);
		}
		is = ((Asn1InputStream) is).getContentStream();
		Asn1InputStream ais = (Asn1InputStream) is;
		int tagNo = ais.nextTag();

		try {
			while (tagNo > -1) {
				if (ais.hasImplicitTag()) {
					tagNo = ais.readTagNumber(16);
					switch (tagNo) {
						case 0:
							throw new CMSParsingException("PKCS#6 extended certificates are obsolete and therefore not supported");
						case 1:
							certificates.addElement(new AttributeCertificate(ais));
							break;
						default:
							throw new CMSParsingException("Invalid implicit tag " + tagNo + " for CertificateChoices!");
					}
				} else {
					certificates.addElement(new X509Certificate2(ais));
				}
				tagNo = ais.nextTag();
			}
		} catch(CertificateException ce) {
			// Only the message of the CertificateException is kept.
			throw new CMSParsingException(ce.getMessage());
		}
	}

	/**
	 * Used only by toString; hasX509Certificates stops at the first hit instead of counting.
	 */
	private int countX509Certificates() {
		int n = 0;
		Enumeration en = certificates.elements();
		while (en.hasMoreElements()) {
			if (en.nextElement() instanceof X509Certificate2) {
				n++;
			}
		}
		return n;
	}

	private int countAttributeCertificates() {
		int n = 0;
		Enumeration en = certificates.elements();
		while (en.hasMoreElements()) {
			if (en.nextElement() instanceof AttributeCertificate) {
				n++;
			}
		}
		return n;
	}

	public boolean hasX509Certificates() {
		Enumeration en = certificates.elements();
		while (en.hasMoreElements()) {
			if (en.nextElement() instanceof X509Certificate2) {
				return true;
			}
		}
		return false;
	}

	public boolean hasAttributeCertificates() {
		Enumeration en = certificates.elements();
		while (en.hasMoreElements()) {
			if (en.nextElement() instanceof AttributeCertificate) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Encoding errors surface as IOException carrying the CodingException's toString text.
	 */
	public void writeTo(OutputStream os) throws IOException {
		try {
			DerCodec.encode(toAsn1Object2(), os);
		} catch(CodingException ce) {
			throw new IOException(ce.toString());
		}
	}

	/**
	 * Builds the SET element by element in insertion order. Anything whose type is not X.509 is
	 * cast to AttributeCertificate and tagged [1], which readCertificates reads back as an
	 * attribute certificate, so an encoded set parses again.
	 */
	public Asn1Type toAsn1Object2() throws CodingException {
		Asn1Set cCS = new Asn1Set();
		Enumeration en = certificates.elements();
		while (en.hasMoreElements()) {
			Certificate cert = (Certificate) en.nextElement();
			if (cert.getType().equalsIgnoreCase("X.509")) {
				cCS.addComponent2(((X509Certificate2) cert).toAsn1Object());
			} else {
				// attribute certificates are encoded with implicit tag [1]
				cCS.addComponent2(new TaggedValue(1 , ((AttributeCertificate) cert).toAsn1Object(), true ));
			}
		}
		return cCS;
	}


	/**
	 * For two X.509 certificates and one attribute certificate this gives "CertificateSet: 3, 2
	 * X.509 certificate(s) and 1 attribute certificate(s)" followed by a newline.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("CertificateSet: " + certificates.size());
		sb.append(", ");
		sb.append(countX509Certificates());
		sb.append(" X.509 certificate(s) and ");
		sb.append(countAttributeCertificates());
		sb.append(" attribute certificate(s)\n");
		return sb.toString();
	}
}
