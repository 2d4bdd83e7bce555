package hu.telvilia.cryptosigno.app.common.config;

/**
 * Wraps _doLoadTable as a Runnable so it can be passed wherever one is expected.
 */
class OCSPTableLoader implements Runnable
{
	private final hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel panel;

	OCSPTableLoader(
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
