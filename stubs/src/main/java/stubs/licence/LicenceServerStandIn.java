/*
 * STAND-IN: the licence server of the licence client (hu.telvilia.lc), for runs and tests on this
 * machine only. It stands in for the server behind the client's first-use registration and
 * licence download addresses, which cannot be had here. It ALWAYS REFUSES: every request gets
 * HTTP 200 with the header ErrorCode 6 (no order known for the signer certificate) and an
 * ErrorMessage, an empty body, and never a FirstUseDate, a time stamp or a licence. Any other
 * path (e.g. the client's time-stamp address) gets 404. It listens on 127.0.0.1 only (JDK
 * com.sun.net.httpserver) and keeps what it was asked (path and the client's headers).
 * The client names its server by host name on port 80. Point it here with the JVM's proxy
 * settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port of this>; requests then come in
 * proxy form, with the full address, which this answers the same way), or map those names to
 * 127.0.0.1 with -Djdk.net.hosts.file=<file> and start this on port 80.
 *
 *   java -cp ... stubs.licence.LicenceServerStandIn [port]   (default 80; 0: any free port)
 */
package stubs.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class LicenceServerStandIn {

    /** The code of the refusal: no order is known for the signer certificate. */
    public static final String REFUSAL_CODE = "6";
    public static final String REFUSAL_MESSAGE = "No licence: this stand-in always refuses";

    /** One request received. */
    public static class Request {
        public final String path;
        public final String appShortName;
        public final String sha1FingerPrint;
        public final byte[] body;

        Request(String path, String appShortName, String sha1FingerPrint, byte[] body) {
            this.path = path;
            this.appShortName = appShortName;
            this.sha1FingerPrint = sha1FingerPrint;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();

    public LicenceServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/lc/", this::refuse);
        server.createContext("/", this::notFound);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void refuse(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        synchronized (this) {
            requests.add(new Request(ex.getRequestURI().getPath(),
                    ex.getRequestHeaders().getFirst("AppShortName"),
                    ex.getRequestHeaders().getFirst("SHA1FingerPrint"), body));
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("ErrorCode", REFUSAL_CODE);
        ex.getResponseHeaders().set("ErrorMessage", REFUSAL_MESSAGE);
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }

    private void notFound(HttpExchange ex) throws IOException {
        readAll(ex.getRequestBody());
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        LicenceServerStandIn s = new LicenceServerStandIn(port);
        System.out.println("licence server stand-in (always refuses) on http://127.0.0.1:" + s.getPort() + "/lc/");
    }
}
