package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.a2.ViewerSignatures;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A XAdES signature the test makes, verified (behind the licence check, through the factory) and
 * shown by XMLSigVerifierPanel as a tree, valid and broken (run under Xvfb).
 */
public class XMLSigVerifierPanelTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void showsAValidAndABrokenSignature() throws Exception
  {
    ViewerSignatures sig = new ViewerSignatures(tmp.getRoot());
    final ViewerTestApp app = new ViewerTestApp();
    final ConfigManager cm = new ConfigManager(app);
    final XMLSigVerifierPanel[] panel = new XMLSigVerifierPanel[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      panel[0] = new XMLSigVerifierPanel(app);
    } });
    panel[0].setControl(sig.control);
    panel[0].setVerifyContext(new XMLVerifyContext(sig.context));
    panel[0].setConfigManager(cm);
    app.show(panel[0]);
    try {
      assertEquals("VALID", show(panel[0], sig, sig.xml));
      List tree = ViewerTestUtil.nodeTexts(panel[0].RootNode);
      String root = ((JLabel) panel[0].RootNode.getUserObject()).getText();
      assertTrue(root, root.contains("ÉRVÉNYES"));
      assertTrue(tree.toString(), ViewerTestUtil.anyContains(tree, "Viewer Signer"));

      assertEquals("INVALID", show(panel[0], sig, sig.broken()));
      root = ((JLabel) panel[0].RootNode.getUserObject()).getText();
      assertTrue(root, root.contains("ÉRVÉNYTELEN"));
    }
    finally {
      app.dispose();
    }
  }

  /** Sets the signature as content, shows its verification result and returns the panel's summary. */
  static String show(XMLSigVerifierPanel panel, ViewerSignatures sig, String xml) throws Exception
  {
    XMLSignatureVerificationResult result = sig.verify(xml);
    panel.setContent(xml, sig.baseuri);
    ViewerTestUtil.flush();
    List results = new ArrayList();
    results.add(result);
    panel._setVerificationResultListToDisplay(results, false);
    ViewerTestUtil.flush();
    return panel.getVerificationResultSummary();
  }
}
