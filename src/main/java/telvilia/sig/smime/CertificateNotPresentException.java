package telvilia.sig.smime;

import java.security.cert.CertificateException;

/**
 * No RecipientInfo could be found that matches a certificate.
 */
public class CertificateNotPresentException extends CertificateException
{
    /**
     * Only constructor available.
     */
    public CertificateNotPresentException(String reason)
    {
        super(reason);
    }
}
