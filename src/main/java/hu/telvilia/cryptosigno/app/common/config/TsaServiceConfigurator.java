/*
 * Holds the settings for reaching a time-stamping service and builds the client that talks to it.
 * getConfigEntries declares seven entries: server address, port, service URL, user name and
 * password, and a PKCS12 keystore file and its password. checkConfig validates them as a group.
 * createDefaultTimeStampHandler turns the stored Properties into the nested TimeStampHandler,
 * which uses the URL when one is set and otherwise address plus port. The nested CSP panel edits
 * the entries and adds a test button that sends a real request for fixed bytes on a background
 * thread and shows the reply in a modal dialog. checkConfig reads the settings panel's password
 * fields, so the panels built in the constructor must exist before it is called.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.timestamp.AbstractTimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.timestamp.DefaultTimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.gui.TimeStampViewerPanel;
import hu.telvilia.cryptosigno.app.common.gui.XMLTreeViewerPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.swing.JButton;
import javax.swing.JDialog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.Worker;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.CardPanel;
import telvilia.gui.ComboBoxWithID;
import telvilia.gui.InputComboField;
import telvilia.gui.InputField;
import telvilia.gui.InputFileNameField;
import telvilia.gui.InputPassword2Field;
import telvilia.gui.InputTextArea;
import telvilia.gui.InputTextField;
import telvilia.tsa.asn.tsp.TimeStampReq;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.tsa.tsp.client.TSAClient;
import telvilia.util.UTIL_;

/** Időbélyegző szolgáltatás adatait tartalmazó konfigurátor.
 */
public class TsaServiceConfigurator extends AbstractConfigurator
{
	/* Logger */
	protected static Log LOGGER = LogFactory.getLog(TsaServiceConfigurator.class.getName());


	/** Időbélyegző szolgáltatás IP címe paraméter.
	 */
	public static final String TSA_ADDRESS 			= "TSA_ADDRESS";

	/** Időbélyegző szolgáltatás portja paraméter.
	 */
	public static final String TSA_PORT 			= "TSA_PORT";

	/** Időbélyegző szolgáltatás URL címe paraméter.
	 */
	public static final String TSA_URL 				= "TSA_URL";
    

	/** Időbélyegző szolgáltatás authentikációhoz felhasználói név paraméter.
	 */
	public static final String USER_NAME 			= "USER_NAME";
	
	
	/** Időbélyegző szolgáltatás authentikációhoz jelszó paraméter.
	 */
	public static final String USER_PWD 			= "USER_PWD";

	
	/** Időbélyegző szolgáltatás SSL kliens authentikációhoz kulcstároló (PKCS12) állományának neve paraméter.
	 */
	public static final String PFX_FILE 			= "PFX_FILE";

	
	/** Időbélyegző szolgáltatás SSL kliens authentikációhoz kulcstároló (PKCS12) állományhoz jelszó paraméter.
	 */
	public static final String PFX_PWD 				= "PFX_PWD";


	/**
	 * Not among the entries returned by getConfigEntries, so the settings panel never shows it.
	 * getKeyManagers still reads it and, when it is non-empty, loads the keystore from this URL
	 * instead of from PFX_FILE.
	 */
	public static final String PFX_URL 				= "PFX_URL";


	/** Konstruktor.
	 * 
	 * A default könyvtárt használja ('config/tsaservice').
	 * A default filé nevet használja ('config.cfg').
	 */
	public TsaServiceConfigurator (App app)
	{
		// Delegates with the default subdirectory and file name, and no signer.
		this (app, "config/tsaservice", "config.cfg");
	}	

	
	/** Konstruktor.
	 * 
	 * Nem használ aláíró modult.
	 */
    public TsaServiceConfigurator (App app, String subdir, String filename)  throws NullPointerException
    {
    	// The cast picks the four-argument overload and passes no signer.
    	this (app, subdir, filename, (ConfigSigner)null);
    }

    
	/** Konstruktor.
	 */
    public TsaServiceConfigurator (App app, String subdir, String filename, ConfigSigner configsigner)  throws NullPointerException
    {
		// Must come first so the base class is initialised with the signer before the fields below
		// are assigned.
		this (configsigner);

		// Only app and filename are checked; a null subdir is accepted as it is.
		if (app == null) throw new NullPointerException ("null app");
		if (filename == null) throw new NullPointerException ("null filename");
		// Must be set before the panels are built, because getConfigEntries and
		// createSettingsPanel both call Assistant.translateIt.
		Assistant = app.getAssistant();

		SubDir = subdir;
		FileName = filename;
		

		// Builds two separate panels, each with its own field instances, through
		// createSettingsPanel. It does this on the Swing event thread because they are Swing
		// components.
		Runnable r = new Runnable ()
		{
			public void run ()
		    {
        		SettingsPanel 			= createSettingsPanel ();
        		ModalSettingsPanel 		= createSettingsPanel ();
		    }
		};
		SwingHelper.RunOnEventDispatchThread (r);        		

    }

    
    /** Konstruktor protected hivatkozáshoz.
     */
    protected TsaServiceConfigurator (ConfigSigner configsigner)
    {
    	super (configsigner);
    }

    
	/** Konfigurációs elemek összeállítása.
	 */
	public Vector getConfigEntries ()
	{
		Vector v = new Vector ();
		
		getAssistant ().getApp ();
		
		/* időbélyeg szerver IP címe */
		ConfigEntry configentry = new ConfigEntry (TSA_ADDRESS, Assistant.translateIt ("időbélyeg szerver IP cím vagy DNS név"), "127.0.0.1");
		configentry.setLabelText (Assistant.translateIt ("Időbélyeg szerver IP:"));
		v.addElement (configentry);
		
		/* időbélyeg szerver portszáma */
		configentry = new ConfigEntry (TSA_PORT, Assistant.translateIt ("időbélyeg szerver port"), "318");
		// The port default is kept as a string; checkConfig and CreateDefaultTimeStampHandler are
		// the places that parse it with Integer.parseInt.
		configentry.setLabelText (Assistant.translateIt ("Időbélyeg szerver port:"));
		v.addElement (configentry);
		
		/* időbélyeg szolgáltatás URL paramétere */
		configentry = new ConfigEntry (TSA_URL, Assistant.translateIt ("időbélyeg szolgáltatás URL"), null);
		// When this entry is non-empty, CreateDefaultTimeStampHandler uses it and ignores address
		// and port.
		configentry.setLabelText (Assistant.translateIt ("Időbélyeg szolgáltatás URL:"));
		v.addElement (configentry);
		
		/* authentikációhoz felhasználói név (név/jelszó típusú authentikáció esetén) */
		configentry = new ConfigEntry (USER_NAME, Assistant.translateIt ("felhasználói név (név/jelszó típusú authentikáció esetén)"), null);
		configentry.setLabelText (Assistant.translateIt ("Felhasználó:"));
		v.addElement (configentry);

		/* authentikációhoz hozzá rendelt jelszó (név/jelszó típusú authentikáció esetén) */
		configentry = new ConfigEntry (USER_PWD, Assistant.translateIt ("jelszó (név/jelszó típusú authentikáció esetén)"), null);
		configentry.setLabelText (Assistant.translateIt ("Jelszó:"));
		// Marks the entry as secret; CSP.createInputField still chooses its own two-field password
		// input for this key.
		configentry.isPassword (true);
		v.addElement (configentry);
		
		/* SSL kliens authentikációhoz kulcstároló fájl neve */
		configentry = new ConfigEntry (PFX_FILE, Assistant.translateIt ("kulcstároló fájl (SSL kliens authentikáció esetén)"), null);
		configentry.setLabelText (Assistant.translateIt ("Kulcstároló fájl:"));
		v.addElement (configentry);
		
		/* SSL kliens authentikációhoz kulcstároló fájl jelszava */
		configentry = new ConfigEntry (PFX_PWD, Assistant.translateIt ("jelszó a kulcstároló fájlhoz (SSL kliens authentikáció esetén)"), null);
		configentry.setLabelText (Assistant.translateIt ("Kulcstároló jelszó:"));
		configentry.isPassword (true);
		v.addElement (configentry);


		return (v);
	}

	
	/** Alapértelmezések letárolása.
	 */
	public void furtherDefaultConfig (Properties properties) throws NormalAppAlertException
	{
		// NOP
	}

	
	/** Adott konfigurátor igényeinek megfelelő beállítási panelt hoz létre.
	 */
	public ConfigSettingsPanel createSettingsPanel ()
	{
		// Passes the configurator twice. The TsaServiceConfigurator reference lets the panel call
		// createDefaultTimeStampHandler and getConfigManager; the AbstractConfigurator reference
		// goes to the base panel.
		return new CSP (this, this, Assistant.translateIt ("Időbélyegzés paraméterek"));
	}

	
	/**
	 * Settings panel that swaps in special input fields for some keys and adds the time-stamp test
	 * button and the digest algorithm selector.
	 */
	public static class CSP extends ConfigSettingsPanel
	{
		/**
		 * Typed reference used by the test dialog to build the handler and to reach the config
		 * manager.
		 */
		final TsaServiceConfigurator tsaConfigurator;
		
		protected JButton TestButton;
		protected ComboBoxWithID DigestAlgForTimeStampsCombo;

		/**
		 * Results of the latest test run, cleared at the start of each run. The raw reply is kept
		 * even when it cannot be parsed, so the save button can still write it.
		 */
		protected byte[] LastReceivedTimeStampDER;
		protected TimeStampResp LastReceivedTimeStamp;
		protected byte[] LastReceivedCAReply;

		public CSP (TsaServiceConfigurator tsaConfigurator, AbstractConfigurator configurator, String paneltitle) throws NullPointerException
		{
			super (configurator, paneltitle);
			this.tsaConfigurator = tsaConfigurator;
		}

		/** Létrehozza a beviteli komponenst.
		 */
		protected InputField createInputField (ConfigEntry configentry)
		{
			// Chooses the field type by entry key. For PFX_FILE, a file-name chooser is used only
			// when file access is available; otherwise a plain text field is used. Unmatched keys
			// fall back to the base implementation.
			AppAssistant ass = getAssistant ();
			int textwidth = Configurator.getSettingsPanelTextWidth ();
			
			InputField inputfield = null;

			if (configentry.getKey().equals (PFX_FILE))
			{
				if (Configurator.checkFileAccessible ())
				{
					InputFileNameField inputfilenamefield = new InputFileNameField (1000, textwidth);
					inputfilenamefield.getRealComponentAsJComponent().setToolTipText (configentry.getExplanation ());
					inputfield = inputfilenamefield;
				}
				else {
					InputTextField inputtextfield = new InputTextField ("", 1000, textwidth);
					inputtextfield.setToolTipText (configentry.getExplanation ());
					inputfield = inputtextfield;
				}
			}
	        else if (configentry.getKey().equals (PFX_PWD))
			{
	        	int col = 1000;
	        	// Accepts up to 1000 characters with half the standard width as visible columns,
	        	// for example textwidth 60 gives 60/2-5 = 25. Two fields are shown side by side,
	        	// which is why the width is halved.
	        	int visiblecol = textwidth/2-5;
	        	InputPassword2Field inputpasswordfield = new InputPassword2Field (ass.getApp(), col, visiblecol);
	        	inputpasswordfield.setToolTipText (configentry.getExplanation ());
	            inputfield = inputpasswordfield;
			}
	        else if (configentry.getKey().equals (USER_PWD))
			{
	        	int col = 1000;
	        	int visiblecol = textwidth/2-5;
	        	InputPassword2Field inputpasswordfield = new InputPassword2Field (ass.getApp(), col, visiblecol);
	        	inputpasswordfield.setToolTipText (configentry.getExplanation ());
	            inputfield = inputpasswordfield;
			}
	        else if (configentry.getKey().equals ("PROFILE_ENABLED"))
			{
				ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField ();
				inputlogicalfield.setToolTipText (configentry.getExplanation ());
	            inputfield = inputlogicalfield;
			}
	        else {
	        	inputfield = super.createInputField (configentry);
	        }
			
	        // Every branch names its field after the key, so the field can be located by entry
	        // key.
	        inputfield.setName (configentry.getKey());
			return inputfield;
		}
		
		protected void initGUI2 ()
		{
			// The digest selector is read when the button is clicked, not when it is created, so
			// the user's latest choice is used.
			AppAssistant ass = getAssistant ();

	        JButton testbutton = ButtonFactory.CreateButton (36, ass.getApp(), "teszt", "teszt", "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator#TestButton"); 
	        testbutton.addActionListener (new ActionListener ()
	        {
				public void actionPerformed (ActionEvent e)
				{
					test (getDigestAlgForTimeStampsCombo().getSelectedID());
				}
	        });

	        // Each item is added as an ID and a label, and the ID is what test receives. RIPEMD160
	        // is the only item whose ID and label differ.
	        this.DigestAlgForTimeStampsCombo = new InputComboField ();
	        ass.setAccessibility (DigestAlgForTimeStampsCombo, "lenyomat algoritmus", "időbélyeg kérés készítésénél használandó lenyomat képző algoritmus választó", "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator#DigestAlgForTimeStampsCombo");

	        this.DigestAlgForTimeStampsCombo.addItem ("SHA-1", "SHA-1");
	        this.DigestAlgForTimeStampsCombo.addItem ("SHA-256", "SHA-256");
	        this.DigestAlgForTimeStampsCombo.addItem ("SHA-384", "SHA-384");
	        this.DigestAlgForTimeStampsCombo.addItem ("SHA-512", "SHA-512");
	        this.DigestAlgForTimeStampsCombo.addItem ("MD5", "MD5");
	        this.DigestAlgForTimeStampsCombo.addItem ("RIPEMD160", "RipeMD160");

	        // SHA-1 is preselected.
	        this.DigestAlgForTimeStampsCombo.setSelectedID ("SHA-1");

	        this.TestButton = testbutton;

	        
			// Both controls are inserted at index 0, so the combo, inserted second, ends up ahead
			// of the button. Without file access neither control is added, and no test can be
			// started from this panel.
			if (Configurator.checkFileAccessible ())
			{
		        this.ButtonPanel.add (this.TestButton, 0);
		        this.ButtonPanel.add (this.DigestAlgForTimeStampsCombo, 0);
			}

			/* speciális kezelést kérő mezők kezelése */
			
			ConfigInputLogicalField configinputlogicalfield = (ConfigInputLogicalField)InputFieldsMap.get ("PROFILE_ENABLED");
			// The listener is attached only when the panel has a PROFILE_ENABLED field.
			if (configinputlogicalfield != null)
			{
				configinputlogicalfield.addActionListener (new ActionListener ()
		        {
					public void actionPerformed (ActionEvent e)
					{
						event_PROFILE_ENABLED ();
					}
		        });
			}
		}

		public void refreshGUI (Properties props)
		{
			// After the base class loads values, the enabled state is reapplied so it matches the
			// loaded checkbox value.
			super.refreshGUI (props);
			
			/* speciális kezelést kérő mezők kezelése */
			
			event_PROFILE_ENABLED ();
		}

		/** "PROFILE_ENABLED" mezőn történő változás
		 */
		public void event_PROFILE_ENABLED ()
		{
			// Enables or disables every field except PROFILE_ENABLED and PROFILE_NAME to match the
			// checkbox. Nothing happens when there is no PROFILE_ENABLED field.
			ConfigInputLogicalField cilf = (ConfigInputLogicalField)InputFieldsMap.get ("PROFILE_ENABLED");
			if (cilf != null)
			{
				boolean selected = cilf.isSelected();
				
				Iterator it = InputFieldsMap.keySet().iterator();
				while (it.hasNext())
				{
					String key = (String)it.next();
					if ("PROFILE_ENABLED".equals (key) || "PROFILE_NAME".equals (key)) continue;

					InputField infi = getInputField (key);
					infi.setEnabled (selected);
				}
			}
		}

		
		public JButton getTestButton ()
		{
			return this.TestButton;
		}

		
		public ComboBoxWithID getDigestAlgForTimeStampsCombo ()
		{
			return DigestAlgForTimeStampsCombo;
		}
		

		/** Teszteli a paraméterek érvényességét.
		 */
		public void test (String digestalgname)
	    {
			AppAssistant ass = getAssistant ();
			
			try {
				// Validation runs first; on failure the user sees its message and no dialog or
				// request is created.
				Configurator.checkConfig ();
			}
			catch (NormalAppAlertException nale) {
				ass.normalAppMessage (this, nale.getMessage());
				return;
			}
	    	
			// The digest name is passed through to the request built in the dialog's worker
			// thread.
			final JDialog dialog = createModalDialog (digestalgname);
	        SwingHelper.SetVisible (dialog, true);
	    }
		
		/** Létrehozza a teszt feldolgozására alkalmazott modális ablakot.
		 * 
		 * A létrehozás a swing szálon történik.
		 */
		protected JDialog createModalDialog (final String digestalgname)
		{
			// Builds the dialog on the Swing event thread and reads the result back. Any exception
			// from building it is wrapped in a RuntimeException.
			Worker worker = new Worker ()
			{
				protected Object doWork () throws Throwable
				{
					return (createModalDialog_ (digestalgname));
				}
			};
			SwingHelper.RunOnEventDispatchThread (worker);
			
			JDialog dialog = null;
			try {
				dialog = (JDialog)worker.getResult ();
				return dialog;
			}
			catch (Exception e) {
				throw new RuntimeException (e);
			}
		}

		/** Létrehozza a modális ablakot, swing szálon.
		 */
		protected JDialog createModalDialog_ (final String digestalgname)
		{
			final AppAssistant ass = getAssistant ();
			
			final JDialog dialog_;
			
			JDialog dialog;
			Window parentwindow = null;
			// Uses the enclosing dialog as owner when the panel sits inside one, otherwise the
			// application frame. The dialog is modal either way.
			Dialog parentdialog = AppAssistant.GetParentDialog (this);
			if (parentdialog != null)
			{
				parentwindow = parentdialog;
				dialog = new JDialog (parentdialog, true);
			}
			else {
				parentwindow = ass.getApp().getFrame();
				dialog = new JDialog (ass.getApp().getFrame(), true);
			}
			dialog_ = dialog;
					
		    dialog_.setTitle (ass.translateIt ("Időbélyeg kérés teszt"));
		    
		    // The read-only text area holds the progress log. The card panel switches between it
		    // ("TEXT") and the time-stamp viewer ("TS").
		    final InputTextArea textarea = new InputTextArea (50, 50);
		    textarea.setEditableState (false);
		    
		    final TimeStampViewerPanel timestampviewerpanel = new TimeStampViewerPanel (ass.getApp(), tsaConfigurator.getConfigManager ());
		    
		    final CardPanel cardpanel = new CardPanel ();
		    cardpanel.addCard (textarea, "TEXT");
		    cardpanel.addCard (timestampviewerpanel, "TS");
		    
	        /* buttonpanel */
	        ButtonPanel buttonpanel = new ButtonPanel ();
	        JButton showbutton = ButtonFactory.CreateButton (25, ass.getApp(), "megnéz", "időbélyeg megtekintése, akkor is ha érvénytelen", "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator#CSP.ShowButton"); 
	        buttonpanel.add (showbutton);
	        // Stays hidden until a reply has been parsed into a TimeStampResp.
	        showbutton.setVisible (false);
	        showbutton.addActionListener (new ActionListener ()
	        {
				public void actionPerformed (ActionEvent e)
				{
					// Shows the last parsed time stamp even if verification failed. Viewer errors
					// are swallowed so whatever the viewer managed to render stays visible.
					if (LastReceivedTimeStamp == null)
					{
						ass.normalAppMessageWT (dialog_, "Nincs megjeleníthető időbélyeg.");
						return;
					}
					timestampviewerpanel.clear();
					cardpanel.showCard ("TS");
					try {
						timestampviewerpanel.setTimeStamp (LastReceivedTimeStamp);
					}
					catch (Throwable t) {
					}
				}
	        });

	        JButton savebutton = ButtonFactory.CreateButton (9, ass.getApp(), "ment", "időbélyeg mentése", "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator#CSP.SaveButton"); 
	        buttonpanel.add (savebutton);
	        savebutton.addActionListener (new ActionListener ()
	        {
				public void actionPerformed (ActionEvent e)
				{
					// Saves through the viewer panel when a parsed time stamp exists, otherwise
					// the raw reply bytes. When neither exists it does nothing. After saving, the
					// dialog is hidden.
					if (LastReceivedTimeStamp != null)
					{
						XMLTreeViewerPanel.DialogDoSave (dialog_, ass.getApp(), timestampviewerpanel);
						dialog_.setVisible (false);
					}
					else if (LastReceivedCAReply != null)
					{
						XMLTreeViewerPanel.DialogDoSave (dialog_, ass.getApp(), LastReceivedCAReply);
						dialog_.setVisible (false);
					}
				}
	        });

	        JButton nextbutton = ButtonFactory.CreateButton (4, ass.getApp(), "bezár", "ablak bezárása", "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator#CSP.NextButton"); 
	        buttonpanel.add (nextbutton);
	        nextbutton.addActionListener (new ActionListener ()
	        {
				public void actionPerformed (ActionEvent e)
				{
					// Only hides the dialog; the background thread is not stopped.
					dialog_.setVisible (false);
				}
	        });

			dialog.getContentPane().setLayout (new BorderLayout ());
			dialog.getContentPane().add (cardpanel, BorderLayout.CENTER);
	        dialog.getContentPane().add (buttonpanel, BorderLayout.SOUTH);

			// Packing first gives the dialog its final size, so centring on the parent uses the
			// real dimensions.
			dialog.pack ();
			dialog.setLocationRelativeTo (parentwindow);

	        
			// Runs the network exchange off the Swing thread so the dialog stays responsive. Text
			// updates go through SwingHelper.
			Runnable r = new Runnable ()
			{
				public void run ()
				{
					AppAssistant ass = getAssistant ();

					StringBuffer sb = new StringBuffer ();
					boolean ok = false;
					
					showbutton.setVisible (false);
					savebutton.setVisible (false);

					StringBuffer logsb = new StringBuffer ();
					
					byte[] careply = null;
					
					try {
						cardpanel.showCard ("TEXT");

						sb.append (ass.translateIt ("Időbélyeg kérése ..."));
						sb.append (UTIL_.CRLF);
						SwingHelper.SetText (textarea, sb);

						// Saves the current field values before building the handler, so the test
						// uses what is on screen. Proxy settings are applied next; a failure there
						// is ignored and the request still goes out.
						Configurator.saveConfig();
						try {
							Configurator.getConfigManager().getProxyConfigurator().applyProxySettings ();
						}
						catch (Throwable t2) {
							/* ignore */
						}
						
						/* inicializálás */
						LastReceivedTimeStampDER = null;
						// Clearing these keeps the show and save buttons from acting on the
						// previous run if this one fails early.
						LastReceivedTimeStamp = null;
						LastReceivedCAReply = null;
						
						/* időbélyeg proxy létrehozása */
						DefaultTimeStampHandler timestamphandler = tsaConfigurator.createDefaultTimeStampHandler();

						// Fixed sample bytes; only their digest goes into the request.
						byte[] tobetimestamped = "123".getBytes (); /* teszt input */

						TSAClient tsaclient = new TSAClient ();
						
						// The bytes are hashed with the selected algorithm name, for example
						// "SHA-256".
						TimeStampReq timestampreq = tsaclient.generateTimeStampReq (tobetimestamped, digestalgname);
						
						logsb.setLength (0);
						logsb.append ("\nTimeStamp request sent: \n");
						logsb.append (timestampreq);
						logsb.append ("\n\n\n");
						SwingHelper.SetTextAndCaretToEnd (textarea, logsb);

						// Blocking send and receive with the configured server; network errors
						// reach the Throwable branch below.
						byte[] dertimestamp = timestamphandler.sendTimeStampReqWaitForTimeStampResp (timestampreq);
						careply = dertimestamp;
						// Stored before decoding so that, if decoding throws, the save button can
						// still write the raw bytes and the decode branch can dump them.
						LastReceivedCAReply = dertimestamp;
						savebutton.setVisible (true);

						// Throws TimeStampDecodeException when the bytes are not a valid response,
						// which leads to the dump branch.
						TimeStampResp timestampresp = TimeStampUtils.CreateTimeStampFrom (dertimestamp);
						LastReceivedTimeStampDER = dertimestamp;
						LastReceivedTimeStamp = timestampresp;
						showbutton.setVisible (true);

						timestampviewerpanel.setTimeStamp (timestampresp);
						
						logsb.append ("\nGot TimeStamp response:\n");
						logsb.append (TimeStampUtils.ToString (dertimestamp));
						logsb.append ("\n\n\n");
						SwingHelper.SetTextAndCaretToEnd (textarea, logsb);

						/* válasz ellenörzés */
						
						logsb.append ("\nVerifying TimeStamp response ...");
						try {
							// Checks the response against the request that was sent. A failure is
							// logged and rethrown, so it reaches the general Throwable handler
							// rather than being treated as success.
							AbstractTimeStampHandler.VerifyTimeStampResp (timestampresp, timestampreq);
							logsb.append ("\nVerifying TimeStamp response OK.");
						}
						catch (TimeStampVerifyException e) {
							logsb.append ("\nGot TimeStampVerifyException at verifying.");
							throw e;
						}
						
						SwingHelper.SetTextAndCaretToEnd (textarea, logsb);
						
						/* siker */

						sb.append (ass.translateIt ("Időbélyeg kérése OK."));
						sb.append (UTIL_.CRLF);
						SwingHelper.SetText (textarea, sb);

						// The handler's text rendering of the reply is appended below the success
						// line.
						String s = timestamphandler.toString (dertimestamp);
						sb.append (UTIL_.CRLF);
						sb.append (UTIL_.CRLF);
						sb.append (UTIL_.CRLF);
						sb.append (s);
						SwingHelper.SetText (textarea, sb);
						
						// The viewer is refilled from a fresh parse and brought to the front as
						// the final view.
						timestampviewerpanel.setTimeStamp (TimeStampUtils.CreateTimeStampFrom (dertimestamp));
						
						cardpanel.showCard ("TS");

						// Hidden on success because the viewer card is already showing the time
						// stamp.
						showbutton.setVisible (false);
						
						ok = true;
					}
					catch (TimeStampDecodeException e) {
						// Decode failure: appends the reply as binary, as an ASN.1 dump and as
						// TimeStampUtils text. Each step has its own try block, so one failing
						// does not lose the others. No error dialog is raised.
						cardpanel.showCard ("TEXT");
						if (careply != null)
						{
							sb.setLength (0);
							sb.append (textarea.getText ());
							sb.append ("\n\nGot reply:\n");
							sb.append ("\tas binary: ");
							sb.append (CommonUtils.ToString (careply));
							sb.append ("\n");
							try {
								sb.append ("\tas ASN.1:\n");
								String s = hu.telvilia.jce.provider.addendum.Util.ASN1Dump (careply, UTIL_.CRLF, true);
								sb.append (s);
								sb.append ("\n");
							}
							catch (Exception e2) {
								/* eldobáljuk */
							}
							try {
								sb.append ("\n");
								sb.append (TimeStampUtils.ToString (careply));
							}
							catch (Exception e2) {
								/* eldobáljuk */
							}
						    SwingHelper.SetTextAndCaretToEnd (textarea, sb);
						}
						/* nem jelenítjük meg */
					}
					catch (Throwable t) {
						// Any other failure appends the full stack trace to the log and reports it
						// through the config manager, with the dialog as owner.
						cardpanel.showCard ("TEXT");

						String message = ass.translateIt ("Időbélyeg kérése nem sikerült:");

						sb.setLength(0);
						sb.append (textarea.getText());
						sb.append (UTIL_.CRLF);
						sb.append (UTIL_.FullStackTrace (t));
						SwingHelper.SetTextAndCaretToEnd (textarea, sb);
						
						tsaConfigurator.getConfigManager().handleThrowable (dialog_, t, message);
					}
					// On failures after the reply arrived, the save button is already visible from
					// the earlier step; this makes it visible on success too.
					if (ok)
					{
						savebutton.setVisible (true);
					}
				}
			};
			// A plain thread, started before the dialog is returned and shown, so the request may
			// begin while the dialog is still opening.
			Thread t = new Thread (r);
			t.start ();
	        
		    return dialog_;
		}
	}
	
	
	/** A konfigurátor neve, debug célokra.
	 */
	public String getConfiguratorName ()
	{
		return "TsaServiceConfigurator";
	}
	
	
    /** A konfiguráció ellenőrzése.
     */
    public void checkConfig () throws NormalAppAlertException
    {
		StringBuffer empty = new StringBuffer ();
		StringBuffer bad = new StringBuffer ();
		
		String tsa_address = getProperty (TSA_ADDRESS);
		String tsa_port = getProperty (TSA_PORT);
		String tsa_url = getProperty (TSA_URL);
		
		// When all three are empty only one error is recorded and the pairing checks below are
		// skipped.
		if (UTIL_.Empty (tsa_address) && UTIL_.Empty (tsa_port) && UTIL_.Empty (tsa_url))
		{
			Assistant.addError (bad, "időbélyeg szerver IP és port, vagy az URL megadása kötelező");
		}
		else {
			// Address and port must be given together; a URL on its own is enough.
			if (UTIL_.Empty (tsa_address) && !UTIL_.Empty (tsa_port)) Assistant.addError (empty, "időbélyeg szerver IP cím vagy DNS név");
			if (UTIL_.Empty (tsa_port) && !UTIL_.Empty (tsa_address)) Assistant.addError (empty, "időbélyeg szerver port");
			
			if (!UTIL_.Empty (tsa_port))
			{
				try {
					// Only checks that the port parses; the range is not checked, so "99999"
					// passes.
					Integer.parseInt (tsa_port);
				}
				catch (NumberFormatException e) {
					Assistant.addError (bad, "időbélyeg szerver port nem numerikus érték");
				}
			}
			if (!UTIL_.Empty (tsa_url))
			{
				if (!tsa_url.startsWith ("http:") && !tsa_url.startsWith ("https:"))
				{
					Assistant.addError (bad, "időbélyeg szolgáltatás URL 'http:' vagy 'https:' mintával kell, hogy kezdődjön");
				}
			}
		}
			
		
		String user_name = getProperty (USER_NAME);
		String user_pwd = getProperty (USER_PWD);
		
		// User name and password must be set together or both left empty.
		if (UTIL_.Empty (user_name) && !UTIL_.Empty (user_pwd)) Assistant.addError (empty, "felhasználói név, név/jelszó típusú authentikáció esetén");
		if (UTIL_.Empty (user_pwd) && !UTIL_.Empty (user_name)) Assistant.addError (empty, "jelszó, név/jelszó típusú authentikáció esetén");
		
		String pfx_file = getProperty (PFX_FILE);
		String pfx_pwd = getProperty (PFX_PWD);
		
		// A keystore password without a file counts as a missing file. A file without a password
		// is allowed, and getKeyManagers then uses an empty char array.
		if (UTIL_.Empty (pfx_file) && !UTIL_.Empty (pfx_pwd)) Assistant.addError (empty, "kulcstároló fájl, SSL kliens authentikáció esetén");

		// Reads the live panel fields, so the settings panel must exist. The casts rely on
		// createInputField having made InputPassword2Field for both password keys.
		ConfigSettingsPanel configsettingspanel = getSettingsPanel ();
		
		InputPassword2Field passwordfield;

		// isValidContent is false when the field's content is not valid; such a field is reported
		// in bad.
		passwordfield = (InputPassword2Field)configsettingspanel.getInputField (USER_PWD);
		if (!passwordfield.isValidContent())
		{
			Assistant.addError (bad, "authentikációs jelszó és megerősítése nem azonos");
		}

		passwordfield = (InputPassword2Field)configsettingspanel.getInputField (PFX_PWD);
		if (!passwordfield.isValidContent())
		{
			Assistant.addError (bad, "kulcstároló jelszó és megerősítése nem azonos");
		}

		/* eredmény */
		
		StringBuffer sb = new StringBuffer();
		
		if (!UTIL_.Empty (empty))
		{
			sb.append (Assistant.translateIt ("A következő adatok megadása kötelező:"));
			sb.append (UTIL_.CRLF);
			sb.append (empty);
		}
		
		// The blank lines are added only when the first section exists, which keeps the two
		// sections apart.
		if (!UTIL_.Empty (sb))
		{
			sb.append (UTIL_.CRLF);
			sb.append (UTIL_.CRLF);
		}
		
		if (!UTIL_.Empty (bad))
		{
			sb.append (Assistant.translateIt ("A következő adatok megadása hibás:"));
			sb.append (UTIL_.CRLF);
			sb.append (bad);
		}
		
		if (!UTIL_.Empty (sb))
		{
		    throw new NormalAppAlertException (sb.toString ());
		}
    }

    
    
    /** Létrehozza a saját időbélyegző szolgáltatásának implementálását.
     */
    public hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler createTimeStampHandler () throws MalformedURLException, NoSuchAlgorithmException, KeyManagementException 
    {
    	// Same as calling the boolean overload with true.
    	return createTimeStampHandler (true);
    }
    
    /** Létrehozza a saját időbélyegző szolgáltatásának implementálását.
     */
    public hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler createTimeStampHandler (boolean loadandcheckmodalifnecessary) throws MalformedURLException, NoSuchAlgorithmException, KeyManagementException 
    {
    	return createDefaultTimeStampHandler (loadandcheckmodalifnecessary);
    }

    
    
    /** Létrehozza a saját időbélyegző szolgáltatásának implementálását
     */
    public DefaultTimeStampHandler createDefaultTimeStampHandler () throws MalformedURLException, NoSuchAlgorithmException, KeyManagementException 
    {
    	return createDefaultTimeStampHandler (true);
    }

    
    /** Létrehozza a saját időbélyegző szolgáltatásának implementálását
     */
    public DefaultTimeStampHandler createDefaultTimeStampHandler (boolean loadandcheckmodalifnecessary) throws MalformedURLException, NoSuchAlgorithmException, KeyManagementException 
    {
		// With true, loadAndCheckModalIfNecessary runs before the values are read; passing false
		// skips it.
		if (loadandcheckmodalifnecessary)
		{
			loadAndCheckModalIfNecessary ();
		}
	
		// The configurator's current keys and values go to the static factory, which has no other
		// source of settings.
		Properties tsaprops = getKeysAndValues ();
		
		return CreateDefaultTimeStampHandler (tsaprops);
    }
    
    
    /** Létrehozza a saját időbélyegző szolgáltatásának implementálását
     */
	public static DefaultTimeStampHandler CreateDefaultTimeStampHandler (Properties tsaprops) throws MalformedURLException, NoSuchAlgorithmException, KeyManagementException 
    {
	    String tsa_address = tsaprops.getProperty (TSA_ADDRESS);
	    String tsa_port = tsaprops.getProperty (TSA_PORT);
	    String tsa_url = tsaprops.getProperty (TSA_URL);
	
	    /* provider chain belerakás */
	    try {
	        // Any failure while obtaining the provider is ignored and the handler is built anyway.
	        Util.GetTelviliaProvider ();
	    }
	    catch (Exception e) {
	        /* ignore */
	    }

	    // Declared as the nested TimeStampHandler, not the api interface of the same simple name.
	    TimeStampHandler timetamphandler = null;
 
	    // A non-empty URL takes priority. Otherwise the port is parsed here, and an empty or
	    // non-numeric value throws NumberFormatException to the caller.
	    if (!UTIL_.Empty (tsa_url))
	    {
	    	timetamphandler = new TimeStampHandler (tsaprops, tsa_url);
	    }
	    else {
		    timetamphandler = new TimeStampHandler (tsaprops, tsa_address, Integer.parseInt (tsa_port));
	    }

	    return timetamphandler;
    }
    
    
    /** A konfigurációs állományban lévő paraméterekből összeáll az időbélyegző szolgáltatás megfelelő módja
     */
	public static class TimeStampHandler extends DefaultTimeStampHandler
	{
		
		/**
		 * The full settings, shared by getKeyManagers and initHttp and read on each call.
		 */
		protected Properties Props; 
		
		public TimeStampHandler (Properties props, String tsaurl) throws MalformedURLException, NoSuchAlgorithmException, KeyManagementException
	    {
	        super (tsaurl);
	        Props = props;
	    }


	    public TimeStampHandler (Properties props, String tsaaddress, int tsaport) throws MalformedURLException, NoSuchAlgorithmException, KeyManagementException
	    {
	        super (tsaaddress, tsaport);
	        Props = props;
	    }


	    /* SSL link definiálása */
	    public KeyManager[] getKeyManagers () throws Exception
	    {
	        // With neither a keystore file nor a keystore URL set, the base key managers are used.
	        // When both are set, the URL is used.
	        String filename = Props.getProperty (PFX_FILE);
	        String pfxurl = Props.getProperty (PFX_URL);
	        if (UTIL_.Empty (filename) && UTIL_.Empty (pfxurl))
	        {
	            return super.getKeyManagers ();
	        }

	        String password = null;
	        char[] pwd = new char[0];
	        if (!Util.Empty (Props.getProperty(PFX_PWD)))
	        {
	            // The stored password is Base64-decoded first. The same char array unlocks both
	            // the store and its keys.
	            password = UTIL_.DecodeBase64 (Props.getProperty(PFX_PWD));
	            pwd = password.toCharArray ();
	        }

	        KeyManagerFactory kmf = KeyManagerFactory.getInstance (CommonUtils.GetKeyManagerFactoryAlgorithm ());
	        // The keystore type is fixed to PKCS12 whatever the file extension.
	        KeyStore ks = CommonUtils.GetKeyStoreInstance ("PKCS12");
	        
	        InputStream is = null;
	        if (!UTIL_.Empty (pfxurl))
	        {
	        	URL url = new URL (pfxurl);
	            is = url.openStream();
	        }
	        else {
		        is = new FileInputStream (filename);
	        }

	    	try {
	    		ks.load (is, pwd);
	    		// The key manager factory is initialised from the loaded store. If load or init
	    		// fails, the exception propagates after the stream is closed.
	    		kmf.init (ks, pwd);
	    	}
	    	finally {
	    		// Closing in finally releases the file or URL stream even when loading fails.
	    		is.close ();
	    	}
	        KeyManager[] km = kmf.getKeyManagers ();

	        return km;
	    }


	    /* Basic Authentication jelszó/név beállítása */
	    public synchronized void initHttp (HttpURLConnection httpurlconnection) throws IOException
	    {
	    	// The base setup runs first, then a Basic Authorization header is added only when a
	    	// user name is set. The stored password is Base64-decoded, then Util.EncodeBase64
	    	// combines it with the user name to form the header value.
	    	super.initHttp (httpurlconnection);

	        String user = Props.getProperty (USER_NAME);
	        if (UTIL_.Empty (user))
	        {
	            return;
	        }
	        String password = UTIL_.DecodeBase64 (Props.getProperty(USER_PWD));
	        String encodedpassword = Util.EncodeBase64 (user, password);
	        httpurlconnection.setRequestProperty ("Authorization", "Basic " + encodedpassword);
	    }
	}
    
}
