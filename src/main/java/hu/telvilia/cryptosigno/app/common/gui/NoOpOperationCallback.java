/*
 * Supplies an operation callback whose callback method ignores the finished operation, for callers
 * that need a callback object but no follow-up action.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

class NoOpOperationCallback implements OperationCallback {

	private final XMLSigVerifierPanel.SignedContentViewerPanel panel;

	NoOpOperationCallback(XMLSigVerifierPanel.SignedContentViewerPanel panel) {
		this.panel = panel;
	}
	
	public void callback(AbstractOperation operation) {
		// nothing to do
	}
}
