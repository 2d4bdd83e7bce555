/*
 * Keeps a process-wide set of trust anchors in one static TreeMap shared by every instance and
 * guarded by a static lock. Like the other stores, it keys each entry by the certificate's
 * lowercased issuer name followed by its decimal serial number. Certificates pass checkTrustAnchor
 * before storing, and plain certificates are wrapped in TrustAnchor objects without name
 * constraints. Removal, lookup and contains use only the key and do no checking, while
 * getCertificates scans every anchor instead. getAll and getAnchors hand out copies, and
 * createCertStore turns the anchors into a Collection CertStore of their certificates.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.TrustAnchorRegistry;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.security.auth.x500.X500Principal;

class TrustAnchorStore implements TrustAnchorRegistry{
	/**
	 * Values are TrustAnchor objects; a root with issuer CN=Root CA and serial 1 is stored under
	 * "cn=root ca1".
	 */
	private static TreeMap trustAnchors = null;
	private static Object lock = new Object();
	private A2ApiControlImpl a2ControlImpl;
	
	/**
	 * The map is created only on the first construction; a2Control must be an A2ApiControlImpl for
	 * the cast.
	 */
	TrustAnchorStore(A2ApiControl a2Control) {
		synchronized(lock) {
			if(trustAnchors==null) {
				trustAnchors = new TreeMap();
			}
		}
		a2ControlImpl = (A2ApiControlImpl)a2Control;
	}
	
	public TrustAnchor add(X509Certificate anchor) throws CertificateException,SignatureException {
		return add(anchor,null);
	}
	/**
	 * The check runs outside the lock and may throw CertificateException or SignatureException,
	 * leaving the map untouched; the wrapping TrustAnchor gets null name constraints. Returns the
	 * anchor replaced under the same key, or null.
	 */
	public TrustAnchor add(X509Certificate anchor, Date validationDate) throws CertificateException,SignatureException {
		TrustAnchor previous = null;
		if(anchor==null) throw new NullPointerException("Null Trust Anchor certificate");
		a2ControlImpl.certificateChecker.checkTrustAnchor(anchor,validationDate);	
		TrustAnchor trustAnchor = new TrustAnchor(anchor,null);
		synchronized(lock) {
			previous = (TrustAnchor) trustAnchors.put(
							new StringBuffer().append(anchor.getIssuerX500Principal().getName().toLowerCase())
											.append(anchor.getSerialNumber())
												.toString(), 
							trustAnchor);
		}
		return previous;
	}

	public TrustAnchor add(TrustAnchor trustAnchor) throws CertificateException,SignatureException {
		return add(trustAnchor,null);
	}

	/**
	 * Stores the caller's TrustAnchor object itself, with whatever name constraints it carries;
	 * only its trusted certificate is checked and used to build the key.
	 */
	public TrustAnchor add(TrustAnchor trustAnchor, Date validationDate) throws CertificateException,SignatureException {
		TrustAnchor previous = null;
		if(trustAnchor==null) throw new NullPointerException("Null Trust Anchor");
		X509Certificate anchor = trustAnchor.getTrustedCert();
		a2ControlImpl.certificateChecker.checkTrustAnchor(anchor,validationDate);	
		
		synchronized(lock) {
			previous = (TrustAnchor)trustAnchors.put(
							new StringBuffer().append(anchor.getIssuerX500Principal().getName().toLowerCase())
											.append(anchor.getSerialNumber())
												.toString(), 
							trustAnchor);
		}
		return previous;
	}

	public int addAll(X509Certificate[] anchors) throws CertificateException,SignatureException {
		return addAll(anchors, null);
	}
	/**
	 * Counts only additions that created a new key; replaced anchors are not counted. A throw
	 * partway through leaves the earlier anchors stored.
	 */
	public int addAll(X509Certificate[] anchors, Date validationDate) throws CertificateException,SignatureException {
		if(anchors==null) throw new NullPointerException("Null Trust Anchor certificates");
		int counter = 0;
		TrustAnchor previous = null;
		for(int i=0;i<anchors.length;i++) {
			previous = add(anchors[i],validationDate);
			if(previous==null) counter++;
		}
		return counter;		
	}	
	
	public int addAll(TrustAnchor[] trustAnchors) throws CertificateException,SignatureException {
		return addAll(trustAnchors, null);
	}
	/**
	 * Same counting as for certificates: replacements are not counted, and on a throw the earlier
	 * anchors remain.
	 */
	public int addAll(TrustAnchor[] trustAnchors, Date validationDate) throws CertificateException,SignatureException {
		if(trustAnchors==null) throw new NullPointerException("Null Trust Anchors");
		int counter = 0;
		TrustAnchor previous = null;
		for(int i=0;i<trustAnchors.length;i++) {
			previous = add(trustAnchors[i],validationDate);
			if(previous==null) counter++;
		}		
		return counter;
	}
	
	/**
	 * Removes purely by issuer and serial; no check is run on the certificate.
	 */
	public TrustAnchor remove(X509Certificate anchor) {
		TrustAnchor previous = null;		
		if(anchor==null) throw new NullPointerException("Null Trust Anchor certificate");		
		synchronized(lock) {
			previous = (TrustAnchor)trustAnchors.remove(
							new StringBuffer().append(anchor.getIssuerX500Principal().getName().toLowerCase())
											.append(anchor.getSerialNumber())
												.toString());
		}
		return previous;
	}

	/**
	 * Keyed by the anchor's trusted certificate, so any TrustAnchor with the same issuer and
	 * serial removes the stored one, even a different object.
	 */
	public TrustAnchor remove(TrustAnchor trustAnchor) {
		TrustAnchor previous = null;
		if(trustAnchor==null) throw new NullPointerException("Null Trust Anchor");
		synchronized(lock) {
			previous = (TrustAnchor) trustAnchors.remove(
							new StringBuffer().append(trustAnchor.getTrustedCert().getIssuerX500Principal().getName().toLowerCase())
											.append(trustAnchor.getTrustedCert().getSerialNumber())
												.toString());
		}		
		return previous;
	}
	
	/**
	 * Returns how many of the given certificates were present and removed.
	 */
	public int removeAll(X509Certificate[] anchors) {
		if(anchors==null) throw new NullPointerException("Null Trust Anchor certificates");
		int counter = 0;
		TrustAnchor previous = null;
		for(int i=0;i<anchors.length;i++) {
			previous = remove(anchors[i]);
			if(previous!=null) counter++;
		}		
		return counter;
	}	
	
	public int removeAll(TrustAnchor[] trustAnchors) {
		if(trustAnchors==null) throw new NullPointerException("Null Trust Anchors");
		int counter = 0;
		TrustAnchor previous = null;
		for(int i=0;i<trustAnchors.length;i++) {
			previous = remove(trustAnchors[i]);
			if(previous!=null) counter++;
		}				
		return counter;
	}

	/**
	 * The map is static, so this empties the anchors for every instance.
	 */
	public void clear() {
		synchronized(lock) {
			trustAnchors.clear();
		}
	}

	/**
	 * A TrustAnchor built from a CA name and key rather than a certificate yields null here, which
	 * then hits the null check in contains(X509Certificate).
	 */
	public boolean contains(TrustAnchor trustAnchor) {
		if(trustAnchor==null) throw new NullPointerException("Null Trust Anchor");
		return this.contains(trustAnchor.getTrustedCert());
	}

	public boolean contains(X509Certificate anchor) {
		if(anchor==null) throw new NullPointerException("Null Trust Anchor certificate");
		boolean found = false;
		synchronized(lock) {
			found = trustAnchors.containsKey(
							new StringBuffer().append(anchor.getIssuerX500Principal().getName().toLowerCase())
											.append(anchor.getSerialNumber())
												.toString());
		}
		return found;
	}

	public TrustAnchor get(X509Certificate anchor) {
		if(anchor==null) throw new NullPointerException("Null Trust Anchor certificate");
		TrustAnchor trustAnchor = null;
		synchronized(lock) {
			trustAnchor = (TrustAnchor)trustAnchors.get(
											new StringBuffer().append(anchor.getIssuerX500Principal().getName().toLowerCase())
															.append(anchor.getSerialNumber())
																.toString());
		}
		return trustAnchor;
	}

	/**
	 * The serial is appended in decimal, the same form add used to build the key.
	 */
	public TrustAnchor get(X500Principal issuer, BigInteger serialNumber) {
		if(issuer==null) throw new NullPointerException("Null Issuer X500Principal");
		if(serialNumber==null) throw new NullPointerException("Null serial number");		
		TrustAnchor trustAnchor = null;
		synchronized(lock) {
			trustAnchor = (TrustAnchor)trustAnchors.get(
											new StringBuffer().append(issuer.getName().toLowerCase())
															.append(serialNumber)
																.toString());
		}
		return trustAnchor;
	}

	/**
	 * The issuer string goes through X500Principal, so its getName() form is what gets lowercased
	 * and an unparsable name throws IllegalArgumentException; the serial must still be decimal
	 * text.
	 */
	public TrustAnchor get(String issuer, String serialNumber) {
		if(issuer==null) throw new NullPointerException("Null issuer name");
		if(serialNumber==null) throw new NullPointerException("Null serial number");
		X500Principal issuerX500Principal = new X500Principal(issuer);
		TrustAnchor trustAnchor = null;
		synchronized(lock) {
			trustAnchor = (TrustAnchor)trustAnchors.get(
											new StringBuffer().append(issuerX500Principal.getName().toLowerCase())
															.append(serialNumber)
																.toString());
		}
		return trustAnchor;
	}

	/**
	 * Compares each stored certificate's issuer with X500Principal.equals, scanning the whole map
	 * rather than using the key.
	 */
	public X509Certificate[] getCertificates(X500Principal issuer) {
		if(issuer==null) throw new NullPointerException("Null Issuer X500Principal");
		ArrayList result = new ArrayList();

		synchronized(lock) {
			Iterator iter = trustAnchors.values().iterator();
			Object element = null;
			X509Certificate cert = null;
			while(iter.hasNext()) {
				element = iter.next();
				cert = ((TrustAnchor)element).getTrustedCert();
				if(cert.getIssuerX500Principal().equals(issuer)) {
					result.add(cert);
				}
			}
		}
		
		X509Certificate[] result_flat = new X509Certificate[result.size()];
		return (X509Certificate[])result.toArray(result_flat);		
	}
	
	public X509Certificate[] getCertificates(String issuer) {
		if(issuer==null) throw new NullPointerException("Null Issuer Name");
		X500Principal issuerX500Principal = new X500Principal(issuer);
		return getCertificates(issuerX500Principal);
	}

	public int size() {
		int counter = 0;
		synchronized(lock) {
			counter = trustAnchors.size();
		}
		return counter;
	}
	
	/**
	 * Returns a new HashSet of TrustAnchor objects copied under the lock, so its order is not the
	 * key order.
	 */
	public Collection getAll() {
		HashSet result = new HashSet();
		
		synchronized(lock) {
			Iterator iter = trustAnchors.values().iterator();
			Object element = null;
			while(iter.hasNext()) {
				element = iter.next();
				result.add(element);
			}
		}
		
		return result;
	}
	
	/**
	 * Package-private copy of the anchors typed as Set, which createCertStore uses.
	 */
	Set getAnchors() {
		HashSet result = new HashSet();
		
		synchronized(lock) {
			Iterator iter = trustAnchors.values().iterator();
			Object element = null;
			while(iter.hasNext()) {
				element = iter.next();
				result.add(element);
			}
		}
		
		return result;		
	}

	/**
	 * Copies the anchors out first and then extracts their certificates without holding the lock;
	 * the Collection CertStore holds certificates, not TrustAnchor objects.
	 */
	public CertStore createCertStore() throws NoSuchAlgorithmException,InvalidAlgorithmParameterException {
		Set anchors = getAnchors();
		HashSet certificates = new HashSet();
		Iterator iter = anchors.iterator();
		Object element = null;
		while(iter.hasNext()) {
			element = iter.next();
			certificates.add(((TrustAnchor)element).getTrustedCert());
		}
		
		return CertStore.getInstance("Collection",new CollectionCertStoreParameters(certificates));
	}	
}
