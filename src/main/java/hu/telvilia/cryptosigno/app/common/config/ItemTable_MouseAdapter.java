package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Opens the panel's view on a double click in the item table, and ignores every click while the
 * item is not editable.
 */
class ItemTable_MouseAdapter extends MouseAdapter {
	private final VIAZConfigurator.VIAZItemChooseAndShowPanel.CardChooseItem item;
	private final VIAZConfigurator.VIAZItemChooseAndShowPanel panel;

	ItemTable_MouseAdapter(VIAZConfigurator.VIAZItemChooseAndShowPanel.CardChooseItem item,
			VIAZConfigurator.VIAZItemChooseAndShowPanel panel) {
		this.item = item;
		this.panel = panel;
	}

	// double click opens the selected item
	@Override
	public void mouseClicked(MouseEvent e) {
		if (!item.IsEditable) return;
		// Only a click count of exactly 2 triggers, so a third rapid click, counted as 3, does not
		// open the view again.
		if (e.getClickCount() == 2) {
			panel.doView();
		}
	}
}
