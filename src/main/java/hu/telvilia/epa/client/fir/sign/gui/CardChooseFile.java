/*
 * Shows a wizard card with an embedded file chooser limited to .xml files. When the user moves
 * forward, the card parses the chosen file into a DOM document that later steps read through
 * getXmlDocument. If the parse fails, the card alerts the user and stays put. Only after a
 * successful parse does it store the file's folder, which initGUI reopens the next time the card
 * is built. Each showing of the card rescans the current folder.
 */
package hu.telvilia.epa.client.fir.sign.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.epa.client.CardsPanel_;
import hu.telvilia.epa.client.fir.sign.config.EPAConfigManager;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JFileChooser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.FileChooserFilter;
import telvilia.gui.FileChooser;
import telvilia.util.UTIL_;

public class CardChooseFile extends BaseCard
{
   //**************************************************************************
   //Variable definitions
   protected static Log LOGGER = LogFactory.getLog("hu.telvilia.epa.client.fir.sign.gui.CardChooseFile");

   /**
    * Created in initGUI; next and reinit dereference it, so they need initGUI to have run first.
    */
   protected FileChooser FileChooser;

   /**
    * Parsed content of the last chosen file; cleared at the start of every next call and left null
    * when no file was chosen or the parse failed.
    */
   protected Document XmlDoc;

   //**************************************************************************
   //Method definitions

   //Constructor
   public CardChooseFile(AppWithConfigManager app, String cardname, CardsPanel_ cardspanel) throws Exception
   {
      super(app, cardname, cardspanel);
   }

   //GUI creation
   @Override
   protected void initGUI() throws Exception
   {
      super.initGUI();

      AppAssistant ass = getAssistant();

      setHeaderText(ass.translateIt("Adatszolgáltatást tartalmazó fájl kiválasztása"));

      CardsPanel cardspanel = (CardsPanel)getCardsPanel();



      FileChooser = new FileChooser();
      FileChooser.setAppFrame(ass.getApp().getFrame());

      ass.setAccessibility(FileChooser, "fájl kijelölő választó", "fájl-t kijelölő választó elem", "hu.telvilia.cryptosigno.app.polysigno.verify.CardChooseFile#FileChooser");

      FileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

      // With the chooser's own buttons hidden, the wizard's forward action confirms the selection,
      // which next then reads.
      FileChooser.setControlButtonsAreShown(false);
      String desc = ass.translateIt("XML fájlok");
      String[] extensions = {"xml"};
      FileChooserFilter filter = new FileChooserFilter(extensions, desc);
      FileChooser.setFileFilter(filter);

      // Written by a successful next under the same key; an empty value leaves the chooser at its
      // default directory, and any error from an unusable path is ignored.
      String lastselectedfolder = ass.readConfigParameter("fir.sign.gui.CardChooseFile.LastFolder");
      if(!UTIL_.Empty(lastselectedfolder))
      {
         try
         {
            File file = new File(lastselectedfolder);
            FileChooser.setCurrentDirectory(file);
         }
         catch(Throwable t)
         {
         }
      }

      MainPanel.add(FileChooser, BorderLayout.CENTER);
   }


   //Before forward from this card
   @Override
   public void next()
   {
      AppAssistant ass = getAssistant();
      StringBuffer sb = new StringBuffer();

      CardsPanel cardspanel = (CardsPanel)getCardsPanel();

      // Reset first so a document from an earlier pass never survives a failed read.
      XmlDoc = null;
      File file = FileChooser.getSelectedFile();
      if(file == null)
      {
         ass.normalAppAlertWT(this, "Nincs fájl kiválasztva.");
         return;
      }
      FileInputStream fis = null;
      try
      {
         fis = new FileInputStream(file);
         XmlDoc = Util.ReadDocumentFrom(fis);
      }
      catch(Exception e)
      {
      }
      finally
      {
         // If opening failed, fis is still null, and the exception from close is swallowed along
         // with any real close failure.
         try
         {
            fis.close();
            fis = null;
         }
         catch(Exception e)
         {
         }
      }
      // Covers both a read or parse exception, swallowed above, and a reader that returns null; in
      // either case the card is not left.
      if(XmlDoc == null)
      {
         Object[] args = {file.getAbsolutePath()};
         String message = ass.translateIt("A(z) {0} fájl nem tartalmaz XML adatokat.", args);
         ass.normalAppMessage(this, message);
         return;
      }

      // Saved only after a parse succeeded, so the chooser later reopens where the last valid file
      // was found.
      ass.setAndSaveConfigParameter("fir.sign.gui.CardChooseFile.LastFolder", file.getParent(), true);

      super.next();
   }

   //Re-initialize the form content
   @Override
   public void reinit()
   {
      FileChooser.rescanCurrentDirectory();

      //Call the superclass construction to do the general reinit parts automatically
      super.reinit();
   }

   //Notify
   @Override
   public void notifyShowed()
   {
      //Call the superclass construction to do the general notify parts automatically
      super.notifyShowed();

      // Calls this class's reinit, so every showing rescans the folder before the user picks.
      reinit();
   }

   public Document getXmlDocument()
   {
      return XmlDoc;
   }

   public EPAConfigManager getConfigManager()
   {
      // The casts assume the running application is an AppWithConfigManager whose manager is an
      // EPAConfigManager; otherwise a ClassCastException is thrown.
      App app = getCardsPanel().getAssistant().getApp();
      AppWithConfigManager appwithconfigmanager = (AppWithConfigManager)app;
      ConfigManager configmanager = appwithconfigmanager.getConfigManager();
      return (EPAConfigManager)configmanager;
   }
}
