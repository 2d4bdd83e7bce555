package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Recomputes the item's sizes through updateSizes whenever the watched component is resized, moved
 * or shown; hiding is left to ComponentAdapter's empty default.
 */
class CardChooseItem_ComponentAdapter extends ComponentAdapter {
	private final VIAZConfigurator.VIAZItemChooseAndShowPanel.CardChooseItem item;

	CardChooseItem_ComponentAdapter(VIAZConfigurator.VIAZItemChooseAndShowPanel.CardChooseItem item) {
		this.item = item;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		item.updateSizes();
	}

	@Override
	public void componentMoved(ComponentEvent e) {
		item.updateSizes();
	}

	@Override
	public void componentShown(ComponentEvent e) {
		item.updateSizes();
	}
}
