package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.CSP2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TsaTestButtonListener implements ActionListener {

	private final CSP2 csp2;

	TsaTestButtonListener(CSP2 csp2) {
		this.csp2 = csp2;
	}

	/**
	 * Test button handler; it only delegates to test.
	 */
	public void actionPerformed(ActionEvent e) {
		csp2.test();
	}

}
