/*
 * Keeps a process-wide registry of end-entity certificates: all instances share this class's own
 * static TreeMaps and lock, kept apart from those of the intermediate store. certificates maps the
 * lowercased issuer name followed by the decimal serial number to the certificate. subjectIndex
 * maps a lowercased subject name to the set of those keys, so lookups by subject resolve through
 * the index into the main map. add checks a certificate with checkEndCertificate before storing
 * it, and remove drops it by key; both update the two maps under the lock.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.PersonalEECertRegistry;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

class PersonalEECertStore implements PersonalEECertRegistry{
	/**
	 * Maps a lowercased subject name to a TreeSet of certificate keys; remove keeps the set in
	 * place even once it is empty.
	 */
	private static TreeMap subjectIndex = null;
	/**
	 * The key is the issuer name lowercased plus the decimal serial, e.g. issuer CN=Issuing CA
	 * with serial 1001 gives "cn=issuing ca1001".
	 */
	private static TreeMap certificates = null;
	private static Object lock = new Object();
	private A2ApiControlImpl a2ControlImpl;
	
	/**
	 * Only the first construction creates the maps; a2Control must be an A2ApiControlImpl for the
	 * cast to succeed.
	 */
	PersonalEECertStore(A2ApiControl a2Control) {
		synchronized(lock) {
			if(subjectIndex==null) subjectIndex = new TreeMap();
			if(certificates==null) certificates = new TreeMap();
		}
		this.a2ControlImpl = (A2ApiControlImpl)a2Control;
	}
	
	public X509Certificate add(X509Certificate certificate) throws CertificateException,SignatureException,ApiException {
		return add(certificate,null);
	}
	/**
	 * Self-signed certificates are refused before any check, and checkEndCertificate may throw, so
	 * a rejected certificate changes neither map. A null validationDate is passed to the checker
	 * as is. Returns the certificate replaced under the same issuer and serial, or null if the key
	 * was new.
	 */
	public X509Certificate add(X509Certificate certificate, Date validationDate) throws CertificateException,SignatureException,ApiException {
		X509Certificate previous = null;		
		if(certificate==null) {
			throw new NullPointerException("Null certificate");
		}
		if(a2ControlImpl.certificateChecker.isSelfSigned(certificate)) {
			throw new ApiException("Self signed certificate should be stored in TrustAnchorRegistry");
		}

		a2ControlImpl.certificateChecker.checkEndCertificate(certificate,validationDate);	
		
		synchronized(lock) {
			previous = (X509Certificate)certificates.put(
							new StringBuffer().append(certificate.getIssuerX500Principal().getName().toLowerCase())
											.append(certificate.getSerialNumber())
												.toString(),
							certificate);
			// Modell módosítás kezelése
			TreeSet class_index = (TreeSet)subjectIndex.get(
								certificate.getSubjectX500Principal().getName().toLowerCase());
			// The first certificate for a subject starts a new key set.
			if(class_index==null) class_index = new TreeSet();
			class_index.add(new StringBuffer().append(certificate.getIssuerX500Principal().getName().toLowerCase())
													.append(certificate.getSerialNumber())
														.toString());
													
			// Stored back every time; for an existing set this re-stores the same object.
			subjectIndex.put(
				certificate.getSubjectX500Principal().getName().toLowerCase(),
				class_index);
		}
		return previous;
	}

	public int addAll(X509Certificate[] certificate) throws CertificateException,SignatureException,ApiException {
		return addAll(certificate,null);
	}

	/**
	 * Counts only adds that created a new key, e.g. four certificates of which one was already
	 * present give 3. An add that throws stops the loop, and the certificates before it stay
	 * stored.
	 */
	public int addAll(X509Certificate[] certificate, Date validationDate) throws CertificateException,SignatureException,ApiException {
		if(certificate==null) throw new NullPointerException("Null certificates");

		int counter = 0;
		X509Certificate previous = null;
		for(int i=0;i<certificate.length;i++) {
			previous = add(certificate[i],validationDate);
			if(previous==null) counter++;
		}
		
		return counter;
	}

	public boolean contains(X509Certificate certificate) {
		if(certificate==null) throw new NullPointerException("Null certificate");
		boolean result = false;
		synchronized(lock) {
			result = certificates.containsKey(
						new StringBuffer().append(certificate.getIssuerX500Principal().getName().toLowerCase())
										.append(certificate.getSerialNumber())
											.toString());
		}
		return result;
	}

	public int size() {
		int counter = 0;
		synchronized(lock) {
			counter +=certificates.size();
		}
		return counter;
	}

	/**
	 * The principal's getName() is lowercased before lookup, matching how add built the index key;
	 * an unknown subject gives an empty array.
	 */
	public X509Certificate[] getCertificates(X500Principal subject) {
		if(subject==null) throw new NullPointerException("Null Subject X500Principal");
		ArrayList class_list = new ArrayList();
		TreeSet class_index = null;

		synchronized(lock) {
			class_index = (TreeSet)subjectIndex.get(subject.getName().toLowerCase());
			
			if(class_index!=null) {
				Iterator iter = class_index.iterator();
				Object element = null;
				while(iter.hasNext()) {
					element = iter.next();
					class_list.add((X509Certificate)certificates.get(element));
				}
			}
		}
		X509Certificate[] result_flat = new X509Certificate[class_list.size()];
		return (X509Certificate[])class_list.toArray(result_flat);
	}

	/**
	 * An unparsable subject name throws IllegalArgumentException from X500Principal.
	 */
	public X509Certificate[] getCertificates(String subjectName) {
		if(subjectName==null) throw new NullPointerException("Null Subject Name");
		X500Principal subject = new X500Principal(subjectName);
		return getCertificates(subject);
	}

	/**
	 * Returns a new Vector filled under the lock, so it does not follow later changes.
	 */
	public Collection getAll() {
		Vector result = new Vector();
		
		synchronized(lock) {
			Iterator iter = certificates.values().iterator();
			Object element = null;
			while(iter.hasNext()) {
				element = iter.next();
				result.add(element);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null when the certificate was not stored; even then its subject may be left mapped
	 * to an empty key set.
	 */
	public X509Certificate remove(X509Certificate certificate) {
		if(certificate==null) throw new NullPointerException("Null certificate");
		X509Certificate previous = null;
		synchronized(lock) {
			previous = (X509Certificate)certificates.remove(
							new StringBuffer().append(certificate.getIssuerX500Principal().getName().toLowerCase())
											.append(certificate.getSerialNumber())
												.toString());
			// Modell módosítás kezelése
			TreeSet class_index = (TreeSet)subjectIndex.get(
								certificate.getSubjectX500Principal().getName().toLowerCase());
			if(class_index==null) class_index = new TreeSet();

			class_index.remove(new StringBuffer().append(certificate.getIssuerX500Principal().getName().toLowerCase())
													.append(certificate.getSerialNumber())
														.toString());
													
			subjectIndex.put(
				certificate.getSubjectX500Principal().getName().toLowerCase(),
				class_index);							
		}
		return previous;
	}

	/**
	 * Counts only certificates that were present and removed.
	 */
	public int removeAll(X509Certificate[] certificate) {
		if(certificate==null) throw new NullPointerException("Null certificates");
		int counter = 0;
		X509Certificate previous = null;
		for(int i=0;i<certificate.length;i++) {
			previous = remove(certificate[i]);
			if(previous!=null) counter++;
		}
		
		return counter;	
	}

	/**
	 * Both maps are static, so clearing empties the store for every instance.
	 */
	public void clear() {
		synchronized(lock) {
			subjectIndex.clear();
			certificates.clear();
		}
	}

	public X509Certificate getCertificate(X500Principal issuer, BigInteger serialNumber) throws NullPointerException {
		if(issuer==null) throw new NullPointerException("Null Issuer X500Principal");
		if(serialNumber==null) throw new NullPointerException("Null serial number");
		X509Certificate result = null;
		synchronized(lock) {
			result = (X509Certificate)certificates.get(
				new StringBuffer().append(issuer.getName().toLowerCase()).append(serialNumber).toString());
		}
		return result;
	}

	/**
	 * The issuer text is lowercased but not parsed, so it must already be in the RFC 2253 form
	 * that getName() produces; serialNumber must be decimal text.
	 */
	public X509Certificate getCertificate(String issuer, String serialNumber) throws NullPointerException {
		if(issuer==null) throw new NullPointerException("Null issuer namel");
		if(serialNumber==null) throw new NullPointerException("Null serial number");
		X509Certificate result = null;
		synchronized(lock) {
			result = (X509Certificate)certificates.get(
				new StringBuffer().append(issuer.toLowerCase()).append(serialNumber).toString());
		}
		return result;
	}
	
	/**
	 * Wraps the copy from getAll, so the CertStore holds the certificates present at this moment.
	 */
	public CertStore createCertStore() throws NoSuchAlgorithmException,InvalidAlgorithmParameterException {
		return CertStore.getInstance("Collection",new CollectionCertStoreParameters(getAll()));
	}	
}
