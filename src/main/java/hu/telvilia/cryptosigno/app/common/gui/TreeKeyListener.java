/*
 * Passes each key press to the panel's keyPressedOnTree; key releases and typed keys keep
 * KeyAdapter's empty defaults.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TreeKeyListener extends KeyAdapter {

	private final XMLSigVerifierPanel panel;

	TreeKeyListener(XMLSigVerifierPanel panel) {
		this.panel = panel;
	}

	public void keyPressed(KeyEvent e) {
		panel.keyPressedOnTree(e);
	}

}
