package hu.telvilia.cryptosigno.app.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Upload and download against an Apache FtpServer on 127.0.0.1 (the operations use the FTP port 21). */
public class FTPOperationsTest {

  static final OperationCallback NOOP = new OperationCallback() { public void callback(AbstractOperation op) {} };
  FtpServer server;
  File home;

  @Before
  public void start() throws Exception {
    home = Files.createTempDirectory("ftphome").toFile();
    FtpServerFactory sf = new FtpServerFactory();
    ListenerFactory lf = new ListenerFactory();
    lf.setServerAddress("127.0.0.1");
    lf.setPort(21);
    sf.addListener("default", lf.createListener());
    BaseUser user = new BaseUser();
    user.setName("signer");
    user.setPassword("secret");
    user.setHomeDirectory(home.getAbsolutePath());
    List<Authority> auth = new ArrayList<Authority>();
    auth.add(new WritePermission());
    user.setAuthorities(auth);
    sf.getUserManager().save(user);
    server = sf.createServer();
    server.start();
  }

  @After
  public void stop() {
    if (server != null) server.stop();
  }

  @Test
  public void uploadThenDownload() throws Exception {
    byte[] data = "<signed>ok</signed>".getBytes("UTF-8");
    PasswordAuthentication pa = new PasswordAuthentication("signer", "secret".toCharArray());
    FTPUploadOperation up = new FTPUploadOperation(NOOP, new ByteArrayInputStream(data), "sig.xml", "127.0.0.1", pa, data.length);
    Object r = up.performOperationOnThisThread();
    assertEquals(null, r);
    assertArrayEquals(data, Files.readAllBytes(new File(home, "sig.xml").toPath()));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    FTPDownloadOperation down = new FTPDownloadOperation(NOOP, "sig.xml", out, "127.0.0.1", pa);
    assertEquals(null, down.performOperationOnThisThread());
    assertArrayEquals(data, out.toByteArray());
  }

  @Test
  public void refusedTransferIsReported() throws Exception {
    PasswordAuthentication pa = new PasswordAuthentication("signer", "secret".toCharArray());
    FTPUploadOperation up = new FTPUploadOperation(NOOP, new ByteArrayInputStream(new byte[1]), "nodir/x.bin", "127.0.0.1", pa);
    Object r = up.performOperationOnThisThread();
    assertTrue(String.valueOf(r), r instanceof IOException);

    FTPDownloadOperation down = new FTPDownloadOperation(NOOP, "missing.xml", new ByteArrayOutputStream(), "127.0.0.1", pa);
    r = down.performOperationOnThisThread();
    assertTrue(String.valueOf(r), r instanceof IOException);
  }

  @Test
  public void badPasswordIsRefused() throws Exception {
    PasswordAuthentication pa = new PasswordAuthentication("signer", "wrong".toCharArray());
    FTPUploadOperation up = new FTPUploadOperation(NOOP, new ByteArrayInputStream(new byte[1]), "x.bin", "127.0.0.1", pa);
    Object r = up.performOperationOnThisThread();
    assertTrue(String.valueOf(r), r instanceof IOException);
    assertEquals("Bad username or password", ((IOException) r).getMessage());
    assertEquals(false, new File(home, "x.bin").exists());
  }
}
