/*
 * Manages certificates kept as .cer files in a subfolder of the application's persistent data
 * folder, shown in the inherited table. _doLoadTable reads every file into CertificateList and the
 * table. doImportOperation parses a chosen file, rejects it if it equals a listed certificate,
 * saves it through doSaveImportedCertificate and reloads. doRemoveOperation deletes the files
 * holding the selected certificate and reloads. The import duplicate check relies on
 * CertificateList matching the last load, and each change is announced by a CERT_ADDED or
 * CERT_REMOVED property change.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.config.AbstractCertificateFilesRegistryPanel;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.FileChooser;
import telvilia.util.UTIL_;

public class CertificatesPanel extends AbstractCertificateFilesRegistryPanel {

	/**
	 * Certificates from the last load, in file order; X509Certificate.equals decides equality, so
	 * the same certificate read from two files counts once.
	 */
	protected ArrayList CertificateList = new ArrayList();

	public CertificatesPanel(ConfigManager configmanager, String paneltitle, String directory) {
		super(configmanager, paneltitle, "OTHEREE", directory);
	}

	/**
	 * CertificateList is rebuilt here from the files. Equal certificates from several files are listed
	 * once, and files that cannot be read or parsed are logged at debug level and skipped.
	 */
	protected void _doLoadTable() throws Exception {
		Table.updateData(new Vector(), TableHolderPanel);
		CertificateList.clear();

		StringBuffer sb = new StringBuffer();
		AppAssistant ass = getAssistant();
		sb.setLength(0);
		sb.append(ass.getPersistentDataFolderName());
		sb.append(File.separator);
		sb.append(getDirectory());
		// The folder path is the persistent data folder, a separator and getDirectory();
		// doRemoveOperation builds the same path, so the two must stay in step.
		File dir = new File(sb.toString());

		Vector v = new Vector();
		UTIL_.GetFileNamesWithSuffix(dir, v, "cer");
		int n = v.size();
		for (int i = 0; i < n; i++) {
			String filename = (String) v.elementAt(i);
			boolean added = false;
			try {
				FileInputStream fis = new FileInputStream(filename);
				X509Certificate cert;
				try {
					cert = (X509Certificate) Util.CertificateFromStream(fis);
				} finally {
					fis.close();
				}
				if (!CertificateList.contains(cert)) {
					CertificateList.add(cert);
				}
			} catch (Exception e) {
				sb.setLength(0);
				sb.append("Unable to add certificate from file: ");
				sb.append(filename);
				LOGGER.debug(sb.toString(), e);
			}
		}
		
		Collection c = CertificateList;
		showCertificatesInTable(c);
	}

	/**
	 * Lets the user pick one file, starting at the stored import location when it still exists.
	 * Alerts raised while parsing or saving go to handleThrowable rather than to the caller.
	 */
	protected void doImportOperation() throws Exception {
		FileChooser filechooser = getFileChooser();
		AppAssistant ass = getAssistant();
		final StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append(ass.translateIt("Importálandó tanúsítvány kiválasztása"));
		filechooser.setDialogTitle(sb.toString());
		filechooser.setApproveButtonText(ass.translateIt("import"));
		String lastselectedfolder = ass.readConfigParameter("hu.telvilia.cryptosigno.app.common.config.AbstractCertificateRegistryPanel.LastImportFolder");
		if (!UTIL_.Empty(lastselectedfolder)) {
			File file = new File(lastselectedfolder);
			if (file.exists()) {
				filechooser.setCurrentDirectory(file);
			}
		}

		// The preview panel is built only when the chooser's accessory is not already one, so
		// repeated imports do not create another.
		if (!(filechooser.getAccessory() instanceof ExtendedFilePreviewPanel)) {
			new ExtendedFilePreviewPanel(filechooser, getAssistant().getApp());
		}

		FileInputStream fis = null;
		int val = filechooser.showOpenDialog(this);
		if (val != FileChooser.APPROVE_OPTION) {
			return;
		}

		lastselectedfolder = filechooser.getSelectedFile().getAbsolutePath();
		// The stored value is the selected file's own absolute path, which is read back as the
		// starting location next time.
		ass.setAndSaveConfigParameter("hu.telvilia.cryptosigno.app.common.config.AbstractCertificateRegistryPanel.LastImportFolder", lastselectedfolder, true);

		// The stream is opened outside the try, so a file that cannot be opened propagates to the
		// caller instead of reaching handleThrowable. Once it is open, the finally below closes it
		// on every path.
		fis = new FileInputStream(filechooser.getSelectedFile());
		try {
			X509Certificate certificate = null;
			try {
				certificate = (X509Certificate) Util.CertificateFromStream(fis);
				sb.setLength(0);
			} catch (CertificateException e) {
				Object[] args = { filechooser.getSelectedFile().getAbsolutePath() };
				sb.setLength(0);
				String message = ass.translateIt("Nem értelmezhető tanúsítványként:|        {0}", args);
				throw new NormalAppAlertException(message);
			}
			try {
				// Linear scan of the last loaded list; an equal certificate stops the import
				// before anything is saved.
				Iterator it = CertificateList.iterator();
				while (it.hasNext()) {
					X509Certificate cert = (X509Certificate) it.next();
					if (certificate.equals(cert)) {
						throw new NormalAppAlertException(ass.translateIt("A tanúsítvány már szerepel a nyilvántartásban."));
					}
				}

				// A non-empty returned string is treated as a failure message and shown as an
				// alert.
				String error = doSaveImportedCertificate(certificate);
				if (!UTIL_.Empty(error)) {
					throw new NormalAppAlertException(error);
				}

				// Reloading before firing the event means listeners see CertificateList already
				// holding the new certificate.
				doLoadTable();
				firePropertyChange("CERT_ADDED", this, certificate);
			} catch (Exception x) {
				// A SignatureException becomes an invalid-signature alert; anything else,
				// including the alerts thrown above, goes to the outer handler.
				if (x instanceof SignatureException) {
					ass.normalAppAlert(this, ass.translateIt("A tanúsítványon az aláírás érvénytelen."));
				} else {
					throw x;
				}
			}
		} catch (Throwable e) {
			getConfigManager().handleThrowable(this, e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (IOException x) {
				}
			}
		}
	}

	/**
	 * Scans the folder file by file rather than mapping the table row to a file, so every file
	 * whose certificate equals the selection is deleted.
	 */
	protected void doRemoveOperation() throws Exception {
		X509Certificate certificate = getSelectedCertificate();
		if (certificate == null) {
			return;
		}

		StringBuffer sb = new StringBuffer();
		AppAssistant ass = getAssistant();
		sb.setLength(0);
		sb.append(ass.getPersistentDataFolderName());
		sb.append(File.separator);
		sb.append(getDirectory());
		File dir = new File(sb.toString());

		Vector v = new Vector();
		UTIL_.GetFileNamesWithSuffix(dir, v, "cer");
		int n = v.size();
		FileInputStream fis;
		int k = 0;
		boolean deleted = false;
		for (int i = 0; i < n; i++) {
			String filename = (String) v.elementAt(i);
			try {
				fis = new FileInputStream(filename);
				X509Certificate cert;
				try {
					cert = (X509Certificate) Util.CertificateFromStream(fis);
				} finally {
					// The stream is closed before the equality check, so the file is no longer
					// held open when deletion is attempted.
					fis.close();
				}
				fis = null;
				if (certificate.equals(cert)) {
					File file = new File(filename);
					// deleted keeps only the last matching file's result. With two matching files
					// where the second delete returns false, it ends false and no event or message
					// follows.
					deleted = file.delete();
					k++;
				}
			} catch (Exception e) {
				sb.setLength(0);
				sb.append("Unable to delete certificate file: ");
				sb.append(filename);
				LOGGER.debug(sb.toString(), e);
			}
		}

		doLoadTable();

		if (deleted) {
			firePropertyChange("CERT_REMOVED", this, certificate);
			String message = ass.translateIt("A tanúsítvány törlése megtörtént.");
			ass.normalAppMessage(this, message);
		}
	}
}
