package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.a2.ViewerSignatures;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import telvilia.ext.client.AppAssistant;

/**
 * SignatureViewerCard (under Xvfb): the signature the chooser has selected is shown as tree and
 * text, with the signing context's base URI; when there is none to show, the card says so and
 * stays empty; Back hands over to the chooser.
 */
public class SignatureViewerCardTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 120000)
  public void showsTheSelectedSignature() throws Exception
  {
    final ViewerSignatures sig = new ViewerSignatures(tmp.getRoot());
    final ViewerTestApp app = new ViewerTestApp();
    final ConfigManager cm = new ConfigManager(app);
    final Document[] selected = new Document[] {CommonUtils.CreateDocumentFromString(sig.xml)};
    final int[] backs = new int[1];
    try {
      final SignatureFileChooserComponent chooser = new SignatureFileChooserComponent() {
        public Document getSelectedSignatureDocument() { return selected[0]; }
        public AppAssistant getAssistant() { return app.getAssistant(); }
        public ConfigManager getConfigManager() { return cm; }
        public void notifyEndSignatureView() { backs[0]++; }
        public boolean fromFirstSignature() { return true; }
        public Date getSelectedSigningTime() { return null; }
        public Date getSelectedStampedSigningTime() { return null; }
        public X509Certificate getSelectedSignerOrSigningCertificate() { return null; }
      };
      final SignatureViewerCard[] card = new SignatureViewerCard[1];
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
        try { card[0] = new SignatureViewerCard(chooser); } catch (Exception e) { throw new RuntimeException(e); }
      } });
      app.show(card[0]);
      final XMLTabViewerPanel tab = card[0].XMLSignatureTabViewerPanel;

      List messages = new ArrayList();
      ViewerTestUtil.closingDialogs(new Runnable() { public void run() { card[0].notifyShowed(sig.context, sig.baseuri); } },
          new Callable() { public Object call() { return Boolean.valueOf(tab.getRootElement() != null); } }, messages);
      assertEquals("[]", messages.toString());
      assertEquals(sig.baseuri, tab.getTreeViewerPanel().getBaseURI());
      assertEquals("cs:Envelope", tab.getTreeViewerPanel().RootNode.toString());
      assertEquals("ds:Signature", tab.getTreeViewerPanel().RootNode.getChildAt(0).toString());
      String text = tab.getTextArea().getTheText();
      assertTrue(text, text.contains("<cs:Envelope") && text.contains("<ds:SignatureValue"));

      selected[0] = null;
      ViewerTestUtil.closingDialogs(new Runnable() { public void run() { card[0].notifyShowed(); } },
          new Callable() { public Object call() { return Boolean.valueOf(tab.getRootElement() == null); } }, messages);
      assertFalse(messages.isEmpty());
      assertNull(tab.getRootElement());
      assertEquals("", tab.getTextArea().getTheText());

      SwingUtilities.invokeAndWait(new Runnable() { public void run() { card[0].getBackButton().doClick(); } });
      assertEquals(1, backs[0]);
    }
    finally {
      sig.close();
      app.dispose();
    }
  }
}
