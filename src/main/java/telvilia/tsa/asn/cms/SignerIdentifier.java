/*
 * Wraps one certificate identifier, either an IssuerAndSerialNumber or a SubjectKeyIdentifier, and
 * forwards matching, hashing and type queries to it. decode picks the kind from the encoding: an
 * untagged SEQUENCE is an issuer and serial, and anything else is taken as a tagged key
 * identifier. toAsn1Object produces the same two shapes.
 */
package telvilia.tsa.asn.cms;

import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.asn.x509.X509Certificate2;
import telvilia.tsa.util.InternalErrorException;

class SignerIdentifier implements CertificateSelector {

	CertificateSelector identifier;

	/**
	 * Any other type code, such as CHOICE_TWO, is rejected.
	 */
	public SignerIdentifier(CertificateSelector identifier) {
		if (identifier.getType() != ISSUER_AND_SERIAL_NUMBER &&
		    identifier.getType() != SUBJECT_KEY_IDENTIFIER) {
		  throw new IllegalArgumentException(
		  "Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed");
		}
	  this.identifier = identifier;
	}

	/**
	 * Skips the type check, since decode can only yield the two allowed kinds.
	 */
	public SignerIdentifier(Asn1Type obj) throws CodingException {
		decode(obj);
	}

	public boolean matches(X509Certificate2 cert) {
		return identifier.matches(cert);
	}

	public int hashCode() {
		return identifier.hashCode();
	}

	public String getTypeName() {
		return identifier.getTypeName();
	}

	public int getType() {
		return identifier.getType();
	}

	public CertificateSelector getIdentifier() {
		return identifier;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SignerIdentifier)) {
			return false;
		}
		SignerIdentifier si = (SignerIdentifier) obj;
		// Differing type codes return false before the wrapped identifiers' equals runs.
		if (getType() != si.getType()) {
			return false;
		}
		return identifier.equals(si.getIdentifier());
	}

	public void decode(Asn1Type obj) throws CodingException {
		if (obj.matchesTag(Asn1Tag.SEQUENCE)) {
			identifier = new IssuerAndSerialNumber(obj);
			if (identifier == null) {
				throw new CodingException("Missing IssuerAndSerialNumber");
			}
		} else {
			// tagged choice: implicitly tagged SubjectKeyIdentifier octet string
			TaggedValue tgv = (TaggedValue) obj;
			// The implicit tag replaced the OCTET STRING tag, so the value is told its real type
			// before SubjectKeyIdentifier reads the bytes. A value that is neither a SEQUENCE nor
			// a TaggedValue fails the cast with ClassCastException.
			tgv.setTaggedType(Asn1Tag.OCTET_STRING);
			identifier = new SubjectKeyIdentifier((Asn1Type) tgv.getValue());
			if (identifier == null) {
				throw new CodingException("Missing SubjectKeyIdentifier");
			}
		}
	}

	/**
	 * Coding errors become InternalErrorException. A key identifier gets implicit tag [0]; decode
	 * does not check the tag number, so any tagged value is read back as a key identifier.
	 */
	public Asn1Type toAsn1Object() {
		Asn1Type obj = null;
		try {
			obj = identifier.toAsn1Object();
		} catch(CodingException ce) {
			throw new InternalErrorException(
				"Unable to encode certificate identifier: " + ce.getMessage(),ce);
		}
		if (identifier.getType() == RecipientIdentifier.ISSUER_AND_SERIAL_NUMBER) {
			return obj;
		} else {
			return new TaggedValue(0 , obj, true );
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getTypeName());
		sb.append(": ");
		sb.append(identifier.toString());
		return sb.toString();
	}
}
