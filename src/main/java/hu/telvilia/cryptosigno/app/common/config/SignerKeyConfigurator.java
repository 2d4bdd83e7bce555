/*
 * Defines the signer-key settings of the application: key storage type (PKCS#12 file or PKCS#11
 * device), key alias selection, provider names and login options. It also copies a bundled test
 * PFX keystore and certificate into the settings folder, checks the stored values, and turns them
 * into the signer-key data of an A2ApiModel through the ModelConfigurator. Construction checks the
 * arguments, stores the assistant, subdirectory and file name, then builds two CSP panels. CSP
 * picks an input widget for each key and keeps the alias check boxes mutually exclusive. It
 * enables fields by the chosen storage type and adds the PKCS#11 device slot, name and library to
 * the values it returns. checkConfig writes the PKCS#11 device file if needed, validates the
 * values, then tries them out on a fresh model.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiModelException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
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
 * A SignerKeyConfigurator osztály, amely az (alapértelmezésben config/signerkey alkönyvtárban lévő) config.cfg
 * fájlba kerülő aláíró kulcs paraméterekhez konfigurációs képernyőt biztosít.
 */
public class SignerKeyConfigurator extends AbstractConfigurator {
  
  ///////////////////////////////////////////////////////////////////////////////
  // CLASS VARIABLES
  ///////////////////////////////////////////////////////////////////////////////


  /** naplózó obj */
  protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.SignerKeyConfigurator");


  ///////////////////////////////////////////////////////////////////////////////
  // VARIABLES
  ///////////////////////////////////////////////////////////////////////////////

  /** model konfigurátor */
  protected ModelConfigurator modelConfigurator = null;
  
  
  ///////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTORS
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * A SignerKeyConfigurator konstruktora
   */
  public SignerKeyConfigurator(App app, ModelConfigurator modelConfigurator) 
  throws NullPointerException
  {
    // Uses the subdirectory "config/signerkey" and the file name "config.cfg", and passes the rest
    // on.
    this(app, "config/signerkey", "config.cfg", modelConfigurator);
  } //SignerKeyConfigurator1


  /**
   * A SignerKeyConfigurator konstruktora
   */
  public SignerKeyConfigurator(App app, String subdir, String filename, ModelConfigurator modelConfigurator) 
  throws NullPointerException
  {
    // Passes a null ConfigSigner on to the full constructor.
    this(app, subdir, filename, (ConfigSigner)null, modelConfigurator);
  }  //SignerKeyConfigurator2


  /**
   * A SignerKeyConfigurator konstruktora
   */
  public SignerKeyConfigurator(App app, 
                               String subdir, 
                               String filename, 
                               ConfigSigner configsigner,
                               ModelConfigurator modelConfigurator) 
  throws NullPointerException
  {
    // Superclass setup runs before the argument checks. A failing check therefore throws only
    // after the superclass constructor has already run.
    this(configsigner);

    // Ellenőrzés
    if ( app == null ) {
      throw new NullPointerException("null app");
    }
    if ( filename == null ) {
      throw new NullPointerException("null filename");
    }
    if ( modelConfigurator == null ) {
      throw new NullPointerException("null modelconfigurator");
    }
    // Assistant must be set before the panels are built, because createSettingsPanel uses it to
    // translate the panel title.
    Assistant = app.getAssistant();
    SubDir = subdir;
    FileName = filename;

    this.modelConfigurator = modelConfigurator;
    
    // GUI létrehozása eseménykezelő szálban
    Runnable r =
      new Runnable() {
        public void run() {
          SettingsPanel = createSettingsPanel();
          ModalSettingsPanel = createSettingsPanel();
        }
      };
    SwingHelper.RunOnEventDispatchThread(r);
  }  //SignerKeyConfigurator3


  /**
   * A SignerKeyConfigurator konstruktora leszármazott osztályok számára.
   */
  protected SignerKeyConfigurator(ConfigSigner configsigner) {
    super(configsigner);
  } //SignerKeyConfigurator4


  
  
  ///////////////////////////////////////////////////////////////////////////////
  // INTERFACE (PUBLIC and PROTECTED) METHODS
  ///////////////////////////////////////////////////////////////////////////////

  public ModelConfigurator getModelConfigurator() {
    return modelConfigurator;
  } //getModelConfigurator
  

  /**
   * Returns a new Vector of ConfigEntry objects, each holding a key, a translated explanation and
   * a default value, which may be null. CSP.createInputField chooses the widget for each entry by
   * its key, so every key added here must match one of the names tested there or fall through to
   * the superclass widget.
   */
  public Vector getConfigEntries() {
    Vector entries = new Vector();
    
    App app = getAssistant().getApp();
    new StringBuffer().append(app.getAppShortName()).append(" ").append(app.getAppVersion()).toString();
    
    // sikertelen bejelentkezési kísérletek maximális száma
    ConfigEntry configentry = 
      new ConfigEntry("MAX_UNSUCCESSFUL_AUTH_ATTEMPTS", 
                      Assistant.translateIt("sikertelen bejelentkezési kísérletek maximális száma, 1-5"),
                      "3");
    configentry.setLabelText(Assistant.translateIt("Max. sikertelen bejelentkezés:"));
    entries.addElement(configentry);


    // bejelentkezés fenntartás jelölőnégyzet megjelenítése
    configentry = 
      new ConfigEntry("SHOW_RETAIN_IAA_CHECKBOX", 
                      Assistant.translateIt("bejelentkezés fenntartása jelölőnégyzet megjelenésének engedélyezése/tiltása"),
                      "true");
    configentry.setLabelText(Assistant.translateIt("Jelölőnégyzet megjelenítése:"));
    entries.addElement(configentry);


    // bejelentkezés fenntartás jelölőnégyzet kezdeti állapota
    configentry = 
      new ConfigEntry("INIT_RETAIN_IAA_CHECKBOX", 
                      Assistant.translateIt("bejelentkezés fenntartása jelölőnégyzet kezdeti állapota"),
                      "true");
    configentry.setLabelText(Assistant.translateIt("Jelölőnégyzet állapota:"));
    entries.addElement(configentry);


    // opcionális, kulcsot védő jelszó mező megjelenítésének engedélyezése/tiltása
    configentry = 
      new ConfigEntry("SHOW_OPTIONAL_PKCS12_INPUT_LINE", 
                      Assistant.translateIt("PKCS12 kulcstároló esetén az opcionális, kulcsot védő jelszó mező megjelenésének engedélyezése/tiltása"),
                      "true");
    configentry.setLabelText(Assistant.translateIt("Opcionális mezők megjelenítése:"));
    entries.addElement(configentry);


    // személyes biztonsági környezet típusa
    configentry = 
      new ConfigEntry("PSE_TYPE", 
                      Assistant.translateIt("személyes biztonsági környezet típusa, PKCS12 vagy PKCS11"),
                      "PKCS12");
    configentry.setLabelText(Assistant.translateIt("PSE típusa:"));
    entries.addElement(configentry);
  
    
    // kulcs kiválaszthatósága
    configentry = 
      new ConfigEntry("CHOOSE_ALIAS_FROM_KEYSTORE", 
                      Assistant.translateIt("kulcs kiválaszthatóság engedélyezése/tiltása"),
                      "true");
    configentry.setLabelText(Assistant.translateIt("Kulcs választhatósága:"));
    entries.addElement(configentry);
  
    
    // első kulcs használata
    configentry = 
      new ConfigEntry("USE_FIRST_ALIAS_OF_KEYSTORE", 
                      Assistant.translateIt("automatikusan az első kulcs használata"),
                      "false");
    configentry.setLabelText(Assistant.translateIt("Első kulcs használata:"));
    entries.addElement(configentry);
  
    
    // kulcs címkéje
    configentry = 
      new ConfigEntry("KEYSTORE_ALIAS", 
                      Assistant.translateIt("kulcs címkéje"),
                      null);
    configentry.setLabelText(Assistant.translateIt("Kulcs címkéje:"));

    entries.addElement(configentry);


    // PKCS#11 provider neve
    configentry = 
      new ConfigEntry("TELVILIA_PKCS11_PROVIDER_NAME", 
                      Assistant.translateIt("PKCS#11 kriptográfiai szolgáltató megnevezése"),
                      null);
    configentry.setLabelText(Assistant.translateIt("PKCS#11 szolgáltató:"));

    entries.addElement(configentry);


    // PKCS#11 konfiguraciot tartalmazo fajlnev
    configentry = 
      new ConfigEntry("PKCS11_CONFIG_FILE", 
                      Assistant.translateIt("PKCS#11 konfigurációt tartalmazó fájl"),
                      null);
    configentry.setLabelText(Assistant.translateIt("PKCS#11 konfiguráció:"));
    configentry.isVisible(false);

    entries.addElement(configentry);
  
    
    // PKCS#11 hivatkozott eszköz neve
    configentry = 
      new ConfigEntry("name", 
                      Assistant.translateIt("PKCS#11 eszköz neve"),
                      null);
    configentry.setLabelText(Assistant.translateIt("PKCS#11 eszköz:"));

    entries.addElement(configentry);
  
    
    // PKCS#11 eszköz saját, védett authentikációs lehetősége
    configentry = 
      new ConfigEntry("PKCS11_PROTECTED_AUTHENTICATION_PATH", 
                      Assistant.translateIt("a PKCS#11 eszköz rendelkezik-e saját, védett authentikációs lehetőséggel"),
                      "false");
    configentry.setLabelText(Assistant.translateIt("PKCS#11 saját auth.:"));

    entries.addElement(configentry);
  
    
    // KulcsTar - PKCS#12 hasznalata eseten a kulcsot tarolo fajl
    configentry = 
      new ConfigEntry("PKCS12_KEYSTORE_URL", 
                      Assistant.translateIt("PKCS#12 használata esetén a kulcsot tároló PFX fájl"),
                      null);
    configentry.setLabelText(Assistant.translateIt("PKCS#12 kulcstároló fájl:"));

    entries.addElement(configentry);
  
    
    // PKCS#12 provider neve
    configentry = 
      new ConfigEntry("PKCS12_PROVIDER_NAME", 
                      Assistant.translateIt("PKCS#12 kriptográfiai szolgáltató megnevezése"),
                      null);
    configentry.setLabelText(Assistant.translateIt("PKCS#12 szolgáltató:"));

    entries.addElement(configentry);
  
    
    // JAAS debug uzenetek
    configentry = 
      new ConfigEntry("DEBUG_JAAS", 
                      Assistant.translateIt("JAAS debug üzenetek kiírásának engedélyezése/tiltása"),
                      "false");
    configentry.setLabelText(Assistant.translateIt("JAAS debug:"));

    entries.addElement(configentry);


    return entries;
  } //getConfigEntries
  

  /**
   * Copies two classpath resources into the settings folder, but only when the target file does
   * not exist yet. Existing files are left untouched, and in that case PKCS12_KEYSTORE_URL is not
   * changed. Any Throwable during a copy is logged with its cause and replaced by a
   * NormalAppAlertException carrying a translated message with the file name filled in.
   */
  public void furtherDefaultConfig(Properties properties)
  throws NormalAppAlertException {
    // The same 64 KiB buffer is reused for both copies.
    byte[] buffer = new byte[65536]; //64K

    // teszt PFX kulcstároló fájl kimásolása
    String folder = getAbsoluteFolderName();
    File file = new File(folder, "SignatureTest.PFX");
    try {
      if ( !file.exists() ) {
        String resourcename = "resources/common/config/signerkey/SignatureTest.PFX";
        // If the resource is missing, the stream is null. The exception that follows ends in the
        // same alert as any other copy failure.
        InputStream is = getClass().getClassLoader().getResourceAsStream(resourcename);
        try {
          // The parent directories are created before the output stream is opened, so a fresh
          // settings folder does not make the FileOutputStream fail.
          Util.EnsureDirectoryCreation(file);
          FileOutputStream fos = new FileOutputStream(file);
          BufferedOutputStream bos = new BufferedOutputStream(fos);
          try {
            int bytesread;
            // Each pass writes exactly the bytesread bytes just read, so a final partial buffer is
            // not padded. A 70000-byte file takes one full 65536-byte pass and one 4464-byte pass.
            while( (bytesread = is.read(buffer)) != -1 ) {
              bos.write(buffer, 0, bytesread);
            }
            bos.flush();
          } finally {
            bos.close();
          }
        } finally {
          is.close();
        }

        LOGGER.info( new StringBuffer().
                           append("File created: ").append(file).
                           toString()
                   );

        // cfg fájl kulcstároló fájl rekordjának feltöltése
        String filename = file.getPath();
        // The stored path uses forward slashes whatever the platform separator is. On Windows,
        // C:\app\config\signerkey\SignatureTest.PFX becomes
        // C:/app/config/signerkey/SignatureTest.PFX.
        filename = Util.Replace(filename, File.separator, "/");
        properties.setProperty("PKCS12_KEYSTORE_URL", filename);
      }
    } catch(Throwable t) {
      Object[] args = { file.getName() };
      String message = 
        getAssistant().
          translateIt("A(z) {0} fájl létrehozása nem sikerült.", args);
        LOGGER.error( new StringBuffer().
                           append("Unable to create file: ").append(file).
                           toString(),
                      t
                    );
        throw new NormalAppAlertException(message);
    }


    // teszt tanúsítvány fájl kimásolása
    folder = getAbsoluteFolderName();
    // The certificate is copied in the same way as the keystore. No property is set for it.
    file = new File(folder, "SignatureTest.cer");
    try {
      if ( !file.exists() ) {
        String resourcename = "resources/common/config/signerkey/SignatureTest.cer";
        InputStream is = getClass().getClassLoader().getResourceAsStream(resourcename);
        try {
          Util.EnsureDirectoryCreation(file);
          FileOutputStream fos = new FileOutputStream(file);
          BufferedOutputStream bos = new BufferedOutputStream(fos);
          try {
            int bytesread;
            while( (bytesread = is.read(buffer)) != -1 ) {
              bos.write(buffer, 0, bytesread);
            }
            bos.flush();
          } finally {
            bos.close();
          }
        } finally {
          is.close();
        }

        LOGGER.info( new StringBuffer().
                           append("File created: ").append(file).
                           toString()
                   );
      }
    } catch(Throwable t) {
      Object[] args = { file.getName() };
      String message = 
        getAssistant().
          translateIt("A(z) {0} fájl létrehozása nem sikerült.", args);
        LOGGER.error( new StringBuffer().
                           append("Unable to create file: ").append(file).
                           toString(),
                      t
                    );
        throw new NormalAppAlertException(message);
    }

  } //furtherDefaultConfig


  /**
   * Each call creates a fresh CSP bound to this configurator, titled with the translated heading.
   * The constructor calls this twice.
   */
  public ConfigSettingsPanel createSettingsPanel() {
    return new CSP(this,
                   Assistant.translateIt("Aláíró kulcs paraméterek")
                  );
  } //createSettingsPanel


  public String getConfiguratorName() {
    return "SignerKeyConfigurator";
  }  


  /**
   * The ModelConfigurator's answer controls whether the PKCS#11 device file is written, whether
   * checkConfig runs its trial, and whether CSP offers a file chooser or a plain text field for
   * the keystore path.
   */
  public boolean checkFileAccessible() {
    return modelConfigurator.checkFileAccessible();
  }  //checkFileAccessible


  /**
   * Ellenőrzi a kritikus paraméterek jelenlétét és helyességét. 
   * Üres vagy hibás adatok esetén NormalAppAlertException-t dob, amelynek üzenete 
   * a konfiguráció nem megfelelő voltára figyelmezteti a felhasználót. 
   */
  public void checkConfig()
  throws NormalAppAlertException {
    // empty collects the names of required values that are missing, and bad the names of invalid
    // ones. CheckPseTypeInProperties and the PKCS#11 checks below add to them through
    // Assistant.addError.
    StringBuffer empty = new StringBuffer();
    StringBuffer bad = new StringBuffer();

    // Ha szükséges, akkor elkészíti a PKCS11 DLL konfigurációt tartalmazó fájlt
    createPkcs11ConfigFile();
    
    
    // SHOW_OPTIONAL_PKCS12_INPUT_LINE beállítása, ha hiányzik
    if ( getProperty("SHOW_OPTIONAL_PKCS12_INPUT_LINE") == null ) {
      this.setProperty("SHOW_OPTIONAL_PKCS12_INPUT_LINE", "true");
    }
    
    
    // ellenőrzés: személyes biztonsági környezet
    modelConfigurator.
      CheckPseTypeInProperties(this.getKeysAndValues(), 
                               empty, bad, 
                               Assistant, 
                               checkFileAccessible(), 
                               LOGGER);


    // ha az eszköztípus PKCS#11
    if ( "PKCS11".equalsIgnoreCase( getProperty("PSE_TYPE") ) 
      ) {
      
      // PKCS#11 eszköz neve
      if ( UTIL_.Empty(getProperty("name"))
        ) {
        Assistant.addError(empty, "PKCS#11 eszköz neve");
      }
      
      // PKCS#11 slot sorszáma
      if ( UTIL_.Empty(getProperty("slot"))
        ) {
        Assistant.addError(empty, "PKCS#11 slot");
      }

      // PKCS#11 library
      if ( UTIL_.Empty(getProperty("library"))
        ) {
        Assistant.addError(empty, "PKCS#11 könyvtár");
      }
    }
    
    
    // üres vagy hibás adatok hibaüzenetének összeállítása
    StringBuffer sb = new StringBuffer();
    if ( !UTIL_.Empty(empty) ) {
      sb.append( Assistant.translateIt("A következő adatok megadása kötelező:") );
      sb.append(UTIL_.CRLF); 
      sb.append(empty);
    }
    
    if ( !UTIL_.Empty(sb) ) {
      sb.append(UTIL_.CRLF); 
      sb.append(UTIL_.CRLF);
    }

    if ( !UTIL_.Empty(bad) ) {
      sb.append( Assistant.translateIt("A következő adatok megadása hibás:") );
      sb.append(UTIL_.CRLF); 
      sb.append(bad);
    }

    // Any collected problem stops the check here, before the trial application.
    if ( !UTIL_.Empty(sb) ) {
      throw new NormalAppAlertException(sb.toString());
    }
    

    // átadási próba
    // rendelkezésre áll-e fájl
    
    if ( checkFileAccessible() ) {
      try {
        A2ApiModel model = getModelConfigurator().createA2ApiModel();
        applySignerKeyDataIn(model);
      } catch (ApiException e) {
        // The buffer is reused for the failure text: a translated heading, a CRLF and the full
        // stack trace of the ApiException.
        sb.setLength(0);
        sb.append( Assistant.translateIt("Aláíró kulcs paraméterek alkalmazása nem sikerült.") );
        sb.append(UTIL_.CRLF);
        sb.append(UTIL_.GetStackTrace(e));
        throw new NormalAppAlertException(sb.toString());
      }
    }
  } //checkConfig


  /**
   * PKCS11 típus esetén elkészíti a PKCS#11 eszköz konfigurációt tartalmazó fájlt
   */
  public void createPkcs11ConfigFile() {
    // Ha nem PKCS11, akkor nem kell elkészíteni
    if ( !"PKCS11".equalsIgnoreCase( getProperty("PSE_TYPE") )
       ) {
      return;
    }

    // A PKCS#11 csatoló eszköz konfigurációt tartalmazó fájl elkészítése
    File pkcs11configfile = new File( getAbsoluteFolderName(), "pkcs11_config.cfg" );
    // The inherited Props are passed as the source of device values. The accessible flag fills the
    // parameter that the static ApplySignerKeyDataIn passes as writefile.
    modelConfigurator.CreatePkcs11ConfigFile
    (
      pkcs11configfile, 
      Props,
      checkFileAccessible()
    );
  } //createPkcs11ConfigFile
  

  /**
   * Átkonvertálja a properties fájlban megjelenő értéket az objektum programozási interfészének értékére
   * A PKCS11 eszköz konfiguráció fájl nevét, és a PKCS11 eszköz paraméterét összeállítja az A2ApiModel számára.
   */
  public void
    applySignerKeyDataIn(A2ApiModel model)
  throws ApiModelException, ApiException 
  {
    // Writes the PKCS#11 device file if needed, converts the stored values with this class's class
    // loader, and hands the result to the model. An ApiException is rethrown unchanged. Any other
    // Throwable, errors included, is wrapped in an ApiModelException, so callers see only these
    // two types.
    try {
      // The values are read through the configurator's getKeysAndValues, not from a panel.
      Properties props = getKeysAndValues(); //itt properties paraméterek
      
      // Ha szükséges, akkor elkészíti a PKCS11 DLL konfigurációt tartalmazó fájlt
      createPkcs11ConfigFile();
      
      // átkonvertálja a properties fájlban megjelenő értéket az objektum programozási interfészének értékére
      Properties modprops =
        modelConfigurator.CreatePropertiesForA2ApiModel(props, getClass().getClassLoader());
      model.setSignerKeyData(modprops);
    } catch (ApiException e) {
      throw e; //át kell dobni
    } catch (Throwable t) {
      throw new ApiModelException(t);
    }
  } //applySignerKeyDataIn


  /**
   * Átkonvertálja a properties fájlban megjelenő értéket az objektum programozási interfészének értékére
   */
  public static void
    ApplySignerKeyDataIn(
            A2ApiModel model, 
            Properties  props, 
            File        pkcs11configfile, 
            boolean     writefile
          )
  throws ApiModelException, ApiException 
  {
    // Works without a configurator instance: the caller supplies the values, the PKCS#11 file
    // location and whether to write it. The class loader comes from the model's class rather than
    // this one. Exceptions are mapped the same way as in applySignerKeyDataIn.
    try {
      // Ha szükséges, akkor elkészíti a PKCS11 DLL konfigurációt tartalmazó fájlt
      if ( "PKCS11".equalsIgnoreCase( props.getProperty("PSE_TYPE") ) 
        ) {
        ModelConfigurator.CreatePkcs11ConfigFile(pkcs11configfile, props, writefile);
      }
      
      // átkonvertálja a properties fájlban megjelenő értéket az objektum programozási interfészének értékére
      Properties modprops =
        ModelConfigurator.CreatePropertiesForA2ApiModel(props, model.getClass().getClassLoader());
      model.setSignerKeyData(modprops);
    } catch (ApiException e) {
      throw e; //át kell dobni
    } catch (Throwable t) {
      throw new ApiModelException(t);
    }
  } //ApplySignerKeyDataIn



  ///////////////////////////////////////////////////////////////////////////////
  // INNER CLASSES
  ///////////////////////////////////////////////////////////////////////////////


  ////////////////////////////////////////
  /**
   * Inner class for UI configuring.
   */
  public static class CSP extends ConfigSettingsPanel {

    /**
     * Holds the device field created for the "name" entry. event_3, refreshGUI and
     * getKeysAndValues use it directly, so createInputField must already have run for that entry.
     */
    protected ConfigPkcs11Field ConfigPkcs11Field;


    ///////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////

    public CSP(AbstractConfigurator configurator, String paneltitle) throws NullPointerException {
      super(configurator, paneltitle);
    } //CSP


    ///////////////////////////////////////////////////////////////////////////////
    // INTERFACE (PUBLIC and PROTECTED) METHODS
    ///////////////////////////////////////////////////////////////////////////////


    protected InputField createInputField(ConfigEntry configentry)
    {
      AppAssistant ass = getAssistant();

      // The width is used only by the keystore path field.
      int textwidth = Configurator.getSettingsPanelTextWidth();
      InputField inputfield = null;
      
      if ( configentry.getKey().equals("MAX_UNSUCCESSFUL_AUTH_ATTEMPTS") ) {
        // Each item pairs a stored id with a shown label. Here both are the digits 1 to 5.
        InputComboField inputcombofield = new InputComboField();
        inputcombofield.addItem("1", "1");
        inputcombofield.addItem("2", "2");
        inputcombofield.addItem("3", "3");
        inputcombofield.addItem("4", "4");
        inputcombofield.addItem("5", "5");
        inputcombofield.setToolTipText(configentry.getExplanation());
        inputfield = inputcombofield;
      } else
      if ( configentry.getKey().equals("SHOW_RETAIN_IAA_CHECKBOX") ) {
        // initGUI2 and the event handlers cast the alias check boxes to ConfigInputLogicalField,
        // so CHOOSE_ALIAS_FROM_KEYSTORE and USE_FIRST_ALIAS_OF_KEYSTORE must keep this widget
        // type.
        ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
        inputlogicalfield.setToolTipText(configentry.getExplanation());
        inputfield = inputlogicalfield;
      } else
      if ( configentry.getKey().equals("INIT_RETAIN_IAA_CHECKBOX") ) {
        // A combo box with translated on and off labels stores the ids "true" and "false".
        InputComboField inputcombofield = new InputComboField();
        inputcombofield.addItem("true", ass.translateIt("bekapcsolva"));
        inputcombofield.addItem("false", ass.translateIt("nincs bekapcsolva"));
        inputcombofield.setToolTipText(configentry.getExplanation());
        inputfield = inputcombofield;
      } else
      if ( configentry.getKey().equals("SHOW_OPTIONAL_PKCS12_INPUT_LINE") ) {
        ConfigInputLogicalField fi = new ConfigInputLogicalField();
        
        InputComboField inputcombofield = new InputComboField();
        inputcombofield.addItem("true", ass.translateIt("engedélyezve"));
        inputcombofield.addItem("false", ass.translateIt("tiltva"));
        inputcombofield.setToolTipText(configentry.getExplanation());
        inputfield = inputcombofield;
      } else
      if ( configentry.getKey().equals("PSE_TYPE") ) {
        // The ids "PKCS12" and "PKCS11" are the stored PSE_TYPE values. event_3 reads the selected
        // id to switch fields.
        InputComboField inputcombofield = new InputComboField();
        inputcombofield.addItem("PKCS12", 
                                ass.translateIt("PKCS#12 - kulcstároló fájl")
                               );
        inputcombofield.addItem("PKCS11", 
                                ass.translateIt("PKCS#11 - smartcard, token")
                               );
        inputcombofield.setToolTipText(configentry.getExplanation());
        inputfield = inputcombofield;
      } else
      if ( configentry.getKey().equals("CHOOSE_ALIAS_FROM_KEYSTORE") ) {
        ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
        inputlogicalfield.setToolTipText(configentry.getExplanation());
          inputfield = inputlogicalfield;
        } else
        if ( configentry.getKey().equals("USE_FIRST_ALIAS_OF_KEYSTORE") ) {
          ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
          inputlogicalfield.setToolTipText(configentry.getExplanation());
            inputfield = inputlogicalfield;
          } else
          if ( configentry.getKey().equals("TELVILIA_PKCS11_PROVIDER_NAME") ) {
            // The empty id is labelled with the JVM vendor name, and "*" is labelled as the
            // default. If reading java.vendor throws, for example a SecurityException, the label
            // shows "?" instead.
            InputComboField inputcombofield = new InputComboField();
            String javavendor = "?";
            try {
              javavendor = System.getProperty("java.vendor");
            } catch(Exception e) {}
            Object[] args = { javavendor };
            inputcombofield.addItem("", 
                                    ass.translateIt("{0} PKCS#11 kriptográfiai szolgáltató", args)
                                   );
            inputcombofield.addItem("*", 
                                    ass.translateIt("alapértelmezett")
                                   );
            inputcombofield.setToolTipText(configentry.getExplanation());
            inputfield = inputcombofield;
          } else
          if ( configentry.getKey().equals("name")
              ) {
            // The device field receives the configurator and is kept in the ConfigPkcs11Field
            // member for later slot, name and library reads.
            ConfigPkcs11Field pkcs11field = new ConfigPkcs11Field(Configurator);
            ConfigPkcs11Field = pkcs11field;
            inputfield = pkcs11field;
          } else
          if ( configentry.getKey().equals("PKCS11_PROTECTED_AUTHENTICATION_PATH") 
            ) {
            ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
            inputlogicalfield.setToolTipText(configentry.getExplanation());
              inputfield = inputlogicalfield;
            } else
            if ( configentry.getKey().equals("PKCS12_KEYSTORE_URL") ) {
              // When files are accessible, a file-name field with a chooser is offered. Otherwise
              // a plain text field with the same sizing arguments is used.
              boolean fileAccessible = Configurator.checkFileAccessible();
              
              if ( fileAccessible ) {
                InputFileNameField inputfilenamefield = 
                  new InputFileNameField(1000, textwidth);
                  inputfilenamefield.getRealComponentAsJComponent().setToolTipText(configentry.getExplanation());
                inputfield = inputfilenamefield;
              } else {
                InputTextField inputtextfield = new InputTextField("", 1000, textwidth);
                  inputtextfield.setToolTipText(configentry.getExplanation());
                  inputfield = inputtextfield;
                }
            } else
            if ( configentry.getKey().equals("PKCS12_PROVIDER_NAME") ) {
              InputComboField inputcombofield = new InputComboField();
              String javavendor = "?";
              try {
                javavendor = System.getProperty("java.vendor");
              } catch(Exception e) {}
              Object[] args = { javavendor };
              inputcombofield.addItem("", 
                                      ass.translateIt("{0} PKCS#12 kriptográfiai szolgáltató", args)
                                     );
              inputcombofield.addItem("*", 
                                      ass.translateIt("alapértelmezett")
                                     );
              inputcombofield.setToolTipText(configentry.getExplanation());
              inputfield = inputcombofield;
            } else
            if ( configentry.getKey().equals("DEBUG_JAAS") ) {
              ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
              inputlogicalfield.setToolTipText(configentry.getExplanation());
                inputfield = inputlogicalfield;
              } else 
              {
                inputfield = super.createInputField(configentry);
              }

      // beállítja a mező nevét
      inputfield.setName(configentry.getKey());
      
      return inputfield;
      } //createInputField
      
      
      /**
       * Attaches listeners to the two alias check boxes and the storage type combo box, all looked
       * up in InputFieldsMap by key. It then runs the three handlers once so that the starting
       * enabled and editable states match the loaded values.
       */
      protected void initGUI2() {
        ConfigInputLogicalField configinputlogicalfield = null;
        InputComboField         inputcombofield         = null;

        // aliasok lehetőségének checkbox-a
        configinputlogicalfield = (ConfigInputLogicalField)InputFieldsMap.get("CHOOSE_ALIAS_FROM_KEYSTORE");
        configinputlogicalfield.addActionListener
        (
          new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              event_1();
            }
          }
        );

        // első alias használata checkbox-a
        configinputlogicalfield = (ConfigInputLogicalField)InputFieldsMap.get("USE_FIRST_ALIAS_OF_KEYSTORE");
        configinputlogicalfield.addActionListener
        (
          new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              event_2();
            }
          }
        );

        // PSE típusa
        inputcombofield = (InputComboField)InputFieldsMap.get("PSE_TYPE");
        inputcombofield.addItemListener
        (
          new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
              // A combo box change fires a DESELECTED and a SELECTED event. Filtering on SELECTED
              // makes event_3 run once per change.
              if ( e.getStateChange() == ItemEvent.SELECTED )
              event_3();
            }
          }
        );

        event_1();
        event_2();
        event_3();
      } //initGUI2


      /**
       * aliasok lehetőségének ellenőrzése
       */
      private void event_1()
      {
        // When CHOOSE_ALIAS_FROM_KEYSTORE is ticked, the alias text is cleared and locked, and
        // USE_FIRST_ALIAS_OF_KEYSTORE is disabled and unticked. When it is off, the other box is
        // enabled again.
        boolean selected;
        
        // ha engedélyezett a kulcsok választhatósága, akkor az első kulcs használata nem engedélyezhető
        ConfigInputLogicalField cilf = 
          (ConfigInputLogicalField)InputFieldsMap.get("CHOOSE_ALIAS_FROM_KEYSTORE");
        selected = cilf.isSelected();

        InputTextField itf = (InputTextField)InputFieldsMap.get("KEYSTORE_ALIAS");
        if ( selected ) {
          itf.setText("");
          itf.setEditableState(false);
        } else {
          // enged szerkesztést
          itf.setEditableState(true);
        }
        
        
        InputLogicalField ilf = 
          (InputLogicalField)InputFieldsMap.get("USE_FIRST_ALIAS_OF_KEYSTORE");
          ilf.setEnabled(!selected);
        if ( selected ) {
          if ( ilf.isSelected() ) {
            ilf.setSelected(false);
          }
        }


        // ellenőrzés: kulcsazonosító megadható
        cilf = (ConfigInputLogicalField)InputFieldsMap.get("CHOOSE_ALIAS_FROM_KEYSTORE");
        ConfigInputLogicalField cilf2 = 
          (ConfigInputLogicalField)InputFieldsMap.get("USE_FIRST_ALIAS_OF_KEYSTORE");
        selected = cilf.isSelected() || cilf2.isSelected();

        itf = (InputTextField)InputFieldsMap.get("KEYSTORE_ALIAS");
        if ( selected ) {
          itf.setText("");
          itf.setEditableState(false);
        } else {
          // enged szerkesztést
          itf.setEditableState(true);
        }
      } //event_1

      
      private void event_2()
      {
        // Mirrors event_1 with the roles swapped. A ticked USE_FIRST_ALIAS_OF_KEYSTORE disables
        // and unticks CHOOSE_ALIAS_FROM_KEYSTORE, and the second pass again leaves the alias
        // editable only while both boxes are off.
        boolean selected;
        
        // ha engedélyezett az első kulcs használata, akkor a kulcsok választhatósága nem engedélyezhető
        ConfigInputLogicalField cilf = 
          (ConfigInputLogicalField)InputFieldsMap.get("USE_FIRST_ALIAS_OF_KEYSTORE");
        selected = cilf.isSelected();

        InputTextField itf = (InputTextField)InputFieldsMap.get("KEYSTORE_ALIAS");
        if ( selected ) {
          itf.setText("");
          itf.setEditableState(false);
        } else {
          // enged szerkesztést
          itf.setEditableState(true);
        }
        
        
        InputLogicalField ilf = 
          (InputLogicalField)InputFieldsMap.get("CHOOSE_ALIAS_FROM_KEYSTORE");
          ilf.setEnabled(!selected);
        if ( selected ) {
          if ( ilf.isSelected() ) {
            ilf.setSelected(false);
          }
        }


        // ellenőrzés: kulcsazonosító megadható
        cilf = (ConfigInputLogicalField)InputFieldsMap.get("CHOOSE_ALIAS_FROM_KEYSTORE");
        ConfigInputLogicalField cilf2 = 
          (ConfigInputLogicalField)InputFieldsMap.get("USE_FIRST_ALIAS_OF_KEYSTORE");
        selected = cilf.isSelected() || cilf2.isSelected();

        itf = (InputTextField)InputFieldsMap.get("KEYSTORE_ALIAS");
        if ( selected ) {
          itf.setText("");
          itf.setEditableState(false);
        } else {
          // enged szerkesztést
          itf.setEditableState(true);
        }
      } //event_2

      
      private void event_3()
      {
        InputField infi = null;
        InputComboField icf = (InputComboField)InputFieldsMap.get("PSE_TYPE");
        String id = icf.getSelectedID();

        // The comparison is exact and case-sensitive. Any other selected id, including "PKCS11",
        // enables the PKCS#11 fields and disables the PKCS#12 ones.
        boolean ispkcs12 = id.equals("PKCS12");
        
        infi = (InputField)InputFieldsMap.get("TELVILIA_PKCS11_PROVIDER_NAME");
        infi.setEnabled(!ispkcs12);
        
        infi = (InputField)InputFieldsMap.get("PKCS11_CONFIG_FILE");
        infi.setEnabled(!ispkcs12);
        
        infi = (InputField)InputFieldsMap.get("PKCS11_PROTECTED_AUTHENTICATION_PATH");
        infi.setEnabled(!ispkcs12);
        
        infi = (InputField)InputFieldsMap.get("PKCS12_KEYSTORE_URL");
        infi.setEnabled(ispkcs12);
        
        infi = (InputField)InputFieldsMap.get("PKCS12_PROVIDER_NAME");
        infi.setEnabled(ispkcs12);
        
        // The device field follows the same rule as the other PKCS#11 fields.
        ConfigPkcs11Field.setEnabled(!ispkcs12);
      } //event_3


      public void refreshGUI(Properties props) {
        // The superclass loads the values, then the device field is refreshed from the same
        // properties. The three handlers then reapply the dependent enabled and editable states
        // for the new values.
        super.refreshGUI(props);
        
        ConfigPkcs11Field.refreshGUI(props);

        // a mezők tiltása/engedélyezése
        event_1();
        event_2();
        event_3();
      }  //refreshGUI


      public Properties getKeysAndValues() {
        // Starts from the superclass values. The "name" value from the superclass is overwritten
        // by the device field, which also adds "slot" and "library".
        Properties props = super.getKeysAndValues();
        
        // PKCS#11 eszköz adatainak hozzáadása
        String slotid            = ConfigPkcs11Field.getSlotID();
        String devicename        = ConfigPkcs11Field.getDeviceName();
        String libraryfilename   = ConfigPkcs11Field.getDeviceLibraryFilename();

        props.setProperty("slot",    slotid        );
        props.setProperty("name",    devicename    );
        props.setProperty("library", libraryfilename);
        
        // a PKCS11 DLL konfigurációt tartalmazó fájl hozzáadása a properties-hez
        if ( "PKCS11".
               equalsIgnoreCase(props.getProperty("PSE_TYPE", ""))
           ) {
          File pkcs11configfile = new File( Configurator.getAbsoluteFolderName(), "pkcs11_config.cfg" );
          
          props.setProperty( "PKCS11_CONFIG_FILE", pkcs11configfile.getAbsolutePath() );
        } else {
          props.setProperty( "PKCS11_CONFIG_FILE", "" );
        }
        
        return props;
      } //getKeysAndValues




  } //inner class CSP

  
} //SignerKeyConfigurator
