package hu.telvilia.cryptosigno.app.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.a2.A2TestPki;
import hu.telvilia.cryptosigno.api.a2.ocsp.OpensslOcspResponder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import telvilia.ext.NormalAppAlertException;

/** The OCSP responder list of OCSPConfigurator and its test request against "openssl ocsp" on loopback. */
public class OCSPConfiguratorTest {

  static OCSPConfigurator.OCSPItemConfigurator responder(OCSPConfigurator ocsp, ConfigManagerDialogTest.App app, String file,
      String name, String enabled, String url, String cert) {
    OCSPConfigurator.OCSPItemConfigurator item = ocsp.newItemConfiguratorInstance(app, file);
    item.createDefaultConfig();
    item.setProperty(OCSPConfigurator.ITEM_NAME, name);
    item.setProperty(OCSPConfigurator.ITEM_ENABLED, enabled);
    item.setProperty(OCSPConfigurator.OCSP_URL, url);
    item.setProperty(OCSPConfigurator.OCSP_RESPONDER_CERT, cert);
    return item;
  }

  @Test
  public void enabledRespondersAreAskedAndAnswer() throws Exception {
    File folder = Files.createTempDirectory("ocspcfg").toFile();
    ConfigManagerDialogTest.App app = new ConfigManagerDialogTest.App(folder);
    A2TestPki pki = new A2TestPki();
    File ca = new File(folder, "ca.pem");
    A2TestPki.writePem(ca, pki.sub);
    OpensslOcspResponder server = new OpensslOcspResponder(pki);
    try {
      OCSPConfigurator ocsp = new OCSPConfigurator(app);
      new ConfigManager(app).addConfigurator(ocsp);
      ocsp.createDefaultConfig();

      OCSPConfigurator.OCSPItemConfigurator on = responder(ocsp, app, "responder_1.cfg", "local", "true", server.url(), ca.getPath());
      on.checkConfig();
      on.saveConfig();
      OCSPConfigurator.OCSPItemConfigurator off = responder(ocsp, app, "responder_4.cfg", "off", "false", "http://127.0.0.1:9/", "");
      off.checkConfig();
      off.saveConfig();

      List list = new ArrayList();
      assertEquals(2, ocsp.loadItemProperties(list).size());
      assertEquals("the next responder file number follows the highest", 4, list.get(0));
      assertEquals(1, ocsp.getEnabledItemProperties().size());

      ocsp.testEnabledItems(null);
      String answer = app.messages.get(app.messages.size() - 1);
      assertTrue(answer, answer.startsWith("local: responseStatus=0 (successful), certStatus=unknown"));
    } finally {
      server.close();
      app.dispose();
    }
  }

  @Test
  public void responderWithoutHttpUrlOrReadableCertificateIsRefused() throws Exception {
    File folder = Files.createTempDirectory("ocspcfg").toFile();
    ConfigManagerDialogTest.App app = new ConfigManagerDialogTest.App(folder);
    try {
      OCSPConfigurator ocsp = new OCSPConfigurator(app);
      OCSPConfigurator.OCSPItemConfigurator item = responder(ocsp, app, "responder_1.cfg", "x", "true", "ftp://127.0.0.1/", new File(folder, "none.pem").getPath());
      try {
        item.checkConfig();
        fail();
      } catch (NormalAppAlertException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("URL") && e.getMessage().contains("válaszadó tanúsítványa"));
      }
    } finally {
      app.dispose();
    }
  }
}
