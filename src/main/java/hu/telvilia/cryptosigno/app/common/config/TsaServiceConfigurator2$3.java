package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.CSP2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TsaServiceConfigurator2$3 implements ActionListener {

	private final CSP2 csp2;

	TsaServiceConfigurator2$3(CSP2 csp2) {
		this.csp2 = csp2;
	}

	/**
	 * Test button handler; it only delegates to test.
	 */
	public void actionPerformed(ActionEvent e) {
		csp2.test();
	}

}
