package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.a2.ViewerSignatures;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A XAdES signature the test makes, verified behind the licence check (through the factory) and
 * handed to XMLSigVerifierPanel, valid and broken (run under Xvfb). The panel sums up the results;
 * building the tree needs the API's certificate checker, whose login the IAA licence check refuses
 * for the test's certificate, and the panel says so.
 */
public class XMLSigVerifierPanelTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 120000)
  public void sumsUpValidAndBrokenAndStopsAtTheLicenceCheck() throws Exception
  {
    ViewerSignatures sig = new ViewerSignatures(tmp.getRoot());
    final ViewerTestApp app = new ViewerTestApp();
    try {
      final ConfigManager cm = new ConfigManager(app);
      final XMLSigVerifierPanel[] panel = new XMLSigVerifierPanel[1];
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
        panel[0] = new XMLSigVerifierPanel(app);
      } });
      panel[0].setControl(sig.control);
      panel[0].setVerifyContext(new XMLVerifyContext(sig.context));
      panel[0].setConfigManager(cm);
      app.show(panel[0]);

      List messages = new ArrayList();
      assertEquals("VALID", show(panel[0], sig, sig.xml, messages));
      assertEquals(1, panel[0].getVerificationResultList().size());
      // showing the results keeps the format that setContent found (a cs:Envelope)
      assertTrue(panel[0].isCS());
      assertTrue(messages.toString(), messages.toString().contains("nem megfelelő az A2-API használatához"));

      messages.clear();
      assertEquals("INVALID", show(panel[0], sig, sig.broken(), messages));
    }
    finally {
      sig.close();
      app.dispose();
    }
  }

  /**
   * Sets the signature as content and hands its verification result to the panel; the texts of the
   * dialogs the panel opens meanwhile are collected and the dialogs closed. Returns the summary.
   */
  static String show(XMLSigVerifierPanel panel, ViewerSignatures sig, String xml, final List messages) throws Exception
  {
    XMLSignatureVerificationResult result = sig.verify(xml);
    panel.setContent(xml, sig.baseuri);
    ViewerTestUtil.flush();
    final boolean[] stop = new boolean[1];
    final List texts = Collections.synchronizedList(messages);
    Thread closer = new Thread() { public void run() {
      while (!stop[0]) {
        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        final Window[] ws = Window.getWindows();
        for (int i = 0; i < ws.length; i++) {
          if (ws[i] instanceof Dialog && ws[i].isShowing()) {
            final Window w = ws[i];
            try {
              SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                texts.addAll(textsIn(w));
                w.setVisible(false);
              } });
            } catch (Exception e) { }
          }
        }
      }
    } };
    closer.start();
    List results = new ArrayList();
    results.add(result);
    panel._setVerificationResultListToDisplay(results, false);
    Thread.sleep(500);
    stop[0] = true;
    closer.join();
    return panel.getVerificationResultSummary();
  }

  static List textsIn(java.awt.Container c)
  {
    List out = new ArrayList(ViewerTestUtil.labelTexts(c));
    java.awt.Component[] cs = c.getComponents();
    for (int i = 0; i < cs.length; i++) {
      if (cs[i] instanceof JTextArea) out.add(((JTextArea) cs[i]).getText());
      if (cs[i] instanceof java.awt.Container) out.addAll(textsIn((java.awt.Container) cs[i]));
    }
    return out;
  }
}
