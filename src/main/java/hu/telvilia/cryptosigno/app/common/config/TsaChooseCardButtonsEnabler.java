package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.SecondaryTimeStampHandlersPanel.CardChooseProfile;

class TsaChooseCardButtonsEnabler
implements Runnable
{
	private final boolean enabled;
	private final CardChooseProfile cardChooseProfile;

	TsaChooseCardButtonsEnabler(CardChooseProfile cardChooseProfile, boolean enabled)
	{
		this.cardChooseProfile = cardChooseProfile;
		this.enabled = enabled;
	}

	/**
	 * All four profile buttons are switched together so they never get out of step.
	 */
	public void run() {
		cardChooseProfile.TestButton.setEnabled(enabled);
		cardChooseProfile.NewButton.setEnabled(enabled);
		cardChooseProfile.EditButton.setEnabled(enabled);
		cardChooseProfile.DeleteButton.setEnabled(enabled);
	}
}
