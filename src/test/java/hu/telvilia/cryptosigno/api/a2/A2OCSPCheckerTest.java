package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.OCSPVerifyException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.DefaultOCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.OpensslOcspResponder;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.RevokedInfo_;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** OCSP responses of "openssl ocsp" checked by A2OCSPChecker: signer, status and freshness limits. */
public class A2OCSPCheckerTest {

    static A2TestPki pki;
    static A2ApiControlImpl control;
    static OpensslOcspResponder responder;
    static byte[] goodAnswer, revokedAnswer;

    @BeforeClass
    public static void setUp() throws Exception {
        Util.GetTelviliaProvider();
        pki = A2TestPki.shared();
        control = TestControl.shared();
        control.trustAnchorRegistry.add(pki.root);
        control.intermediateCertRegistry.add(pki.sub);
        responder = new OpensslOcspResponder(pki);
        DefaultOCSPHandler handler = new DefaultOCSPHandler(responder.url(), null) {};
        goodAnswer = handler.requestOCSP(pki.good, pki.sub);
        revokedAnswer = handler.requestOCSP(pki.revoked, pki.sub);
    }

    @AfterClass
    public static void tearDown() {
        responder.close();
    }

    @Test
    public void freshResponseIsAccepted() throws Exception {
        control.ocspChecker.verifyOCSPResponse(revokedAnswer);
        control.ocspChecker.checkOCSPResponse(pki.revoked, revokedAnswer, null);
        assertTrue(control.ocspChecker.getCertStatus(pki.revoked, revokedAnswer) instanceof RevokedInfo_);
    }

    @Test
    public void staleResponseIsRefused() throws Exception {
        // 40 minutes later: past the default 30 minutes after producedAt
        try {
            control.ocspChecker.checkOCSPResponse(pki.good, goodAnswer, new Date(System.currentTimeMillis() + 40 * 60000L));
            fail("stale OCSP response accepted");
        } catch (OCSPVerifyException expected) {
            assertTrue(expected.getMessage().contains("OCSPProducedAtLimit"));
        }
    }

    @Test
    public void unsuccessfulResponseIsRefused() throws Exception {
        try {
            // OCSPResponse with responseStatus unauthorized (6) and no response bytes
            control.ocspChecker.verifyOCSPResponse(new byte[] {0x30, 0x03, 0x0A, 0x01, 0x06});
            fail("unauthorized response accepted");
        } catch (OCSPVerifyException expected) {
            assertTrue(expected.getMessage().endsWith("unauthorized"));
        }
    }
}
