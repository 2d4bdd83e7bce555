/*
 * Shows a wizard card where the user picks a signing certificate and key, remembers that choice in
 * the application configuration and turns it into the signer key configuration before the wizard
 * moves on. initGUI assembles the key chooser from default keystore options plus an optional
 * keystore-types file, explores the available keys and restores earlier settings. An optional
 * checkbox records whether the same keystore should be used in the future. On its first showing
 * the card can advance by itself. Advancing runs on a separate thread through a synchronized
 * method that saves the component settings, rebuilds and reloads the signer key configuration,
 * then calls the base next.
 */
package hu.telvilia.epa.client.fir.sign.gui;

import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.config.SignerKeyConfigurator;
import hu.telvilia.epa.client.CardsPanel_;
import hu.telvilia.epa.client.EPAChooseSignerKeyComponent;
import hu.telvilia.epa.client.EPASimpleSignerKeyConfigurator;
import hu.telvilia.epa.client.GUIU_;
import hu.telvilia.epa.client.fir.sign.Main;
import hu.telvilia.epa.client.fir.sign.config.EPAConfigManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.GUI_;
import telvilia.gui.InputLogicalField;
import telvilia.gui.RowPanel;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class CardChooseSignerKey extends BaseCard
{
   //**************************************************************************
   //Variable definitions
   protected static Log LOGGER = LogFactory.getLog("hu.telvilia.epa.client.fir.sign.gui.CardChooseSignerKey");

   /**
    * Created in initGUI and rebuilt in place by iconSizeChanged; reinit, notifyShowed and next_
    * dereference it, so initGUI must have run first.
    */
   protected EPAChooseSignerKeyComponent ChooseSignerKeyComponent;

   /**
    * Created only when Main._ShowUseThisKeyStoreInTheFuture is set; otherwise it stays null.
    */
   protected InputLogicalField UseThisKeyStoreInTheFuture;

   /**
    * True until the end of the first notifyShowed, which limits the automatic advance to the
    * card's first showing.
    */
   protected boolean FirstRun = true;

   //**************************************************************************
   //Method definitions

   //Constructor
   public CardChooseSignerKey(AppWithConfigManager app, String cardname, CardsPanel_ cardspanel) throws Exception
   {
      super(app, cardname, cardspanel);
   }

   //GUI creation
   @Override
   protected void initGUI() throws Exception
   {
      super.initGUI();

      setHeaderText(getAssistant().translateIt("Aláíró tanúsítvány és kulcs kiválasztása"));

      AppWithConfigManager app = (AppWithConfigManager)getAssistant().getApp();

      CardsPanel cardspanel = (CardsPanel)getCardsPanel();

      cardspanel.getDialogModalWait();


      // Icon size 24 is raised to 32 for this component; any other size, for example 16, passes
      // unchanged.
      int iconsize = GUIU_.GetIconSize();
      if(iconsize == 24)
         iconsize = 32;
      // Defaults are MSCAPI keystores off, PKCS#12 files on and PKCS#11 devices on; config.cfg
      // below can override only these three switches.
      Properties props = new Properties();
      props.setProperty("enable.MSCAPI", "false");
      props.setProperty("enable.P12File", "true");
      props.setProperty("enable.P11Device", "true");
      props.setProperty("ToolBar.Placement", "North");
      props.setProperty("Icon.Size", ""+iconsize);

      // Any failure while reading the optional file is ignored, and the defaults above are kept.
      try
      {
         StringBuffer sb = new StringBuffer();
         // The path is the persistent data folder, then config, keystoretypes and config.cfg,
         // joined with the platform separator.
         sb.append(app.getAssistant().getPersistentDataFolderName()).append(File.separator);
         sb.append("config").append(File.separator);
         sb.append("keystoretypes").append(File.separator).append("config.cfg");
         File file = new File(sb.toString());
         if(file.exists())
         {
            FileInputStream fis = new FileInputStream(file);
            Properties p = new Properties();
            try
            {
               p.load(fis);
            }
            finally
            {
               fis.close();
            }
            fis = null;

            // Missing or empty values keep the default: a file with enable.MSCAPI=true and an
            // empty enable.P12File turns MSCAPI on and leaves PKCS#12 on.
            if(!UTIL_.Empty(p.getProperty("enable.MSCAPI")))
               props.setProperty("enable.MSCAPI", p.getProperty("enable.MSCAPI"));
            if(!UTIL_.Empty(p.getProperty("enable.P12File")))
               props.setProperty("enable.P12File", p.getProperty("enable.P12File"));
            if(!UTIL_.Empty(p.getProperty("enable.P11Device")))
               props.setProperty("enable.P11Device", p.getProperty("enable.P11Device"));
         }
      }
      catch(Throwable t)
      {
      }

      ChooseSignerKeyComponent = new EPAChooseSignerKeyComponent(props);
      MainPanel.add(ChooseSignerKeyComponent, BorderLayout.CENTER);

      // reinit and iconSizeChanged repeat this same explore-then-load order.
      ChooseSignerKeyComponent.exploreSigningKeys();

      ChooseSignerKeyComponent.loadSettingsFromPersistentData(loadPersistentData());



      if(Main._ShowUseThisKeyStoreInTheFuture)
      {
         AppAssistant ass = getAssistant();
         UseThisKeyStoreInTheFuture = new InputLogicalField();
         ass.setAccessibility(UseThisKeyStoreInTheFuture, "azonos kulcstároló", "azonos kulcstároló jelzése", "hu.telvilia.epa.client.fir.sign.gui.CardChooseSignerKey#UseThisKeyStoreInTheFuture");

         RowPanel rowpanel = GUI_.CreateRowPanelWithNoBorderMiddleGap();
         rowpanel.addLeft(UseThisKeyStoreInTheFuture);
         rowpanel.addRight(new JLabel(ass.translateIt("A jövőben ezt a kulcstárolót kívánom használni.")));

         MainPanel.add(rowpanel, BorderLayout.SOUTH);

         Hashtable hash = ass.loadConfigParameters();
         // The key is the file-name form of the application's short name followed by
         // .UseThisKeyStoreInTheFuture; it is final so the listener below can use it.
         final String key = UTIL_Text.ToFileName(ass.getApp().getAppShortName()) + ".UseThisKeyStoreInTheFuture";
         String showusethiskeystoreinthefuture = ass.getConfigParameter(key, hash);
         boolean value = UTIL_.LogicalValueOfString(showusethiskeystoreinthefuture);
         UseThisKeyStoreInTheFuture.setSelected(value);

         // Each toggle is written to the configuration at once, whether or not the wizard
         // advances.
         UseThisKeyStoreInTheFuture.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               String showusethiskeystoreinthefuture = UTIL_.StringValueOfLogical(UseThisKeyStoreInTheFuture.isSelected());
               getAssistant().setAndSaveConfigParameter(key, showusethiskeystoreinthefuture, false);
            }
         });
      }
   }

   //Re-initialize the form content
   @Override
   public void reinit()
   {
      try
      {
         // Errors while re-exploring or restoring go to the config manager's handler rather than
         // preventing the base reinit below.
         ChooseSignerKeyComponent.reExploreSigningKeys();

         ChooseSignerKeyComponent.loadSettingsFromPersistentData(loadPersistentData());
      }
      catch(Throwable t)
      {
         getConfigManager().handleThrowable(this, t);
      }

      //Call the superclass construction to do the general reinit parts automatically
      super.reinit();
   }

   //Notify
   @Override
   public void notifyShowed()
   {
      //Call the superclass construction to do the general notify parts automatically
      super.notifyShowed();
      // Only the base reinit runs here, not this class's, so showing the card does not re-explore
      // the keys.
      super.reinit();

      // The manager is assigned only when the component has none, so a manager already set is
      // kept.
      if(ChooseSignerKeyComponent.getConfigManager() == null)
         ChooseSignerKeyComponent.setConfigManager(getConfigManager());

      // The card advances on its first showing if a selection was restored from saved settings, or
      // if the reuse checkbox is ticked; the checkbox is read only after the flag confirms it was
      // created.
      if(FirstRun && ChooseSignerKeyComponent.getSelectedObject() != null)
         next();
      else if(
            FirstRun &&
            Main._ShowUseThisKeyStoreInTheFuture &&
            UseThisKeyStoreInTheFuture.isSelected()
         )
         next();

      // Cleared whatever happened, so later showings, such as returning to this card, never
      // advance automatically.
      FirstRun = false;
   }

   //Before forward from this card
   @Override
   public void next()
   {
      // Each call starts its own thread and returns at once; next_ then does the key and
      // configuration work off the caller's thread.
      Runnable r = new Runnable()
      {
         public void run()
         {
            next_();
         }
      };
      Thread t = new Thread(r);
      t.start();
   }

   //Before forward from this card
   private synchronized void next_()
   {
      // A second call queued behind the first finds the wizard already past this card.
      if(getCardsPanel().getActualCard() != this)
         return;

      // With no selection the card stays, and the user is alerted.
      if(ChooseSignerKeyComponent.getSelectedObject() == null)
      {
         getAssistant().normalAppAlert(this, "Aláírói tanúsítvány nincs kiválasztva.");
         return;
      }

      // The full configuration is loaded, the component writes its keys into it, and it is saved
      // again; savePersistentData keeps only the component's own keys.
      Properties props = loadPersistentData();
      ChooseSignerKeyComponent.saveSettingsInPersistentData(props);
      savePersistentData(props);

      try
      {
         getConfigManager().forceNewControl();

         SignerKeyConfigurator signerkeyconfigurator = getConfigManager().getSignerKeyConfigurator();

         // The properties are handed over twice: as a whole through the EPA-specific setter, which
         // requires the configurator to be an EPASimpleSignerKeyConfigurator, and key by key
         // through setProperty.
         Properties signerkeyprops = ChooseSignerKeyComponent.createPropertiesForSetSignerKeyData(true);
         ((EPASimpleSignerKeyConfigurator)signerkeyconfigurator).setSignerKeyProps(signerkeyprops);

         Enumeration enumeration = signerkeyprops.propertyNames();
         while(enumeration.hasMoreElements())
         {
            String key = (String)enumeration.nextElement();
            String value = signerkeyprops.getProperty(key);
            signerkeyconfigurator.setProperty(key, value);
         }

         // A failing checkConfig throws before anything is saved and before super.next, so the
         // wizard stays on this card.
         signerkeyconfigurator.createPkcs11ConfigFile();

         signerkeyconfigurator.checkConfig();
         signerkeyconfigurator.saveConfig();
         signerkeyconfigurator.loadConfig();

         getConfigManager().getControl();

         //Call the superclass construction to do the general next parts automatically
         super.next();
      }
      catch(NormalAppAlertException nale)
      {
         // Expected alerts show their message; anything else goes to the config manager's handler.
         // In both cases the card stays.
         getAssistant().normalAppAlert(this, nale.getMessage());
      }
      catch(Throwable t)
      {
         getConfigManager().handleThrowable(this, t);
      }
   }

   /**
    * Rebuilds the key chooser at the new icon size with the same 24-to-32 rule, taking keystore
    * options from the keystore-types configurator instead of config.cfg. Does nothing before
    * initGUI has created the component.
    */
   @Override
   public void iconSizeChanged()
   {
      try
      {
         if(ChooseSignerKeyComponent != null)
         {
            int iconsize = GUIU_.GetIconSize();
            if(iconsize == 24)
               iconsize = 32;
            Properties props = getConfigManager().getKeyStoreTypesConfigurator().createPropertiesForChooseSignerKeyComponent();
            props.setProperty("ToolBar.Placement", "North");
            props.setProperty("Icon.Size", ""+iconsize);

            ChooseSignerKeyComponent.reCreateGUI(props);
            ChooseSignerKeyComponent.exploreSigningKeys();
            ChooseSignerKeyComponent.loadSettingsFromPersistentData(loadPersistentData());

            // Layout and paint are refreshed because the component's content was replaced.
            revalidate();
            repaint();
         }
      }
      catch(Throwable t)
      {
         getConfigManager().handleThrowable(this, t);
      }
   }

   public EPAConfigManager getConfigManager()
   {
      // Same cast assumptions as elsewhere: an AppWithConfigManager holding an EPAConfigManager,
      // or a ClassCastException.
      App app = getCardsPanel().getAssistant().getApp();
      AppWithConfigManager appwithconfigmanager = (AppWithConfigManager)app;
      ConfigManager configmanager = appwithconfigmanager.getConfigManager();
      return (EPAConfigManager)configmanager;
   }

   public Properties loadPersistentData()
   {
      App app = getCardsPanel().getAssistant().getApp();
      AppAssistant ass = app.getAssistant();

      Hashtable hash = ass.loadConfigParameters();

      // Every configuration parameter is copied into a new Properties, so callers change this copy
      // rather than the loaded table.
      Properties props = new Properties();

      Iterator it = hash.keySet().iterator();
      while(it.hasNext())
      {
         String key = (String)it.next();
         String value = (String)hash.get(key);

         props.setProperty(key, value);
      }

      return props;
   }

   public void savePersistentData(Properties props)
   {
      App app = getCardsPanel().getAssistant().getApp();
      AppAssistant ass = app.getAssistant();

      // Reloaded so unrelated parameters keep their current saved values; from props only keys
      // with the ChooseSignerKeyComponent prefix are taken, so a UseThisKeyStoreInTheFuture entry
      // in props is not written.
      Hashtable hash = ass.loadConfigParameters();

      Enumeration enumeration = props.propertyNames();
      while(enumeration.hasMoreElements())
      {
         String key = (String)enumeration.nextElement();
         String value = props.getProperty(key);

         if(key.startsWith("hu.telvilia.cryptosigno.app.common.gui.xrb.ChooseSignerKeyComponent"))
            hash.put(key, value);
      }

      ass.saveConfigParameters(hash);
   }
}
