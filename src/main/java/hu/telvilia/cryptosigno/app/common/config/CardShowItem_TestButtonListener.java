package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Connects a test button to the panel's doTest, the same entry point the choose-item test listener
 * uses.
 */
class CardShowItem_TestButtonListener implements ActionListener {
	private final VIAZConfigurator.VIAZItemChooseAndShowPanel panel;

	CardShowItem_TestButtonListener(VIAZConfigurator.VIAZItemChooseAndShowPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.doTest();
	}
}
