package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

import telvilia.gui.InputTextArea;

/** An XML document shown as a tree by XMLTabViewerPanel and its XMLTreeViewerPanel (run under Xvfb). */
public class XMLTreeViewerPanelTest
{
  static final String XML =
      "<a:root xmlns:a=\"urn:test\"><a:child id=\"1\">  text  </a:child>\n  <b/></a:root>";

  @Test(timeout = 120000)
  public void showsElementsAttributesAndTextAsATree() throws Exception
  {
    final ViewerTestApp app = new ViewerTestApp();
    final XMLTabViewerPanel[] tab = new XMLTabViewerPanel[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      tab[0] = new XMLTabViewerPanel(app, new InputTextArea(app.getAssistant(), "XML"));
    } });
    app.show(tab[0]);
    try {
      tab[0].setContent(XML);
      final XMLTreeViewerPanel tree = tab[0].getTreeViewerPanel();
      final String[] seen = new String[6];
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
        XMLTreeViewerPanel.XMLTreeNode root = tree.RootNode;
        // whitespace between elements makes no node
        seen[0] = "" + root.getChildCount();
        XMLTreeViewerPanel.XMLTreeNode child = (XMLTreeViewerPanel.XMLTreeNode) root.getChildAt(0);
        seen[1] = child.toString();
        seen[2] = child.getChildAt(0).toString();
        seen[3] = child.details(true);
        JTree jtree = tree.getTree();
        // expanded to level 3: root, child, its text and b are all rows
        seen[4] = "" + jtree.getRowCount();
        JLabel label = (JLabel) jtree.getCellRenderer().getTreeCellRendererComponent(jtree, child, false, false, false, 1, false);
        seen[5] = label.getText();
      } });
      assertEquals("urn:test", tree.getRootElement().getNamespaceURI());
      assertEquals("2", seen[0]);
      assertEquals("a:child", seen[1]);
      assertEquals("text", seen[2]);
      assertEquals("a:child id=\"1\" (urn:test)", seen[3]);
      assertEquals("4", seen[4]);
      assertEquals("a:child id=\"1\"", seen[5]);

      // without prefixes the same tree is built again with local names
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
        tree.setShowNSPrefix(false);
        seen[1] = tree.RootNode.getChildAt(0).toString();
        seen[0] = tree.RootNode.toString();
      } });
      assertEquals("child", seen[1]);
      assertEquals("root", seen[0]);

      // a document whose DTD is not at hand is shown without it
      tree.setContent("<!DOCTYPE r SYSTEM \"missing.dtd\"><r/>");
      assertEquals("r", tree.getRootElement().getLocalName());
      tree.setContent(XML);

      // text that is not XML is refused and the shown tree stays
      try {
        tree.setContent("<a:root");
        assertTrue("not XML", false);
      }
      catch (IllegalArgumentException e) {
        assertEquals("urn:test", tree.getRootElement().getNamespaceURI());
      }
      tab[0].clearContent();
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
      assertEquals(null, tree.getRootElement());
      assertEquals(null, tree.getTree());
    }
    finally {
      app.dispose();
    }
  }

  @Test(timeout = 120000)
  public void c14nViewGivesTheCanonicalFormOfAnElement() throws Exception
  {
    javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(
        "<r xmlns=\"urn:r\"><e b='2'   a='1'/></r>")));
    org.w3c.dom.Element e = (org.w3c.dom.Element) doc.getDocumentElement().getFirstChild();
    // attributes sorted, empty element written out, the in-scope default namespace declared
    assertEquals("<e xmlns=\"urn:r\" a=\"1\" b=\"2\"></e>", XMLTreeViewerPanel.GetC14N(e));
  }
}
