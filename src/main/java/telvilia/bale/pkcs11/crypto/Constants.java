package telvilia.bale.pkcs11.crypto;

/** Provider constants */
public interface Constants
{
  /** debug flag */
  public static final boolean DEBUG=false;
  /** line separator */
  public static final String LINE_SEPARATOR=System.getProperty("line.separator");
  /** PKCS11 module */
  public static final String PKCS11_NATIVE_MODULE="PKCS11_NATIVE_MODULE";
  /** Module initialization parameters */
  public static final String MODULE_INITIALIZATION_PARAMETERS="MODULE_INITIALIZATION_PARAMETERS";
  /** Slot ID property name */
  public static final String SLOT_ID="SLOT_ID";
  /** User PIN */
  public static final String USER_PIN="USER_PIN";
  /** Login keystore session on demand */
  public static final String LOGIN_KEYSTORE_SESSION_ON_DEMAND="LOGIN_KEYSTORE_SESSION_ON_DEMAND";
  /** KeyStore support provider */
  public static final String KEY_STORE_SUPPORT_PROVIDER="KEY_STORE_SUPPORT_PROVIDER";
  /** Global DelegationManager property name */
  public static final String DELEGATION_MANAGER="DELEGATION_MANAGER";
  /** Login manager property name */
  public static final String LOGIN_MANAGER="LOGIN_MANAGER";
  /** Enable software delegation */
  public static final String ENABLE_SOFTWARE_DELEGATION="EnableSoftwareDelegation";
  
  //////////////////////////////////////////////////////////
  // Properties
  //////////////////////////////////////////////////////////
  /** Global delegation manager */
  public static final String GLOBAL_DELEGATION_MANAGER="GlobalDelegationManager";
  /**
   * Prefix ends with a dot, so any name appended to it forms a dotted property key.
   */
  public static final String PROVIDER_INSTANCE_PREFIX="ProviderInstance.";
  /** Default global properties name */
  public static final String DEFAULT_GLOBAL_PROPERTIES_NAME="telvilia/bale/pkcs11/crypto/config/default/Pkcs11Global.properties";
  /** Global properties name */
  public static final String GLOBAL_PROPERTIES_NAME="telvilia/bale/pkcs11/provider/config/Pkcs11Global.properties";
  /** Default properties name */
  public static final String DEFAULT_PROVIDER_PROPERTIES_NAME="telvilia/bale/pkcs11/crypto/config/default/Pkcs11General.properties";
  /** Properties name */
  public static final String PROVIDER_PROPERTIES_NAME="telvilia/bale/pkcs11/crypto/config/Pkcs11General.properties";
  /** Algorithm properties */
  public static final String ALGORITHM_PROPERTIES="ALGORITHM_PROPERTIES";
  /** default algorithm properties name */
  public static final String DEFAULT_ALGORITHM_PROPERTIES_NAME="telvilia/bale/pkcs11/crypto/config/default/Pkcs11Algorithms.properties";
  /** algorithm properties name */
  public static final String ALGORITHM_PROPERTIES_NAME="telvilia/bale/pkcs11/crypto/config/Pkcs11Algorithms.properties";
  /** Session Pool max size */
  public static final String SESSION_POOL_MAX_SIZE="SESSION_POOL_MAX_SIZE";
  /** Check mechanism supported */
  public static final String CHECK_MECHANISM_SUPPORTED="CHECK_MECHANISM_SUPPORTED";
  /** Multi thread initialization */
  public static final String MULTI_THREAD_INIT="MULTI_THREAD_INIT";
  /** Software crypto provider */
  public static final String SOFTWARE_CRYPTO_PROVIDER="SoftwareCryptoProvider";
}
