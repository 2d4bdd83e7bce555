/*
 * Wraps an ASN.1 X.509 certificate structure so it can be decoded, edited field by field, encoded
 * whole or as its to-be-signed part, and printed. Every accessor and setter reaches the structure
 * through getCertificate, which first fills absent algorithm parameters with an ASN.1 NULL, so
 * every read or encode sees those parameters set. The static AsnToJava and JavaToAsn convert
 * between this structure and the Java X509Certificate by passing DER bytes through the other
 * side's decoder. toString renders the main fields and tries to decode alternative names,
 * certificate type, key usage and basic constraints extensions.
 */
package telvilia.sig.pki.certificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import telvilia.sig.asn.BitString;
import telvilia.sig.asn.DecodeException;
import telvilia.sig.asn.EncodeException;
import telvilia.sig.asn.Null;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.Sequence;
import telvilia.sig.asn.x509.Certificate2;
import telvilia.sig.asn.x509.CertificateExtensionOids;
import telvilia.sig.asn.x509.Extension;
import telvilia.sig.asn.x509.Extensions;
import telvilia.sig.asn.x509.GeneralNames;
import telvilia.sig.asn.x509.SubjectPublicKeyInfo;
import telvilia.sig.asn.x509.Time;
import telvilia.sig.asn.x509.X500Name;
import telvilia.util.UTIL_;

public class WrappedCertificate {

	private Certificate2 certificate = null;

	public WrappedCertificate() {
		this(new Certificate2("x509Certificate"));
	}

	public WrappedCertificate(Certificate2 certificate) {
		this.certificate = certificate;
	}

	public WrappedCertificate(byte[] anEncodedCertificate) throws DecodeException {
		// Decodes into the fresh, empty Certificate2 that the no-argument constructor creates, so
		// a DecodeException leaves no object behind.
		this();
		this.certificate.decode(anEncodedCertificate);
	}

	public void addExtension(Extension extension) {
		// The Class object for Extension is looked up once and cached in the static extensionClass
		// field for later calls.
		getCertificate().getExtensions().addComponent(extension,
			extensionClass == null ?
			extensionClass = classForName("telvilia.sig.asn.x509.Extension") :
			extensionClass
		);
	}

	public void addSubject(String attributeName,String stringValue) {
		getCertificate().getSubject().addEntry(attributeName,stringValue);
	}

	public static X509Certificate AsnToJava(Certificate2 aCertificate) throws CertificateException,EncodeException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		byte[] tmp = aCertificate.encode();
		return (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(tmp));
	}

	public void copyIssuer(X500Name attributeName) {
		getCertificate().getIssuer().copyOf(attributeName);
	}

	public void copySignatureAlgorithm(ObjectIdentifier oid) {
		// Sets the same identifier in both algorithm identifier fields the certificate holds, so
		// they stay in agreement.
		getCertificate().getSignatureAlgorithm().getAlgorithm().copyOf(oid);
		getCertificate().getAlgorithmIdentifier().getAlgorithm().copyOf(oid);
	}

	public void copySubject(X500Name attributeName) {
		getCertificate().getSubject().copyOf(attributeName);
	}

	public void copySubjectPublicKeyInfo(SubjectPublicKeyInfo subjectPublicKeyInfo) {
		getCertificate().getSubjectPublicKeyInfo().copyOf(subjectPublicKeyInfo);
	}

	public byte[] encode() throws EncodeException {
		return getCertificate().encode();
	}

	public byte[] encodeToBeSigned() throws EncodeException {
		// Encodes only the TBS certificate, which is the byte sequence a signature is computed
		// over before setSignature stores the result.
		return getCertificate().getTbsCertificate().encode();
	}

	public Certificate2 getCertificate() {
		// Missing algorithm parameters default to an ASN.1 NULL
		if (certificate.getSignatureAlgorithm().getParameters().getActual() == null) {
			certificate.getSignatureAlgorithm().getParameters().setActual(new Null("AlgorithmIdentifierParameterNull"));
		}
		if (certificate.getAlgorithmIdentifier().getParameters().getActual() == null) {
			certificate.getAlgorithmIdentifier().getParameters().setActual(new Null("AlgorithmIdentifierParameterNull"));
		}
		return certificate;
	}

	/**
	 * Round-trips through the certificate's DER encoding, so the result is an independent
	 * structure decoded from those bytes.
	 */
	public static Certificate2 JavaToAsn(X509Certificate aCertificate) throws CertificateException,DecodeException {
		byte[] tmp = aCertificate.getEncoded();
		Certificate2 result = new Certificate2("X509Certificate");
		result.decode(tmp);
		return result;
	}

	public void setNotAfter(Date aDate) {
		setTimeValue(getCertificate().getValidity().getNotAfter(),aDate);
	}

	public void setNotBefore(Date aDate) {
		setTimeValue(getCertificate().getValidity().getNotBefore(),aDate);
	}

	public void setSerialNumber(BigInteger aBigInteger){
		getCertificate().getSerialNumber().setValue(aBigInteger);
	}

	public void setSignature(byte[] signature) {
		getCertificate().getSignature().setValue(signature);
	}

	private void setTimeValue(Time timeObject,Date aDate) {
		// The date is always written as GeneralizedTime, and that alternative is then made the
		// active choice of the Time value.
		timeObject.getGeneralizedTime().setValue(aDate);
		timeObject.setActual(timeObject.getGeneralizedTime());
	}

	public void setVersion( BigInteger version) {
		getCertificate().getVersion().setValue(version);
	}

	public String toString() {
		String result = "{telvilia.sig.pki.certificate.WrappedCertificate:"+UTIL_.CRLF;
		result += "Version:" + UTIL_.TAB + getCertificate().getVersion().getValue() + UTIL_.CRLF;
		result += "SerialNumber:" + UTIL_.TAB + getCertificate().getSerialNumber().getValue() + UTIL_.CRLF;
		result += "Subject:" + UTIL_.TAB + getCertificate().getSubject() + UTIL_.CRLF;
		result += "Issuer:" + UTIL_.TAB + getCertificate().getIssuer() + UTIL_.CRLF;
		result += "Validity:" + UTIL_.TAB;
		result += "NotBefore: " + getCertificate().getNotBefore();
		result += ", NotAfter: " + getCertificate().getNotAfter() + UTIL_.CRLF;
		result += "SubjectPublicKeyInfo:" + UTIL_.TAB + getCertificate().getSubjectPublicKeyInfo().getAlgorithm().getAsnText() + UTIL_.CRLF;
		result += UTIL_.TAB + getCertificate().getSubjectPublicKeyInfo().getSubjectPublicKey() + UTIL_.CRLF;
		result += "Algorithm:" + UTIL_.TAB + getCertificate().getAlgorithmIdentifier().getAlgorithm() + UTIL_.CRLF;
		result += "Signature:" + UTIL_.TAB + getCertificate().getSignature() + UTIL_.CRLF;

		Extensions exts = getCertificate().getExtensions();
		int exc = exts.getComponentCount();
		if (exc > 0) {
			result += UTIL_.CRLF;
			result += "Certificate Extensions: [" + exc + "]"+UTIL_.CRLF;

			// Extensions are numbered from 1 in the output, while getExtension is indexed from 0.
			for (int i = 0; i < exc; i++) {
				Extension ext = exts.getExtension(i);
				result += "[" + (i+1) + "]: " + "OID: " + ext.getExtnId() + " " + "Criticality: " + ext.getCritical()+UTIL_.CRLF;
				result += UTIL_.TAB;
				byte[] der = ext.getExtnBytes();
				ObjectIdentifier oid = ext.getExtnId();
				GeneralNames genNames = null;

				if ( oid.equals( CertificateExtensionOids.issuerAltName )) {
					// Only the opening bracket is written here; the closing one comes after the
					// decoded names below, or with the failure text if decoding fails.
					result += "IssuerAlternativeName [";
					try {
						genNames = new GeneralNames();
						genNames.decode(der);
					} catch (DecodeException e) {
						result += "Unable to decode]";
						// Clearing genNames keeps the later append from adding a second closing
						// bracket after the failure text.
						genNames = null;
					}
				} else if ( oid.equals(CertificateExtensionOids.subjectAltName)) {
					result += "SubjectAlternativeName [";
					try {
						genNames = new GeneralNames();
						genNames.decode(der);
					} catch (DecodeException e) {
						result += "Unable to decode]";
						genNames = null;
					}
				} else if (oid.equals(CertificateExtensionOids.netscapeCertType)) {
					BitString aBitString = new BitString();
					try {
						aBitString.decode(der);
						result += "NetscapeCertType [" + aBitString + "]";
					} catch (DecodeException e) {
						result += "NetscapeCertType [Unable to decode]";
					}
				} else if (oid.equals(CertificateExtensionOids.keyUsage)) {
					BitString aBitString = new BitString();
					try {
						aBitString.decode(der);
						result += "KeyUsage [" + aBitString + "]";
					} catch (DecodeException e) {
						result += "KeyUsage [Unable to decode]";
					}
				} else if (oid.equals(CertificateExtensionOids.basicConstraints)) {
					Sequence retSequence = new Sequence();
					try {
						retSequence.decode(der);
						result += "BasicContrainsts [" + retSequence + "]";
					} catch (DecodeException ex1) {
						result += "BasicContrainsts [Unable to decode]";
					}
				}
				// Only set for the two alternative-name extensions after a successful decode;
				// every other extension gets just its OID and criticality line.
				if (genNames != null) {
					result += genNames+"]";
				}
				result += UTIL_.CRLF;
				result += UTIL_.CRLF;
			}
		}
		result += "}";
		return result;
	}

	public static String JavaToAsnString(X509Certificate aCertificate) throws CertificateException,DecodeException {
		Certificate2 asnCertificate = JavaToAsn(aCertificate);
		return new WrappedCertificate(asnCertificate).toString();
	}

	static Class extensionClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e1) {
			// A missing class is rethrown as an Error, so callers of addExtension see no checked
			// exception.
			throw new java.lang.NoClassDefFoundError(e1.getMessage());
		}
	}
}
