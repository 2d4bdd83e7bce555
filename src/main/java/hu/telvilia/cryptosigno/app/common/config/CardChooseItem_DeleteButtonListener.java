package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes each action event to the panel's doDelete, so the delete action lives in the panel and
 * this class only connects it.
 */
class CardChooseItem_DeleteButtonListener implements ActionListener {
	private final VIAZConfigurator.VIAZItemChooseAndShowPanel panel;

	CardChooseItem_DeleteButtonListener(VIAZConfigurator.VIAZItemChooseAndShowPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.doDelete();
	}
}
