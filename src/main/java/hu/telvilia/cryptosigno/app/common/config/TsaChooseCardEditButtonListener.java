package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.SecondaryTimeStampHandlersPanel.CardChooseProfile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TsaChooseCardEditButtonListener implements ActionListener {
	private final CardChooseProfile cardChooseProfile;

	TsaChooseCardEditButtonListener(CardChooseProfile cardChooseProfile) {
		this.cardChooseProfile = cardChooseProfile;
	}

	public void actionPerformed(ActionEvent e) {
		// Edit button handler; it only delegates to the panel.
		cardChooseProfile.panel.doEdit();
	}
}
