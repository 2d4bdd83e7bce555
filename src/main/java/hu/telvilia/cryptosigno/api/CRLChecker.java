/*
 * Contract for checking an X509CRL either now or as of a given time. Both methods return nothing,
 * so a failed check can only be reported by throwing CRLException, SignatureException or
 * CertificateException.
 */
package hu.telvilia.cryptosigno.api;

import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.Date;

public interface CRLChecker
{










    public void
    checkCRL(X509CRL crl)
    throws CRLException,
           SignatureException,
           CertificateException;










    public void
    checkCRL(X509CRL crl,
             Date atTime)
    throws CRLException,
           SignatureException,
           CertificateException;
}
