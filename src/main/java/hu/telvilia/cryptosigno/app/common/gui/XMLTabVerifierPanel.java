/*
 * Keeps the tree and text tabs of the parent viewer and adds a third verification tab, shown only
 * when the loaded element contains a signature. Content flows through the inherited setContent
 * methods into _setContent. That method refreshes the first two tabs, drops any earlier third tab,
 * hands the element to the verifier panel, and rebuilds the tab if that panel reports a signature.
 * Control, verify context, configuration, modal dialog and file chooser are all delegated to the
 * verifier panel, and the verify button asks that panel to verify.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.FileChooser;
import telvilia.gui.InputTextArea;

public class XMLTabVerifierPanel extends XMLTabViewerPanel {

/**
 * Container of the verification tab, replaced with a new panel each time a signature is found.
 */
protected JPanel Panel3;

protected XMLSigVerifierPanel VerifierPanel;
protected JButton VerifyButton;

public XMLTabVerifierPanel(App app, InputTextArea textArea) {
	this(app, textArea, (XMLTreeViewerPanel)null);
  }
	
public XMLTabVerifierPanel(App app, InputTextArea textArea, XMLTreeViewerPanel treeViewerPanel) {
	this(app, textArea, treeViewerPanel, true, (A2ApiControl)null, (XMLVerifyContext)null, (ConfigManager)null);
  }
	
public XMLTabVerifierPanel(App app, InputTextArea textArea, A2ApiControl control, XMLVerifyContext verifyContext, ConfigManager configManager) {
	this(app, textArea, (XMLTreeViewerPanel)null, true, control, verifyContext, configManager);
  }
	
/**
 * Every shorter constructor ends here; a null control, context or configuration manager is passed
 * on unchanged to the verifier panel factory.
 */
public XMLTabVerifierPanel(App app, InputTextArea textArea, XMLTreeViewerPanel treeViewerPanel, boolean addShownsPrefix,
    A2ApiControl control, XMLVerifyContext verifyContext, ConfigManager configManager) {
  super(app, textArea, treeViewerPanel, addShownsPrefix);
  App = app;
  VerifyButton = ButtonFactory.CreateButton(24, app,
    "al\u00E1\u00EDr\u00E1s ellen\u0151rz\u00E9s",
    "al\u00E1\u00EDr\u00E1s(ok) ellen\u0151rz\u00E9se",
    "hu.telvilia.cryptosigno.app.common.gui.XMLTabVerifierPanel#VerifyButton");
  VerifyButton.setMnemonic(KeyEvent.VK_E);
  // The listener reads VerifierPanel only when clicked, so assigning that field after adding the
  // listener works.
  VerifyButton.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      VerifierPanel.doVerify();
      }
    });
  VerifierPanel = createVerifierPanel(app, control, verifyContext, configManager);
  } 

/**
 * Factory hook for the verifier panel. Because the constructor calls it, an override runs before
 * the overriding subclass's own field initializers.
 */
protected XMLSigVerifierPanel createVerifierPanel(App app, A2ApiControl control, XMLVerifyContext verifyContext, ConfigManager configManager ) {
  return new XMLSigOrTokenVerifierPanel(app, control, verifyContext, configManager);
  }

public void updateUI() {
  super.updateUI();
  // The null checks matter because the JPanel constructor calls updateUI before these fields are
  // assigned.
  if (VerifierPanel != null) SwingUtilities.updateComponentTreeUI(VerifierPanel);
  if (VerifyButton != null) SwingUtilities.updateComponentTreeUI(VerifyButton);
  }
    
public void setControl(A2ApiControl control) { VerifierPanel.setControl(control); }
public A2ApiControl getControl() { return VerifierPanel.getControl(); }

public void setVerifyContext(XMLVerifyContext verifyContext) { VerifierPanel.setVerifyContext(verifyContext); }
public XMLVerifyContext getVerifyContext() { return VerifierPanel.getVerifyContext(); }

public void setConfigManager(ConfigManager configManager) { VerifierPanel.setConfigManager(configManager); }
public ConfigManager getConfigManager() { return VerifierPanel.getConfigManager(); }

public void setModalDialog(DialogModalWait modalDialog) { VerifierPanel.setModalDialog(modalDialog); }
public DialogModalWait getModalDialog() { return VerifierPanel.getModalDialog(); }

public void clearContent() { 
  Runnable r = new Runnable() {
    public void run() {
      // A count of three means the verification tab exists at index 2, after the tree and text
      // tabs.
      if (TabPanel.getTabCount() == 3) {
        TabPanel.removeTabAt(2);
        } 
      VerifierPanel.clearContent();
      XMLTabVerifierPanel.super.clearContent();
      }
    };
  // Runs on the event dispatch thread, so callers on any thread can use it.
  SwingHelper.RunOnEventDispatchThread(r);
  }

public void setSelectedIndex(int index) { super.setSelectedIndex(index); }

public void setContent(String xmlText) 
    throws ParserConfigurationException, SAXException, TransformerException, IOException {
  super.setContent(xmlText);
  }
  
public void setContent(String xmlText, String baseUri) 
    throws ParserConfigurationException, SAXException, TransformerException, IOException {
  super.setContent(xmlText, baseUri);
  }
  
public void setContent(Document document) { super.setContent(document); }  
public void setContent(Document document, String baseUri) { super.setContent(document, baseUri); } 
public void setContent(Element element) { super.setContent(element); }
public void setContent(Element element, String baseUri) { super.setContent(element, baseUri); }

protected void _setContent(Element element) { _setContent(element, (String)null); }

protected void _setContent(Element element, String baseUri) {
  super._setContent(element, baseUri);
  // Removes the tab left from a previous element, so an unsigned document shows only two tabs and
  // a signed one never gets two verification tabs.
  if (TabPanel.getTabCount() == 3) {
    TabPanel.removeTabAt(2);
    }
  VerifierPanel._setContent(element, baseUri);
  // The tab is built only after the verifier panel has the new element, because foundSignature is
  // asked of that panel.
  if (VerifierPanel.foundSignature()) prepareVerifySignature();
  }

public FileChooser getFileChooser() { return VerifierPanel.getFileChooser(); }

protected void prepareVerifySignature() {
  AppAssistant ass = getAssistant();
  // A fresh container each time; the same VerifyButton and VerifierPanel are moved into it, since
  // a Swing component has one parent at a time.
  Panel3 = new JPanel(new BorderLayout());
  TabPanel.addTab(ass.translateIt("Ellen\u0151rz\u00E9s n\u00e9zet"), Panel3);
  ButtonPanel buttonPanel = new ButtonPanel();
  buttonPanel.add(VerifyButton);
  Panel3.add(VerifierPanel,    BorderLayout.CENTER);
  Panel3.add(buttonPanel, BorderLayout.SOUTH);
  }

public XMLSigVerifierPanel getVerifierPanel() {
	return VerifierPanel;
  }  

}
