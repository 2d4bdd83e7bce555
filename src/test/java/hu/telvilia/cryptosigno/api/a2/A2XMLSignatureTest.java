package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Creates a XAdES signature with a signer key from a PKCS#12 key store the test makes, and
 * verifies it; a changed signed document fails. Runs behind the licence and IAA checks: the
 * factory is called directly, as the service methods do after those checks.
 */
public class A2XMLSignatureTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createsAndVerifiesXadesSignature() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair caKeys = kpg.generateKeyPair();
        KeyPair eeKeys = kpg.generateKeyPair();
        X509Certificate ca = certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys.getPrivate(), true);
        X509Certificate ee = certificate("CN=Test Signer", eeKeys, "CN=Test CA", caKeys.getPrivate(), false);

        char[] pin = "secret".toCharArray();
        File p12 = tmp.newFile("signer.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("signer", eeKeys.getPrivate(), pin, new Certificate[] {ee, ca});
        FileOutputStream out = new FileOutputStream(p12);
        ks.store(out, pin);
        out.close();

        KeyStore loaded = KeyStore.getInstance("PKCS12");
        loaded.load(new FileInputStream(p12), pin);
        PrivateKey key = (PrivateKey) loaded.getKey("signer", pin);
        X509Certificate[] chain = {(X509Certificate) loaded.getCertificate("signer"), ca};

        Properties p = new Properties();
        p.setProperty(A2ApiModel.PSE_TYPE, A2ApiModel._PSE_TYPE_PKCS12);
        p.setProperty(A2ApiModel.PKCS12_KEYSTORE_URL, p12.getAbsolutePath());
        A2ApiControlImpl control = (A2ApiControlImpl) new A2ApiModelIAA(p).getControl();
        control.trustAnchorRegistry.add(ca);

        XMLSignContext ctx = new XMLSignContext();
        ctx.addInsideToBeSignedInfo(new InsideToBeSignedInfo(
                new ByteArrayInputStream("<doc>to be signed</doc>".getBytes("UTF-8")), "text/xml"));
        File target = tmp.newFile("XMLSignature.xml");
        A2XMLSignatureFactory factory = new A2XMLSignatureFactory(control);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        Util.WriteTo(factory.createSignatureDocument(ctx, target, key, chain, null), signed, true);
        String xml = signed.toString("UTF-8");
        assertTrue(xml.contains("QualifyingProperties"));

        String base = target.toURI().toURL().toString();
        XMLSignatureVerificationResult good = new A2XMLSignatureFactory(control).verifySingleSignature(
                new XMLVerifyContext(ctx), new ByteArrayInputStream(signed.toByteArray()), base);
        assertEquals(good.getInvalidInfo(), "VALID", good.getResult());

        // The signed object holds the document base64-encoded; change one character of it.
        String changed = xml.replaceFirst("PGRvYz50", "PGRvYz5U");
        XMLSignatureVerificationResult bad = new A2XMLSignatureFactory(control).verifySingleSignature(
                new XMLVerifyContext(ctx), new ByteArrayInputStream(changed.getBytes("UTF-8")), base);
        assertNotEquals("VALID", bad.getResult());
    }

    private static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey issuerKey,
                                               boolean isCA) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        g.setSubjectDN(new X500Principal(subject));
        g.setIssuerDN(new X500Principal(issuer));
        g.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        g.setPublicKey(keys.getPublic());
        g.setSignatureAlgorithm("SHA256withRSA");
        g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(isCA));
        g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(isCA
                ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        return g.generate(issuerKey, "BC");
    }
}
