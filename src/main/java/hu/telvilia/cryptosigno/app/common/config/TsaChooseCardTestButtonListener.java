package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.SecondaryTimeStampHandlersPanel.CardChooseProfile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TsaChooseCardTestButtonListener implements ActionListener {
	private final CardChooseProfile cardChooseProfile;

	TsaChooseCardTestButtonListener(CardChooseProfile cardChooseProfile) {
		this.cardChooseProfile = cardChooseProfile;
	}

	public void actionPerformed(ActionEvent e) {
		// The digest algorithm is read at click time from this card's own combo.
		cardChooseProfile.panel.doTest(cardChooseProfile.DigestAlgForTimeStampsCombo.getSelectedID());
	}
}
