package hu.telvilia.cryptosigno.app.common.config;

/**
 * Wraps the panel's _doTest in a Runnable, so the test step can be scheduled instead of run
 * inline.
 */
class VIAZItemChooseAndShowPanel_doTest implements Runnable {
	private final VIAZConfigurator.VIAZItemChooseAndShowPanel panel;

	VIAZItemChooseAndShowPanel_doTest(VIAZConfigurator.VIAZItemChooseAndShowPanel panel) {
		this.panel = panel;
	}

	@Override
	public void run() {
		panel._doTest();
	}
}
