/*
 * Fills the given renderer's fonts: NormalFont takes a fresh JLabel's default font, and BoldFont
 * takes the same family in bold, two points larger.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.Font;

import javax.swing.JLabel;

class FontInitializer implements Runnable {

	private final XMLSigVerifierPanel.TreeCellRenderer renderer;

	FontInitializer(XMLSigVerifierPanel.TreeCellRenderer renderer) {
		this.renderer = renderer;
	}

	public void run() {
		JLabel label = new JLabel();

		renderer.NormalFont = label.getFont();

		renderer.BoldFont = new Font(label.getFont().getName(), Font.BOLD,
				label.getFont().getSize() + 2);
	}

}
