package hu.telvilia.cryptosigno.api;

import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * <p>
 *   The PersonalEECertRegistry is responsible for organising and managing
 *   end-entities' personal X.509 certificates.
 * </p>
 */

public interface PersonalEECertRegistry extends CertificateRegistry {

  /**
   * Adds a X.509 certificate to this registry.
   *
   * @param cert X.509 certificate to be added to this registry.
   * @return the added X.509 certificate
   * @throws java.security.cert.CertificateException if the certificate is an invalid EE
   */
  public X509Certificate add
         ( X509Certificate cert )
         throws CertificateException, SignatureException, ApiException;

  /**
   * Adds the X.509 certificate to this registry.
   *
   * @param cert X.509 certificate to be added to this registry.
   * @param particularDate Date for manual validation time set.
   * @return the added X.509 certificate
   * @throws java.security.cert.CertificateException if the certificate is an invalid EE
   */
  public X509Certificate add(X509Certificate cert, Date particularDate)
   throws CertificateException, SignatureException, ApiException;

  /**
   * Adds multiple X.509 certificates to this registry.
   *
   * @param cert X.509 certificate to be added to this registry.
   * @return the number of added X.509 certificates.
   * @throws java.security.cert.CertificateException if the certificate is an invalid EE
   */
  public int addAll(X509Certificate cert[])
         throws CertificateException, SignatureException, ApiException;

  /**
   * Adds multiple X.509 certificates to this registry.
   *
   * @param cert X.509 certificate to be added to this registry.
   * @param validationDate Date for manual validation time set.
   * @return the number of added X.509 certificates.
   * @throws java.security.cert.CertificateException if the certificate is an invalid EE
   */
  public int addAll(X509Certificate cert[], Date validationDate)
   throws CertificateException, SignatureException, ApiException;

  /**
   * Checks if the specified certificate is included in this registry.
   *
   * @param cert X.509 certificate to be checked.
   * @return <ul>
   *           <li> <b>true</b> if this registry contains the specified certificate.
   *           <li> <b>false</b> if this registry does not contain the specified certificate.
   *         </ul>
   */
  public boolean contains(X509Certificate cert);

  /**
   * Returns the number of registered personal X.509 certificates.
   *
   * @return Number of registered personal X.509 certificate.
   */
  public int size();

  /**
   * Returns certificates whose Subject equals to subject or whose subjectAltName
   * contains subject as an DN.
   *
   * @param subject Properly initiated X500Principal.
   * @return Array of certificates
   */
  public X509Certificate[] getCertificates(X500Principal subject);
  
  /**
   * Returns certificates whose Subject equals to subject or whose subjectAltName
   * contains subject as an DN.
   *
   * @param subject String of the subject DN.
   * @return Array of certificates
   */
  public X509Certificate[] getCertificates(String subject);

  /**
   * Returns all certificate elements.
   *
   * @return Collection of personal EE certificate elements.
   */
  public Collection getAll();

  /**
   * Removes the specified cerificate from this registry.
   *
   * @param cert X.509 certificate to be removed.
   * @return the specified X.509 certificate or null if this registry does
   *         not contain the specified certificate.
   */
  public X509Certificate remove(X509Certificate cert);


  /**
   * Removes the specified certificates from this registry.
   *
   * @param cert X.509 certificate to be removed.
   * @return number of removed certificates from this registry.
   */
  public int removeAll(X509Certificate cert[]);


  /**
   * Clears the registry.
   */
  public void clear();


  /**
   * Retrieves a particular certificate from the registry. The particular certificate is searched using the
   * certificate's already standardized primary identifiers: the X.500 principal of the CA's DN and the
   * certificate's serial number.
   */
  public X509Certificate getCertificate(X500Principal X500Principal, BigInteger serialNumber)
   throws NullPointerException;


  /**
   * Retrieves a particular certificate from the registry. This method does the following:
   * translates the given string parameters to their corresponding X500Principal and BigInteger objects, and
   * then call the other version of getCertificate().
   */
  public X509Certificate getCertificate(String issuerStringDN, String serialNumberStringHexadecimal)
   throws NullPointerException;

}
