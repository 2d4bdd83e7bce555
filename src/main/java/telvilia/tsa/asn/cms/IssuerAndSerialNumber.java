/*
 * Identifies a certificate by its issuer distinguished name and serial number, encoded as a
 * SEQUENCE of the issuer name and an INTEGER. The pair comes from explicit values, from a
 * certificate, or from decoding. matches lets CertificateSet.getMatchingCertificate and
 * SignerIdentifier find the certificate that carries the same pair.
 */
package telvilia.tsa.asn.cms;

import java.math.BigInteger;

import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.common.DistinguishedName;
import telvilia.tsa.asn.x509.X509Certificate2;

public class IssuerAndSerialNumber implements CertificateSelector {

	private BigInteger serialNumber;
	private DistinguishedName issuer;
	
	/**
	 * Leaves both fields null; matches, equals, hashCode and toAsn1Object then throw until decode
	 * fills them.
	 */
	public IssuerAndSerialNumber() {
		super();
	}
	
	public IssuerAndSerialNumber(DistinguishedName dn, BigInteger serialNumber) {
		this();
		this.issuer = dn;
		this.serialNumber = serialNumber;
	}

	public IssuerAndSerialNumber(X509Certificate2 cert) {
		this();
		populateFrom(cert);
	}
	
	public IssuerAndSerialNumber(Asn1Type obj) throws CodingException {
		this();
		decode(obj);
	}
	
	public boolean matchesCertificate(X509Certificate2 cert) {
		return matches(cert);
	}

	private void populateFrom(X509Certificate2 cert) {
		// Assumes getIssuerDN returns a DistinguishedName; anything else raises
		// ClassCastException.
		issuer = (DistinguishedName) cert.getIssuerDN();
		serialNumber = cert.getSerialNumber();
	}

	/**
	 * Both parts must agree: against a stored serial 5, a certificate from the same issuer with
	 * serial 6 does not match. Serials compare by numeric value through compareTo.
	 */
	public boolean matches(X509Certificate2 cert) {
		return issuer.equals(cert.getIssuerDN()) && 
			serialNumber.compareTo(cert.getSerialNumber()) == 0;
	}
	
	/**
	 * Sums the hashes of the same two fields that equals compares, so equal identifiers hash
	 * alike.
	 */
	public int hashCode() {
		return issuer.hashCode() + serialNumber.hashCode();
	}
	
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public String getTypeName() {
		return "IssuerAndSerialNumber";
	}

	public int getType() {
	 return ISSUER_AND_SERIAL_NUMBER;
	}
 
	public DistinguishedName getIssuer() {
		return issuer;
	}

	public boolean equals(Object obj) {
		if (obj instanceof IssuerAndSerialNumber) {
			IssuerAndSerialNumber cmp = (IssuerAndSerialNumber) obj;
			if (!issuer.equals(cmp.issuer)) {
				return false;
			}
			return serialNumber.compareTo(cmp.serialNumber) == 0;
		}
		return false;
	}

	/**
	 * The casts here are unchecked: a second component that is not an INTEGER throws
	 * ClassCastException rather than CodingException.
	 */
	public void decode(Asn1Type obj) throws CodingException {
		 issuer = new DistinguishedName(obj.getComponentAt2(0));
		 serialNumber = (BigInteger) obj.getComponentAt2(1).getValue();
	}


	public Asn1Type toAsn1Object() {
		SequenceType seq = new SequenceType();
		seq.addComponent2(issuer.toAsn1Object());
		seq.addComponent2(new Asn1Integer(serialNumber));
		return seq;
	}
  
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SerialNumber: " + serialNumber).append("\n");
		sb.append("Issuer: ").append(issuer);
		return sb.toString();
	}
	
}
