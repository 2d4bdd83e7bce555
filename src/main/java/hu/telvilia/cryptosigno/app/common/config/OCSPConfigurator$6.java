package hu.telvilia.cryptosigno.app.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Behaves exactly like OCSPConfigurator$7: any action calls doBack on the panel, whatever its
 * source.
 */
class OCSPConfigurator$6 implements ActionListener
{
	private final hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel panel;

	OCSPConfigurator$6(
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
