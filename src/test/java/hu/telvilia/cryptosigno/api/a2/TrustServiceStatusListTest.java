package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.CRLRegistry;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.CRLAccessHelper;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.policy.SignaturePolicy;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.DefaultCRLAccessHelper;
import hu.telvilia.cryptosigno.api.a2.xml.objects.AnyElement;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Verification of a trust-service status list as serviceVerifyTrustServiceStatusList runs it after
 * its login, licence and IAA checks, which refuse the test certificates: the factory of the list
 * verifies the list's enveloped signature with the expected key and checks the signer certificate
 * against the sub CA's CRL. The CRL helper and registry are taken from the control's fields, as its
 * getters give them after a login; the getters' login itself stays in force (ApiControlLoginTest).
 */
public class TrustServiceStatusListTest {

    static final String TSL = "http://uri.etsi.org/02231/v2#";

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static A2TestPki pki;
    static A2ApiControlImpl control;
    static X509CRL crl, rootCrl;

    @BeforeClass
    public static void setUp() throws Exception {
        Util.InitOrgApacheXml();
        pki = A2TestPki.shared();
        control = new A2ApiControlImpl(TestControl.model(dir.getRoot())) {
            public CRLAccessHelper getCRLAccessHelper() {
                return new DefaultCRLAccessHelper(this, certificateChecker);
            }

            public CRLRegistry serviceGetCRLRegistry() {
                return crlRegistry;
            }
        };
        control.trustAnchorRegistry.add(pki.root);
        control.intermediateCertRegistry.add(pki.sub);
        // a CRL current at the end of the grace period after signing
        crl = pki.crl(new Date(System.currentTimeMillis() - A2TestPki.HOUR), new Date(System.currentTimeMillis() + 48 * A2TestPki.HOUR));
        control.crlRegistry.add(crl);
        rootCrl = pki.rootCrl();
        control.crlRegistry.add(rootCrl);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        control.crlRegistry.remove(crl);
        control.crlRegistry.remove(rootCrl);
    }

    static XMLSignContext context() {
        XMLSignContext context = new XMLSignContext();
        context.setType(1);
        context.setIncludeCompleteCertificateRefs(2);
        context.setIncludeCompleteRevocationRefs(2);
        return context;
    }

    /** A list of the scheme operator, signed enveloped by the given key and certificate. */
    static Document list(KeyPair keys, X509Certificate signer) throws Exception {
        Document tsl = Util.GetXMLDocumentHandler().newDocument();
        Element root = tsl.createElementNS(TSL, "tsl:TrustServiceStatusList");
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:tsl", TSL);
        Element territory = tsl.createElementNS(TSL, "tsl:SchemeTerritory");
        territory.setTextContent("HU");
        root.appendChild(territory);
        tsl.appendChild(root);
        XMLSignContext context = context();
        context.setRootElement(new AnyElement(root));
        A2XMLSignatureFactory factory = new A2XMLSignatureFactory(control);
        factory.signContext = context;
        Document signed = Util.GetXMLDocumentHandler().newDocument();
        new A2XMLSignature(factory).signDocument(signed, "TSL.xml", keys.getPrivate(),
            new X509Certificate[] {signer, pki.sub, pki.root}, new X509CRL[] {crl, rootCrl});
        return signed;
    }

    static String verify(final Document d, PublicKey expected) throws Exception {
        A2TrustServiceStatusListObject list = new A2TrustServiceStatusListObject() {
            public int getTSLVersionIdentifier() { return 3; }
            public int getTSLSequenceNumber() { return 1; }
            public String getTSLType() { return "generic"; }
            public String getSchemeOperatorNameEnglish() { return "Test"; }
            public String getSchemeOperatoreNameNatLang() { return "Test"; }
            public String getSchemeTerritory() { return "HU"; }
            public int getHistoricalInformationPeriod() { return 3653; }
            public Date getListIssueDateTime() { return new Date(); }
            public Date getNextUpdate() { return new Date(); }
            public Element getSignatureElement() {
                return (Element) d.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
            }
        };
        XMLSignatureVerificationResult r = new A2XMLSignatureFactory(control, list).verifySingleSignature(
            new XMLVerifyContext(new SignaturePolicy(SignaturePolicy.KEYUSAGE_NONREPUDIATION, context(), 6)), list.getSignatureElement().getOwnerDocument(), "TSL.xml", expected);
        return r.getResult() + " " + r.getInvalidInfo();
    }

    @Test(timeout = 120000)
    public void signedListVerifiesAndAChangedListOrAnotherKeyIsRefused() throws Exception {
        Document d = list(pki.goodKeys, pki.good);
        assertEquals("VALID ", verify(d, pki.good.getPublicKey()));
        assertRefused("core signature validation failed", verify(d, pki.revoked.getPublicKey()));

        d.getElementsByTagNameNS(TSL, "SchemeTerritory").item(0).setTextContent("AT");
        assertRefused("hash does not match", verify(d, pki.good.getPublicKey()));
    }

    @Test(timeout = 120000)
    public void listOfARevokedSignerIsRefused() throws Exception {
        assertRefused("signing certificate is revoked", verify(list(pki.revokedKeys, pki.revoked), pki.revoked.getPublicKey()));
    }

    static void assertRefused(String reason, String result) {
        assertTrue(result, result.startsWith("INVALID ") && result.contains(reason));
    }
}
