package hu.telvilia.cryptosigno.app.common.config;

/**
 * Wraps the panel's _doLoadTable in a Runnable so the table load can be scheduled on another
 * thread.
 */
class VIAZItemChooseAndShowPanel_doLoadTable implements Runnable {
	private final VIAZConfigurator.VIAZItemChooseAndShowPanel panel;

	VIAZItemChooseAndShowPanel_doLoadTable(VIAZConfigurator.VIAZItemChooseAndShowPanel panel) {
		this.panel = panel;
	}

	@Override
	public void run() {
		panel._doLoadTable();
	}
}
