package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.swing.SwingUtilities;

import org.junit.Test;

import hu.telvilia.cert.TestCerts;

/** A CRL the test makes, shown by CRLViewerPanel on a frame (run under Xvfb). */
public class CRLViewerPanelTest
{
  @Test(timeout = 120000)
  public void showsTheCRLAndClears() throws Exception
  {
    KeyPair cakeys = TestCerts.keyPair();
    X509Certificate ca = TestCerts.selfSigned(cakeys, "CN=Viewer Test CA,O=Test,C=HU");
    final X509CRL crl = TestCerts.crl(ca, cakeys, 42);

    ViewerTestApp app = new ViewerTestApp();
    final CRLViewerPanel[] panel = new CRLViewerPanel[1];
    final String[] text = new String[2];
    final ViewerTestApp a = app;
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      panel[0] = new CRLViewerPanel(a);
    } });
    app.show(panel[0]);
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      panel[0].setCRL(crl);
      text[0] = panel[0].CRLTextArea.getText();
      panel[0].clear();
      text[1] = panel[0].CRLTextArea.getText();
    } });
    try {
      // the text is the CRL as the JDK prints it: issuer, dates and the revoked serial 7
      assertTrue(text[0], text[0].contains("CN=Viewer Test CA"));
      assertTrue(text[0], text[0].contains("SerialNumber: 07"));
      assertTrue(panel[0].CRLTextArea.isShowing());
      assertNull(panel[0].getCRL());
      assertEquals("", text[1]);
      try {
        panel[0].setCRL(null);
        fail("null is refused");
      }
      catch (NullPointerException e) {
        assertNull(panel[0].getCRL());
      }
      panel[0].setCRL(crl);
      assertSame(crl, panel[0].getCRL());
    }
    finally {
      app.dispose();
    }
  }
}
