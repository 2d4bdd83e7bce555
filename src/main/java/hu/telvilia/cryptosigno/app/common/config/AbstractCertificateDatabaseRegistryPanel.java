package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.app.common.CommonUtils;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;

import telvilia.ext.client.AppAssistant;

/**
 * Registry panel whose certificates come from ConfigManager3 storage instead of files; the type
 * selects trust anchors, intermediate or end certificates.
 */
public abstract class AbstractCertificateDatabaseRegistryPanel
extends AbstractCertificateRegistryPanel
{
	public AbstractCertificateDatabaseRegistryPanel(
		ConfigManager configmanager, String paneltitle,
		String type
	) throws NullPointerException, IllegalArgumentException
	{
		super(configmanager, paneltitle, type);

		// Checked only after super() because Java requires that call first; getConfigManager3()
		// casts without checking and relies on this.
		if (!(configmanager instanceof ConfigManager3)) {
			throw new IllegalArgumentException(
				"Expected ConfigManager3");
		}
		// Only these three types have a loader in _doLoadTable, so the type is limited to them
		// here.
		if (!("ROOT".equals(type) ||
			"INTERMED".equals(type) ||
			"END".equals(type)))
		{
			throw new IllegalArgumentException(
				"Invalid type: " + type);
		}
	}

	protected void _doLoadTable() throws Exception
	{
		// reset data in the table
		Table.updateData(new Vector(), TableHolderPanel);
		StringBuffer sb = new StringBuffer();

		AppAssistant ass = getAssistant();
		A2ApiControl a2control = getConfigManager().getControl();
		// Login happens before any certificate is added to or read from A2.
		a2control.forcedLogin();

		// load all certificates of the given type from the
		// configuration and add each certificate to the A2 API

		Vector v = new Vector();
		if (getType().equals("ROOT")) {
			v = getConfigManager3().loadTrustAnchors();
		}
		else if (getType().equals("INTERMED")) {
			v = getConfigManager3().loadIntermediateCertificates();
		}
		else if (getType().equals("END")) {
			v = getConfigManager3().loadEndCertificates();
		}

		int n = v.size();
		for (int i = 0; i < n; i++)
		{
			boolean added = false;
			// A failing entry is logged at debug level and skipped, so one bad certificate does
			// not stop the rest.
			try {
				X509Certificate cert =
					(X509Certificate)v.elementAt(i);
				// adds the certificate to the A2 API
				added = addCertificateToA2(a2control, cert);
			}
			catch (Exception e) {
				sb.setLength(0);
				sb.append("Unable to add certificate from database: ");
				sb.append("\n");
				sb.append(CommonUtils.ShortStackTraceWithTab(e));
				LOGGER.debug(sb.toString());
			}
		}

		// get all certificates of the desired TYPE currently
		// registered at the A2 API
		// and show them in the GUI
		Collection c = getAllCertificateFromA2(a2control);
		// The table is filled from what A2 reports, not from the loaded vector.
		showCertificatesInTable(c);
	}

	/**
	 * Returns null on success, otherwise a translated message with the exception text.
	 */
	protected String doSaveImportedCertificate(X509Certificate certificate)
	{
		String error = null;
		AppAssistant ass = getAssistant();
		try {
			getConfigManager3().saveCertificate(certificate, getType());
		}
		catch (Exception e) {
			Object[] args = {
				e.getMessage()
			};
			error =
				ass.translateIt(
					"A tanúsítvány mentése nem sikerült: {0}",
					args);
		}
		return error;
	}//doSaveImportedCertificate()

	public ConfigManager3 getConfigManager3() {
		return (ConfigManager3)getConfigManager();
	}

}//class AbstractCertificateDatabaseRegistryPanel
