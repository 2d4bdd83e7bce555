package hu.telvilia.cryptosigno.api.a2.ocsp;

import hu.telvilia.cryptosigno.api.a2.A2TestPki;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpServer;

/**
 * The OCSP responder of the tests: Debian's "openssl ocsp" answering from an index of the test
 * PKI's sub CA (the good certificate valid, the revoked one revoked for keyCompromise), signed
 * by the OCSP signer, or by the signer and with the "openssl ocsp" options given.
 * An HTTP server on 127.0.0.1 takes each POSTed request and hands it to "openssl ocsp -reqin",
 * because "openssl ocsp -port" listens on every interface.
 */
public class OpensslOcspResponder implements AutoCloseable {

    private final HttpServer server;
    private final File dir;

    public OpensslOcspResponder(A2TestPki pki) throws Exception {
        this(pki, pki.ocspSigner, pki.ocspKeys.getPrivate());
    }

    public OpensslOcspResponder(A2TestPki pki, X509Certificate signer, PrivateKey signerKey, String... options)
            throws Exception {
        dir = Files.createTempDirectory("ocsp").toFile();
        A2TestPki.writePem(new File(dir, "ca.pem"), pki.sub);
        A2TestPki.writePem(new File(dir, "signer.pem"), signer);
        A2TestPki.writePem(new File(dir, "signer.key"), signerKey);
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiry = f.format(pki.good.getNotAfter());
        String index = "V\t" + expiry + "\t\t" + hex(pki.goodSerial) + "\tunknown\t/CN=Good User\n"
            + "R\t" + expiry + "\t" + f.format(pki.revokedAt) + ",keyCompromise\t" + hex(pki.revokedSerial)
            + "\tunknown\t/CN=Revoked User\n";
        Files.write(new File(dir, "index.txt").toPath(), index.getBytes("US-ASCII"));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] response;
            try (InputStream in = exchange.getRequestBody()) {
                File req = File.createTempFile("req", ".der", dir);
                File resp = new File(dir, req.getName() + ".resp");
                try (OutputStream out = new FileOutputStream(req)) {
                    in.transferTo(out);
                }
                List<String> command = new ArrayList<>(Arrays.asList("openssl", "ocsp", "-index", "index.txt",
                    "-CA", "ca.pem", "-rsigner", "signer.pem", "-rkey", "signer.key", "-nmin", "10",
                    "-reqin", req.getName(), "-respout", resp.getName()));
                command.addAll(Arrays.asList(options));
                Process p = new ProcessBuilder(command)
                    .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "openssl.log")).start();
                p.waitFor();
                response = Files.readAllBytes(resp.toPath());
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();
    }

    private static String hex(BigInteger serial) {
        String h = serial.toString(16).toUpperCase();
        return h.length() % 2 == 0 ? h : "0" + h;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void close() {
        server.stop(0);
    }
}
