package hu.telvilia.cryptosigno.app.common.config;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** OCSPConfigurator's class
 * for operations to be performed when the selection changes. */
class OCSPChooseCardSelectionListener implements ListSelectionListener
{
	private final hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel.CardChooseItem cardChooseItem;

	OCSPChooseCardSelectionListener(
			hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel.CardChooseItem cardchooseitem) {
		cardChooseItem = cardchooseitem;
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Skip the intermediate events fired while the selection is still being dragged, so the
		// handler runs once per settled change.
		if (e.getValueIsAdjusting())
			return;
		// Read-only cards ignore selection changes.
		if (!cardChooseItem.IsEditable)
			return;
		cardChooseItem
				.handleTableSelection();
	}
}
