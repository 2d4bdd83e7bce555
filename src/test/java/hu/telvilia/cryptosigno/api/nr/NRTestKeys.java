package hu.telvilia.cryptosigno.api.nr;

import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.A2ApiInit;
import hu.telvilia.cryptosigno.api.a2.A2ApiModel;
import hu.telvilia.cryptosigno.api.a2.xas.XasResetter;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Test keys of the token tests: a PKCS#12 key store made here with one signer key, an API control
 * over it, and a token signer that signs with that key through the signature factory. The control's
 * own signing services stop at the licence/IAA check, so the signer starts behind it: it calls the
 * factory with the key read from the key store.
 */
final class NRTestKeys {

    static final char[] PASSWORD = "test-pass".toCharArray();

    final File keystore;
    final PrivateKey key;
    final X509Certificate certificate;
    final A2ApiControl control;
    final XMLSignatureFactory factory;

    NRTestKeys(File dir, String subject) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keys = kpg.generateKeyPair();
        X500Principal name = new X500Principal(subject);
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 30L * 24 * 3600000L));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.nonRepudiation | KeyUsage.digitalSignature));
        X509Certificate cert = gen.generate(keys.getPrivate());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("signer", keys.getPrivate(), PASSWORD, new Certificate[] { cert });
        keystore = new File(dir, "nrsigner" + System.nanoTime() + ".p12");
        FileOutputStream out = new FileOutputStream(keystore);
        ks.store(out, PASSWORD);
        out.close();

        // the key and certificate are taken back from the key store
        KeyStore read = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(keystore);
        read.load(in, PASSWORD);
        in.close();
        key = (PrivateKey) read.getKey("signer", PASSWORD);
        certificate = (X509Certificate) read.getCertificate("signer");

        // The crypto-only start of the API: the licence start-up stays untouched and the tests
        // begin behind it. The XML libraries it skips are set up from the shipped configuration.
        A2ApiInit.Init(true);
        InputStream config = NRTestKeys.class.getClassLoader().getResourceAsStream("resources/xmlsig_config.xml");
        XasResetter.initialize(config);
        config.close();
        for (int i = 0; i < 100 && !A2ApiInit.IsInitialized(); i++) {
            Thread.sleep(50);
        }
        Properties p = new Properties();
        p.setProperty(A2ApiModel.PSE_TYPE, A2ApiModel._PSE_TYPE_PKCS12);
        p.setProperty(A2ApiModel.PKCS12_KEYSTORE_URL, keystore.toURI().toString());
        control = A2ApiModel.GetInstance(p).getControl();
        Class c = Class.forName("hu.telvilia.cryptosigno.api.a2.A2XMLSignatureFactory");
        Constructor k = c.getDeclaredConstructor(new Class[] { A2ApiControl.class });
        k.setAccessible(true);
        factory = (XMLSignatureFactory) k.newInstance(new Object[] { control });
    }

    /** A token signer over the test key. */
    NRTokenClientSideSigner signer() {
        return new NRTokenClientSideSigner(control, new XMLSignContext(0)) {
            protected Document createSignatureDocument(XMLSignContext signcontext) throws Exception {
                return factory.createSignatureDocument(signcontext, new File("NRToken.xml"), key,
                        new X509Certificate[] { certificate }, null);
            }

            protected XMLSignatureVerificationResult verifySignatureElement(Element signatureelement, String baseuri) throws Exception {
                return factory.verifySignatureElement(getVerifyContext(), signatureelement, baseuri, certificate.getPublicKey());
            }
        };
    }
}
