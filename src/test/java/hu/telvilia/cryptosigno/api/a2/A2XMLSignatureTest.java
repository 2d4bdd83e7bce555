package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates XAdES signatures with a signer key from a PKCS#12 key store the test makes, and
 * verifies them; a changed signed document fails. Runs behind the licence and IAA checks: the
 * signatures are made as the factory makes them after those checks (A2ApiInit.isCertificateAllowed
 * refuses the test certificate).
 */
public class A2XMLSignatureTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private A2ApiControlImpl control;
    private PrivateKey key;
    private X509Certificate[] chain;
    private String base;

    @Before
    public void setUp() throws Exception {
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
        key = (PrivateKey) loaded.getKey("good", pin);
        Certificate[] c = loaded.getCertificateChain("good");
        chain = new X509Certificate[] {(X509Certificate) c[0], (X509Certificate) c[1], (X509Certificate) c[2]};

        control = TestControl.create(tmp.getRoot());
        control.trustAnchorRegistry.add(pki.root);
        control.intermediateCertRegistry.add(pki.sub);
        base = tmp.newFile("XMLSignature.xml").toURI().toURL().toString();
    }

    private XMLSignContext context(int type) throws Exception {
        XMLSignContext ctx = new XMLSignContext();
        ctx.setType(type);
        ctx.addInsideToBeSignedInfo(new InsideToBeSignedInfo(
                new ByteArrayInputStream("<doc>to be signed</doc>".getBytes("UTF-8")), "text/xml"));
        return ctx;
    }

    private A2XMLSignature signature(XMLSignContext ctx) {
        A2XMLSignatureFactory factory = new A2XMLSignatureFactory(control);
        factory.signContext = ctx;
        return new A2XMLSignature(factory);
    }

    private String verify(XMLSignContext ctx, byte[] xml) {
        XMLSignatureVerificationResult r = new A2XMLSignatureFactory(control).verifySingleSignature(
                new XMLVerifyContext(ctx), new ByteArrayInputStream(xml), base);
        return r.getResult() + " " + r.getInvalidInfo();
    }

    @Test
    public void createsAndVerifiesXadesSignature() throws Exception {
        XMLSignContext ctx = context(1);
        Document doc = Util.GetXMLDocumentHandler().newDocument();
        signature(ctx).signDocument(doc, base, key, chain, new X509CRL[0]);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        Util.WriteTo(doc, signed, true);
        String xml = signed.toString("UTF-8");
        assertTrue(xml.contains("QualifyingProperties"));
        assertEquals("VALID ", verify(ctx, signed.toByteArray()));

        // The signed Object holds the document base64-encoded; change one character of it.
        String changed = xml.replaceFirst("PGRvYz50", "PGRvYz5U");
        assertNotEquals("VALID ", verify(ctx, changed.getBytes("UTF-8")));
    }

    @Test
    public void parallelAndCounterSignaturesVerify() throws Exception {
        XMLSignContext ctx = context(2);
        Document doc = Util.GetXMLDocumentHandler().newDocument();
        signature(ctx).signDocument(doc, base, key, chain, new X509CRL[0]);
        XMLMultipleSignature multiple = new XMLMultipleSignature(doc, base);
        multiple = signature(new XMLSignContext()).addParallelSignature(multiple, new String[0], key, chain, new X509CRL[0]);
        Element first = multiple.getFirstSignatureElement();
        multiple = signature(new XMLSignContext()).addCounterSignature(multiple, first, key, chain, new X509CRL[0]);

        NodeList signatures = multiple.getDocument().getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        assertEquals(3, signatures.getLength());
        for (int i = 0; i < signatures.getLength(); i++) {
            XMLSignatureVerificationResult r = new A2XMLSignatureFactory(control).verifyMultipleSignatureElement(
                    new XMLVerifyContext(ctx), multiple, (Element) signatures.item(i));
            assertEquals(r.getInvalidInfo(), "VALID", r.getResult());
        }
    }
}
