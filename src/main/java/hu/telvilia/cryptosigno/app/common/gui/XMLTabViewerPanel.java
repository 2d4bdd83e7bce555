/*
 * Shows one XML element in two tabs, a tree view and a text view, re-serializing the element so
 * both show the same content. One constructor family uses an InputTextArea and the other a plain
 * JTextArea in a scroll pane; exactly one of ITA and JTA is non-null afterwards. The setContent
 * overloads narrow a string or document down to its root element and pass it to _setContent on the
 * event dispatch thread. Parse errors of a string reach the caller, while failures inside
 * _setContent are shown in a window instead.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.GUI_;
import telvilia.gui.InputTextArea;
import telvilia.gui.TabPanel;
import telvilia.util.UTIL_Text;

public class XMLTabViewerPanel extends JPanel {

protected App App;
protected TabPanel TabPanel;
protected JPanel Panel1, Panel2;
protected InputTextArea ITA;
protected JTextArea JTA;

protected XMLTreeViewerPanel TreeViewerPanel;

public XMLTabViewerPanel(App app) { this(app, (InputTextArea)null, true); }

public XMLTabViewerPanel(App app, InputTextArea textArea) { this(app, textArea, (XMLTreeViewerPanel)null, true); }

public XMLTabViewerPanel(App app, InputTextArea textArea, boolean addShownsPrefix) { 
	this(app, textArea, (XMLTreeViewerPanel)null, addShownsPrefix); } 
	
/**
 * A supplied text area is used as is; only a newly created one is made read-only and given
 * full-screen editing with a translated title.
 */
public XMLTabViewerPanel(App app, InputTextArea textArea, XMLTreeViewerPanel treeViewerPanel, boolean addShownsPrefix) {
  super( new BorderLayout() );
  App = app;
  AppAssistant ass = App.getAssistant();
  if (textArea != null) {
	  ITA = textArea;
	  }
	else {
    ITA = new InputTextArea();
    ITA.activateFullScreenEditing(ass, ass.translateIt("XML sz\u00f6veg"));
    ITA.enableFocusChangeColoring(false);
    ITA.setEditableState(false);
	  }
  if (treeViewerPanel != null) {
    TreeViewerPanel = treeViewerPanel;
    }
  else {
    TreeViewerPanel = new XMLTreeViewerPanel(App, 3, addShownsPrefix);
    }
  // The tree copies the tooltip of a supplied text area; without one, this code sets no tooltip.
  if (textArea != null) {
	  TreeViewerPanel.setToolTipText(textArea.getToolTipText());
	  } 
  TabPanel = new TabPanel(app);
  Panel1 = new JPanel(new BorderLayout());
  Panel2 = new JPanel(new BorderLayout());
  TabPanel.addTab(ass.translateIt("Fa n\u00e9zet"), Panel1);
  TabPanel.addTab(ass.translateIt("Sz\u00f6veg n\u00e9zet"), Panel2);
  // The tree tab at index 0 shows first. The subclass relies on these two tabs holding indices 0
  // and 1.
  TabPanel.setSelectedIndex(0);
  Panel1.add(TreeViewerPanel, BorderLayout.CENTER);
  Panel2.add(ITA, BorderLayout.CENTER);
  add(TabPanel, BorderLayout.CENTER);
  revalidate(); repaint();
  }

public XMLTabViewerPanel(App app, JTextArea textArea, boolean addShownsPrefix) { 
	this(app, (XMLTreeViewerPanel)null, textArea, addShownsPrefix); } 
	
public XMLTabViewerPanel(App app, XMLTreeViewerPanel treeViewerPanel, JTextArea textArea, boolean addShownsPrefix) {
  super( new BorderLayout() );
  App = app;
  AppAssistant ass = App.getAssistant();
  if (textArea != null) {
    JTA = textArea;
	  }
	else {
    JTA = new JTextArea();
    JTA.setEditable(false);
	  }
  if (treeViewerPanel != null) {
    TreeViewerPanel = treeViewerPanel;
    }
  else {
    TreeViewerPanel = new XMLTreeViewerPanel(App, 3, addShownsPrefix);
    }
  if (textArea != null) {
	  TreeViewerPanel.setToolTipText(textArea.getToolTipText());
	  } 
  TabPanel = new TabPanel(app);
  Panel1 = new JPanel(new BorderLayout());
  Panel2 = new JPanel(new BorderLayout());
  TabPanel.addTab(ass.translateIt("Fa n\u00e9zet"), Panel1);
  TabPanel.addTab(ass.translateIt("Sz\u00f6veg n\u00e9zet"), Panel2);
  TabPanel.setSelectedIndex(0);
  Panel1.add(TreeViewerPanel, BorderLayout.CENTER);
  Panel2.add(GUI_.CreateScrollPane(JTA), BorderLayout.CENTER);
  add(TabPanel, BorderLayout.CENTER);
  revalidate(); repaint();
  }

public void clearContent() { 
  // ITA is checked first; JTA is touched only when no InputTextArea was set up.
  if (ITA != null) {
    ITA.setText("");
    }
  else
  if (JTA != null) {
    JTA.setText("");
    }
  TreeViewerPanel.clearContent(); 
  refreshView();
  }

public void setContent(String xmlText) 
    throws ParserConfigurationException, SAXException, TransformerException, IOException {
  setContent(xmlText, (String)null);
  }
  
public void setContent(String xmlText, String baseUri) 
    throws ParserConfigurationException, SAXException, TransformerException, IOException {
  if (xmlText == null) { clearContent(); return; }
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  // Encodes the string as UTF-8 and parses it. A malformed string throws SAXException here, in the
  // caller's thread, before anything is scheduled.
  baos.write(xmlText.getBytes("UTF-8"));
  ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
  Document document = Util.ReadDocumentFrom(bais);
  setContent(document, baseUri); 
  }
  
public void setContent(Document document) { setContent(document, (String)null); } 

public void setContent(Document document, String baseUri) { 
  setContent(document.getDocumentElement(), baseUri);
  }   

public void setContent(Element element) { setContent(element, (String)null); } 

/**
 * Both arguments are final because the Runnable captures them.
 */
public void setContent(final Element element, final String baseUri) { 
  Runnable r = new Runnable() {
    public void run() {
      try {
        _setContent(element, baseUri);
        }
      catch (Throwable t) {
        // An application with a configuration manager reports through it; any other falls back to
        // the assistant's error window.
        if (App instanceof AppWithConfigManager) {
          ConfigManager configManager = ((AppWithConfigManager)App).getConfigManager();
          configManager.handleThrowable(XMLTabViewerPanel.this, t);
          }
        else {
          AppAssistant ass = App.getAssistant();
          ass.errorWindow(XMLTabViewerPanel.this, t);
          }
        }
      }
    };
  SwingHelper.RunOnEventDispatchThread(r);
  }
  
protected void _setContent(Element element) { _setContent(element, null); } 

protected void _setContent(Element element, String baseUri) {
  if (element == null) { clearContent(); return; }
  String xml = "";
  try {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Util.WriteTo(element, baos, true);
    // The text tab shows the element as written out by Util.WriteTo, not the original input
    // characters.
    xml = new String(baos.toByteArray(), "UTF-8");
    }
  catch (Exception e) {
    // Any serialization failure is rethrown unchecked, with the original exception kept as its
    // cause.
    IllegalArgumentException iae = new IllegalArgumentException(e.getMessage());
    iae.initCause(e);
    throw iae;
    }
  JTextArea jta = null;  
  if (ITA != null) {
    // Assumes the component inside the InputTextArea is a JTextArea; the cast fails otherwise.
    jta = (JTextArea)ITA.getRealComponent();
    }
  else {
    jta = JTA;
    }
  if ( jta != null ) {
	  jta.setWrapStyleWord(true);
	  jta.setLineWrap(true);
	  }
// text with fewer than two line breaks is shown without wrapping
  int count = UTIL_Text.CountOfOccurence(xml, "\n");
  if (jta != null && count < 2) {
    jta.setWrapStyleWord(false);
    jta.setLineWrap(false);
    }
  if (ITA != null) {
    ITA.setTheText(xml);
    }
  else
  if (JTA != null) {
    JTA.setText(xml);
    }
  // The tree is filled from the element itself, not from the serialized text.
  TreeViewerPanel.setContent(element);
  }

public void refreshView() {
  // Revalidates and repaints from the application's main panel down to the tree panel, so a change
  // in content size is laid out at every level.
  App.getMainPanel().revalidate();
  App.getMainPanel().repaint();
  revalidate();
  repaint();
  TabPanel.revalidate();
  TabPanel.repaint();
  Panel1.revalidate();
  Panel1.repaint();
  TreeViewerPanel.refreshView();
  }
  
public void setSelectedIndex(int index) {
  SwingHelper.SetSelectedTabIndex(TabPanel, index);
  }

public InputTextArea getTextArea() { return ITA; }
public JTextArea getJTextArea() { return JTA; }

public XMLTreeViewerPanel getTreeViewerPanel() { return TreeViewerPanel; }
public TabPanel getTabPanel() { return TabPanel; }

public Element getRootElement() { return TreeViewerPanel.getRootElement(); }    

public AppAssistant getAssistant() { 
  return App.getAssistant(); 
  }
  
}
