package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes any button action on the chooser card to the owning panel's doDelete; the event is not
 * read.
 */
class OCSPChooseCardDeleteButtonListener implements ActionListener
{
	private final hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel.CardChooseItem cardChooseItem;

	OCSPChooseCardDeleteButtonListener(
			hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel.CardChooseItem cardchooseitem) {
		cardChooseItem = cardchooseitem;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		cardChooseItem.panel
				.doDelete();
	}
}
