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
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Creates a XAdES signature with a signer key from a PKCS#12 key store the test makes, and
 * verifies it; a changed signed document fails. Runs behind the licence and IAA checks: the
 * signature is made as the factory makes it after those checks.
 */
public class A2XMLSignatureTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createsAndVerifiesXadesSignature() throws Exception {
        A2TestPki pki = new A2TestPki();
        char[] pin = "secret".toCharArray();
        File p12 = tmp.newFile("good.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("good", pki.goodKeys.getPrivate(), pin, new Certificate[] {pki.good, pki.sub, pki.root});
        FileOutputStream out = new FileOutputStream(p12);
        ks.store(out, pin);
        out.close();
        KeyStore loaded = KeyStore.getInstance("PKCS12");
        loaded.load(new FileInputStream(p12), pin);
        PrivateKey key = (PrivateKey) loaded.getKey("good", pin);
        Certificate[] c = loaded.getCertificateChain("good");
        X509Certificate[] chain = {(X509Certificate) c[0], (X509Certificate) c[1], (X509Certificate) c[2]};

        A2ApiControlImpl control = TestControl.create(tmp.getRoot());
        control.trustAnchorRegistry.add(pki.root);
        control.intermediateCertRegistry.add(pki.sub);

        XMLSignContext ctx = new XMLSignContext();
        ctx.addInsideToBeSignedInfo(new InsideToBeSignedInfo(
                new ByteArrayInputStream("<doc>to be signed</doc>".getBytes("UTF-8")), "text/xml"));
        File target = tmp.newFile("XMLSignature.xml");
        String base = target.toURI().toURL().toString();
        // What A2XMLSignatureFactory.createSignatureDocument does after its licence check of the
        // signer certificate (A2ApiInit.isCertificateAllowed).
        A2XMLSignatureFactory factory = new A2XMLSignatureFactory(control);
        factory.signContext = ctx;
        Document doc = Util.GetXMLDocumentHandler().newDocument();
        new A2XMLSignature(factory).signDocument(doc, base, key, chain, new X509CRL[0]);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        Util.WriteTo(doc, signed, true);
        String xml = signed.toString("UTF-8");
        assertTrue(xml.contains("QualifyingProperties"));

        XMLSignatureVerificationResult good = new A2XMLSignatureFactory(control).verifySingleSignature(
                new XMLVerifyContext(ctx), new ByteArrayInputStream(signed.toByteArray()), base);
        assertEquals(good.getInvalidInfo(), "VALID", good.getResult());

        // The signed Object holds the document base64-encoded; change one character of it.
        String changed = xml.replaceFirst("PGRvYz50", "PGRvYz5U");
        XMLSignatureVerificationResult bad = new A2XMLSignatureFactory(control).verifySingleSignature(
                new XMLVerifyContext(ctx), new ByteArrayInputStream(changed.getBytes("UTF-8")), base);
        assertNotEquals("VALID", bad.getResult());
    }
}
