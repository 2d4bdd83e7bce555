package hu.telvilia.lc.client.aha;

import hu.telvilia.cert.TestCerts;
import hu.telvilia.cryptosigno.api.LoginDeniedNotProperCertificateException;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.gui.ViewerTestApp;
import hu.telvilia.epa.client.fir.sign.config.EPAConfigManager;
import hu.telvilia.lc.LCUtils;
import hu.telvilia.lc.LicenceFileNotFoundException;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import sun.misc.Unsafe;

import stubs.licence.LicenceServerStandIn;
import stubs.tsa.TsaStandIn;
import telvilia.ext.client.AppAssistant;
import telvilia.tsa.TsaTestPki;

/**
 * Runs one scenario of the licence manager in a JVM of its own (started by LicenceManagerTest with
 * -Djdk.net.hosts.file mapping the licence server's host names to 127.0.0.1, so that no name
 * resolves beyond this machine); the refusing stand-in listens on a free port of 127.0.0.1 and the
 * JVM's HTTP proxy setting points the code's requests there. Prints what happened as "KEY value"
 * lines; a shutdown hook prints what the stand-in was asked and the files the manager left.
 *
 *   args: scenario (download | inside | past | denied), home folder
 */
public class LicenceChildRun extends ViewerTestApp implements AppWithConfigManager {

	ConfigManager Config;

	LicenceChildRun() throws Exception {
		Assistant = new AppAssistant(this) {
			public String translateFor(String code, String lingual_code) { return code; }
			public String translateIt(String code) { return code; }
			public Object requestService(Object source, String service, String command, Vector arguments) { return null; }
			public void changeLocaleTo(Locale locale) {}
			public void normalAppMessage(Component comp, String toptitle, String message) {
				out("MESSAGE " + toptitle + " / " + message);
			}
			public void normalAppErrorWT(Component comp, String message, Exception ex) {
				out("ERROR " + message);
			}
		};
		Config = new ConfigManager(this) {
			public void logout(String type) { out("LOGOUT " + type); super.logout(type); }
			public void handleThrowable(Component comp, Throwable t) { out("THROWABLE " + t); }
		};
	}

	static synchronized void out(String line) {
		System.out.println(line);
		System.out.flush();
	}

	/** Waits for the licence dialog, reports it and presses Next when it is offered, else Exit. */
	static void answerDialog() {
		Thread t = new Thread("dialog answer") { public void run() {
			try {
				for (int i = 0; i < 300; i++) {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							Component c = ((JDialog) w).getContentPane().getComponent(0);
							if (c instanceof LicenceMainPanel) {
								final LicenceMainPanel p = (LicenceMainPanel) c;
								final boolean next = p.NextButton.isVisible();
								out("DIALOG next=" + next + " days=" + p.Manager.AhaDaysLeft);
								SwingUtilities.invokeLater(new Runnable() { public void run() {
									(next ? p.NextButton : p.ExitButton).doClick();
								} });
								return;
							}
						}
					}
					Thread.sleep(100);
				}
				out("DIALOG none");
			} catch (Exception e) {
				out("DIALOG " + e);
			}
		} };
		t.setDaemon(true);
		t.start();
	}

	static int count(File folder) {
		String[] names = folder.list();
		return names == null ? 0 : names.length;
	}

	public static void main(String[] args) throws Exception {
		String scenario = args[0];
		final File home = new File(args[1]);
		System.setProperty("user.home", home.getAbsolutePath());
		final File data = new File(home, ".fira");
		// The folders the program's installation makes.
		new File(data, "log").mkdirs();
		new File(data, "pkidata/personalcerts").mkdirs();

		// The code asks http://<licence host>/...: the JVM's proxy setting brings those requests here.
		final LicenceServerStandIn server = new LicenceServerStandIn(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		final X509Certificate cert = TestCerts.selfSigned(TestCerts.keyPair(), "CN=Signer,O=Test,C=HU");
		Runtime.getRuntime().addShutdownHook(new Thread() { public void run() {
			try {
				for (LicenceServerStandIn.Request r : server.getRequests()) {
					out("REQUEST " + r.path + " app=" + r.appShortName
						+ " fingerprint=" + r.sha1FingerPrint.equals(LCUtils.GetSHA1FingerPrint(cert))
						+ " certificate=" + Arrays.equals(r.body, cert.getEncoded()));
				}
			} catch (Exception e) {
				out("REQUEST " + e);
			}
			out("LICENCEFILE " + new File(data, "a2-licence.xml").exists());
			out("STAMPS config=" + count(new File(data, "config")) + " data=" + count(new File(data, "data")));
		} });

		try {
			run(scenario, data, cert);
		} catch (Throwable t) {
			// Past the period and after a refused download the manager restarts the signature API,
			// whose start refuses without licence material and ends the run here.
			out("STOPPED " + t);
		}
		System.exit(0);
	}

	static void run(String scenario, File data, X509Certificate cert) throws Exception {
		LicenceChildRun app = new LicenceChildRun();
		LicenceManager manager = new LicenceManager(app, app.MainPanel, "fira", "FIRA");
		if ("download".equals(scenario)) {
			manager.initialize(cert);
			manager.handleDownloadLicenceButton_();
			out("DOWNLOADED " + manager.isSuccessfulLicenceDownloadHappened());
		} else if ("denied".equals(scenario)) {
			// Installed 40 days ago, past the 30 days of a refused login. The program's config manager is
			// made without its constructor, which stops at the missing IAA key store, and gets the
			// licence manager that the constructor makes next.
			new File(data, "log").setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			EPAConfigManager epa = (EPAConfigManager) ((Unsafe) f.get(null)).allocateInstance(EPAConfigManager.class);
			f = EPAConfigManager.class.getDeclaredField("LicenceManager");
			f.setAccessible(true);
			f.set(epa, manager);
			manager.initialize(cert);
			answerDialog();
			epa.handleThrowable(app.MainPanel, new LoginDeniedNotProperCertificateException("refused"));
		} else {
			TsaStandIn tsa = null;
			if ("inside".equals(scenario)) {
				TsaTestPki pki = new TsaTestPki();
				tsa = new TsaStandIn(pki.keys.getPrivate(), pki.certificate, TsaTestPki.POLICY);
				tsa.start();
				LCUtils.TSA_URL = tsa.getHttpUrl();
			} else {
				// Installed 20 days ago: the log folder dates from then.
				new File(data, "log").setLastModified(System.currentTimeMillis() - 20L * 24 * 3600 * 1000);
			}
			File licencefile = new File(data, "a2-licence.xml");
			answerDialog();
			boolean go = manager.handleLicenceFileNotFoundException(new LicenceFileNotFoundException(cert, licencefile, "no licence"));
			out("RESULT " + go);
			if (tsa != null) {
				// Again: the installation date is now read from the saved time stamps, none is asked for.
				out("STAMPS1 config=" + count(new File(data, "config")) + " data=" + count(new File(data, "data")));
				answerDialog();
				go = new LicenceManager(app, app.MainPanel, "fira", "FIRA")
					.handleLicenceFileNotFoundException(new LicenceFileNotFoundException(cert, licencefile, "no licence"));
				out("RESULT2 " + go);
				tsa.stop();
			}
		}
	}

	public void endOfUsing() { out("ENDOFUSING"); }
	public ConfigManager getConfigManager() { return Config; }
	public String getAppShortName() { return "fira"; }
	public String getAppFullName() { return "FIRA"; }
	public String getAppCfgFilename() { return "fira.cfg"; }
}
