package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.a2.timestamp.AbstractTimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.timestamp.DefaultTimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent;

import java.util.Date;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.tsa.TsaStandIn;
import telvilia.tsa.TsaTestPki;
import telvilia.tsa.asn.tsp.TimeStampReq;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.tsa.tsp.client.TSAClient;

/**
 * Time stamps requested by DefaultTimeStampHandler from the TSA stand-in over HTTP and TCP, and
 * checked by A2TimeStampChecker; a time stamp of other data is refused. Begins behind the API's
 * startup and licence checks, which refuse here.
 */
public class TimeStampTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static TsaStandIn tsa;
    static A2TimeStampChecker checker;

    @BeforeClass
    public static void setUp() throws Exception {
        TsaTestPki pki = new TsaTestPki();
        tsa = new TsaStandIn(pki.keys.getPrivate(), pki.certificate, TsaTestPki.POLICY);
        tsa.start();
        StartupRefused.enter();
        SignerKeyStore store = new SignerKeyStore(dir.getRoot());
        Properties p = new Properties();
        p.setProperty(A2ApiModel.PSE_TYPE, A2ApiModel._PSE_TYPE_PKCS12);
        p.setProperty(A2ApiModel.PKCS12_KEYSTORE_URL, store.file.toURI().toString());
        p.setProperty(A2ApiModel.LOGIN_GUI_COMPONENT, TextLoginGUIComponent.class.getName());
        checker = new A2TimeStampChecker(new A2ApiModelIAA(p).getControl());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        StartupRefused.leave();
        tsa.stop();
    }

    private void stampAndCheck(DefaultTimeStampHandler handler) throws Exception {
        byte[] data = "signature value".getBytes("UTF-8");
        long before = System.currentTimeMillis() - 2000;
        byte[] stamp = handler.requestTimeStamp(data);

        checker.verifyTimeStamp(stamp);
        checker.verifyTimeStamp(data, stamp);
        Date time = TimeStampUtils.GetStampedTime(checker.createTimeStampFrom(stamp));
        assertTrue(time.getTime() >= before && time.getTime() <= System.currentTimeMillis() + 2000);
        assertEquals("CN=Test TSA,O=Test,C=HU",
                TimeStampUtils.GetSignerCertificate(checker.createTimeStampFrom(stamp)).getSubjectX500Principal().getName());
        try {
            checker.verifyTimeStamp("other value".getBytes("UTF-8"), stamp);
            fail("a time stamp of other data was accepted");
        } catch (TimeStampVerifyException expected) {
            assertEquals("Valid TimeStamp but not for this content", expected.getMessage());
        }
    }

    @Test
    public void stampsOverHttp() throws Exception {
        stampAndCheck(new DefaultTimeStampHandler(tsa.getHttpUrl()));
    }

    @Test
    public void stampsOverTcp() throws Exception {
        stampAndCheck(new DefaultTimeStampHandler("127.0.0.1", tsa.getTcpPort()));
    }

    @Test
    public void rejectedResponseIsNotAValidTimeStamp() throws Exception {
        // the TSA answers a request it cannot read with status rejection and failure info badDataFormat
        TimeStampResp rejection = new TimeStampResp(tsa.respond(new byte[] {1, 2, 3}));
        try {
            AbstractTimeStampHandler.VerifyTimeStampResp(rejection,
                    new TSAClient().generateTimeStampReq("signature value".getBytes("UTF-8")));
            fail("a rejected time stamp response was accepted");
        } catch (TimeStampVerifyException expected) {
        }
    }

    @Test
    public void responseWithAlteredSignatureIsRefused() throws Exception {
        TimeStampReq req = new TSAClient().generateTimeStampReq("signature value".getBytes("UTF-8"));
        req.setCertReq(true);
        byte[] answer = tsa.respond(req.getEncoded());
        // the last octet belongs to the signature value of the only SignerInfo
        answer[answer.length - 1] ^= 1;
        try {
            AbstractTimeStampHandler.VerifyTimeStampResp(new TimeStampResp(answer), req);
            fail("a time stamp response with an altered signature was accepted");
        } catch (TimeStampVerifyException expected) {
        }
        try {
            checker.verifyTimeStamp(answer);
            fail("a time stamp with an altered signature was accepted");
        } catch (TimeStampVerifyException expected) {
        }
    }
}
