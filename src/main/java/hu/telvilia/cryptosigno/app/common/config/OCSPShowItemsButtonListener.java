package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OCSPShowItemsButtonListener implements ActionListener
{
	private final OCSPConfigurator.CSP csp;

	OCSPShowItemsButtonListener(OCSPConfigurator.CSP csp1) {
		csp = csp1;
	}

	/**
	 * Forwards any action to event_3 of the captured CSP, ignoring the event.
	 */
	public void actionPerformed(ActionEvent actionevent)
	{
		csp. event_3();
	}
}
