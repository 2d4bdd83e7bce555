/*
 * Declares the configuration entries for the signing model, copies demo key files into the
 * configuration folder, checks the stored settings, and turns them into an A2ApiModel while
 * registering PKCS#11 security providers. getConfigEntries supplies the keys with their defaults,
 * and the nested CSP panel builds one Swing field per key and enables or disables related fields
 * as PSE_TYPE and the alias checkboxes change. checkConfig validates the properties and then calls
 * createA2ApiModel, which rewrites pkcs11_config.cfg through CreatePkcs11ConfigFile before
 * CreatePropertiesForA2ApiModel resolves provider names in place. Providers built there are added
 * to java.security.Security and cached in two static Hashtables keyed "name|slot|library";
 * RemovePkcs11Providers and ResetA2ApiInitialization undo that, and every static method touching
 * those caches synchronizes on the class.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.ApiModelException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiInit;
import hu.telvilia.cryptosigno.api.a2.A2ApiModel;
import hu.telvilia.cryptosigno.app.common.CommonUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPathValidator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.InputComboField;
import telvilia.gui.InputField;
import telvilia.gui.InputFileNameField;
import telvilia.gui.InputLogicalField;
import telvilia.gui.InputTextField;
import telvilia.util.UTIL_;

/**
 * A modell konfigurációja.
 *
 */
public class ModelConfigurator extends AbstractConfigurator
{
    //-------------------------------------------------------------------------
    //
    //  Class variables
    //
    //-------------------------------------------------------------------------
    /** A naplózó osztály. */
    protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.ModelConfigurator"); 

    //-------------------------------------------------------------------------
    //
    //  Public Constants
    //
    //-------------------------------------------------------------------------
    /** Az azonosításhoz használt alias-hoz hozzárendelt jelszó. */
    public static final String IAApassword = "IAApassword";
    /** Az aláíráshoz használt alias-hoz hozzárendelt jelszó. */
    public static final String SIGpassword = "SIGpassword";
    /** A dekódoláshoz használt alias-hoz hozzárendelt jelszó. */
    public static final String DECpassword = "DECpassword";

    //-------------------------------------------------------------------------
    //    
    //  Variables
    //
    //-------------------------------------------------------------------------
    /** A PKCS#11 eszköz neve. */
    public static final String P11_name = "name";
    /** PKCS#11 eszköz slotID-ja. */
    public static final String P11_slot = "slot";
    /** A PKCS#11 eszközhöz tartozó könyvtár fájlneve. */
    public static final String P11_library = "library";

    //-------------------------------------------------------------------------
    //
    //  Constructor
    //
    //-------------------------------------------------------------------------
    /** Konstruktor. */
    public ModelConfigurator(App app)
    {
        // Delegates with the default subfolder "config/model" and file name "config.cfg", so a
        // caller holding only an App gets the standard location and no ConfigSigner.
        this(app, "config/model", "config.cfg");
    }

    //-------------------------------------------------------------------------
    /** Konstruktor. */    
    public ModelConfigurator(App app, String subdir, String filename)
    throws NullPointerException
    {
        // The null is cast to ConfigSigner so the call binds to the four-argument constructor; a
        // bare null would not tell the overloads apart by type.
        this(app, subdir, filename, (ConfigSigner)null);
    }
    
    //-------------------------------------------------------------------------
    /** Konstruktor. */
    public ModelConfigurator(App app, String subdir, String filename, ConfigSigner configsigner)
    throws NullPointerException
    {
    	// The signer-only constructor must run first because a this(...) call has to be the first
    	// statement, so the null checks below happen only after AbstractConfigurator has received
    	// the signer.
    	this(configsigner);
        // app is dereferenced right after for getAssistant and filename becomes the stored
        // FileName, so both are rejected up front with a message naming the argument; subdir is
        // not checked and may be stored as null.
        if (app == null)
           throw new NullPointerException("null app");
        if (filename == null)
           throw new NullPointerException("null filename");
           
        // Assistant has to be set before the panels are built, because createSettingsPanel
        // translates the panel title through it and getConfigEntries translates every label
        // through it.
        Assistant = app.getAssistant();
        SubDir = subdir;
        FileName = filename;

        // A beállítási panelek létrehozása
        Runnable r = new Runnable() 
                     {
                        public void run()
                        {
                           // Two independent panel instances are made from the same factory
                           // method, one for SettingsPanel and one for ModalSettingsPanel, so a
                           // subclass overriding createSettingsPanel changes both at once.
                           SettingsPanel = createSettingsPanel();
                           ModalSettingsPanel = createSettingsPanel(); 
                        }
                     };
        // Swing components belong on the event dispatch thread, so panel construction is handed to
        // SwingHelper.RunOnEventDispatchThread instead of running on the caller's thread.
        SwingHelper.RunOnEventDispatchThread(r);
    }

    //-------------------------------------------------------------------------
    /** Konstruktor. 
     * @param configsigner
     */
    protected ModelConfigurator(ConfigSigner configsigner)
    {
    	// Only passes the signer up; Assistant, SubDir, FileName and the two panels stay unset
    	// here, which is why the public constructors do that work after calling this one.
    	super(configsigner);
    }
    
    //-------------------------------------------------------------------------
    //
    //  Public Methods
    //
    //-------------------------------------------------------------------------
    /** Az igényelt configentry-kból levő vector. */
    public Vector getConfigEntries()
    {
        // A new Vector is built on each call and entries are appended in a fixed order, which is
        // the order callers get them back; each ConfigEntry receives its key, a translated
        // explanation and a default, then a translated label.
        Vector v = new Vector();

        // The default for APP_NAME is the running application's short name, reached through the
        // assistant's App rather than stored in this class.
        App app = getAssistant().getApp();
        String appname = app.getAppShortName();
        
        ConfigEntry configentry;
        configentry = new ConfigEntry("APP_NAME", Assistant.translateIt("az alkalmazás megnevezése"), appname);
        configentry.setLabelText(Assistant.translateIt("Alkalmazás megnevezése:"));
        v.addElement(configentry);
        
        // Default "NORMAL"; checkConfig accepts only NORMAL or RIGID, compared without regard to
        // case, and RIGID additionally forces PSE_TYPE to PKCS11.
        configentry = new ConfigEntry("API_MODE", Assistant.translateIt("az üzemmód, normál vagy szigorú"), "NORMAL");
        configentry.setLabelText(Assistant.translateIt("Üzemmód:"));
        v.addElement(configentry);

        // Default "3"; CSP shows this key as a combo holding only "1" to "5", and checkConfig does
        // not check the number, so a hand-edited value outside that range is not reported.
        configentry = new ConfigEntry("MAX_UNSUCCESSFUL_AUTH_ATTEMPTS", Assistant.translateIt("sikertelen bejelentkezési kísérletek maximális száma, 1-5"), "3");
        configentry.setLabelText(Assistant.translateIt("Max. sikertelen bejelentkezés:"));
        v.addElement(configentry);
        
        configentry = new ConfigEntry("SHOW_RETAIN_IAA_CHECKBOX", Assistant.translateIt("bejelentkezés fenntartása jelölőnégyzet megjelenésének engedélyezése/tiltása"), "true");
        configentry.setLabelText(Assistant.translateIt("Jelölőnégyzet megjelenítése:"));
        v.addElement(configentry);
        
        configentry = new ConfigEntry("INIT_RETAIN_IAA_CHECKBOX", Assistant.translateIt("bejelentkezés fenntartása jelölőnégyzet kezdeti állapota"), "true");
        configentry.setLabelText(Assistant.translateIt("Jelölőnégyzet állapota:"));
        v.addElement(configentry);
                
        // The default class name equals the single item CSP offers for this key, so the combo can
        // show the default as selected.
        configentry = new ConfigEntry("LOGIN_GUI_COMPONENT", Assistant.translateIt("a bejelentkezésnél használt GUI komponens neve (Java class)"), "hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent");
        configentry.setLabelText(Assistant.translateIt("Bejelentkezési látvány:"));
        v.addElement(configentry);

        configentry = new ConfigEntry("SHOW_OPTIONAL_PKCS12_INPUT_LINE", Assistant.translateIt("PKCS12 kulcstároló esetén az opcionális, kulcsot védő jelszó mező megjelenésének engedélyezése/tiltása"), "true");
        configentry.setLabelText(Assistant.translateIt("Opcionális mezők megjelenítése:"));
        v.addElement(configentry);

        // Default "PKCS12"; this value decides which checks CheckPseTypeInProperties runs, whether
        // pkcs11_config.cfg is written and which fields event_3 enables.
        configentry = new ConfigEntry("PSE_TYPE", Assistant.translateIt("személyes biztonsági környezet típusa, PKCS12 vagy PKCS11"), "PKCS12");
        configentry.setLabelText(Assistant.translateIt("PSE típusa:"));
        v.addElement(configentry);
        
        // Default true while USE_FIRST_ALIAS_OF_KEYSTORE defaults to false; CSP's event_1 and
        // event_2 keep the two from being selected together and lock KEYSTORE_ALIAS while either
        // is.
        configentry = new ConfigEntry("CHOOSE_ALIAS_FROM_KEYSTORE", Assistant.translateIt("kulcs kiválaszthatóság engedélyezése/tiltása"), "true");
        configentry.setLabelText(Assistant.translateIt("Kulcs választhatósága:"));
        v.addElement(configentry);

        configentry = new ConfigEntry("USE_FIRST_ALIAS_OF_KEYSTORE", Assistant.translateIt("automatikusan az első kulcs használata"), "false");
        configentry.setLabelText(Assistant.translateIt("Első kulcs használata:"));
        v.addElement(configentry);
        
        // A null default is passed for the alias; the field only becomes editable in CSP when
        // neither alias checkbox above is selected.
        configentry = new ConfigEntry("KEYSTORE_ALIAS", Assistant.translateIt("kulcs címkéje"), null);
        configentry.setLabelText(Assistant.translateIt("Kulcs címkéje:"));
        v.addElement(configentry);


        // No default is given; CSP offers "" and "*" for this key, and
        // CreatePropertiesForA2ApiModel picks the SunPKCS11 path for an empty value and the
        // reflectively built provider for "*".
        configentry = new ConfigEntry("TELVILIA_PKCS11_PROVIDER_NAME", Assistant.translateIt("PKCS#11 kriptográfiai szolgáltató megnevezése"), null);
        configentry.setLabelText(Assistant.translateIt("PKCS#11 szolgáltató:"));
        v.addElement(configentry);

        // This entry is marked with isVisible(false); its value is not typed in by the user but
        // filled with the absolute path of pkcs11_config.cfg by CreatePkcs11ConfigFile and by
        // CSP.getKeysAndValues.
        configentry = new ConfigEntry("PKCS11_CONFIG_FILE", Assistant.translateIt("PKCS#11 konfigurációt tartalmazó fájl"), null);
        configentry.setLabelText(Assistant.translateIt("PKCS#11 konfiguráció:"));
        configentry.isVisible(false);
        v.addElement(configentry);

        // The key is P11_name, that is "name"; CSP builds a ConfigPkcs11Field for it, and that
        // field also supplies the "slot" and "library" values, which have no entries of their own
        // in this list.
        configentry = new ConfigEntry(P11_name, Assistant.translateIt("PKCS#11 eszköz neve"), null);
        configentry.setLabelText(Assistant.translateIt("PKCS#11 eszköz:"));
        v.addElement(configentry);

        configentry = new ConfigEntry("PKCS11_PROTECTED_AUTHENTICATION_PATH", Assistant.translateIt("a PKCS#11 eszköz rendelkezik-e saját, védett authentikációs lehetőséggel"), "false");
        configentry.setLabelText(Assistant.translateIt("PKCS#11 saját auth.:"));
        v.addElement(configentry);

        // No default here; furtherDefaultConfig fills this key with the path of the extracted
        // DemoUser.PFX when it first writes that file.
        configentry = new ConfigEntry("PKCS12_KEYSTORE_URL", Assistant.translateIt("PKCS#12 használata esetén a kulcsot tároló PFX fájl"), null);
        configentry.setLabelText(Assistant.translateIt("PKCS#12 kulcstároló fájl:"));
        v.addElement(configentry);
        
        configentry = new ConfigEntry("PKCS12_PROVIDER_NAME", Assistant.translateIt("PKCS#12 kriptográfiai szolgáltató megnevezése"), null);
        configentry.setLabelText(Assistant.translateIt("PKCS#12 szolgáltató:"));
        v.addElement(configentry);
        
        // PKIX provider choice; an empty value is left alone and "*" is replaced by the provider
        // name from Util.GetTelviliaProvider in CreatePropertiesForA2ApiModel.
        configentry = new ConfigEntry("PKIX_PROVIDER_NAME", Assistant.translateIt("PKIX kriptográfiai szolgáltató megnevezése"), null);
        configentry.setLabelText(Assistant.translateIt("PKIX szolgáltató:"));
        v.addElement(configentry);

        configentry = new ConfigEntry("DEBUG_JAAS", Assistant.translateIt("JAAS debug üzenetek kiírásának engedélyezése/tiltása"), "false");
        configentry.setLabelText(Assistant.translateIt("JAAS debug:"));
        v.addElement(configentry);
        
        
        return v;        
    }

    //-------------------------------------------------------------------------
    /** 
     * A configurator alapértelmezett beállításaihoz tartozó más típusú, ill.
     * nem-Properties fájlok létrehozása. 
     */
    public void furtherDefaultConfig(Properties properties)
    throws NormalAppAlertException
    {
    	// A demó állományok létrehozása, ha még nem léteznek
        byte buffer[] = new byte[0x10000];
        String folder;
        File file;
        // Both demo files go into the configurator's absolute folder; the 64 KiB buffer above is
        // reused for both copies since the copies run one after another.
        folder = getAbsoluteFolderName();
        // DemoUser.PFX is copied from the classpath only when it is absent, so an existing file is
        // never overwritten and the PKCS12_KEYSTORE_URL property is set only on the run that
        // creates the file.
        file = new File(folder, "DemoUser.PFX");
        try
        {
	        if (!file.exists())
	        {
	            String resourcename = "resources/common/config/model/DemoUser.PFX";
	            // getResourceAsStream yields null when the resource is not on the classpath; the
	            // read below then throws, the finally skips the close, and the Throwable handler
	            // turns it into an alert.
	            InputStream is = getClass().getClassLoader().getResourceAsStream(resourcename); 
	            try
	            {
	                // The target directories are created before FileOutputStream opens the file,
	                // since opening a file in a missing folder fails.
	                Util.EnsureDirectoryCreation(file);
	                FileOutputStream fos = new FileOutputStream(file);
	                BufferedOutputStream bos = new BufferedOutputStream(fos);
	                try
	                {
	                    int bytesread;
	                    // Copies until read returns -1, writing exactly bytesread bytes each time
	                    // so a short final read does not append stale buffer contents.
	                    while ((bytesread=is.read(buffer)) != -1)
	                        bos.write(buffer, 0, bytesread);
	                    bos.flush();
	                }
	                finally
	                {
	                    // Closing the BufferedOutputStream also closes the underlying
	                    // FileOutputStream, so fos needs no close of its own.
	                    bos.close();
	                }
	            }
	            finally
	            {
	                if (is != null)
	                    is.close();
	            }
	            LOGGER.info("File created: " + file);
	            
	            // path beállítása
	            String filename = file.getPath();
	            // Platform separators are turned into "/" before storing, so on Windows a path
	            // such as C:\cfg\DemoUser.PFX is kept as C:/cfg/DemoUser.PFX, the form
	            // CheckPseTypeInProperties then tries as a URL.
	            filename = Util.Replace(filename, java.io.File.separator, "/");
	            properties.setProperty("PKCS12_KEYSTORE_URL", filename);
	        }        
        }
        catch(Throwable t)
        {
	        // Any failure, from a missing resource to a write error, becomes a translated alert
	        // naming only the file; the cause goes to the log, and the throw also skips the
	        // certificate copy below.
	        Object[] args = { file.getName() };
	        String message = getAssistant().translateIt("A(z) {0} fájl létrehozása nem sikerült.", args);
	        LOGGER.error("Unable to create file: " + file, t);
        	throw new NormalAppAlertException(message);
        }

        	
        folder = getAbsoluteFolderName();
        // DemoUser.cer is copied the same way, but no property records its path, so nothing in
        // this class reads it back.
        file = new File(folder, "DemoUser.cer");
        try
        {
	        if (!file.exists())
	        {
	            String resourcename = "resources/common/config/model/DemoUser.cer";
	            InputStream is = getClass().getClassLoader().getResourceAsStream(resourcename); 
	            try
	            {
	                Util.EnsureDirectoryCreation(file);
	                FileOutputStream fos = new FileOutputStream(file);
	                BufferedOutputStream bos = new BufferedOutputStream(fos);
	                try
	                {
	                    int bytesread;
	                    while ((bytesread=is.read(buffer)) != -1)
	                        bos.write(buffer, 0, bytesread);
	                    bos.flush();
	                }
	                finally
	                {
	                    bos.close();
	                }
	            }
	            finally
	            {
	                if (is != null)
	                    is.close();
	            }
	            LOGGER.info("File created: " + file);
	        }        
        }
        catch(Throwable t)
        {
	        Object[] args = { file.getName() };
	        String message = getAssistant().translateIt("A(z) {0} fájl létrehozása nem sikerült.", args);
	        LOGGER.error("Unable to create file: " + file, t);
        	throw new NormalAppAlertException(message);
        }
    }
    
    //-------------------------------------------------------------------------
    /** 
     * A konfigurátor hívja meg, hogy létrehozza a saját beállítási panelt.
     */
    public ConfigSettingsPanel createSettingsPanel()
    {
        return new CSP(this, Assistant.translateIt("Azonosító kulcs paraméterek"));
    }

    //-------------------------------------------------------------------------
    //
    //  Overridden public methods
    //
    //-------------------------------------------------------------------------
    /** A konfigurátor neve. */
    public String getConfiguratorName()
    {
        return "ModelConfigurator";
    }

    //-------------------------------------------------------------------------
    /**
     * Ellenőrzi, hogy az jó konfiguráció-e.
     *
     * @throws NormalAppAlertException ha valamelyik ellenőrzés megbuktatta a
     * konfigurációt.
     */
    public void checkConfig()
    throws NormalAppAlertException
    {            
        // Missing required items and invalid items are gathered separately across all checks, so
        // one alert can report every problem instead of stopping at the first.
        StringBuffer empty = new StringBuffer();
        StringBuffer bad = new StringBuffer();
        
        // A PKCS#11 konfigurációs fájl előállítása az ellenőrzés előtt
        createPkcs11ConfigFile();
        
        // SHOW_OPTIONAL_PKCS12_INPUT_LINE kiegyenlítése
        // Hiány esetén alapértelmezett beállítás
        if (getProperty("SHOW_OPTIONAL_PKCS12_INPUT_LINE") == null)
        	setProperty("SHOW_OPTIONAL_PKCS12_INPUT_LINE", "true");

        if (true)
        {
            // kötelező/opcionális ellenőrzés
            String mode;
            // Runs after pkcs11_config.cfg has been regenerated above, so the existence check on
            // PKCS11_CONFIG_FILE sees the current file; file access checks only happen when
            // checkFileAccessible is true.
            CheckPseTypeInProperties(getKeysAndValues(), empty, bad, Assistant, 
                    checkFileAccessible(), LOGGER);
            // The mode is compared without case, so "rigid" passes; an unset mode is reported as
            // missing and anything else as bad.
            mode = getProperty("API_MODE");
            if (UTIL_.Empty(mode))
                Assistant.addError(empty, "üzemmód");
            else
            if (!mode.equalsIgnoreCase("NORMAL") && !mode.equalsIgnoreCase("RIGID"))
                Assistant.addError(bad, "üzemmód: NORMAL vagy RIGID");

            // RIGID üzemmódban csak PKCS#11 használható
            if ("RIGID".equalsIgnoreCase(mode))
            {
                // With RIGID mode any PSE_TYPE other than PKCS11 is bad; when mode is empty this
                // check is skipped because equalsIgnoreCase against null is false.
                if (!"PKCS11".equalsIgnoreCase(getProperty("PSE_TYPE")))
                    Assistant.addError(bad, "RIGID üzemódban PKCS#11 kulcstároló használata kötelező");
            }
                    
            // PKCS#11 esetén megkülönböztetett paraméterek
            if ("PKCS11".equalsIgnoreCase(getProperty("PSE_TYPE")))
            {
                // For PKCS11 the device name, slot and library must all be present; these values
                // come from ConfigPkcs11Field through CSP.getKeysAndValues.
                if (UTIL_.Empty(getProperty(P11_name)))
                    Assistant.addError(empty, "PKCS#11 eszköz neve");            
                if (UTIL_.Empty(getProperty(P11_slot)))
                    Assistant.addError(empty, "PKCS#11 slot");
                if (UTIL_.Empty(getProperty(P11_library)))
                    Assistant.addError(empty, "PKCS#11 könyvtár");
            }
        }
        
        // Ha bármelyik kötelező infó hiányzik, ill. rosszul van adva
        StringBuffer sb = new StringBuffer();
        // The alert is assembled as the missing-items header, a CRLF and the collected list,
        // followed by the bad-items block when present.
        if (!UTIL_.Empty(empty))
        {
            sb.append(Assistant.translateIt("A következő adatok megadása kötelező:"));
            sb.append(UTIL_.CRLF);
            sb.append(empty);
        }
        // The blank line is added only after a missing-items block, so when only bad items exist
        // the message starts directly with their header.
        if (!UTIL_.Empty(sb))
        {
            sb.append(UTIL_.CRLF);
            sb.append(UTIL_.CRLF);
        }
        if (!UTIL_.Empty(bad))
        {
            sb.append(Assistant.translateIt("A következő adatok megadása hibás:"));
            sb.append(UTIL_.CRLF);
            sb.append(bad);
        }
        // Any text at all aborts here, so the model build below runs only when both collectors
        // stayed empty.
        if (!UTIL_.Empty(sb))
            throw new NormalAppAlertException(sb.toString());                        

        // API inicializálása
        // Ez ellenőrzi, hogy meg tudja-e nyitni, amiket megkívánt.
        // Ezt legfeljebb akkor csinálja meg, ha a teljes fájlrendszer megnyitható.
        if (checkFileAccessible())
        {        
            try
            {
            	// The returned model is not kept; the call matters for its side effects, namely
            	// rewriting pkcs11_config.cfg and possibly registering PKCS#11 providers, and for
            	// the ApiModelException it may throw.
            	createA2ApiModel();
            }
            catch(ApiModelException e)
            {
                // sb is empty whenever this point is reached, since a non-empty one was thrown
                // above; the alert carries the translated failure line followed by the full stack
                // trace text.
                sb.setLength(0);
                sb.append(Assistant.translateIt("Modell létrehozása nem sikerült."));
            	sb.append(UTIL_.CRLF);
                sb.append(UTIL_.GetStackTrace(e));
                throw new NormalAppAlertException(sb.toString());
            }
        }
    }

    //-------------------------------------------------------------------------
    //
    //  Further Public Methods
    //
    //-------------------------------------------------------------------------
    /**
     * Ha PKCS#11 személyes biztonsági üzemmódban van, akkor létrehozza
     * a PKCS#11 eszköz megnyitásához szükésges állományt a 
     * pkcs11_config.cfg fájlnévvel.
     * 
     * Ha nem, akkor pedig semmit nem csinál.
     * 
     */
    public void createPkcs11ConfigFile()
    {
        // For any PSE type other than PKCS11 nothing is written and PKCS11_CONFIG_FILE is left as
        // it is.
        if (!"PKCS11".equalsIgnoreCase(getProperty("PSE_TYPE")))
            return;


        // The path is the configurator folder plus "pkcs11_config.cfg", the same path
        // CSP.getKeysAndValues computes, so both places agree on PKCS11_CONFIG_FILE; the file is
        // written only when checkFileAccessible is true.
        File pkcs11configfile = new File(getAbsoluteFolderName(), "pkcs11_config.cfg");
        CreatePkcs11ConfigFile(pkcs11configfile, Props, checkFileAccessible());
    }

    //-------------------------------------------------------------------------
    /**
     * Az A2ApiModel inicializálása a konfigurációja alapján.
     */    
    public A2ApiModel createA2ApiModel()
    throws ApiModelException
    {
        A2ApiModel model = null;
        try
        {   
            // Biztos, ami biztos: pkcs11_config.cfg újra megcsinálása, 
            // hogy a properties alapján az kész legyen
            Properties props = getKeysAndValues();
            // Regenerated before provider resolution because CreatePropertiesForA2ApiModel reads
            // the PKCS#11 settings back from the file on disk, not from the properties.
            createPkcs11ConfigFile();
            
            // The properties are changed in place with resolved provider names; the configurator's
            // class loader is passed for the reflective constructor lookups.
            Properties modprops = CreatePropertiesForA2ApiModel(props, getClass().getClassLoader());
            model = A2ApiModel.GetInstance(modprops);
        }
        catch(ApiModelException ame)
        {
            // An ApiModelException passes through unchanged, while every other Throwable,
            // including checked reflection errors and Errors, is wrapped, so callers need to
            // handle only ApiModelException.
            throw ame;
        }
        catch(Throwable t)
        {
            throw new ApiModelException(t);            
        }

        return model;
    }
    
    //-------------------------------------------------------------------------
    /**
     * Hozzáadja a newmsg-t az errmsg-hez, tabulátorral tagolva.
     */
    public static StringBuffer AddError(StringBuffer errmsg, String newmsg)
    {
        // Starting from an empty buffer, adding "a" then "b" gives TAB a, then CRLF TAB b, so each
        // entry sits on its own indented line; the same buffer is returned so calls can be
        // chained.
        if (!UTIL_.Empty(errmsg))
        {
            errmsg.append(UTIL_.CRLF);
            errmsg.append(UTIL_.TAB);
        }
        else
        {
            // Az első bejegyzés is tabulátorral kezdődik
            errmsg.append(UTIL_.TAB);
        }
        errmsg.append(newmsg);
        return errmsg;
    }

    //-------------------------------------------------------------------------
    /**
     * Kötelező és minimális ellenőrtésekkel a PSE_TYPE ellenőrzése az props
     * alapján.
     *
     */
    public static void CheckPseTypeInProperties(Properties props, StringBuffer empty,
        StringBuffer bad, AppAssistant assistant, boolean checkfileaccessible, Log logger)
    {
        String value;
        value = props.getProperty("PSE_TYPE");
        // An empty type goes to the missing list and an unknown one to the bad list; the PKCS12
        // and PKCS11 blocks below match only those two values, so an invalid type yields exactly
        // one error.
        if (UTIL_.Empty(value))
        {
            // With no assistant the static AddError is used instead, so these checks also run
            // outside a GUI with a null assistant.
            if (assistant != null)
                assistant.addError(empty, "PSE típusa");
            else
                AddError(empty, "PSE típusa");
        }
        else if (!value.equalsIgnoreCase("PKCS11") && !value.equalsIgnoreCase("PKCS12"))
        {
            if (assistant != null)
                assistant.addError(bad, "PSE típusa: PKCS12 vagy PKCS11");
            else
                AddError(bad, "PSE típusa: PKCS12 vagy PKCS11");
        }
        // A PKCS#12 keystore file is required unless the provider is SunMSCAPI; an existing value
        // is tested for reachability only when checkfileaccessible is set.
        if ("PKCS12".equalsIgnoreCase(value))
        {
            String filename = props.getProperty("PKCS12_KEYSTORE_URL");
            if (UTIL_.Empty(filename))
            {
                boolean checkempty = true;
                
                // Ha SunMSCAPI szolgáltató, akkor nem kell megadni PKCS#12 kulcstároló fájlt
                String pkcs12providername = props.getProperty("PKCS12_PROVIDER_NAME");
                // Both sides are lower-cased and searched as a substring, so "SunMSCAPI" or any
                // provider name containing "sunmscapi" in any case waives the file requirement.
                if (!UTIL_.Empty(pkcs12providername) && pkcs12providername.toLowerCase().indexOf("SunMSCAPI".toLowerCase()) > -1)
                    checkempty = false;
                    
                if (checkempty)
                {
                    if (assistant != null)
                        assistant.addError(empty, "PKCS#12 kulcstároló fájl");
                    else
                        AddError(empty, "PKCS#12 kulcstároló fájl");
                }
            }
            else if (checkfileaccessible)
            {
                boolean ok = false;
                // Separators become "/" first; for example C:\keys\a.pfx turns into C:/keys/a.pfx,
                // which new URL rejects because "c" is an unknown protocol, so the "file:"
                // fallback is opened instead.
                String pkcs12keystoreurl = props.getProperty("PKCS12_KEYSTORE_URL").replace(File.separatorChar, '/');
                try
                {
	                URL url = null;
	                InputStream in = null;
	                try
	                {
	                    // A value that is already a URL, such as one starting with file: or http:,
	                    // is opened as it stands without the prefix.
	                    url = new URL(pkcs12keystoreurl);
	                }
	                catch(MalformedURLException mue)
	                {
	                    // If the "file:" form is malformed too, the outer catch leaves ok false
	                    // and the keystore is reported as missing.
	                    url = new URL("file:" + pkcs12keystoreurl);
	                }
	                try
	                {
	                    in = url.openStream();
	                    // ok becomes true only when openStream succeeds; the stream is not read,
	                    // only opened and closed, so an unreadable or wrong-format file still
	                    // passes here.
	                    ok = true;
	                }
	                catch(Exception e)
	                {
	                    // nem kell kezelni
	                }
	                finally
	                {
	                    // Any exception from closing is swallowed, so the outcome depends only on
	                    // ok.
	                    try
	                    {
	                        in.close();
	                    }
	                    catch(Exception e)
	                    {
	                        // nem kell kezelni
	                    }
	                }
                }
                catch(MalformedURLException mue)
                {
                    // nem kell kezelni
                }

                // A failed open is reported as a bad entry and, at debug level, logged with the
                // separator-adjusted string that was actually tried.
                if (!ok)
                {
                    if (assistant != null)
                        assistant.addError(bad, "PKCS#12 kulcstároló fájl nem létezik");
                    else
                        AddError(bad, "PKCS#12 kulcstároló fájl nem létezik");
                    
                    if (logger.isDebugEnabled())
                        logger.debug("PKCS12_KEYSTORE_URL: " + pkcs12keystoreurl + " does not exist");                
                }
            }
        }
        // For PKCS11 the config file path is required, and its existence and contents are checked
        // only when checkfileaccessible is set.
        if ("PKCS11".equalsIgnoreCase(value))
        {
            String filename = props.getProperty("PKCS11_CONFIG_FILE");
            File file;
            if (UTIL_.Empty(filename))
            {
                if (assistant != null)
                    assistant.addError(empty, "PKCS#11 konfiguráció");
                else
                    AddError(empty, "PKCS#11 konfiguráció");
            }
            else if (checkfileaccessible)
            {
                // A relative path here resolves against the process working directory, while the
                // path stored by CreatePkcs11ConfigFile is absolute.
                file = new File(filename);
                if (!file.exists())
                {
                    if (assistant != null)
                        assistant.addError(bad, "PKCS#11 konfigurációt tartalmazó fájl nem létezik");
                    else
                        AddError(bad, "PKCS#11 konfigurációt tartalmazó fájl nem létezik");
                    
                    if (logger.isDebugEnabled())
                        logger.debug("PKCS11_CONFIG_FILE: " + filename + " does not exist");
                }
                else
                {   
                    Properties pkcs11config;
                    FileInputStream fis;
                    try
                    {
                        // The config is read as a java.util.Properties file, the format
                        // CreatePkcs11ConfigFile writes; the stream is closed in finally even when
                        // load fails.
                        fis = new FileInputStream(filename);
                        pkcs11config = new Properties();
                        try
                        {
                            pkcs11config.load(fis);
                        }
                        finally
                        {
                            fis.close();
                        }
                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug("PKCS11_CONFIG_FILE: " + filename + " successfully opened");
 
                        // name and library are checked independently, so a file lacking both
                        // produces two bad entries.
                        if (UTIL_.Empty(pkcs11config.getProperty("name")))
                        {
                            if (assistant != null)
                                assistant.addError(bad, "PKCS#11 konfigurációban 'name' beállítás hiányzik");
                            else
                                AddError(bad, "PKCS#11 konfigurációban 'name' beállítás hiányzik");
                        }
                        if (UTIL_.Empty(pkcs11config.getProperty("library")))
                        {
                            if (assistant != null)
                                assistant.addError(bad, "PKCS#11 konfigurációban 'library' beállítás hiányzik");
                            else
                                AddError(bad, "PKCS#11 konfigurációban 'library' beállítás hiányzik");
                        }
                        
                        // Lássuk, hogy megvan-e hozzá a könyvtári fájl
                        String libraryfilename = pkcs11config.getProperty("library");
                        // The library file must both exist and be readable; an existing but
                        // unreadable library gets its own message, distinct from a missing one.
                        file = new File(libraryfilename);
                        if (!file.exists())
                        {
                            if (assistant != null)
                                assistant.addError(bad, "PKCS#11 konfigurációban 'library' beállítással hivatkozott fájl nem létezik");
                            else
                                AddError(bad, "PKCS#11 konfigurációban 'library' beállítással hivatkozott fájl nem létezik");
                            
                            if (logger.isDebugEnabled())
                                logger.debug("file " + libraryfilename + " referenced with 'library' key from " + filename + " does not exist");
                        }
                        else if (!file.canRead())
                        {
                            if (assistant != null)
                                assistant.addError(bad, "PKCS#11 konfigurációban 'library' beállítással hivatkozott fájl nem olvasható");
                            else
                                AddError(bad, "PKCS#11 konfigurációban 'library' beállítással hivatkozott fájl nem olvasható");
                        }
                    }
                    catch(Throwable t)
                    {
                        // Any failure while opening or parsing the config is logged at error level
                        // with the passed logger and reported as an unreadable configuration.
                        logger.error("Unable to read in PKCS#11 config file", t);
                        if (assistant != null)
                            assistant.addError(bad, "PKCS#11 konfiguráció nem olvasható");
                        else
                            AddError(bad, "PKCS#11 konfiguráció nem olvasható");                        
                    }
                }
            }            
        }

    }
     
    //-------------------------------------------------------------------------
    public static synchronized Properties CreatePropertiesForA2ApiModel(Properties props, 
        ClassLoader classloader)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException,
    FileNotFoundException, IOException
    {
        // Resolves provider names in props in place and returns the same object. "*" stands for
        // the Telvilia provider. Synchronized on the class, like RemovePkcs11Providers and the
        // lookup accessors, so registering, caching and removing providers do not interleave.
        String value, providername;
        
        // PSE_TYPE is read without a default here, so the caller must have set it; only the PKCS12
        // branch and the PKCS11 branch below change anything.
        value = props.getProperty("PSE_TYPE");
        providername = props.getProperty("PKCS12_PROVIDER_NAME");
        // PSE_TYPE must be set, otherwise equalsIgnoreCase throws NullPointerException;
        // checkConfig reports an empty type before it calls createA2ApiModel. "*" as the PKCS#12
        // provider is replaced by the Telvilia provider's actual name.
        if (value.equalsIgnoreCase("PKCS12") && "*".equals(providername))
        {
        	// Only the literal "*" triggers the swap; a real provider name or an empty value is
        	// left in the properties unchanged.
        	Provider provider = Util.GetTelviliaProvider();
            props.setProperty("PKCS12_PROVIDER_NAME", provider.getName());
        }

        value = props.getProperty("PSE_TYPE");
        String nameofkeystore;
        String slotid;
        String libraryfilename;
        // TELVILIA_PKCS11_PROVIDER_NAME selects the branch: "*" builds the reflective provider, an
        // empty value on a Sun or Apple JVM builds SunPKCS11, and any other name is kept as given.
        providername = props.getProperty("TELVILIA_PKCS11_PROVIDER_NAME");
        if (value.equalsIgnoreCase("PKCS11"))
        {
            // Regisztrálja a szolgáltatót, ha kell
            if ("*".equals(providername))
            {
                // Reads the file written by CreatePkcs11ConfigFile; a missing file throws
                // FileNotFoundException straight to the caller, as the method signature declares.
                String pkcs11configfilename = props.getProperty("PKCS11_CONFIG_FILE");
                FileInputStream fis = new FileInputStream(pkcs11configfilename);
                Properties pkcs11config = new Properties();
                try
                {
                    pkcs11config.load(fis);
                }
                finally
                {
                    fis.close();
                }
                nameofkeystore = pkcs11config.getProperty(P11_name);
                libraryfilename = pkcs11config.getProperty(P11_library);
                
                // SLOT_ID hiányában a slot beállítás használata
                slotid = pkcs11config.getProperty("SLOT_ID");
                // SLOT_ID wins over slot; files written by CreatePkcs11ConfigFile hold only the
                // slot key, so the fallback applies to them, and with neither present slotid stays
                // null.
                if (UTIL_.Empty(slotid) && !UTIL_.Empty(pkcs11config.getProperty(P11_slot)))
                    slotid = pkcs11config.getProperty(P11_slot);

                // The Telvilia provider gets a fresh Properties holding only the native module
                // path, the slot when known, and whatever Pkcs11ConfigFinalTouches adds. The
                // device name is not passed to it.
                pkcs11config = new Properties();
                // The reduced set carries the library path under PKCS11_NATIVE_MODULE and the slot
                // under SLOT_ID only when one is known.
                pkcs11config.put("PKCS11_NATIVE_MODULE", libraryfilename);
                if(!UTIL_.Empty(slotid))
                    pkcs11config.put("SLOT_ID", slotid);
                
                Pkcs11ConfigFinalTouches(pkcs11config);

                
                Provider provider = null;
                // Volt-e már regisztrálva, ha igen, akkor csak azt adja vissza          
                boolean found = false;
                StringBuffer sb = new StringBuffer();
                // The cache key joins device name, slot and library with "|", for example
                // Token_A|1|/usr/lib/p11.so; a missing slot appears as the text null, since
                // StringBuffer appends null that way.
                sb.append(nameofkeystore);
                sb.append("|");
                sb.append(slotid);
                sb.append("|");
                sb.append(libraryfilename);
                
                String key = sb.toString();
                // A hit reuses the cached provider object and skips construction and
                // Security.addProvider, so one key leads to one registration until
                // RemovePkcs11Providers clears the cache.
                if (TELVILIA_PKCS11_PROVIDER_LOOKUP.get(key) != null) 
                {
                    found = true;
                    provider = (Provider)TELVILIA_PKCS11_PROVIDER_LOOKUP.get(key);
                }
              
                if (!found)
                {
                	// A Telvilia szolgáltató betöltése
                    Util.GetTelviliaProvider();

                    // The classloader argument is used only to load the three parameter types;
                    // Class.forName with one argument uses this class's own loader, and its
                    // ClassNotFoundException propagates outside the try below.
                    ClassLoader cl = classloader;
                    // Loaded reflectively, so this class compiles and loads without the Telvilia
                    // PKCS#11 classes. The constructor takes the reduced property set built above
                    // plus two provider name strings.
                    Class<?> clazz = Class.forName("telvilia.bale.pkcs11.crypto.Pkcs11Provider");
                    Class<?>[] parameterTypes = {cl.loadClass("java.util.Properties"), 
                                               cl.loadClass("java.lang.String"),
                                               cl.loadClass("java.lang.String")};
                    Object[] parameterValues = {pkcs11config, "TelviliaCryptoProvider", "hu.telvilia.jce.provider.TelviliaCryptoProvider"};
                    
                    try
                    {
                        // A missing constructor or an exception inside it becomes an
                        // InstantiationException carrying the original cause, logged only at debug
                        // level on this path.
                        Constructor<?> constructor = clazz.getConstructor(parameterTypes);
                        provider = (Provider)constructor.newInstance(parameterValues);
                        
                        if (LOGGER.isDebugEnabled())
                        {
                            sb = new StringBuffer();
                            sb.append("Registered in JCE: ");
                            sb.append(provider.getName());
                            sb.append("\n\t\t");
                            sb.append(key);
                            sb.append("\n\t\t");
                            sb.append(pkcs11config);
                            LOGGER.debug(sb.toString());
                        }
                    }
                    catch(Throwable t)
                    {
                        String message = "Unable to instantiate PKCS11 crypto provider";
                        LOGGER.debug(message, t);
                        InstantiationException ie =  new InstantiationException(message);
                        ie.initCause(t);
                        throw ie;
                    }
                    
                    if (provider != null)
                    {
                        // Security.addProvider appends at the lowest preference and skips a
                        // provider whose name is already installed; the cache entry is stored
                        // either way.
                        Security.addProvider(provider);
                        TELVILIA_PKCS11_PROVIDER_LOOKUP.put(key, provider);
                    }
                }
                
                // The concrete provider name replaces "*" so later lookups by name find the
                // registered provider.
                if (provider != null)
                    props.setProperty("TELVILIA_PKCS11_PROVIDER_NAME", provider.getName());
                
                // Eszköznevének utólagos meghatározása
                String nameofkeystore_ = new String(nameofkeystore);
                if (!UTIL_.Empty(props.getProperty("name")))
                    nameofkeystore_ = props.getProperty("name");

                props.setProperty("TELVILIA_PKCS11_DEVICE_NAME", nameofkeystore_);

            }
            else if (Util.Empty(providername) && (CommonUtils.IsSunJava() || CommonUtils.IsAppleJava()))
            {
            	// Sun PKCS#11 szolgáltató telepítése, ha kell
                String pkcs11configfilename = props.getProperty("PKCS11_CONFIG_FILE");
                // In this branch TELVILIA_PKCS11_PROVIDER_NAME is empty, so CreatePkcs11ConfigFile
                // wrote the name with a slot suffix, for example Token_A-1 for slot 1.
                FileInputStream fis = new FileInputStream(pkcs11configfilename);
                Properties pkcs11config = new Properties();
                try
                {
                    pkcs11config.load(fis);
                }
                finally
                {
                    fis.close();
                }
                nameofkeystore = pkcs11config.getProperty(P11_name);
                libraryfilename = pkcs11config.getProperty(P11_library);
                
                // SLOT_ID hiányában a slot beállítás használata
                slotid = pkcs11config.getProperty("SLOT_ID");
                if (UTIL_.Empty(slotid) && !UTIL_.Empty(pkcs11config.getProperty(P11_slot)))
                    slotid = pkcs11config.getProperty(P11_slot);

                Provider provider = null;
                // Volt-e már regisztrálva, ha igen, akkor csak azt adja vissza          
                boolean found = false;
                StringBuffer sb = new StringBuffer();
                sb.append(nameofkeystore);
                sb.append("|");
                sb.append(slotid);
                sb.append("|");
                sb.append(libraryfilename);
                
                String key = sb.toString();
                // Kept in a separate cache from the reflectively built providers, though the key
                // format is the same; a hit again avoids a second construction and registration.
                if (SUN_PKCS11_PROVIDER_LOOKUP.get(key) != null) 
                {
                    found = true;
                    provider = (Provider)SUN_PKCS11_PROVIDER_LOOKUP.get(key);
                }
                    
                // Sun PKCS#11 szolgáltató csak Java5 esetén
                if (!found && Util.IsJava5())
                {
	                // Reached only when no cached provider exists and Util.IsJava5() holds.
	                // Otherwise provider may stay null, and TELVILIA_PKCS11_PROVIDER_NAME is left
	                // unchanged.
	                ClassLoader cl = classloader;
	                // SunPKCS11 is constructed from the config file path; the JDK names such a
	                // provider "SunPKCS11-" plus the configured name, so with the slot suffix two
	                // slots of one device get distinct names such as SunPKCS11-Token_A-1 and
	                // SunPKCS11-Token_A-2.
	                Class<?> clazz = Class.forName("sun.security.pkcs11.SunPKCS11");
	                Class<?>[] parameterTypes = {cl.loadClass("java.lang.String")};
	                Object[] parameterValues = {pkcs11configfilename};
	                
	                try
	                {
	                    Constructor<?> constructor = clazz.getConstructor(parameterTypes);
	                    provider = (Provider)constructor.newInstance(parameterValues);
	                    
	                    if (LOGGER.isDebugEnabled())
	                    {
	                        sb = new StringBuffer();
	                        sb.append("Registered in JCE: ");
	                        sb.append(provider.getName());
	                        sb.append("\n\t\t");
	                        sb.append(key);
	                        sb.append("\n\t\t");
	                        sb.append(pkcs11config);
	                        LOGGER.debug(sb.toString());
	                    }
	                }
	                catch(Throwable t)
	                {
	                    // Unlike the reflective branch above, this failure is logged at error
	                    // level before being rethrown as InstantiationException with its cause.
	                    String message = "Unable to install and register SunPKCS11";
	                    LOGGER.error(message, t);
	                    InstantiationException ie =  new InstantiationException(message);
	                    ie.initCause(t);
	                    throw ie;
	                }
	                
	                if (provider != null)
	                {
	                    Security.addProvider(provider);
	                    SUN_PKCS11_PROVIDER_LOOKUP.put(key, provider);
	                }
                }

                // When no provider was found or built, for instance a cache miss with
                // Util.IsJava5() false, TELVILIA_PKCS11_PROVIDER_NAME keeps its empty value.
                if (provider != null)
                    props.setProperty("TELVILIA_PKCS11_PROVIDER_NAME", provider.getName());
            }
        }

        // For the PKIX provider, an empty value leaves the key as it is and "*" becomes the
        // Telvilia provider's name. Anything else is written back unchanged.
        providername = props.getProperty("PKIX_PROVIDER_NAME");
        if(!Util.Empty(providername))
        {
        	if("*".equals(providername))
        	{
	        	Provider provider = Util.GetTelviliaProvider();
	            props.setProperty("PKIX_PROVIDER_NAME", provider.getName());        		
        	}
        	else
        		props.setProperty("PKIX_PROVIDER_NAME", providername);        		
        }
            
        
        
        // The same Properties object that was passed in comes back, now carrying the resolved
        // provider names.
        return props;       
    }
    
    //-------------------------------------------------------------------------
    /**
     * A kriptográfiai konfiguráció végső igazítása a natív modul alapján.
     */
    public static void Pkcs11ConfigFinalTouches(Properties cryptoconfig)
    {
        // Multi_Thread_Init állítása, ha kell
        String libraryfilename = cryptoconfig.getProperty("PKCS11_NATIVE_MODULE");
        // The library path is lower-cased and searched for "gclib.dll", so a path such as
        // C:\Windows\GCLIB.DLL matches and sets MULTI_THREAD_INIT to "false"; with no match or no
        // library the key is left untouched.
        if (!UTIL_.Empty(libraryfilename))
        {
            String s = libraryfilename.toLowerCase(); 
            if (s.indexOf("gclib.dll") > -1)
                cryptoconfig.setProperty("MULTI_THREAD_INIT", "false");
        }

    }
    
    //-------------------------------------------------------------------------
    /**
     * PKCS#11 személyes biztonsági üzemmódban beállítja a PKCS11_CONFIG_FILE
     * kulcsot, és writefile esetén kiírja a PKCS#11 eszköz megnyitásához
     * szükséges állományt.
     * 
     */
    public static void CreatePkcs11ConfigFile(File pkcs11configfile, Properties props, 
        boolean writefile)
    {
        try
        {
            String slotid = props.getProperty(P11_slot);
            String devicename = props.getProperty(P11_name);
            String libraryfilename = props.getProperty(P11_library);
            String pkcs11providername = props.getProperty("TELVILIA_PKCS11_PROVIDER_NAME");
            // The slot is appended to the device name only when TELVILIA_PKCS11_PROVIDER_NAME is
            // empty, the case that leads to SunPKCS11; for example name "My Card" with slot "2"
            // becomes "My Card-2".
            if (Util.Empty(pkcs11providername) && !Util.Empty(slotid))
            {
                StringBuffer sb = new StringBuffer();
                sb.append(devicename);
                sb.append("-");
                sb.append(slotid);
                devicename = sb.toString();
            }

            // PKCS11_CONFIG_FILE is set even when writefile is false, so validation and provider
            // setup still know where the file should be.
            if ("PKCS11".equalsIgnoreCase(props.getProperty("PSE_TYPE")))
                props.setProperty("PKCS11_CONFIG_FILE", pkcs11configfile.getAbsolutePath());
                            
            // A fájl csak writefile esetén készül el
            if (writefile)
            {
                // Missing folders are created first so the FileOutputStream below can open the
                // file.
                Util.EnsureDirectoryCreation(pkcs11configfile);
                Properties pkcs11props = new Properties();
                // Properties.setProperty rejects null values with a NullPointerException, which
                // the catch below logs at debug level without writing a file, so name, slot and
                // library all need values.
                pkcs11props.setProperty(P11_name, devicename);
                pkcs11props.setProperty(P11_slot, slotid);
                pkcs11props.setProperty(P11_library, libraryfilename);
                
                
                // SZÓKÖZ pótlás a 'name' változó értékében, aláhúzás jellel
                StringBuffer sb = new StringBuffer();
                // Only the name value is rewritten; replacing the value of an existing key does
                // not add or remove keys, so the enumeration continues over the same three
                // entries.
                Enumeration enu = pkcs11props.keys();
                while (enu.hasMoreElements())
                {
                    String key = (String)enu.nextElement();
                    String value = pkcs11props.getProperty(key);
                    if (P11_name.equals(key))
                    {
                        // Util.Replace is given " " and "_" for the name, so the device name
                        // written to the file carries no spaces.
                        value = Util.Replace(value, " ", "_");
                        pkcs11props.setProperty(key, value);
                    }
                }

                FileOutputStream fos = new FileOutputStream(pkcs11configfile);
                // save is the older form of Properties.store and does not report write errors;
                // flush and close can still throw IOException, which ends up in the catch below.
                pkcs11props.save(fos, null);
                fos.flush();
                fos.close();
            }
        }
        catch(Exception e)
        {
            // Every failure is logged at debug level only and nothing is thrown, so callers are
            // not told that the file is missing or stale.
            LOGGER.debug("Unable to save to " + pkcs11configfile, e);
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Az A2Api inicializálásának visszaállítása és a PKCS#11 szolgáltatók
     * eltávolítása.
     */
    public static synchronized void ResetA2ApiInitialization()
    {
        // Resets the API initialization first and then removes the providers; both static entry
        // points hold the same class lock, and the nested synchronized call is allowed because the
        // lock is reentrant.
        A2ApiInit.ResetInitialization();
        RemovePkcs11Providers();

    }
    
    //-------------------------------------------------------------------------
    /** 
     * Remove PKCS#11 provider from Security. 
     * Iterál végig a szolgáltatókon, eltávolítja, majd kitörli a gyüjteményből
     */
    public static synchronized void RemovePkcs11Providers()
    {
        Iterator it = null;
        String key = null;
        Provider provider = null;

        // Telvilia szolgáltatók
        it = TELVILIA_PKCS11_PROVIDER_LOOKUP.keySet().iterator();
        // Each cached provider is removed from Security by name; Security.removeProvider does
        // nothing for a name that is not installed, so entries that were never added cause no
        // error.
        while (it.hasNext())
        {
            key = (String)it.next();
            provider = (Provider)TELVILIA_PKCS11_PROVIDER_LOOKUP.get(key);
            Security.removeProvider(provider.getName());
        }
        // The cache is cleared after the loop, so the next CreatePropertiesForA2ApiModel call
        // builds and registers a new provider for the same key.
        TELVILIA_PKCS11_PROVIDER_LOOKUP.clear();
        
        // Sun PKCS#11 szolgáltatók
        it = SUN_PKCS11_PROVIDER_LOOKUP.keySet().iterator();
        while (it.hasNext())
        {
            key = (String)it.next();
            provider = (Provider)SUN_PKCS11_PROVIDER_LOOKUP.get(key);
            Security.removeProvider(provider.getName());
        }
        SUN_PKCS11_PROVIDER_LOOKUP.clear();

        
        // The listing is built only when debug logging is enabled, with a 1-based index per line,
        // for example TAB 1: SUN,1.8.
        if (LOGGER.isDebugEnabled())
        {
            StringBuffer sb = new StringBuffer();
            sb.append("After RemovePkcs11Providers, ");
            sb.append("installed Security Providers:");
            sb.append("\n");
            sb.append("=============================");
            Provider[] providers = Security.getProviders();
            for(int i=0, n=providers.length; i<n;i++)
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

    //-------------------------------------------------------------------------
    /**
     * Visszaadja a Security Provider-ek listáját
     */
    static String LogInstalledSecurityProviders()
    {
        // Builds the same provider listing as RemovePkcs11Providers but returns it instead of
        // logging it; it is package-private and takes no lock.
        StringBuffer sb = new StringBuffer();
        sb.append("Installed Security Providers:");
        sb.append("\n");
        sb.append("=============================");
        Provider[] providers = Security.getProviders();
        for(int i=0, n=providers.length; i<n;i++)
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
        return sb.toString();
    }
    
    //-------------------------------------------------------------------------
    /**
     * Bejegyzi a provider-t.
     */
    public static synchronized void PutPkcs11ProviderToLookUp(String key, Provider provider)
    {
        // Shares the Telvilia cache with CreatePropertiesForA2ApiModel, which finds a provider put
        // here only under its "name|slot|library" key form.
        TELVILIA_PKCS11_PROVIDER_LOOKUP.put(key, provider);
    }

    //-------------------------------------------------------------------------
    /**
     * Elkéri a provider-t.
     */
    public static synchronized Provider GetPkcs11ProviderFromLookUp(String key)
    {
        // Returns null when nothing is cached under the key; the key must use the same
        // name|slot|library form to match entries made by CreatePropertiesForA2ApiModel.
        return (Provider)TELVILIA_PKCS11_PROVIDER_LOOKUP.get(key);
    }
    
    //-------------------------------------------------------------------------
    /** A regisztrált PKCS#11 szolgáltatók gyüjteménye */
    // Telvilia provider
    protected static Hashtable TELVILIA_PKCS11_PROVIDER_LOOKUP = new Hashtable();
    // sun provider
    protected static Hashtable SUN_PKCS11_PROVIDER_LOOKUP = new Hashtable();
    
    //-------------------------------------------------------------------------
    //
    //  Inner class definition
    //
    //-------------------------------------------------------------------------
    /** Beállítási panel. */
    public static class CSP extends ConfigSettingsPanel
    {
        //---------------------------------------------------------------------
        //
        //  Variables
        //
        //---------------------------------------------------------------------
        /** PKCS#11 választó mező. */
        protected ConfigPkcs11Field ConfigPkcs11Field; 
        
        //---------------------------------------------------------------------
        //
        //  Constructor
        //
        //---------------------------------------------------------------------     
        /** Konstruktor. */
        public CSP(AbstractConfigurator configurator, String paneltitle)
        throws NullPointerException 
        {
            // ConfigPkcs11Field is not set here but in createInputField for the "name" entry, and
            // event_3, refreshGUI and getKeysAndValues all rely on it being set.
            super(configurator, paneltitle);
        }
        
        //---------------------------------------------------------------------
        /** A configentry konfigurációjának megfelelő GUI beviteli mező létrehozására. */
        protected InputField createInputField(ConfigEntry configentry)
        {
            AppAssistant ass = getAssistant();
            // textwidth is used only by the keystore URL field below.
            int textwidth = Configurator.getSettingsPanelTextWidth();
            
            InputField inputfield = null;
            InputComboField inputcombofield;
            
            // Fields are chosen by key; keys not listed, such as APP_NAME, KEYSTORE_ALIAS and
            // PKCS11_CONFIG_FILE, fall through to the superclass, and KEYSTORE_ALIAS must come
            // back as an InputTextField because event_1 and event_2 cast it.
            if (configentry.getKey().equals("API_MODE"))
            {
                inputcombofield = new InputComboField();
                // In addItem the first argument is the value compared elsewhere, as event_3 does
                // with getSelectedID against "PKCS12", and the second is the translated label
                // shown to the user.
                inputcombofield.addItem("NORMAL", ass.translateIt("normál"));
                inputcombofield.addItem("RIGID", ass.translateIt("szigorú"));
                inputcombofield.setToolTipText(configentry.getExplanation());
                inputfield = inputcombofield;                
            }
            else if (configentry.getKey().equals("MAX_UNSUCCESSFUL_AUTH_ATTEMPTS"))
            {
                inputcombofield = new InputComboField();
                inputcombofield.addItem("1", "1");
                inputcombofield.addItem("2", "2");
                inputcombofield.addItem("3", "3");
                inputcombofield.addItem("4", "4");
                inputcombofield.addItem("5", "5");
                inputcombofield.setToolTipText(configentry.getExplanation());
                inputfield = inputcombofield;                
            }
            else if (configentry.getKey().equals("SHOW_RETAIN_IAA_CHECKBOX"))
            {
                // Boolean keys that event_1 and event_2 do not manage still use
                // ConfigInputLogicalField, a checkbox-style field, with the entry's explanation as
                // tooltip.
                ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
                inputlogicalfield.setToolTipText(configentry.getExplanation());
                inputfield = inputlogicalfield;                
            }
            else if (configentry.getKey().equals("INIT_RETAIN_IAA_CHECKBOX"))
            {
                inputcombofield = new InputComboField();
                inputcombofield.addItem("true", ass.translateIt("bekapcsolva"));
                inputcombofield.addItem("false", ass.translateIt("nincs bekapcsolva"));
                inputcombofield.setToolTipText(configentry.getExplanation());
                inputfield = inputcombofield;                
            }
            else if (configentry.getKey().equals("SHOW_OPTIONAL_PKCS12_INPUT_LINE"))
            {
                ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
                // This key is shown as a combo with "true" and "false" values labelled enabled and
                // disabled, unlike the checkbox used for SHOW_RETAIN_IAA_CHECKBOX.
                inputcombofield = new InputComboField();
                inputcombofield.addItem("true", ass.translateIt("engedélyezve"));
                inputcombofield.addItem("false", ass.translateIt("tiltva"));
                inputcombofield.setToolTipText(configentry.getExplanation());
                inputfield = inputcombofield;              
            }
            else if (configentry.getKey().equals("LOGIN_GUI_COMPONENT"))
            {
                inputcombofield = new InputComboField();
                inputcombofield.addItem("hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent", ass.translateIt("alapértelmezett"));
                inputcombofield.setToolTipText(configentry.getExplanation());
                inputfield = inputcombofield;                
            }
            else if (configentry.getKey().equals("PSE_TYPE"))
            {
                inputcombofield = new InputComboField();
                // The ids "PKCS12" and "PKCS11" are the exact strings event_3 and the configurator
                // checks compare against.
                inputcombofield.addItem("PKCS12", ass.translateIt("PKCS#12 - kulcstároló fájl"));
                inputcombofield.addItem("PKCS11", ass.translateIt("PKCS#11 - smartcard, token"));
                inputcombofield.setToolTipText(configentry.getExplanation());
                inputfield = inputcombofield;                                
            }
            else if (configentry.getKey().equals("CHOOSE_ALIAS_FROM_KEYSTORE"))
            {
                ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
                inputlogicalfield.setToolTipText(configentry.getExplanation());
                inputfield = inputlogicalfield;                                
            }
            else if (configentry.getKey().equals("USE_FIRST_ALIAS_OF_KEYSTORE"))
            {
                ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
                inputlogicalfield.setToolTipText(configentry.getExplanation());
                inputfield = inputlogicalfield;                                
            }
            else if (configentry.getKey().equals("TELVILIA_PKCS11_PROVIDER_NAME"))
            {
                inputcombofield = new InputComboField();
                                
                String javavendor = "?";
                try { javavendor = System.getProperty("java.vendor"); } catch(Exception e) {}
                
                Object[] args = {javavendor};
                // The empty value stands for the JVM vendor's own PKCS#11 provider and "*" for the
                // default. CreatePropertiesForA2ApiModel takes the SunPKCS11 path for "" and the
                // Telvilia provider for "*". The vendor name falls back to "?" if the system
                // property cannot be read.
                inputcombofield.addItem("", ass.translateIt("{0} PKCS#11 kriptográfiai szolgáltató", args));
                
                inputcombofield.addItem("*", ass.translateIt("alapértelmezett"));
                inputcombofield.setToolTipText(configentry.getExplanation());
                inputfield = inputcombofield;                                
            }
            else if (configentry.getKey().equals("name"))
            {
                // The field is both returned and kept in ConfigPkcs11Field, since its slot, device
                // name and library values are read directly in getKeysAndValues.
                ConfigPkcs11Field pkcs11field = new ConfigPkcs11Field(Configurator);
                ConfigPkcs11Field = pkcs11field;
                inputfield = pkcs11field;                                
            }
            else if (configentry.getKey().equals("PKCS11_PROTECTED_AUTHENTICATION_PATH"))
            {
                ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
                inputlogicalfield.setToolTipText(configentry.getExplanation());
                inputfield = inputlogicalfield;                                
            }
            else if (configentry.getKey().equals("PKCS12_KEYSTORE_URL"))
            {
                // A file-name chooser is used only when files may be checked; otherwise a plain
                // text field with the same 1000 and textwidth arguments accepts any path or URL.
                boolean checkfilecaccessible = Configurator.checkFileAccessible();
                if (checkfilecaccessible)
                {
                    InputFileNameField inputfilenamefield = new InputFileNameField(
                        1000, textwidth); 
                    inputfilenamefield.getRealComponentAsJComponent().setToolTipText(configentry.getExplanation());
                    inputfield = inputfilenamefield;
                }
                else
                {
                    InputTextField inputtextfield = new InputTextField("", 1000, textwidth);
                    inputtextfield.setToolTipText(configentry.getExplanation());
                    inputfield = inputtextfield;                                
                }
            }
            else if (configentry.getKey().equals("PKCS12_PROVIDER_NAME"))
            {
                inputcombofield = new InputComboField();
                
                String javavendor = "?";
                try { javavendor = System.getProperty("java.vendor"); } catch(Exception e) {}

            
                Object[] args = {javavendor};
                // The same ""/"*" convention applies to PKCS#12, where "*" is replaced by the
                // Telvilia provider name before the model is built.
                inputcombofield.addItem("", ass.translateIt("{0} PKCS#12 kriptográfiai szolgáltató", args));

                inputcombofield.addItem("*", ass.translateIt("alapértelmezett"));
                inputcombofield.setToolTipText(configentry.getExplanation());
                inputfield = inputcombofield;                                
            }
            else if (configentry.getKey().equals("PKIX_PROVIDER_NAME"))
            {
                inputcombofield = new InputComboField();
                String javavendor = "?";
                try { javavendor = System.getProperty("java.vendor"); } catch(Exception e) {}

                // This default label is kept when no provider offers PKIX; otherwise it becomes
                // the name and version of the most preferred PKIX provider, for example "SUN,
                // 1.8".
                String providername = ass.translateIt("PKIX kriptográfiai szolgáltató");
                Provider p = null;
            	try
            	{
            		// CertPathValidator.getInstance picks the highest-preference installed
            		// provider that supports PKIX, so the offered name reflects the current
            		// Security order.
            		CertPathValidator certpathvalidator = CertPathValidator.getInstance("PKIX");
                	p = certpathvalidator.getProvider();
            	 	providername = new StringBuffer().append(p.getName()).append(", ").append(p.getVersion()).toString();
            	}
            	catch(NoSuchAlgorithmException e)
            	{
            		// PKIX nem elérhető
            	}
                
                Object[] args = {javavendor, providername};
                // Up to three choices result: "" for none, the detected provider's own name when
                // one exists, and "*" for the default.
                inputcombofield.addItem("", ass.translateIt("nincs megadva"));
                if(p != null)
					inputcombofield.addItem(p.getName(), ass.translateIt("{0} {1}", args));
                inputcombofield.addItem("*", ass.translateIt("alapértelmezett"));
                inputcombofield.setToolTipText(configentry.getExplanation());
                inputfield = inputcombofield;                                
            }
            else if (configentry.getKey().equals("DEBUG_JAAS"))
            {
                ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
                inputlogicalfield.setToolTipText(configentry.getExplanation());
                inputfield = inputlogicalfield;                                
            }
            else
                inputfield = super.createInputField(configentry);
                
            // Each field is named after its config key so it can be matched back to its entry.
            inputfield.setName(configentry.getKey());
            return inputfield;
        }

        //---------------------------------------------------------------------
        /**
         * Az eseménykezelők beállítása és a mezők kezdeti állapota.
         */
        protected void initGUI2()
        {
            ConfigInputLogicalField configinputlogicalfield = null;
            InputComboField inputcombofield = null;

            
            // The casts depend on createInputField above having built ConfigInputLogicalField for
            // both alias keys and an InputComboField for PSE_TYPE.
            configinputlogicalfield = (ConfigInputLogicalField)InputFieldsMap.get("CHOOSE_ALIAS_FROM_KEYSTORE");
            configinputlogicalfield.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    event_1();
                }
            });
            
            configinputlogicalfield = (ConfigInputLogicalField)InputFieldsMap.get("USE_FIRST_ALIAS_OF_KEYSTORE");
            configinputlogicalfield.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    event_2();
                }
            });
            

            inputcombofield = (InputComboField)InputFieldsMap.get("PSE_TYPE");
            inputcombofield.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    // An ItemListener sees both the deselection of the old item and the selection
                    // of the new one, so only SELECTED is handled and one change runs event_3
                    // once.
                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        event_3();
                    }
                }
            });

            
            
            // The three handlers run once so the enabled states match the loaded values; if both
            // alias boxes start selected, event_1 clears USE_FIRST_ALIAS_OF_KEYSTORE and event_2
            // then re-enables the choose box only.
            event_1();
            event_2();
            event_3();
        }
            
        //---------------------------------------------------------------------
        private void event_1()
        {
            // The first block looks only at this box; the final block recomputes from both boxes,
            // so KEYSTORE_ALIAS ends up editable only when neither is selected, for example
            // staying locked when only USE_FIRST_ALIAS_OF_KEYSTORE is ticked.
            ConfigInputLogicalField cilf = (ConfigInputLogicalField)InputFieldsMap.get("CHOOSE_ALIAS_FROM_KEYSTORE");
            boolean selected = cilf.isSelected();      
            InputTextField itf = (InputTextField)InputFieldsMap.get("KEYSTORE_ALIAS");
            if (selected)
            {
                itf.setText("");
                itf.setEditableState(false);
            }
            else
                itf.setEditableState(true);
                
            
            InputLogicalField ilf = (InputLogicalField)InputFieldsMap.get("USE_FIRST_ALIAS_OF_KEYSTORE");
            // Disabling and clearing the other box while this one is ticked keeps the two alias
            // options from being selected together.
            ilf.setEnabled(!selected);
            if (selected && ilf.isSelected())
                ilf.setSelected(false);

            
            ConfigInputLogicalField cilf1 = (ConfigInputLogicalField)InputFieldsMap.get("CHOOSE_ALIAS_FROM_KEYSTORE");
            ConfigInputLogicalField cilf2 = (ConfigInputLogicalField)InputFieldsMap.get("USE_FIRST_ALIAS_OF_KEYSTORE");
            selected = cilf1.isSelected() || cilf2.isSelected();            
            if (selected)
            {
                itf.setText("");
                itf.setEditableState(false);
            }
            else
                itf.setEditableState(true);
                
        }
        
        //---------------------------------------------------------------------
        private void event_2()
        {
            // Mirror of event_1 with the two boxes swapped; the final block again locks
            // KEYSTORE_ALIAS when either box is selected.
            ConfigInputLogicalField cilf = (ConfigInputLogicalField)InputFieldsMap.get("USE_FIRST_ALIAS_OF_KEYSTORE");
            boolean selected = cilf.isSelected();      
            InputTextField itf = (InputTextField)InputFieldsMap.get("KEYSTORE_ALIAS");
            if (selected)
            {
                itf.setText("");
                itf.setEditableState(false);
            }
            else
                itf.setEditableState(true);
                
            
            InputLogicalField ilf = (InputLogicalField)InputFieldsMap.get("CHOOSE_ALIAS_FROM_KEYSTORE");
            ilf.setEnabled(!selected);
            if (selected && ilf.isSelected())
                ilf.setSelected(false);

            
            ConfigInputLogicalField cilf1 = (ConfigInputLogicalField)InputFieldsMap.get("CHOOSE_ALIAS_FROM_KEYSTORE");
            ConfigInputLogicalField cilf2 = (ConfigInputLogicalField)InputFieldsMap.get("USE_FIRST_ALIAS_OF_KEYSTORE");
            selected = cilf1.isSelected() || cilf2.isSelected();            
            if (selected)
            {
                itf.setText("");
                itf.setEditableState(false);
            }
            else
                itf.setEditableState(true);
        }
        
        //---------------------------------------------------------------------
        private void event_3()
        {
            InputField infi = null;
            
            InputComboField icf = (InputComboField)InputFieldsMap.get("PSE_TYPE");
            String id = icf.getSelectedID();
            // Any id other than "PKCS12", not only "PKCS11", counts as the PKCS#11 case for
            // enabling fields.
            boolean ispkcs12 = id.equals("PKCS12");
            
            infi = (InputField)InputFieldsMap.get("TELVILIA_PKCS11_PROVIDER_NAME");
            // The PKCS#11 fields are enabled exactly when the PKCS#12 fields below are disabled;
            // the alias and mode fields are not touched.
            infi.setEnabled(!ispkcs12);
            infi = (InputField)InputFieldsMap.get("PKCS11_CONFIG_FILE");
            infi.setEnabled(!ispkcs12);
            infi = (InputField)InputFieldsMap.get("PKCS11_PROTECTED_AUTHENTICATION_PATH");
            infi.setEnabled(!ispkcs12);

            
            infi = (InputField)InputFieldsMap.get("PKCS12_KEYSTORE_URL");
            infi.setEnabled(ispkcs12);
            infi = (InputField)InputFieldsMap.get("PKCS12_PROVIDER_NAME");
            infi.setEnabled(ispkcs12);
            
            ConfigPkcs11Field.setEnabled(!ispkcs12);
        }

        //---------------------------------------------------------------------
        public void refreshGUI(Properties props)
        {
            // The superclass loads the values first, then the PKCS#11 field receives the same
            // properties for its name, slot and library, and the handlers re-run so enabled states
            // follow the new values.
            super.refreshGUI(props);
            ConfigPkcs11Field.refreshGUI(props);
            event_1();
            event_2();
            event_3();
        }
        
        //---------------------------------------------------------------------
        public java.util.Properties getKeysAndValues()
        {
            // The PKCS#11 field's slot, name and library overwrite whatever the superclass
            // returned for those three keys.
            Properties props = super.getKeysAndValues();
            String slotid = ConfigPkcs11Field.getSlotID();
            String devicename = ConfigPkcs11Field.getDeviceName();
            String libraryfilename = ConfigPkcs11Field.getDeviceLibraryFilename();
            props.setProperty(P11_slot, slotid);
            props.setProperty(P11_name, devicename);
            props.setProperty(P11_library, libraryfilename);
            
            // The default "" avoids a null comparison; for PKCS11 the path equals the one
            // createPkcs11ConfigFile uses, and for any other type the key is cleared to an empty
            // string.
            if ("PKCS11".equalsIgnoreCase(props.getProperty("PSE_TYPE", "")))
            {
                File pkcs11configfile = new File(Configurator.getAbsoluteFolderName(), "pkcs11_config.cfg");
                props.setProperty("PKCS11_CONFIG_FILE", pkcs11configfile.getAbsolutePath());
            }
            else
                props.setProperty("PKCS11_CONFIG_FILE", "");

            return props;
        }   
        
    }
	//--- End of inner class definition -----------------------------------
    
}
