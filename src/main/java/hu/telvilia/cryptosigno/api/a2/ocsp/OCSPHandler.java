/*
 * Declares a component that fetches OCSP responses for certificates as raw bytes and reads a
 * certificate's status out of such a response.
 */
package hu.telvilia.cryptosigno.api.a2.ocsp;

import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.OCSPVerifyException;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertificateStatus;

import java.security.cert.X509Certificate;

public interface OCSPHandler {

    byte[] requestOCSP(X509Certificate target)
            throws OCSPException, OCSPDecodeException,OCSPVerifyException;

    byte[] requestOCSP(X509Certificate target, X509Certificate issuer)
            throws OCSPException, OCSPDecodeException,OCSPVerifyException;

    /**
     * The array overloads request status for several certificates in one call, with targets and
     * issuers passed as separate arrays.
     */
    byte[] requestOCSP(X509Certificate[] target, X509Certificate[] issuer)
            throws OCSPException, OCSPDecodeException,OCSPVerifyException;

    byte[] requestOCSP(X509Certificate[] targetOrFull)
            throws OCSPException, OCSPDecodeException,OCSPVerifyException;

    /**
     * The status is read from the response bytes passed in; the overload without an issuer leaves
     * finding the issuer to the implementation.
     */
    CertificateStatus getCertStatus(X509Certificate target, X509Certificate issuer, byte[] ocspResponse)
    		throws OCSPDecodeException,OCSPException;

    CertificateStatus getCertStatus(X509Certificate target, byte[] ocspResponse)
    		throws OCSPDecodeException,OCSPException;

}
