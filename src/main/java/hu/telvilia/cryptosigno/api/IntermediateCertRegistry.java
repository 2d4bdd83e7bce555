/*
 * Registry of intermediate X509 certificates that extends CertificateRegistry. Certificates can be
 * added one at a time or in bulk, optionally as of a given time, then checked for membership and
 * counted. They can be found by subject or by a name and serial number pair, then removed or
 * cleared. Subject lookups accept either an X500Principal or a String.
 */
package hu.telvilia.cryptosigno.api;

import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public interface IntermediateCertRegistry extends CertificateRegistry
{












    /**
     * Returns an X509Certificate instead of the boolean that CRLRegistry.add gives. Besides
     * certificate and signature failures it declares ApiException.
     */
    public X509Certificate
    add(X509Certificate cert)
    throws CertificateException,
           SignatureException,
           ApiException;













    public X509Certificate
    add(X509Certificate cert,
        Date atTime)
    throws CertificateException,
           SignatureException,
           ApiException;









    /**
     * Returns an int and declares the same exceptions as add.
     */
    public int
    addAll(X509Certificate[] certs)
    throws CertificateException,
           SignatureException,
           ApiException;










    public int
    addAll(X509Certificate[] certs,
           Date atTime)
    throws CertificateException,
           SignatureException,
           ApiException;




    public boolean
    contains(X509Certificate cert);




    public int
    size();






    public X509Certificate[]
    getCertificates(X500Principal forSubject);






    public X509Certificate[]
    getCertificates(String forSubject);




    /**
     * Redeclares CertificateRegistry.getAll with the same signature, so one implementation serves
     * both interfaces.
     */
    public Collection
    getAll();







    /**
     * Returns an X509Certificate, unlike CRLRegistry.remove, which returns a boolean.
     */
    public X509Certificate
    remove(X509Certificate cert);







    public int
    removeAll(X509Certificate[] certs);




    public void
    clear();







    /**
     * Looks up by sn and serialNumber; NullPointerException is declared, so null arguments can be
     * refused.
     */
    public X509Certificate
    getCertificate(X500Principal sn,
                   BigInteger serialNumber)
    throws NullPointerException;








    /**
     * The String form also takes the serial number as a String, so the text format it accepts is
     * set by the implementation.
     */
    public X509Certificate
    getCertificate(String sn,
                   String serialNumber)
    throws NullPointerException;
}
