/*
 * Passes each mouse click to the panel's mouseClickedOnTree; all other mouse events keep
 * MouseAdapter's empty defaults.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TreeMouseListener extends MouseAdapter {

	private final XMLSigVerifierPanel panel;

	TreeMouseListener(XMLSigVerifierPanel panel) {
		this.panel = panel;
	}

	public void mouseClicked(MouseEvent e) {
		panel.mouseClickedOnTree(e);
	}

}
