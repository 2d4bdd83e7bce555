package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * handle sizes when this gets shown, moved or resized
 * OCSPItemChooseAndShowPanel.CardChooseItem
 */
class OCSPChooseCardResizeListener extends ComponentAdapter
{
	private final hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel.CardChooseItem cardChooseItem;

	OCSPChooseCardResizeListener(OCSPConfigurator.OCSPItemChooseAndShowPanel.CardChooseItem cardChooseItem) {
		this.cardChooseItem = cardChooseItem;
	}

	/**
	 * Resize, move and show all recompute sizes through the same call, so any change in bounds or
	 * visibility is covered; hiding triggers nothing.
	 */
	@Override
	public void componentResized(ComponentEvent c) {
		cardChooseItem.updateSizes();
	}

	@Override
	public void componentMoved(ComponentEvent c) {
		cardChooseItem.updateSizes();
	}

	@Override
	public void componentShown(ComponentEvent c) {
		cardChooseItem.updateSizes();
	}
}
