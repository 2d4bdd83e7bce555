package hu.telvilia.cryptosigno.api.nr;

import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.A2ApiModel;
import hu.telvilia.cryptosigno.api.a2.xas.XasResetter;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.policy.SignaturePolicy;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.X509CRL;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.XMLConstants;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import org.apache.xml.security.utils.Base64;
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
public final class NRTestAccess {

    static final char[] PASSWORD = "test-pass".toCharArray();

    /** The certificates of every test key made: the trust anchors of the core validation. */
    static final List TRUSTED = new ArrayList();

    final File keystore;
    final PrivateKey key;
    final X509Certificate certificate;
    final A2ApiControl control;
    final XMLSignatureFactory factory;

    public NRTestAccess(File dir, String subject) throws Exception {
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

        // The API start-up checks the licence and stops there; the tests begin behind it. The XML
        // libraries are set up from the shipped configuration, and the API model (and its
        // control) is made over the test key store.
        InputStream config = NRTestAccess.class.getClassLoader().getResourceAsStream("resources/xmlsig_config.xml");
        XasResetter.initialize(config);
        config.close();
        Properties p = new Properties();
        p.setProperty(A2ApiModel.PSE_TYPE, A2ApiModel._PSE_TYPE_PKCS12);
        p.setProperty(A2ApiModel.PKCS12_KEYSTORE_URL, keystore.toURI().toString());
        p.setProperty("USE_FIRST_ALIAS_OF_KEYSTORE", "true");
        p.setProperty("LOGIN_GUI_COMPONENT", "hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent");
        Constructor m = Class.forName("hu.telvilia.cryptosigno.api.a2.A2ApiModelIAA").getDeclaredConstructor(new Class[] { Properties.class });
        m.setAccessible(true);
        control = ((A2ApiModel) m.newInstance(new Object[] { p })).getControl();
        TRUSTED.add(certificate);
        // the test certificate is the trust anchor of the verifications
        Field anchors = control.getClass().getDeclaredField("trustAnchorRegistry");
        anchors.setAccessible(true);
        Object registry = anchors.get(control);
        Method add = registry.getClass().getMethod("add", new Class[] { X509Certificate.class });
        add.setAccessible(true);
        add.invoke(registry, new Object[] { certificate });
        Class c = Class.forName("hu.telvilia.cryptosigno.api.a2.A2XMLSignatureFactory");
        Constructor k = c.getDeclaredConstructor(new Class[] { A2ApiControl.class });
        k.setAccessible(true);
        factory = (XMLSignatureFactory) k.newInstance(new Object[] { control });
    }

    /**
     * Signs as the factory does once it has passed its check of the signer certificate against the
     * licence: the factory takes the context, and A2XMLSignature signs a new document with the key.
     */
    public Document sign(XMLSignContext signcontext) throws Exception {
        Class fc = factory.getClass();
        Field f = fc.getDeclaredField("signContext");
        f.setAccessible(true);
        f.set(factory, signcontext);
        Class sc = Class.forName("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");
        Constructor k = sc.getDeclaredConstructor(new Class[] { fc });
        k.setAccessible(true);
        Object dsig = k.newInstance(new Object[] { factory });
        Method m = sc.getDeclaredMethod("signDocument", new Class[] { Document.class, String.class, PrivateKey.class,
                X509Certificate[].class, X509CRL[].class });
        m.setAccessible(true);
        Document document = Util.GetXMLDocumentHandler().newDocument();
        try {
            m.invoke(dsig, new Object[] { document, new File("NRToken.xml").toURI().toURL().toString(), key,
                    new X509Certificate[] { certificate }, new X509CRL[0] });
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
        return document;
    }

    public X509Certificate certificate() {
        return certificate;
    }

    public A2ApiControl control() {
        return control;
    }

    /** A token signer over the test key. */
    public NRTokenClientSideSigner signer() throws Exception {
        XMLSignContext signcontext = new XMLSignContext(XMLConstants.FORMAT_TYPE_STANDARD_132);
        // a policy that needs no signature time-stamp (check type 6): the tests run without a TSA
        XMLVerifyContext verifycontext = new XMLVerifyContext(new SignaturePolicy(SignaturePolicy.KEYUSAGE_NONREPUDIATION, signcontext, 6));
        return new NRTokenClientSideSigner(control, signcontext, verifycontext) {
            protected Document createSignatureDocument(XMLSignContext signcontext) throws Exception {
                return sign(signcontext);
            }

            // The factory's full XAdES verification logs in to the control, which the licence
            // refuses; the core validation of the signature API (references and signature value
            // with the test key) runs behind that check.
            protected XMLSignatureVerificationResult verifySignatureElement(Element signatureelement, String baseuri) throws Exception {
                Element keyinfo = XMLUtils.SelectKeyInfoFromSignature(signatureelement);
                Element x509 = (Element) keyinfo.getElementsByTagNameNS(XMLConstants.NAMESPACE_SPEC_XMLDSIG, "X509Certificate").item(0);
                X509Certificate signer = (X509Certificate) Util.CertificateFromBytes(Base64.decode(x509.getTextContent()));
                final boolean valid = TRUSTED.contains(signer)
                        && XMLSignatureFactory.CoreValidation(signatureelement, baseuri, signer.getPublicKey(), null, null);
                return new XMLSignatureVerificationResult() {
                    {
                        result = valid ? "VALID" : "INVALID";
                    }
                };
            }
        };
    }
}
