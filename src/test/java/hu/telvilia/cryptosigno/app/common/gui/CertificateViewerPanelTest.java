package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cert.TestCerts;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** A certificate the test makes, shown by CertificateViewerPanel on a frame (run under Xvfb). */
public class CertificateViewerPanelTest
{
  @Test(timeout = 120000)
  public void showsTheCertificateInItsTabs() throws Exception
  {
    KeyPair cakeys = TestCerts.keyPair();
    X509Certificate ca = TestCerts.selfSigned(cakeys, "CN=Viewer Test CA,O=Test,C=HU");
    final X509Certificate ee = TestCerts.endEntity(TestCerts.keyPair(), ca, cakeys);

    final ViewerTestApp app = new ViewerTestApp();
    final ConfigManager cm = new ConfigManager(app);
    final CertificateViewerPanel[] panel = new CertificateViewerPanel[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      panel[0] = new CertificateViewerPanel(app, cm);
    } });
    app.show(panel[0]);
    try {
      panel[0].setCertificate(ee);
      ViewerTestUtil.flush();
      assertSame(ee, panel[0].getCertificate());

      // general tab: owner and issuer by their common names
      List general = ViewerTestUtil.labelTexts(panel[0].MainTab1.DataPanel);
      assertTrue(general.toString(), general.contains("Test User"));
      assertTrue(general.toString(), general.contains("Viewer Test CA"));

      // details tab: the tree holds the fields and the extensions, the text view the certificate
      List tree = ViewerTestUtil.nodeTexts(panel[0].MainTab2.Tab1.RootNode);
      assertTrue(tree.toString(), ViewerTestUtil.anyContains(tree, "V3"));
      assertTrue(tree.toString(), ViewerTestUtil.anyContains(tree, TestCerts.CDP));
      assertTrue(tree.toString(), ViewerTestUtil.anyContains(tree, TestCerts.OCSP));
      String text = panel[0].MainTab2.Tab2.CertificateTextArea.getText();
      assertTrue(text, text.contains("CN=Test User"));

      // a null certificate empties the viewer
      panel[0].setCertificate(null);
      ViewerTestUtil.flush();
      assertNull(panel[0].getCertificate());
      assertNull(panel[0].MainTab2.Tab1.RootNode);
      assertEquals("", panel[0].MainTab2.Tab2.CertificateTextArea.getText());
    }
    finally {
      app.dispose();
    }
  }
}
