package hu.telvilia.cryptosigno.app.common.config;

/**
 * Wraps _doLoadTable as a Runnable so it can be passed wherever one is expected.
 */
class OCSPConfigurator$5 implements Runnable
{
	private final hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel panel;

	OCSPConfigurator$5(
			hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel ocspitemchooseandshowpanel)
	{
		panel = ocspitemchooseandshowpanel;
	}

	@Override
	public void run()
	{
		panel. _doLoadTable();
	}
}
