package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.SecondaryTimeStampHandlersPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TsaProfileBackListener implements ActionListener {
	private final SecondaryTimeStampHandlersPanel panel;

	TsaProfileBackListener(SecondaryTimeStampHandlersPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		// Back button handler; it only delegates to doBack on the panel.
		panel.doBack();
	}
}
