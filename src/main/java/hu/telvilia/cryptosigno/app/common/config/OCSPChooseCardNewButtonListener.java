package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes any button action on the chooser card to the owning panel's doNew; the event itself is
 * ignored.
 */
class OCSPChooseCardNewButtonListener implements ActionListener
{
	private final hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel.CardChooseItem cardChooseItem;

	OCSPChooseCardNewButtonListener(
			hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel.CardChooseItem cardchooseitem) {
		cardChooseItem = cardchooseitem;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		cardChooseItem.panel
				.doNew();
	}
}
