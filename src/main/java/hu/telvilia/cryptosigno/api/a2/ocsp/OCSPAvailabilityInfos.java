/*
 * Holds an ordered list of OCSPAvailabilityInfo entries and picks the OCSP handler for a
 * certificate from the first entry that claims it. getHandlerByIssuer matches when the certificate
 * is itself a listed issuer; getHandlerByTarget matches when the certificate was issued by one.
 */
package hu.telvilia.cryptosigno.api.a2.ocsp;

import java.security.cert.X509Certificate;
import java.util.Vector;

public class OCSPAvailabilityInfos {

	private Vector infos;

	protected OCSPAvailabilityInfos() {
		super();
		infos= new Vector();
	}

	public OCSPAvailabilityInfos(OCSPAvailabilityInfo info) {
		if(info == null)
			throw new NullPointerException("null info");
		infos= new Vector();
		infos.addElement(info);
	}

	public void addInfo(OCSPAvailabilityInfo info) {
		infos.addElement(info);
	}

	public int getSize() {
		return infos.size();
	}

	public OCSPAvailabilityInfo getInfoAt(int i) {
		return (OCSPAvailabilityInfo) infos.elementAt(i);
	}

	/**
	 * Scans in insertion order, so when several entries accept a certificate, the earliest one
	 * added wins. A null result means no entry knows the certificate.
	 */
	public OCSPHandler getHandlerByIssuer(X509Certificate cert) {
		int n= getSize();
		for(int i= 0; i < n; i++) {
			OCSPAvailabilityInfo info= getInfoAt(i);
			if(info.isKnownIssuer(cert))
				return info.getHandler();
		}
		return null;
	}

	public OCSPHandler getHandlerByTarget(X509Certificate cert) {
		int n= getSize();
		for(int i= 0; i < n; i++) {
			OCSPAvailabilityInfo info= getInfoAt(i);
			if(info.isKnownTarget(cert))
				return info.getHandler();
		}
		return null;
	}

	public String toString() {
		StringBuffer sb= new StringBuffer();
		sb.append("[OCSPAvailabilityInfos: \r\n");
		sb.append(infos);
		sb.append("]");
		return sb.toString();
	}

}
