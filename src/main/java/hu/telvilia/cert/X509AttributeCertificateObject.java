package hu.telvilia.cert;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.AttributeCertificate;
import org.bouncycastle.x509.X509Attribute;
import org.bouncycastle.x509.X509V2AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 v2 attribute certificate (RFC 3281), read from its DER encoding.
 */
public class X509AttributeCertificateObject
    implements X509CertExt, X509Base
{
    private final X509V2AttributeCertificate cert;
    private final AttributeCertificate structure;

    public X509AttributeCertificateObject(InputStream encoded)
        throws IOException
    {
        this(new X509V2AttributeCertificate(encoded));
    }

    public X509AttributeCertificateObject(byte[] encoded)
        throws IOException
    {
        this(new ByteArrayInputStream(encoded));
    }

    private X509AttributeCertificateObject(X509V2AttributeCertificate cert)
        throws IOException
    {
        this.cert = cert;
        this.structure = AttributeCertificate.getInstance(ASN1Object.fromByteArray(cert.getEncoded()));
    }

    /**
     * @return the ASN.1 structure of the certificate
     */
    public AttributeCertificate getAttributeCertificate()
    {
        return structure;
    }

    public int getVersion()
    {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber()
    {
        return cert.getSerialNumber();
    }

    public Date getNotBefore()
    {
        return cert.getNotBefore();
    }

    public Date getNotAfter()
    {
        return cert.getNotAfter();
    }

    public CertSubject getHolder()
    {
        return new CertSubject(cert.getHolder());
    }

    public CertSubject getSubject()
    {
        return getHolder();
    }

    public CertIssuer getIssuer()
    {
        return new CertIssuer(structure.getAcinfo().getIssuer());
    }

    /**
     * @return the attributes of the certificate
     */
    public CertExtension[] getExtensions()
    {
        return toExtensions(cert.getAttributes());
    }

    /**
     * @return the attributes of the given type, or null if there is none
     */
    public CertExtension[] getExtensionsByName(String oID)
    {
        return toExtensions(cert.getAttributes(oID));
    }

    /**
     * @return the bits of the key usage extension (nine at least), or null if it is absent
     */
    public boolean[] getKeyUsage()
    {
        byte[] value = cert.getExtensionValue("2.5.29.15");
        if (value == null)
        {
            return null;
        }
        try
        {
            DERBitString bits = DERBitString.getInstance(
                ASN1Object.fromByteArray(ASN1OctetString.getInstance(ASN1Object.fromByteArray(value)).getOctets()));
            byte[] bytes = bits.getBytes();
            int length = (bytes.length * 8) - bits.getPadBits();
            boolean[] keyUsage = new boolean[(length < 9) ? 9 : length];
            for (int i = 0; i != length; i++)
            {
                keyUsage[i] = (bytes[i / 8] & (0x80 >>> (i % 8))) != 0;
            }
            return keyUsage;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("can't process key usage extension: " + e.getMessage(), e);
        }
    }

    public void checkValidity()
        throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity();
    }

    public void checkValidityAt(Date date)
        throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity(date);
    }

    public byte[] getSignature()
    {
        return cert.getSignature();
    }

    public void verify(PublicKey key, String providerName)
        throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
               NoSuchProviderException, SignatureException
    {
        cert.verify(key, providerName);
    }

    public byte[] getEncoded()
        throws IOException
    {
        return cert.getEncoded();
    }

    public byte[] getExtensionValue(String oid)
    {
        return cert.getExtensionValue(oid);
    }

    public Set getCriticalExtensionOIDs()
    {
        return cert.getCriticalExtensionOIDs();
    }

    public Set getNonCriticalExtensionOIDs()
    {
        return cert.getNonCriticalExtensionOIDs();
    }

    public boolean hasUnsupportedCriticalExtension()
    {
        return cert.hasUnsupportedCriticalExtension();
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof X509AttributeCertificateObject))
        {
            return false;
        }
        return cert.equals(((X509AttributeCertificateObject) o).cert);
    }

    public int hashCode()
    {
        return cert.hashCode();
    }

    private static CertExtension[] toExtensions(X509Attribute[] attrs)
    {
        if (attrs == null)
        {
            return null;
        }
        CertExtension[] result = new CertExtension[attrs.length];
        for (int i = 0; i != attrs.length; i++)
        {
            result[i] = new CertExtension(attrs[i].getOID(), attrs[i].getValues());
        }
        return result;
    }
}
