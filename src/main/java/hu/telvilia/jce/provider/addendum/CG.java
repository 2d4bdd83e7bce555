package hu.telvilia.jce.provider.addendum;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

/**
 * Certificate generator: issues a copy of a certificate (same subject, public key, validity and
 * extensions) signed by the CA key held in a key store, so that the certificate chains up to
 * that CA.
 *
 * The settings map holds:
 * "InputCertificate" (X509Certificate) the certificate to re-issue,
 * "KeepOriginalSKIofInputCertificate" (Boolean) keep its subject key identifier, or compute a new
 * one from the public key,
 * "CA_6" (byte[]) the key store (PKCS12 or JKS) with the CA's private key and certificate,
 * "CA_5" (String) the password of the key store and of the key.
 */
public class CG
{
    private static final String SKI_OID = "2.5.29.14";
    private static final String AKI_OID = "2.5.29.35";

    private final SortedMap settings;

    public CG(SortedMap settings)
    {
        this.settings = settings;
    }

    public static String CertificateDescription(X509Certificate certificate)
    {
        return Util.CertificateDescription(certificate);
    }

    /**
     * Generates the certificate; what was done is appended to log.
     */
    public X509Certificate gcc(StringBuffer log)
        throws Exception
    {
        X509Certificate input = (X509Certificate) settings.get("InputCertificate");
        Boolean keep = (Boolean) settings.get("KeepOriginalSKIofInputCertificate");
        byte[] keyStoreBytes = (byte[]) settings.get("CA_6");
        String password = (String) settings.get("CA_5");
        if (input == null || keyStoreBytes == null || password == null)
        {
            throw new IllegalArgumentException("InputCertificate, CA_6 and CA_5 must be given");
        }

        KeyStore ks = loadKeyStore(keyStoreBytes, password.toCharArray());
        String alias = null;
        for (Enumeration e = ks.aliases(); e.hasMoreElements();)
        {
            String a = (String) e.nextElement();
            if (ks.isKeyEntry(a))
            {
                alias = a;
                break;
            }
        }
        if (alias == null)
        {
            throw new IllegalArgumentException("the key store holds no key");
        }
        PrivateKey caKey = (PrivateKey) ks.getKey(alias, password.toCharArray());
        X509Certificate caCert = (X509Certificate) ks.getCertificate(alias);

        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(new BigInteger(64, new SecureRandom()).setBit(63));
        gen.setIssuerDN(caCert.getSubjectX500Principal());
        gen.setSubjectDN(input.getSubjectX500Principal());
        gen.setNotBefore(input.getNotBefore());
        gen.setNotAfter(input.getNotAfter());
        gen.setPublicKey(input.getPublicKey());
        gen.setSignatureAlgorithm(caCert.getSigAlgName());

        copyExtensions(gen, input, input.getCriticalExtensionOIDs(), true, keep);
        copyExtensions(gen, input, input.getNonCriticalExtensionOIDs(), false, keep);
        if (!Boolean.TRUE.equals(keep) || input.getExtensionValue(SKI_OID) == null)
        {
            gen.addExtension(SKI_OID, false, new SubjectKeyIdentifierStructure(input.getPublicKey()));
        }
        gen.addExtension(AKI_OID, false, new AuthorityKeyIdentifierStructure(caCert));

        X509Certificate result = gen.generate(caKey);
        result.verify(caCert.getPublicKey());
        log.append("Certificate re-issued by ").append(caCert.getSubjectX500Principal().getName())
           .append(" for ").append(Util.CertificateDescription(input)).append(":");
        return result;
    }

    private static void copyExtensions(X509V3CertificateGenerator gen, X509Certificate input, Set oids,
                                       boolean critical, Boolean keepSKI)
        throws Exception
    {
        if (oids == null)
        {
            return;
        }
        for (Iterator it = oids.iterator(); it.hasNext();)
        {
            String oid = (String) it.next();
            if (AKI_OID.equals(oid) || (SKI_OID.equals(oid) && !Boolean.TRUE.equals(keepSKI)))
            {
                continue;
            }
            gen.copyAndAddExtension(oid, critical, input);
        }
    }

    private static KeyStore loadKeyStore(byte[] bytes, char[] password)
        throws Exception
    {
        Exception first = null;
        String[] types = { "PKCS12", "JKS" };
        for (int i = 0; i != types.length; i++)
        {
            try
            {
                KeyStore ks = KeyStore.getInstance(types[i]);
                ks.load(new ByteArrayInputStream(bytes), password);
                return ks;
            }
            catch (Exception e)
            {
                if (first == null)
                {
                    first = e;
                }
            }
        }
        throw first;
    }
}
