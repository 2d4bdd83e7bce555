/*
 * Contract for checking X509 certificates alone by role, for key usage, and along certificate
 * paths. Paths can be built, validated, or both in one call that returns a
 * CertPathBuilderAndValidatorResult. Most path methods come in three overloads that add an int
 * vasSpecialBehavior and then a Date dateDependentCheckDate. Issuer lookup and a search for
 * missing certificates help assemble paths, and the policy setters and getters at the end keep
 * settings on the checker object.
 */
package hu.telvilia.cryptosigno.api;

import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface CertificateChecker
{





    public void
    checkIntermediateCertificate(X509Certificate cert)
    throws CertificateException,
           SignatureException;





















    /**
     * Adds a Date for the checks that depend on time; the one-argument form leaves the choice of
     * date to the implementation.
     */
    public void
    checkIntermediateCertificate(X509Certificate cert,
                                 Date dateDependentCheckDate)
    throws CertificateException,
           SignatureException;





    public void
    checkEndCertificate(X509Certificate cert)
    throws CertificateException,
           SignatureException;





















    public void
    checkEndCertificate(X509Certificate cert,
                        Date dateDependentCheckDate)
    throws CertificateException,
           SignatureException;





    public void
    checkTrustAnchor(X509Certificate cert)
    throws CertificateException,
           SignatureException;






    /**
     * The date parameter here is named atTime, unlike dateDependentCheckDate in the other checks,
     * though both are plain Dates.
     */
    public void
    checkTrustAnchor(X509Certificate cert,
                     Date atTime)
    throws CertificateException,
           SignatureException;







    /**
     * Fails with either CertificateKeyUsageException, a CertificateException subtype, or
     * BadApiUsageException, an ApiException subtype, so a caller catching only
     * CertificateException misses the latter.
     */
    public void
    checkKeyUsage(X509Certificate cert,
                  int keyUsage)
    throws BadApiUsageException,

           CertificateKeyUsageException;















    /**
     * Takes an int vasJustification alongside the certificate and fails with the same two
     * exception types as checkKeyUsage.
     */
    public void
    checkOnlyNonRepudiationBitIsSet(X509Certificate cert,
                                    int vasJustification)
    throws BadApiUsageException,
           CertificateKeyUsageException;







    public CertPath
    buildCertPath(X509Certificate cert)
    throws CertPathBuilderException;













    public CertPath
    buildCertPath(X509Certificate cert,
                  int vasSpecialBehavior)
    throws CertPathBuilderException;































    /**
     * Widest build form; the shorter overloads drop the date and then the int.
     */
    public CertPath
    buildCertPath(X509Certificate cert,
                  Date dateDependentCheckDate,
                  int vasSpecialBehavior)
    throws CertPathBuilderException;





    public PKIXCertPathValidatorResult
    validateCertPath(CertPath certPath)
    throws CertPathValidatorException;













    public PKIXCertPathValidatorResult
    validateCertPath(CertPath certPath,
                     int vasSpecialBehavior)
    throws CertPathValidatorException;
























    /**
     * Widest validation form: success returns the standard PKIXCertPathValidatorResult, and
     * failure comes only as CertPathValidatorException.
     */
    public PKIXCertPathValidatorResult
    validateCertPath(CertPath certPath,
                     Date dateDependentCheckDate,
                     int vasSpecialBehavior)
    throws CertPathValidatorException;













    /**
     * Builds and validates in one call, so the exception of either stage can appear here.
     */
    public CertPathBuilderAndValidatorResult
    buildAndValidateCertPath(X509Certificate cert)
    throws CertPathBuilderException,
           CertPathValidatorException;

















    public CertPathBuilderAndValidatorResult
    buildAndValidateCertPath(X509Certificate cert,
                             int vasSpecialBehavior)
    throws CertPathBuilderException,
           CertPathValidatorException;















    public CertPathBuilderAndValidatorResult
    buildAndValidateCertPath(X509Certificate cert,
                             Date dateDependentCheckDate,
                             int vasSpecialBehavior)
    throws CertPathBuilderException,
           CertPathValidatorException;





















    /**
     * Takes the same parameters and declares the same exceptions as the three-argument
     * buildAndValidateCertPath, but is a separate method rather than a flag.
     */
    public CertPathBuilderAndValidatorResult
    buildAndValidateCertPathWithoutRevocationCheck(X509Certificate cert,
                                                   Date dateDependentCheckDate,
                                                   int vasSpecialBehavior)
    throws CertPathBuilderException,
           CertPathValidatorException;























    /**
     * The only build-and-validate method that also declares CertificateException and
     * SignatureException.
     */
    public CertPathBuilderAndValidatorResult
    buildAndValidateIAACertPath(X509Certificate cert)
    throws CertificateException,
           SignatureException,
           CertPathBuilderException,
           CertPathValidatorException;




    /**
     * Returns a boolean instead of throwing, unlike checkKeyUsage; checkCRLSignBit below does the
     * same.
     */
    public boolean
    checkKeyCertSignBit(X509Certificate cert);




    public boolean
    checkCRLSignBit(X509Certificate cert);





    public X509Certificate
    issuerOfCertificate(X509Certificate cert);













    /**
     * Adds a raw List intermediateCerts to the lookup, so its element type is not checked at
     * compile time.
     */
    public X509Certificate
    issuerOfCertificate(X509Certificate cert,
                        List intermediateCerts);




















    /**
     * Takes two caller lists, foundCerts and missingCerts, and returns a List.
     * NullPointerException is declared explicitly, so null arguments can be refused.
     */
    public List
    checkMissingCertificates(X509Certificate cert,
                             Date dateDependentCheckDate,
                             List foundCerts,
                             List missingCerts)
    throws CertPathBuilderException,
           NullPointerException;



    /**
     * These five setter and getter pairs carry the names of the matching PKIXParameters
     * properties. setInitialPolicies takes a raw Set, so element types are not checked at compile
     * time.
     */
    public void
    setExplicitPolicyRequired(boolean required);



    public boolean
    isExplicitPolicyRequired();



    public void
    setPolicyMappingInhibited(boolean inhibited);



    public boolean
    isPolicyMappingInhibited();



    public void
    setAnyPolicyInhibited(boolean inhibited);



    public boolean
    isAnyPolicyInhibited();



    public void
    setInitialPolicies(Set initialPolicies);



    public Set
    getInitialPolicies();



    public void
    setPolicyQualifiersRejected(boolean rejected);



    public boolean
    isPolicyQualifiersRejected();
}
