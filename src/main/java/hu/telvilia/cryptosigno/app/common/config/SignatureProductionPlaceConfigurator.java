/*
 * Builds and reads the settings for the signature production place: country, city, postal code and
 * county, each stored under one of four property keys. Each public constructor runs the
 * ConfigSigner constructor first, then sets Assistant, SubDir and FileName, and then builds two
 * settings panels on the event dispatch thread. getConfigEntries describes the four fields for
 * those panels. The instance factory turns this configurator's own values into a
 * SignatureProductionPlace. The static factory reads any Properties object and returns null for an
 * empty place.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.a2.xml.objects.SignatureProductionPlace;

import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.SwingHelper;
import telvilia.util.UTIL_;

/**
 * Konfigurátor. Az aláírás helyének (ország, város, irányítószám, megye)
 * beállításait tartalmazza.
 */
public class SignatureProductionPlaceConfigurator extends AbstractConfigurator {

	protected static Log LOGGER = 
		LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.SignatureProductionPlaceConfigurator");

	/**
	 * These keys name both the ConfigEntry fields and the stored properties read back by both
	 * factories, so renaming one changes every place that reads or writes it.
	 */
	public static final String COUNTRY_NAME = "CountryName";							//ország
	public static final String CITY = "City";											//város
	public static final String POSTAL_CODE = "PostalCode";								//irányítószám
	public static final String STATE_OR_PROVINCE = "StateOrProvince";					//megye

	/**
	 * Uses the folder config/sigprodplace and the file config.cfg, with no ConfigSigner.
	 */
	public SignatureProductionPlaceConfigurator(App app) {
		this(app, "config/sigprodplace", "config.cfg");
	}


	public SignatureProductionPlaceConfigurator(App app, String subdir, String filename) throws NullPointerException {
		this(app, subdir, filename, (ConfigSigner)null);
	}


	/**
	 * Only app and filename are checked for null; a null subdir is accepted and stored as is.
	 */
	public SignatureProductionPlaceConfigurator(App app, String subdir, String filename, ConfigSigner cs) throws NullPointerException {
		this(cs);
		
		if (app==null) {
			throw new NullPointerException("null app");
		}
		if (filename==null) {
			throw new NullPointerException("null filename");
		}
		// Assistant must be set before the Runnable runs, because createSettingsPanel calls
		// Assistant.translateIt for the panel title.
		Assistant = app.getAssistant();
		SubDir = subdir;
		FileName = filename;
		
		// a beállítópanelek az eseménykezelő szálon jönnek létre
		Runnable r = new Runnable() {
			public void run() {
				// The same factory is called twice, so SettingsPanel and ModalSettingsPanel are
				// two distinct panel objects over this configurator.
				SettingsPanel = createSettingsPanel();
				ModalSettingsPanel = createSettingsPanel();
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}


	protected SignatureProductionPlaceConfigurator(ConfigSigner cs) {
		super(cs);
	}

	
	/**
	 * Adds four entries, in the order country, city, postal code, county, each with a translated
	 * description and label and a null third argument.
	 */
	public Vector getConfigEntries() {
		Vector v = new Vector();
		getAssistant().getApp();
		
		ConfigEntry ce;
		
		ce = new ConfigEntry(COUNTRY_NAME, Assistant.translateIt("aláírás helye, ország"), null);
		ce.setLabelText(Assistant.translateIt("Ország:"));
		v.addElement(ce);
		
		ce = new ConfigEntry(CITY, Assistant.translateIt("aláírás helye, város"), null);
		ce.setLabelText(Assistant.translateIt("Város:"));
		v.addElement(ce);
		
		ce = new ConfigEntry(POSTAL_CODE, Assistant.translateIt("aláírás helye, irányítószám"), null);
		ce.setLabelText(Assistant.translateIt("Irányítószám:"));
		v.addElement(ce);
				
		ce = new ConfigEntry(STATE_OR_PROVINCE, Assistant.translateIt("aláírás helye, megye"), null);
		ce.setLabelText(Assistant.translateIt("Megye:"));
		v.addElement(ce);
		
		return v;
	}


	/**
	 * Adds no defaults beyond those of the superclass.
	 */
	public void furtherDefaultConfig(Properties p) throws telvilia.ext.NormalAppAlertException {
	};


	public ConfigSettingsPanel createSettingsPanel() {
		return new ConfigSettingsPanel(this, Assistant.translateIt("Aláírás helye"));
	}


	public String getConfiguratorName() {
		return "SignatureProductionPlaceConfigurator";
	}


	/**
	 * The message puts missing required items first, then two CRLFs, then faulty items; an alert
	 * is raised only when the combined text is non-empty.
	 */
	public void checkConfig() throws telvilia.ext.NormalAppAlertException {

		final StringBuffer nonE = new StringBuffer(), fatMisValue = new StringBuffer();
		final StringBuffer crlfc = new StringBuffer();
		
		// hiányzó kötelező adatok
		if (!UTIL_.Empty(nonE)) {
			crlfc.append(Assistant.translateIt("A következő adatok megadása kötelező:")).append(UTIL_.CRLF).append(nonE);
		}
		
		if (!UTIL_.Empty(crlfc)) {
			crlfc.append(UTIL_.CRLF).append(UTIL_.CRLF);
		}
		
		// hibás adatok
		if (!UTIL_.Empty(fatMisValue)) {
			crlfc.append(Assistant.translateIt("A következő adatok megadása hibás:")).append(UTIL_.CRLF).append(fatMisValue);
		}
		
		if (!UTIL_.Empty(crlfc)) {
			final String bs =  crlfc.toString();
			throw new NormalAppAlertException(bs);
		}
	} // checkConfig
	
	
	/**
	 * The constructor takes its fields as city, state or province, postal code, country, which is
	 * not the order of the keys. Unlike the static variant, this always returns an object, even
	 * when every value is empty.
	 */
	public SignatureProductionPlace createSignatureProductionPlace() {
		String countryName = getProperty(COUNTRY_NAME);
		String city = getProperty(CITY);
		String postalCode = getProperty(POSTAL_CODE);
		String stateOrProvince = getProperty(STATE_OR_PROVINCE);

		SignatureProductionPlace spp = new SignatureProductionPlace(city, stateOrProvince, postalCode, countryName);
		
		return spp;
	}

	
	/** 
	 * A megadott beállításokból állítja elő az aláírás helyét; üres hely esetén null.
	 */
	public static SignatureProductionPlace CreateSignatureProductionPlace(Properties props) {
		// A null props raises NullPointerException here, and missing keys give null fields.
		String countryName = props.getProperty(COUNTRY_NAME);
		String city = props.getProperty(CITY);
		String postalCode = props.getProperty(POSTAL_CODE);
		String stateOrProvince = props.getProperty(STATE_OR_PROVINCE);

		SignatureProductionPlace spp = new SignatureProductionPlace(city, stateOrProvince, postalCode, countryName);
		if (spp.isEmpty()) return null;
		return spp;
	}
}
