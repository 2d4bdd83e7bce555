package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.a2.ViewerSignatures;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import telvilia.gui.InputTextArea;

/**
 * XMLTabVerifierPanel (under Xvfb): a third tab for verification comes only with a signature; its
 * Verify button reaches the API's service, whose login the IAA licence check refuses for the
 * test's certificate, and the panel says so; a broken signature verified behind that check shows
 * as invalid; clearing takes the tab away again.
 */
public class XMLTabVerifierPanelTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 120000)
  public void verificationTabComesWithASignature() throws Exception
  {
    final ViewerSignatures sig = new ViewerSignatures(tmp.getRoot());
    final ViewerTestApp app = new ViewerTestApp();
    try {
      final XMLTabVerifierPanel[] panel = new XMLTabVerifierPanel[1];
      final ConfigManager cm = new ConfigManager(app);
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
        panel[0] = new XMLTabVerifierPanel(app, new InputTextArea(app.getAssistant(), "XML"), sig.control, new XMLVerifyContext(sig.context), cm);
      } });
      app.show(panel[0]);
      final XMLSigVerifierPanel verifier = panel[0].getVerifierPanel();

      panel[0].setContent("<a><b/></a>");
      ViewerTestUtil.flush();
      assertEquals(2, panel[0].getTabPanel().getTabCount());

      // a signature document: the ds:Signature of the broken signature as root
      Element signature = CommonUtils.FindElement(CommonUtils.CreateDocumentFromString(sig.broken()),
          "http://www.w3.org/2000/09/xmldsig#", "Signature");
      panel[0].setContent(signature, sig.baseuri);
      ViewerTestUtil.flush();
      assertEquals(3, panel[0].getTabPanel().getTabCount());
      assertEquals("Ellen\u0151rz\u00E9s n\u00e9zet", panel[0].getTabPanel().getTitleAt(2));
      assertTrue(verifier.foundSignature());
      // the same signature again, without clearing: still one verification tab
      panel[0].setContent(signature, sig.baseuri);
      ViewerTestUtil.flush();
      assertEquals(3, panel[0].getTabPanel().getTabCount());

      final List messages = Collections.synchronizedList(new ArrayList());
      ViewerTestUtil.closingDialogs(new Runnable() { public void run() {
        try {
          SwingUtilities.invokeAndWait(new Runnable() { public void run() { panel[0].VerifyButton.doClick(); } });
        }
        catch (Exception e) { throw new RuntimeException(e); }
      } }, new Callable() { public Object call() {
        return Boolean.valueOf(ViewerTestUtil.anyContains(new ArrayList(messages), "Sikertelen bejelentkez"));
      } }, messages);
      assertTrue(messages.toString(), ViewerTestUtil.anyContains(messages, "Sikertelen bejelentkez\u00e9s"));
      assertNull(verifier.getVerificationResultSummary());

      final List results = new ArrayList();
      results.add(sig.verify(sig.broken()));
      ViewerTestUtil.closingDialogs(new Runnable() { public void run() {
        verifier._setVerificationResultListToDisplay(results, false);
      } }, new Callable() { public Object call() { return Boolean.TRUE; } }, new ArrayList());
      assertEquals("INVALID", verifier.getVerificationResultSummary());

      panel[0].clearContent();
      ViewerTestUtil.flush();
      assertEquals(2, panel[0].getTabPanel().getTabCount());
    }
    finally {
      sig.close();
      app.dispose();
    }
  }
}
