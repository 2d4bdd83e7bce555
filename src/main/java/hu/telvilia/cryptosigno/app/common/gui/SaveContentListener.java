/*
 * Forwards an action event, such as a button press, to the content viewer panel's doSave without
 * looking at the event details.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveContentListener implements ActionListener {

	private final XMLSigVerifierPanel.SignedContentViewerPanel panel;

	SaveContentListener(XMLSigVerifierPanel.SignedContentViewerPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		panel.doSave();
	}
}
