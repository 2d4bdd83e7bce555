package hu.telvilia.cryptosigno.app.common.config;

/**
 * Enables or disables the item buttons of the chooser card.
 */
class OCSPChooseCardButtonsEnabler implements Runnable
{
	private final boolean enabled;
	private final hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel.CardChooseItem cardChooseItem;

	OCSPChooseCardButtonsEnabler(
			hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel.CardChooseItem cardchooseitem,
			boolean b)
	{
		cardChooseItem = cardchooseitem;
		enabled = b;
	}

	/**
	 * All four item buttons always end in the same state; as a Runnable it can be passed wherever
	 * one is expected.
	 */
	@Override
	public void run()
	{
		cardChooseItem.TestButton
				.setEnabled(enabled);
		cardChooseItem.NewButton
				.setEnabled(enabled);
		cardChooseItem.EditButton
				.setEnabled(enabled);
		cardChooseItem.DeleteButton
				.setEnabled(enabled);
	}
}
