package telvilia.coll;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

public class UtilLogTest
{
    private Logger logger;
    private WriterAppender appender;

    @After
    public void detach()
    {
        if (logger == null) return;
        // Util keeps this logger: let it log on through the root logger as usual
        logger.removeAppender(appender);
        logger.setAdditivity(true);
    }

    @Test
    public void levelsGoToTheLog4jLoggerByBand()
    {
        StringWriter out = new StringWriter();
        logger = Logger.getLogger("telvilia.coll.UtilLogTest");
        logger.setLevel(Level.ALL);
        logger.setAdditivity(false);
        appender = new WriterAppender(new PatternLayout("%p %m%n"), out);
        logger.addAppender(appender);

        Util.ActivateForAppWithLog4j("TESTAPP", logger);
        Util.Log("Sender", "low", 500);
        Util.Log("Sender", "warning", 850);
        Util.Log("Sender", "failure", 950);
        Util.Log("Sender", "fatal", 1001);

        String log = out.toString();
        assertTrue(log, log.matches("(?s)INFO\\s+=== TESTAPP started at .*"));
        assertTrue(log, log.matches("(?s).*DEBUG Sender:\\s+low.*"));
        assertTrue(log, log.matches("(?s).*WARN Sender:\\s+warning.*"));
        assertTrue(log, log.matches("(?s).*ERROR Sender:\\s+failure.*"));
        assertTrue(log, log.matches("(?s).*FATAL Sender:\\s+fatal.*"));
    }
}
