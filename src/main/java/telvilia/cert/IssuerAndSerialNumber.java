/*
 * Identifies a certificate by its serial number and issuer name, and can also carry the
 * certificate's RFC 1421 text so the certificate can be rebuilt. The string, Certificate and
 * X509Certificate constructors chain down to the X.509 one. That constructor reads the serial
 * number and issuer and tries to keep the text. Equality compares serial number and issuer only,
 * so two objects match whether or not they carry the text.
 */
package telvilia.cert;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class IssuerAndSerialNumber implements Serializable {

	private BigInteger SerialNumber;
	private String Issuer;
	private String CertInRFC1421;

	/**
	 * No certificate text is kept, so an object built this way only identifies a certificate.
	 */
	public IssuerAndSerialNumber(BigInteger serialnumber,String issuer){
		this.SerialNumber = serialnumber;
		this.Issuer		  = issuer;
		this.CertInRFC1421= null;
	}

	/**
	 * A null source gives all-null fields. Otherwise each non-null field is copied, and null
	 * fields stay null.
	 */
	public IssuerAndSerialNumber(IssuerAndSerialNumber other){
		if( other == null){
			SerialNumber = null;
			Issuer = null;
			CertInRFC1421 = null;
			return;
		}
		if( other.SerialNumber != null )SerialNumber = new BigInteger(other.SerialNumber.toString());
		if( other.Issuer != null )Issuer = new String(other.Issuer);
		if( other.CertInRFC1421 != null )CertInRFC1421 = new String(other.CertInRFC1421);
	}

	public IssuerAndSerialNumber(String certstr) throws CertificateException{
		this(CERT_.CertificateFromString(certstr));
	}

	/**
	 * The cast throws ClassCastException for a certificate that is not X.509.
	 */
	public IssuerAndSerialNumber(Certificate cert){
		this((X509Certificate)cert);
	}

	public IssuerAndSerialNumber(X509Certificate x509cert){
		// getName() returns the issuer name as a string, and equals() compares it character for
		// character.
		this( x509cert.getSerialNumber(), x509cert.getIssuerX500Principal().getName() );
		// If the text conversion fails, CertInRFC1421 stays null, but the serial number and issuer
		// are kept.
		try{
			this.CertInRFC1421 = new String( CERT_.ToRFC1421String(x509cert) );
		}
		catch(CertificateException ex){
		}
	}

	public boolean equals(java.lang.Object obj){
		if (obj == this) return true;
		if (!(obj instanceof IssuerAndSerialNumber)) return false;

		IssuerAndSerialNumber other = (IssuerAndSerialNumber)obj;
		// Both fields of this object must be non-null when it is compared.
		return SerialNumber.equals(other.SerialNumber) && Issuer.equals(other.Issuer);
	}

	/**
	 * Any failure returns null. getCertificate instead rethrows, wrapping any exception that is
	 * not a CertificateException.
	 */
	public X509Certificate getX509Certificate(){
		X509Certificate retval = null;
		try{
			retval = (X509Certificate)CERT_.CertificateFromString(this.CertInRFC1421);
		}
		catch( Exception e ){   }
		return retval;
	}

	public Certificate getCertificate() throws CertificateException{
		Certificate cert = null;
		try{
			cert = CERT_.CertificateFromString(this.CertInRFC1421);
		}
		catch( Exception e ){
			if( e instanceof CertificateException ) throw (CertificateException)e;
			throw new CertificateException(e);
		}
		return cert;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("{IssuerAndSerialNumber: ");
		sb.append(SerialNumber);
		sb.append(",");
		sb.append(" ");
		sb.append(Issuer);
		sb.append("}");
		return sb.toString();
	}
}
