package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class OCSPChooseCardDoubleClickListener extends MouseAdapter // doubleclick on table row
{
	private final hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel.CardChooseItem cardChooseItem;

	OCSPChooseCardDoubleClickListener(
			hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel.CardChooseItem cardchooseitem) {
		cardChooseItem = cardchooseitem;
	}

	@Override
	public void mouseClicked(MouseEvent m)
	{
		// Read-only cards ignore clicks entirely, including double clicks.
		if (!cardChooseItem.IsEditable)
			return;

		// Only a double click opens the view; a single click just selects the row.
		if (m.getClickCount() == 2)
		{
			cardChooseItem.panel
					.doView();
		}
	}
}
