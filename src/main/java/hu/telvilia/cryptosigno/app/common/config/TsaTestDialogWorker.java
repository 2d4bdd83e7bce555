package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.CSP2;

import telvilia.ext.Worker;

class TsaTestDialogWorker extends Worker {
	private final CSP2 csp2;

	TsaTestDialogWorker(CSP2 csp2) {
		this.csp2 = csp2;
	}

	/**
	 * The dialog returned by createModalDialog_ becomes the worker's result.
	 */
	protected Object doWork() throws Throwable {
		return csp2.createModalDialog_();
	}
}
