package telvilia.tsa.tsp.time.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Date;

/**
 * Asks a time server for the time with SNTP (RFC 4330) over UDP. Each getTime call sends one
 * client request and corrects the server time by half of the round trip.
 */
public class NtpConnection {

    /** The port the one-argument constructor uses; the NTP port unless set otherwise. */
    public static int DEFAULT_PORT = 123;

    /** Seconds from 1900-01-01 (the NTP era) to 1970-01-01. */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private static final int PACKET_SIZE = 48;

    private final InetAddress serverAddress;
    private final int port;
    private final DatagramSocket socket;

    public NtpConnection(InetAddress serverAddress) throws SocketException {
        this(serverAddress, DEFAULT_PORT);
    }

    public NtpConnection(InetAddress serverAddress, int port) throws SocketException {
        this.serverAddress = serverAddress;
        this.port = port;
        this.socket = new DatagramSocket();
    }

    /** Sets the time to wait for an answer, in milliseconds. */
    public void setTimeout(int millis) throws SocketException {
        socket.setSoTimeout(millis);
    }

    public InetAddress getNtpServerAddress() {
        return serverAddress;
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns the time of the server.
     *
     * @throws IOException if the server does not answer in time or its answer is unusable
     */
    public synchronized Date getTime() throws IOException {
        byte[] request = new byte[PACKET_SIZE];
        // LI 0, version 3, mode 3 (client)
        request[0] = (byte) ((3 << 3) | 3);
        long t1 = System.currentTimeMillis();
        writeTimestamp(request, 40, t1);
        socket.send(new DatagramPacket(request, request.length, serverAddress, port));

        byte[] answer = new byte[PACKET_SIZE];
        DatagramPacket packet = new DatagramPacket(answer, answer.length);
        do {
            socket.receive(packet);
        } while (!packet.getAddress().equals(serverAddress) || packet.getPort() != port
                || !Arrays.equals(answer, 24, 32, request, 40, 48));
        long t4 = System.currentTimeMillis();

        if (packet.getLength() < PACKET_SIZE)
            throw new IOException("Short NTP answer: " + packet.getLength() + " bytes");
        int mode = answer[0] & 7;
        if (mode != 4 && mode != 5)
            throw new IOException("Not an NTP server answer (mode " + mode + ")");
        int stratum = answer[1] & 0xff;
        if (stratum == 0)
            throw new IOException("NTP server sent a kiss-o'-death answer");
        long t2 = readTimestamp(answer, 32);
        long t3 = readTimestamp(answer, 40);
        if (t3 == 0)
            throw new IOException("NTP answer has no transmit time");
        long offset = ((t2 - t1) + (t3 - t4)) / 2;
        return new Date(t4 + offset);
    }

    public void close() {
        socket.close();
    }

    /** Reads a 64-bit NTP timestamp as milliseconds since 1970; 0 stays 0. */
    static long readTimestamp(byte[] buf, int off) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buf[off + i] & 0xff);
            fraction = (fraction << 8) | (buf[off + 4 + i] & 0xff);
        }
        if (seconds == 0 && fraction == 0)
            return 0;
        return (seconds - SECONDS_1900_TO_1970) * 1000 + (fraction * 1000 >>> 32);
    }

    /** Writes milliseconds since 1970 as a 64-bit NTP timestamp. */
    static void writeTimestamp(byte[] buf, int off, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = ((millis % 1000) << 32) / 1000;
        for (int i = 3; i >= 0; i--) {
            buf[off + i] = (byte) seconds;
            buf[off + 4 + i] = (byte) fraction;
            seconds >>>= 8;
            fraction >>>= 8;
        }
    }

    public String toString() {
        return "NTP " + serverAddress.getHostAddress() + ":" + port;
    }
}
