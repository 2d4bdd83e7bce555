/*
 * Builds a Swing panel that lets the user pick a signing key from up to three sources: the
 * Windows-MY key store, a PKCS#12 file, or PKCS#11 devices. reCreateGUI reads a Properties object
 * to decide which sources are enabled, where the toolbar sits and how large its icons are, and
 * then createGUI wires toolbar buttons that switch cards in a CardPanel. exploreSigningKeys fills
 * the certificate tables with currently valid end certificates whose key usage allows signing.
 * saveSettingsInPersistentData and loadSettingsFromPersistentData keep the last card, file and
 * certificate fingerprint between runs. createPropertiesForSetSignerKeyData turns the visible
 * selection into login properties, creating and registering a PKCS#11 JCE provider on first use,
 * and propertyChange rebuilds the whole component when the key store types configurator fires.
 */
package hu.telvilia.cryptosigno.app.common.gui.xrb;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.XmlResourceBundle;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11Field;
import hu.telvilia.cryptosigno.app.common.config.ModelConfigurator;
import hu.telvilia.cryptosigno.app.common.gui.XMLTreeViewerPanel;
import hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent.CertificateFeedbackPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.FileChooserFilter;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.Button;
import telvilia.gui.CardPanel;
import telvilia.gui.ComboItem;
import telvilia.gui.FileChooser;
import telvilia.gui.GUI_;
import telvilia.gui.InputComboField;
import telvilia.gui.PanelWithGradientPaint;
import telvilia.gui.Table2;
import telvilia.gui.TableCellRenderer;
import telvilia.sql.SqlRow;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

//=============================================================================
public class ChooseSignerKeyComponent extends JPanel implements ComponentWithXRB, PropertyChangeListener
//=============================================================================
{
	/**
	 * Shared with the static nested classes; the mouse and key listeners of CertificateTable log
	 * their caught throwables through it.
	 */
	protected static Log LOGGER = LogFactory.getLog(ChooseSignerKeyComponent.class.getName());

	/**
	 * These strings serve as the card names in CardPanel, as the value persisted under
	 * LastUsedOption and as the values compared in getSelectedObject. ToolBarPanel sets the same
	 * strings literally as button action commands, so a rename must be made in both places.
	 */
	public static final String ACTION_MSCAPI    = "ACTION_MSCAPI";
	public static final String ACTION_P12FILE   = "ACTION_P12FILE";
	public static final String ACTION_P11DEVICE = "ACTION_P11DEVICE";
	
	/**
	 * Prefix of every persisted setting key, so a stored key reads "<fully qualified class
	 * name>.LastUsedOption" and so on.
	 */
	final protected static String getClass_getName = ChooseSignerKeyComponent.class.getName();
	
	// All variables must reset in reCreateGUI !
	protected java.util.Locale Locale;
	/**
	 * The three flags decide which cards, toolbar buttons and listeners are created. A panel field
	 * is only assigned when its flag is true, so code that reads a panel must test the flag first.
	 */
	protected boolean          EnableMSCAPI;
	protected boolean          EnableP12File;
	protected boolean          EnableP11Device;
	/**
	 * Validated in reCreateGUI and later used directly as the BorderLayout constraint when
	 * ToolBarPanel adds itself to this panel.
	 */
	protected String           ToolBarPlacement; // "North", "South", "West", "East"
	protected XmlResourceBundle XRB;
	protected ToolBarPanel     ToolBarPanel;
	/**
	 * Selects both the image subfolder and the file name suffix in
	 * ToolBarPanel.createResourceName.
	 */
	protected String           IconSize; // "16", "32", "48", "256"
	protected CardPanel        CardPanel;
	protected MSCAPIPanel      MSCAPIPanel;
	protected P12FilePanel     P12FilePanel;
	protected P11DevicePanel   P11DevicePanel;
	
	/**
	 * The properties handed to the latest reCreateGUI; propertyChange copies them as the base for
	 * the rebuilt settings.
	 */
	protected Properties InstanceProperties;
	
	/**
	 * Stays null until setConfigManager is called; propertyChange does nothing while it is null.
	 */
	protected ConfigManager ConfigManager;

//-----------------------------------------------------------------------------
public ChooseSignerKeyComponent() throws Exception
//-----------------------------------------------------------------------------
{
	// With empty properties the defaults apply: toolbar at North, 48 pixel icons, P12 file
	// enabled, and MSCAPI and P11 only where the platform checks in reCreateGUI allow them.
	this(new Properties());
}

//-----------------------------------------------------------------------------
public ChooseSignerKeyComponent(Properties props) throws Exception
//-----------------------------------------------------------------------------
{
	// BorderLayout is required because the card holder is added at "Center" and the toolbar at its
	// placement name, both of which are BorderLayout constraints.
	super(new BorderLayout());
	reCreateGUI(props);
}

//-----------------------------------------------------------------------------
public void setConfigManager(ConfigManager configmanager)
//-----------------------------------------------------------------------------
{final String getMethod_getName = "setConfigManager";
	try
	{
		// Stored before the listener is registered, because propertyChange reaches the
		// configurator through getConfigManager.
		ConfigManager = configmanager;
		
		// Only the property named after the configurator is listened to, matching the name check
		// in propertyChange. Any throwable, including one from a null argument, is logged and not
		// rethrown.
		if(configmanager.getKeyStoreTypesConfigurator() != null){
			String propertyname = configmanager.getKeyStoreTypesConfigurator().getConfiguratorName();
			configmanager.getKeyStoreTypesConfigurator().addPropertyChangeListener(propertyname,this);
		}		
	}
	catch(Throwable t)
	{
		LOGGER.error("Got throwable in " + getMethod_getName, t);
	}
}

//-----------------------------------------------------------------------------
public ConfigManager getConfigManager()
//-----------------------------------------------------------------------------
{
	return ConfigManager;
}

//-----------------------------------------------------------------------------
public void propertyChange(PropertyChangeEvent e) 
//-----------------------------------------------------------------------------
{final String getMethod_getName = "propertyChange";
	// Events are ignored until a config manager with a key store types configurator has been set.
	if(getConfigManager() != null && getConfigManager().getKeyStoreTypesConfigurator() != null)	
	{
		String propertyname = getConfigManager().getKeyStoreTypesConfigurator().getConfiguratorName();

		if (e.getPropertyName().equals(propertyname))
		{
			// Rebuilding starts from the current settings so that keys the configurator does not
			// supply, such as locale or toolbar placement, survive the rebuild.
			Properties newproperties = new Properties();
			
			// Copy earlier settings to the new Properties variable (newproperties)
			Enumeration enumeration = InstanceProperties.propertyNames();
			while(enumeration.hasMoreElements())
			{
				String key   = (String) enumeration.nextElement();
				String value = InstanceProperties.getProperty(key);
				newproperties.setProperty(key, value);
			}

			// Add changed settings (from the KeyStoreTypesConfigurator) to the new Properties variable
			// overwriting existing settings if must
			Properties modproperties = getConfigManager().getKeyStoreTypesConfigurator().createPropertiesForChooseSignerKeyComponent();
			enumeration = modproperties.propertyNames();
			while(enumeration.hasMoreElements())
			{
				String key   = (String) enumeration.nextElement();
				String value = modproperties.getProperty(key);
				newproperties.setProperty(key, value);
			}
			
			try
			{				
				// The user's current card, file and certificate selections are captured before
				// reCreateGUI discards the old panels and tables that hold them.
				final Properties settings = new Properties();
				saveSettingsInPersistentData(settings);
				// The rebuild itself runs on the thread that delivered the event; only exploration
				// and restoring run in the background thread below.
				reCreateGUI(newproperties); // Re-Create the GUI (from the new Properties)
				
				// Exploration comes before loading because restoring a certificate selection
				// searches the table rows by fingerprint. Rows are added through
				// SwingHelper.RunOnEventDispatchThread inside addCertificateToTable, which lets
				// this run off the event thread.
				Runnable r = new Runnable()
				{
					// Run in separate thread
					public void run()
					{
						try
						{
							exploreSigningKeys(); // Re-Explore for the new signing devices
							loadSettingsFromPersistentData(settings); // Re-Load user settings
						}
						catch(Throwable t)
						{
							LOGGER.error("Got throwable in " + getMethod_getName + " Step 2", t);
						}
					}
				};
				Thread t = new Thread(r);
				t.start();
			}
			catch(Throwable t)
			{
			  LOGGER.error("Got throwable in " + getMethod_getName + " Step 1", t);
			}
		}
	}
}

//-----------------------------------------------------------------------------
public void reCreateGUI(Properties props) throws Exception
//-----------------------------------------------------------------------------
{
	// Drops the previous toolbar and card holder, so a second call does not stack a new GUI on top
	// of the old one.
	removeAll();
	
	// The "locale" property is passed whole as a language code, e.g. "hu" gives new Locale("hu");
	// without it the JVM default locale is used.
	Locale = java.util.Locale.getDefault();
	if(!UTIL_.Empty(props.getProperty("locale"))) Locale = new Locale(props.getProperty("locale"));

	EnableMSCAPI = false;
	// MSCAPI starts enabled only on Windows, and only stays enabled when a provider can supply the
	// "Windows-MY" key store type; a KeyStoreException from getInstance turns it off.
	if(UTIL_.UnderWindows())
	{
		EnableMSCAPI = true;
		try
		{
			KeyStore.getInstance("Windows-MY");
		}
		catch(KeyStoreException e)
		{
			EnableMSCAPI = false;
		}
	}

	// Check 'enable' settings string in the Properties
	if("false".equalsIgnoreCase(props.getProperty("enable.MSCAPI"  ))) EnableMSCAPI   = false;
	
	EnableP12File = true;
	if("false".equalsIgnoreCase(props.getProperty("enable.P12File" ))) EnableP12File  = false;
	
	EnableP11Device = true;
	if("false".equalsIgnoreCase(props.getProperty("enable.P11Device"))) EnableP11Device = false;
	// The PKCS#11 source also needs the PKCS11bridge library to be found, and this check overrides
	// an enable.P11Device setting of true.
	if(UTIL_.Empty(CommonUtils.IsLibraryFileExists("PKCS11bridge"))) EnableP11Device = false;

	ToolBarPlacement = "North";
	// Only the four BorderLayout side names are accepted; any other value such as "Top" leaves
	// "North".
	if(!UTIL_.Empty(props.getProperty("ToolBar.Placement")))
	{
		String s = props.getProperty("ToolBar.Placement");
		if("North".equals(s) || "South".equals(s) || "West".equals(s) || "East".equals(s)) ToolBarPlacement = s;
	}

	IconSize = "48";
	// Only the four icon sizes for which image folders exist are accepted; a value such as "24"
	// leaves "48".
	if(!UTIL_.Empty(props.getProperty("Icon.Size")))
	{
		String s = props.getProperty("Icon.Size");
		if("16".equals(s) || "32".equals(s) || "48".equals(s) || "256".equals(s)) IconSize = s;
	}

	// Loaded once the locale is known and before createGUI, because ToolBarPanel and the card
	// panels read their titles and tooltips through getXRB.
	XRB = XmlResourceBundle.GetBundle("resources/common/gui/xrb/ChooseSignerKeyComponent", Locale, this);
	
	// With every source disabled, P12 is forced on so the CardPanel always holds at least one card
	// and the toolbar at least one button.
	if(EnableMSCAPI  == false &&
		 EnableP12File == false &&
		 EnableP11Device == false ) EnableP12File = true; // EnableP12File will be our default Card

	// Kept for propertyChange, which merges new configurator settings into these.
	InstanceProperties = props;

	createGUI();
}

//-----------------------------------------------------------------------------
protected void createGUI() throws Exception
//-----------------------------------------------------------------------------
{
	// ToolBarPanel reads the enable flags, IconSize and XRB of this component, so reCreateGUI must
	// have set them before this call; it inserts itself into this panel at ToolBarPlacement.
	ToolBarPanel = new ToolBarPanel(this, this, ToolBarPlacement);
	CardPanel    = new CardPanel();

	// Each card is registered under its action name, which is what showCard, getActualCardName and
	// the persisted LastUsedOption use.
	if(EnableMSCAPI  ) { MSCAPIPanel   = new MSCAPIPanel(this);   CardPanel.addCard(MSCAPIPanel  , ACTION_MSCAPI  ); }
	if(EnableP12File ) { P12FilePanel  = new P12FilePanel(this);  CardPanel.addCard(P12FilePanel , ACTION_P12FILE ); }
	if(EnableP11Device){ P11DevicePanel= new P11DevicePanel(this); CardPanel.addCard(P11DevicePanel, ACTION_P11DEVICE); }

	JPanel holderpanel = new JPanel(new BorderLayout());
	holderpanel.add(CardPanel, "Center");

	add(holderpanel, "Center");

	// A listener is attached only for an enabled source, since the button field of a disabled
	// source is never assigned by ToolBarPanel.
	if(EnableMSCAPI) ToolBarPanel.MSCAPIButton.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			CardPanel.showCard(ACTION_MSCAPI);
		}
	});

	if(EnableP12File) ToolBarPanel.P12FileButton.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			CardPanel.showCard(ACTION_P12FILE);
		}
	});
	
	if(EnableP11Device) ToolBarPanel.P11DeviceButton.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			CardPanel.showCard(ACTION_P11DEVICE);
		}
	});
}

//-----------------------------------------------------------------------------
public void exploreSigningKeys() throws Exception
//-----------------------------------------------------------------------------
{
	// The P12 source needs no exploration because its file chooser lists files itself. Rows are
	// appended, not replaced; reExploreSigningKeys clears the tables before calling the same
	// explore methods.
	exploreSigningKeysInMSCAPI();
	exploreSigningKeysInP11Device();
}

//-----------------------------------------------------------------------------
public int countOfSigningKeysInMSCAPI()
//-----------------------------------------------------------------------------
{final String getMethod_getName = "countOfSigningKeyInMSCAPI";
	// Returns 0 when MSCAPI is disabled, so checkIfOnlyOneSigningKeyFound can add the two counts
	// without further checks.
	int retval = 0;
	if(EnableMSCAPI) retval = MSCAPIPanel.Table.getRowCount();
	if(LOGGER.isDebugEnabled()) LOGGER.debug(getMethod_getName + "() returns: " + retval);
	return retval;				
}

//-----------------------------------------------------------------------------
public void setSelectedRowByIndexInMSCAPI(int index)
//-----------------------------------------------------------------------------
{
	// An index outside the table, such as 0 on an empty table, changes nothing.
	CertificateTable table = MSCAPIPanel.Table;
	if(index < 0 || index >= table.getRowCount())
	{
		return; // Wrong index range
	}
	// The selection is cleared before the single row is selected, and changeSelection also moves
	// the lead selection to column 0 of that row.
	table.clearSelection();
	table.setRowSelectionInterval(index, index);
	table.changeSelection(index, 0, false, false);
}

//-----------------------------------------------------------------------------
public int countOfSigningKeysInP11Device()
//-----------------------------------------------------------------------------
{final String getMethod_getName = "countOfSigningKeysInP11Device";
	int retval = 0;
	if(EnableP11Device) retval = P11DevicePanel.Table.getRowCount();
	if(LOGGER.isDebugEnabled()) LOGGER.debug(getMethod_getName + "() returns: " + retval);
	return retval;				
}

//-----------------------------------------------------------------------------
public void setSelectedRowByIndexInP11Device(int index)
//-----------------------------------------------------------------------------
{
	CertificateTable table = P11DevicePanel.Table;
	if(index < 0 || index >= table.getRowCount())
	{
		return; // Wrong index range
	}
	table.clearSelection();
	table.setRowSelectionInterval(index, index);
	table.changeSelection(index, 0, false, false);
}

//-----------------------------------------------------------------------------
protected void exploreSigningKeysInMSCAPI() throws Exception
//-----------------------------------------------------------------------------
{
	// One buffer is reused for every debug line, and it is reset with setLength(0) before each
	// message.
	StringBuffer sb = new StringBuffer();
	
	if(EnableMSCAPI)
	{
		// For the Windows-MY type, load(null, null) opens the current user's store without a
		// password or input stream.
		KeyStore keystore = KeyStore.getInstance("Windows-MY");
		keystore.load(null, null);
		Enumeration enumeration = keystore.aliases();
		while(enumeration.hasMoreElements())
		{
			String       alias        = (String) enumeration.nextElement();
			// The chain can be null, e.g. for an entry that holds only a trusted certificate; the
			// checks below guard against that.
			Certificate[] certificates = keystore.getCertificateChain(alias);
			
			if(keystore.isKeyEntry(alias))
			{
				if(LOGGER.isDebugEnabled())
				{
					sb.setLength(0);
					sb.append("MSCAPI: ");
					sb.append(alias);
				  sb.append(" is a key entry with ");
					sb.append(certificates == null ? 0 : certificates.length);
					sb.append(" certificates.");
					LOGGER.debug(sb.toString());
				}
			}
			else
			{
				if(LOGGER.isDebugEnabled())
				{
					sb.setLength(0);
					sb.append("MSCAPI: ");
					sb.append(alias);
				  sb.append(" is a certificate chain entry with ");
					sb.append(certificates == null ? 0 : certificates.length);
					sb.append(" certificates.");
					LOGGER.debug(sb.toString());
				}
			}

			// Only key entries that have a chain can be used for signing; certificate-only entries
			// are logged above and skipped here.
			if(keystore.isKeyEntry(alias)==false || certificates == null) continue;
			
			for(int i=0; i < certificates.length; i++)
			{
				if(LOGGER.isDebugEnabled())
				{
					sb.setLength(0);
					sb.append("MSCAPI: cert chain ");
					sb.append(i+1);
					sb.append("/");
					sb.append(certificates.length);
					sb.append(" ");
					sb.append(Util.CertificateDescription((X509Certificate) certificates[i]));
					LOGGER.debug(sb.toString());
				}
			}

			// The first certificate of the chain is the one checked as signer certificate
			if(certificates.length >= 1)
			{
				// For a chain of three certificates, only index 0 is tested and listed; issuer
				// certificates never reach the table.
				X509Certificate x509cert = (X509Certificate) certificates[0];
				
				// Expired, not yet valid, non-end or non-signing certificates are silently left
				// out of the table.
				if(isProperSignerCertificate(x509cert)) MSCAPIPanel.Table.addCertificateToTable(x509cert);
			}				
		}
	}
}

//-----------------------------------------------------------------------------
protected void exploreSigningKeysInP11Device() throws Exception
//-----------------------------------------------------------------------------
{
	StringBuffer sb = new StringBuffer();
	// The description and error buffers are reset for each device, so a message logged for one
	// device never carries text from the previous one.
	Vector       v = null;
	StringBuffer desc  = new StringBuffer();
	StringBuffer error = new StringBuffer();

	if(EnableP11Device)
	{
		// 1. Query the P11 devices
		InputComboField inputcombo = ConfigPkcs11Field.ExplorePKCS11DevicesToCombo();
		
		// 2. Explore the slots of each P11 device
		//    Vector of { slot id , x509 certificate }

		int n = inputcombo.getItemCount(); // P11 Devices number
		for(int i = 0; i < n; i++)
		{
			// Each combo item pairs the device library file (ID) with the display name (Text);
			// both are kept in the P11Item of every row.
			ComboItem item             = (ComboItem) inputcombo.getItemAt(i);
			String   devicelibraryfile = item.ID;
			String   devicename        = item.Text;
			
			if(LOGGER.isDebugEnabled())
			{
				sb.setLength(0);
				sb.append(i+1);
				sb.append("/");
				sb.append(n);
				sb.append(" ");
				sb.append(devicename);
				sb.append(" ");
				sb.append(devicelibraryfile);
				LOGGER.debug(sb.toString());
			}

			// A fresh vector per device, because ExploreSlotID fills the vector it is given.
			v = new Vector();
			desc.setLength(0);
			error.setLength(0);
			// A device that reports its failure through the error buffer only gets it logged at
			// debug level, and the loop continues with the next device.
			ConfigPkcs11Field.ExploreSlotID(devicelibraryfile, 1, v, desc, error);
			if(!UTIL_.Empty(desc) && LOGGER.isDebugEnabled())
			{
				sb.setLength(0);
				sb.append("\t");
				sb.append("description: ");
				sb.append(desc);
				LOGGER.debug(sb.toString());
			}
			if(!UTIL_.Empty(error) && LOGGER.isDebugEnabled())
			{
				sb.setLength(0);
				sb.append("\t");
				sb.append("error: ");
				sb.append(error);
				LOGGER.debug(sb.toString());
			}
			
			int m = v.size();
			for(int j = 0; j < m; j++)
			{
				// Each element is itself a two-element Vector: the slot id as a Long at index 0
				// and the certificate at index 1.
				Vector          vector          = (Vector) v.elementAt(j);
				Long            slotid          = (Long)   vector.elementAt(0);
				X509Certificate x509cert        = (X509Certificate)   vector.elementAt(1);

				if(isProperSignerCertificate(x509cert))
				{
					// The P11Item goes into column 2 of the row so
					// createPropertiesForSetSignerKeyData can later recover the device name,
					// library file and slot of the selected certificate.
					P11Item p11item = new P11Item(devicename, devicelibraryfile, slotid);
					P11DevicePanel.Table.addCertificateToTable(x509cert, p11item);
				}
			}
		}
	}
}

//-----------------------------------------------------------------------------
public void reExploreSigningKeys() throws Exception
//-----------------------------------------------------------------------------
{
	// Providers are reinstalled first, so the key stores read below are opened through fresh
	// provider instances.
	ResetCryptoProviders();
	
	if(EnableMSCAPI )
	{
		// The table is cleared first because the explore method only appends rows.
		MSCAPIPanel.Table.clearTable();
		exploreSigningKeysInMSCAPI();
	}

	if(EnableP12File)
	{
		// Rescan with same options
		P12FilePanel.FileChooser.rescanCurrentDirectory();
	}
	
	if(EnableP11Device)
	{
		P11DevicePanel.Table.clearTable();
		exploreSigningKeysInP11Device();
	}
}

//-----------------------------------------------------------------------------
public void loadSettingsFromPersistentData(Properties props)
//-----------------------------------------------------------------------------
{final String getMethod_getName = "loadSettingsFromPersistentData";
	StringBuffer sb = new StringBuffer();

	// With null or empty settings nothing is changed, not even the file chooser directory.
	if(props == null || props.size() == 0)
	{
		if(LOGGER.isDebugEnabled()) LOGGER.debug(getMethod_getName + ": got null or empty props");
		return;
	}
	
	// The key is written by saveSettingsInPersistentData; for P12 the file chooser also gets
	// keyboard focus, but only when P12 is enabled.
	String actualcardname = props.getProperty(getClass_getName + "." + "LastUsedOption");
	if(!UTIL_.Empty(actualcardname))
	{
		CardPanel.showCard(actualcardname);
		if(EnableP12File && ACTION_P12FILE.equals(actualcardname)) P12FilePanel.FileChooser.requestFocusInWindow();
	}
	
	if(LOGGER.isDebugEnabled())
	{
		sb.setLength(0);
		sb.append(getMethod_getName + ": LastUsedOption is ");
		sb.append(actualcardname);
		LOGGER.debug(sb.toString());
	}
	
	if(EnableP12File)
	{
		String foldername = props.getProperty(getClass_getName + "." + "P12Panel.FileChooser" + "." + "LastSelectedFolder");
		
		// Clear it first !
		P12FilePanel.FileChooser.setCurrentDirectory(null);
		
		if(!UTIL_.Empty(foldername))
		{
			File file = new File(foldername);
			if(file.exists()) P12FilePanel.FileChooser.setCurrentDirectory(file);
		}
		
		if(LOGGER.isDebugEnabled())
		{
			sb.setLength(0);
			sb.append("\t ");
			sb.append("P12.LastSelectedFolder is ");
			sb.append(foldername);
			sb.append(", applied ");
			sb.append(P12FilePanel.FileChooser.getCurrentDirectory()); 
			LOGGER.debug(sb.toString());
		}
	}

	if(EnableP12File)
	{
		String filename = props.getProperty(getClass_getName + "." + "P12Panel.FileChooser" + "." + "LastSelectedFile");
		// The saved file is applied only if it still exists; it is made visible in the list before
		// it is selected.
		if(!UTIL_.Empty(filename))
		{
			File file = new File(filename);
			if(file.exists())
			{
				P12FilePanel.FileChooser.ensureFileIsVisible(file);
				P12FilePanel.FileChooser.setSelectedFile(file);
			}
		}
		
		if(LOGGER.isDebugEnabled())
		{
			sb.setLength(0);
			sb.append("\t ");
			sb.append("P12.LastSelectedFile is ");
			sb.append(filename);
			sb.append(", applied ");
			sb.append(P12FilePanel.FileChooser.getSelectedFile()); 
			LOGGER.debug(sb.toString());
		}
	}

	if(EnableMSCAPI)
	{
		// A missing fingerprint gives null, which clears any selection in the table rather than
		// keeping an older one.
		String sha256fingerprint = props.getProperty(getClass_getName + "." + "MSCAPIPanel.Table" + "." + "LastSelectedCertificate.SHA256FingerPrint");
		MSCAPIPanel.Table.setSelectedRowBySHA256FingerPrint(sha256fingerprint);
		if(LOGGER.isDebugEnabled())
		{
			sb.setLength(0);
			sb.append("\t ");
			sb.append("MSCAPI.LastSelectedCertificate.SHA256FingerPrint is ");
			if(UTIL_.Empty(sha256fingerprint)) sb.append("null");
			else sb.append(UTIL_.Left(sha256fingerprint, 26)).append(" ...");
			LOGGER.debug(sb.toString());
		}
	}
	
	if(EnableP11Device)
	{
		String sha256fingerprint = props.getProperty(getClass_getName + "." + "P11DevicePanel.Table" + "." + "LastSelectedCertificate.SHA256FingerPrint");
		P11DevicePanel.Table.setSelectedRowBySHA256FingerPrint(sha256fingerprint);
		if(LOGGER.isDebugEnabled())
		{
			sb.setLength(0);
			sb.append("\t ");
			sb.append("P11.LastSelectedCertificate.SHA256FingerPrint is ");
			if(UTIL_.Empty(sha256fingerprint)) sb.append("null");
			else sb.append(UTIL_.Left(sha256fingerprint, 26)).append(" ...");
			LOGGER.debug(sb.toString());
		}
	}
}

//-----------------------------------------------------------------------------
public void saveSettingsInPersistentData(Properties props)
//-----------------------------------------------------------------------------
{
	{
		// The visible card is always saved, whatever the source.
		String    cardname      = CardPanel.getActualCardName();
		props.setProperty(getClass_getName + "." + "LastUsedOption", cardname);
	}

	// Both the folder and the file are saved only when a file is selected, with separators turned
	// into "/"; for example the selected file C:\keys\a.p12 is stored as folder "C:/keys" and file
	// "C:/keys/a.p12". Without a selection any earlier values in the given props stay.
	if(EnableP12File && P12FilePanel.FileChooser.getSelectedFile() != null)
	{
		String    foldername = P12FilePanel.FileChooser.getSelectedFile().getParent();
		foldername = UTIL_Text.Replace(foldername, File.separator, "/");
		props.setProperty(getClass_getName + "." + "P12Panel.FileChooser" + "." + "LastSelectedFolder", foldername);
	}
	
	if(EnableP12File && P12FilePanel.FileChooser.getSelectedFile() != null)
	{
		String    filename   = P12FilePanel.FileChooser.getSelectedFile().getAbsolutePath();
		filename = UTIL_Text.Replace(filename, File.separator, "/");
		props.setProperty(getClass_getName + "." + "P12Panel.FileChooser" + "." + "LastSelectedFile", filename);
	}
	
	// A fingerprint is saved only for a table that currently has a selected row.
	if(EnableMSCAPI && MSCAPIPanel.Table.getSelectedCertificate() != null)
	{
		props.setProperty(getClass_getName + "." + "MSCAPIPanel.Table" + "." + "LastSelectedCertificate.SHA256FingerPrint", MSCAPIPanel.Table.getSelectedCertificateSHA256FingerPrint());
	}

	if(EnableP11Device && P11DevicePanel.Table.getSelectedCertificate() != null)
	{
		props.setProperty(getClass_getName + "." + "P11DevicePanel.Table" + "." + "LastSelectedCertificate.SHA256FingerPrint", P11DevicePanel.Table.getSelectedCertificateSHA256FingerPrint());
	}
}

//-----------------------------------------------------------------------------
public boolean checkIfOnlyOneSigningKeyFound()
//-----------------------------------------------------------------------------
{final String getMethod_getName = "checkIfOnlyOneSigningKeyFound";
	// Returns true only when exactly one key was found and has been shown and selected
	// automatically; otherwise the user must choose.
	boolean retval = false; // Choose is needed

	// Only MS Windows KeyStore and not P12 File
	if(EnableP12File)
	{
		if(LOGGER.isDebugEnabled()) LOGGER.debug(getMethod_getName + "() returns: false (EnableP12File=true)");
		return false;
	}
	
	int countofsigningkeysinmscapi = countOfSigningKeysInMSCAPI();
	int countofsigningkeysinp11device = countOfSigningKeysInP11Device();
	// For example 1 MSCAPI key and 0 P11 keys shows the MSCAPI card and selects row 0; 1 and 1, or
	// 0 and 0, returns false without changing the view.
	if(countofsigningkeysinmscapi + countofsigningkeysinp11device == 1)
	{
		if(countofsigningkeysinmscapi == 1)
		{
			CardPanel.showCard(ACTION_MSCAPI);
			setSelectedRowByIndexInMSCAPI(0);
			if(LOGGER.isDebugEnabled()) LOGGER.debug(getMethod_getName + "() returns: true (countOfSigningKeysInMSCAPI=1)");
			retval = true;
		}	
		else if(countofsigningkeysinp11device == 1)
		{
			CardPanel.showCard(ACTION_P11DEVICE);
			setSelectedRowByIndexInP11Device(0);
			if(LOGGER.isDebugEnabled()) LOGGER.debug(getMethod_getName + "() returns: true (countOfSigningKeysInP11Device=1)");
			retval = true;
		}
	}	
	return retval;
}

//-----------------------------------------------------------------------------
public Object getSelectedObject()
//-----------------------------------------------------------------------------
{final String getMethod_getName = "getSelectedObject";
	Object selectedobject = null;
	// The result depends on the visible card only: an X509Certificate for MSCAPI or P11, a File
	// for P12, or null when the card has no selection.
	if(ACTION_MSCAPI.equals(CardPanel.getActualCardName()))
	{
		selectedobject = MSCAPIPanel.Table.getSelectedCertificate();
	}
	else if(ACTION_P12FILE.equals(CardPanel.getActualCardName()))
	{
		selectedobject = P12FilePanel.FileChooser.getSelectedFile();
	}
	else if(ACTION_P11DEVICE.equals(CardPanel.getActualCardName()))
	{
		selectedobject = P11DevicePanel.Table.getSelectedCertificate();
	}
	// Logged at info level, so the chosen signer appears in the log without debug logging.
	if(LOGGER.isInfoEnabled()) // Important, not just debug !
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getMethod_getName + ": ");
		if(selectedobject == null) sb.append("null");
		else
		{
			if(selectedobject instanceof File)
			{
				sb.append("file, ");
				sb.append(selectedobject);
			}
			else if(selectedobject instanceof X509Certificate)
			{
				sb.append("certificate, ");
				sb.append(Util.CertificateDescription((X509Certificate) selectedobject));
			}
		}
		LOGGER.info(sb.toString());
	}
	return selectedobject;
}

//-----------------------------------------------------------------------------
public Properties createPropertiesForSetSignerKeyData() throws Exception
//-----------------------------------------------------------------------------
{
	return createPropertiesForSetSignerKeyData(false);
}

//-----------------------------------------------------------------------------
public Properties createPropertiesForSetSignerKeyData(boolean addmore) throws Exception
//-----------------------------------------------------------------------------
{final String getMethod_getName = "createPropertiesForSetSignerKeyData";
	// Returns null when nothing is selected on the visible card; getSelectedObject is called again
	// in each branch below and logs each time.
	if(getSelectedObject() == null) return null;

	Properties properties = new Properties();
	// Base settings shared by every source; the P12 branch later switches
	// CHOOSE_ALIAS_FROM_KEYSTORE to "true".
	properties.setProperty("LOGIN_GUI_COMPONENT"             , "hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent");
	properties.setProperty("SHOW_RETAIN_IAA_CHECKBOX"        , "false");
	properties.setProperty("INIT_RETAIN_IAA_CHECKBOX"        , "true");
	properties.setProperty("SHOW_OPTIONAL_PKCS12_INPUT_LINE" , "false");
	properties.setProperty("USE_FIRST_ALIAS_OF_KEYSTORE"     , "false");
	properties.setProperty("CHOOSE_ALIAS_FROM_KEYSTORE"      , "false");

	if(ACTION_MSCAPI.equals(CardPanel.getActualCardName()))
	{
		X509Certificate signercertificate = (X509Certificate) getSelectedObject();

		// For MSCAPI the key is located by the SHA-256 fingerprint of the chosen certificate
		// through the SunMSCAPI provider.
		String      sha256fingerprint       = Util.SHA256FingerPrint(signercertificate);

		properties.setProperty("PSE_TYPE"               , "PKCS12");
		properties.setProperty("PKCS12_PROVIDER_NAME"   , "SunMSCAPI");
		properties.setProperty("KEYSTORE_CERT_DIGEST"   , sha256fingerprint);
	}
	else if(ACTION_P12FILE.equals(CardPanel.getActualCardName()))
	{
		File           file               = (File) getSelectedObject();
		
		// The path gets forward slashes and, when it does not parse as a URL, a "file:" prefix;
		// for example "/home/u/k.p12" becomes "file:/home/u/k.p12", and "C:/keys/k.p12" fails with
		// the unknown protocol "c" and becomes "file:C:/keys/k.p12".
		String s = Util.Replace(file.getAbsolutePath(), File.separator, "/");
		
		String pkcs12keystoreurl = s;
		try
		{
			new URL(pkcs12keystoreurl);
		}
		catch(MalformedURLException mue)
		{
			// Not a valid URL
			pkcs12keystoreurl = "file:" + pkcs12keystoreurl;
		}
		properties.setProperty("PSE_TYPE"               , "PKCS12");
		properties.setProperty("PKCS12_PROVIDER_NAME"   , Util.GetTelviliaProvider().getName());
		properties.setProperty("PKCS12_KEYSTORE_URL"    , pkcs12keystoreurl);
		
		// A PKCS#12 file can hold several aliases, so alias choice is left to the login dialog.
		properties.setProperty("CHOOSE_ALIAS_FROM_KEYSTORE", "true");
	}
	else if(ACTION_P11DEVICE.equals(CardPanel.getActualCardName()))
	{
		X509Certificate signercertificate  = (X509Certificate) getSelectedObject();
		
		String      sha256fingerprint = Util.SHA256FingerPrint(signercertificate);
		
		// Read from the same selected row as the certificate, so device, slot and certificate
		// belong together.
		P11Item p11item = P11DevicePanel.Table.getSelectedP11Item();
		String          nameofkeystore         = p11item.DeviceName;
		String          libraryfilename        = p11item.DeviceLibraryFile;
		String          slotid                 = p11item.Slot + "";

		// The configuration given to the provider constructor below; Pkcs11ConfigFinalTouches is
		// applied to it before the provider is created.
		Properties cryptoconfig = new Properties();
		cryptoconfig.put("PKCS11_NATIVE_MODULE"           , libraryfilename);
		cryptoconfig.put("SLOT_ID"                        , slotid);
		ModelConfigurator.Pkcs11ConfigFinalTouches(cryptoconfig); // Important !
		
		Provider provider = null;
		boolean   found  = false;
		// The cache key joins device name, slot and library file with "|", e.g.
		// "Card|1|/opt/lib/p11.so".
		StringBuffer keysb = new StringBuffer();
		keysb.append(nameofkeystore);
		keysb.append("|");
		keysb.append(slotid);
		keysb.append("|");
		keysb.append(libraryfilename);
		String key = keysb.toString();
		// A cached provider for the same device, slot and library is reused, so repeated calls
		// register at most one provider per key.
		if(ModelConfigurator.GetPkcs11ProviderFromLookUp(key) != null)
		{
			found = true;
			provider = ModelConfigurator.GetPkcs11ProviderFromLookUp(key);
		}
		if(found == false)
		{
			// The crypto provider is initialized before the PKCS#11 provider is built, since its
			// name and class name are passed to the constructor. A missing class fails in
			// Class.forName, outside the try, and propagates as ClassNotFoundException.
			Util.GetTelviliaProvider(); // Initialize
			ClassLoader cl = this.getClass().getClassLoader();
			Class        clazz = Class.forName("telvilia.bale.pkcs11.crypto.Pkcs11Provider");
			Class[]      parameterTypes = { cl.loadClass("java.util.Properties"), cl.loadClass("java.lang.String"), cl.loadClass("java.lang.String")};
			Object[]     parameterValues = { cryptoconfig, "TelviliaCryptoProvider", "hu.telvilia.jce.provider.TelviliaCryptoProvider" };
			try
			{
				Constructor  constructor = clazz.getConstructor(parameterTypes);
				provider = (Provider) (constructor.newInstance(parameterValues));
				if(LOGGER.isDebugEnabled())
				{
					StringBuffer sb = new StringBuffer();
					sb.append("Registered in JCE: ");
					sb.append(provider.getName());
					sb.append("\n");
					sb.append("\t");
					sb.append("\t");
					sb.append( key );
					sb.append("\n");
					sb.append("\t");
					sb.append("\t");
					sb.append( cryptoconfig );
					LOGGER.debug(sb.toString());
				}							
			}
			catch(Throwable t)
			{
				String message = "Unable to instantiate PKCS11 crypto provider";
				LOGGER.debug(message, t);
			  // Any construction failure is rethrown as InstantiationException with the original
			  // throwable as its cause.
			  InstantiationException ie = new InstantiationException(message);
			  ie.initCause(t);
			  throw ie;
			}
			// Registered in JCE and cached under the same key, so the next call takes the lookup
			// path above.
			Security.addProvider(provider);
			ModelConfigurator.PutPkcs11ProviderToLookUp(key, provider);
		}

		properties.setProperty("PSE_TYPE"                         , "PKCS11");
		// The name of the provider actually used, whether it came from the cache or was just
		// created.
		properties.setProperty("TELVILIA_PKCS11_PROVIDER_NAME"     , provider.getName());
		properties.setProperty("KEYSTORE_CERT_DIGEST"             , sha256fingerprint);

		properties.setProperty("TELVILIA_PKCS11_DEVICE_NAME"       , p11item.DeviceName);
			
		// The PSE_TYPE test always holds here because it was set to PKCS11 just above, so only
		// addmore decides whether the raw name, slot and library keys are added.
		if(addmore==true && "PKCS11".equalsIgnoreCase(properties.getProperty("PSE_TYPE")))
		{
			properties.setProperty("name"                  , p11item.DeviceName);
			properties.setProperty("slot"                  , p11item.Slot+"");
			properties.setProperty("library"               , p11item.DeviceLibraryFile);
		}
	}
	if(LOGGER.isDebugEnabled()) LOGGER.debug(getMethod_getName + " returns: " + properties);
	return properties;
}

//-----------------------------------------------------------------------------
protected boolean isProperSignerCertificate(X509Certificate x509certificate)
//-----------------------------------------------------------------------------
{
	try
	{
		// Checked against the current time; an expired or not yet valid certificate is rejected
		// before the other tests.
		x509certificate.checkValidity();
	}
	catch(CertificateExpiredException e)
	{
		return false;
	}
	catch(CertificateNotYetValidException e)
	{
		return false;
	}
	// The certificate must also be an end certificate and its key usage must allow signing, as
	// decided by CommonUtils.
	if(CommonUtils.IsEndCertificate(x509certificate) && CommonUtils.CheckKeyUsageInSignerCertificate(x509certificate))
	{
		return true; // Valid signing certificate
	}	
	return false;
}

//-----------------------------------------------------------------------------
protected CertificateTable createCertificateTable(final JPanel tableholderpanel, final TitledBorder titledborder, final CertificateFeedbackPanel certificatefeedbackpanel)
//-----------------------------------------------------------------------------
{
	// Four columns from the bundle headings 1 to 4, with relative widths 40, 40, 10 and 10 for
	// subject, issuer, valid-from and valid-to.
	String[] columnnames = new String[4];
	columnnames[0] = getXRB().getString("CertificateTable.heading.1");
	columnnames[1] = getXRB().getString("CertificateTable.heading.2");
	columnnames[2] = getXRB().getString("CertificateTable.heading.3");
	columnnames[3] = getXRB().getString("CertificateTable.heading.4");
	int[] columnwidths = new int[4];
	columnwidths[0] = 40;
	columnwidths[1] = 40;
	columnwidths[2] = 10;
	columnwidths[3] = 10;
	// The holder panel, border and feedback panel are shared with the calling card panel, which
	// later sees the title and certificate changes the table makes.
	CertificateTable table = new CertificateTable(columnnames, columnwidths, tableholderpanel, getXRB(), titledborder, certificatefeedbackpanel);
	return table;
}

//-----------------------------------------------------------------------------
public static void ResetCryptoProviders() throws ClassNotFoundException, InstantiationException, IllegalAccessException
//-----------------------------------------------------------------------------
{
	// PKCS11Bridge: reset internal state (reinitialize)
  ModelConfigurator.RemovePkcs11Providers();
  
 	// After the PKCS#11 providers are removed, each installed SunPCSC and SunMSCAPI provider,
 	// matched by class name suffix, is removed and installed again as a new instance, and the
 	// TelviliaCryptoProvider is removed and re-created.
 	StringBuffer sb = new StringBuffer();
	
	// A snapshot array; later removals do not change it, so the loop below works on the state
	// before the reset.
	Provider[] providers = Security.getProviders(); 
	int n=providers.length;

	if(LOGGER.isDebugEnabled())
	{
		sb.setLength(0);
		sb.append("Before ResetCryptoProviders, ");
		sb.append("installed Security Providers:");
		sb.append("\n");
		sb.append("=============================");
		for (int i=0;i<n;i++)
		{
	  	sb.append("\n");
	  	sb.append("\t");
	  	sb.append(i+1);
	  	sb.append(": ");
			sb.append(providers[i].getName());
			sb.append(",");
			sb.append(providers[i].getVersion());
		}
		sb.append("\n");
		sb.append("=============================");
		LOGGER.debug(sb.toString());
	}
		
  sb.setLength(0);
  String _SunPCSCProviderName   = null;
	String _SunPCSCProviderClassName = null;
	String _SunMSCAPIProviderName = null;
	String _SunMSCAPIProviderClassName = null;
	int i;
	// When several providers end with the same suffix, the last one found is the one whose name
	// and class are kept.
	for (i=0;i<n;i++)
	{
		boolean delete = false;
		if (providers[i].getClass().getName().endsWith("SunPCSC") )
		{
			_SunPCSCProviderName   = providers[i].getName();
			_SunPCSCProviderClassName = providers[i].getClass().getName();
			delete = true;
		}
		else if (providers[i].getClass().getName().endsWith("SunMSCAPI") )
		{
			_SunMSCAPIProviderName   = providers[i].getName();
			_SunMSCAPIProviderClassName = providers[i].getClass().getName();
			delete = true;
		}
		if(delete)
		{
			sb.append("Reinstalling provider ");
			sb.append(providers[i].getName());
			sb.append(",");
			sb.append(providers[i].getVersion());
			sb.append(" (");
			sb.append(providers[i].getClass().getName());
			sb.append(")");
			sb.append(" ...");
			sb.append("\n");
		}
	}
	if(LOGGER.isDebugEnabled()) LOGGER.debug(sb.toString());
	
	// Removal before re-adding matters because Security.addProvider does nothing and returns -1
	// for a name already installed. Re-added providers go to the end of the preference order.
	if(_SunPCSCProviderName != null)   Security.removeProvider(_SunPCSCProviderName);
	if(_SunMSCAPIProviderName != null) Security.removeProvider(_SunMSCAPIProviderName);
	// Removing a name that is not installed has no effect. The provider removed here is installed
	// again by Util.GetTelviliaProvider below.
	Security.removeProvider("TelviliaCryptoProvider");
	
	if(_SunPCSCProviderName != null)
	{
		// A new instance is made through the no-argument constructor; any failure surfaces as one
		// of the exceptions this method declares.
		Class clazz = Class.forName(_SunPCSCProviderClassName);
		Provider p = (Provider) clazz.newInstance();
		Security.addProvider(p);
	}
	if(_SunMSCAPIProviderName != null)
	{
		Class clazz = Class.forName(_SunMSCAPIProviderClassName);
		Provider p = (Provider) clazz.newInstance();
		Security.addProvider(p);
	}
	Util.GetTelviliaProvider();
	
	// Record installed cryptographic service providers.
	providers = Security.getProviders(); 
	n=providers.length;
	if(LOGGER.isDebugEnabled())
	{
		sb.setLength(0);
		sb.append("After ResetCryptoProviders, ");
		sb.append("installed Security Providers:");
		sb.append("\n");
		sb.append("=============================");
		for (i=0;i<n;i++)
		{
	  	sb.append("\n");
	  	sb.append("\t");
	  	sb.append(i+1);
	  	sb.append(": ");
			sb.append(providers[i].getName());
			sb.append(",");
			sb.append(providers[i].getVersion());
		}
		sb.append("\n");
		sb.append("=============================");
		LOGGER.debug(sb.toString());
	}
}

//-----------------------------------------------------------------------------
public XmlResourceBundle getXRB()
//-----------------------------------------------------------------------------
{
	return XRB;
}

//=============================================================================
public static class ToolBarPanel extends PanelWithGradientPaint
//=============================================================================
{
	/**
	 * The component into which this toolbar inserts itself; setPlacement_ removes and re-adds it
	 * there.
	 */
	protected JPanel ParentPanel;
	protected String Placement; // "North", "South", "West", "East"
	/**
	 * Holds only the buttons of enabled sources, always in the order MSCAPI, P12, P11, which is
	 * also their order in the grid.
	 */
	protected ArrayList      ButtonList;

	protected ToolsButton MSCAPIButton;
	protected ToolsButton P12FileButton;
	protected ToolsButton P11DeviceButton;
	
	/**
	 * Read for the enable flags, icon size and resource bundle; it has to be fully set up before
	 * this constructor runs.
	 */
	private final ChooseSignerKeyComponent owner;
	
	//---------------------------------------------------------------------------
	public ToolBarPanel(ChooseSignerKeyComponent owner, JPanel parent, String placement)
	//---------------------------------------------------------------------------
	{
		// The FlowLayout is replaced by a BorderLayout as soon as setPlacement_ runs.
		super(new FlowLayout());
		
		this.owner = owner;
		
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), ""));
		setOpaque(true);

		ParentPanel = parent;

		ButtonList = new ArrayList();

		if(owner.EnableMSCAPI)
		{
			// The normal and selected icons come from the same resource; with size 48 the names
			// are ".../48/MSCAPI_48.png", ".../48/MSCAPI_disabled_48.png" and
			// ".../48/MSCAPI_rollover_48.png".
			ImageIcon icon      = AppAssistant.LoadImageIcon(this, createResourceName("MSCAPI"   , ""        , owner.IconSize), "");
			ImageIcon disicon   = AppAssistant.LoadImageIcon(this, createResourceName("MSCAPI"   , "disabled", owner.IconSize), "");
			ImageIcon rollicon  = AppAssistant.LoadImageIcon(this, createResourceName("MSCAPI"   , "rollover", owner.IconSize), "");
			ImageIcon selicon   = AppAssistant.LoadImageIcon(this, createResourceName("MSCAPI"   , ""        , owner.IconSize), "");
			MSCAPIButton   = new ToolsButton( icon, disicon, rollicon, selicon ); // ToolsButton
			MSCAPIButton.setName("MSCAPIButton");
			MSCAPIButton.setActionCommand("ACTION_MSCAPI");
			GUI_.SetHtmlTooltip(MSCAPIButton, owner.getXRB().getString("tooltip.html.MSCAPI.bold"), owner.getXRB().getString("tooltip.html.MSCAPI.normal"));
			ButtonList.add(MSCAPIButton);
		}

		if(owner.EnableP12File)
		{
			ImageIcon icon      = AppAssistant.LoadImageIcon(this, createResourceName("P12"      , ""        , owner.IconSize), "");
			ImageIcon disicon   = AppAssistant.LoadImageIcon(this, createResourceName("P12"      , "disabled", owner.IconSize), "");
			ImageIcon rollicon  = AppAssistant.LoadImageIcon(this, createResourceName("P12"      , "rollover", owner.IconSize), "");
			ImageIcon selicon   = AppAssistant.LoadImageIcon(this, createResourceName("P12"      , ""        , owner.IconSize), "");
			P12FileButton  = new ToolsButton( icon, disicon, rollicon, selicon ); // ToolsButton
			P12FileButton.setName("P12FileButton");
			P12FileButton.setActionCommand("ACTION_P12FILE");
			GUI_.SetHtmlTooltip(P12FileButton, owner.getXRB().getString("tooltip.html.P12File.bold"), owner.getXRB().getString("tooltip.html.P12File.normal"));
			ButtonList.add(P12FileButton);
		}
		
		if(owner.EnableP11Device)
		{
			ImageIcon icon      = AppAssistant.LoadImageIcon(this, createResourceName("P11"      , ""        , owner.IconSize), "");
			ImageIcon disicon   = AppAssistant.LoadImageIcon(this, createResourceName("P11"      , "disabled", owner.IconSize), "");
			ImageIcon rollicon  = AppAssistant.LoadImageIcon(this, createResourceName("P11"      , "rollover", owner.IconSize), "");
			ImageIcon selicon   = AppAssistant.LoadImageIcon(this, createResourceName("P11"      , ""        , owner.IconSize), "");
			P11DeviceButton = new ToolsButton( icon, disicon, rollicon, selicon ); // ToolsButton
			P11DeviceButton.setName("P11DeviceButton");
			P11DeviceButton.setActionCommand("ACTION_P11DEVICE");
			GUI_.SetHtmlTooltip(P11DeviceButton, owner.getXRB().getString("tooltip.html.P11Device.bold"), owner.getXRB().getString("tooltip.html.P11Device.normal"));
			ButtonList.add(P11DeviceButton);
		}
		
		int n = ButtonList.size();
		for(int i = 0; i < n; i++)
		{
			ToolsButton button = (ToolsButton) ButtonList.get(i);
			button.customize();
		}

		// Applied through the event dispatch thread, so the toolbar may appear in its parent only
		// after the constructor has returned.
		setPlacement(placement);
	}
	
	//---------------------------------------------------------------------------
	public void setPlacement(String placement)
	//---------------------------------------------------------------------------
	{
		// Wraps setPlacement_ so layout changes always run on the event dispatch thread, whatever
		// thread calls this.
		Runnable r = new Runnable()
		{
			public void run()
			{
				setPlacement_(placement);
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}

	//---------------------------------------------------------------------------
	protected void setPlacement_(String placement)
	//---------------------------------------------------------------------------
	{
		Placement = placement;
		
		// Removing a component that is not a child has no effect in Swing, so the first call and
		// any later call both leave exactly one copy of the toolbar.
		ParentPanel.remove(this);
				
		int n = ButtonList.size();
		
		JPanel holder = new JPanel();
		holder.setOpaque(false);
		
		setLayout(new BorderLayout());
		// North or South gives one row with a column per button, anchored West; West or East gives
		// one column with a row per button, anchored North. For example three buttons at "East"
		// use GridLayout(3, 1).
		if(placement.equals("North") || placement.equals("South"))
		{
			holder.setLayout(new GridLayout(1, n));
			add(holder, "West");
		}
		else
		{
			holder.setLayout(new GridLayout(n, 1));
			add(holder, "North");
		}
		
		for(int i = 0; i < n; i++)
		{
			// Each button's wrapper panel is added instead of the button, so the border set by
			// activate is drawn around it.
			JPanel panel = ((ToolsButton) ButtonList.get(i)).Panel;
			panel.setOpaque(false);
			holder.add(panel);
		}

		holder.revalidate();
		holder.repaint();
		
		setOpaque(false);
		revalidate();
		repaint();
		
		// Placement doubles as the BorderLayout constraint, which is why only the four side names
		// are accepted.
		ParentPanel.add(this, Placement);
		ParentPanel.revalidate();
		ParentPanel.repaint();
	}

	//---------------------------------------------------------------------------
	public String getPlacement()
	//---------------------------------------------------------------------------
	{
		return Placement;
	}

	//---------------------------------------------------------------------------
	public void setEnabledAll(boolean enable)
	//---------------------------------------------------------------------------
	{
		// Enables or disables every button of an enabled source; other sources have no button to
		// change.
		int n = ButtonList.size();
		for(int i=0; i<n; i++)
		{
			((ToolsButton) ButtonList.get(i)).setEnabled(enable);
		}
	}

	//---------------------------------------------------------------------------
	protected String createResourceName(String name, String type, String size)
	//---------------------------------------------------------------------------
	{
		// An empty type is left out with its underscore, so ("P12", "", "32") gives
		// ".../32/P12_32.png" and ("P12", "rollover", "32") gives ".../32/P12_rollover_32.png".
		StringBuffer sb = new StringBuffer();
		// medias/images/common/gui/xrb/ChooseSignerKeyComponent/48/MSCAPI_48.png
		sb.append("medias/images/common/gui/xrb/ChooseSignerKeyComponent/");
		sb.append(size);
		sb.append("/");
		sb.append(name);
		sb.append("_");
		if(!Util.Empty(type))
		{
			sb.append(type);
			sb.append("_");
		}
		sb.append(size);
		sb.append(".png");
		
		String s = sb.toString();
		return s;
	}

} // End of ToolBarPanel

//=============================================================================
public static class ToolsButton extends Button
//=============================================================================
{
	/**
	 * The icons and border are kept so activate and passivate can switch between the normal and
	 * the selected look.
	 */
	protected ImageIcon   Icon;
	protected ImageIcon   RollIcon;
	protected ImageIcon   SelIcon;
	protected Border      Border;
	protected JPanel      Panel;
	
	//---------------------------------------------------------------------------
	public ToolsButton(ImageIcon icon, ImageIcon disabledicon, ImageIcon rollovericon, ImageIcon selectedicon)
	//---------------------------------------------------------------------------
	{
		super();
		
		setIcon(icon);
		setDisabledIcon(disabledicon);
		setRolloverIcon(rollovericon);
		setSelectedIcon(selectedicon);
		
		Icon      = icon;
		RollIcon  = rollovericon;
		SelIcon   = selectedicon;

		Border      = GUI_.GetCompoundBorder();
		
		// Every button lives in its own panel; borders are set on that panel, not on the button
		// itself.
		Panel = new JPanel(new BorderLayout());
		Panel.setOpaque(true);
		Panel.add(this, "Center");
	}
	
	//---------------------------------------------------------------------------
	public void passivate()
	//---------------------------------------------------------------------------
	{
		// Back to the normal look: no border and the normal icon; activate does the reverse with
		// the compound border and the selected icon.
		Panel.setBorder(null);
		setIcon(Icon);
		setRolloverIcon(RollIcon);
	}
	
	//---------------------------------------------------------------------------
	public void activate()
	//---------------------------------------------------------------------------
	{
		Panel.setBorder(Border);
		setIcon(SelIcon);
		setRolloverIcon(RollIcon);
	}

	//---------------------------------------------------------------------------
	public void customize()
	//---------------------------------------------------------------------------
	{
		// Makes the button transparent and borderless so only its icon shows on the gradient
		// toolbar.
		setOpaque(false);
		setBorderPainted(false);
	}
} // End of ToolsButton

//=============================================================================
public static class MSCAPIPanel extends JPanel
//=============================================================================
{
	protected CertificateFeedbackPanel CertificateFeedbackPanel;
	protected TitledBorder             TitledBorder;
	protected CertificateTable         Table;
	private final ChooseSignerKeyComponent owner;
	
	//---------------------------------------------------------------------------
	public MSCAPIPanel(ChooseSignerKeyComponent owner)
	//---------------------------------------------------------------------------
	{
		super(new BorderLayout());
		
		this.owner = owner;

		// The outer border carries the panel title; the second TitledBorder created next frames
		// the feedback panel and is retitled by CertificateTable.rowSelected.
		TitledBorder border = GUI_.GetTitledBorder();
		border.setTitle( owner.getXRB().getString("MSCAPI.panel.title") );
		setBorder(border);

		TitledBorder = GUI_.GetTitledBorder();
		
		CertificateFeedbackPanel = new CertificateFeedbackPanel();
		
		final JPanel tableholderpanel = new JPanel(new BorderLayout());
		// The table receives the holder panel and the feedback pieces before its scroll pane is
		// added to that holder.
		Table = owner.createCertificateTable(tableholderpanel, TitledBorder, CertificateFeedbackPanel);
		JScrollPane scrollpane = new JScrollPane(Table);
		tableholderpanel.add(scrollpane, "Center");
		add(tableholderpanel, "Center");

		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.setBorder(GUI_.GetEmptyBorder(5, 5, 5, 5));
		JPanel panel3 = new JPanel(new BorderLayout());
		panel3.add(CertificateFeedbackPanel, "Center");
		panel3.setBorder(TitledBorder);
		panel2.add(panel3);
		add(panel2,"South");
	}

} // End of Panel

//=============================================================================
public static class P12FilePanel extends JPanel
//=============================================================================
{
	FileChooser             FileChooser;
	private final ChooseSignerKeyComponent owner;

	//---------------------------------------------------------------------------
	public P12FilePanel(ChooseSignerKeyComponent owner)
	//---------------------------------------------------------------------------
	{
		super(new BorderLayout());
		
		this.owner = owner;

		TitledBorder border = GUI_.GetTitledBorder();
		border.setTitle( owner.getXRB().getString("P12File.panel.title") );
		setBorder(border);

		FileChooser = new FileChooser();
		// Files only and no approve or cancel buttons, so the choice is read through
		// getSelectedFile by getSelectedObject and the save logic.
		FileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileChooser.setControlButtonsAreShown(false);
		String desc = owner.getXRB().getString("P12File.panel.filefilter");
		// The filter accepts files by these extensions with the localized description from the
		// bundle.
		String[] sa = {"p12", "pfx", "P12", "P12"};
		FileChooserFilter filter = new FileChooserFilter(sa, desc);		
		FileChooser.setFileFilter(filter);
		
		add(FileChooser);
	}

} // End of Panel

//=============================================================================
public static class P11DevicePanel extends JPanel
//=============================================================================
{
	protected CertificateFeedbackPanel CertificateFeedbackPanel;
	protected TitledBorder             TitledBorder;
	protected CertificateTable         Table;
	private final ChooseSignerKeyComponent owner;
	
	//---------------------------------------------------------------------------
	public P11DevicePanel(ChooseSignerKeyComponent owner)
	//---------------------------------------------------------------------------
	{
		super(new BorderLayout());
		
		this.owner = owner;

		// Built like MSCAPIPanel, with its own title, feedback panel and table, but filled by
		// exploreSigningKeysInP11Device.
		TitledBorder border = GUI_.GetTitledBorder();
		border.setTitle( owner.getXRB().getString("P11Device.panel.title") );
		setBorder(border);

		TitledBorder = GUI_.GetTitledBorder();
		
		CertificateFeedbackPanel = new CertificateFeedbackPanel();
		
		final JPanel tableholderpanel = new JPanel(new BorderLayout());
		Table = owner.createCertificateTable(tableholderpanel, TitledBorder, CertificateFeedbackPanel);
		JScrollPane scrollpane = new JScrollPane(Table);
		tableholderpanel.add(scrollpane, "Center");
		add(tableholderpanel, "Center");

		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.setBorder(GUI_.GetEmptyBorder(5, 5, 5, 5));
		JPanel panel3 = new JPanel(new BorderLayout());
		panel3.add(CertificateFeedbackPanel, "Center");
		panel3.setBorder(TitledBorder);
		panel2.add(panel3);
		add(panel2,"South");		
	}

} // End of Panel

//===========================================================================
public static class CertificateTable extends Table2 implements ComponentWithXRB
//===========================================================================
{
	protected TitledBorder             TitledBorder;
	protected CertificateFeedbackPanel CertificateFeedbackPanel;
	protected XmlResourceBundle        XRB;

	//--------------------------------------------------------------------------
	public CertificateTable(String[] columnnames, int[] columnwidths, final JPanel tableholderpanel, XmlResourceBundle xrb, TitledBorder titledborder, CertificateFeedbackPanel certificatefeedbackpanel)
	//--------------------------------------------------------------------------
	{
		super(columnnames, columnwidths);
		setTableHolderPanel(tableholderpanel);
		XRB                      = xrb;
		TitledBorder             = titledborder;
		CertificateFeedbackPanel = certificatefeedbackpanel;

		// One renderer instance serves every column; it picks its content by the real column
		// index.
		TCR tcr = new TCR();
		TableColumnModel tcm = getColumnModel();
		for(int i=0; i<tcm.getColumnCount(); i++) tcm.getColumn(i).setCellRenderer(tcr);
		
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{final String getMethod_getName = "mouseClicked";
				try
				{
					// A single left click on a selected row refreshes the border title and
					// feedback panel.
					if(e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1)
					{
						int rowindex = getSelectedRow();
						if(rowindex != -1)
						{
							rowSelected();
						}
					}
				}
				catch(Throwable t)
				{
					LOGGER.error("Got throwable in " + getMethod_getName, t);
				}
			}
		});
		
		addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{final String getMethod_getName = "keyPressed";
				try
				{
					int keycode = e.getKeyCode();
					// Arrow keys also trigger the refresh; together with the selection listener,
					// rowSelected can run more than once per change, which only repeats the same
					// title and certificate update.
					if(keycode==KeyEvent.VK_UP || keycode==KeyEvent.VK_DOWN)
					{
						rowSelected();
					}
				}
				catch(Throwable t)
				{
					LOGGER.error("Got throwable in " + getMethod_getName, t);
				}
			}
		});

		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Intermediate events while a selection is being dragged are skipped, so the
				// feedback updates once the selection settles.
				if(e.getValueIsAdjusting()) return;
				rowSelected();
			}
		});

	} // End of Constructor

	//--------------------------------------------------------------------------
	public void addCertificateToTable(X509Certificate certificate)
	//--------------------------------------------------------------------------
	{
		addCertificateToTable(certificate, (P11Item) null);
	}

	//--------------------------------------------------------------------------
	public void addCertificateToTable(X509Certificate certificate, P11Item p11item)
	//--------------------------------------------------------------------------
	{
		// If hashing fails the fingerprint stays null and the row is still added, but such a row
		// can never be matched by setSelectedRowBySHA256FingerPrint.
		String sha256fingerprint = null;
		try
		{
			sha256fingerprint = Util.SHA256FingerPrint(certificate);
		}
		catch(Exception e) // java.security.cert.CertificateEncodingException
		{
		}

		// Row layout: column 0 subject common name, 1 certificate, 2 P11Item or null, 3
		// fingerprint; the getters below read by these indexes.
		final SqlRow row = new SqlRow(getRowCount());
		String subject = CommonUtils.ParseCommonName(CommonUtils.X509SubjectName2XMLString(certificate));
		row.addElement(subject);
		row.addElement(certificate);
		row.addElement(p11item);
		row.addElement(sha256fingerprint);

		// The row is added through the event dispatch thread, since exploration can run on the
		// background thread started in propertyChange.
		Runnable r = new Runnable()
		{
			public void run()
			{
				addRow(row);
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}

	//--------------------------------------------------------------------------
	public void clearTable()
	//--------------------------------------------------------------------------
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				clearData();
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}
	
	//--------------------------------------------------------------------------
	public void rowSelected()
	//--------------------------------------------------------------------------
	{
		rowSelected(getSelectedRow());
	}
	//--------------------------------------------------------------------------
	public void rowSelected(int rowindex)
	//--------------------------------------------------------------------------
	{
		// -1, meaning no selected row, leaves the border title and the feedback panel unchanged.
		if(rowindex != -1)
		{
			X509Certificate certificate = (X509Certificate) getCellValueAt(rowindex, 1);

			if(TitledBorder != null)
			{
				String title = null;
				// Certificates with a QC compliance statement are titled as qualified, all others
				// as advanced.
				if(Util.ContainsQcCompliance(certificate))
					title = getXRB().getString("certificate.qualified");
				else
					title = getXRB().getString("certificate.advanced");
				TitledBorder.setTitle( title );
			}

			if(CertificateFeedbackPanel != null) CertificateFeedbackPanel.setCertificate(certificate);
		}
	}

	//--------------------------------------------------------------------------
	public X509Certificate getSelectedCertificate()
	//--------------------------------------------------------------------------
	{
		X509Certificate certificate = null;
		int         rowindex = getSelectedRow();
		if(rowindex != -1) certificate = (X509Certificate) getCellValueAt(rowindex, 1);
		return certificate;
	}

	//--------------------------------------------------------------------------
	public P11Item getSelectedP11Item()
	//--------------------------------------------------------------------------
	{
		P11Item p11item = null;
		int         rowindex = getSelectedRow();
		if(rowindex != -1) p11item = (P11Item) getCellValueAt(rowindex, 2);
		return p11item;
	}

	//--------------------------------------------------------------------------
	public String getSelectedCertificateSHA256FingerPrint()
	//--------------------------------------------------------------------------
	{
		String sha256fingerprint = null;
		int         rowindex = getSelectedRow();
		if(rowindex != -1) sha256fingerprint = (String) getCellValueAt(rowindex, 3);
		return sha256fingerprint;
	}

	//--------------------------------------------------------------------------
	public void setSelectedRowBySHA256FingerPrint(String sha256fingerprint)
	//--------------------------------------------------------------------------
	{
		// The selection is cleared first, so a fingerprint that matches no row leaves nothing
		// selected; only the first matching row is selected.
		clearSelection();
		
		if(sha256fingerprint == null) return; // if sha256fingerprint is null, nothing is selected
	
		int n = getRowCount();
		for(int i=0; i<n; i++)
		{
			String s = (String) getCellValueAt(i, 3);
			if(sha256fingerprint.equals(s))
			{
				setRowSelectionInterval(i, i);
				changeSelection(i, 0, false, false);
				return;
			}
		}
	}

	//--------------------------------------------------------------------------
	protected javax.swing.table.TableCellRenderer getTableCellRenderer()
	//--------------------------------------------------------------------------
	{
		// Each call returns a new renderer instance.
		return new TCR();
	}

	//------------------------------------------------------------------------
	public XmlResourceBundle getXRB()
	//------------------------------------------------------------------------
	{
		return XRB;
	}

} // End of CertificateTable

//=============================================================================
public static class TCR extends TableCellRenderer
//=============================================================================
{
	//---------------------------------------------------------------------------
	TCR()
	//---------------------------------------------------------------------------
	{
	}

	//---------------------------------------------------------------------------
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  //---------------------------------------------------------------------------
	{
		// Renderer components are reused across cells, so the icon is reset on every call before
		// the text is set.
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		JLabel label = (JLabel) c;
		label.setIcon(null);

		try
		{
		  // The view column is mapped to the real column, so moved columns still get the right
		  // content.
		  int colindex = ((Table2) table).getRealColumnIndex(column);
					
			Table2 table2 = (Table2) table;
			// Values always come from model columns 1 and 2 of the row, not from the cell's own
			// value.
			Object o = table2.getCellValueAt(row, 1);
			P11Item p11item         = (P11Item) table2.getCellValueAt(row, 2);
			String tooltip = null;
			if(o instanceof X509Certificate)
			{
				X509Certificate certificate = (X509Certificate) o;
				
			  if(colindex==0)
			  {
					label.setText( CommonUtils.ParseSubjectCommonName(certificate) );
					if(p11item==null)
					{
						tooltip = XMLTreeViewerPanel.CreateHtmlToolTip2(CommonUtils.X509SubjectName2XMLString(certificate), ",");
					}
					else
					{
						// For a device row the closing tag of the subject tooltip is replaced,
						// appending e.g. "<p>(Card [1]<br></br>/opt/lib/p11.so)</p></HTML>".
						tooltip = XMLTreeViewerPanel.CreateHtmlToolTip2(CommonUtils.X509SubjectName2XMLString(certificate), ",");
						StringBuffer sb = new StringBuffer();
						sb.append("<p>(");
						sb.append(p11item.DeviceName);
						sb.append(" [");
						sb.append(p11item.Slot);
						sb.append("]");
						sb.append("<br></br>");
						sb.append(p11item.DeviceLibraryFile);
						sb.append(")</p>");
						sb.append("</HTML>");
						tooltip = Util.Replace(tooltip, "</HTML>", sb.toString());
					}
					label.setToolTipText(tooltip);
				}
				else if(colindex==1)
				{
					label.setText( CommonUtils.ParseIssuerCommonName(certificate) );
					tooltip = XMLTreeViewerPanel.CreateHtmlToolTip2(CommonUtils.X509IssuerName2XMLString(certificate), ",");
			  	label.setToolTipText(tooltip);
				}
				else if(colindex==2)
				{
					// Columns 2 and 3 show the certificate's notBefore and notAfter dates as short
					// dates, with the same text as tooltip.
					Date date = certificate.getNotBefore();
					label.setText( UTIL_.GetFormattedShortDate(date) );
					label.setToolTipText( UTIL_.GetFormattedShortDate(date) );
				}
				else if(colindex==3)
				{
					Date date = certificate.getNotAfter();
					label.setText( UTIL_.GetFormattedShortDate(date) );
					label.setToolTipText( UTIL_.GetFormattedShortDate(date) );
				}
			}
		}
		catch(Throwable t)
		{
			// Any throwable is passed to UTIL_.RunExcOrErr, and the label is returned with
			// whatever had been set before the failure.
			UTIL_.RunExcOrErr(t);
		}
 		return label;
	}

} // End of TCR

//=============================================================================
public static class P11Item
//=============================================================================
{
	/**
	 * Filled from the explored device and slot; createPropertiesForSetSignerKeyData turns Slot
	 * into text with Slot + "".
	 */
	public String  DeviceName;
	public String  DeviceLibraryFile;
	public Long    Slot;
	public P11Item(String devicename, String devicelibraryfile, Long slot)
	//---------------------------------------------------------------------------
	{
		DeviceName        = devicename;
		DeviceLibraryFile = devicelibraryfile;
		Slot              = slot;
	}
	
} // End of P11Item

} // End of ChooseSignerKeyComponent
