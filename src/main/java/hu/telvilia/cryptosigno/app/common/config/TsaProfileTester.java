package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.SecondaryTimeStampHandlersPanel;

/**
 * Holds the digest algorithm fixed at creation, so later combo changes do not affect this run.
 */
class TsaProfileTester implements Runnable {
	private final String digestAlgName;
	private final SecondaryTimeStampHandlersPanel panel;

	TsaProfileTester(SecondaryTimeStampHandlersPanel panel, String digestAlgName) {
		this.panel = panel;
		this.digestAlgName = digestAlgName;
	}

	public void run() {
		panel._doTest(digestAlgName);
	}
}
