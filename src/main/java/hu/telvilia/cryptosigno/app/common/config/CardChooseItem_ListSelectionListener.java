/*
 * Calls the item's handleTableSelection once a selection change has settled, skipping events fired
 * while the user is still adjusting, and skipping every change while the item is not editable.
 */
package hu.telvilia.cryptosigno.app.common.config;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CardChooseItem_ListSelectionListener implements ListSelectionListener {
	private final VIAZConfigurator.VIAZItemChooseAndShowPanel.CardChooseItem item;

	CardChooseItem_ListSelectionListener(VIAZConfigurator.VIAZItemChooseAndShowPanel.CardChooseItem item) {
		this.item = item;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) return;
		if (!item.IsEditable) return;
		item.handleTableSelection();
	}
}
