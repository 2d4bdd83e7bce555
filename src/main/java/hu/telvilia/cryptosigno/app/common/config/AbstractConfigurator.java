package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.SignatureVerificationException;
import hu.telvilia.cryptosigno.api.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SignatureException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.InputField;
import telvilia.gui.InputFileNameField;
import telvilia.gui.InputPassword2Field;
import telvilia.gui.InputPasswordField;
import telvilia.util.UTIL_;

public abstract class AbstractConfigurator {
	static {
		InputFileNameField.EnableFileSeparatorReplace(true);
	}

	/** log for this class */
	protected static Log LOGGER = LogFactory
			.getLog("hu.telvilia.cryptosigno.app.common.config.AbstractConfigurator");

	
	private PropertyChangeSupport ChangeSupport; 

	protected AppAssistant Assistant;
	
	/** subdir under Assistant.PersistentDataFolderName */
	protected String SubDir;
	
	/** file name of the config file in the SubDir */
	protected String FileName;
	
	/** loaded properties, modified by GUI */
	protected Properties Props;
	
	/** a config file is actually loaded */
	private boolean IsLoaded;
	
	/** changed but not saved */
	private boolean IsChanged;
	
	private ConfigSigner ConfigSigner;
	
	protected ConfigSettingsPanel SettingsPanel;
	protected ConfigSettingsPanel ModalSettingsPanel;
	protected ConfigManager ConfigManager;
	protected ConfiguratorDialog Dialog;
	protected int Answer;

	
	private boolean IsLoadedAndChecked;

	public AbstractConfigurator(App app, String subdir, String filename, ConfigSigner configsigner) throws NullPointerException {
		this(configsigner);
		if(app == null) {
			throw new NullPointerException("null app");
		}
		if(filename == null) {
			throw new NullPointerException("null filename");
		}
		
		this.Assistant = app.getAssistant();
		this.SubDir = subdir;
		this.FileName = filename;
		
       Runnable r = new Runnable() {
             public void run() {
                 SettingsPanel = createSettingsPanel();
                 ModalSettingsPanel = createSettingsPanel();
             }
         };
         
		SwingHelper.RunOnEventDispatchThread(r);
	}

	public AbstractConfigurator(App app, String subdir, String filename) throws NullPointerException {
		this(app, subdir, filename, (ConfigSigner)null);
	}
	
	/** subdir in the Assistant.PersistentDataFolderName; default filename is config.cfg
	 */
	public AbstractConfigurator(App app, String subdir) {
		this(app, subdir, "config.cfg");
	}

	protected AbstractConfigurator(ConfigSigner configsigner) {
		this.ConfigSigner = configsigner;
		this.IsLoaded = false;
		this.IsChanged = false;
		this.IsLoadedAndChecked = false;
		this.Props = new Properties();
	}
	
	protected PersistentConfigHandler getPersistentConfigHandler() {
		return null;
	}
	
	protected PasswordHandler getPasswordHandler() throws PasswordEncryptDecryptException {
		return null;
	}
	
	
	public AppAssistant getAssistant() {
		return this.Assistant;
	}
	
	/** one file was loaded */
	public synchronized boolean isLoaded() {
		return IsLoaded;
	}

	protected synchronized void isLoaded(boolean isloaded) {
		this.IsLoaded = isloaded;
	}

	
	/** changed but not saved */
	public synchronized boolean isChanged() {
		return this.IsChanged;
	}
	
	protected synchronized void isChanged(boolean ischanged) {
		this.IsChanged = ischanged;
	}

	/** returns a relative file name to the reader
	 */
	public String getRelativeFileName() {
		StringBuffer name = new StringBuffer();
		if( ! UTIL_.Empty(this.SubDir)) {
			name.append(SubDir);
			name.append("/");
		}
		name.append(this.FileName);
		return name.toString();
	}
	
	/** returns an absolute file name with preceed the program directory
	 */
	public String getAbsoluteFileName() {
		StringBuffer filename = new StringBuffer();
		filename.append( this.Assistant.getPersistentDataFolderName() );
		filename.append("/");
		filename.append( getRelativeFileName() );
		return filename.toString();
	}
	
	/** returns the absolute path of the folder,  where this file is located
	 */
	public String getAbsoluteFolderName() {
		String filename = getAbsoluteFileName();
		String pattern = new StringBuffer().append("/").append(this.FileName).toString();
		return Util.Replace(
				filename
				, pattern
				, ""
				);
	}
	
	
	public int getSettingsPanelTextWidth() {
		return 30;
	}
	
	/** creates the settings panel
	 */
	public abstract ConfigSettingsPanel createSettingsPanel();
		
	/** only used f configuration dialog settings panel
	 */
	public abstract String getConfiguratorName();

	
	/** may be null 
	 */
	public ConfigSettingsPanel getSettingsPanel() {
		return SettingsPanel;
	}

	/** only used f configuration dialog settings panel
	 */
	public void setConfigManager(ConfigManager configmanager) {
		this.ConfigManager = configmanager;
	}

	/** may be null 
	 */
	public ConfigManager getConfigManager() {
		return ConfigManager;
	}

	
	/** only reads this file
	 * @return	true, if the config can be loaded
	 */
	public boolean isConfigExist() {
		boolean configexists;
		if(getPersistentConfigHandler() != null) {	
			configexists = getPersistentConfigHandler().isConfigExist();
		} else {
			configexists = true;
			try {
				loadConfig();
			} catch (Throwable t) {
				configexists = false;
			}
		}
		return configexists;
	}
	
	/** may be overwritten, e.g. to check the file name etc.
	 * @return true, if file is accessible
	 */
	public boolean checkFileAccessible() {
		return true;
	}

	/** loads the config, decrypting the passwords
	 */
	public void loadConfig ()
	throws 
		IOException, SignatureException, SignatureVerificationException
	{
		SettingsPanel.clearGUI();
		ModalSettingsPanel.clearGUI();
		if(getPersistentConfigHandler() != null) {	//new tehnology
			getPersistentConfigHandler().loadConfig();
			SettingsPanel.refreshGUI(Props);
			ModalSettingsPanel.refreshGUI(Props);
			isLoaded(true);
			isChanged(false);
			return;
		}

		String filename = getAbsoluteFileName();
		File file = new File(filename.toString());
		if( ! file.exists()) {
			throw new FileNotFoundException(filename.toString());
		}
		
		
		verifySignature();		//exception thrown if inconsistency
		Properties properties = Assistant.loadPropertiesFromFile(getRelativeFileName());
		
		Props = new Properties();
		//Password decoding 
		PasswordHandler passwordhandler = getPasswordHandler();
		Enumeration enumeration = properties.propertyNames();
		while(enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			String value = properties.getProperty(key);
			
			String newkey = new String(key);
			String newvalue = null;
			if(value != null) {
				newvalue = new String(value);
			}
			
			if(
					(passwordhandler != null)	//at least now
					&&
					(! UTIL_.Empty(value))
					&&
					(
					(key.toLowerCase().indexOf("pwd") > -1) //ambiguous precense!!
					||
					(key.toLowerCase().indexOf("password") > -1)	//ambiguous precense!!
					)
			) {
				boolean base64coding = false;
				InputField infi = getSettingsPanel().getInputField(key);
				if(infi instanceof InputPasswordField || infi instanceof InputPassword2Field) {
					base64coding = true;
				}
				if(base64coding) {
					newvalue = passwordhandler.decodeBase64DecryptToBase64(value);
				} else {
					newvalue = passwordhandler.decryptToBase64(value);
				}
			}
			Props.setProperty(newkey, newvalue);	//copy
		}	
		
		SettingsPanel.refreshGUI(Props);	
		ModalSettingsPanel.refreshGUI(Props);
		isLoaded(true);
		isChanged(false);
	}
	
	/** throws also exception, if the signature not created for the normal config file
	 */
	public void createSignature()
	throws SignatureException, IOException 
	{
		if(this.ConfigSigner != null) {
			File file = new File(getAbsoluteFileName());
			FileInputStream fis = new FileInputStream(file);
			try {
				ConfigSigner.createSignature(fis);
			} finally {
				fis.close();
			}
		}
	}
	
	/** throws exception, if signature is inconsistent
	 */
	public void verifySignature()
	throws SignatureException, SignatureVerificationException, IOException
	{
		if(this.ConfigSigner != null) {
			File file = new File(getAbsoluteFileName());
			FileInputStream fis = new FileInputStream(file);
			try {
				ConfigSigner.verifySignature(fis);
			} finally {
				fis.close();
			}
		}
	}
	

	public abstract void checkConfig() 
	throws NormalAppAlertException;
	
	/** saves the config, encrypting the passwords if a password handler exists
	 */
	public void saveConfig()
	throws SignatureException, IOException
	{
		if(getPersistentConfigHandler() != null) {	//new tehnology
			getPersistentConfigHandler().saveConfig();
			
			//SAVE SUCCESSFUL
			isChanged(false);
			return;
		}

		PasswordHandler passwordhandler = getPasswordHandler();
		Properties properties = new Properties();
		Enumeration enumeration = Props.propertyNames();
		while(enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			String value = Props.getProperty(key);

			String newkey = new String(key);
			String newvalue = null;
			if(value != null) {
				newvalue = new String(value);
			}
			if(
					(passwordhandler != null)	//at least now
					&&
					(! UTIL_.Empty(value))
					&&
					(
					(key.toLowerCase().indexOf("pwd") > -1) //ambiguous precense!!
					||
					(key.toLowerCase().indexOf("password") > -1)	//ambiguous precense!!
					)
			) {
				boolean base64coding = false;
				InputField infi = getSettingsPanel().getInputField(key);
				if(infi instanceof InputPasswordField || infi instanceof InputPassword2Field) {
					base64coding = true;
				}
				if(base64coding) {
					newvalue = passwordhandler.decodeBase64EncryptToBase64(value);
				} else {
					newvalue = passwordhandler.encryptToBase64(value);
				}
				
			}
				

			properties.setProperty(newkey, newvalue);
		}	
		
		Assistant.savePropertiesToFile(
				getRelativeFileName()
				, properties
				, getHeaderForSaveConfig()
				);
		
		createSignature();
		
		//SAVE SUCCESSFUL
		isChanged(false);
		
		LOGGER.info("Configuration successfully saved "
					+ toString()
					);

	}
	
	/** to save config
	 */
	public String getHeaderForSaveConfig() {
		StringBuffer sb = new StringBuffer();
		App app = Assistant.getApp();
		String appname = app.getAppShortName() + " " + app.getAppVersion();

		sb.append(" ------------------------------------------------------");
		sb.append(UTIL_.CRLF);
		sb.append("# DO NOT EDIT! THIS FILE IS MACHINE GENERATED");
		sb.append(UTIL_.CRLF);
		sb.append("# ").append(appname);
		sb.append("   ");
		sb.append(this.getRelativeFileName());
		sb.append(UTIL_.CRLF);
		sb.append("# ------------------------------------------------------");
		sb.append(UTIL_.CRLF);
		
		return sb.toString();
	}

	/** 
	 * @param key of property
	 * @param defaultvalue if the property not found
	 * @return the value of the property or the default value
	 */
	public String readProperty(String key, String defaultvalue)
	throws IOException, SignatureException, SignatureVerificationException {
		if( ! isLoaded()) {
			loadConfig();
		}
		return Props.getProperty(key, defaultvalue);
	}

	/** 
	 * @param key	key of property
		* @return the value of the property or null
	 */
	public String readProperty(String key)
	throws IOException, SignatureException, SignatureVerificationException {
		return readProperty(key, null);
	}

	
	/** writes just one value into the config file
	 * but does not load the whole file
	 */
	public void writeProperty(String key, String value)
	throws NullPointerException, SignatureException, IOException {
		Props.setProperty(key, value);
		SettingsPanel.refreshGUI(Props);
		ModalSettingsPanel.refreshGUI(Props);
		saveConfig();
	}

	
	/** just saves the given properties
	 * but does not load the whole file
	 */
	public void writePropertiesFrom(Properties props)
	throws NullPointerException, SignatureException, IOException {
		
		Enumeration enu = props.keys();
		while (enu.hasMoreElements()) {
			String key = (String) enu.nextElement();
			String value = props.getProperty(key);
			Props.setProperty(key, value);
		}
		
		SettingsPanel.refreshGUI(Props);
		ModalSettingsPanel.refreshGUI(Props);
		saveConfig();
	}

	/** saves exactly these properties into the file
	 */
	public void writeProperties(Properties properties)
	throws NullPointerException, SignatureException, IOException {
		if (properties == null) {
			throw new NullPointerException("null properties");
		}
		this.Props = properties;
		SettingsPanel.refreshGUI(Props);
		ModalSettingsPanel.refreshGUI(Props);
		saveConfig();
	}

	/**
	 * cloning
	 */
	public Properties getKeysAndValues() {
		Properties properties = new Properties();
		Enumeration enu = Props.propertyNames();
		while (enu.hasMoreElements()) {
			String key = (String) enu.nextElement();
			String value = Props.getProperty(key);
			properties.setProperty(key, value);
		}
		return properties;
	}

	/**
	 * @param key
	 * @return may be null
	 */
	public String getProperty(String key) {
		return Props.getProperty(key);
	}

	/**
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, String value) {
		boolean ischanged = false;
		//es gibt das key noch nicht
		if(! Props.containsKey(key)) {
			ischanged = true;
		} else {	//gibt es schon
			String oldvalue = Props.getProperty(key);
			if( ! oldvalue.equals(value)) {	//csak, ha nem egyenlő
				ischanged = true;
			}
		}
		if(ischanged) {
			isChanged(true);
		}
		
		Props.setProperty(key, value);
	}
	
	/** read from gui components
	 */
	public void refreshFromGUI() {
		ConfigSettingsPanel settingspanel = SettingsPanel;
		if (isDialogVisible()) {
			settingspanel = ModalSettingsPanel;
		}
		Properties props = settingspanel.getKeysAndValues();
		Enumeration enu = props.propertyNames();
		while (enu.hasMoreElements()) {
			String key = (String) enu.nextElement();
			String value = props.getProperty(key);
			setProperty(key, value);
		}
		
	}
	
	/**
	 * @return all ConfigEntry of this config, never null
	 */
	public abstract Vector getConfigEntries();

	/**
	 * @param key
	 * @return one ConfigEntry
	 */
	public ConfigEntry getConfigEntry(String key) {
		ConfigEntry configentry = null;
		Vector v = getConfigEntries();
		int n = v.size();
		for (int i = 0; i < n; i++) {
			ConfigEntry ce = (ConfigEntry) v.elementAt(i);
			if (ce.getKey().equals(key)) {
				configentry = ce;
				break;
			}
		}
		return configentry;
	}

	/**
	 *  creates the default config
	 * @throws UnsupportedOperationException, if default config not supported
	 */
	public void createDefaultConfig()
	throws UnsupportedOperationException {
		try {
			Vector v = getConfigEntries();

			Properties props = new Properties();
			int n = v.size();
			for (int i = 0; i < n; i++) {
				ConfigEntry configentry = (ConfigEntry) v.elementAt(i);
				//same default for all!
				if(configentry.getDefaultValue() != null) {
					props.setProperty(configentry.getKey(), configentry.getDefaultValue());
				}
			}
			furtherDefaultConfig(props);			
			writeProperties(props);

		} catch (NormalAppAlertException nale) {
			Assistant.normalAppAlert(getParentComponent(), nale.getMessage());
		} catch (IOException e) {
			Object[] args = { getRelativeFileName() };
			String message = Assistant.translateIt("{0} létrehozása nem sikerült.",args);
				LOGGER.error(message, e);
				Assistant.normalAppAlert(getParentComponent(), message);
		} catch (SignatureException e) {
			Object[] args = { getRelativeFileName() };
			String message = Assistant.translateIt("{0} aláírása nem sikerült.",args);
			LOGGER.error(message, e);
			Assistant.normalAppAlert(getParentComponent(), message);
		}
	}
	
	/** adds further entries to the default config 
	 * on the basis of Assistant states 
	 */
	public abstract void furtherDefaultConfig(Properties props) throws NormalAppAlertException;
	
	public void actionOk() {
		
		Properties oldprops = getKeysAndValues();
		
		try {
			refreshFromGUI();
			checkConfig();
			saveConfig();
			Answer = 0;

			Object[] args = { this.SettingsPanel.getPanelTitle() };
			String message = Assistant.translateIt("{0} mentése megtörtént.", args);
			String title = Assistant.translateIt("Tájékoztatás");
			Assistant.modalAppMessage(JOptionPane.INFORMATION_MESSAGE, title,
					message, "OK", getParentComponent());

			// create newProp
			Properties newprops = getKeysAndValues();
			Enumeration propertynames = newprops.propertyNames();
			StringBuffer sb = new StringBuffer();
			while (propertynames.hasMoreElements()) {
				String key = (String) propertynames.nextElement();
				String oldvalue = oldprops.getProperty(key, "");
				String newvalue = newprops.getProperty(key);
				if (!oldvalue.equals(newvalue)) {	// notify for each changed
													// property
					sb.setLength(0);
					sb.append(getConfiguratorName());
					sb.append(".");
					sb.append(key);
					// NOTIFY App FOR BOUND PROPERTIES
					firePropertyChange(sb.toString(), oldvalue, newvalue);
				}
			}

			if (isDialogVisible()) {
				Dialog.setVisible(false); // modális
			}
			if (getConfigManager() != null) {
				getConfigManager().notifyActionOk(this);
			}

		} catch (NormalAppAlertException nale) {
			Assistant.normalAppAlert(getParentComponent(), nale.getMessage());
		} catch (IOException e) {
			if (e instanceof PasswordEncryptDecryptException) {
				Object[] args = { getRelativeFileName() };
				String message = Assistant.translateIt(
						"Jelszavak titkosítása nem sikerült,| {0} mentése nem történt meg.", args);
				LOGGER.error(message,e);
				Assistant.normalAppAlert(getParentComponent(), message);
			} else {
				Object[] args = { getRelativeFileName() };
				String message = Assistant.translateIt(
						"{0} mentése nem sikerült.", args);
				LOGGER.error(message, e);
				Assistant.normalAppAlert(getParentComponent(), message);
			}
		} catch (SignatureException e) {
			Object[] args = { getRelativeFileName() };
			String message = Assistant.translateIt(
					"{0} aláírása nem sikerült.", args);
			LOGGER.error(message, e);
			Assistant.normalAppAlert(getParentComponent(), message);
		}

	}
		
	public void actionCancel() {
		 Answer = 1; 
		if (isDialogVisible()) {
			Dialog.setVisible(false); // modális
		}
		if (getConfigManager() != null) {
			getConfigManager().notifyActionCancel(this);
		}
	}
	
	  
	public void actionReload() {
		AppAssistant ass = getAssistant();
		Object[] args = {getRelativeFileName()};
		String message;
		try {
			loadConfig();		//fogja a disken lévő paraméterokat bemutatni
			
			if (getConfigManager() != null) {
					getConfigManager().notifyActionReload(this);
				}


		} catch (IOException e) {
			if (e instanceof PasswordEncryptDecryptException) {
				message = ass.translateIt("Jelszavak visszafejtése nem sikerült,| {0} betöltése nem történt meg." , args);
				Assistant.normalAppAlert(getParentComponent(), message);
			} else { //ugyan úgy kezeljük 								   		
				message = ass.translateIt("{0} nem létezik.", args);
				Assistant.normalAppAlert(getParentComponent(), message);					
			}
		} catch (SignatureVerificationException e) {
			message = ass.translateIt("{0} tartalma nem hiteles." , args);
			LOGGER.error(message, e);
			Assistant.normalAppAlert(getParentComponent(), message);									   		
		} catch (SignatureException e) {
			message = ass.translateIt("{0} hitelességének ellenőrzése nem sikerült.", args); 
			LOGGER.error(message, e);
			ass.normalAppError(getParentComponent(), message, e);													   		
		}

	}

	/**
	 *  load and check config, create if necessary,  check, by modal dialog only, repeat load
	 * @return true, if config ok
	 */
	public boolean loadAndCheckModal() {
		return loadAndCheck_(true, null, null);
	}
	/**
	 *  load and check config
	 * @param comp doesn't show dialog, 
	 *  	error messages are appended to the StringBuffer or ignored, if null
	 * @return true, if config ok
	 */
	public boolean loadAndCheckNotModal(Component comp, StringBuffer sb) {
		return loadAndCheck_(false, comp, sb);
	}

	/**  
	 * @return true, if config ok
	 */
	private boolean loadAndCheck_(boolean ismodal, Component comp, StringBuffer sb) {
		AppAssistant ass = getAssistant();
		if(ismodal) {
			Runnable r = new Runnable() {
				public void run() {
					if (Dialog == null) {
								Dialog = new ConfiguratorDialog(
										AbstractConfigurator.this);
					}
		
				}
			};
			SwingHelper.RunOnEventDispatchThread(r);
			comp = this.Dialog;
		}
		
		 
		String title = null;
		boolean fileexists = true;
		boolean verifyok = true;
		boolean checkok = true;
		boolean configok = true;//true, if no password error
		 title = null;
		 ConfiguratorDialog dialog = this.Dialog;
		Answer = -1;
		
		try {
			loadConfig();
			checkConfig();
		} catch (FileNotFoundException e) {
			fileexists = false;
			createDefaultConfig();
			title = ass.translateIt("Az alábbi paraméterek beállítása még nem történt meg!");
			if(ismodal) {
				dialog.showWithTitle(title);
			}
		} catch (PasswordEncryptDecryptException e) {
			configok = false;
			title = ass
					.translateIt("A jelszavak visszafejtése nem sikerült, adja meg azokat ismét!");
			if(ismodal) {
				dialog.showWithTitle(title);
			}
		} catch (SignatureVerificationException e) {
			verifyok = false;
			title = ass.translateIt("A paraméterek nem hitelesek, állítsa be újra!");
			if(ismodal) {
				dialog.showWithTitle(title);
			}
		} catch (SignatureException e) {
			configok = false;
			verifyok = false;
			String message = ass.translateIt("A paraméterek hitelességének ellenőrzése nem sikerült!");
			LOGGER.error(message, e);
			title = message;
			ass.normalAppError(dialog, message, e);
			if(ismodal) {
				dialog.showWithTitle(title);
			}
		} catch (IOException e) {
			configok = false;
			verifyok = false;
			String message = ass.translateIt("A paraméterek beolvasása nem sikerült!");
			LOGGER.error(message, e);
			title = message;
			ass.normalAppError(dialog, message, e);
			if(ismodal) {
				dialog.showWithTitle(title);
			}
		} catch (NormalAppAlertException nale) {
			checkok = false;

			title = ass.translateIt("A paraméterek javítása szükséges!");
			ass.normalAppAlert(dialog, nale.getMessage());
			if(ismodal) {
				dialog.showWithTitle(title);
			}

		}
		
		isLoadedAndChecked(false);
		boolean ok = true;

		// load and check once more to get the final state
			try{
				loadConfig();
				checkConfig();
				isLoadedAndChecked(true);
			}catch(Exception e) {
				ok = false;
			}

		if (sb != null && title != null) {
			sb.append(title);
		}
		return ok;
	}
	
	public synchronized boolean isLoadedAndChecked() {
		return IsLoadedAndChecked;
	}
	
	private synchronized void isLoadedAndChecked(boolean isloadedandcheckhed) {
		this.IsLoadedAndChecked = isloadedandcheckhed;
	}

	/** load check modal for the first, then loadConfig()
	 * @return	false config error
	 */
	public boolean loadAndCheckModalIfNecessary() {
		if(isChanged()) {
			return loadAndCheckModal();
		}
		if(isLoadedAndChecked()) {
			return true;
		}
		//LOAD IF NOT ALREADY LOADED
		return loadAndCheckModal();
	}
	
	
	public boolean isDialogVisible() {
		if (Dialog == null) {
			return false;
		}
		return Dialog.isVisible();

	}
	
	/**
	 * Shows the settings in the modal dialog of this configurator, filled with the current values.
	 */
	public void showModal() {
		Runnable r = new Runnable() {
			public void run() {
				if (Dialog == null) {
					Dialog = new ConfiguratorDialog(AbstractConfigurator.this);
				}
				ModalSettingsPanel.refreshGUI(Props);
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
		Dialog.showWithTitle(ModalSettingsPanel.getPanelTitle());
	}

	public Component getParentComponent() {
		if (isDialogVisible()) {
			return Dialog;
		}
		if (getConfigManager() != null && getConfigManager().isDialogVisible()) {
			return getConfigManager().getDialog();
		}
		return getAssistant().getParentForShowDialog(this.SettingsPanel);
	}

	public void updateUI() {
		if(Dialog != null) {
			SwingUtilities.updateComponentTreeUI(Dialog);
		}
		if(SettingsPanel != null)
			SwingUtilities.updateComponentTreeUI(SettingsPanel);
		if(ModalSettingsPanel != null)
			SwingUtilities.updateComponentTreeUI(ModalSettingsPanel);
	}

	
	/**
	 * similar to Properties.toString
	 */
	public String toString() {
		
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append( getClass().getName() ); 
		sb.append(" with file: ");
		sb.append(getRelativeFileName());

		
		sb.append(UTIL_.CRLF);
		if (Props == null) {
			sb.append("null");
		} else {
			Enumeration enumeration = Props.propertyNames();
			sb.append("{");
			int i = 0;
			while (enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				String value = Props.getProperty(key);
				if(i > 0) {
					sb.append(", ");
				}
				sb.append(key);
				sb.append("=");
				// passwords are masked with *
				if (! UTIL_.Empty(value)
				&& 
					(
							(key.toLowerCase().indexOf("pwd") > -1)
						||
							(key.toLowerCase().indexOf("password") > -1)
					)	
				) {
					sb.append(UTIL_.Replicate("*", value.length()));
				} else {
					sb.append(value);
				}
				
				i++;
			}
			sb.append("}");
		}

		sb.append("]");
		return sb.toString();
	}


	
	public static class ConfiguratorDialog extends JDialog {

		JPanel SettingsPanelHolder;
		/** stores last parent */
		JPanel LastParent;
		/** stores last settingspanel cardname */
		String LastCardName;

		final AbstractConfigurator configurator;
	
		public ConfiguratorDialog(AbstractConfigurator configurator) {
			super(configurator.getAssistant().getApp().getFrame(), "", true);
			this.configurator = configurator;
			SettingsPanelHolder = new JPanel(new BorderLayout());
			SettingsPanelHolder
					.setName("AbstractConfigarator.ConfiguratorDialog.SettingsPanelHolder");

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(configurator.ModalSettingsPanel, BorderLayout.CENTER);
		}

		public void showWithTitle(String translatedtitle) {
			setTitle(translatedtitle);
			setVisible(true);
		}
		
		
		/**
		 * FELÛLÍRJA!!!!
		 */
		public void setVisible(final boolean visible) {
			Runnable r = new Runnable() {
	             public void run() {
	            	if (visible) {
	            		pack();
	            		setLocationRelativeTo(configurator.Assistant.getApp().getFrame());  
	            		configurator.ModalSettingsPanel.getHeaderPanel().setVisible(true);
	    				configurator.ModalSettingsPanel.getCancelButton().setVisible(true);
	    					ConfiguratorDialog.super.setVisible(true);
	    			} else {
	    				ConfiguratorDialog.super.setVisible(false);
	    			}
	            }
			};
			SwingHelper.RunOnEventDispatchThread(r);
		}
	}

	/** static function to get the decrypted properties
	 * @return null, if origprops null
	 */
	public static  Properties DecryptPasswords(
			Properties origprops,
			PasswordHandler passwordhandler
			) throws PasswordEncryptDecryptException
	{
		if(origprops == null) {
			return null;
		}
		
		Properties newprops = new Properties();
		//Password decoding 
		Enumeration enumeration = origprops.propertyNames();
		while(enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			String value = origprops.getProperty(key);
			
			String newkey = new String(key);
			String newvalue = null;
			if(value != null) {
				newvalue = new String(value);
			}
			
			if(
					(passwordhandler != null)	//at least now
					&&
					(! UTIL_.Empty(value))
					&&
					(
					(key.toLowerCase().indexOf("pwd") > -1) //ambiguous precense!!
					||
					(key.toLowerCase().indexOf("password") > -1)	//ambiguous precense!!
					)
			) {
				//AlwaysBase64 coding
				newvalue = passwordhandler.decodeBase64DecryptToBase64(value);
			}
			newprops.setProperty(newkey, newvalue);	//copy
		}	
		
		return newprops;
	}
	
   public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
   {
      if( listener == null ) {
        return;
      }
      if( ChangeSupport == null ) {
          ChangeSupport =  new PropertyChangeSupport(this);
      }
      ChangeSupport.addPropertyChangeListener(listener);
   }
   
   public synchronized void removePropertyChangeListener(PropertyChangeListener listener) 
   {
		   if((listener == null) || (ChangeSupport == null)) {
      	return;
    	}
    	ChangeSupport.removePropertyChangeListener(listener);
   }

	public synchronized PropertyChangeListener[] getPropertyChangeListeners()
	{
          if(ChangeSupport == null) {
			return new PropertyChangeListener[0];
		}
          return ChangeSupport.getPropertyChangeListeners();
		
	}

   public synchronized void addPropertyChangeListener(String propertyname, PropertyChangeListener listener) {
    if(listener == null) {
       return;
    }
    if(ChangeSupport == null) {
        ChangeSupport =  new PropertyChangeSupport(this);
    }
    ChangeSupport.addPropertyChangeListener(propertyname, listener);
  }
  
  public synchronized void removePropertyChangeListener(String propertyname, PropertyChangeListener listener) {
		   if((listener == null) || (ChangeSupport == null)) {
     	return;
   	}
   	ChangeSupport.removePropertyChangeListener(propertyname, listener);
  }

  public synchronized PropertyChangeListener[] getPropertyChangeListeners(String propertyname) {
    if(ChangeSupport == null) {
			return new PropertyChangeListener[0];
		}
    return ChangeSupport.getPropertyChangeListeners(propertyname);
  }

  protected void firePropertyChange(String propertyname, Object oldvalue, Object newvalue) {
  if(ChangeSupport == null) {
    return;
  }
  ChangeSupport.firePropertyChange(propertyname, oldvalue, newvalue);
}

protected void firePropertyChange(String propertyname, boolean oldvalue, boolean newvalue) {
  if(ChangeSupport == null) {
    return;	//nem bántjuk
  }
  ChangeSupport.firePropertyChange(propertyname, oldvalue, newvalue);
}

protected void firePropertyChange(String propertyname, int oldvalue, int newvalue) {
  if(ChangeSupport == null) {
    return;
  }
  ChangeSupport.firePropertyChange(propertyname, oldvalue, newvalue);
}

  
}
