package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Behaves exactly like OCSPItemCancelButtonListener: any action calls doBack on the panel, whatever its
 * source.
 */
class OCSPItemOkButtonListener implements ActionListener
{
	private final hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel panel;

	OCSPItemOkButtonListener(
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
