/*
 * Configures an A2ApiModel without a stored file: PCH fills Props in memory with fixed settings
 * plus the keystore URL, password mode and application name passed to the constructor. Saving only
 * logs. createA2ApiModel builds the model from these values and hands the password to a text login
 * component when one is in use. The constructor stores its arguments before calling loadConfig,
 * because PCH reads those fields.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.ApiModelException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiModel;
import hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;

/**
 * Megadja a modellen beállítandó paramétereket
 */
public class SimpleModelConfigurator extends ModelConfigurator {

	protected static Log LOGGER = 
		LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.SimpleModelConfigurator");

	/**
	 * Must not be null; PCH writes it out as PKCS12_KEYSTORE_URL.
	 */
	protected String IAAKeyStoreURL;
	/** null esetén a grafikusban bekéri a jelszót */
	private char[] IAAKeyStorePwd;

	protected String ApplicationName;
	
	public SimpleModelConfigurator(App app, String IAAKeyStoreURL, char[] IAAKeyStorePwd, String ApplicationName) {

		super(app);
		
		if (IAAKeyStoreURL == null) {
			throw new NullPointerException("null iaakeystoreurl");
		}
		
		this.IAAKeyStoreURL = IAAKeyStoreURL;
		this.IAAKeyStorePwd = IAAKeyStorePwd;
		this.ApplicationName = ApplicationName;
		
		// A load failure is only logged, so the object is still built, and its Props may then not
		// hold the expected settings.
		try {
			loadConfig();
		} catch (Exception e) {
			LOGGER.error("configuration could not be loaded", e);
		}
	}

	protected PersistentConfigHandler getPersistentConfigHandler() {
		return new PCH();
	}


	public void furtherDefaultConfig(Properties p) throws telvilia.ext.NormalAppAlertException {
	};

	
	/**
	 * If the model's login component is a TextLoginGUIComponent, it gets the stored password; a
	 * null password selects the dialog component in PCH instead. Any Throwable raised in this step
	 * is wrapped in an ApiModelException.
	 */
	public A2ApiModel createA2ApiModel() throws ApiModelException {
		Properties lps = getKeysAndValues();
	
		/**
		 * ez lesz a model
		 */
		A2ApiModel model = A2ApiModel.GetInstance(lps);

		try {
	        Object lgc = model.getLoginGUIComponent();
	        if (lgc instanceof TextLoginGUIComponent) {
		        TextLoginGUIComponent lgcone = (TextLoginGUIComponent) model.getLoginGUIComponent();
		        lgcone.setIaaPwd(IAAKeyStorePwd);
	        }
		} catch (Throwable t) {
			throw new ApiModelException(t);
		}
		
		return model;
	}

	
	class PCH implements PersistentConfigHandler {
		
		/**
		 * Always reports an existing configuration, since the values are built in code rather than
		 * read from disk.
		 */
		public boolean isConfigExist() {
			return true;
		}
		
		
		public void loadConfig() throws java.io.IOException {
			try {	
				// A new Properties replaces any earlier one on each load, so nothing carries over
				// between loads.
				Props = new Properties();
			
				if (!Util.Empty(ApplicationName)) {
					Props.setProperty("APP_NAME", ApplicationName);
				}
			
				Props.setProperty("API_MODE", "NORMAL");
			
				Props.setProperty("MAX_UNSUCCESSFUL_AUTH_ATTEMPTS", "3");
				Props.setProperty("SHOW_RETAIN_IAA_CHECKBOX", "true");
				Props.setProperty("INIT_RETAIN_IAA_CHECKBOX", "true");
			
			    // A given password selects the text login component; a null one selects the dialog
			    // component, which asks for the password through the GUI.
			    if (IAAKeyStorePwd != null) {
			    	Props.setProperty("LOGIN_GUI_COMPONENT", 
					"hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent");
			    } else {											// grafikus jelszóbekérés
			    	Props.setProperty("LOGIN_GUI_COMPONENT", 
					"hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent");
			    }
	
			    Props.setProperty("PSE_TYPE", "PKCS12");
			    Props.setProperty("CHOOSE_ALIAS_FROM_KEYSTORE", "true");
			    Props.setProperty("USE_FIRST_ALIAS_OF_KEYSTORE", "true");
			    Props.setProperty("PKCS12_KEYSTORE_URL", IAAKeyStoreURL);
			    Props.setProperty("PKCS12_PROVIDER_NAME", Util.GetTelviliaProvider().getName());
			    	
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("configuration loaded:\n" + Props + "\n");
				}
			} catch (Throwable e) {
				// Any Throwable becomes an IOException whose message is the class name and the
				// message; the original exception is not attached as the cause.
				throw new java.io.IOException(e.getClass().getName()+": "+e.getMessage());
			}
		}
		
		
		/**
		 * Nothing is written anywhere; the values are only logged at debug level.
		 */
		public void saveConfig() {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("configuration saved:\n" + Props + "\n");
			}
		}

	};
}
