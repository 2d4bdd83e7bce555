package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Maps the OK button to the panel's doBack, so pressing OK runs exactly the same code as pressing
 * Back.
 */
class VIAZItemChooseAndShowPanel_OkButtonListener implements ActionListener {
	private final VIAZConfigurator.VIAZItemChooseAndShowPanel panel;

	VIAZItemChooseAndShowPanel_OkButtonListener(VIAZConfigurator.VIAZItemChooseAndShowPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.doBack();
	}
}
