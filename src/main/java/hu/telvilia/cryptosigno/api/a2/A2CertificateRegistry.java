package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.OtherEECertRegistry;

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

/**
 * This is the implementation of the
 * {@link hu.telvilia.cryptosigno.api.OtherEECertRegistry hu.telvilia.cryptosigno.api.OtherEECertRegistry}
 * interface.
 */

class A2CertificateRegistry implements OtherEECertRegistry {

    /**
     * Both maps are static, so every registry instance shares the same contents. All reads and
     * writes go through lock so the two maps stay consistent with each other.
     */
    private static TreeMap subjectIndex;                // used to search for certificate by "Subject's X.500 Name"
                                                        // key: Subject's X.500 Name in lowercase chars
                                                        // value: TreeSet containing the keys identifying certificates
    private static TreeMap certificatesByKey;           // stores the parsed objects (X509Certificate) by their associated keys
                                                        // key: Issuer's X.500 Name plus Serial Number of the certificate (all referenced by subjectIndex value TreeSet elements)
                                                        // value: the certificate
    
    // locking is based on this single object, all the static objects are initialized using this lock
    private static Object lock = new Object();
    private A2ApiControlImpl control;         // used for checking the added end certificates

    /**
     * The maps are created only by the first instance. Later instances reuse the existing
     * contents, so constructing a registry never empties it.
     */
    A2CertificateRegistry(A2ApiControl c) {
        
        synchronized (lock) {
            if (subjectIndex==null) {
                subjectIndex = new TreeMap();
            }
            if (certificatesByKey==null) {
                certificatesByKey = new TreeMap();
            }
        }

        // The cast requires the A2ApiControlImpl implementation; any other A2ApiControl type fails
        // here with ClassCastException.
        this.control = (A2ApiControlImpl)c;
    }

 	/**
     * Adds a certificate to this certificate registry. Items which are already in the registry
     * are replaced with this operation.
     *
     * @param certificate end certificate to be added to this certificate registry
     * @throws NullPointerException on an attempt to add null certificate
     * @throws java.security.cert.CertificateException on failed certificate verification
     * @throws java.security.SignatureException on failed certificate signature verification caused by SecurityException
     * @throws ApiException on failed certificate verification caused by the API library
     * @return if the certificate was already stored in this registry, the older object is returned,
     * otherwise null is returned
     */
    public X509Certificate add(X509Certificate certificate) throws CertificateException,SignatureException,ApiException {
        // A null date is passed on unchanged to the end-certificate check.
        return add(certificate,null);
    }

    /**
     * Adds a certificate to this certificate registry. Items which are already in the registry
     * are replaced with this operation.
     *
     * @param certificate end certificate to be added to this certificate registry
     * @param date the date of the best trusted time
     * @throws NullPointerException on an attempt to add null certificate
     * @throws java.security.cert.CertificateException on failed certificate verification
     * @throws java.security.SignatureException on failed certificate signature verification caused by SecurityException
     * @throws ApiException on failed certificate verification caused by the API library
     * @return if the certificate was already stored in this registry, the older object is returned,
     * otherwise null is returned
     */
	public X509Certificate add(X509Certificate certificate, java.util.Date date) throws CertificateException,SignatureException,ApiException {
        if (certificate==null)
            throw new NullPointerException("Null certificate");
        // The check runs before the lock is taken, so a rejected certificate leaves both maps
        // untouched and its exception reaches the caller.
        control.certificateChecker.checkEndCertificate(certificate,date);
        X509Certificate oldCert = null;

        synchronized (lock) {
            // The key is the lowercased RFC 2253 issuer name followed by the decimal serial. For
            // example, issuer CN=Test CA,O=Org with serial 42 gives "cn=test ca,o=org42". An equal
            // key replaces the stored certificate.
            oldCert = (X509Certificate)certificatesByKey.put(certificate.getIssuerX500Principal().getName().toLowerCase() + certificate.getSerialNumber ().toString(), certificate);

            // after getting the certificate which must not be null and a parsable certificate, add its index to the TreeMap
            TreeSet set = (TreeSet)subjectIndex.get(certificate.getSubjectX500Principal().getName().toLowerCase());
            if (set==null) {
                set = new TreeSet();
            }
            // if the certificate is already in, the same key String is built again
            set.add(certificate.getIssuerX500Principal().getName().toLowerCase() + certificate.getSerialNumber ().toString());
            // Putting the set back matters only for a newly created set; an existing set is stored
            // again as the same object.
            subjectIndex.put(certificate.getSubjectX500Principal().getName().toLowerCase(),set);
        }
        return oldCert;      	
    }

	/**
     * Adds certificates to this certificate registry.
     *
     * @param certificates array of end certificates to be added to this certificate registry
     * @throws NullPointerException on an attempt to add null certificates
     * @throws java.security.cert.CertificateException on failed certificate verification
     * @throws java.security.SignatureException on failed certificate signature verification caused by SecurityException
     * @throws ApiException on failed certificate verification caused by the API library
     * @return number of certificates newly added to this registry
     */
	public int addAll(X509Certificate[] certificates) throws CertificateException,SignatureException,ApiException {
        return addAll(certificates,null);
    }

    /**
     * Adds certificates to this certificate registry.
     *
     * @param certificates array of end certificates to be added to this certificate registry
     * @param date the date of the best trusted time
     * @throws NullPointerException on an attempt to add null certificates
     * @throws java.security.cert.CertificateException on failed certificate verification
     * @throws java.security.SignatureException on failed certificate signature verification caused by SecurityException
     * @throws ApiException on failed certificate verification caused by the API library
     * @return number of certificates newly added to this registry
     */
    public int addAll(X509Certificate[] certificates, java.util.Date date) throws CertificateException,SignatureException,ApiException {
        if (certificates==null)
            throw new NullPointerException("Null certificates");
        int added = 0;
        for (int i=0; i<certificates.length; i++) {
            // Only new keys are counted; a replaced certificate returns its predecessor and is not
            // counted. If one element fails, earlier ones stay registered and the exception ends
            // the loop. A null element throws NullPointerException.
            if (add(certificates[i],date)==null) added++;
        }
        return added;             
    }

    /**
     * Checks if certificate is already stored in this registry.
     * This method does not notify the A2ApiControl class about performance consuming
     * operations.
     *
     * @param certificate end certificate to be looked up in this certificate registry
     * @throws NullPointerException on an attempt to look up null certificate
     * @return true if the certificate is already in this registry
     */
	public boolean contains(X509Certificate certificate) {
        if (certificate==null)
            throw new NullPointerException("Null certificate");
        synchronized (lock) {
            // Matching uses issuer and serial only, so a different certificate object with the
            // same pair counts as contained.
            return certificatesByKey.containsKey(certificate.getIssuerX500Principal().getName().toLowerCase() + certificate.getSerialNumber ().toString());
        }            
    }
    
    /**
     * Returns the number of the certificates registed as other end entity certificates
     *
     * @return number of certificates in this registry
     */

	public int size() {
        synchronized (lock) {
            return certificatesByKey.size();
        }            
    }
    
    /**
     * Returns a list of the certificates containing the specified subject name.
     * This method does not notify the A2ApiControl class about performance consuming
     * operations.
     *
     * @param subjectName X.500 principal identifying the subject and containing the associated certificates
     * @return If the otherEECertRegistry does not contain a certificate containing the subjectName X500Principal,
     * the returned array will be empty and the length of the array will be zero.
     */

	public X509Certificate[] getCertificates(X500Principal subjectName) {
        if (subjectName==null)
            throw new NullPointerException("Null Subject X500Principal");
        X509Certificate[] found;
        // must be put into an arraylist
        ArrayList v = new ArrayList();
        synchronized (lock) {
            // Subject names are compared in lowercased RFC 2253 form, the same form add uses to
            // build the index key.
            TreeSet set = (TreeSet)subjectIndex.get(subjectName.getName().toLowerCase());
            if (set!=null) {
                Iterator iter = set.iterator();
                while (iter.hasNext()) {
                    // Certificates come back in ascending order of their issuer-plus-serial keys,
                    // because the set is a TreeSet.
                    v.add(certificatesByKey.get((String)iter.next()));
                }
            }
            // The array is built inside the lock, so it reflects one consistent state of both
            // maps.
            found = (X509Certificate[])v.toArray(new X509Certificate[v.size()]);
        }
        return  found;
	}
        
	/**
     * Returns a list of the certificates containing the specified subject name.
     * This method does not notify the A2ApiControl class about performance consuming
     * operations.
     *
     * @param subjectName X.500 name identifying the subject and containing the associated certificates
     * @throws NullPointerException on an null subject name
     * @return If the otherEECertRegistry does not contain a certificate containing the subjectName X500Principal,
     * the returned array will be empty and the length of the array will be zero.
     */

	public X509Certificate[] getCertificates(String subjectName) {
        if (subjectName==null)
            throw new NullPointerException("Null Subject Name");
        // Parsing through X500Principal normalizes the string before the lookup. A malformed name
        // throws IllegalArgumentException from the constructor.
        return getCertificates(new X500Principal(subjectName));
	}
    

    /**
     * Returns a Collection of the certificates.
     * 
     * @return Collection of the certificates, the Collection is a new object
     */
    public Collection getAll() {
        Vector v = new Vector();
        synchronized (lock) {
            // Values are copied into a new Vector, so later registry changes do not affect the
            // returned collection. The order follows the map keys.
            Iterator iter = this.certificatesByKey.values().iterator();
            while (iter.hasNext()) {
                v.add((X509Certificate)iter.next());
            }
        }
        return v;
    }
    
    /**
     * Removes a certificate from this certificate registry.
     * This method does not notify the A2ApiControl class about performance consuming
     * operations.
     *
     * @param certificate end certificate to be removed from this certificate registry
     * @return if the certificate was in this registry, the removed object is returned, otherwise returns null
     */

	public X509Certificate remove(X509Certificate certificate) {
        if (certificate==null)
            throw new NullPointerException("Null certificate");
        
        X509Certificate oldCert = null;

        synchronized (lock) {
            // The key must be built exactly as in add; otherwise the entry is not found and null
            // is returned.
            oldCert = (X509Certificate)certificatesByKey.remove(certificate.getIssuerX500Principal().getName().toLowerCase() + certificate.getSerialNumber ().toString());
            
            // remove its index from the subject index TreeMap
            TreeSet set = (TreeSet)subjectIndex.get(certificate.getSubjectX500Principal().getName().toLowerCase());
            if (set==null) {
                set = new TreeSet();
            }
            // the key String is built the same way as when the certificate was added
            set.remove(certificate.getIssuerX500Principal().getName().toLowerCase() + certificate.getSerialNumber ().toString());
            // After removal the subject keeps a possibly empty set in subjectIndex, and
            // getCertificates returns an empty array for it.
            subjectIndex.put(certificate.getSubjectX500Principal().getName().toLowerCase(),set);
        }
        return oldCert;
	}
    

    /**
     * Removes certificates from this certificate registry.
     *
     * @param certificates array of end certificates to be removed from this certificate registry
     * @throws NullPointerException on an attempt to remove null certificates
     * @return number of certificates removed
     */
	public int removeAll(X509Certificate[] certificates) {
        if (certificates==null)
            throw new NullPointerException("Null certificates");
        int removed = 0;
        for (int i=0; i<certificates.length; i++) {
            // Only certificates that were actually found are counted. A null element throws
            // NullPointerException and stops the loop, with earlier removals kept.
            if (remove(certificates[i])!=null) removed++;
        }
        return removed;             
    }
    


    /**
     * Clears the certificate registry.
     */
	public void clear() {
        // Both maps are cleared under one lock so no reader sees an index without its
        // certificates. Because the maps are static, this empties every registry instance.
        synchronized (lock) {
            subjectIndex.clear();
            certificatesByKey.clear();
        }
	}

    /**
     * Returns the certificate with the specified Issuer X.500 Principal and serial number.
     * Returns null if the certificate is not in the registry.
     * This method does not notify the A2ApiControl class about performance consuming operations.
     *
     * @param certIssuer A non-null Issuer X.500 Principal
     * @param serialNumber A non-null serial number
     * @throws NullPointerException
     * @return the found certificate or null
     */
 	public X509Certificate getCertificate(final X500Principal certIssuer, BigInteger serialNumber) throws java.lang.NullPointerException {
        if (certIssuer==null)
            throw new NullPointerException("Null Issuer X500Principal");
        if (serialNumber==null)
            throw new NullPointerException("Null serial number");

        X509Certificate cert = null;
        synchronized (lock) {
            // Same key form as add: the lowercased RFC 2253 issuer name followed by the decimal
            // serial.
            cert = (X509Certificate)certificatesByKey.get(certIssuer.getName().toLowerCase() + serialNumber.toString());
        }
        return cert;        
    }

 	/**
     * Returns the certificate with the specified Issuer X.500 Name and serial number.
     * Returns null if the certificate is not in the registry.
     * This method does not notify the A2ApiControl class about performance consuming operations.
     *
     * @param certIssuer A non-null Issuer X.500 Name
     * @param serialNumberStr A non-null serial number, in decimal representation
     * @throws NullPointerException
     * @return the found certificate or null
     */
 	public X509Certificate getCertificate(final String certIssuer, String serialNumberStr) throws java.lang.NullPointerException {
        if (certIssuer==null)
            throw new NullPointerException("Null issuer namel");
        if (serialNumberStr==null)
            throw new NullPointerException("Null serial number");

        X509Certificate cert = null;
        synchronized (lock) {
            // The issuer string is only lowercased, not parsed, so it matches only when it equals
            // the RFC 2253 form used by add. For example, "CN=Test CA,O=Org" with "42" finds key
            // "cn=test ca,o=org42".
            cert = (X509Certificate)certificatesByKey.get(certIssuer.toLowerCase() + serialNumberStr);
        }
        return cert;        
    }

    /**
     * Creates a view of all the certificates in this certificate registry.
     * The view includes all the certificates in this registry
     * that will be returned by the getCertificates(X500Principal subjectName) method.
     * This CertStore is a "snapshot" of this registry's certificates, and is not
     * synchronized with further updates to the registry.
     *
     * @return the CertStore containing all this registry's certificates
     * @throws NoSuchAlgorithmException if the "Collection" CertStore type is not supported
     * @throws InvalidAlgorithmParameterException if the parameters are not accepted by the CertStore
     */
    public CertStore createCertStore() throws NoSuchAlgorithmException,InvalidAlgorithmParameterException {
        // getAll supplies a fresh copy, so the CertStore is a snapshot. "Collection" is the
        // standard JCA CertStore type.
        return CertStore.getInstance("Collection",new CollectionCertStoreParameters(this.getAll()));
    }

}
