package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.SecondaryTimeStampHandlersPanel;

class TsaTableLoader implements Runnable {
	private final SecondaryTimeStampHandlersPanel panel;

	TsaTableLoader(SecondaryTimeStampHandlersPanel panel) {
		this.panel = panel;
	}

	public void run() {
		// Wraps _doLoadTable as a Runnable; it takes no arguments.
		panel._doLoadTable();
	}
}
