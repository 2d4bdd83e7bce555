/*
 * Holds the expert display options: seven keyed entries with defaults, the combo boxes that edit
 * them, and a static routine that pushes stored values into static switches. Those switches belong
 * to the viewer panels, the login dialog component and the XML namespace prefix tables. Options
 * take effect through applyAdvancedOptions, which reads getKeysAndValues and can also fire one
 * property change per boolean option, or through actionOk, which applies them without events.
 * ApplyAdvancedOptions accepts any Properties, and missing or unparseable values fall back to
 * defaults there. Two separate settings panel instances are created at construction through the
 * event dispatch thread helper.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.gui.CertificateViewerPanel;
import hu.telvilia.cryptosigno.app.common.gui.OCSPViewerPanel;
import hu.telvilia.cryptosigno.app.common.gui.TimeStampViewerPanel;
import hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel;
import hu.telvilia.cryptosigno.app.common.gui.XMLTreeViewerPanel;
import hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.GUI_;
import telvilia.gui.InputComboField;
import telvilia.gui.InputField;
import telvilia.util.UTIL_;

public class AdvancedOptionsConfigurator
extends AbstractConfigurator
{
	/**
	 * The resulting name equals the fully qualified class name only while the class stays in this
	 * package.
	 */
	protected static Log LOGGER =
		LogFactory.getLog(
			"hu.telvilia.cryptosigno.app.common.config." +
			AdvancedOptionsConfigurator.class.getSimpleName());

	/**
	 * Each key serves as the ConfigEntry key and the InputField name; for the five boolean options
	 * it is also the suffix of the fired property change name.
	 */
	public static final String ENABLE_FULL_SIGVER_RESULT =
		"ENABLE_FULL_SIGVER_RESULT";
	public static final String SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT =
		"SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT";
	public static final String ENABLE_ASN1_VIEW =
		"ENABLE_ASN1_VIEW";
	public static final String ENABLE_C14N =
		"ENABLE_C14N";
	public static final String ENABLE_BIG_SIG_VER_ICONS =
		"ENABLE_BIG_SIG_VER_ICONS";
	public static final String CERT_FEEDBACK_TYPE =
		"CERT_FEEDBACK_TYPE";

	public static final String NAMESPACE_PREFIXES =
		"NAMESPACE_PREFIXES";


	/**
	 * Defaults to subdirectory config/advancedoptions and file config.cfg, with no config signer.
	 */
	public AdvancedOptionsConfigurator(App app)
	{
		this(app, "config/advancedoptions", "config.cfg");
	}

	public AdvancedOptionsConfigurator(
		App app,
		String subdir, String filename
	) throws NullPointerException
	{
		// The cast to ConfigSigner selects the four-argument constructor when passing null.
		this(app, subdir, filename, (ConfigSigner)null);
	}

	public AdvancedOptionsConfigurator(
		App app,
		String subdir, String filename,
		ConfigSigner configsigner
	) throws NullPointerException
	{
		// Delegating first lets the superclass initialise before Assistant, SubDir and FileName
		// are set; app and filename must be non-null, while subdir may be null.
		this(configsigner);
		if (app == null) {
			throw new NullPointerException("null app");
		}
		if (filename == null) {
			throw new NullPointerException("null filename");
		}
		Assistant = app.getAssistant();
		SubDir = subdir;
		FileName = filename;

		// create the settings panels on the event dispatch thread
		Runnable r = new Runnable()
		{
			public void run() {
				// Assistant is already assigned at this point, which createSettingsPanel needs for
				// translating the panel title.
				SettingsPanel = createSettingsPanel();
				ModalSettingsPanel = createSettingsPanel();
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}

	protected AdvancedOptionsConfigurator(ConfigSigner configsigner)
	{
		super(configsigner);
	}

	/**
	 * Defaults are false for the view options and the hint, true for big icons,
	 * CERT_FEEDBACK_TYPE_2 as decimal text, and empty for namespace prefixes.
	 */
	public Vector getConfigEntries()
	{
		Vector v = new Vector();
		App app = getAssistant().getApp();

		ConfigEntry configentry =
			new ConfigEntry(
				ENABLE_FULL_SIGVER_RESULT,
				Assistant.translateIt("aláírás ellenőrzés nézet"),
				"false");
		configentry.setLabelText(
			Assistant.translateIt("Aláírás ellenőrzés nézet:"));
		v.addElement(configentry);

		configentry =
			new ConfigEntry(
				ENABLE_BIG_SIG_VER_ICONS,
				Assistant.translateIt("aláírás ellenőrzés ikonkészlet"),
				"true");
		configentry.setLabelText(
			Assistant.translateIt("Aláírás ellenőrzési ikonok:"));
		v.addElement(configentry);

		configentry =
			new ConfigEntry(
				SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT,
				Assistant.translateIt(
					"aláírt tartalom titkosított vagy nem titkosított"),
				"false");
		configentry.setLabelText(
			Assistant.translateIt("Aláírt tartalom:"));
		v.addElement(configentry);

		configentry =
			new ConfigEntry(
				ENABLE_ASN1_VIEW,
				Assistant.translateIt("ASN.1 nézet engedélyezése/tiltása"),
				"false");
		configentry.setLabelText(
			Assistant.translateIt("ASN.1 nézet:"));
		v.addElement(configentry);

		configentry =
			new ConfigEntry(
				ENABLE_C14N,
				Assistant.translateIt("C14N nézet engedélyezése/tiltása"),
				"false");
		configentry.setLabelText(
			Assistant.translateIt("C14N nézet:"));
		v.addElement(configentry);

		// The int constant is stored as text by concatenating it to an empty string, and
		// Integer.parseInt in ApplyAdvancedOptions turns it back into a number.
		configentry =
			new ConfigEntry(
				CERT_FEEDBACK_TYPE,
				Assistant.translateIt("tanúsítvány visszajelzés részletessége"),
				"" + DialogLoginGUIComponent.CERT_FEEDBACK_TYPE_2);
		configentry.setLabelText(
			Assistant.translateIt("Tanúsítvány visszajelzés:"));
		v.addElement(configentry);


		// The empty default matches neither combo item, but ApplyAdvancedOptions treats it exactly
		// like ds,.
		configentry =
			new ConfigEntry(
				NAMESPACE_PREFIXES,
				Assistant.translateIt("névterek rövidítése"),
				"");
		configentry.setLabelText(
			Assistant.translateIt("Névtér rövidítések:"));
		v.addElement(configentry);


		return v;
	}

	public void furtherDefaultConfig(Properties properties)
		throws NormalAppAlertException
	{
	}//furtherDefaultConfig()

	public ConfigSettingsPanel createSettingsPanel()
	{
		// this is passed twice: once as the advanced configurator that CSP keeps, and once as the
		// generic configurator for the base panel.
		return new CSP(this, this,
			Assistant.translateIt("Szakértői beállítások"));
	}

	public String getConfiguratorName()
	{
		return "AdvancedOptionsConfigurator";
	}


	public void checkConfig()
		throws NormalAppAlertException
	{
		// The alert text lists required fields first, then badly formatted ones, with two CRLFs
		// between the two sections, and is thrown as a single NormalAppAlertException.
		StringBuffer empty = new StringBuffer();
		StringBuffer bad = new StringBuffer();
		StringBuffer sb = new StringBuffer();

		// missing mandatory data
		if (!UTIL_.Empty(empty)) {
			sb.append(
				Assistant.translateIt(
					"A következő adatok megadása kötelező:"));
			sb.append(UTIL_.CRLF);
			sb.append(empty);
		}

		// any problem?
		if (!UTIL_.Empty(sb)) {
			sb.append(UTIL_.CRLF);
			sb.append(UTIL_.CRLF);
		}

		// bad formatted data
		if (!UTIL_.Empty(bad)) {
			sb.append(
				Assistant.translateIt(
					"A következő adatok megadása hibás:"));
			sb.append(UTIL_.CRLF);
			sb.append(bad);
		}

		// any problem?
		if (!UTIL_.Empty(sb)) {
			throw new NormalAppAlertException(sb.toString());
		}
	}//checkConfig()


	public void applyAdvancedOptions()
	{
		applyAdvancedOptions(true);
	}

	/**
	 * Static switches are updated before any event fires, so listeners that read them see the new
	 * values; the old value is always the empty string. CERT_FEEDBACK_TYPE and NAMESPACE_PREFIXES
	 * are applied but not announced.
	 */
	public void applyAdvancedOptions(boolean firepropertychange)
	{
		ApplyAdvancedOptions(getKeysAndValues());

		if (firepropertychange) {
			// fire a property change for each option,
			// named <configurator name>.<KEY>,
			// with the option's value as the new value
			firePropertyChange(
				getConfiguratorName() + "." + ENABLE_FULL_SIGVER_RESULT,
				"",
				getProperty(ENABLE_FULL_SIGVER_RESULT));
			firePropertyChange(
				getConfiguratorName() + "." + ENABLE_ASN1_VIEW,
				"",
				getProperty(ENABLE_ASN1_VIEW));
			firePropertyChange(
				getConfiguratorName() + "." + ENABLE_C14N,
				"",
				getProperty(ENABLE_C14N));
			firePropertyChange(
				getConfiguratorName() + "." + ENABLE_BIG_SIG_VER_ICONS,
				"",
				getProperty(ENABLE_BIG_SIG_VER_ICONS));
			firePropertyChange(
				getConfiguratorName() + "." +
					SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT,
				"",
				getProperty(SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT));
		}
	}//applyAdvancedOptions()

	/**
	 * A boolean option is on only when its text equals true ignoring case, and any other text or
	 * an absent key turns it off; for example TRUE enables a view, while yes or 1 disables it.
	 */
	public static void ApplyAdvancedOptions(Properties options)
	{
		String value;
		boolean logical;
		int intvalue;
		boolean isxades132;

		value = options.getProperty(ENABLE_FULL_SIGVER_RESULT, "false");
		logical = false;
		if ("true".equalsIgnoreCase(value)) {
			logical = true;
		}
		XMLSigVerifierPanel.EnableFullView(logical);

		value = options.getProperty(ENABLE_ASN1_VIEW, "false");
		logical = false;
		if ("true".equalsIgnoreCase(value)) {
			logical = true;
		}
		// One setting drives the ASN.1 view in the certificate, timestamp and OCSP viewers alike.
		CertificateViewerPanel.EnableAsn1View(logical);
		TimeStampViewerPanel.EnableAsn1View(logical);
		OCSPViewerPanel.EnableAsn1View(logical);

		value =
			options.getProperty(SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT, "false");
		logical = false;
		if ("true".equalsIgnoreCase(value)) {
			logical = true;
		}
		XMLSigVerifierPanel.SetSignedContentIsNotEncryptedHint(logical);

		value = options.getProperty(ENABLE_C14N, "false");
		logical = false;
		if ("true".equalsIgnoreCase(value)) {
			logical = true;
		}
		XMLTreeViewerPanel.EnableC14N(logical);

		// An absent key here falls back to false, whereas the ConfigEntry default for this option
		// is true.
		value = options.getProperty(ENABLE_BIG_SIG_VER_ICONS, "false");
		logical = false;
		if ("true".equalsIgnoreCase(value)) {
			logical = true;
		}
		XMLSigVerifierPanel.EnableBigSigVerIcons(logical);

		// Starts from the same default as the config entry; for example the value abc fails to
		// parse, so CERT_FEEDBACK_TYPE_2 is kept and passed on.
		intvalue = DialogLoginGUIComponent.CERT_FEEDBACK_TYPE_2;
		value = options.getProperty(
							CERT_FEEDBACK_TYPE,
							"" + intvalue);
		try {
			intvalue = Integer.parseInt(value);
		}
		catch (NumberFormatException nfe) {
		}
		DialogLoginGUIComponent.SetCertificateFeedbackPanelType(intvalue);


		// Decides whether only the XAdES 1.2.2 namespace or both the 1.2.2 and 1.3.2 namespaces
		// are touched below.
		isxades132 = CommonUtils.IsXAdES132Available();

		value = options.getProperty(NAMESPACE_PREFIXES, "");
		try {
			// Empty and ds, both mean no XAdES prefix: with 1.3.2 available, both XAdES namespaces
			// lose their default prefix; otherwise nothing is changed for XAdES.
			if (value.equals("") || value.equals("ds,")) {
				if (isxades132) {
					XMLUtils.RemoveDefaultPrefixForNamespace(
						"http://uri.etsi.org/01903/v1.2.2#");
					XMLUtils.RemoveDefaultPrefixForNamespace(
						"http://uri.etsi.org/01903/v1.3.2#");
				}
			}
			else if (value.equals("ds,xades")) {
				// With ds,xades, only the 1.2.2 namespace gets the prefix xades when 1.3.2 is
				// unavailable; otherwise both namespaces get it through add-or-replace. Any other
				// value changes no XAdES mapping.
				if (!isxades132) {
					XMLUtils.SetDefaultPrefixForNamespace(
						"http://uri.etsi.org/01903/v1.2.2#", "xades");
				}
				else {
					XMLUtils.AddOrReplaceDefaultPrefixForNamespace(
						"http://uri.etsi.org/01903/v1.2.2#", "xades");
					XMLUtils.AddOrReplaceDefaultPrefixForNamespace(
						"http://uri.etsi.org/01903/v1.3.2#", "xades");
				}
			}
			// The cs mapping is set for every option value, but an ApiXMLException from an earlier
			// call skips it, and the catch discards the exception silently.
			XMLUtils.SetDefaultPrefixForNamespace(
				"http://www.signing-vendor.example/ns/cs#", "cs");
		}
		catch (ApiXMLException axe) {
		}
	}//ApplyAdvancedOptions()


	public void actionOk()
	{
		// The base OK handling runs first, then the options are applied without firing property
		// changes.
		super.actionOk();
		applyAdvancedOptions(false);
	}


	/**
	 * Settings panel that replaces the default editor with a fixed-choice combo box for each known
	 * key; any other key falls back to the base editor.
	 */
	protected static class CSP
	extends ConfigSettingsPanel
	{
		private final AdvancedOptionsConfigurator advancedOptions;

		public CSP(
			AdvancedOptionsConfigurator advancedOptions,
			AbstractConfigurator configurator, String paneltitle
		) throws NullPointerException
		{
			super(configurator, paneltitle);
			this.advancedOptions = advancedOptions;
			// the OK button listener does nothing
			OkButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) {
				}
			});
		}


		protected InputField createInputField(ConfigEntry configentry)
		{
			AppAssistant ass = getAssistant();
			int w = Configurator.getSettingsPanelTextWidth();
			InputField inputfield = null;

			// Each combo item pairs a stored value with a translated label; the stored values are
			// the strings that ApplyAdvancedOptions compares against.
			if (configentry.getKey().equals(ENABLE_FULL_SIGVER_RESULT)) {
				InputComboField inputcombofield =
					new InputComboField();
				inputcombofield.addItem(
					"false", ass.translateIt("egyszerű"));
				inputcombofield.addItem(
					"true", ass.translateIt("részletes"));
				inputcombofield.setToolTipText(
					configentry.getExplanation());
				inputfield = inputcombofield;
			}
			else if
			(configentry.getKey().equals(SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT))
			{
				// This combo lists true first, while the other boolean combos list false first.
				InputComboField inputcombofield =
					new InputComboField();
				inputcombofield.addItem(
					"true", ass.translateIt("biztosan nem titkosított"));
				inputcombofield.addItem(
					"false", ass.translateIt("lehet, hogy titkosított"));
				inputcombofield.setToolTipText(
					configentry.getExplanation());
				inputfield = inputcombofield;
			}
			else if (configentry.getKey().equals(ENABLE_ASN1_VIEW)) {
				InputComboField inputcombofield =
					new InputComboField();
				inputcombofield.addItem(
					"false", ass.translateIt("tiltva"));
				inputcombofield.addItem(
					"true", ass.translateIt("engedélyezve"));
				inputcombofield.setToolTipText(
					configentry.getExplanation());
				inputfield = inputcombofield;
			}
			else if (configentry.getKey().equals(ENABLE_C14N)) {
				InputComboField inputcombofield =
					new InputComboField();
				inputcombofield.addItem(
					"false", ass.translateIt("tiltva"));
				inputcombofield.addItem(
					"true", ass.translateIt("engedélyezve"));
				inputcombofield.setToolTipText(
					configentry.getExplanation());
				inputfield = inputcombofield;
			}
			else if (configentry.getKey().equals(ENABLE_BIG_SIG_VER_ICONS)) {
				InputComboField inputcombofield =
					new InputComboField();
				inputcombofield.addItem(
					"false", ass.translateIt("normál ikonok"));
				inputcombofield.addItem(
					"true", ass.translateIt("nagy ikonok"));
				inputcombofield.setToolTipText(
					configentry.getExplanation());
				inputfield = inputcombofield;
			}
			else if (configentry.getKey().equals(CERT_FEEDBACK_TYPE)) {
				// Offers four feedback types, stored as decimal text so that ApplyAdvancedOptions
				// can parse them back into ints.
				InputComboField inputcombofield =
					new InputComboField();
				inputcombofield.addItem(
					DialogLoginGUIComponent.CERT_FEEDBACK_TYPE_1 + "",
					ass.translateIt("hat adattal"));
				inputcombofield.addItem(
					DialogLoginGUIComponent.CERT_FEEDBACK_TYPE_2 + "",
					ass.translateIt("öt adattal"));
				inputcombofield.addItem(
					DialogLoginGUIComponent.CERT_FEEDBACK_TYPE_3 + "",
					ass.translateIt("négy adattal"));
				inputcombofield.addItem(
					DialogLoginGUIComponent.CERT_FEEDBACK_TYPE_4 + "",
					ass.translateIt("három adattal"));
				inputcombofield.setToolTipText(
					configentry.getExplanation());
				inputfield = inputcombofield;
			}

			else if (configentry.getKey().equals(NAMESPACE_PREFIXES)) {
				// Only ds, and ds,xades are offered, so the empty default shows no matching item
				// until the user picks one.
				InputComboField inputcombofield =
					new InputComboField();
				inputcombofield.addItem(
					"ds,", ass.translateIt("XMLDSIG: 'ds', XAdES: üres"));
				inputcombofield.addItem(
					"ds,xades", ass.translateIt("XMLDSIG: 'ds', XAdES: 'xades'"));

				StringBuffer sb1 = new StringBuffer();
				sb1.append(
					ass.translateIt(
						"névtér rövidítések (prefix) használata"));
				StringBuffer sb2 = new StringBuffer();
				sb2.append("Válassza ki a kívánt kombinációt.|");
				sb2.append("Figyelem, a változtatás csak az alkalmazás újraindítását követően jut érvényre!");
				GUI_.SetHtmlTooltip(inputcombofield, sb1.toString(), sb2.toString());
				inputfield = inputcombofield;
			}

			else {
				inputfield = super.createInputField(configentry);
			}

			// Runs for the fallback editor too, so every field is named after its option key.
			inputfield.setName(configentry.getKey());
			return inputfield;
		}//createInputField()
	}//class CSP
}//class AdvancedOptionsConfigurator
