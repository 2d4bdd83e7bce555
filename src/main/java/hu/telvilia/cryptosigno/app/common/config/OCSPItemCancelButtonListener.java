package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Behaves exactly like OCSPItemOkButtonListener: any action calls doBack on the panel, whatever its
 * source.
 */
class OCSPItemCancelButtonListener implements ActionListener
{
	private final hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel panel;

	OCSPItemCancelButtonListener(
			hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel ocspitemchooseandshowpanel)
	{
		panel = ocspitemchooseandshowpanel;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent)
	{
		panel. doBack();
	}
}
