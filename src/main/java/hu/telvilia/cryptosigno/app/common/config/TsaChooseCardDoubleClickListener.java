package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.SecondaryTimeStampHandlersPanel.CardChooseProfile;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TsaChooseCardDoubleClickListener extends MouseAdapter {
	private final CardChooseProfile cardChooseProfile;

	TsaChooseCardDoubleClickListener(CardChooseProfile cardChooseProfile) {
		this.cardChooseProfile = cardChooseProfile;
	}

	public void mouseClicked(MouseEvent e) {
		// Only a double click opens the view; single clicks are ignored here.
		if (e.getClickCount() == 2) {
			cardChooseProfile.panel.doView();
		}
	}
}
