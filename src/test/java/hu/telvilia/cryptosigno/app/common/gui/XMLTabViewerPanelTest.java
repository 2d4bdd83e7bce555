package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * XMLTabViewerPanel over a plain JTextArea (under Xvfb): the text tab holds the XML as written,
 * wrapped only when it has two line breaks or more; text that is not XML is refused to the caller
 * and the view stays; no text clears both views. (The tree tab: XMLTreeViewerPanelTest.)
 */
public class XMLTabViewerPanelTest
{
  @Test(timeout = 60000)
  public void textTabHoldsTheXmlWrappedOnlyWhenLong() throws Exception
  {
    final ViewerTestApp app = new ViewerTestApp();
    final JTextArea jta = new JTextArea();
    final XMLTabViewerPanel[] tab = new XMLTabViewerPanel[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      tab[0] = new XMLTabViewerPanel(app, jta, true);
    } });
    app.show(tab[0]);
    try {
      assertNull(tab[0].getTextArea());
      assertEquals("Sz\u00f6veg n\u00e9zet", tab[0].getTabPanel().getTitleAt(1));

      tab[0].setContent("<a><b>x</b></a>");
      ViewerTestUtil.flush();
      assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a><b>x</b></a>", jta.getText().trim());
      assertFalse(jta.getLineWrap());

      tab[0].setContent("<a>\n<b>x</b>\n<c/>\n</a>");
      ViewerTestUtil.flush();
      assertTrue(jta.getText(), jta.getText().contains("<c></c>"));
      assertTrue(jta.getLineWrap() && jta.getWrapStyleWord());

      try {
        tab[0].setContent("<a>");
        fail("not XML");
      }
      catch (SAXException expected) {
      }
      ViewerTestUtil.flush();
      assertTrue(jta.getText().contains("<c></c>"));
      assertEquals("a", tab[0].getRootElement().getTagName());

      tab[0].setContent((String) null);
      ViewerTestUtil.flush();
      assertEquals("", jta.getText());
      assertNull(tab[0].getRootElement());
    }
    finally {
      app.dispose();
    }
  }
}
