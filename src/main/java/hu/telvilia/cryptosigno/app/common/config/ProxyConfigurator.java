/*
 * Keeps the HTTP, HTTPS and SOCKS proxy host and port settings as six configuration entries,
 * checks that each host comes with its port and each port with its host, and copies the stored
 * values into JVM system properties so Java networking uses them. The settings panel's OK button
 * calls applyProxySettings, which pushes the values through the static ApplyProxySettings and then
 * installs either a ProxyAuthenticator or no default authenticator, depending on the dialog flag.
 * ProxyAuthenticator builds a modal name and password dialog once, on the event thread, and reuses
 * it each time the JDK asks for credentials, optionally remembering answers per requesting
 * endpoint for the lifetime of that instance.
 */
package hu.telvilia.cryptosigno.app.common.config;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Enumeration;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.Translator;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.GUI_;
import telvilia.gui.InputLogicalField;
import telvilia.gui.InputPasswordField;
import telvilia.gui.InputTextField;
import telvilia.gui.RowPanel;
import telvilia.util.UTIL_;

/**
 *
 * Központi helyen tartjuka proxy szerver beállításokat. Tervezés szerint a
 * proxy beállítás az eljárás típusoktól függetlenül globális szintű a rendszer
 * számára.
 *
 */
public class ProxyConfigurator extends AbstractConfigurator {

	// =========== Attributs ====== static

	/** Logger */
	protected static Log LOGGER = LogFactory
			.getLog("hu.telvilia.cryptosigno.app.common.config.ProxyConfigurator");

	/**
	 * These key names are the standard JDK networking system properties, so writing them with
	 * System.setProperty is what routes URL connections through the proxy; the same names serve as
	 * the stored configuration keys.
	 */
	public static final String HTTP_PROXYHOST = "http.proxyHost";
	public static final String HTTP_PROXYPORT = "http.proxyPort";
	public static final String HTTPS_PROXYHOST = "https.proxyHost";
	public static final String HTTPS_PROXYPORT = "https.proxyPort";
	public static final String SOCKS_PROXYHOST = "socksProxyHost";
	public static final String SOCKS_PROXYPORT = "socksProxyPort";

	// =========== Attributs ====== instance

	protected boolean IsEnabledAuthenticatorDialog;

	// =========== Operations ======= constructors

	/**
	 * 
	 * @param app
	 */
	public ProxyConfigurator(App app) {
		// Defaults the storage location to the config/proxy subdirectory and config.cfg, with no
		// signer; the chained constructor throws NullPointerException for a null app.
		this(app, "config/proxy", "config.cfg");
		this.IsEnabledAuthenticatorDialog = false;
	}

	/**
	 * 
	 * @param app
	 * @param enableauthenticatordialog
	 */
	public ProxyConfigurator(App app, boolean enableauthenticatordialog) {
		// The flag set to false by the delegated constructor is overwritten here, so this argument
		// decides whether applyProxySettings installs the credential dialog.
		this(app);
		this.IsEnabledAuthenticatorDialog = enableauthenticatordialog;
	}

	/**
	 * Konstruktor ConfigSigner nélkül.
	 * 
	 * @param app
	 *            Az app, amelyhez tartozik, nem lehet null.
	 * @param subdir
	 *            A konfiguráció könyvtára.
	 * @param filename
	 *            A konfigurációs fájl neve.
	 * @exception NullPointerException
	 */
	public ProxyConfigurator(App app, String subdir, String filename)
			throws NullPointerException {
		this(app, subdir, filename, (ConfigSigner) null);
	}

	/**
	 * 
	 * @param app
	 *            Az app, amelyhez tartozik, nem lehet null.
	 * @param subdir
	 *            A konfiguráció könyvtára.
	 * @param filename
	 *            A konfigurációs fájl neve.
	 * @param configsigner
	 *            May be null.
	 * @exception NullPointerException
	 */
	public ProxyConfigurator(App app, String subdir, String filename,
			ConfigSigner configsigner) throws NullPointerException {
		// The superclass constructor runs first, so the null checks below fire only after it has
		// run; subdir is not checked and may be null.
		this(configsigner);
		if (app == null)
			throw new NullPointerException("null app");
		if (filename == null)
			throw new NullPointerException("null filename");

		this.Assistant = app.getAssistant();
		this.SubDir = subdir;
		this.FileName = filename;

		// Two separate panel instances are built, one for embedding and one for modal use, each
		// wired by createSettingsPanel to apply the proxy settings on OK; Swing components are
		// created on the event dispatch thread.
		Runnable r = new Runnable() {
			public void run() {
				SettingsPanel = createSettingsPanel();
				ModalSettingsPanel = createSettingsPanel();
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}

	/**
	 * Konstruktor az alosztály számára.
	 * 
	 * @param configsigner
	 *            May be null.
	 */
	protected ProxyConfigurator(ConfigSigner configsigner) {
		super(configsigner);
	}

	// =========== Operations ======= instance ====== public

	/**
	 * 
	 */
	public void enableAuthenticatorDialog() {
		// Takes effect at the next applyProxySettings call; the default authenticator installed
		// now is left unchanged.
		this.IsEnabledAuthenticatorDialog = true;
	}

	/**
	 * 
	 */
	public void disableAuthenticatorDialog() {
		this.IsEnabledAuthenticatorDialog = false;
	}

	/**
	 * 
	 * @return
	 */
	public boolean isAuthenticatorDialogEnabled() {
		return this.IsEnabledAuthenticatorDialog;
	}

	/**
	 * Az abstract metódus megvalósítása, a konkrét defaultokat és leírásokat
	 * szolgáltatja.
	 */
	public Vector getConfigEntries() {
		// Each entry has a null default, so an unconfigured proxy leaves all six values empty;
		// descriptions and labels go through the assistant's translator.
		Vector v = new Vector();

		ConfigEntry configentry = null;
		App app = this.getAssistant().getApp();

		configentry = new ConfigEntry(HTTP_PROXYHOST,
				Assistant.translateIt("HTTP proxy szerver neve vagy IP címe"),
				null);
		configentry.setLabelText(Assistant.translateIt("HTTP proxy szerver:"));
		v.addElement(configentry);
		configentry = new ConfigEntry(HTTP_PROXYPORT,
				Assistant.translateIt("HTTP proxy szerver port"), null);
		configentry.setLabelText(Assistant.translateIt("HTTP proxy port:"));
		v.addElement(configentry);

		configentry = new ConfigEntry(HTTPS_PROXYHOST,
				Assistant.translateIt("HTTPS proxy szerver neve vagy IP címe"),
				null);
		configentry.setLabelText(Assistant.translateIt("HTTPS proxy szerver:"));
		v.addElement(configentry);
		configentry = new ConfigEntry(HTTPS_PROXYPORT,
				Assistant.translateIt("HTTPS proxy szerver port"), null);
		configentry.setLabelText(Assistant.translateIt("HTTPS proxy port:"));
		v.addElement(configentry);

		configentry = new ConfigEntry(SOCKS_PROXYHOST,
				Assistant.translateIt("SOCKS v4 vagy v5 szerver neve vagy IP címe"),
				null);
		configentry.setLabelText(Assistant.translateIt("SOCKS v4 vagy v5 szerver:"));
		v.addElement(configentry);
		configentry = new ConfigEntry(SOCKS_PROXYPORT,
				Assistant.translateIt("SOCKS v4 vagy v5 szerver port"), null);
		configentry.setLabelText(Assistant
				.translateIt("SOCKS v4 vagy v5 proxy port:"));
		v.addElement(configentry);

		return v;
	}

	/**
	 * Absztract implementáció, üres.
	 */
	public void furtherDefaultConfig(Properties properties)
			throws NormalAppAlertException {
	}

	/**
	 * Settings panel lekérdezése.
	 * 
	 * @return
	 */
	public ConfigSettingsPanel createSettingsPanel() {
		// The configurator is passed both as the owner, so the OK button can call
		// applyProxySettings, and as the configurator whose entries the base panel edits.
		return new CSP(this, this, Assistant.translateIt("Proxy paraméterek"));
	}

	/**
	 * A megvalósítónév.
	 */
	public String getConfiguratorName() {
		return "ProxyConfigurator";
	}

	/**
	 * Absztract metódus implementáció, konkrét ellenőrzést khajt végre.
	 */
	public void checkConfig() throws NormalAppAlertException {
		// Host and port must be given together per protocol: an HTTP host with an empty HTTP port
		// adds the port label to bad, a port without a host adds the host label, and both empty is
		// accepted as no proxy for that protocol.
		final StringBuffer empty = new StringBuffer();
		StringBuffer bad = new StringBuffer();
		String value = null;

		// --- Check HTTP

		value = getProperty(HTTP_PROXYHOST);
		if (!UTIL_.Empty(value)) {
			value = getProperty(HTTP_PROXYPORT);
			if (UTIL_.Empty(value)) {
				Assistant.addError(bad, "HTTP proxy szerver port");
			}
		}

		value = getProperty(HTTP_PROXYPORT);
		if (!UTIL_.Empty(value)) {
			value = getProperty(HTTP_PROXYHOST);
			if (UTIL_.Empty(value)) {
				Assistant.addError(bad, "HTTP proxy szerver neve vagy IP címe");
			}
		}

		// --- Check HTTPS

		value = getProperty(HTTPS_PROXYHOST);
		if (!UTIL_.Empty(value)) {
			value = getProperty(HTTPS_PROXYPORT);
			if (UTIL_.Empty(value)) {
				Assistant.addError(bad, "HTTPS proxy szerver port");
			}
		}

		value = getProperty(HTTPS_PROXYPORT);
		if (!UTIL_.Empty(value)) {
			value = getProperty(HTTPS_PROXYHOST);
			if (UTIL_.Empty(value)) {
				Assistant.addError(bad, "HTTPS proxy szerver neve vagy IP címe");
			}
		}

		// -- Check SOCKS

		value = getProperty(SOCKS_PROXYHOST);
		if (!UTIL_.Empty(value)) {
			value = getProperty(SOCKS_PROXYPORT);
			if (UTIL_.Empty(value)) {
				Assistant.addError(bad, "SOCKS v4 vagy v5 szerver port");
			}
		}

		value = getProperty(SOCKS_PROXYPORT);
		if (!UTIL_.Empty(value)) {
			value = getProperty(SOCKS_PROXYHOST);
			if (UTIL_.Empty(value)) {
				Assistant
						.addError(
								bad,
								"SOCKS v4 vagy v5 szerver neve vagy IP címe");
			}
		}

		// --- Report

		StringBuffer sb = new StringBuffer();

		if (!UTIL_.Empty(empty)) {
			sb.append(Assistant.translateIt("A következő adatok megadása kötelező:"));
			sb.append(UTIL_.CRLF);
			sb.append(empty);
		}

		// The blank-line separator is added only when the mandatory section is present, so a
		// report holding only invalid items starts directly with its heading.
		if (!UTIL_.Empty(sb)) {
			sb.append(UTIL_.CRLF);
			sb.append(UTIL_.CRLF);
		}

		if (!UTIL_.Empty(bad)) {
			sb.append(Assistant.translateIt("A következő adatok megadása hibás:"));
			sb.append(UTIL_.CRLF);
			sb.append(bad);
		}

		// Any report text is thrown as an alert; returning normally means every host and port pair
		// passed.
		if (!UTIL_.Empty(sb))
			throw new NormalAppAlertException(sb.toString());
	}

	/**
	 * @see {@link #ApplyProxySettings(Properties)}
	 * @return
	 */
	public String applyProxySettings() {
		// The static call writes the stored values into system properties and resets the default
		// authenticator to null; the branch below then installs a fresh ProxyAuthenticator only
		// when the dialog is enabled, which drops credentials remembered by any earlier instance.
		String log = ApplyProxySettings(getKeysAndValues(),
				(Authenticator) null);
		if (this.isAuthenticatorDialogEnabled()) {
			Authenticator.setDefault(new ProxyAuthenticator(getAssistant()));
		} else {
			Authenticator.setDefault(null);
		}

		return log;
	}

	/**
	 * Statikus metódus.
	 * 
	 * @param proxyprops
	 * @return
	 * @see {@link #ApplyProxySettings(Properties, Authenticator)}
	 */
	public static String ApplyProxySettings(Properties proxyprops) {
		// Delegates with a null authenticator, so calling it also removes any previously installed
		// default authenticator.
		return ApplyProxySettings(proxyprops, (Authenticator) null);
	}

	/**
	 * Statikus metódus.
	 * 
	 * @param proxyprops
	 * @param authenticator
	 *            May be null, it is installed as the default authenticator
	 *            of the java environment.
	 */
	public static String ApplyProxySettings(Properties proxyprops,
			Authenticator authenticator) {
		StringBuffer sb = new StringBuffer();
		sb.append("Proxy settings:");
		sb.append(UTIL_.CRLF);
		// Every key is written, including empty values, so a field emptied in the panel replaces
		// the earlier property value instead of leaving it in place; only non-empty values go into
		// the returned log, e.g. http.proxyHost=gw with an empty http.proxyPort sets both but logs
		// only the host line.
		Enumeration enu = proxyprops.keys();
		String key = null;
		String value = null;

		while (enu.hasMoreElements()) {
			key = (String) enu.nextElement();
			value = proxyprops.getProperty(key);
			System.setProperty(key, value);

			if (!UTIL_.Empty(value)) {
				sb.append(UTIL_.TAB);
				sb.append(key);
				sb.append(" = ");
				sb.append(value);
				sb.append(UTIL_.CRLF);
			}
		}

		// Installed after all properties are set; a null argument clears the JVM-wide default.
		Authenticator.setDefault(authenticator);

		return sb.toString();
	}

	// ============= Inner classes ================================

	protected static class CSP extends ConfigSettingsPanel {
		final ProxyConfigurator owner;

		protected CSP(final ProxyConfigurator owner,
				AbstractConfigurator configurator, String paneltitle)
				throws NullPointerException {
			super(configurator, paneltitle);
			this.owner = owner;

			// OkButton comes from ConfigSettingsPanel; pressing it pushes the values
			// getKeysAndValues returns at that moment into the system properties and reinstalls
			// the authenticator.
			OkButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					owner.applyProxySettings();
				}
			});
		}
	}

	/**
	 * Authenticácóió GUI.
	 */
	public static class ProxyAuthenticator extends Authenticator {

		// ============ Attributes ==================================

		protected JDialog Dialog;
		protected InputTextField NameField;
		protected InputPasswordField PasswordField;
		/**
		 * Set by ok() or cancel() while the modal dialog is shown, and read after it closes to
		 * choose between returning credentials and returning null.
		 */
		protected boolean Ok;
		protected InputLogicalField EnableStorage;
		/**
		 * Remembered credentials keyed by the HTML text from createHtmlToolTip, so an answer is
		 * reused only for the same site, protocol, scheme, host and port.
		 */
		protected SortedMap Storage;
		/**
		 * Exactly one of Assistant and Translator is set, depending on the constructor;
		 * getTranslator hides the difference.
		 */
		protected AppAssistant Assistant;
		protected Translator Translator;

		// ============ Metods ======================================

		/**
		 * Konstruktor.
		 * 
		 * @param assistant
		 *            Nem lehet null, app környezeten bel-i szolgálat számára.
		 */
		public ProxyAuthenticator(AppAssistant assistant) {
			// For use inside the application: the dialog is owned by the app frame, and
			// accessibility data and buttons come from the assistant.
			this.Assistant = assistant;
			this.Translator = null;
			Runnable r = new Runnable() {
				public void run() {
					JDialog dialog = new JDialog(assistant.getApp().getFrame(),
							"", true);
					init(dialog);
				}
			};
			SwingHelper.RunOnEventDispatchThread(r);
		}

		/**
		 * Konstruktor.
		 * 
		 * @param frame
		 *            Nem lehet null, app környezeten BEL-I szolgálat számára.
		 * @param translator
		 *            Nem lehet null, app környezeten KÍVÜLI szolgálat számára.
		 */
		public ProxyAuthenticator(final Frame frame,
				final Translator translator) {
			// For use outside the application environment: with no assistant, init falls back to
			// plain Swing components and the given translator.
			this.Assistant = null;
			this.Translator = translator;
			Runnable r = new Runnable() {
				public void run() {
					JDialog dialog = new JDialog(frame, "", true);
					init(dialog);
				}
			};
			SwingHelper.RunOnEventDispatchThread(r);
		}

		/** Returns Assistant or Translator, non null in any case. */
		public Translator getTranslator() {
			// AppAssistant is itself a Translator, so the assistant is preferred whenever it
			// exists.
			if (this.Assistant != null)
				return this.Assistant;
			return this.Translator;
		}

		/**
		 * Runs once, on the event dispatch thread, from a constructor; the dialog and fields are
		 * stored near the end, and the key listener is attached last because its handlers use
		 * Dialog.
		 */
		protected void init(JDialog dialog) {
			RowPanel rowpanel = GUI_.CreateRowPanelWideGap();
			Translator translator = getTranslator();

			// Component creation.

			InputTextField namefield = new InputTextField("", 20);
			InputPasswordField passwordfield = new InputPasswordField();

			// Center inputs.

			rowpanel.addLeft(new JLabel(translator.translateIt("Név:")));
			rowpanel.addRight(namefield);

			rowpanel.addLeft(new JLabel(translator.translateIt("Jelszó:")));
			rowpanel.addRight(passwordfield);

			// Acceptance of storage:

			this.Storage = new TreeMap();
			// The checkbox is read at each prompt, both to prefill from Storage and to decide
			// whether to store the new answer, so unticking it stops reuse without deleting stored
			// entries.
			this.EnableStorage = new InputLogicalField();
			if (Assistant != null) {
				Assistant
						.setAccessibility(
								EnableStorage,
								"név és jelszó megjegyzése",
								"név és jelszó megjegyzése",
								"hu.telvilia.cryptosigno.app.common.config.ProxyConfigurator#ProxyAuthenticator_EnableStorage");
			} else {
				EnableStorage.setToolTipText(Translator
						.translateIt("név és jelszó megjegyzése"));
			}

			JPanel line = GUI_.CreateLinePanelNarrowGap();
			line.add(EnableStorage);
			line.add(new JLabel(translator
					.translateIt("név és jelszó megjegyzése")));
			rowpanel.addLeft(new JLabel());
			rowpanel.addRight(line);

			// Buttons:

			ButtonPanel buttonpanel = new ButtonPanel();

			// Next button:

			JButton nextbutton = null;
			// With an assistant the factory builds the button with accessibility metadata;
			// otherwise a plain button gets the same icon, loaded through this class's loader, and
			// a translated tooltip, while its text stays OK.
			if (Assistant != null) {
				nextbutton = ButtonFactory.CreateButton(ButtonFactory.NEXT,
						Assistant.getApp(),
						"OK",
						"név és jelszó megadása kész",
						"hu.telvilia.cryptosigno.app.common.config.ProxyConfigurator#ProxyAuthenticator_NextButton");
			} else {
				nextbutton = new JButton();
				nextbutton.setText("OK");
				nextbutton.setToolTipText(Translator
						.translateIt("név és jelszó megadása kész"));
				nextbutton.setIcon(ButtonFactory.LoadIcon(ButtonFactory.NEXT,
						getClass().getClassLoader()));
			}
			nextbutton.setMnemonic('O');
			buttonpanel.add(nextbutton);
			nextbutton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ok();
				}
			});

			// Cancel button:

			JButton cancelbutton = null;
			if (Assistant != null) {
				cancelbutton = ButtonFactory
						.CreateButton(
								ButtonFactory.CANCEL,
								Assistant.getApp(),
								"mégsem",
								"tovább név és jelszó megadása nélkül",
								"hu.telvilia.cryptosigno.app.common.config.ProxyConfigurator#ProxyAuthenticator_CancelButton");
			} else {
				cancelbutton = new JButton();
				cancelbutton.setText(Translator.translateIt("mégsem"));
				cancelbutton
						.setToolTipText(Translator
								.translateIt("tovább név és jelszó megadása nélkül"));
				cancelbutton.setIcon(ButtonFactory.LoadIcon(ButtonFactory.CANCEL,
						getClass().getClassLoader()));
			}
			cancelbutton.setMnemonic('C');
			buttonpanel.add(cancelbutton);
			cancelbutton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancel();
				}
			});

			// Dialog settings:

			dialog.getContentPane().setLayout(new BorderLayout());
			dialog.getContentPane().add(rowpanel, BorderLayout.CENTER);
			dialog.getContentPane().add(buttonpanel, BorderLayout.SOUTH);

			// Near to the last:

			this.Dialog = dialog;
			this.NameField = namefield;
			this.PasswordField = passwordfield;

			// Enter and Escape are caught on pressed, typed and released events; repeated ok() or
			// cancel() calls are harmless because each only sets the flag and hides the dialog.
			KeyListener kl = new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					_keyTyped(e);
				}

				public void keyTyped(KeyEvent e) {
					_keyTyped(e);
				}

				public void keyReleased(KeyEvent e) {
					_keyTyped(e);
				}
			};
			this.NameField.addKeyListener(kl);
			this.PasswordField.addKeyListener(kl);
		}

		/** Felugrik a parancs ablak. */
		protected PasswordAuthentication getPasswordAuthentication() {
			// The JDK calls this when a server or proxy asks for credentials; the same dialog and
			// fields are reused for every request.
			AppAssistant ass = this.Assistant;
			Translator translator = this.getTranslator();

			// Get existing values and/or clear values.

			NameField.setTheText("");
			PasswordField.setTheText("");

			// The tooltip doubles as the Storage key, so it is built before both the lookup here
			// and the store below.
			String tooltip = createHtmlToolTip();
			if (EnableStorage.isSelected()
					&& this.Storage.get(tooltip) != null) {
				PasswordAuthentication pwa = (PasswordAuthentication) Storage
						.get(tooltip);
				char[] pwd = pwa.getPassword();
				this.NameField.setTheText(pwa.getUserName());
				this.PasswordField.setText(new String(pwd));
			}

			// Tool tip set:

			NameField.setToolTipText(tooltip);
			PasswordField.setToolTipText(tooltip);

			// Title set:

			String site = "" + this.getRequestingSite();
			String prompt = this.getRequestingPrompt();
			String title = translator.translateIt("Authentikáció szükséges");

			// Site and prompt are joined with one space, e.g. site text S and prompt P give "S P"
			// and a prompt alone gives "P"; with neither, the translated default title remains.
			if (!UTIL_.Empty(site) || !UTIL_.Empty(prompt)) {
				StringBuffer sb = new StringBuffer();
				if (!UTIL_.Empty(site))
					sb.append(site);
				if (sb.length() > 0)
					sb.append(" ");
				if (!UTIL_.Empty(prompt))
					sb.append(prompt);

				title = sb.toString();
			}

			Dialog.setTitle(title);

			// Show the parameter setting dialog:

			this.Ok = false;

			// Refreshes the look and feel and packs the dialog to its current contents on the
			// event thread before it is shown.
			Runnable r = new Runnable() {

				public void run() {
					SwingUtilities.updateComponentTreeUI(Dialog);
					Dialog.pack();
				}
			};
			SwingHelper.RunOnEventDispatchThread(r);

			// The window's close control is disabled, so the dialog closes only through ok() or
			// cancel(), which keeps Ok meaningful.
			Dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			Dialog.setLocationRelativeTo(null);
			// The dialog was created modal, so the code below runs after the user has closed it.
			SwingHelper.SetVisible(Dialog, true);

			// A new PasswordAuthentication is built from the typed name and decoded password; when
			// storage is ticked it is kept and offered unchanged to later prompts with the same
			// key.
			if (Ok) {
				String name = NameField.getTheText();
				char[] pwd = PasswordField.getDecodedPassword();

				PasswordAuthentication pwa = new PasswordAuthentication(name,
						pwd);
				if (this.EnableStorage.isSelected())
					this.Storage.put(tooltip, pwa);

				return pwa;
			}

			return null; // try with null authentication
		}

		/** Az OK gombra vagy az ekvivalensre belép. */
		protected void ok() {
			this.Ok = true;
			Dialog.setVisible(false);
		}

		/** A Cancel gombra vagy ekvivalensére belép. */
		protected void cancel() {
			this.Ok = false;
			Dialog.setVisible(false);
		}

		/**
		 * Compares the typed character with the Enter and Escape key codes; other keys do nothing.
		 */
		protected void _keyTyped(KeyEvent e) {
			if (e.getKeyChar() == KeyEvent.VK_ENTER)
				ok();
			else if (e.getKeyChar() == KeyEvent.VK_ESCAPE)
				cancel();
		}

		/** Segít azonosítani a hosztot ahol a kérés számazik. */
		protected String createHtmlToolTip() {
			// Builds both the per-request tooltip and the Storage key, so two requests differing
			// only in port get separate stored credentials.
			StringBuffer html = new StringBuffer();
			html.append("<HTML>");

			html.append("<P>");
			html.append("Site: ");
			html.append(this.getRequestingSite());

			html.append("<P>");
			html.append("Protocol: ");
			html.append(this.getRequestingProtocol());

			html.append("<P>");
			html.append("Schema: ");
			html.append(this.getRequestingScheme());

			html.append("<P>");
			html.append("Host: ");
			html.append(this.getRequestingHost());

			html.append("<P>");
			html.append("Port: ");
			html.append(this.getRequestingPort());

			html.append("</HTML>");

			return html.toString();
		}

	}
}
