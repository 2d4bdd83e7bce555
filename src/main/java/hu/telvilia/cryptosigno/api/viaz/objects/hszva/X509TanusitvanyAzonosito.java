package hu.telvilia.cryptosigno.api.viaz.objects.hszva;

import java.security.cert.X509Certificate;

/**
 * Identifies an X.509 certificate by its issuer and serial number, with the certificate itself
 * if asked.
 */
public class X509TanusitvanyAzonosito {

    protected X509Certificate Certificate;
    protected boolean IncludeCertificate;

    public X509TanusitvanyAzonosito(X509Certificate certificate, boolean includecertificate) throws NullPointerException {
        if (certificate == null) {
            throw new NullPointerException("null certificate");
        }
        this.Certificate = certificate;
        this.IncludeCertificate = includecertificate;
    }

    public X509Certificate getCertificate() { return Certificate; }
    public boolean isIncludeCertificate() { return IncludeCertificate; }
}
