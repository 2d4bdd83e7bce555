/*
 * Adds a toggle above the inherited signature verifier panel that switches the display of
 * verification results into a fuller view. Each constructor runs the parent constructor first and
 * only then builds the toggle, so the toggle field is null while the parent constructor runs.
 * Flipping the toggle reloads the current root element and base URI, re-applies the same verify
 * context and redisplays the existing results with the toggle's state. Nothing happens when there
 * are no results yet.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.GUI_;
import telvilia.gui.InputLogicalField;

public class XMLSigVerifierPanel2 extends XMLSigVerifierPanel {
		
protected InputLogicalField IsFullViewEnabledLogicalField;

public XMLSigVerifierPanel2 (App app) {
  super(app);
	initIsFullViewEnabledLogicalField();
  }
  
public XMLSigVerifierPanel2 (DialogModalWait modalDialog) {
  super(modalDialog);
	initIsFullViewEnabledLogicalField();
  }
  
public XMLSigVerifierPanel2 (App app, A2ApiControl control, XMLVerifyContext verifyContext, ConfigManager configManager) {
  super(app, control, verifyContext, configManager);
	initIsFullViewEnabledLogicalField();
  }

protected void initIsFullViewEnabledLogicalField() {
  AppAssistant ass = getAssistant();
	IsFullViewEnabledLogicalField = new InputLogicalField();
	ass.setAccessibility(IsFullViewEnabledLogicalField,
	"r\u00e9szletes n\u00e9zet enged\u00e9lyez\u00e9s/tilt\u00e1sa", 
	"r\u00e9szletes n\u00e9zet enged\u00e9lyez\u00e9s/tilt\u00e1sa",
	"hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel2#IsFullViewEnabledLogicalField");
	// Starts unselected, so isFullViewEnabled returns false until the user selects it.
	IsFullViewEnabledLogicalField.setSelected(false);
	IsFullViewEnabledLogicalField.setBorder ( BorderFactory.createEmptyBorder(0, 0, 10, 0) );
	IsFullViewEnabledLogicalField.addActionListener (new ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			actionIsFullViewEnabledLogicalField();
			}
		});
  JPanel line = GUI_.CreateLinePanelNarrowGap();
  line.add(new JLabel( ass.translateIt("R\u00e9szletes n\u00e9zet:") ) );
  line.add(IsFullViewEnabledLogicalField);
  JPanel panel = new JPanel(new FlowLayout());
  panel.add(line);
  // The NORTH constraint only takes effect if the inherited panel lays out with BorderLayout.
  super.add(panel, BorderLayout.NORTH);
  }

protected void actionIsFullViewEnabledLogicalField () {
  if (getVerificationResultList() != null && getVerificationResultList().size() > 0) {
  	// The list is read into a local before the content is reloaded, and that local is what gets
  	// redisplayed. The redisplay therefore does not depend on what setContent leaves in the stored
  	// list.
  	List verificationResultList = getVerificationResultList();
  	setContent(getRootElement(), getBaseURI());
	  setVerifyContext(getVerifyContext());
	  setVerificationResultListToDisplay(verificationResultList, IsFullViewEnabledLogicalField.isSelected());
    }
  }

public boolean isFullViewEnabled() { return IsFullViewEnabledLogicalField.isSelected(); }

}
