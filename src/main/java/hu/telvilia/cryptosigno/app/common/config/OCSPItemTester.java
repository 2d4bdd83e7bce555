package hu.telvilia.cryptosigno.app.common.config;

/**
 * Wraps _doTest as a Runnable so it can be passed wherever one is expected.
 */
class OCSPItemTester implements Runnable
{
	private final hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel panel;

	OCSPItemTester(
			hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator.OCSPItemChooseAndShowPanel ocspitemchooseandshowpanel)
	{
		panel = ocspitemchooseandshowpanel;
	}

	@Override
	public void run()
	{
		panel. _doTest();
	}
}
