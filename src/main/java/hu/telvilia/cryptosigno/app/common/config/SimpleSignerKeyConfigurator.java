/*
 * Supplies a signer-key configuration whose storage falls back to built-in defaults when no
 * configuration file exists. The inner handler returned by getPersistentConfigHandler reports a
 * configuration as present in every case. Its loadConfig either fills the inherited Props with a
 * fixed set of login, keystore, PKCS#11 and PKCS#12 defaults or reads the file, and saveConfig
 * writes Props back. furtherDefaultConfig writes the same defaults into a Properties object that
 * the caller passes in.
 */
package hu.telvilia.cryptosigno.app.common.config;

import java.io.File;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;

public class SimpleSignerKeyConfigurator extends SignerKeyConfigurator {

	protected static Log LOGGER = LogFactory.getLog(SimpleSignerKeyConfigurator.class.getName());

	public SimpleSignerKeyConfigurator(App app, ModelConfigurator modelconfigurator) throws NullPointerException {
		super(app, modelconfigurator);
	}

	public SimpleSignerKeyConfigurator(App app, String subdir, String filename, ModelConfigurator modelconfigurator) throws NullPointerException {
		super(app, subdir, filename, modelconfigurator);
	}

	public SimpleSignerKeyConfigurator(App app, String subdir, String filename, ConfigSigner configsigner,
			ModelConfigurator modelconfigurator) throws NullPointerException {
		super(app, subdir, filename, configsigner, modelconfigurator);
	}

	@Override
	protected PersistentConfigHandler getPersistentConfigHandler() {
		// Each call returns a new PCH, which keeps no state of its own and works through the
		// enclosing configurator's Props and file names.
		return new PCH();
	}
	
	class PCH implements PersistentConfigHandler {
		public boolean isConfigExist() {
			// Because this returns true unconditionally, callers never see the configuration as
			// missing; a missing file is handled inside loadConfig instead.
			return true;
		}

		public void loadConfig() {
			// Props is replaced rather than merged, so values from an earlier load are dropped.
			Props = new Properties();
			String filename = getAbsoluteFileName();
			File fi = new File(filename.toString());
			// The existence check uses the absolute file name, while reading and writing go
			// through the relative name.
			if (!fi.exists()) {
				// These defaults match, key for key and value for value, those in
				// furtherDefaultConfig, so a change here should be made there too.
				Props.setProperty("MAX_UNSUCCESSFUL_AUTH_ATTEMPTS", "3");
				Props.setProperty("SHOW_RETAIN_IAA_CHECKBOX", "false");
				Props.setProperty("INIT_RETAIN_IAA_CHECKBOX", "false");

				Props.setProperty("LOGIN_GUI_COMPONENT", "hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent");
				Props.setProperty("SHOW_OPTIONAL_PKCS12_INPUT_LINE", "false");
				Props.setProperty("PSE_TYPE", "");
				Props.setProperty("CHOOSE_ALIAS_FROM_KEYSTORE", "true");
				Props.setProperty("USE_FIRST_ALIAS_OF_KEYSTORE", "false");
				Props.setProperty("KEYSTORE_ALIAS", "");
				Props.setProperty("TELVILIA_PKCS11_PROVIDER_NAME", "*");
				Props.setProperty("PKCS11_CONFIG_FILE", "");
				Props.setProperty("name", "");
				Props.setProperty("PKCS11_PROTECTED_AUTHENTICATION_PATH", "false");
				Props.setProperty("PKCS12_KEYSTORE_URL", "");
				Props.setProperty("PKCS12_PROVIDER_NAME", "*");
				Props.setProperty("DEBUG_JAAS", "true");
			} else {
				Props = Assistant.loadPropertiesFromFile(getRelativeFileName());
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("configuration loaded:\n" + Props + "\n");
			}
		}

		public void saveConfig() {
			// Writes whatever Props holds at the time, which after a first load without a file is
			// the default set.
			Assistant.savePropertiesToFile(getRelativeFileName(), Props, getHeaderForSaveConfig());
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("configuration saved:\n" + Props + "\n");
			}
		}
	}

	/**
	 * Overwrites only the listed keys and leaves any other entries in props as they are; a null
	 * props fails on the first setProperty call.
	 */
	public void furtherDefaultConfig(Properties props) throws NormalAppAlertException {
		props.setProperty("MAX_UNSUCCESSFUL_AUTH_ATTEMPTS", "3");
		props.setProperty("SHOW_RETAIN_IAA_CHECKBOX", "false");
		props.setProperty("INIT_RETAIN_IAA_CHECKBOX", "false");

		props.setProperty("LOGIN_GUI_COMPONENT", "hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent");
		props.setProperty("SHOW_OPTIONAL_PKCS12_INPUT_LINE", "false");
		props.setProperty("PSE_TYPE", "");
		props.setProperty("CHOOSE_ALIAS_FROM_KEYSTORE", "true");
		props.setProperty("USE_FIRST_ALIAS_OF_KEYSTORE", "false");
		props.setProperty("KEYSTORE_ALIAS", "");
		props.setProperty("TELVILIA_PKCS11_PROVIDER_NAME", "*");
		props.setProperty("PKCS11_CONFIG_FILE", "");
		props.setProperty("name", "");
		props.setProperty("PKCS11_PROTECTED_AUTHENTICATION_PATH", "false");
		props.setProperty("PKCS12_KEYSTORE_URL", "");
		props.setProperty("PKCS12_PROVIDER_NAME", "*");
		props.setProperty("DEBUG_JAAS", "true");

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("after furtherDefaultConfig:\n" + Props + "\n");
		}
	}

}
