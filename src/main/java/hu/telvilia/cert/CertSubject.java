package hu.telvilia.cert;

import org.bouncycastle.x509.AttributeCertificateHolder;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.Certificate;

/**
 * The holder (subject) of an attribute certificate.
 */
public class CertSubject
{
    private final AttributeCertificateHolder holder;

    public CertSubject(AttributeCertificateHolder holder)
    {
        this.holder = holder;
    }

    public int getDigestedObjectType()
    {
        return holder.getDigestedObjectType();
    }

    public String getDigestAlgorithm()
    {
        return holder.getDigestAlgorithm();
    }

    public byte[] getObjectDigest()
    {
        return holder.getObjectDigest();
    }

    public String getOtherObjectTypeID()
    {
        return holder.getOtherObjectTypeID();
    }

    public Principal[] getEntityNames()
    {
        return holder.getEntityNames();
    }

    /**
     * @return the serial number of the holder's public key certificate, or null
     */
    public BigInteger getSerialNumber()
    {
        return holder.getSerialNumber();
    }

    /**
     * @return the issuer names of the holder's public key certificate, or null
     */
    public Principal[] getBaseCertificateIssuer()
    {
        return holder.getIssuer();
    }

    public boolean match(Certificate cert)
    {
        return holder.match(cert);
    }
}
