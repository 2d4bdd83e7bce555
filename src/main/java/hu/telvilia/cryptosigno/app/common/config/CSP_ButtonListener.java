/*
 * Forwards each action event to event_1 of the CSP given at construction; the event's details are
 * ignored.
 */
package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CSP_ButtonListener implements ActionListener {
	private final VIAZConfigurator.CSP csp;

	CSP_ButtonListener(VIAZConfigurator.CSP csp) {
		this.csp = csp;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		csp.event_1();
	}
}
