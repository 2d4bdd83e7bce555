package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OCSPItemsButtonListener implements ActionListener
{
	private final OCSPConfigurator.CSP csp;

	OCSPItemsButtonListener(OCSPConfigurator.CSP csp1) {
		csp = csp1;
	}

	/**
	 * Forwards any action to event_1 of the captured CSP, ignoring the event.
	 */
	public void actionPerformed(ActionEvent actionevent)
	{
		csp. event_1();
	}
}
