/*
 * STAND-IN: a small RFC 3161 time-stamp authority for tests on this machine only. It stands in
 * for the TSA servers the time-stamp client talks to, which cannot be had here. It listens on
 * 127.0.0.1 over HTTP (POST application/timestamp-query, path /tsa) and over TCP (the RFC 3161
 * socket framing), and answers each request with a time stamp token that it really signs for the
 * imprint, nonce and policy of that request (CMS SignedData with a SigningCertificate attribute,
 * built with BouncyCastle's ASN.1 classes and signed with java.security.Signature).
 */
package stubs.tsa;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TsaStandIn {

    private static final String ID_DATA_SIGNED = "1.2.840.113549.1.7.2";
    private static final String ID_CT_TSTINFO = "1.2.840.113549.1.9.16.1.4";
    private static final String ID_CONTENT_TYPE = "1.2.840.113549.1.9.3";
    private static final String ID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
    private static final String ID_SIGNING_CERTIFICATE = "1.2.840.113549.1.9.16.2.12";
    private static final String SHA256 = "2.16.840.1.101.3.4.2.1";
    private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";

    private final PrivateKey key;
    private final X509Certificate certificate;
    private final String policy;
    private BigInteger serial = BigInteger.ONE;

    private HttpServer http;
    private ServerSocket tcp;
    private Thread tcpThread;

    /**
     * @param key the signing key of the TSA (RSA)
     * @param certificate its certificate, put into the token when the request asks for it
     * @param policy the policy OID the TSA uses when the request names none
     */
    public TsaStandIn(PrivateKey key, X509Certificate certificate, String policy) {
        this.key = key;
        this.certificate = certificate;
        this.policy = policy;
    }

    /** Starts both listeners on free ports of 127.0.0.1. */
    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/tsa", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                handleHttp(exchange);
            }
        });
        http.start();

        tcp = new ServerSocket(0, 10, loopback);
        tcpThread = new Thread("tsa stand-in tcp") {
            public void run() {
                while (!tcp.isClosed()) {
                    try {
                        Socket s = tcp.accept();
                        try {
                            handleTcp(s);
                        } finally {
                            s.close();
                        }
                    } catch (IOException e) {
                        // closed, or the client went away
                    }
                }
            }
        };
        tcpThread.setDaemon(true);
        tcpThread.start();
    }

    public void stop() throws IOException {
        if (http != null)
            http.stop(0);
        if (tcp != null)
            tcp.close();
    }

    public String getHttpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/tsa";
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        byte[] request = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || !"application/timestamp-query".equalsIgnoreCase(type)) {
            byte[] msg = "expected a POST of application/timestamp-query".getBytes("US-ASCII");
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(400, msg.length);
            exchange.getResponseBody().write(msg);
            exchange.close();
            return;
        }
        byte[] response = respond(request);
        exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
        exchange.sendResponseHeaders(200, response.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response);
        out.close();
    }

    /** RFC 3161 section 3.3: length (4 octets, covering flag and message), flag, message. */
    private void handleTcp(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        int length = in.readInt();
        int flag = in.readByte();
        if (length < 1 || length > (1 << 20) || flag != 0) {
            byte[] msg = "unsupported message".getBytes("US-ASCII");
            out.writeInt(msg.length + 1);
            out.writeByte(6); // errorMsgRep
            out.write(msg);
            out.flush();
            return;
        }
        byte[] request = new byte[length - 1];
        in.readFully(request);
        byte[] response = respond(request);
        out.writeInt(response.length + 1);
        out.writeByte(5); // finalMsgRep
        out.write(response);
        out.flush();
    }

    /** Answers one DER encoded TimeStampReq with a DER encoded TimeStampResp. */
    public synchronized byte[] respond(byte[] requestBytes) {
        try {
            TimeStampReq request;
            try {
                request = new TimeStampReq((ASN1Sequence) new ASN1InputStream(requestBytes).readObject());
            } catch (Exception e) {
                return new TimeStampResp(new PKIStatusInfo(2, new PKIFreeText(new org.bouncycastle.asn1.DERUTF8String("bad request")),
                    new PKIFailureInfo(PKIFailureInfo.badDataFormat)), null).getEncoded();
            }
            return new TimeStampResp(new PKIStatusInfo(0), token(request)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("TSA stand-in failed: " + e, e);
        }
    }

    private ContentInfo token(TimeStampReq request) throws Exception {
        DERObjectIdentifier reqPolicy = request.getReqPolicy();
        TSTInfo tstInfo = new TSTInfo(
            reqPolicy != null ? reqPolicy : new DERObjectIdentifier(policy),
            request.getMessageImprint(),
            new DERInteger(serial),
            new DERGeneralizedTime(new Date()),
            new Accuracy(new DERInteger(1), null, null),
            null,
            request.getNonce(),
            null,
            null);
        serial = serial.add(BigInteger.ONE);
        byte[] content = tstInfo.getEncoded("DER");

        X509CertificateStructure certStructure = X509CertificateStructure.getInstance(
            new ASN1InputStream(certificate.getEncoded()).readObject());
        byte[] certHash = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        IssuerSerial issuerSerial = new IssuerSerial(
            new GeneralNames(new GeneralName(certStructure.getIssuer())),
            new DERInteger(certificate.getSerialNumber()));

        ASN1EncodableVector attrs = new ASN1EncodableVector();
        attrs.add(new Attribute(new DERObjectIdentifier(ID_CONTENT_TYPE),
            new DERSet(new DERObjectIdentifier(ID_CT_TSTINFO))));
        attrs.add(new Attribute(new DERObjectIdentifier(ID_MESSAGE_DIGEST),
            new DERSet(new DEROctetString(MessageDigest.getInstance("SHA-256").digest(content)))));
        attrs.add(new Attribute(new DERObjectIdentifier(ID_SIGNING_CERTIFICATE),
            new DERSet(new SigningCertificate(new ESSCertID(certHash, issuerSerial)))));
        DERSet signedAttrs = new DERSet(attrs);

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(signedAttrs.getEncoded("DER"));
        byte[] signatureValue = signature.sign();

        SignerInfo signerInfo = new SignerInfo(
            new SignerIdentifier(new IssuerAndSerialNumber(certStructure.getIssuer(), certificate.getSerialNumber())),
            new AlgorithmIdentifier(new DERObjectIdentifier(SHA256), DERNull.INSTANCE),
            signedAttrs,
            new AlgorithmIdentifier(new DERObjectIdentifier(SHA256_WITH_RSA), DERNull.INSTANCE),
            new DEROctetString(signatureValue),
            null);

        boolean withCert = request.getCertReq() != null && request.getCertReq().isTrue();
        SignedData signedData = new SignedData(
            new DERSet(new AlgorithmIdentifier(new DERObjectIdentifier(SHA256), DERNull.INSTANCE)),
            new ContentInfo(new ASN1ObjectIdentifier(ID_CT_TSTINFO), new DEROctetString(content)),
            withCert ? new DERSet(certStructure) : null,
            null,
            new DERSet(signerInfo));
        return new ContentInfo(new ASN1ObjectIdentifier(ID_DATA_SIGNED), signedData);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
