package hu.telvilia.cryptosigno.api.a2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Keys and certificates made for the tests: a root CA, a sub CA under it, an OCSP signer of the
 * sub CA, a good and a revoked end-entity certificate of the sub CA, and a foreign root with an
 * end-entity certificate of its own. Every instance numbers its certificates from a random base,
 * since the A2-API's stores are shared in a JVM and keyed by issuer name and serial number.
 */
public final class A2TestPki {

    public static final long HOUR = 3600000L;
    private static final AtomicLong BASES = new AtomicLong(System.currentTimeMillis() % 1000000L * 1000);
    private final long base = BASES.addAndGet(100);
    public final BigInteger goodSerial = BigInteger.valueOf(base + 2);
    public final BigInteger revokedSerial = BigInteger.valueOf(base + 3);
    /** the revocation time of the revoked certificate */
    public final Date revokedAt = new Date((System.currentTimeMillis() - 2 * HOUR) / 1000 * 1000);

    public final KeyPair rootKeys, subKeys, ocspKeys, goodKeys, revokedKeys, foreignKeys, foreignEEKeys;
    public final X509Certificate root, sub, ocspSigner, good, revoked, foreignRoot, foreignEE;

    private static A2TestPki shared;

    /**
     * The one PKI of the tests in a JVM: the A2-API's certificate and CRL stores are shared by
     * every control and keyed by issuer name, so the tests must not add a second PKI of these names.
     */
    public static synchronized A2TestPki shared() throws Exception {
        if (shared == null)
            shared = new A2TestPki();
        return shared;
    }

    public A2TestPki() throws Exception {
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
        rootKeys = keys(); subKeys = keys(); ocspKeys = keys(); goodKeys = keys(); revokedKeys = keys();
        foreignKeys = keys(); foreignEEKeys = keys();
        root = ca("CN=Test Root CA,O=Test,C=HU", rootKeys.getPublic(), null, rootKeys, base + 1);
        sub = ca("CN=Test Sub CA,O=Test,C=HU", subKeys.getPublic(), root, rootKeys, base + 10);
        ocspSigner = ee("CN=Test OCSP Responder,O=Test,C=HU", ocspKeys.getPublic(), sub, subKeys, base + 20,
            KeyUsage.digitalSignature, KeyPurposeId.id_kp_OCSPSigning);
        good = ee("CN=Good User,O=Test,C=HU", goodKeys.getPublic(), sub, subKeys, goodSerial.longValue(),
            KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment, null);
        revoked = ee("CN=Revoked User,O=Test,C=HU", revokedKeys.getPublic(), sub, subKeys, revokedSerial.longValue(),
            KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment, null);
        foreignRoot = ca("CN=Foreign Root CA,O=Other,C=HU", foreignKeys.getPublic(), null, foreignKeys, base + 1);
        foreignEE = ee("CN=Foreign User,O=Other,C=HU", foreignEEKeys.getPublic(), foreignRoot, foreignKeys, base + 2,
            KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment, null);
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        return kpg.generateKeyPair();
    }

    private static X509V3CertificateGenerator gen(String subject, PublicKey key, X509Certificate issuer, long serial) {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(serial));
        gen.setIssuerDN(issuer == null ? new X500Principal(subject) : issuer.getSubjectX500Principal());
        gen.setSubjectDN(new X500Principal(subject));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 24 * HOUR));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 24 * HOUR));
        gen.setPublicKey(key);
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        return gen;
    }

    private static X509Certificate ca(String subject, PublicKey key, X509Certificate issuer, KeyPair signer, long serial)
            throws Exception {
        X509V3CertificateGenerator gen = gen(subject, key, issuer, serial);
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(key));
        gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(signer.getPublic()));
        return gen.generate(signer.getPrivate(), "BC");
    }

    private static X509Certificate ee(String subject, PublicKey key, X509Certificate issuer, KeyPair signer, long serial,
            int usage, KeyPurposeId purpose) throws Exception {
        X509V3CertificateGenerator gen = gen(subject, key, issuer, serial);
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(usage));
        if (purpose != null)
            gen.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(purpose));
        gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(key));
        gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuer));
        return gen.generate(signer.getPrivate(), "BC");
    }

    /** A CRL of the sub CA revoking the revoked certificate, with the given nextUpdate (null: none). */
    public X509CRL crl(Date thisUpdate, Date nextUpdate) throws Exception {
        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(sub.getSubjectX500Principal());
        gen.setThisUpdate(thisUpdate);
        if (nextUpdate != null) gen.setNextUpdate(nextUpdate); // optional in a CRL
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        gen.addCRLEntry(revokedSerial, revokedAt, CRLReason.keyCompromise);
        gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(sub));
        return gen.generate(subKeys.getPrivate(), "BC");
    }

    /** An empty CRL of the root CA, current now. */
    public X509CRL rootCrl() throws Exception {
        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(root.getSubjectX500Principal());
        gen.setThisUpdate(new Date(System.currentTimeMillis() - HOUR));
        gen.setNextUpdate(new Date(System.currentTimeMillis() + 24 * HOUR));
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(root));
        return gen.generate(rootKeys.getPrivate(), "BC");
    }

    /** A CRL current now. */
    public X509CRL crl() throws Exception {
        return crl(new Date(System.currentTimeMillis() - HOUR), new Date(System.currentTimeMillis() + 24 * HOUR));
    }

    public static void writePem(File f, String type, byte[] der) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(("-----BEGIN " + type + "-----\n").getBytes("US-ASCII"));
            out.write(Base64.getMimeEncoder(64, new byte[] {'\n'}).encode(der));
            out.write(("\n-----END " + type + "-----\n").getBytes("US-ASCII"));
        } finally {
            out.close();
        }
    }

    public static void writePem(File f, X509Certificate c) throws Exception {
        writePem(f, "CERTIFICATE", c.getEncoded());
    }

    public static void writePem(File f, PrivateKey k) throws IOException {
        writePem(f, "PRIVATE KEY", k.getEncoded());
    }
}
