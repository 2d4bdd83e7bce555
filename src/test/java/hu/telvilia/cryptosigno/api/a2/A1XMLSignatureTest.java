package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.XMLSignatureCreationSupport;
import hu.telvilia.cryptosigno.api.XMLSignatureVerificationSupport;
import hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The A1 signature format: an enveloping XAdES signature of a text and of a file made by
 * A1XMLSignatureCreationSupport with the signer key of a PKCS#12 key store the test makes, and
 * verified by A2XMLSignatureVerifier; a changed text or file fails. The test begins behind the
 * API's startup and licence checks, which refuse here, in the state a run is in after that
 * refusal; the service methods add the licence and IAA checks in front of these classes.
 */
public class A1XMLSignatureTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static A2ApiControlImpl control;
    static PrivateKey key;
    static X509Certificate[] chain;

    @BeforeClass
    public static void setUp() throws Exception {
        StartupRefused.enter();
        hu.telvilia.cryptosigno.api.Util.InitOrgApacheXml(); // what the startup's first step does

        SignerKeyStore store = new SignerKeyStore(dir.getRoot());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new java.io.FileInputStream(store.file), SignerKeyStore.PASSWORD);
        key = (PrivateKey) ks.getKey(SignerKeyStore.ALIAS, SignerKeyStore.PASSWORD);
        chain = new X509Certificate[] { (X509Certificate) ks.getCertificate(SignerKeyStore.ALIAS) };
        Properties p = new Properties();
        p.setProperty(A2ApiModel.PSE_TYPE, A2ApiModel._PSE_TYPE_PKCS12);
        p.setProperty(A2ApiModel.PKCS12_KEYSTORE_URL, store.file.toURI().toString());
        p.setProperty(A2ApiModel.LOGIN_GUI_COMPONENT, TextLoginGUIComponent.class.getName());
        control = (A2ApiControlImpl) new A2ApiModelIAA(p).getControl();
    }

    @AfterClass
    public static void restoreStartupState() {
        StartupRefused.leave();
    }

    private byte[] sign(XMLSignatureCreationSupport.Parameters params, File target) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new A1XMLSignatureCreationSupport(control).createSignature(params, target, out, key, chain, null, null);
        return out.toByteArray();
    }

    private boolean verify(XMLSignatureVerificationSupport.Parameters params, byte[] signature, File target)
            throws Exception {
        return new A2XMLSignatureVerifier(control).verifySignature(params, new ByteArrayInputStream(signature),
                target.toURI().toURL().toString());
    }

    @Test
    public void signsAndVerifiesAText() throws Exception {
        XMLSignatureCreationSupport.Parameters params = new XMLSignatureCreationSupport.Parameters();
        params.setType(2);
        params.setToBeSignedText("Payment of 100 EUR");
        XMLSignatureCreationSupport.SignerClaimedRoles roles = new XMLSignatureCreationSupport.SignerClaimedRoles();
        roles.addRole("Accountant");
        params.setSignerClaimedRoles(roles);
        File target = new File(dir.getRoot(), "text-signature.xml");
        byte[] signature = sign(params, target);

        XMLSignatureVerificationSupport.Parameters vp = new XMLSignatureVerificationSupport.Parameters(params);
        assertTrue(verify(vp, signature, target));
        assertEquals("Payment of 100 EUR", vp.getComment());
        assertEquals(chain[0], vp.getSignerCertificate());
        assertEquals("Accountant", vp.getSignerClaimedRoles().getRoleAt(0));

        byte[] changed = new String(signature, "UTF-8").replace("100 EUR", "900 EUR").getBytes("UTF-8");
        assertFalse(verify(new XMLSignatureVerificationSupport.Parameters(params), changed, target));
    }

    @Test
    public void envelopedSignatureOfAGivenRootCarriesOneComment() throws Exception {
        Document data = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = data.createElement("invoice");
        root.setAttribute("number", "42");
        XMLSignatureCreationSupport.Parameters params = new XMLSignatureCreationSupport.Parameters();
        params.setType(1);
        params.setRootElementForEnveloped(root);
        File target = new File(dir.getRoot(), "enveloped-signature.xml");
        byte[] signature = sign(params, target);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document signed = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signature));
        int comments = 0;
        for (Node n = signed.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.COMMENT_NODE) comments++;
        assertEquals(1, comments);
        assertEquals("invoice", signed.getDocumentElement().getLocalName());
    }

    @Test
    public void signsAndVerifiesADetachedFile() throws Exception {
        File data = new File(dir.getRoot(), "invoice.txt");
        FileOutputStream fos = new FileOutputStream(data);
        fos.write("invoice 42".getBytes("UTF-8"));
        fos.close();
        XMLSignatureCreationSupport.Parameters params = new XMLSignatureCreationSupport.Parameters();
        params.setType(2);
        params.addDetachedToBeSignedInfo(new XMLSignatureCreationSupport.DetachedToBeSignedInfo(data, false));
        params.addSearchDirectory(dir.getRoot().getPath());
        File target = new File(dir.getRoot(), "file-signature.xml");
        byte[] signature = sign(params, target);
        assertTrue(new String(signature, "UTF-8").contains("URI=\"file:invoice.txt\""));
        assertTrue(verify(new XMLSignatureVerificationSupport.Parameters(params), signature, target));

        fos = new FileOutputStream(data);
        fos.write("invoice 43".getBytes("UTF-8"));
        fos.close();
        assertFalse(verify(new XMLSignatureVerificationSupport.Parameters(params), signature, target));
    }
}
