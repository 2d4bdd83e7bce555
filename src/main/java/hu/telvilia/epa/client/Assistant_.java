/*
 * Application assistant for the client: at construction it picks the GUI locale from the Locale
 * configuration parameter and copies default configuration and log files into the persistent data
 * folder. Translation uses a lazily built LingualTranslator whose load status is kept in State
 * behind synchronized accessors; checkTranslator builds it for locales other than hu_HU, and
 * changeLocaleTo resets State so that a locale change reloads it. The error reporting methods join
 * a title and a message and send them to the shared MainImpl logger, and configuration lookups
 * reload the parameters when a value is empty.
 */
package hu.telvilia.epa.client;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11Field;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.SwingUtilities;

import telvilia.ext.LingualTranslator;
import telvilia.ext.LingualTranslatorSupport;
import telvilia.ext.Translator;
import telvilia.ext.TranslatorHelper;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.GUI_;
import telvilia.gui.HtmlPanel;
import telvilia.gui.ThemeManager;
import telvilia.sql.SqlException;
import telvilia.util.UTIL_;

public class Assistant_
    extends AppAssistant
{

    public Assistant_(App app)
    {
      super(app);
      //== 1. get and init the locale
      GUI_.InitLocale(LingualTranslatorSupport.GetLocale());
      Hashtable hash = loadConfigParameters();
      String localename = getConfigParameter("Locale", hash);
      if (!UTIL_.Empty(localename))
      {
        Locale[] locales = getLocales();
        for (int i=0; i<locales.length; i++)
        {
          // The parameter is compared with each locale's language code as LingualTranslatorSupport
          // formats it; the first match wins.
          if (localename.equals(LingualTranslatorSupport.LanguageCode(locales[i])))
          {
            GUI_.InitLocale(locales[i]);
            break;
          }
        }    // for
      }    // if
      //== 2. prepare the environment files
      checkEnvir();
    }    // Assistant_

    private synchronized void setState(int state)
    {
      State = state;
    }
    private synchronized int getState()
    {
      return State;
    }
    // state: 0 = none, 1 = loading translator, 2 = translator ready
    private synchronized void checkTranslator()
    {
      // The hu_HU locale needs no translator, so Translator is cleared and State set to 2; other
      // locales build the translator only when State is 0, do nothing at 2, and at 1 poll every
      // 500 ms until State reaches 2.
      int state = getState();
      String languagecode = LingualTranslatorSupport.GetLocale().toString();
      if (!languagecode.equals("hu_HU"))
      {
        if (state == 0)
        {
          setState(1);
          TranslatorHelper helper = null;
          // Loads the dictionary bundle for the current locale with no helper; State stays 1 while
          // this runs.
          Translator = new LingualTranslator
            ("resources.dictionary.dictionary"
             , LingualTranslatorSupport.GetLocale()
             , helper
            );
          setState(2);
        }    // if
        else if (state == 1)
        {
          while (getState() < 2)
          {
            UTIL_.LittleSleep(500);
          }
        }    // else if
      }
      else
      {
        Translator = null;
        setState(2);
      }
    }    // checkTranslator

    @Override
    public void changeLocaleTo(Locale locale)
    {
      Locale origlocale = LingualTranslatorSupport.GetLocale();
      GUI_.InitLocale(locale);
      // Comparing after InitLocale skips all reload work when the effective locale did not change.
      if (!LingualTranslatorSupport.GetLocale().equals(origlocale))
      {
        setState(0);   // reset, so that checkTranslator() reloads the translator
        checkTranslator();
        ThemeManager.ReInitialize();
        // languageChanged always runs on the Swing event thread; from any other thread
        // invokeAndWait blocks the caller until it has finished.
        if (SwingUtilities.isEventDispatchThread())
        {
          languageChanged();
        }
        else
        {
          Runnable r = new Runnable()
          {
            public void run()
            {
              languageChanged();
            }
          };
          try
          {
            SwingUtilities.invokeAndWait(r);
          }
          catch (Throwable t)
          {
            // Failures, including interruption while waiting, go to UTIL_.RunExcOrErr instead of
            // propagating.
            UTIL_.RunExcOrErr(t);
          }
        }    // if-else
      }    // if
    }    // changeLocaleTo

    private void languageChanged() { }

    @Override
    public String translateIt(String toTranslate)
    {
      // Returns the text unchanged; dictionary lookups go through translateFor.
      String retval = toTranslate;
      return retval;
    }    // translateIt

    @Override
    public String translateFor (String toTranslate, String dictIDs)
    {
      // Hungarian text passes through without loading a translator.
      if (LingualTranslatorSupport.GetLanguageCode().equals("hu"))
      {
        return toTranslate;
      }    // if
      try
      {
        checkTranslator();
        return Translator.translateFor(toTranslate, dictIDs);
      }
      catch (Exception e)
      {
        // Any failure yields the source text prefixed with ???, so Save becomes ???Save and
        // untranslated text stays visible.
        return new StringBuilder().append("???").append(toTranslate).toString();
      }
    }    // translateFor

    @Override
    public Object requestService
    (Object uo   // user
     , String service
     , String request
     , Vector params
    )
    throws SqlException, Exception
    {
      // Always rejects the call; no service is reachable through this assistant.
      throw new Exception("Not supported");
    }    // requestService

    Locale[] getLocales()
    {
      return LingualTranslatorSupport.GetLocales();
    }    // getLocales

    private Hashtable parametersWizard()
    {
      // Calls the superclass loader directly, bypassing any override of loadConfigParameters.
      Hashtable hash = super.loadConfigParameters();
      return hash;
    }    // parametersWizard

    @Override
    public void runErrorAndLogError(Component comp, String title, String error, Exception e)
    {
      // The message is title and error joined by ': ' when both are non-empty, otherwise whichever
      // is present; Open and not found give Open: not found, and two empty values give an empty
      // message.
      StringBuffer sb = new StringBuffer();
      if (!UTIL_.Empty(title))
      {
        sb.append(title);
      }    // if
      if (!UTIL_.Empty(error))
      {
        if (sb.length() > 0)
        {
          sb.append(": ");
        }    // if
        sb.append(error);
      }    // if
      MainImpl.sharedInstance().getLogger().error(sb.toString(), e);
    }    // runErrorAndLogError

    @Override
    protected void logError_(Component comp, String title, String error, Exception e)
    {
      // Builds the message the same way as runErrorAndLogError and logs it with the same shared
      // logger.
      StringBuffer sb = new StringBuffer();
      if (!UTIL_.Empty(title))
      {
        sb.append(title);
      }    // if
      if (!UTIL_.Empty(error))
      {
        if (sb.length() > 0)
        {
          sb.append(": ");
        }    // if
        sb.append(error);
      }    // if
      MainImpl.sharedInstance().getLogger().error(sb.toString(), e);
    }    // logError_

    @Override
    protected String getConfigParameterFileName()
    {
      StringBuffer sb = new StringBuffer();
      sb.append(getPersistentDataFolderName());
      sb.append(File.separator);
      sb.append(getApp().getAppCfgFilename());
      return sb.toString();
    }    // getConfigParameterFileName

    @Override
    public String getConfigParameter(String paramname, Hashtable configparameters)
    {
      String value = super.getConfigParameter(paramname, configparameters);
      // An empty value triggers a reload through parametersWizard before the second read;
      // otherwise the second read repeats the first on the same table.
      if (UTIL_.Empty(value))
      {
        configparameters = parametersWizard();
      }    // if
      value = super.getConfigParameter(paramname, configparameters);
      return value;
    }    // getConfigParameter

    @Override
    public HtmlPanel loadHtmlPanel(String filename)
    {
      return super.loadHtmlPanel(filename);
    }    // loadHtmlPanel

    protected void checkEnvir()
    {
      StringBuffer sb = new StringBuffer();
      StringBuffer sb2 = new StringBuffer();
      File file;
      String resourcename = null;
      InputStream is = null;
      FileOutputStream fos = null;
      BufferedOutputStream bos = null;
      ByteArrayOutputStream baos = null;
      // One 64 KiB buffer is reused for every resource copy below.
      byte[] buffer = new byte[65536];
      int bytesread = 0;
      try
      {
        String homedir = getPersistentDataFolderName();
        file = new File(homedir, "log4j.properties");
        // Existing files are never overwritten, so local changes persist; each copy below follows
        // the same pattern.
        if (!file.exists())
        {
          resourcename = "resources/epa/log/log4j.properties";
          is = getClass().getClassLoader().getResourceAsStream(resourcename);
          fos = new FileOutputStream(file);
          bos = new BufferedOutputStream(fos);
          while ( (bytesread = is.read(buffer)) != -1)
          {
            bos.write(buffer, 0, bytesread);
          }    // while
          bos.flush();
          bos.close();
          is.close();
        }    // if
        sb.setLength(0);
        sb.append(homedir);
        sb.append(File.separator);
        sb.append("log");
        file = new File(sb.toString(), "log.txt");
        // Ensures log/log.txt exists under the data folder.
        Util.EnsureFileCreation(file);
        sb.setLength(0);
        sb.append(homedir);
        sb.append(File.separator);
        sb.append("pkidata");
        sb.append(File.separator);
        sb.append("personalcerts");
        file = new File(sb.toString(), "tmp.tmp");
        // Passes the path tmp.tmp inside pkidata/personalcerts to Util.EnsureDirectoryCreation.
        Util.EnsureDirectoryCreation(file);
        sb.setLength(0);
        sb.append(getPersistentDataFolderName());
        sb.append(File.separator);
        sb.append("SmartcardOrTokenTypes.dat");
        file = new File(sb.toString());
        if (!file.exists())
        {
          resourcename = "resources/common/config/SmartcardOrTokenTypes.dat";
          is = getClass().getClassLoader().getResourceAsStream(resourcename);
          fos = new FileOutputStream(file);
          bos = new BufferedOutputStream(fos);
          while ( (bytesread = is.read(buffer)) != -1)
          {
            bos.write(buffer, 0, bytesread);
          }    // while
          bos.flush();
          bos.close();
          is.close();
        }    // if
        sb.setLength(0);
        sb.append(getPersistentDataFolderName());
        sb.append(File.separator);
        sb.append("SmartcardOrTokenTypes.dylib.dat");
        file = new File(sb.toString());
        if (!file.exists())
        {
          // The .dylib and .so variants are copied the same way, each checked independently of
          // whether the others exist.
          resourcename = "resources/common/config/SmartcardOrTokenTypes.dylib.dat";
          is = getClass().getClassLoader().getResourceAsStream(resourcename);
          fos = new FileOutputStream(file);
          bos = new BufferedOutputStream(fos);
          while ( (bytesread = is.read(buffer)) != -1)
          {
            bos.write(buffer, 0, bytesread);
          }    // while
          bos.flush();
          bos.close();
          is.close();
        }    // if
        sb.setLength(0);
        sb.append(getPersistentDataFolderName());
        sb.append(File.separator);
        sb.append("SmartcardOrTokenTypes.so.dat");
        file = new File(sb.toString());
        if (!file.exists())
        {
          resourcename = "resources/common/config/SmartcardOrTokenTypes.so.dat";
          is = getClass().getClassLoader().getResourceAsStream(resourcename);
          fos = new FileOutputStream(file);
          bos = new BufferedOutputStream(fos);
          while ( (bytesread = is.read(buffer)) != -1)
          {
            bos.write(buffer, 0, bytesread);
          }    // while
          bos.flush();
          bos.close();
          is.close();
        }    // if
        sb.setLength(0);
        sb.append(getPersistentDataFolderName());
        sb.append(File.separator);
        sb.append("SmartcardOrTokenTypes.dat");
        file = new File(sb.toString());
        // Checked again after the copy, since the file now exists if it was already present or was
        // just copied; its file: URL becomes the token types resource for the PKCS#11
        // configuration.
        if (file.exists())
        {
          String s = file.toURI().toURL().toString();
          ConfigPkcs11Field.Set_SMARTCARD_OR_TOKEN_TYPES_RESOURCE(s);
        }    // if
      }
      catch (Exception e)
      {
        // The first failure ends the method, so the remaining files are skipped, and it is
        // reported through RunError rather than thrown.
        telvilia.coll.Util.RunError("Error at checking environment", e);
      }
    }    // checkEnvir

        /**
         * Null for hu_HU or before the first load; rebuilt by checkTranslator.
         */
        protected Translator Translator;
        /**
         * 0 none, 1 loading, 2 ready; this class reads and writes it only through the synchronized
         * accessors.
         */
        protected int State;
}
