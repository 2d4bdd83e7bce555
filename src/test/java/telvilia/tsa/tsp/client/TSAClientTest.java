package telvilia.tsa.tsp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.tsa.TsaStandIn;
import telvilia.tsa.TsaTestPki;
import telvilia.tsa.asn.tsp.TSTInfo;
import telvilia.tsa.asn.tsp.TimeStampReq;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.tsa.init.TSAModel;
import telvilia.tsa.net.http.HttpClient;
import telvilia.tsa.net.socket.SocketClient;
import telvilia.tsa.tsp.TSATokenCompromisedException;

/** Time stamps from the TSA stand-in over HTTP and TCP, checked by the client. */
public class TSAClientTest {

    private static TsaStandIn tsa;
    private final TSAClient client = new TSAClient();

    @BeforeClass
    public static void startTsa() throws Exception {
        TsaTestPki pki = new TsaTestPki();
        tsa = new TsaStandIn(pki.keys.getPrivate(), pki.certificate, TsaTestPki.POLICY);
        tsa.start();
        TSAModel.CERT_REQUEST = true;
        TSAModel.NONCE_LENGTH = 64;
    }

    @AfterClass
    public static void stopTsa() throws Exception {
        tsa.stop();
    }

    private TimeStampResp stamp(TimeStampReq req) throws Exception {
        return client.decodeTimeStampResp(client.sendTimeStampReq(req, new HttpClient(tsa.getHttpUrl())));
    }

    @Test
    public void timeStampOverHttpIsVerified() throws Exception {
        byte[] data = "document".getBytes("UTF-8");
        TimeStampReq req = client.generateTimeStampReq(data, "SHA-256");
        TimeStampResp resp = stamp(req);
        client.verifyTimeStampResp(resp, req, null);

        TSTInfo info = resp.getTimeStampToken().getTSTInfo();
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), info.getMessageImprint().getHashedMessage());
        assertEquals(req.getNonce(), info.getNonce());
        assertEquals(TsaTestPki.POLICY, info.getTSAPolicyID().getOID());
    }

    @Test
    public void timeStampOverTcpIsVerified() throws Exception {
        TimeStampReq req = client.generateTimeStampReq("document".getBytes("UTF-8"), "SHA-1");
        byte[] answer = client.sendTimeStampReq(req, new SocketClient("127.0.0.1", tsa.getTcpPort()));
        client.verifyTimeStampResp(client.decodeTimeStampResp(answer), req, null);
    }

    @Test
    public void responseForOtherImprintIsRefused() throws Exception {
        TimeStampResp resp = stamp(client.generateTimeStampReq("one".getBytes("UTF-8"), "SHA-256"));
        assertRefused(resp, client.generateTimeStampReq("two".getBytes("UTF-8"), "SHA-256"), "MessageImprint");
    }

    @Test
    public void responseWithOtherNonceIsRefused() throws Exception {
        TimeStampResp resp = stamp(client.generateTimeStampReq("one".getBytes("UTF-8"), "SHA-256"));
        assertRefused(resp, client.generateTimeStampReq("one".getBytes("UTF-8"), "SHA-256"), "Nonce");
    }

    @Test
    public void responseWithBadSignatureIsRefused() throws Exception {
        TimeStampReq req = client.generateTimeStampReq("one".getBytes("UTF-8"), "SHA-256");
        byte[] answer = client.sendTimeStampReq(req, new HttpClient(tsa.getHttpUrl()));
        // the last octet belongs to the signature value of the only SignerInfo
        answer[answer.length - 1] ^= 1;
        assertRefused(client.decodeTimeStampResp(answer), req, "Signature");
    }

    private void assertRefused(TimeStampResp resp, TimeStampReq req, String reason) throws Exception {
        try {
            client.verifyTimeStampResp(resp, req, null);
            fail("accepted a response that does not match");
        } catch (TSATokenCompromisedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }
}
