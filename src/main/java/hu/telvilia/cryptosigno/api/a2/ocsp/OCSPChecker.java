/*
 * Declares how an OCSP response is read and checked against a target certificate: extracting its
 * status, rendering it as text, checking it for a given moment, and verifying it.
 */
package hu.telvilia.cryptosigno.api.a2.ocsp;

import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.OCSPVerifyException;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertificateStatus;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;

import java.security.cert.X509Certificate;
import java.util.Date;

public interface OCSPChecker {

    CertificateStatus getCertStatus(X509Certificate target, byte[] ocspResponse)
            	throws UnknownCertificateIssuerException,OCSPDecodeException,OCSPException;

    String toString(byte[] ocspResponse, boolean hideTrustedList)
            	throws OCSPDecodeException;

    /**
     * utcOnDateTime is the moment the response is checked against.
     */
    void checkOCSPResponse(X509Certificate target, byte[] ocspResponse, Date utcOnDateTime)
                throws OCSPDecodeException,OCSPVerifyException,UnknownCertificateIssuerException;

	/**
	 * The two overloads take either an already parsed response or its raw bytes.
	 */
	void verifyOCSPResponse(OCSPResponse_ ocspResponse) throws OCSPVerifyException;
	void verifyOCSPResponse(byte[] ocspResponseData) throws OCSPVerifyException;

}
