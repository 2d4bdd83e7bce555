package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes each action event to the panel's doEdit, so the edit action lives in the panel and this
 * class only connects it.
 */
class CardChooseItem_EditButtonListener implements ActionListener {
	private final VIAZConfigurator.VIAZItemChooseAndShowPanel panel;

	CardChooseItem_EditButtonListener(VIAZConfigurator.VIAZItemChooseAndShowPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.doEdit();
	}
}
