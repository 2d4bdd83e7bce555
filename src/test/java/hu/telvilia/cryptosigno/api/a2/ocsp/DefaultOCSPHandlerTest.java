package hu.telvilia.cryptosigno.api.a2.ocsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.OCSPVerifyException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2TestPki;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertificateStatus;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.GoodInfo;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPRequest_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.RevokedInfo_;

import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** OCSP requests, unsigned and signed, posted to "openssl ocsp" and their answers checked. */
public class DefaultOCSPHandlerTest {

    static A2TestPki pki;
    static OpensslOcspResponder responder;

    @BeforeClass
    public static void setUp() throws Exception {
        Util.GetTelviliaProvider();
        pki = A2TestPki.shared();
        responder = new OpensslOcspResponder(pki);
    }

    @AfterClass
    public static void tearDown() {
        responder.close();
    }

    private static DefaultOCSPHandler unsigned(X509Certificate responderCert) throws Exception {
        return new DefaultOCSPHandler(responder.url(), responderCert) {};
    }

    @Test
    public void unsignedRequestGoodAndRevoked() throws Exception {
        DefaultOCSPHandler handler = unsigned(null);
        byte[] answer = handler.requestOCSP(pki.good, pki.sub);
        assertTrue(handler.getCertStatus(pki.good, pki.sub, answer) instanceof GoodInfo);

        answer = handler.requestOCSP(pki.revoked, pki.sub);
        CertificateStatus status = handler.getCertStatus(pki.revoked, pki.sub, answer);
        assertTrue(status instanceof RevokedInfo_);
        assertEquals(pki.revokedAt, ((RevokedInfo_) status).getRevocationTime());
        assertEquals(AbstractOCSPHandler.CRL_REASON_keyCompromise, ((RevokedInfo_) status).getRevocationReason());
        assertEquals(2, new OCSPResponse_(answer).getBasicOCSPResponse().getCertificateStatus(pki.revoked, pki.sub));
    }

    @Test
    public void signedRequestWithKey() throws Exception {
        DefaultOCSPHandler handler = new DefaultOCSPHandler(responder.url(), pki.ocspSigner, pki.good,
            pki.goodKeys.getPrivate(), "TelviliaCryptoProvider", "SHA256withRSA") {};
        OCSPRequest_ request = handler.generateOCSPRequest(new X509Certificate[] {pki.good}, new X509Certificate[] {pki.sub});
        assertTrue(request.isSigned());
        assertTrue(request.verify());
        assertEquals(pki.good, request.getCerts("TelviliaCryptoProvider")[0]);

        byte[] answer = handler.requestOCSP(new X509Certificate[] {pki.good, pki.revoked},
            new X509Certificate[] {pki.sub, pki.sub});
        assertTrue(handler.getCertStatus(pki.good, pki.sub, answer) instanceof GoodInfo);
        assertTrue(handler.getCertStatus(pki.revoked, pki.sub, answer) instanceof RevokedInfo_);
    }

    @Test
    public void otherResponderCertificateIsRefused() throws Exception {
        try {
            unsigned(pki.sub).requestOCSP(pki.good, pki.sub);
            fail("response of another responder accepted");
        } catch (OCSPVerifyException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Expected responder certificate"));
        }
    }

    @Test
    public void configuredResponderSigningWithoutEmbeddedCertificate() throws Exception {
        OpensslOcspResponder noCerts = new OpensslOcspResponder(pki, pki.ocspSigner, pki.ocspKeys.getPrivate(),
            "-resp_no_certs");
        try {
            DefaultOCSPHandler handler = new DefaultOCSPHandler(noCerts.url(), pki.ocspSigner) {};
            byte[] answer = handler.requestOCSP(pki.good, pki.sub);
            assertTrue(handler.getCertStatus(pki.good, pki.sub, answer) instanceof GoodInfo);
            // the request turned off redirects for its own connection only
            assertTrue(HttpURLConnection.getFollowRedirects());
        } finally {
            noCerts.close();
        }
    }

    @Test
    public void endEntityOfTheIssuerWithoutOcspSigningIsRefused() throws Exception {
        // the good user's certificate, issued by the sub CA, has no extended key usage
        OpensslOcspResponder byUser = new OpensslOcspResponder(pki, pki.good, pki.goodKeys.getPrivate());
        try {
            unsignedAt(byUser).requestOCSP(pki.good, pki.sub);
            fail("response of an end entity without id-kp-OCSPSigning accepted");
        } catch (OCSPVerifyException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("not issued by the issuer"));
        } finally {
            byUser.close();
        }
    }

    private static DefaultOCSPHandler unsignedAt(OpensslOcspResponder at) throws Exception {
        return new DefaultOCSPHandler(at.url(), (X509Certificate) null) {};
    }

    @Test
    public void signerNotCertifiedByIssuerIsRefused() throws Exception {
        // the foreign root did not certify the sub CA's OCSP signer
        try {
            unsigned(null).requestOCSP(pki.good, pki.foreignRoot);
            fail("signer not certified by the issuer accepted");
        } catch (OCSPVerifyException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("not issued by the issuer"));
        }
    }
}
