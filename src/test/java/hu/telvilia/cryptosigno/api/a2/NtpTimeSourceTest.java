package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ntp.SntpStandIn;
import telvilia.tsa.tsp.time.ntp.NtpConnection;

/**
 * Current time from the time servers (what serviceSetTimeServers and serviceGetCurrentDate do
 * behind their login), asked from the SNTP stand-in on 127.0.0.1.
 */
public class NtpTimeSourceTest {

    static final long OFFSET = 3 * A2TestPki.HOUR;

    static SntpStandIn server;
    static int defaultPort;

    @BeforeClass
    public static void setUp() throws Exception {
        server = new SntpStandIn();
        server.setOffsetMillis(OFFSET);
        server.start();
        defaultPort = NtpConnection.DEFAULT_PORT;
        NtpConnection.DEFAULT_PORT = server.getPort();
    }

    @AfterClass
    public static void tearDown() {
        NtpConnection.DEFAULT_PORT = defaultPort;
        server.stop();
    }

    @Test
    public void timeFromTheServer() throws Exception {
        NtpTimeSource source = new NtpTimeSource(TestControl.shared());
        source.connect(new String[] {"127.0.0.1"}, 2000);
        assertTrue(source.isConnected());
        assertEquals(InetAddress.getByName("127.0.0.1"), source.getTimeServer2());
        long skew = source.getDate2().getTime() - System.currentTimeMillis() - OFFSET;
        assertTrue("skew " + skew, Math.abs(skew) < 5000);
    }

    @Test
    public void localClockWhenTheServerIsSilent() throws Exception {
        NtpTimeSource source = new NtpTimeSource(TestControl.shared());
        SntpStandIn silent = new SntpStandIn(); // bound but not started: never answers
        NtpConnection.DEFAULT_PORT = silent.getPort();
        try {
            source.connect(new String[] {"127.0.0.1"}, 300);
            long skew = source.getDate2().getTime() - System.currentTimeMillis();
            assertTrue("skew " + skew, Math.abs(skew) < 5000);
            assertFalse(source.isConnected());
        } finally {
            NtpConnection.DEFAULT_PORT = server.getPort();
            silent.stop();
        }
    }
}
