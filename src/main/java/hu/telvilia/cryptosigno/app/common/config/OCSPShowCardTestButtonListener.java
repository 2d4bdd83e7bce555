package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes any button action on the show card to the owning panel's doTest; the event is not read.
 */
class OCSPShowCardTestButtonListener implements ActionListener
{
	private final hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel.CardShowItem cardShowItem;

	OCSPShowCardTestButtonListener(
			hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel.CardShowItem cardshowitem) {
		cardShowItem = cardshowitem;
	}

	@Override
	public void actionPerformed(ActionEvent a)
	{
		cardShowItem.panel.doTest();
	}
}
