/*
 * STAND-IN: the upload receiver of the signing wizard, for runs and tests on this machine only. It
 * stands in for the server page behind the wizard's 'upload-url', which cannot be had here. It
 * listens on 127.0.0.1 (JDK com.sun.net.httpserver), takes multipart/form-data POSTs and keeps
 * the file parts it gets (name, file name, bytes); with a folder given it also writes each file
 * there under its file name. Answers 200 for a POST with a file part, 400 otherwise.
 *
 *   java -cp ... stubs.upload.UploadReceiver [port [folder]]   (port 0: any free port)
 */
package stubs.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadReceiver {

    /** One file part received. */
    public static class Upload {
        public final String path;
        public final String fieldName;
        public final String fileName;
        public final byte[] data;

        Upload(String path, String fieldName, String fileName, byte[] data) {
            this.path = path;
            this.fieldName = fieldName;
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    private final HttpServer server;
    private final File folder;
    private final List<Upload> uploads = new ArrayList<>();

    public UploadReceiver(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL, e.g. http://127.0.0.1:8080/ */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public synchronized List<Upload> getUploads() {
        return new ArrayList<>(uploads);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 400;
        String answer = "expected a multipart/form-data POST with a file part\n";
        try {
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(ex.getRequestMethod()) && type != null
                    && type.toLowerCase().startsWith("multipart/form-data")) {
                Matcher m = BOUNDARY.matcher(type);
                if (m.find()) {
                    int n = parse(ex.getRequestURI().getPath(), body, m.group(1));
                    if (n > 0) {
                        code = 200;
                        answer = "received " + n + " file(s)\n";
                    }
                }
            }
        } catch (RuntimeException e) {
            answer = "bad request: " + e + "\n";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Splits the body at the boundary and keeps every part that has a file name. */
    private int parse(String path, byte[] body, String boundary) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int count = 0;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int he = indexOf(body, headEnd, start);
            if (he < 0 || he > next) {
                break;
            }
            String head = new String(body, start, he - start, StandardCharsets.UTF_8);
            int dataStart = he + headEnd.length;
            int dataEnd = next - 2; // CRLF before the next delimiter
            Matcher fn = FILENAME.matcher(head);
            if (fn.find() && dataEnd >= dataStart) {
                Matcher nm = NAME.matcher(head);
                String field = nm.find() ? nm.group(1) : null;
                byte[] data = new byte[dataEnd - dataStart];
                System.arraycopy(body, dataStart, data, 0, data.length);
                store(new Upload(path, field, fn.group(1), data));
                count++;
            }
            pos = next;
        }
        return count;
    }

    private synchronized void store(Upload upload) throws IOException {
        uploads.add(upload);
        if (folder != null) {
            String name = new File(upload.fileName).getName();
            if (name.isEmpty()) {
                name = "upload.bin";
            }
            folder.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(new File(folder, name))) {
                fos.write(upload.data);
            }
            System.out.println("UploadReceiver: stored " + name + " (" + upload.data.length + " bytes)");
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) {
            baos.write(buffer, 0, n);
        }
        return baos.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        UploadReceiver receiver = new UploadReceiver(port, folder);
        System.out.println("UploadReceiver listening on " + receiver.getUrl() + ", storing into " + folder.getAbsolutePath());
    }
}
