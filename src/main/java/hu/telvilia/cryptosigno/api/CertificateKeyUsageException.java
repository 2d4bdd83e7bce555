/*
 * CertificateException subtype with no behavior of its own. Its cause is attached with initCause
 * after super(msg); this is allowed once per instance, and the cause is unset at that point.
 */
package hu.telvilia.cryptosigno.api;

import java.security.cert.CertificateException;

public class CertificateKeyUsageException extends CertificateException
{
    public CertificateKeyUsageException()
    {
        super();
    }


    public CertificateKeyUsageException(String msg)
    {
        super(msg);
    }


    public CertificateKeyUsageException(String msg, Throwable cause)
    {
        super(msg);
        initCause(cause);
    }
}
