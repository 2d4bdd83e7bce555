/*
 * Holds the settings of an A2-API session, kept as string properties in Hash, checks them, and
 * turns them into a JAAS login configuration entry for A2LoginModule. check() runs a fixed
 * sequence: it fills in defaults, copies settings into fields, and verifies the PSE type (PKCS#11,
 * PKCS#12 or a SunMSCAPI key store), the rigid-mode limits, the key store data and the login GUI
 * component, ending with the subclass's validateModel. State built during checking, such as the
 * key store display name, the normalized PKCS#12 URL and the cached callback handler, is read
 * later by getLoginGUIComponent and buildConfigurationEntry, so check() must run first. The model
 * also relays property-change events about operations, login and IAA state, and GetInstance hands
 * out the IAA subclass.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiModel;
import hu.telvilia.cryptosigno.api.ApiModelBadPseDataException;
import hu.telvilia.cryptosigno.api.ApiModelException;
import hu.telvilia.cryptosigno.api.ApiModelInvalidDataForRigidModeException;
import hu.telvilia.cryptosigno.api.ApiModelMissingDataException;
import hu.telvilia.cryptosigno.api.ApiModelUnknownPseTypeException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.LoginGUIComponent;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.gui.A2ApiBanner;
import hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent;
import hu.telvilia.cryptosigno.app.gui.PasswordField;
import hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;
import javax.swing.JPasswordField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.Worker;
import telvilia.ext.client.SwingHelper;

/**
 * Subclasses supply the operation-specific parts, namely the control object, operation type,
 * sub-models, key data and the final validateModel step of check().
 */
public abstract class A2ApiModel extends ApiModel implements Serializable {

  /**
   * Property fired when the user mandates retaining the IAA.
   */
  public static final String PROPERTY_USER_MANDATE_RETAIN_IAA = "USER_MANDATE_RETAIN_IAA";

  /**
   * Property fired on the first successful IAA.
   */
  public static final String PROPERTY_FIRST_SUCCESSFUL_IAA = "FIRST_SUCCESSFUL_IAA";

  /**
   * Property fired at the start of an operation.
   */
  public static final String PROPERTY_START_OPERATION = "START_OPERATION";

  /**
   * Property fired at the end of an operation.
   */
  public static final String PROPERTY_END_OPERATION = "END_OPERATION";

  /**
   * Property fired on login.
   */
  public static final String PROPERTY_LOGIN_OPERATION = "LOGIN";

  /**
   * Property fired on logout.
   */
  public static final String PROPERTY_LOGOUT_OPERATION = "LOGOUT";

  /**
   * Property name for logged in/out notifications.
   */
  public static final String PROPERTY_LOGGED_IN_OR_OUT = "LOGGED IN/OUT";

  /**
   * Key store type that buildConfigurationEntry puts into the options when
   * TELVILIA_PKCS11_PROVIDER_NAME begins with "PolysysPkcs11".
   */
  static final String TELVILIA_PKCS11_KEYSTORE_TYPE = "PolysysPkcs11KeyStore";

  /**
   * checkPseData matches registered JCA providers against this class name, together with the
   * configured provider name, to decide whether a PKCS#11 config file is needed.
   */
  static final String PKCS11_PROVIDER_CLASS_NAME = "telvilia.bale.pkcs11.crypto.Pkcs11Provider";

  /**
   * Name of the Sun MSCAPI provider.
   */
  public static final String SUN_MSCAPI_PROVIDER_NAME = "SunMSCAPI";

  /**
   * Class name of the Sun MSCAPI provider.
   */
  public static final String SUN_MSCAPI_CLASS_NAME = "sun.security.mscapi.SunMSCAPI";

  /**
   * Logger of the class.
   */
  protected static Log LOG = LogFactory.getLog(A2ApiModel.class.getName());

  /*
   * Model property keys and values.
   */
  public final static String APP_NAME = "APP_NAME";

  public final static String API_MODE = "API_MODE";

  public final static String _API_MODE_RIGID = "RIGID";

  public final static String _API_MODE_NORMAL = "NORMAL";

  public final static String MAX_UNSUCCESSFUL_AUTH_ATTEMPTS = "MAX_UNSUCCESSFUL_AUTH_ATTEMPTS";

  public final static String LOGIN_GUI_COMPONENT = "LOGIN_GUI_COMPONENT";

  public final static String PSE_TYPE = "PSE_TYPE";

  public final static String _PSE_TYPE_PKCS11 = "PKCS11";

  public final static String _PSE_TYPE_PKCS12 = "PKCS12";

  public final static String KEYSTORE_ALIAS = "KEYSTORE_ALIAS";

  public final static String KEYSTORE_CERT_DIGEST = "KEYSTORE_CERT_DIGEST";

  public final static String USE_FIRST_ALIAS_OF_KEYSTORE = "USE_FIRST_ALIAS_OF_KEYSTORE";

  public final static String CHOOSE_ALIAS_FROM_KEYSTORE = "CHOOSE_ALIAS_FROM_KEYSTORE";

  public final static String PKCS11_CONFIG_FILE = "PKCS11_CONFIG_FILE";

  public final static String PKCS11_PROTECTED_AUTHENTICATION_PATH = "PKCS11_PROTECTED_AUTHENTICATION_PATH";

  public final static String PKCS12_KEYSTORE_URL = "PKCS12_KEYSTORE_URL";

  public final static String DEBUG_JAAS = "DEBUG_JAAS";

  public final static String SHOW_RETAIN_IAA_CHECKBOX = "SHOW_RETAIN_IAA_CHECKBOX";

  public final static String INIT_RETAIN_IAA_CHECKBOX = "INIT_RETAIN_IAA_CHECKBOX";

  public final static String SHOW_OPTIONAL_PKCS12_INPUT_LINE = "SHOW_OPTIONAL_PKCS12_INPUT_LINE";

  public final static String TELVILIA_PKCS11_PROVIDER_NAME = "TELVILIA_PKCS11_PROVIDER_NAME";

  public final static String TELVILIA_PKCS11_DEVICE_NAME = "TELVILIA_PKCS11_DEVICE_NAME";

  public final static String PKCS12_PROVIDER_NAME = "PKCS12_PROVIDER_NAME";

  public final static String PKIX_PROVIDER_NAME = "PKIX_PROVIDER_NAME";

  /**
   * Set by readSettings when API_MODE equals RIGID, ignoring case; checkMode then requires PKCS11
   * and checkLoginGUIComponent only accepts three component class prefixes.
   */
  private boolean rigidMode;

  /**
   * readSettings keeps this between 1 and 5 and falls back to 3 otherwise.
   */
  private int maxUnsuccessfulAuthAttempts;

  /**
   * Transient, so neither provider survives serialization and both are null on a deserialized
   * model until set again.
   */
  private transient Provider pkcs11Provider;

  private transient Provider keyStoreProvider;

  private boolean useFirstAlias;

  private boolean chooseAliasFromKeyStore;

  /**
   * Null unless KEYSTORE_ALIAS is non-empty; passed to the login module as keyStoreAlias.
   */
  private String keyStoreAlias;

  private String keyStoreCertDigest;

  private X500Principal subjectPrincipal;

  private X509Certificate subjectCertificate;

  /**
   * readSettings resets this to true; checkLoginGUIComponent clears it in rigid mode or when the
   * component implements LoginGUIComponent.
   */
  private boolean onlyForIAA;

  private boolean retainIAA;

  /**
   * Cached handler, filled by checkLoginGUIComponent or getLoginGUIComponent and reused by both,
   * so later calls never instantiate the class again.
   */
  private CallbackHandler loginGUIComponent;

  /**
   * Display name of the key store: a device name, the quoted or plain PKCS#11 "name" entry, the
   * MSCAPI key store type, or the PKCS#12 URL, with the provider name possibly appended by
   * setPkcs11Provider.
   */
  private String nameOfKeyStore;

  boolean pending;

  static {

    // Runs once when the class is loaded; GetInstance still checks IsInitialized before creating a
    // model.
    A2ApiInit.Init();

  }

  /**
   * Every model created through this factory is an A2ApiModelIAA; the sub-models come from that
   * instance's own accessors.
   */
  public static A2ApiModel GetInstance(Properties properties) throws ApiModelException {

    if (!A2ApiInit.IsInitialized()) {
      throw new ApiModelException("A2-API is not initialized");
    }

    return new A2ApiModelIAA(properties);
  }

  protected A2ApiModel() {
    super();
  }

  protected A2ApiModel(Properties properties) throws ApiModelException {
    super(properties);
  }

  public void check() throws ApiModelException {


    // Defaults must be in Hash before readSettings parses them, and readSettings must reset
    // onlyForIAA before checkLoginGUIComponent adjusts it.
    setDefaultProperties();

    readSettings();

    checkMissingData();
    checkIsKnownPseType();
    checkMode();
    checkPseData();
    checkLoginGUIComponent();
    validateModel();
  }

  /**
   * Only keys that are missing or empty are filled, so values the caller supplied always win. In
   * rigid mode an unset LOGIN_GUI_COMPONENT becomes DialogLoginGUIComponent, which is one of the
   * classes checkLoginGUIComponent accepts there.
   */
  protected void setDefaultProperties() {

    if (Hash.get(API_MODE) == null || "".equals(Hash.get(API_MODE))) {
      Hash.put(API_MODE, _API_MODE_NORMAL);
    }

    if (Hash.get(APP_NAME) == null || "".equals(Hash.get(APP_NAME))) {
      Hash.put(APP_NAME, "default");
    }

    if (Hash.get(MAX_UNSUCCESSFUL_AUTH_ATTEMPTS) == null
        || "".equals(Hash.get(MAX_UNSUCCESSFUL_AUTH_ATTEMPTS))) {
      Hash.put(MAX_UNSUCCESSFUL_AUTH_ATTEMPTS, "3");
    }

    if (Hash.get(USE_FIRST_ALIAS_OF_KEYSTORE) == null
        || "".equals(Hash.get(USE_FIRST_ALIAS_OF_KEYSTORE))) {
      Hash.put(USE_FIRST_ALIAS_OF_KEYSTORE, "false");
    }

    if (Hash.get(DEBUG_JAAS) == null || "".equals(Hash.get(DEBUG_JAAS))) {
      Hash.put(DEBUG_JAAS, "false");
    }

    if (Hash.get(PKCS11_PROTECTED_AUTHENTICATION_PATH) == null
        || "".equals(Hash.get(PKCS11_PROTECTED_AUTHENTICATION_PATH))) {
      Hash.put(PKCS11_PROTECTED_AUTHENTICATION_PATH, "false");
    }

    if (Hash.get(SHOW_RETAIN_IAA_CHECKBOX) == null
        || "".equals(Hash.get(SHOW_RETAIN_IAA_CHECKBOX))) {
      Hash.put(SHOW_RETAIN_IAA_CHECKBOX, "false");
    }

    if (Hash.get(INIT_RETAIN_IAA_CHECKBOX) == null
        || "".equals(Hash.get(INIT_RETAIN_IAA_CHECKBOX))) {
      Hash.put(INIT_RETAIN_IAA_CHECKBOX, "false");
    }

    // This test reads API_MODE after its own default was applied above, so a missing mode is never
    // rigid.
    if (_API_MODE_RIGID.equalsIgnoreCase(getProperty(API_MODE))
        && (Hash.get(LOGIN_GUI_COMPONENT) == null || "".equals(Hash.get(LOGIN_GUI_COMPONENT)))) {
      Hash.put(LOGIN_GUI_COMPONENT, "hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent");
    }

  }

  /**
   * Converts Hash values into typed fields. Boolean settings count as true only for the text
   * "true" in any case; any other value, or a missing one, leaves them false.
   */
  protected void readSettings() throws ApiModelException {

    /*
     * inicializálási alapértékek
     */
    rigidMode = false;

    // An exception while reading or comparing the property, such as on a missing value, is
    // swallowed and the default false remains.
    try {
      if (getProperty(API_MODE).equalsIgnoreCase(_API_MODE_RIGID)) {
        rigidMode = true;
      }
    } catch (Exception ex) {
    }
    // Non-numeric text such as "abc" gives 3, and the range test below maps "0" or "7" to 3 as
    // well, while "5" stays 5.
    try {
      maxUnsuccessfulAuthAttempts = Integer.parseInt(getProperty(MAX_UNSUCCESSFUL_AUTH_ATTEMPTS));
    } catch (NumberFormatException ex) {
      maxUnsuccessfulAuthAttempts = 3;
    }
    if (maxUnsuccessfulAuthAttempts < 1 || maxUnsuccessfulAuthAttempts > 5) {
      maxUnsuccessfulAuthAttempts = 3;
    }

    useFirstAlias = false;
    try {
      if (getProperty(USE_FIRST_ALIAS_OF_KEYSTORE).equalsIgnoreCase("true")) {
        useFirstAlias = true;
      }
    } catch (Exception ex) {
    }

    // Unlike useFirstAlias this flag is not reset to false first, so it keeps any earlier true
    // value when readSettings runs again.
    try {
      if (getProperty(CHOOSE_ALIAS_FROM_KEYSTORE).equalsIgnoreCase("true")) {
        chooseAliasFromKeyStore = true;
      }
    } catch (Exception ex) {
    }

    keyStoreAlias = null;
    if (!Util.Empty(getProperty(KEYSTORE_ALIAS))) {
      keyStoreAlias = new String(getProperty(KEYSTORE_ALIAS));
    }

    keyStoreCertDigest = null;
    if (!Util.Empty(getProperty(KEYSTORE_CERT_DIGEST))) {
      keyStoreCertDigest = new String(getProperty(KEYSTORE_CERT_DIGEST));
    }

    subjectPrincipal = null;
    subjectCertificate = null;
    // Start from IAA-only; checkLoginGUIComponent clears the flag when the component allows more
    // than IAA.
    setOnlyForIAA(true);
    // Starts empty so the MSCAPI branch of checkPseData can fall back to "Windows-MY".
    nameOfKeyStore = new String();

    retainIAA = false;
    if ("true".equalsIgnoreCase(getProperty(INIT_RETAIN_IAA_CHECKBOX))) {
      retainIAA = true;
    }

  }

  /**
   * @throws ApiModelMissingDataException
   *           if the PSE type is missing
   */
  public void checkMissingData() throws ApiModelMissingDataException {
    StringBuffer strBuff = new StringBuffer();

    // Only PSE_TYPE is mandatory; the buffer collects the names of missing keys for the exception
    // message.
    if (Hash.get(PSE_TYPE) == null || "".equals(Hash.get(PSE_TYPE))) {
      strBuff.append(PSE_TYPE);
    }
    if (strBuff.length() > 0) {
      throw new ApiModelMissingDataException(strBuff.toString());
    }
  }

  /**
   * Checks that the PSE type is a supported one.
   *
   * @throws ApiModelUnknownPseTypeException
   *           if the PSE type is unknown
   */
  public void checkIsKnownPseType() throws ApiModelUnknownPseTypeException {

    if (isPsePkcs11() || isPsePkcs12() || isPseMscapi()) {
      return;
    }
    // Appending "" turns a null PSE type into the text "null" for the message.
    throw new ApiModelUnknownPseTypeException(Hash.get(PSE_TYPE) + "");
  }

  /**
   * Rigid mode accepts only a PKCS11 PSE type; PKCS12 and MSCAPI configurations are rejected here.
   */
  public void checkMode() throws ApiModelInvalidDataForRigidModeException {
    if (isRigidMode()) {
      if (!isPsePkcs11()) {
        throw new ApiModelInvalidDataForRigidModeException(
          "PSE type must be 'PKCS11' for rigid mode");
      }
    }
  }

  /**
   * Verifies that the configured key store can be reached and sets nameOfKeyStore. PKCS#11 uses a
   * registered provider or a config file whose native library must exist; MSCAPI needs the
   * SunMSCAPI provider; PKCS#12 needs a readable URL. Any failure, missing data included, leaves
   * as ApiModelBadPseDataException.
   */
  public void checkPseData() throws ApiModelBadPseDataException {

    Object contentInputStream = null;

    FileInputStream fileInputStream = null;
    try {

      if (isPsePkcs11()) {
        // Stays non-zero unless a matching provider is already registered, in which case no config
        // file is read.
        int bNeedToLoadPKCS11Config = 1;
        if (!Util.Empty(getProperty(TELVILIA_PKCS11_PROVIDER_NAME))) {
          String providerName = getProperty(TELVILIA_PKCS11_PROVIDER_NAME);
          boolean bProviderFound = false;
          Provider[] providers = Security.getProviders();
          for (int i = 0; i < providers.length; i++) {
            // Both the provider's class name and its name must match; a provider of another class
            // with the same name does not count.
            if (providers[i].getClass().getName().equals(PKCS11_PROVIDER_CLASS_NAME)
                && providers[i].getName().equals(providerName)) {
              bProviderFound = true;
              break;
            }
          }
          if (bProviderFound) {
            bNeedToLoadPKCS11Config = 0;
            // "?" marks a known provider without a configured device name.
            nameOfKeyStore = "?";
            if (!Util.Empty(getProperty(TELVILIA_PKCS11_DEVICE_NAME))) {
              nameOfKeyStore = getProperty(TELVILIA_PKCS11_DEVICE_NAME);
            }
          }
        }
        if (bNeedToLoadPKCS11Config != 0) {
          try {
            // A missing config file setting becomes ApiModelMissingDataException, which the catch
            // below wraps like every other failure here.
            if (Util.Empty(getProperty(PKCS11_CONFIG_FILE))) {
              throw new ApiModelMissingDataException(PKCS11_CONFIG_FILE);
            }

            String pkcs11FileSpec = getProperty(PKCS11_CONFIG_FILE);

            fileInputStream = new FileInputStream(pkcs11FileSpec);
            Properties pkcs11Properties = new Properties();
            pkcs11Properties.load(fileInputStream);
            fileInputStream.close();

            if (Util.Empty(pkcs11Properties.getProperty("name"))) {
              throw new ApiModelMissingDataException("name");
            }
            StringBuffer strBuff = new StringBuffer();
            // With name=card in the config file, nameOfKeyStore becomes card, or 'card' when a
            // provider name was configured but no such provider was registered.
            strBuff.append(pkcs11Properties.getProperty("name"));
            if (!Util.Empty(getProperty(TELVILIA_PKCS11_PROVIDER_NAME))) {
              strBuff.insert(0, "'");
              strBuff.append("'");
            }
            nameOfKeyStore = strBuff.toString();

            if (Util.Empty(pkcs11Properties.getProperty("library"))) {
              throw new ApiModelMissingDataException("library");
            }
            String nativeLibFileSpec = pkcs11Properties.getProperty("library");
            File nativeLibFile = new File(nativeLibFileSpec);

            // The native library path is only checked for existence; the library itself is not
            // loaded here.
            if (!nativeLibFile.exists()) {
              throw new FileNotFoundException(nativeLibFileSpec);
            }
            nativeLibFile.canRead();
          } catch (Exception ex) {
            // The original exception becomes the cause, so callers see one exception type for
            // every PKCS#11 failure.
            ApiModelBadPseDataException ex2 = new ApiModelBadPseDataException(ex);

            throw ex2;
          }
        }
      } else {
        // Reached for the MSCAPI type, since checkIsKnownPseType admitted only PKCS11, PKCS12 and
        // MSCAPI.
        if (!isPsePkcs12()) {
          boolean bMSCAPIFound = false;
          Provider[] providers = Security.getProviders();
          for (int i = 0; i < providers.length; i++) {
            if (providers[i].getClass().getName().equals(SUN_MSCAPI_CLASS_NAME)) {
              bMSCAPIFound = true;
              break;
            }
          }
          if (!bMSCAPIFound) {
            throw new ApiModelBadPseDataException(
              "Sun MSCAPI provider was not found in JCA/JCE environment");
          } else {
            // The caller's "keyStoreType" property wins; otherwise the empty name set by
            // readSettings turns into "Windows-MY".
            if (!Util.Empty(getProperty("keyStoreType"))) {
              nameOfKeyStore = getProperty("keyStoreType");
            }
            if (Util.Empty(nameOfKeyStore)) {
              nameOfKeyStore = "Windows-MY";
            }
            // The outer finally still runs after this return, though no file stream is open in
            // this branch.
            return;
          }
        }
        try {
          if (Util.Empty(getProperty(PKCS12_KEYSTORE_URL))) {
            throw new ApiModelMissingDataException(PKCS12_KEYSTORE_URL);
          }

          Object param = null;
          // Path separators become slashes so Windows paths can form a file URL: C:\keys\a.p12
          // becomes C:/keys/a.p12, which is not a valid URL, so the catch stores
          // file:C:/keys/a.p12. On Unix the replace has no effect.
          String contentLocation =
              getProperty(PKCS12_KEYSTORE_URL).replace(File.separatorChar, '/');
          URL keyStoreURL;
          try {
            keyStoreURL = new URL(contentLocation);
            // The normalized form is written back to Hash, so buildConfigurationEntry passes the
            // same URL to the login module.
            Hash.put(PKCS12_KEYSTORE_URL, contentLocation);
          } catch (MalformedURLException ex) {
            // not a URL: treat it as a local file path
            keyStoreURL = new URL("file:" + contentLocation);
            Hash.put(PKCS12_KEYSTORE_URL, "file:" + contentLocation);
          }

          InputStream inputStream = null;
          try {
            // Opening the stream only proves that the key store can be read; its content is not
            // parsed here.
            inputStream = keyStoreURL.openStream();
            nameOfKeyStore = keyStoreURL.toString();
          } finally {
            try {
              inputStream.close();
            } catch (Exception ex2) {
            }
          }
        } catch (Exception ex) {
          ApiModelBadPseDataException ex2 = new ApiModelBadPseDataException(ex);

          throw ex2;
        }

      }

    } finally {
      // Closes the config file stream if loading failed before the explicit close inside the
      // PKCS#11 branch.
      if (fileInputStream != null) {
        try {
          fileInputStream.close();
        } catch (IOException ex2) {
        }
      }
    }

  }

  /**
   * Creates an instance through the public no-argument constructor. On the client side the
   * creation is wrapped in a Worker passed to SwingHelper.RunOnEventDispatchThread, so Swing
   * components are built on the event dispatch thread, and the value comes back through getResult.
   */
  private Object instantiateGUIComponent(
      final String componentName) throws Exception {

    if (A2ApiInit.OnServerSide()) {
      return Class.forName(componentName).newInstance();
    } else {
      // client side: instantiate the GUI component on the event dispatch thread
      Worker worker = new Worker() {

        @Override
        protected Object doWork() throws Throwable {
          return Class.forName(componentName).newInstance();
        }

      };
      SwingHelper.RunOnEventDispatchThread(worker);
      return worker.getResult();
    }
  }

  /**
   * Rigid mode only checks the class name, by prefix, and instantiates nothing. Other modes
   * instantiate the class and cache it. An empty setting in normal mode leaves both the cache and
   * onlyForIAA untouched.
   */
  public void checkLoginGUIComponent() throws ApiModelException {

    String guiComponent = getProperty(LOGIN_GUI_COMPONENT);
    if (isRigidMode()) {
      boolean loginGUIComponentAllowed = false;
      // startsWith also admits names that merely begin with these texts, such as nested classes of
      // the listed components.
      if (guiComponent.startsWith("hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent")) {
        loginGUIComponentAllowed = true;
      } else if (guiComponent.startsWith("hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent")) {
        loginGUIComponentAllowed = true;
      } else if (guiComponent.startsWith("telvilia.cert.client.A2ApiLoginGUIComponent")) {
        loginGUIComponentAllowed = true;
      }
      if (!loginGUIComponentAllowed) {
        throw new ApiModelInvalidDataForRigidModeException("For rigid mode LoginGUIComponent "
          + "must be instance of hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent");
      }
      // Each accepted rigid-mode component serves more than IAA.
      setOnlyForIAA(false);
    } else if (!Util.Empty(guiComponent)) {
      try {
        Object loginGUIComp = instantiateGUIComponent(guiComponent);
        if (!(loginGUIComp instanceof CallbackHandler)) {
          throw new InstantiationException(guiComponent
            + " must be instance of " + "javax.security.auth.callback.CallbackHandler");
        }
        // A plain CallbackHandler only supports IAA; implementing LoginGUIComponent lifts that
        // limit.
        setOnlyForIAA(true);
        if (loginGUIComp instanceof LoginGUIComponent) {
          setOnlyForIAA(false);
        }
        loginGUIComponent = (CallbackHandler) loginGUIComp;
      } catch (Exception ex) {
        throw new ApiModelException("Unable to instantiate LoginGUIComponent: "
          + guiComponent, ex);
      }

    }

  }

  /**
   * A PKCS12 type with the SunMSCAPI provider name and no key store URL is treated as MSCAPI, so
   * this and isPseMscapi never both return true. For example PKCS12 with provider SunMSCAPI and
   * URL file:a.p12 is still PKCS12.
   */
  public boolean isPsePkcs12() {

    boolean result = false;

    try {
      if (getProperty(PSE_TYPE).equalsIgnoreCase(_PSE_TYPE_PKCS12)) {
        if (SUN_MSCAPI_PROVIDER_NAME.equals(getProperty(PKCS12_PROVIDER_NAME))
            && Util.Empty(getProperty(PKCS12_KEYSTORE_URL))) {
          result = false;
        } else {
          result = true;
        }
      }

    } catch (Exception e) {
    }

    return result;
  }

  public boolean isPsePkcs11() {

    boolean result = false;

    try {
      if (getProperty(PSE_TYPE).equalsIgnoreCase(_PSE_TYPE_PKCS11)) {
        result = true;
      }
    } catch (Exception e) {
    }

    return result;

  }

  /**
   * The exact opposite case of the provider test in isPsePkcs12, for a PKCS12 type.
   */
  public boolean isPseMscapi() {

    boolean result = false;

    try {
      if (getProperty(PSE_TYPE).equalsIgnoreCase(_PSE_TYPE_PKCS12)
          && SUN_MSCAPI_PROVIDER_NAME.equals(getProperty(PKCS12_PROVIDER_NAME))
          && Util.Empty(getProperty(PKCS12_KEYSTORE_URL))) {
        result = true;
      }
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * @return Returns the rigidMode.
   */
  public boolean isRigidMode() {
    return rigidMode;
  }

  /**
   * @param onlyForIAA
   *          The onlyForIAA to set.
   */
  protected void setOnlyForIAA(boolean onlyForIAA) {
    this.onlyForIAA = onlyForIAA;
  }

  /**
   * @return <code>onlyForIAA</code>
   */
  public boolean isOnlyForIAA() {
    return onlyForIAA;
  }

  public String toString() {
    StringBuffer strBuff = new StringBuffer();

    strBuff.append("{");
    strBuff.append(getClassNameWithoutPackage());
    strBuff.append(": ");
    strBuff.append(Hash + "");
    strBuff.append("\nUseFirstAlias: ");
    strBuff.append(useFirstAlias);
    strBuff.append(", ChooseAliasFromKeyStore: ");
    strBuff.append(chooseAliasFromKeyStore);
    strBuff.append(", KeyStoreAlias: ");
    strBuff.append(keyStoreAlias);
    strBuff.append(", KeyStoreCertDigest: ");
    strBuff.append(keyStoreCertDigest);
    strBuff.append(", SubjectPrincipal: ");
    strBuff.append(subjectPrincipal);
    strBuff.append(", SubjectCertificate: ");
    strBuff.append(subjectCertificate);
    strBuff.append("}");
    return strBuff.toString();
  }

  /**
   * @param appName
   *          appName
   */
  public void setAppName(String appName) {
    setProperty(APP_NAME, appName);
  }

  /**
   * @return <code>String</code>
   */
  public String getAppName() {
    return getProperty(APP_NAME);
  }

  /**
   * @return <code>int</code>
   */
  public int getMaxUnsuccessfulAuthAttempts() {
    return maxUnsuccessfulAuthAttempts;
  }

  /**
   * @return Returns the authAttemptNO.
   */
  public int getAuthAttemptNO() {
    // Delegates to the subclass's control object, so it works only once getControl returns one.
    return getControl().getAuthAttemptNO();
  }

  /**
   * Sets the PKCS#11 provider; in JAAS debug mode its name is appended to the key store name.
   *
   * @param pkcs11Provider
   *          pkcs11Provider
   */
  protected void setPkcs11Provider(Provider pkcs11Provider) {

    this.pkcs11Provider = pkcs11Provider;

    StringBuffer nameOfDevice = new StringBuffer();
    nameOfDevice.append(nameOfKeyStore);

    // In debug mode a key store named card with a provider named P11 is shown as card [P11].
    // DEBUG_JAAS is non-null only after setDefaultProperties.
    if (getProperty(DEBUG_JAAS).equalsIgnoreCase("true")) {
      nameOfDevice.append(" [");
      nameOfDevice.append(pkcs11Provider.getName());
      nameOfDevice.append("]");
    }

    nameOfKeyStore = nameOfDevice.toString();
  }

  /**
   * @return <code>pkcs11Provider</code>
   */
  public Provider getPkcs11Provider() {
    return pkcs11Provider;
  }

  /**
   * @return <code>keyStoreProvider</code>
   */
  public Provider getKeyStoreProvider() {
    return keyStoreProvider;
  }

  void setKeyStoreProvider(Provider keyStoreProvider) {
    this.keyStoreProvider = keyStoreProvider;
  }

  /**
   * @return <code>java.lang.String</code>
   */
  public String getNameOfKeyStore() {
    return nameOfKeyStore;
  }

  /**
   * @return <code>useFirstAlias</code>
   */
  public boolean isUseFirstAlias() {
    return useFirstAlias;
  }

  /**
   * @return <code>chooseAliasFromKeyStore</code>
   */
  public boolean isChooseAliasFromKeyStore() {
    return chooseAliasFromKeyStore;
  }

  /**
   * @return <code>keyStoreAlias</code>
   */
  public String getKeyStoreAlias() {
    return keyStoreAlias;
  }

  /**
   * @return <code>keyStoreCertDigest</code>
   */
  public String getKeyStoreCertDigest() {
    return keyStoreCertDigest;
  }

  void setKeyStoreAlias(String keyStoreAlias) {
    this.keyStoreAlias = keyStoreAlias;
  }

  /**
   * @return <code>subjectPrincipal</code>
   */
  public X500Principal getSubjectPrincipal() {
    return subjectPrincipal;
  }

  void setSubjectPrincipal(X500Principal subjectPrincipal) {
    // Stores a new principal built from the given name instead of keeping the caller's object.
    this.subjectPrincipal = new X500Principal(subjectPrincipal.getName());
  }

  /**
   * @return Returns the subjectCertificate.
   */
  public X509Certificate getSubjectCertificate() {
    return subjectCertificate;
  }

  /**
   * Stores a copy of the given certificate.
   *
   * @param subjectCertificate
   *          The subjectCertificate to set
   *
   * @throws CertificateException
   *           certificate exception
   */
  void setSubjectCertificate(X509Certificate subjectCertificate) throws CertificateException {

    // Re-parses the encoded bytes through the certificate factory, so the stored certificate is a
    // separate instance from the argument.
    this.subjectCertificate =
        (X509Certificate) Util.GetCertificateFactory().generateCertificate(
            new ByteArrayInputStream(subjectCertificate.getEncoded()));
  }

  /**
   * @return <code>boolean</code>
   */
  boolean isRetainIAA() {
    return retainIAA;
  }

  void setRetainIAA(boolean retainIAA) {
    this.retainIAA = retainIAA;
  }

  /**
   * Inserts the configuration entry of this model into the given entries.
   *
   * @param entries
   *          entries
   * @param position
   *          position
   *
   * @return <code>AppConfigurationEntry[]</code>
   */
  public AppConfigurationEntry[] getAppConfigurationEntries(AppConfigurationEntry[] entries,
      int position) {

    // The result is always one longer than the input; the new entry goes first for
    // Integer.MIN_VALUE, last for Integer.MAX_VALUE, and otherwise at position.
    AppConfigurationEntry[] result = new AppConfigurationEntry[entries.length + 1];

    if (position == Integer.MIN_VALUE) {

      System.arraycopy(entries, 0, result, 1, entries.length);
      result[0] = buildConfigurationEntry();

    } else if (position == Integer.MAX_VALUE) {

      System.arraycopy(entries, 0, result, 0, entries.length);
      result[result.length - 1] = buildConfigurationEntry();

    } else {

      boolean bOK = false;

      int l = 0;
      int k = 0;

      try {
        // For three entries and position 1: entries[0] goes to slot 0, the new entry to slot 1,
        // then entries[1] and entries[2] to slots 2 and 3. Position 3 appends after all three
        // entries.
        for (int i = k; i < position && i < entries.length; i++) {
          result[l++] = entries[k++];
        }
        result[position] = buildConfigurationEntry();
        l++;
        bOK = true;
        for (int i = l; i < result.length; i++) {
          result[l++] = entries[k++];
        }
      } catch (Exception ex) {
      }

      // Any position below 0 or above entries.length makes an array access fail, which is caught
      // and reported here.
      if (!bOK) {
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("Invalid value for position: ");
        strBuff.append(position);
        strBuff.append(". Must be in range of 0 - ");
        strBuff.append(result.length);
        strBuff.append(" !");
        throw new IndexOutOfBoundsException(strBuff.toString());
      }
    }

    return result;
  }

  /**
   * @return <code>loginGUIComponent</code>
   */
  Object getCallbackHandler() {

    return loginGUIComponent;
  }

  /**
   * Returns the login callback handler. If no LOGIN_GUI_COMPONENT is set, a default dialog
   * callback handler of the running JRE vendor is used.
   *
   * @return <code>loginGUIComponent</code>
   */
  public CallbackHandler getLoginGUIComponent() throws LoginException {

    // With no configured class the handler is chosen by java.vendor: the vendor's own
    // DialogCallbackHandler for Sun or IBM, and the Sun one for Apple. Any other vendor gets an
    // ApiModelException, which the catch below turns into a LoginException.
    if (Util.Empty(getProperty(LOGIN_GUI_COMPONENT))) {
      Object loginGUIComp = null;
      if (loginGUIComponent != null) {
        loginGUIComp = loginGUIComponent;
      } else {
        try {
          ClassLoader classLoader = getClass().getClassLoader();
          String guiComponentClassName = "";
          if (System.getProperty("java.vendor").startsWith("Sun Microsystems")) {
            guiComponentClassName = "com.sun.security.auth.callback.DialogCallbackHandler";
          } else if (System.getProperty("java.vendor").startsWith("IBM Corporation")) {
            guiComponentClassName = "com.ibm.security.auth.callback.DialogCallbackHandler";
          } else if (System.getProperty("java.vendor")
              .startsWith("Apple Computer")) {
            guiComponentClassName = "com.sun.security.auth.callback.DialogCallbackHandler";
          } else {
            throw new ApiModelException("Unable to provide default value of LOGIN_GUI_COMPONENT for "
              + System.getProperty("java.vendor") + " JRE");
          }
          try {
            loginGUIComp = instantiateGUIComponent(guiComponentClassName);
          } catch (ClassNotFoundException ex) {
            // Only IBM runtimes retry with the Sun dialog handler when their own class is missing.
            if (System.getProperty("java.vendor").startsWith("IBM Corporation")) {
              loginGUIComp =
                  instantiateGUIComponent("com.sun.security.auth.callback.DialogCallbackHandler");
            }
          }
        } catch (Throwable t) {
          // Wraps every failure as a LoginException whose cause is the original throwable.
          LoginException ex = new LoginException(t.getMessage());
          ex.initCause(t);
          throw ex;
        }
      }
      loginGUIComponent = (CallbackHandler) loginGUIComp;
      return loginGUIComponent;
    }
    // Configured class: the cached instance is reused, otherwise a new one is created, and the
    // result is cached below.
    String fqcn = getProperty(LOGIN_GUI_COMPONENT);
    try {
      Object loginGUIComp = null;
      if (loginGUIComponent != null) {
        loginGUIComp = loginGUIComponent;
      } else {
        loginGUIComp = instantiateGUIComponent(fqcn);
      }
      // Pushes the current retain-IAA checkbox visibility, retain state and protected
      // authentication path setting into the component before every use.
      if (loginGUIComp instanceof LoginGUIComponent) {
        LoginGUIComponent a2ApiLoginGUIComponent = (LoginGUIComponent) loginGUIComp;
        Boolean propertyValue =
            Boolean.valueOf("true".equalsIgnoreCase(getProperty(SHOW_RETAIN_IAA_CHECKBOX)));
        a2ApiLoginGUIComponent.notifyShowRetainIAACheckBox(propertyValue.booleanValue());
        propertyValue = Boolean.valueOf(isRetainIAA());
        a2ApiLoginGUIComponent.notifyRetainIAAState(propertyValue.booleanValue());
        propertyValue =
            Boolean.valueOf("true".equalsIgnoreCase(getProperty(PKCS11_PROTECTED_AUTHENTICATION_PATH)));
        a2ApiLoginGUIComponent.notifyPkcs11ProtectedAuthenticationPath(propertyValue.booleanValue());
      }
      // a custom login component must use PasswordField and contain the A2ApiBanner
      if (!(loginGUIComp instanceof DialogLoginGUIComponent)
          && !(loginGUIComp instanceof TextLoginGUIComponent)
          && !(loginGUIComp instanceof DialogLoginGUIComponent.Fixed)
          && !loginGUIComp.getClass().getName().startsWith("telvilia.cert.client.A2ApiLoginGUIComponent")
          && loginGUIComp instanceof LoginGUIComponent) {
        // Custom components must be Containers; every component directly inside each container
        // gathered by CertUtil.collectContainers is inspected.
        boolean bJPasswordFieldFound = false;
        boolean bPasswordFieldFound = false;
        boolean bApiBannerFound = false;
        if (!(loginGUIComp instanceof Container)) {
          throw new LoginException("LoginGUIComponent has to be inherited from java.awt.Container");
        }
        Container loginGUIContainer = (Container) loginGUIComp;
        Vector vContainers = new Vector();
        CertUtil.collectContainers(loginGUIContainer, vContainers);

        int nContainerCount = vContainers.size();
        for (int i = 0; i < nContainerCount; i++) {
          Container cont = (Container) vContainers.elementAt(i);
          int nComponentCount = cont.getComponentCount();
          for (int j = 0; j < nComponentCount; j++) {
            Component comp = cont.getComponent(j);
            // PasswordField is recognized only as a JPasswordField subtype;
            // telvilia.gui.InputPasswordField is accepted by class name.
            if (comp instanceof JPasswordField) {
              if (comp instanceof PasswordField) {
                bPasswordFieldFound = true;
              } else {
                bJPasswordFieldFound = true;
              }

            } else if (comp instanceof A2ApiBanner) {
              bApiBannerFound = true;
            } else if (comp.getClass().getName().startsWith("telvilia.gui.InputPasswordField")) {
              bPasswordFieldFound = true;
            }
          }
        }
        // A plain JPasswordField is rejected first, even when a PasswordField and the banner are
        // present too; then the banner is required, then an accepted password field.
        if (bJPasswordFieldFound) {
          StringBuffer strBuff = new StringBuffer();
          strBuff.append("Forbidden use of javax.swing.JPasswordField in LoginGUIComponent.");
          strBuff.append("\n");
          strBuff.append("LoginGUIComponent "
              + "has to use hu.telvilia.cryptosigno.app.gui.PasswordField " + "for password input!");
          throw new LoginException(strBuff.toString());
        } else if (!bApiBannerFound) {
          throw new LoginException(
              "LoginGUIComponent has to contain hu.telvilia.cryptosigno.app.gui.A2ApiBanner");
        } else if (!bPasswordFieldFound) {
          throw new LoginException("LoginGUIComponent "
              + "has to use hu.telvilia.cryptosigno.app.gui.PasswordField " + "for password input!");
        }
      }

      loginGUIComponent = (CallbackHandler) loginGUIComp;
      return loginGUIComponent;
    } catch (LoginException ex) {
      throw ex;
    } catch (Exception ex) {
      LoginException ex2 =
          new LoginException("Unable to instantiate LoginGUIComponent: " + fqcn);
      ex2.initCause(ex);
      throw ex2;
    }
  }

  /**
   * Builds the JAAS configuration entry of {@link A2LoginModule} from the model settings.
   *
   * @return <code>AppConfigurationEntry</code>
   */
  AppConfigurationEntry buildConfigurationEntry() {
    // Builds the options A2LoginModule reads. The PSE branch sets the key store URL, type and
    // provider, and MODEL hands the module this object.
    HashMap options = new HashMap();

    if (isPsePkcs11()) {
      options.put("keyStoreURL", "NONE");
      options.put("keyStoreType", "PKCS11");
      // Requires setPkcs11Provider to have run first, since the provider's name is read here.
      options.put("keyStoreProvider", getPkcs11Provider().getName());
      if ("true".equalsIgnoreCase(getProperty(PKCS11_PROTECTED_AUTHENTICATION_PATH))) {
        options.put("protected", getProperty(PKCS11_PROTECTED_AUTHENTICATION_PATH));
      }
      // A provider name starting with "TelviliaPkcs11" switches the key store type to the Telvilia
      // PKCS#11 type.
      if (!Util.Empty(getProperty(TELVILIA_PKCS11_PROVIDER_NAME))
          && getProperty(TELVILIA_PKCS11_PROVIDER_NAME).startsWith("PolysysPkcs11")) {
        // Replaces the PKCS11 type chosen above, for provider names that begin with
        // "PolysysPkcs11".
        options.put("keyStoreType", TELVILIA_PKCS11_KEYSTORE_TYPE);
      }
    } else if (!isPsePkcs12()) { // MSCAPI
      // Uses the name of the first registered provider whose class is SunMSCAPI; it stays null if
      // none is registered.
      String mscapiProviderName = null;
      Provider[] providers = Security.getProviders();
      for (int i = 0; i < providers.length; i++) {
        if (providers[i].getClass().getName().equals(SUN_MSCAPI_CLASS_NAME)) {
          mscapiProviderName = providers[i].getName();
          break;
        }
      }
      options.put("keyStoreURL", "NONE");
      if (!Util.Empty(getProperty("keyStoreType"))) {
        options.put("keyStoreType", getProperty("keyStoreType"));
      }
      if (options.get("keyStoreType") == null) {
        options.put("keyStoreType", "Windows-MY");
      }
      options.put("keyStoreProvider", mscapiProviderName);
    } else {
      // checkPseData has already normalized this URL into URL form.
      options.put("keyStoreURL", getProperty(PKCS12_KEYSTORE_URL));
      options.put("keyStoreType", "PKCS12");
      if (!Util.Empty(getProperty(PKCS12_PROVIDER_NAME))) {
        options.put("keyStoreProvider", getProperty(PKCS12_PROVIDER_NAME));
      }
    }

    // Gives the login module a reference to this model; the map holds objects as well as strings.
    options.put("MODEL", this);

    if (useFirstAlias) {
      options.put("useFirstAlias", "true");
    }
    if (chooseAliasFromKeyStore) {
      options.put("chooseAliasFromKeyStore", "true");
    }
    if (!Util.Empty(keyStoreAlias)) {
      options.put("keyStoreAlias", keyStoreAlias);
    }
    if (!Util.Empty(keyStoreCertDigest)) {
      options.put("keyStoreCertDigest", keyStoreCertDigest);
    }
    options.put("debug", getProperty(DEBUG_JAAS));
    if (!Util.Empty(getProperty("keyStorePasswordURL"))) {
      options.put("keyStorePasswordURL", getProperty("keyStorePasswordURL"));
    }
    if (!Util.Empty(getProperty("privateKeyPasswordURL"))) {
      options.put("privateKeyPasswordURL", getProperty("privateKeyPasswordURL"));
    }
    // A non-empty "keyStoreType" property overrides the type chosen for any PSE, PKCS11 and PKCS12
    // included.
    if (!Util.Empty(getProperty("keyStoreType"))) {
      options.put("keyStoreType", getProperty("keyStoreType"));
    }

    // The instance is created only to obtain the login module's class name.
    A2LoginModule A2LoginModule = new A2LoginModule();
    String loginModuleClassName = A2LoginModule.getClass().getName();

    // With REQUISITE, a failure of this module ends the JAAS login at once, without running later
    // modules.
    AppConfigurationEntry configurationEntry =
        new AppConfigurationEntry(loginModuleClassName,
            AppConfigurationEntry.LoginModuleControlFlag.REQUISITE, options);

    return configurationEntry;
  }

  void fireStartOperation(String newValue) {
    // Each event is fired with a null old value and the given text as the new value.
    firePropertyChange(PROPERTY_START_OPERATION, null, newValue);
  }

  void fireEndOperation(String newValue) {
    firePropertyChange(PROPERTY_END_OPERATION, null, newValue);
  }

  void fireLogin(String newValue) {
    firePropertyChange(PROPERTY_LOGIN_OPERATION, null, newValue);
  }

  void fireLogout(String newValue) {
    firePropertyChange(PROPERTY_LOGOUT_OPERATION, null, newValue);
  }

  void fireFirstSuccessfulIAA() {
    // The new value is always 1.
    firePropertyChange(PROPERTY_FIRST_SUCCESSFUL_IAA, null, new Integer(1));
  }

  /**
   * @param bRetainIAA
   *          bRetainIAA
   */
  void fireUserMandateRetainIAA(boolean bRetainIAA) {
    firePropertyChange(PROPERTY_USER_MANDATE_RETAIN_IAA, null, new Boolean(
        bRetainIAA));
  }

  /**
   * Lets other classes fire arbitrary property changes through this model's listeners.
   */
  public void notifyPropertyChange(String propertyName, Object oldValue,
      Object newValue) {
    firePropertyChange(propertyName, oldValue, newValue);
  }

  /**
   * @param listener
   *          listener
   *
   * @throws BadApiUsageException
   *           bad api usage exception
   */
  public void addLoginGUIComponentVisibilityPropertyChangeListener(PropertyChangeListener listener)
      throws BadApiUsageException {
    // Works only when the cached handler is a DialogLoginGUIComponent, so checkLoginGUIComponent
    // or getLoginGUIComponent must have set it first.
    if (!(getCallbackHandler() instanceof DialogLoginGUIComponent)) {
      throw new BadApiUsageException(
          "LoginGUIComponent is not instance of hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent");
    }
    ((DialogLoginGUIComponent) getCallbackHandler())
        .addPropertyChangeListener(DialogLoginGUIComponent.PROPERTY_VISIBILITY,
            listener);
  }

  /**
   * @param listener
   *          listener
   *
   * @throws BadApiUsageException
   *           bad api usage exception
   */
  public void removeLoginGUIComponentVisibilityPropertyChangeListener(
      PropertyChangeListener listener) throws BadApiUsageException {
    if (!(getCallbackHandler() instanceof DialogLoginGUIComponent)) {
      throw new BadApiUsageException(
          "LoginGUIComponent is not instance of hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent");
    }
    ((DialogLoginGUIComponent) getCallbackHandler())
        .removePropertyChangeListener(DialogLoginGUIComponent.PROPERTY_VISIBILITY,
            listener);
  }

  public abstract String getClassNameWithoutPackage();

  /**
   * The last step of check(), run after all the built-in checks have passed.
   */
  protected abstract void validateModel() throws ApiModelException;

  /**
   * getAuthAttemptNO reads the attempt count from this control.
   */
  public abstract A2ApiControl getControl();

  public abstract int getOperType();

  public abstract A2ApiModelIAA getIAAModel();

  public abstract A2ApiModelSig getSigModel() throws ApiException;

  public abstract A2ApiModelDec getDecModel() throws ApiException;

  public abstract void setSignerKeyData(Properties properties) throws ApiException;

  public abstract void setDecryptorKeyData(Properties properties) throws ApiException;

}
