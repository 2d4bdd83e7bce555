package hu.telvilia.cryptosigno.app.common.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.PasswordAuthentication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The mail operations against GreenMail on loopback: SMTP on a free port (the send data names
 * the port), IMAP on the standard port 143 (the fetch data have no port entry).
 */
public class MailOperationsTest {

  static final int SMTP_PORT = 30250;
  GreenMail greenMail;
  static final OperationCallback NOOP = new OperationCallback() { public void callback(AbstractOperation op) {} };
  static final Authenticator AUTH = new Authenticator() {
    protected PasswordAuthentication getPasswordAuthentication() { return new PasswordAuthentication("bob", "pw"); }
  };

  @Before
  public void startServers() {
    greenMail = new GreenMail(new ServerSetup[] {
        new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
        new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
    greenMail.start();
    greenMail.setUser("bob@localhost", "bob", "pw");
  }

  @After
  public void stopServers() {
    if (greenMail != null) greenMail.stop();
  }

  static FetchMailData fetchData() {
    FetchMailData d = new FetchMailData();
    d.mail_user = "bob";
    d.mail_host = "127.0.0.1";
    d.mail_store_protocol = "imap";
    return d;
  }

  static SendMailData sendData() {
    SendMailData d = new SendMailData();
    d.mail_user = "alice";
    d.mail_host = "127.0.0.1";
    d.mail_port = "" + SMTP_PORT;
    d.mail_transport_protocol = "smtp";
    d.Sender = "alice@localhost";
    d.Recipients = "bob@localhost";
    d.Subject = "signed package";
    d.BodyText = "see attachment";
    return d;
  }

  static Object run(AbstractOperation op) throws Exception {
    Object o = op.performOperationOnThisThread();
    if (o instanceof Exception) throw (Exception) o;
    return o;
  }

  static void deliver(String subject) {
    GreenMailUtil.sendTextEmail("bob@localhost", "carol@localhost", subject, "text",
        new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
  }

  @Test
  public void sendWithZipThenFetchAndExamine() throws Exception {
    File dir = Files.createTempDirectory("mailop").toFile();
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(dir, "package.zip")));
    zos.putNextEntry(new ZipEntry("doc.xml"));
    zos.write("<a/>".getBytes("UTF-8"));
    zos.close();

    SendMailOperation send = new SendMailOperation(NOOP, AUTH);
    send.setMailData(sendData());
    send.setWorkingFolder(dir);
    Vector names = new Vector();
    names.add("package.zip");
    send.setFileNames(names);
    send.setOutputFileName("sent.eml");
    run(send);
    assertTrue("the sent mail is kept as a file", new File(dir, "sent.eml").length() > 0);
    assertFalse("the attachment is removed after sending", new File(dir, "package.zip").exists());
    assertTrue(greenMail.waitForIncomingEmail(5000, 1));

    FetchMailOperation fetch = new FetchMailOperation(NOOP, AUTH);
    fetch.setMailData(fetchData());
    MailMessage mm = (MailMessage) run(fetch);
    assertNotNull(mm);
    assertEquals("signed package", mm.getMessage().getSubject());
    MailExaminer examiner = new MailExaminer(mm);
    assertNotNull(examiner.getZipAttachment());
    assertNull(examiner.getJarAttachment());
    assertEquals("doc.xml", examiner.getEntryNamesFromZip().get(0));

    // the fetched message was flagged, so a second fetch finds nothing
    FetchMailOperation again = new FetchMailOperation(NOOP, AUTH);
    again.setMailData(fetchData());
    assertNull(run(again));
    assertEquals(1, again.getFolderMessageCount());
  }

  @Test
  public void flagAndDeleteByUid() throws Exception {
    deliver("first");
    deliver("second");
    assertTrue(greenMail.waitForIncomingEmail(5000, 2));

    FetchMailsOperation all = new FetchMailsOperation(NOOP, AUTH);
    all.setMailData(fetchData());
    MailMessage[] mails = (MailMessage[]) run(all);
    assertEquals(2, mails.length);
    long uidFirst = mails[0].getMessageUID();

    ArrayList uids = new ArrayList();
    uids.add(Long.valueOf(uidFirst));
    FlagsMailsOperation flag = new FlagsMailsOperation(NOOP, AUTH, Flags.Flag.FLAGGED, uids, true);
    flag.setMailData(fetchData());
    run(flag);

    // the first is flagged, so fetching picks the second
    FetchMailOperation fetch = new FetchMailOperation(NOOP, AUTH);
    fetch.setMailData(fetchData());
    assertEquals("second", ((MailMessage) run(fetch)).getMessage().getSubject());

    // clearing FLAGGED on all makes the first one fetchable again
    FlagsAllMailsOperation unflag = new FlagsAllMailsOperation(NOOP, AUTH, Flags.Flag.FLAGGED, false);
    unflag.setMailData(fetchData());
    assertEquals(2, ((MailMessage[]) run(unflag)).length);

    DeleteMailsOperation delete = new DeleteMailsOperation(NOOP, AUTH, uids, true);
    delete.setMailData(fetchData());
    run(delete);
    FetchMailsOperation rest = new FetchMailsOperation(NOOP, AUTH);
    rest.setMailData(fetchData());
    MailMessage[] left = (MailMessage[]) run(rest);
    assertEquals(1, left.length);
    assertEquals("second", left[0].getMessage().getSubject());
  }

  @Test
  public void uidNoLongerInInboxDoesNotStopTheOthers() throws Exception {
    deliver("first");
    deliver("second");
    assertTrue(greenMail.waitForIncomingEmail(5000, 2));
    FetchMailsOperation all = new FetchMailsOperation(NOOP, AUTH);
    all.setMailData(fetchData());
    MailMessage[] mails = (MailMessage[]) run(all);

    ArrayList uids = new ArrayList();
    uids.add(Long.valueOf(mails[1].getMessageUID() + 100));
    uids.add(Long.valueOf(mails[0].getMessageUID()));
    FlagsMailsOperation flag = new FlagsMailsOperation(NOOP, AUTH, Flags.Flag.FLAGGED, uids, true);
    flag.setMailData(fetchData());
    MailMessage[] flagged = (MailMessage[]) run(flag);
    assertNull(flagged[0]);
    assertTrue(flagged[1].getMessage().isSet(Flags.Flag.FLAGGED));
    DeleteMailsOperation delete = new DeleteMailsOperation(NOOP, AUTH, uids, true);
    delete.setMailData(fetchData());
    MailMessage[] deleted = (MailMessage[]) run(delete);
    assertNull(deleted[0]);
    assertEquals("first", deleted[1].getMessage().getSubject());
    FetchMailsOperation rest = new FetchMailsOperation(NOOP, AUTH);
    rest.setMailData(fetchData());
    MailMessage[] left = (MailMessage[]) run(rest);
    assertEquals(1, left.length);
    assertEquals("second", left[0].getMessage().getSubject());
  }

  @Test
  public void missingDataAndBadUidsAreRefused() throws Exception {
    SendMailData d = sendData();
    d.Sender = null;
    SendMailOperation send = new SendMailOperation(NOOP, AUTH);
    send.setMailData(d);
    send.setWorkingFolder(new File("."));
    try {
      send.performOperationOnThisThread();
      fail();
    } catch (BadApiUsageException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("null Sender"));
    }

    ArrayList uids = new ArrayList();
    uids.add("7");
    DeleteMailsOperation delete = new DeleteMailsOperation(NOOP, AUTH, uids, true);
    delete.setMailData(fetchData());
    try {
      delete.performOperationOnThisThread();
      fail();
    } catch (BadApiUsageException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("is not a java.lang.Long"));
    }
  }
}
