package telvilia.tsa.tsp.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ntp.SntpStandIn;
import stubs.tsa.TsaStandIn;
import telvilia.tsa.TsaTestPki;
import telvilia.tsa.asn.common.AlgorithmIdentifier;
import telvilia.tsa.init.TSAModel;
import telvilia.tsa.net.http.HttpClient;
import telvilia.tsa.tsp.client.TSAClient;
import telvilia.tsa.tsp.time.ntp.NtpConnection;
import telvilia.tsa.util.TSALogger;

/** TSAModel settings from a file, and the time server checks against an SNTP stand-in. */
public class ModelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SntpStandIn ntp;

    @Before
    public void startNtp() throws Exception {
        ntp = new SntpStandIn();
        ntp.start();
        NtpConnection.DEFAULT_PORT = ntp.getPort();
    }

    @After
    public void stopNtp() {
        ntp.stop();
        NtpConnection.DEFAULT_PORT = 123;
        TSAModel.ENABLE_DATA_DUMP = false;
    }

    @Test
    public void initReadsThePropertiesFile() throws Exception {
        File dump = folder.newFolder("dump");
        File props = folder.newFile("tsa.properties");
        String text = "MESSAGE_DIGEST_ALGORITHM=SHA-256\nNONCE_LENGTH=32\nCERT_REQUEST=true\n"
            + "SERVER_TO_TEST=2\nMAX_TIME_SERVER_ERRORS=0\nDEFAULT_TIME_OUT=2000\nMAX_TIME_DIFFERENCE=1000\n"
            + "ENABLE_DATA_DUMP=true\nTIME_DATE_FORMAT=yyyy-MM-dd HH:mm:ss\nDATA_DUMP_PATH=" + dump.getPath() + "\n";
        FileOutputStream out = new FileOutputStream(props);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();

        TSAModel.Init(props.getPath());
        assertEquals(AlgorithmIdentifier.sha256, TSAModel.MESSAGE_DIGEST_ALGORITHM);
        assertEquals(32, TSAModel.NONCE_LENGTH);
        assertEquals(2, TSAModel.SERVER_TO_TEST);
        assertEquals(1000, TSAModel.MAX_TIME_DIFFERENCE);

        // with data dumping on, the exchange is written to the dump folder
        TsaTestPki pki = new TsaTestPki();
        TsaStandIn tsa = new TsaStandIn(pki.keys.getPrivate(), pki.certificate, TsaTestPki.POLICY);
        tsa.start();
        try {
            TSAClient client = new TSAClient();
            client.sendTimeStampReq(client.generateTimeStampReq("x".getBytes("UTF-8")), new HttpClient(tsa.getHttpUrl()));
        } finally {
            tsa.stop();
        }
        assertEquals(2, dump.list().length);
    }

    @Test
    public void initReadsAFileWithoutDumpPath() throws Exception {
        File props = folder.newFile("nodump.properties");
        FileOutputStream out = new FileOutputStream(props);
        out.write("NONCE_LENGTH=48\nTIME_DATE_FORMAT=yyyy-MM-dd HH:mm:ss\n".getBytes("ISO-8859-1"));
        out.close();

        TSAModel.Init(props.getPath());
        assertEquals(48, TSAModel.NONCE_LENGTH);
        assertEquals("", TSALogger.GetDataDumpPath());
    }

    @Test
    public void timeServersAreCheckedAndAWrongClockIsRefused() throws Exception {
        TSAModel.SERVER_TO_TEST = 2;
        TSAModel.MAX_TIME_SERVER_ERRORS = 0;
        TSAModel.MAX_TIME_DIFFERENCE = 1000;
        Model model = new Model(new ByteArrayInputStream("IP.1=127.0.0.1\nIP.2=127.0.0.1\n".getBytes("ISO-8859-1")), 10);
        assertEquals(2, model.getNumberOfTimeServers());
        model.checkWithRandomTimeServers();

        ntp.setOffsetMillis(3600000L);
        try {
            model.checkWithRandomTimeServers();
            fail("a server an hour ahead was accepted");
        } catch (TSATimeCheckException e) {
            assertTrue(e.getMessage().contains("Internal clock error"));
        }
    }

    @Test
    public void ntpConnectionReadsTheServerTime() throws Exception {
        ntp.setOffsetMillis(-60000L);
        NtpConnection connection = new NtpConnection(InetAddress.getByName("127.0.0.1"), ntp.getPort());
        connection.setTimeout(2000);
        long difference = System.currentTimeMillis() - connection.getTime().getTime();
        connection.close();
        assertTrue("difference " + difference, Math.abs(difference - 60000L) < 500);
    }
}
