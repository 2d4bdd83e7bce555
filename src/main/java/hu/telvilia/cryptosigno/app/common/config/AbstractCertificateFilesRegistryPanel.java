/*
 * Loads X.509 certificates from .cer files in one subdirectory of the application's persistent
 * data folder and adds them to the A2 API. It then fills the table with the certificates of the
 * panel's type that the A2 API returns. It also writes imported certificates back into that same
 * directory. _doLoadTable logs in through the A2 control before it reads or adds anything. A file
 * that fails to open, parse or register is logged at debug level and skipped, so the remaining
 * files are still processed. Both methods build the directory path the same way, from the
 * persistent data folder name, the platform separator and the Directory field.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.app.common.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

public abstract class AbstractCertificateFilesRegistryPanel
extends AbstractCertificateRegistryPanel
{
	/**
	 * Subdirectory name relative to the persistent data folder; the constructor rejects null, so
	 * it is never null after construction.
	 */
	protected String Directory;

	public AbstractCertificateFilesRegistryPanel(
		ConfigManager configmanager,
		String paneltitle, String type,
		String directory
	) throws NullPointerException, IllegalArgumentException
	{
		super(configmanager, paneltitle, type);
		if (directory == null) {
			throw new NullPointerException("null directory");
		}
		Directory = directory;
	}

	public String getDirectory() {
		return Directory;
	}

	protected void _doLoadTable() throws Exception
	{
		// reset data in the table
		Table.updateData(new Vector(), TableHolderPanel);
		StringBuffer sb = new StringBuffer();

		AppAssistant ass = getAssistant();
		A2ApiControl a2control = getConfigManager().getControl();
		// Login happens before any certificate is added to or listed from the control.
		a2control.forcedLogin();

		// load the .cer files from the directory
		// inside the persistent data folder

		sb.setLength(0);
		sb.append(ass.getPersistentDataFolderName());
		sb.append(File.separator);
		sb.append(getDirectory());

		File dir = new File(sb.toString());
		Vector v = new Vector();
		// Collects the names of files with the cer suffix in dir into v; each entry is later
		// passed unchanged to FileInputStream.
		UTIL_.GetFileNamesWithSuffix(dir, v, "cer");
		int n = v.size();
		for (int i = 0; i < n; i++)
		{
			String filename = (String)v.elementAt(i);
			boolean added = false;
			try {
				FileInputStream fis = new FileInputStream(filename);
				X509Certificate cert;
				try {
					cert =
						(X509Certificate)
						Util.CertificateFromStream(fis);
				}
				finally {
					// The stream is closed even when parsing throws; that exception then reaches
					// the outer catch, which logs the file name and moves on to the next file.
					fis.close();
				}
				// adds the certificate to the A2 API
				added = addCertificateToA2(a2control, cert);
			}
			catch (Exception e) {
				sb.setLength(0);
				sb.append("Unable to add certificate from file: ");
				sb.append(filename);
				sb.append("\n");
				sb.append(CommonUtils.ShortStackTraceWithTab(e));
				LOGGER.debug(sb.toString());
			}
		}

		// get all certificates of the desired TYPE currently
		// registered at the A2 API
		// and show them in the GUI
		Collection c = getAllCertificateFromA2(a2control);
		showCertificatesInTable(c);
	}

	protected String doSaveImportedCertificate(X509Certificate certificate)
	{
		String error = null;
		AppAssistant ass = getAssistant();
		StringBuffer sb = new StringBuffer();

		sb.append(ass.getPersistentDataFolderName());
		sb.append(File.separator);
		sb.append(getDirectory());

		File dir = new File(sb.toString());
		try {
			String filename = CommonUtils.CreateFileNameForCert(certificate);
			File file = new File(dir, filename);
			FileOutputStream fos = new FileOutputStream(file);
			// getEncoded yields the DER form; because the name comes from CreateFileNameForCert,
			// an existing file with the same name is overwritten.
			fos.write(certificate.getEncoded());
			fos.flush();
			fos.close();
		}
		catch (Exception e) {
			Object[] args = {
				e.getMessage()
			};
			// Any failure, I/O or encoding, becomes a translated message with the exception text
			// as {0}; a null return means the certificate was saved.
			error =
				ass.translateIt(
					"A tanúsítvány mentése nem sikerült: {0}",
					args);
		}
		return error;
	}//doSaveImportedCertificate()
}//class AbstractCertificateFilesRegistryPanel
