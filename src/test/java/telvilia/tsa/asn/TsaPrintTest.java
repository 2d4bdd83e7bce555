package telvilia.tsa.asn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.tsa.TsaStandIn;
import telvilia.tsa.TsaTestPki;
import telvilia.tsa.asn.cms.SignedData;
import telvilia.tsa.asn.cms.SignerInfo;
import telvilia.tsa.asn.cms.ess.SigningCertificate2;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.tsa.asn.x509.X509Certificate2;
import telvilia.tsa.asn.x509.X509Crl;
import telvilia.tsa.asn.x509.ext.ExtendedKeyUsageExtension;
import telvilia.tsa.asn.x509.ext.KeyUsage;
import telvilia.tsa.init.TSAModel;
import telvilia.tsa.tsp.client.TSAClient;

/** Parsing and printing of responses, certificates and CRLs with their extensions. */
public class TsaPrintTest {

    private static TsaTestPki pki;

    @BeforeClass
    public static void makePki() throws Exception {
        pki = new TsaTestPki();
    }

    @Test
    public void responseTokenAndSigningCertificateArePrinted() throws Exception {
        TsaStandIn tsa = new TsaStandIn(pki.keys.getPrivate(), pki.certificate, TsaTestPki.POLICY);
        TSAModel.CERT_REQUEST = true;
        TSAClient client = new TSAClient();
        TimeStampResp resp = client.decodeTimeStampResp(
            tsa.respond(client.generateTimeStampReq("x".getBytes("UTF-8"), "SHA-256").getEncoded()));

        String details = resp.details();
        assertTrue(details, details.contains(TsaTestPki.POLICY));
        assertTrue(resp.getTimeStampToken().getTSTInfo().toString().contains("SHA256"));

        SignedData sd = (SignedData) resp.getTimeStampToken().getContent();
        SignerInfo signer = sd.getSignerInfos()[0];
        SigningCertificate2 sc = signer.getSigningCertificateAttribute();
        assertTrue(sc.firstCertificateMatches(sd.getCertificates()[0]));
        assertTrue(sc.toString(), sc.toString().contains("4711"));
    }

    @Test
    public void certificateIsReadWithItsExtensions() throws Exception {
        X509Certificate2 cert = new X509Certificate2(pki.certificate.getEncoded());
        assertEquals(pki.certificate.getSerialNumber(), cert.getSerialNumber());
        assertEquals(pki.certificate.getSubjectX500Principal(), cert.getSubjectX500Principal());
        // read and written again, the certificate keeps its octets (its hash names it in ESSCertID)
        assertArrayEquals(pki.certificate.getEncoded(), DerCodec.encodeToBytes(cert.toAsn1Object()));
        cert.verify(pki.keys.getPublic());

        assertTrue(((KeyUsage) cert.getExtension(KeyUsage.OID)).isSet(1));
        assertTrue(((ExtendedKeyUsageExtension) cert.getExtension(ExtendedKeyUsageExtension.extendedKeyUsageOid))
            .hasKeyPurpose(ExtendedKeyUsageExtension.timeStamping));
        String text = cert.toDebugString(true);
        assertTrue(text, text.contains("nonRepudiation"));
        assertTrue(text, text.contains(TsaTestPki.POLICY));
        assertTrue(text, text.contains(TsaTestPki.CRL_URL));
    }

    @Test
    public void crlIsReadWithItsExtensions() throws Exception {
        X509Crl crl = new X509Crl(pki.crl().getEncoded());
        crl.verify(pki.keys.getPublic());
        assertTrue(crl.getRevokedCertificate(BigInteger.valueOf(99)) != null);
        assertTrue(crl.getRevokedCertificate(BigInteger.valueOf(100)) == null);
        assertTrue(crl.hasUnsupportedCriticalExtension() == false);
        String text = crl.toDebugString(true);
        assertTrue(text, text.contains("onlyContainsUserCerts"));
        assertTrue(text, text.contains("keyCompromise"));
    }
}
