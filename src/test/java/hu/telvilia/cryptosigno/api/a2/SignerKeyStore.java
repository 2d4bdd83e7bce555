package hu.telvilia.cryptosigno.api.a2;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** A PKCS#12 key store with one self-signed signer key, made for the tests. */
public final class SignerKeyStore {

    public static final String ALIAS = "signer";
    public static final char[] PASSWORD = "test-pass".toCharArray();

    public final File file;
    public final X509Certificate certificate;

    public SignerKeyStore(File dir) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keys = kpg.generateKeyPair();
        X500Principal name = new X500Principal("CN=Test Signer, O=Test, C=HU");
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 30L * 24 * 3600000L));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
        certificate = gen.generate(keys.getPrivate());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry(ALIAS, keys.getPrivate(), PASSWORD, new Certificate[] { certificate });
        file = new File(dir, "signer.p12");
        FileOutputStream out = new FileOutputStream(file);
        ks.store(out, PASSWORD);
        out.close();
    }
}
