package telvilia.tsa.tsp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.tsa.TsaStandIn;
import telvilia.tsa.TsaTestPki;
import telvilia.tsa.asn.tsp.TSTInfo;
import telvilia.tsa.asn.tsp.TimeStampReq;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.tsa.init.TSAModel;
import telvilia.tsa.net.http.HttpClient;
import telvilia.tsa.net.socket.SocketClient;
import telvilia.tsa.tsp.TSAParseException;
import telvilia.tsa.tsp.TSATokenCompromisedException;
import telvilia.tsa.tsp.verify.VERIFY;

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

    @Test
    public void responseWithMalformedStatusIsNotDecoded() throws Exception {
        // status 2^32, which cut to an int reads as 0 (granted)
        assertNotDecoded(new byte[] { 0x30, 0x09, 0x30, 0x07, 0x02, 0x05, 0x01, 0, 0, 0, 0 });
        // status 2 followed by an INTEGER that is neither statusString nor failInfo
        assertNotDecoded(new byte[] { 0x30, 0x08, 0x30, 0x06, 0x02, 0x01, 0x02, 0x02, 0x01, 0x05 });
    }

    private void assertNotDecoded(byte[] answer) {
        try {
            client.decodeTimeStampResp(answer);
            fail("decoded a malformed response");
        } catch (TSAParseException expected) {
        }
    }

    @Test
    public void responseWithoutNonceIsRefused() throws Exception {
        TSAModel.NONCE_LENGTH = 0;
        TimeStampResp resp;
        try {
            resp = stamp(client.generateTimeStampReq("one".getBytes("UTF-8"), "SHA-256"));
        } finally {
            TSAModel.NONCE_LENGTH = 64;
        }
        assertRefused(resp, client.generateTimeStampReq("one".getBytes("UTF-8"), "SHA-256"), "Nonce");
    }

    @Test
    public void rejectionIsRefusedByTheCheckWithData() throws Exception {
        // the stand-in rejects a request it cannot decode, with a failure info and no token
        TimeStampResp resp = client.decodeTimeStampResp(tsa.respond(new byte[] {1, 2, 3}));
        try {
            VERIFY.FollowUpVerifyTimeStampRespWithData(resp, null, "document".getBytes("UTF-8"));
            fail("a rejection passed the check with data");
        } catch (TSATokenCompromisedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("TimeStampToken"));
        }
    }

    @Test
    public void replyWithoutContentTypeIsAnIOException() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/tsa", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "busy".getBytes("US-ASCII");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            new HttpClient("http://127.0.0.1:" + server.getAddress().getPort() + "/tsa").sendAndReceive(new byte[] {1});
            fail("a reply without content type was taken");
        } catch (IOException e) {
            assertEquals("busy", e.getMessage());
        } finally {
            server.stop(0);
        }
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
