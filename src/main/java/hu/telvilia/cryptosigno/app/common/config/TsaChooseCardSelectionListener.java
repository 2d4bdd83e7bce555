package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.SecondaryTimeStampHandlersPanel.CardChooseProfile;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TsaChooseCardSelectionListener implements ListSelectionListener {
	private final CardChooseProfile cardChooseProfile;

	TsaChooseCardSelectionListener(CardChooseProfile cardChooseProfile) {
		this.cardChooseProfile = cardChooseProfile;
	}

	public void valueChanged(ListSelectionEvent e) {
		// Skips intermediate events while the selection is still changing, so handleTableSelection
		// runs once per finished selection.
		if (e.getValueIsAdjusting()) {
			return;
		}
		cardChooseProfile.handleTableSelection();
	}
}
