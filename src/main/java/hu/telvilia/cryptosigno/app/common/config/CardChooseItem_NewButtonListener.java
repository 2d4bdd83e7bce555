package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes each action event to the panel's doNew; the panel, not this listener, decides what a new
 * entry means.
 */
class CardChooseItem_NewButtonListener implements ActionListener {
	private final VIAZConfigurator.VIAZItemChooseAndShowPanel panel;

	CardChooseItem_NewButtonListener(VIAZConfigurator.VIAZItemChooseAndShowPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.doNew();
	}
}
