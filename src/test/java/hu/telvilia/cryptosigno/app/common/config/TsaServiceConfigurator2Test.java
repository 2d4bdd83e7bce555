package hu.telvilia.cryptosigno.app.common.config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.app.common.gui.TimeStampViewerPanel;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.Test;

import stubs.tsa.TsaStandIn;
import telvilia.ext.NormalAppAlertException;
import telvilia.gui.InputTextArea;
import telvilia.tsa.TsaTestPki;
import telvilia.tsa.asn.tsp.TimeStampResp;

/** The test time stamp of the time-stamping settings: primary profile and secondary profiles, against the TSA stand-in. */
public class TsaServiceConfigurator2Test {

  @Test
  public void secondaryProfileStampsWhenThePrimaryIsDown() throws Exception {
    File folder = Files.createTempDirectory("tsacfg").toFile();
    ConfigManagerDialogTest.App app = new ConfigManagerDialogTest.App(folder);
    TsaTestPki pki = new TsaTestPki();
    TsaStandIn tsa = new TsaStandIn(pki.keys.getPrivate(), pki.certificate, TsaTestPki.POLICY);
    tsa.start();
    try {
      final TsaServiceConfigurator2 cfg = new TsaServiceConfigurator2(app);
      ConfigManager cm = new ConfigManager(app) { public TsaServiceConfigurator getTsaServiceConfigurator() { return cfg; } };
      cm.addConfigurator(cfg);
      cfg.createDefaultConfig();
      cfg.setProperty(TsaServiceConfigurator.TSA_URL, "http://127.0.0.1:9/");
      cfg.checkConfig();
      cfg.saveConfig();

      TsaServiceConfigurator2.TsaConfigurator second = cfg.newTsaConfiguratorInstance(app, "profile_1.cfg");
      second.createDefaultConfig();
      second.setProperty(TsaServiceConfigurator2.PROFILE_NAME, "stand-in");
      second.setProperty(TsaServiceConfigurator2.PROFILE_ENABLED, "true");
      second.setProperty(TsaServiceConfigurator.TSA_URL, tsa.getHttpUrl());
      second.checkConfig();
      second.saveConfig();

      byte[] der = cfg.createTimeStampHandler(true).requestTimeStamp("123".getBytes("US-ASCII"));
      assertTrue(der != null && der.length > 0);
      new TimeStampResp(der);

      // the test button's request (testTimeStamp) gets and shows the stand-in's stamp
      TimeStampViewerPanel viewer = new TimeStampViewerPanel(app, cm);
      app.show(viewer);
      InputTextArea text = new InputTextArea(5, 5);
      viewer.testTimeStamp(text, new JButton(), "SHA-256");
      assertTrue(text.getText(), text.getText().contains("Időbélyeg kérése OK."));
      assertNotNull(viewer.getTimeStamp());
    } finally {
      tsa.stop();
      app.dispose();
    }
  }

  @Test
  public void urlWithoutHttpIsRefused() throws Exception {
    ConfigManagerDialogTest.App app = new ConfigManagerDialogTest.App(Files.createTempDirectory("tsacfg").toFile());
    try {
      TsaServiceConfigurator2 cfg = new TsaServiceConfigurator2(app);
      cfg.createDefaultConfig();
      cfg.setProperty(TsaServiceConfigurator.TSA_URL, "ftp://127.0.0.1/tsa");
      cfg.checkConfig();
      fail();
    } catch (NormalAppAlertException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("'http:' vagy 'https:'"));
    } finally {
      app.dispose();
    }
  }
}
