package hu.telvilia.cryptosigno.app.common.config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.mail.FetchMailOperation;
import hu.telvilia.cryptosigno.app.common.mail.MailMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

import telvilia.gui.InputTextArea;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** The test mail of the mail send settings, fetched back with the mail fetch settings (GreenMail on loopback). */
public class MailConfiguratorsTest {

  static final OperationCallback NOOP = new OperationCallback() { public void callback(AbstractOperation op) {} };

  @Test
  public void testMailIsSentAndFetchedWithTheSavedSettings() throws Throwable {
    GreenMail greenMail = new GreenMail(new ServerSetup[] {
        new ServerSetup(30251, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
        new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
    greenMail.start();
    greenMail.setUser("bob@localhost", "bob", "pw");
    File folder = Files.createTempDirectory("mailcfg").toFile();
    ConfigManagerDialogTest.App app = new ConfigManagerDialogTest.App(folder);
    String pw = Base64.getEncoder().encodeToString("pw".getBytes("UTF-8"));
    try {
      MailSendConfigurator send = new MailSendConfigurator(app);
      send.createDefaultConfig();
      send.setProperty(MailSendConfigurator.mail_host, "127.0.0.1");
      send.setProperty(MailSendConfigurator.mail_port, "30251");
      send.setProperty(MailSendConfigurator.user, "bob");
      send.setProperty(MailSendConfigurator.mail_user, "bob");
      send.setProperty(MailSendConfigurator.pwd, pw);
      send.setProperty(MailSendConfigurator.Sender, "bob@localhost");
      send.setProperty(MailSendConfigurator.AlertEmails, "bob@localhost");
      send.checkConfig();
      send.saveConfig();
      send.sendMail(new InputTextArea());
      assertTrue(greenMail.waitForIncomingEmail(5000, 1));

      MailFetchConfigurator fetch = new MailFetchConfigurator(app);
      fetch.createDefaultConfig();
      fetch.setProperty(MailFetchConfigurator.mail_host, "127.0.0.1");
      fetch.setProperty(MailFetchConfigurator.mail_store_protocol, "imap");
      fetch.setProperty(MailFetchConfigurator.mail_user, "bob");
      fetch.setProperty(MailFetchConfigurator.pwd, pw);
      fetch.checkConfig();
      fetch.saveConfig();
      FetchMailOperation op = new FetchMailOperation(NOOP, fetch.createAuthenticator());
      op.setMailData(fetch.createFetchMailData());
      Object o = op.performOperationOnThisThread();
      if (o instanceof Throwable) throw (Throwable) o;
      MailMessage mm = (MailMessage) o;
      assertNotNull(mm);
      assertTrue(mm.getMessage().getSubject(), mm.getMessage().getSubject().startsWith("TESZT lev"));
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      mm.getMessage().writeTo(raw);
      String text = raw.toString("ISO-8859-1");
      assertTrue("the placeholders of the page are filled", !text.contains("@ErrorDate@") && !text.contains("@ServerInfo@"));
      assertTrue(new File(folder, "tmp/TestEmail.eml").exists());
    } finally {
      app.dispose();
      greenMail.stop();
    }
  }
}
