/*
 * Keeps up to five roles the signer claims, each under its own property key, and turns them into a
 * SignerClaimedRoles object. The constructors follow a fixed order: the ConfigSigner constructor
 * first, then null checks on app and filename, then Assistant, SubDir and FileName, and last the
 * two settings panels built on the event dispatch thread. getConfigEntries gives the panels one
 * field per slot. The instance factory reads this configurator's values and always returns an
 * object. The static factory reads a given Properties object and returns null when no role is set.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerClaimedRoles;

import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.SwingHelper;
import telvilia.util.UTIL_;

/**
 * Konfigurátor. Az aláíró által vállalt szerepkörök beállításait tartalmazza.
 */
public class SignerClaimedRolesConfigurator extends AbstractConfigurator {

	protected static Log LOGGER = 
		LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.SignerClaimedRolesConfigurator");

	/**
	 * The five slots have fixed keys Role1 to Role5, and both factories read exactly these keys in
	 * this order.
	 */
	public static final String ROLE_1 = "Role1";							//szerepkör
	public static final String ROLE_2 = "Role2";							//további szerepkör
	public static final String ROLE_3 = "Role3";							//további szerepkör
	public static final String ROLE_4 = "Role4";							//további szerepkör
	public static final String ROLE_5 = "Role5";							//további szerepkör
	
	/**
	 * Uses the folder config/sigroles and the file config.cfg, with no ConfigSigner.
	 */
	public SignerClaimedRolesConfigurator(App app) {
		this(app, "config/sigroles", "config.cfg");
	}


	public SignerClaimedRolesConfigurator(App app, String subdir, String filename) throws NullPointerException {
		this(app, subdir, filename, (ConfigSigner)null);
	}


	public SignerClaimedRolesConfigurator(App app, String subdir, String filename, ConfigSigner cs) throws NullPointerException {
		this(cs);
		
		if (app==null) {
			throw new NullPointerException("null app");
		}
		if (filename==null) {
			throw new NullPointerException("null filename");
		}
		// Assistant must be set before the panels are built, because createSettingsPanel
		// translates its title through it.
		Assistant = app.getAssistant();
		SubDir = subdir;
		FileName = filename;
		
		// a beállítópanelek az eseménykezelő szálon jönnek létre
		Runnable r = new Runnable() {
			public void run() {
				SettingsPanel = createSettingsPanel();
				ModalSettingsPanel = createSettingsPanel();
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}


	protected SignerClaimedRolesConfigurator(ConfigSigner cs) {
		super(cs);
	}


	/**
	 * Only ROLE_1 has its own description; ROLE_2 to ROLE_5 share the description for further
	 * roles, and all five share the same label text.
	 */
	public Vector getConfigEntries() {
		Vector v = new Vector();
		getAssistant().getApp();
		
		ConfigEntry ce;
		
		ce = new ConfigEntry(ROLE_1, Assistant.translateIt("szerepkör"), null);
		ce.setLabelText(Assistant.translateIt("Szerepkör:"));
		v.addElement(ce);
		
		ce = new ConfigEntry(ROLE_2, Assistant.translateIt("további szerepkör"), null);
		ce.setLabelText(Assistant.translateIt("Szerepkör:"));
		v.addElement(ce);
		
		ce = new ConfigEntry(ROLE_3, Assistant.translateIt("további szerepkör"), null);
		ce.setLabelText(Assistant.translateIt("Szerepkör:"));
		v.addElement(ce);
		
		ce = new ConfigEntry(ROLE_4, Assistant.translateIt("további szerepkör"), null);
		ce.setLabelText(Assistant.translateIt("Szerepkör:"));
		v.addElement(ce);
		
		ce = new ConfigEntry(ROLE_5, Assistant.translateIt("további szerepkör"), null);
		ce.setLabelText(Assistant.translateIt("Szerepkör:"));
		v.addElement(ce);
		
		return v;
	}


	public void furtherDefaultConfig(Properties p) throws telvilia.ext.NormalAppAlertException {
	};


	public ConfigSettingsPanel createSettingsPanel() {
		return new ConfigSettingsPanel(this, Assistant.translateIt("Aláíró szerepkörei"));
	}


	public String getConfiguratorName() {
		return "SignerClaimedRolesConfigurator";
	}


	/**
	 * Missing required items come first, then two CRLFs, then faulty items; an alert is thrown
	 * only if the combined text is non-empty.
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
	 * Slots are read in key order and empty ones are skipped, so Role1="a", an empty Role2 and
	 * Role3="b" yield the roles a, b. With no roles set, an empty object is still returned.
	 */
	public SignerClaimedRoles createSignerClaimedRoles() {
		SignerClaimedRoles scr = new SignerClaimedRoles();
		
		if (!UTIL_.Empty(getProperty(ROLE_1))) {
			scr.addRole(getProperty(ROLE_1));
		}

		if (!UTIL_.Empty(getProperty(ROLE_2))) {
			scr.addRole(getProperty(ROLE_2));
		}
		
		if (!UTIL_.Empty(getProperty(ROLE_3))) {
			scr.addRole(getProperty(ROLE_3));
		}
		
		if (!UTIL_.Empty(getProperty(ROLE_4))) {
			scr.addRole(getProperty(ROLE_4));
		}
		
		if (!UTIL_.Empty(getProperty(ROLE_5))) {
			scr.addRole(getProperty(ROLE_5));
		}
		
		return scr;
	}

	
	/** 
	 * A megadott beállításokból állítja elő a szerepköröket; ha nincs egy sem, null.
	 */
	public static SignerClaimedRoles CreateSignerClaimedRoles(Properties props) {
		SignerClaimedRoles scr = new SignerClaimedRoles();
		
		if (!UTIL_.Empty(props.getProperty(ROLE_1))) {
			scr.addRole(props.getProperty(ROLE_1));
		}

		if (!UTIL_.Empty(props.getProperty(ROLE_2))) {
			scr.addRole(props.getProperty(ROLE_2));
		}
		
		if (!UTIL_.Empty(props.getProperty(ROLE_3))) {
			scr.addRole(props.getProperty(ROLE_3));
		}
	
		if (!UTIL_.Empty(props.getProperty(ROLE_4))) {
			scr.addRole(props.getProperty(ROLE_4));
		}
		
		if (!UTIL_.Empty(props.getProperty(ROLE_5))) {
			scr.addRole(props.getProperty(ROLE_5));
		}
		
		// This null return for no roles is the difference from createSignerClaimedRoles, which
		// returns the empty object.
		if (scr.isEmpty()) return null;
		return scr;
	}
}
