package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import stubs.tsa.TsaStandIn;
import telvilia.tsa.TsaTestPki;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.tsa.init.TSAModel;
import telvilia.tsa.tsp.client.TSAClient;

/** A time-stamp response of the TSA stand-in, shown by TimeStampViewerPanel (run under Xvfb). */
public class TimeStampViewerPanelTest
{
  @Test(timeout = 120000)
  public void showsTheTimeStampAndItsSigner() throws Exception
  {
    TsaTestPki pki = new TsaTestPki();
    TsaStandIn tsa = new TsaStandIn(pki.keys.getPrivate(), pki.certificate, TsaTestPki.POLICY);
    TSAModel.CERT_REQUEST = true;
    TSAClient client = new TSAClient();
    final TimeStampResp resp = client.decodeTimeStampResp(
        tsa.respond(client.generateTimeStampReq("x".getBytes("UTF-8"), "SHA-256").getEncoded()));

    final ViewerTestApp app = new ViewerTestApp();
    final ConfigManager cm = new ConfigManager(app);
    final TimeStampViewerPanel[] panel = new TimeStampViewerPanel[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      panel[0] = new TimeStampViewerPanel(app, cm);
    } });
    app.show(panel[0]);
    try {
      panel[0].setTimeStamp(resp);
      ViewerTestUtil.flush();
      assertSame(resp, panel[0].getTimeStamp());
      // the signer certificate is shown beside the main fields
      assertEquals(pki.certificate, panel[0].MainTab1.CertPanel.getCertificate());
      List general = ViewerTestUtil.labelTexts(panel[0].MainTab1.DataPanel);
      assertTrue(general.toString(), ViewerTestUtil.anyContains(general, "Test TSA"));
      // the text view is the description of XMLTreeViewerPanel: time, serial number, signer
      String text = panel[0].MainTab2.Tab2.TimeStampTextArea.getText();
      assertTrue(text, text.contains("aláíró: CN=Test TSA"));
      assertTrue(text, text.contains("bélyegzett időpont: "));
      List tree = ViewerTestUtil.nodeTexts(panel[0].MainTab2.Tab1.RootNode);
      assertTrue(tree.toString(), ViewerTestUtil.anyContains(tree, "elfogadva"));
    }
    finally {
      app.dispose();
    }
  }
}
