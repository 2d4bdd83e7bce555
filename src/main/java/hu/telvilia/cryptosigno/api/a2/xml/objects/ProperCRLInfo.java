package hu.telvilia.cryptosigno.api.a2.xml.objects;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Describes the CRL a certificate needs: the certificate, its kind (0: other, 1: signer,
 * 2: time stamp signer, 3: OCSP signer), whether it is the end certificate of its path and the
 * date the CRL must cover.
 */
public class ProperCRLInfo
{
    protected X509Certificate Certificate;
    protected int CertificateType;
    protected boolean ForEndCertificate;
    protected Date BaseDate;

    public ProperCRLInfo(X509Certificate certificate, int certificateType, boolean forEndCertificate, Date baseDate)
    throws NullPointerException
    {
        if (null == certificate)
        {
            throw new NullPointerException("null certificate");
        }
        if (null == baseDate)
        {
            throw new NullPointerException("null basedate");
        }
        this.Certificate = certificate;
        this.CertificateType = certificateType;
        this.ForEndCertificate = forEndCertificate;
        this.BaseDate = baseDate;
    }

    public X509Certificate getCertificate()
    {
        return this.Certificate;
    }

    public int getCertificateType()
    {
        return this.CertificateType;
    }

    public boolean isForEndCertificate()
    {
        return this.ForEndCertificate;
    }

    public Date getBaseDate()
    {
        return this.BaseDate;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ProperCRLInfo))
        {
            return false;
        }
        ProperCRLInfo other = (ProperCRLInfo) o;
        return this.Certificate.equals(other.Certificate)
            && this.CertificateType == other.CertificateType
            && this.ForEndCertificate == other.ForEndCertificate
            && this.BaseDate.equals(other.BaseDate);
    }

    public int hashCode()
    {
        return this.Certificate.hashCode() ^ this.BaseDate.hashCode() ^ this.CertificateType;
    }

    public String toString()
    {
        return "[ProperCRLInfo: " + this.Certificate.getSubjectX500Principal() + ", type=" + this.CertificateType
            + ", end=" + this.ForEndCertificate + ", date=" + this.BaseDate + "]";
    }
}
