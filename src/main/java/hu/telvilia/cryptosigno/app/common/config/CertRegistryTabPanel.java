/*
 * Contract for a tabbed view of certificate registry panels, each addressed by a category string.
 * It covers table loading, close-button listeners, tab visibility, certificate selection and a
 * read-only flag.
 */
package hu.telvilia.cryptosigno.app.common.config;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;

public interface CertRegistryTabPanel {

	void notifyShowed();

	void doLoadTable();

	/**
	 * Synchronous counterpart of doLoadTable that passes load failures to the caller.
	 */
	void _doLoadTable() throws Exception;

	void setCloseButtonVisible(boolean visible);

	ActionListener[] getCloseButtonActionListeners();

	void addCloseButtonActionListener(ActionListener l);

	Component getComponent();

	AbstractCertificateRegistryPanel getCertificateRegistryPanel(String which);

	int getTabIndexOf(String which);

	void setTabVisibility(String which, boolean visible) throws IndexOutOfBoundsException;

	boolean isTabVisible(String which);

	void setSelectedCertificate(String certsha1fingerprint);

	void setSelectedCertificate(X509Certificate certificate);

	boolean isReadOnly();

	void setReadOnly(boolean readonly);

}
