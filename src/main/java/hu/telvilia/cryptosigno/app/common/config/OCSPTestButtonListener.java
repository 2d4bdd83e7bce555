package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OCSPTestButtonListener implements ActionListener
{
	private final OCSPConfigurator.CSP csp;

	OCSPTestButtonListener(OCSPConfigurator.CSP csp1) {
		csp = csp1;
	}

	/**
	 * Forwards any action to event_2 of the captured CSP, ignoring the event.
	 */
	public void actionPerformed(ActionEvent actionevent)
	{
		csp. event_2();
	}
}
