/*
 * Holds one certificate in two forms, as RFC 1421 text and as a Vector of boxed bytes of its
 * encoding, together with alias group, alias name, subject email, notes, a user-modification value
 * and a create type. The text and byte constructors parse the input through CERT_ and derive the
 * other form and the subject email from it. Both getters rebuild the certificate from the text
 * form alone. Equality depends only on that text, and the object can be serialized.
 */
package telvilia.cert;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class Envelope implements Serializable {

	/**
	 * These public fields start as empty strings, not null. A caller or a constructor argument can
	 * still set them to null.
	 */
	public String CertInRFC1421  	= new String();
    public Vector CertInBytes     	= new Vector();
	public String AliasGroup	 	= new String();
    public String AliasName     	= new String();
    public String SubjectEmail     	= new String();
    public String Notes     		= new String();
    public Integer ModByUser		= new Integer(-1);
	public String CreateType  		= new String();

	public Envelope(){	}

	/**
	 * The byte vector is rebuilt element by element, so the copy never shares the source's Vector.
	 * The strings are immutable, so sharing them is harmless.
	 */
	public Envelope(Envelope other){
		this();

		this.CertInRFC1421    = other.CertInRFC1421;

		// deep clone
		int n = other.CertInBytes.size();
		for( int i=0;i<n;i++ ){
			Byte thebyte = (Byte)other.CertInBytes.elementAt(i);
			this.CertInBytes.addElement( new Byte(thebyte.byteValue()) );
		}

	   this.AliasGroup 	= other.AliasGroup;
	   this.AliasName 	= other.AliasName;
	   this.SubjectEmail = other.SubjectEmail;
	   this.Notes 		= other.Notes;
	   this.ModByUser 	= new Integer(other.ModByUser.intValue());
	   this.CreateType 	= other.CreateType;
	}

	/**
	 * this(cert) parses first, so a bad certificate throws before any alias field is set. The
	 * subjectemail argument then overwrites the email that was read from the certificate.
	 */
	public Envelope(String cert,String aliasname,String aliasgroup,String subjectemail,String notes) throws CertificateException{
		this(cert);
    	this.AliasName 		= aliasname;
    	this.AliasGroup 	= aliasgroup;
    	this.SubjectEmail 	= subjectemail;
    	this.Notes 			= notes;
	}

	/**
	 * The text is kept exactly as passed in. The byte vector comes from getEncoded() on the parsed
	 * certificate, not from the text.
	 */
	public Envelope(String cert) throws CertificateException{
		this();

		this.CertInRFC1421	= new String(cert);
		Certificate certificate	 = CERT_.CertificateFromString(cert);

		byte[] b = certificate.getEncoded();
		int n  = b.length;
		for( int i=0;i<n;i++ ){
			Byte thebyte = new Byte(b[i]);
			CertInBytes.addElement( thebyte );
		}
		SubjectEmail = CERT_.GetSubjectEmail(certificate);

	}

	/**
	 * The bytes are copied before parsing. If parsing throws, the constructor fails and the object
	 * is never handed out.
	 */
	public Envelope(byte[] cert) throws CertificateException{
		this();

		int n  = cert.length;
		for( int i=0;i<n;i++ ){
			Byte thebyte = new Byte(cert[i]);
			CertInBytes.addElement( thebyte );
		}

		Certificate certificate = CERT_.CertificateFromBytes(cert);
		this.CertInRFC1421   = CERT_.ToRFC1421String(certificate);
		SubjectEmail = CERT_.GetSubjectEmail(certificate);

	}
    /**
     * Each call parses the stored text again, and the byte vector is not used. The cast throws
     * ClassCastException for a certificate that is not X.509.
     */
    public X509Certificate getX509Certificate() throws CertificateException{
		return (X509Certificate)CERT_.CertificateFromString(this.CertInRFC1421);
	}
    public Certificate getCertificate() throws CertificateException{
		return CERT_.CertificateFromString(this.CertInRFC1421);
	}
    /**
     * Two envelopes are equal only when they are the same class and hold equal RFC 1421 text.
     * Aliases, notes, email and bytes are ignored.
     */
    public boolean equals(Object o){
		boolean same = false;
		if (o != null){
			if (o.getClass() == this.getClass()){
				Envelope oi   = (Envelope)o;
				if( oi == this || oi.CertInRFC1421.equals(this.CertInRFC1421) )
					same = true;
			}
		}
		return same;
	}
	/**
	 * Only the size of the byte vector is printed, for example "CertInBytes=1024 byte".
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("{telvilia.cert.Envelope: ");
		sb.append("CertInRFC1421=");
		sb.append(this.CertInRFC1421);
		sb.append(",");
		sb.append(" ");

		sb.append("CertInBytes=");
		sb.append(this.CertInBytes.size());
		sb.append(" byte,");
		sb.append(" ");

		sb.append("AliasGroup="); sb.append(this.AliasGroup+","); sb.append(" ");
		sb.append("AliasName="); sb.append(this.AliasName); sb.append(" ");
		sb.append("SubjectEmail="); sb.append(this.SubjectEmail); sb.append(" ");
		sb.append("Notes="); sb.append(this.Notes); sb.append(" ");
		sb.append("CreateType="); sb.append(this.CreateType);
		sb.append("}");
		return sb.toString();
	}
}
