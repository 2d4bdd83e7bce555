/*
 * Wraps the viewer panel's _doShow in a Runnable, so it can be handed to any code that runs
 * Runnables.
 */
package hu.telvilia.cryptosigno.app.common.gui;

class ShowContentRunnable implements Runnable {

	private final XMLSigVerifierPanel.SignedContentViewerPanel panel;

	ShowContentRunnable(XMLSigVerifierPanel.SignedContentViewerPanel panel) {
		this.panel = panel;
	}

	public void run() {
		panel._doShow();
	}
}
