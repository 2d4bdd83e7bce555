package hu.telvilia.cert;

/**
 * What the extension readers of jce.provider.addendum.Util need of a certificate that is not a
 * java.security.cert.X509Certificate (an attribute certificate, for instance).
 */
public interface X509Base
{
    /**
     * @return the DER-encoded OCTET STRING holding the extension's value, or null if absent
     */
    byte[] getExtensionValue(String oid);
}
