package hu.telvilia.cryptosigno.api;

import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * <p/>
 * The TrustAnchorRegistry is responsible for organising and managing trust anchors.
 * It contains a collection of trust anchors and a set of methods which make
 * possible to get, add, remove or check the contained trust anchors.
 *
 * @see java.security.cert.TrustAnchor
 */

public interface TrustAnchorRegistry extends CertificateRegistry
{

   /**
    * Adds the X.509 certificate to the TrustAnchorRegistry.
    *
    * @param cert X.509 certificate to be added.
    * @return the TrustAnchor which belongs to the registered certificate.
    * @throws java.security.cert.CertificateException If the certificate cannot be converted to a TrustAnchor
    * @throws SignatureException                      If the self signed certificate does not formed valid TrustAnchor
    */
   public TrustAnchor add(X509Certificate cert)
   throws CertificateException, SignatureException;

   /**
    * Adds the X.509 certificate to the TrustAnchorRegistry.
    *
    * @param cert           X.509 certificate to be added.
    * @param verificationTime For manual validation time set.
    * @return the trust anchor which belongs to the registered certificate.
    * @throws java.security.cert.CertificateException If the certificate cannot be converted to a TrustAnchor
    * @throws SignatureException                      If the self signed certificate does not formed valid TrustAnchor
    */
   public TrustAnchor add(X509Certificate cert, Date verificationTime)
   throws CertificateException, SignatureException;

   /**
    * Adds the TrustAnchor to the TrustAnchorRegistry.
    *
    * @param trustAnchor TrustAnchor to be added.
    * @return the TrustAnchor which belongs to the registered certificate.
    * @throws java.security.cert.CertificateException If the certificate cannot be converted to a TrustAnchor
    * @throws SignatureException                      If the self signed certificate does not formed valid TrustAnchor
    */
   public TrustAnchor add(TrustAnchor trustAnchor)
   throws CertificateException, SignatureException;

   /**
    * Adds the TrustAnchor to the TrustAnchorRegistry.
    *
    * @param trustAnchor  TrustAnchor to be added to the TrustAnchorRegistry.
    * @param verificationTime For manual validation time set.
    * @return the TrustAnchor which belongs to the registered certificate.
    * @throws java.security.cert.CertificateException If the certificate cannot be converted to a TrustAnchor
    * @throws SignatureException                      If the self signed certificate does not formed valid TrustAnchor
    */
   public TrustAnchor add(TrustAnchor trustAnchor, Date verificationTime)
   throws CertificateException, SignatureException;

   /**
    * Adds the X.509 certificates to the TrustAnchorRegistry.
    *
    * @param cert X.509 certificate to be added.
    * @return the number of added TrustAnchor
    * @throws java.security.cert.CertificateException If the certificate cannot be converted to a TrustAnchor
    * @throws SignatureException                      If the self signed certificate does not formed valid TrustAnchor
    */
   public int addAll(X509Certificate cert[])
   throws CertificateException, SignatureException;

   /**
    * Adds the X.509 certificates to the TrustAnchorRegistry.
    *
    * @param cert           X.509 certificate to be added.
    * @param verificationTime For manual validation time set.
    * @return the number of added TrustAnchor
    * @throws java.security.cert.CertificateException If the certificate cannot be converted to a TrustAnchor
    * @throws SignatureException                      If the self signed certificate does not formed valid TrustAnchor
    */
   public int addAll(X509Certificate cert[], Date verificationTime)
   throws CertificateException, SignatureException;

   /**
    * Adds the TrustAnchors to the TrustAnchorRegistry.
    *
    * @param trustAnchor TrustAnchor which to be added into the registry.
    * @return the number of added TrustAnchor
    * @throws java.security.cert.CertificateException If the certificate cannot be converted to a TrustAnchor
    * @throws SignatureException                      If the self signed certificate does not formed valid TrustAnchor
    */
   public int addAll(TrustAnchor trustAnchor[])
   throws CertificateException, SignatureException;

   /**
    * Adds the TrustAnchors to the TrustAnchorRegistry.
    *
    * @param trustAnchor  TrustAnchor to be added into the registry.
    * @param verificationTime For manual validation time set.
    * @return the number of added TrustAnchor
    * @throws java.security.cert.CertificateException If the certificate cannot be converted to a TrustAnchor
    * @throws SignatureException                      If the self signed certificate does not formed valid TrustAnchor
    */
   public int addAll(TrustAnchor trustAnchor[], Date verificationTime)
   throws CertificateException, SignatureException;

   /**
    * Removes the X.509 certificate from the TrustAnchorRegistry.
    *
    * @param cert X.509 certificate to be removed.
    * @return the X.509 TrustAnchor which belong to the removed certificate or null if this registry
    *         does not contain the specified certificate
    */
   public TrustAnchor remove(X509Certificate cert);

   /**
    * Removes the TrustAnchor from the TrustAnchorRegistry.
    *
    * @param t TrustAnchor to be removed.
    * @return the removed TrustAnchor or null if this registry does not contain
    *         the specified TrustAnchor.
    */
   public TrustAnchor remove(TrustAnchor t);

   /**
    * Removes the X.509 certificates from the TrustAnchorRegistry.
    *
    * @param cert X.509 certificate to be removed.
    * @return The number of removed certificates.
    */
   public int removeAll(X509Certificate cert[]);

   /**
    * Removes the TrustAnchors from the TrustAnchorRegistry.
    *
    * @param trustAnchor TrustAnchor to be removed.
    * @return the number of removed TrustAnchor.
    */
   public int removeAll(TrustAnchor trustAnchor[]);

   /**
    * Clears the Registry.
    */
   public void clear();

   /**
    * Searches the TrustAnchorRegistry for TrustAnchor.
    *
    * @param trustAnchor TrustAnchor to be checked.
    * @return <b>true</b> if this registry contains the specified TrustAnchor.
    */
   public boolean contains(TrustAnchor trustAnchor);

   /**
    * Searches the TrustAnchorRegistry for a trust anchor, more precisely the
    * corresponding certificate.
    * @param cert certificate to be checked
    * @return <b>true</b> if this registry contains the specified X.509 certificate.
    */
   public boolean contains(X509Certificate cert);

   /**
    * Returns the TrustAnchor of a specified X.509 certificate if exists in this registry, otherwise null
    */
   public TrustAnchor get(X509Certificate cert);

   /**
    * Retrieves a particular TrustAnchor from the TrustAnchorRegistry for a specified
    * DN and the certificate's serial number.
    *
    * @param subjectDN DN which belongs to the X.509 certificate
    * @param serialNumber serial number of the X.509 certificate
    * @return the TrustAnchor if the certificate exists, otherwise null.
    */
   public TrustAnchor get(X500Principal subjectDN, BigInteger serialNumber);

   /**
    * Retrieves a particular TrustAnchor from the TrustAnchorRegistry.
    * This method does the following:
    * translates the given string parameters to their corresponding X500Principal and BigInteger objects, and
    * then call the other version of get().
    *
    * @param issuerStringDN CA's DN which belongs to the certificate
    * @param serialNumberStringHexadecimal Hexadecimal serial number of the specified X.509 certificate
    * @return the TrustAnchor if the certificate exists, otherwise null.
    */
   public TrustAnchor get(String issuerStringDN, String serialNumberStringHexadecimal);

   /**
    * Returns the X.509 certificates which belongs to the specified subject Principal.
    *
    * @param subject subject's X.500 principal
    * @return the certificates which belongs to the specified X.500Principal subject,
    *         an empty array if no such certificate found.
    */
   public X509Certificate[] getCertificates(X500Principal subject);

   /**
    * Returns the X.509 certificates which belongs to the specified subject String.
    *
    * @param subject subject's String
    * @return the certificates which belongs to the specified subject,
    *         an empty array if no such certificate found.
    */
   public X509Certificate[] getCertificates(String subject);

   /**
    * Returns the number of registered TrustAnchors.
    *
    * @return number of registered TrustAnchors.
    */
   public int size();

   /**
    * Returns all TrustAnchor elements.
    *
    * @return Collection of TrustAnchor elements.
    */
   public Collection getAll();

}
