/*
 * STAND-IN: a small SNTP server (RFC 4330) for tests on this machine only. It stands in for the
 * NTP time servers that the time-stamp library asks, which cannot be reached here. It listens on a
 * free UDP port of 127.0.0.1 and answers every client request with the local clock, moved by an
 * offset that a test can set to play a server whose time is wrong.
 */
package stubs.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SntpStandIn {

    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private volatile long offsetMillis;
    private Thread thread;

    public SntpStandIn() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The server answers with the local time plus this offset. */
    public void setOffsetMillis(long offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    public void start() {
        thread = new Thread("sntp stand-in") {
            public void run() {
                byte[] buf = new byte[48];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket request = new DatagramPacket(buf, buf.length);
                        socket.receive(request);
                        long now = System.currentTimeMillis() + offsetMillis;
                        if (request.getLength() < 48 || (buf[0] & 7) != 3)
                            continue;
                        byte[] answer = new byte[48];
                        answer[0] = (byte) ((buf[0] & 0x38) | 4); // LI 0, client's version, mode 4
                        answer[1] = 1;                              // stratum 1
                        answer[3] = (byte) 0xEC;                    // precision
                        answer[12] = 'L'; answer[13] = 'O'; answer[14] = 'C'; answer[15] = 'L';
                        writeTimestamp(answer, 16, now);            // reference time
                        System.arraycopy(buf, 40, answer, 24, 8);  // originate = client's transmit
                        writeTimestamp(answer, 32, now);            // receive time
                        writeTimestamp(answer, 40, System.currentTimeMillis() + offsetMillis);
                        socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        socket.close();
    }

    private static void writeTimestamp(byte[] buf, int off, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = ((millis % 1000) << 32) / 1000;
        for (int i = 3; i >= 0; i--) {
            buf[off + i] = (byte) seconds;
            buf[off + 4 + i] = (byte) fraction;
            seconds >>>= 8;
            fraction >>>= 8;
        }
    }
}
