package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes each action event to the panel's doTest; the show-item test listener calls this same
 * panel method.
 */
class CardChooseItem_TestButtonListener implements ActionListener {
	private final VIAZConfigurator.VIAZItemChooseAndShowPanel panel;

	CardChooseItem_TestButtonListener(VIAZConfigurator.VIAZItemChooseAndShowPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.doTest();
	}
}
