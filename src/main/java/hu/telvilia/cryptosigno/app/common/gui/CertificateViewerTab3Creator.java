/*
 * Builds the panel's Tab3 from the panel's owner when run, but only if none exists yet, so
 * repeated runs keep the first instance.
 */
package hu.telvilia.cryptosigno.app.common.gui;

class CertificateViewerTab3Creator implements Runnable {

	private final CertificateViewerPanel.MainTab2Panel mainTab2Panel;

	CertificateViewerTab3Creator(CertificateViewerPanel.MainTab2Panel p_MainTab2Panel) {
		mainTab2Panel = p_MainTab2Panel;
	}

	public void run() {
		if (mainTab2Panel.Tab3 == null) {
			mainTab2Panel.Tab3 = new CertificateViewerPanel.Tab3Panel(mainTab2Panel.owner);
		}
	}
}
