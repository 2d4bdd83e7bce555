/*
 * Contract for a store of X509CRLs that can be filled one at a time or in bulk, optionally as of a
 * given time and, for one add form, under an ApiControl. It can be queried by issuer name, issuer
 * certificate or target certificate, pruned by age, emptied, and exported as a CertStore. Adding
 * declares the same checked exceptions as CRLChecker, and a Callback can be registered.
 */
package hu.telvilia.cryptosigno.api;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public interface CRLRegistry
{













    public boolean
    add(X509CRL crl)
    throws CRLException,
           SignatureException,
           CertificateException;
















    public boolean
    add(X509CRL crl,
        Date atTime)
    throws CRLException,
           SignatureException,
           CertificateException;
























    public boolean
    add(X509CRL crl,
        Date atTime,
        ApiControl control)
    throws CRLException,
           SignatureException,
           CertificateException;









    public int
    addAll(X509CRL[] crls)
    throws CRLException,
           SignatureException,
           CertificateException;












    public int
    addAll(X509CRL[] crls,
           Date atTime)
    throws CRLException,
           SignatureException,
           CertificateException;




    public boolean
    contains(X509CRL crl);




    public int
    size();





    public X509CRL[]
    getCRLs(X500Principal ofCA);




    public X509CRL[]
    getCRLs(String ofCA);





    public X509CRL[]
    getCRLsByIssuerCert(X509Certificate cert);




    /**
     * The only lookup here that declares an exception, UnknownCertificateIssuerException; the
     * other getCRLs methods declare none.
     */
    public X509CRL[]
    getCRLsForTargetCert(X509Certificate cert)
    throws UnknownCertificateIssuerException;




    public Collection
    getAll();







    public boolean
    remove(X509CRL crl);







    public int
    removeAll(X509CRL[] crls);




    public void
    clear();




    /**
     * Declares the checked exceptions of CertStore.getInstance, so callers handle it as they would
     * creating a CertStore directly.
     */
    public CertStore
    createCertStore()
    throws NoSuchAlgorithmException,
           InvalidAlgorithmParameterException;









    public void
    setCallback(Callback callback);



















    /**
     * IllegalArgumentException is unchecked; listing it marks that some olderThanDays values can
     * be rejected.
     */
    public int
    removeOldCRLs(int olderThanDays)
    throws IllegalArgumentException;
}
