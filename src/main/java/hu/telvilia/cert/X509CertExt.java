/*
 * Declares a read-only view of an X.509 certificate, building on the extension-lookup methods of
 * X509Extension. It exposes the certificate's fields and key usage, validity checks, signature
 * verification and encoding.
 */
package hu.telvilia.cert;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Extension;
import java.util.Date;

/**
 *    Provides base interface for extension of the X509Certificate interface.
 */
public interface X509CertExt
   extends X509Extension
{

    int getVersion();

    BigInteger getSerialNumber();

    Date getNotBefore();

    Date getNotAfter();

    CertSubject getSubject();

    CertIssuer getIssuer();

    CertExtension[] getExtensions();

    /**
     * The result is an array, so a single OID string may match more than one extension.
     */
    CertExtension[] getExtensionsByName(String oID);

    boolean[] getKeyUsage();

    /**
     * Implementations report the failure direction through the exception type: expired versus not
     * yet valid.
     */
    void checkValidity()
        throws CertificateExpiredException, CertificateNotYetValidException;

    void checkValidityAt(Date date)
            throws CertificateExpiredException, CertificateNotYetValidException;

    byte[] getSignature();

    /**
     * The provider is chosen by name.
     */
    void verify(PublicKey key, String providerName)
            throws
            java.security.cert.CertificateException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            NoSuchProviderException,
            SignatureException;

    /**
     * Encoding can fail with an IOException.
     */
    byte[] getEncoded()
        throws IOException;
}
