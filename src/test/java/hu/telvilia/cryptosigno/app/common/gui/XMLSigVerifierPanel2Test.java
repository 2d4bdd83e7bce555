package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.a2.ViewerSignatures;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XMLSigVerifierPanel2 (under Xvfb): a signature verified behind the licence check is shown in
 * the short view; checking "full view" shows the same results again in the full view, which adds
 * the signer certificate's issuer, without verifying again.
 */
public class XMLSigVerifierPanel2Test
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 120000)
  public void fullViewShowsTheSameResultsAgainInFull() throws Exception
  {
    ViewerSignatures sig = new ViewerSignatures(tmp.getRoot());
    final ViewerTestApp app = new ViewerTestApp();
    try {
      final XMLSigVerifierPanel2[] panel = new XMLSigVerifierPanel2[1];
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
        panel[0] = new XMLSigVerifierPanel2(app);
      } });
      panel[0].setControl(sig.control);
      panel[0].setVerifyContext(new XMLVerifyContext(sig.context));
      panel[0].setConfigManager(new ConfigManager(app));
      app.show(panel[0]);

      assertEquals("VALID", XMLSigVerifierPanelTest.show(panel[0], sig, sig.xml, new ArrayList()));
      assertFalse(panel[0].isFullViewEnabled());
      assertFalse(ViewerTestUtil.anyContains(ViewerTestUtil.nodeTexts(panel[0].RootNode), "kibocsátója"));
      final List results = panel[0].getVerificationResultList();

      // the tree is built up to where the API's certificate checker is asked for: its login the
      // IAA licence check refuses for the test's certificate, and the panel says so
      final List messages = Collections.synchronizedList(new ArrayList());
      ViewerTestUtil.closingDialogs(new Runnable() { public void run() {
        try {
          SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            panel[0].IsFullViewEnabledLogicalField.doClick();
          } });
        }
        catch (Exception e) { throw new RuntimeException(e); }
      } }, new Callable() { public Object call() {
        return Boolean.valueOf(ViewerTestUtil.anyContains(new ArrayList(messages), "Sikertelen bejelentkez"));
      } }, messages);
      assertTrue(panel[0].isFullViewEnabled());
      assertEquals("VALID", panel[0].getVerificationResultSummary());
      assertSame(results, panel[0].getVerificationResultList());
      List full = ViewerTestUtil.nodeTexts(panel[0].RootNode);
      assertTrue(full.toString(), ViewerTestUtil.anyContains(full, "CN=Test Sub CA") && ViewerTestUtil.anyContains(full, "kibocsátója"));
    }
    finally {
      sig.close();
      app.dispose();
    }
  }
}
