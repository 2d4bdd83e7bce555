/*
 * Records which issuer certificates one OCSP handler can answer for, and matches certificates
 * against them. isKnownIssuer asks whether a certificate is itself one of the stored issuers.
 * isKnownTarget asks whether a certificate was issued by one of them, judged by subject name and
 * signature. The issuer list starts with the constructor's certificate and grows through
 * addIssuer. OCSPAvailabilityInfos runs these checks to pick a handler.
 */
package hu.telvilia.cryptosigno.api.a2.ocsp;

import hu.telvilia.cryptosigno.api.Util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

public class OCSPAvailabilityInfo {

	private AbstractOCSPHandler handler= null;
	/**
	 * Raw Vector of X509Certificate; addIssuer does no duplicate check, so the same issuer may
	 * appear more than once.
	 */
	private Vector issuers= new Vector();

	protected OCSPAvailabilityInfo() {
		super();
	}

	public OCSPAvailabilityInfo(AbstractOCSPHandler handler, X509Certificate issuer) {
		this();
		if(handler == null)
			throw new NullPointerException("null handler");
		if(issuer == null)
			throw new NullPointerException("null issuer");
		this.handler= handler;
		issuers= new Vector();
		issuers.add(issuer);
	}

	public boolean addIssuer(X509Certificate issuer) {
		return issuers.add(issuer);
	}

	public AbstractOCSPHandler getHandler() {
		return handler;
	}

	/**
	 * The certificate is re-parsed from its encoding so that contains compares objects built the
	 * same way; if parsing fails, the given object is used as is. Certificate.equals compares
	 * encoded bytes.
	 */
	public boolean isKnownIssuer(X509Certificate certificate) {
		X509Certificate c= certificate;
		try {
			c= (X509Certificate) Util.CertificateFromBytes(certificate.getEncoded());
		}
		catch(CertificateException ce) {
		}
		return issuers.contains(c);
	}

	public boolean isKnownTarget(X509Certificate certificate) {
		X500Principal certIssuer= certificate.getIssuerX500Principal();
		// Prefer the first issuer whose subject matches the target's issuer name;
		// otherwise fall back to any issuer whose key verifies the target's signature.
		X509Certificate ocspIssuer= null;
		for(Iterator it= issuers.iterator(); it.hasNext(); ) {
			X509Certificate issuer= (X509Certificate) it.next();
			if(issuer.getSubjectX500Principal().equals(certIssuer)) {
				ocspIssuer= issuer;
				break;
			}
		}
		// A name match alone is not enough: if that issuer's key does not verify the target's
		// signature, the search falls back to trying every stored issuer's key in order.
		if(ocspIssuer != null && !isSignedBy(certificate, ocspIssuer)) {
            ocspIssuer= null;
        }
		if(ocspIssuer == null) {
			for(Iterator it= issuers.iterator(); it.hasNext(); ) {
				X509Certificate issuer= (X509Certificate) it.next();
				if(isSignedBy(certificate, issuer)) {
					ocspIssuer= issuer;
					break;
				}
			}
		}
		return (ocspIssuer != null);
	}

	/**
	 * Any exception from verify, whether a bad signature, an unsupported algorithm or an unusable
	 * key, counts as not signed.
	 */
	private boolean isSignedBy(X509Certificate toTest, X509Certificate cert) {
	    boolean res= false;
	    try {
	        toTest.verify(cert.getPublicKey());
            res= true;
	    }
	    catch(Exception ex) {
	    }
	    return res;
	}

	public String toString() {
		StringBuffer sb= new StringBuffer();
		sb.append("[OCSPAvailabilityInfo: OCSP handler ");
		sb.append(handler);
		sb.append(" is available for certificates issued by: \r\n");
		int i= 0;
		for(Iterator it= issuers.iterator(); it.hasNext(); ) {
			X509Certificate issuer= (X509Certificate) it.next();
			i++;
			sb.append("\t");
			sb.append(i);
			sb.append(": ");
			sb.append(issuer.getSubjectX500Principal().toString());
			sb.append("\r\n");
		}
		sb.append("]\r\n");
		return sb.toString();
	}

}
