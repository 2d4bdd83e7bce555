/*
 * Stores X509 CRLs in one static set that every instance shares, guarded by one static lock. add
 * accepts a CRL only after api.crlChecker.checkCRL passes; every read and write of the set happens
 * inside the lock. getCRLs matches CRLs by issuer name; getCRLsByIssuerCert then keeps only those
 * whose signature verifies with the issuer's key; getCRLsForTargetCert first finds the target's
 * issuer through api.certificateChecker. removeOldCRLs drops CRLs whose nextUpdate plus a grace
 * period in days has passed.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiControl;
import hu.telvilia.cryptosigno.api.CRLRegistry;
import hu.telvilia.cryptosigno.api.Callback;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.Util;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

/**
 * A thread-safe CRL storage implementation.
 * <p>
 * The stored CRLs are shared by all instances of this class.
 * </p>
 *
 */
class A2CRLRegistry implements CRLRegistry {

    /**
     * Shared by all instances; being a HashSet, a CRL equal to one already stored under
     * X509CRL.equals, which compares encoded forms, is not added twice.
     */
    private static HashSet crls;
    /**
     * Guards every access to crls, including its lazy creation in the constructor.
     */
    private static Object lock = new Object();
    private A2ApiControlImpl api;
    private Callback callback;

    /**
     * The first instance creates the set under the lock; later instances reuse it, so their
     * contents are the same.
     */
    A2CRLRegistry(A2ApiControl api) {
        synchronized(lock) {
            if(crls == null) crls = new HashSet();

        }
        this.api = (A2ApiControlImpl)api;
    }

    public boolean add(X509CRL crl)
        throws CRLException, SignatureException, CertificateException {
        return add(crl, null);
    }

    public boolean add(X509CRL crl, Date reverifyAtTime)
        throws CRLException, SignatureException, CertificateException {
        if(crl == null) throw new NullPointerException("Null CRL");
        // Verification runs before the lock is taken, so a CRL that fails throws here and never
        // reaches the set, and other threads are not held up meanwhile.
        api.crlChecker.checkCRL(crl, reverifyAtTime);
        boolean added = false;
        synchronized(lock) {
            // False when an equal CRL is already stored.
            added = crls.add(crl);

        }
        return added;
    }

    public int addAll(X509CRL[] crls)
        throws CRLException, SignatureException, CertificateException {
        return addAll(crls, null);
    }

    /**
     * Adds CRL and calls the callback if registered.
     *
     * @see Callback#callback(int,java.lang.String,java.lang.Object)
     */
    public boolean add(X509CRL crl, Date reverifyAtTime, ApiControl params)
        throws CRLException, SignatureException, CertificateException {
        boolean added = add(crl, reverifyAtTime);
        // The callback fires only through this overload and only when the CRL was newly added, not
        // for duplicates.
        if(added && callback!=null) callback.callback(Callback.STEP_FINISHED, "CRL added", crl);
        return added;
    }

    public int addAll(X509CRL[] crls, Date reverifyAtTime)
        throws CRLException, SignatureException, CertificateException {
        // A null element makes add throw partway through, leaving the earlier elements already
        // stored.
        if(crls == null) throw new NullPointerException("Null CRLs");
        int added = 0;
        for(int i=0; i<crls.length; i++) {
            if(add(crls[i], reverifyAtTime)) added++;
        }
        return added;
    }

    public boolean contains(X509CRL crl) {
        if(crl == null) throw new NullPointerException("Null CRL");
        boolean contains = false;
        synchronized(lock) {
            contains = crls.contains(crl);
        }
        return contains;
    }

    public int size() {
        int size = 0;
        synchronized(lock) {
            size += crls.size();
        }
        return size;
    }

    public X509CRL[] getCRLs(X500Principal issuer) {
        if(issuer == null) throw new NullPointerException("Null Issuer X500Principal");
        ArrayList crl_list = new ArrayList();
        X509CRL crl;
        synchronized(lock) {
            for(Iterator i=crls.iterator(); i.hasNext();) {
                crl = (X509CRL)i.next();
                // Names are compared as X500Principal.getName strings ignoring case, so a CRL
                // matches when its issuer name equals the requested one in that form.
                if(crl.getIssuerX500Principal().getName().equalsIgnoreCase(issuer.getName()))
                    crl_list.add(crl);
            }
        }
        return (X509CRL[])crl_list.toArray(new X509CRL[crl_list.size()]);
    }

    public X509CRL[] getCRLs(String issuer) {
        if(issuer == null) throw new NullPointerException("Null Issuer Name");
        return getCRLs(new X500Principal(issuer));
    }

    public X509CRL[] getCRLsByIssuerCert(X509Certificate issuer) {
        if(issuer == null) throw new NullPointerException("Null Issuer Cert");
        // Candidates are found by name first; each is then kept only if its signature verifies
        // with this certificate's public key, so the result can be empty even when names match.
        X509CRL[] issuer_crls = getCRLs(issuer.getSubjectX500Principal());
        ArrayList crl_list = new ArrayList();
        for(int i=0; i<issuer_crls.length; i++) {
            X509CRL crl = issuer_crls[i];
            try {
                api.crlChecker.verifySignature(crl, issuer.getPublicKey());
                crl_list.add(crl);
            } catch(Exception e) {
                // CRLs that fail verification with the issuer's key are skipped
            }
        }
        return (X509CRL[])crl_list.toArray(new X509CRL[crl_list.size()]);

    }

    public X509CRL[] getCRLsForTargetCert(X509Certificate target)
        throws UnknownCertificateIssuerException {
        if(target == null) throw new NullPointerException("Null Target Cert");
        // Without a known issuer no CRL can be verified, so the failure reports the issuer name
        // and the full target certificate.
        X509Certificate issuerCert = api.certificateChecker.issuerOfCertificate(target);
        if(issuerCert == null) {
            StringBuffer sb = new StringBuffer("Unknown issuer: ");
            sb.append(target.getIssuerX500Principal().getName());
            StringBuffer sb2 = new StringBuffer(sb);
            sb2.append("\n").append(Util.CertificateToString(target));
            throw new UnknownCertificateIssuerException(sb2.toString());
        }
        return getCRLsByIssuerCert(issuerCert);
    }

    public Collection getAll() {
        // Returns a snapshot copied under the lock, so callers can iterate without holding it, and
        // changes to the returned Vector do not touch the registry.
        Vector vector = new Vector();
        synchronized(lock) {
            for(Iterator i=crls.iterator(); i.hasNext();) {
                vector.add(i.next());
            }
        }
        return vector;
    }

    public boolean remove(X509CRL crl) {
        if(crl == null) throw new NullPointerException("Null CRL");
        boolean removed = false;
        synchronized(lock) {
            removed = crls.remove(crl);
        }
        return removed;
    }

    public int removeAll(X509CRL[] crls) {
        if(crls == null) throw new NullPointerException("Null CRLs");
        int removed = 0;
        for(int i=0; i<crls.length; i++) {
            if(remove(crls[i])) removed++;
        }
        return removed;
    }

    public void clear() {
        synchronized(lock) {
            crls.clear();
        }
    }

    public CertStore createCertStore()
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        // Built from a snapshot, so CRLs added or removed later are not reflected in the returned
        // store.
        return CertStore.getInstance("Collection",
                                     new CollectionCertStoreParameters(getAll())
        );
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * A CRL is removed once today is after nextUpdate plus afterday days: with nextUpdate on day D
     * and afterday 3, it goes on any call after day D+3; with 0 it goes as soon as nextUpdate has
     * passed. CRLs without nextUpdate are never removed.
     */
    public int removeOldCRLs(int afterday) throws IllegalArgumentException {
        if(afterday < 0) throw new IllegalArgumentException("afterday must be >= 0");
        int removed = 0;
        Date today = new Date();
        GregorianCalendar gc;
        X509CRL crl;
        Vector datedouts = new Vector();

        synchronized(lock) {
            for(Iterator i = crls.iterator(); i.hasNext();) {
                crl = (X509CRL)i.next();
                boolean ok = true;
                if(crl.getNextUpdate() != null) {
                    gc = new GregorianCalendar();
                    gc.setTime(crl.getNextUpdate());
                    gc.add(Calendar.DAY_OF_MONTH, afterday);
                    if(today.after(gc.getTime())) {
                        ok = false;
                    }
                }
                if(!ok) datedouts.addElement(crl);
            }

            // Removal happens after the iteration finishes, since removing during it would break
            // the iterator; remove takes the same lock again, which Java's reentrant monitors
            // allow.
            for(int i=0, imax=datedouts.size(); i<imax; ++i) {
                if(remove((X509CRL)datedouts.elementAt(i))) ++removed;
            }
        }
        return removed;
    }

}
