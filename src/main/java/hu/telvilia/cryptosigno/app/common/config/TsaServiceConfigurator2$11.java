package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.SecondaryTimeStampHandlersPanel;

/**
 * Holds the digest algorithm fixed at creation, so later combo changes do not affect this run.
 */
class TsaServiceConfigurator2$11 implements Runnable {
	private final String digestAlgName;
	private final SecondaryTimeStampHandlersPanel panel;

	TsaServiceConfigurator2$11(SecondaryTimeStampHandlersPanel panel, String digestAlgName) {
		this.panel = panel;
		this.digestAlgName = digestAlgName;
	}

	public void run() {
		panel._doTest(digestAlgName);
	}
}
