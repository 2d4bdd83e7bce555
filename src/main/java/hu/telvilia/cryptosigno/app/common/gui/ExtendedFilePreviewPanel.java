/*
 * Previews certificate and revocation list files inside a FileChooser. The constructor registers
 * the panel as the chooser's accessory and property listener, and each selected-file change then
 * clears the panel and, while it is showing, parses the file by its extension. The parsed text is
 * shown in one reused view-only text area, and any failure is shown as a message instead.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.CommonUtils;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.swing.JPanel;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.FileChooser;
import telvilia.gui.InputTextArea;

/**
 *  Preview panel of a FileChooser showing certificates and revocation lists
 */
public class ExtendedFilePreviewPanel extends JPanel implements PropertyChangeListener {

	/** FileChooser */
	protected FileChooser FileChooser;

	/** AppAssistant */
	protected AppAssistant Assistant;

	/** InputTextArea */
	protected InputTextArea InputTextArea;

	/**
	 * 1. constructor panel
	 *  
	 * @param filechooser
	 * @param app
	 */
	public ExtendedFilePreviewPanel (FileChooser filechooser, App app) {
		super (new BorderLayout());
		// The chooser is rejected at once because the constructor registers on it.
		if (filechooser == null) {
			throw new NullPointerException("null filechooser");
		}
		if (app == null) {
			// A null app falls back to the application returned by AppAssistant.GetApp().
			app = AppAssistant.GetApp();
		}

		FileChooser = filechooser;
		FileChooser.setAccessory(this);
		FileChooser.addPropertyChangeListener(this);
		Assistant = app.getAssistant();

		InputTextArea = new InputTextArea();
		InputTextArea.customizeToViewOnly();

	}

	/**
	 * clear all content
	 */
	public void clear() {
		// removeAll detaches the shared text area, so a file with an unlisted extension leaves the
		// panel empty.
		removeAll();
		InputTextArea.setText("");
		revalidate();
		repaint();
	}

	/**
	 * shows the content of the newly selected certificate or revocation list file
	 */
	public void propertyChange(PropertyChangeEvent e) {

		if (e.getPropertyName().equals("SelectedFileChangedProperty")) {

			clear();

			File file = FileChooser.getSelectedFile();
			String extension = CommonUtils.ExtensionOf(file);

			// A hidden panel is still cleared but reads no file.
			if (isShowing()) {

				if (file != null && file.exists() && file.isFile()) {

					InputStream is = null;

					try {
						is = new FileInputStream(file);
						if ("cer".equals(extension) || "crt".equals(extension)) {
							X509Certificate certificate = (X509Certificate) Util.CertificateFromStream(is);
							InputTextArea.setText(Util.CertificateToString(certificate));
							InputTextArea.activateFullScreenEditing(Assistant, Assistant.translateIt("Tanúsítvány:"));
							add(InputTextArea, BorderLayout.CENTER);


						} else if ("crl".equals(extension)) {
							X509CRL crl = (X509CRL) Util.CRLFromStream(is);
							InputTextArea.setText(Util.CRLToString(crl));
							InputTextArea.activateFullScreenEditing(Assistant, Assistant.translateIt("Visszavonási lista:"));
							add(InputTextArea, BorderLayout.CENTER);

						}

						// Setting the stream to null after closing keeps the finally block from
						// closing it a second time.
						is.close();
						is = null;

					} catch (Throwable t) {
						// Any throwable, such as a parse or cast failure, shows its message in a
						// fresh text area, while the shared one stays empty.
						InputTextArea ita = new InputTextArea();
						ita.setText(t.getMessage());
						add(ita, BorderLayout.CENTER);
					} finally {
						if (is != null) {
							try {
								is.close();
								is = null;
							} catch (IOException ioe) {
							}

						}
					}
				}
			}
			//redraw
			revalidate();
			// This redraw runs on every selection change, even when nothing was parsed, so the
			// cleared state is drawn.
			repaint();
		}
	}
}
