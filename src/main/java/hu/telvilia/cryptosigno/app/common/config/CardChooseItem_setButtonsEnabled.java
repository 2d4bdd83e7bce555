package hu.telvilia.cryptosigno.app.common.config;

/**
 * Sets the item's Test, New, Edit and Delete buttons to one enabled state; as a Runnable it can be
 * queued on the Swing event thread rather than called directly.
 */
class CardChooseItem_setButtonsEnabled implements Runnable {
	private final boolean enabled;
	private final VIAZConfigurator.VIAZItemChooseAndShowPanel.CardChooseItem item;

	CardChooseItem_setButtonsEnabled(VIAZConfigurator.VIAZItemChooseAndShowPanel.CardChooseItem item, boolean enabled) {
		this.item = item;
		this.enabled = enabled;
	}

	@Override
	public void run() {
		item.TestButton.setEnabled(enabled);
		item.NewButton.setEnabled(enabled);
		item.EditButton.setEnabled(enabled);
		item.DeleteButton.setEnabled(enabled);
	}
}
