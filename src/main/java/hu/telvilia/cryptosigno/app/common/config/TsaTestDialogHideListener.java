package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.CSP2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class TsaTestDialogHideListener implements ActionListener {
	private final JDialog dialog;
	private final CSP2 csp2;

	TsaTestDialogHideListener(CSP2 csp2, JDialog dialog) {
		this.csp2 = csp2;
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		// Hides the dialog without disposing it.
		dialog.setVisible(false);
	}
}
