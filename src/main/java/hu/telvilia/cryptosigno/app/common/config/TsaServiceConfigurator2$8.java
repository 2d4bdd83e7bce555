package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.SecondaryTimeStampHandlersPanel;

class TsaServiceConfigurator2$8 implements Runnable {
	private final SecondaryTimeStampHandlersPanel panel;

	TsaServiceConfigurator2$8(SecondaryTimeStampHandlersPanel panel) {
		this.panel = panel;
	}

	public void run() {
		// Wraps _doLoadTable as a Runnable; it takes no arguments.
		panel._doLoadTable();
	}
}
