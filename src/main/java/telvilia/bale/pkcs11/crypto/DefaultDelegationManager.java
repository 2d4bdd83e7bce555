package telvilia.bale.pkcs11.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * This class manages the delegation of cryptographic services to software
 * crypto provider and/or to another hardware cryptographic component.
 */
public class DefaultDelegationManager implements DelegationManager
{
  /** Default Delegation Manager properties resource name */
  public static final String DEFAULT_PROPERTIES_NAME="telvilia/bale/pkcs11/crypto/config/default/DefaultDelegationManager.properties";
  
  /** Override Delegation Manager properties resource name (default) */
  public static final String PROPERTIES_NAME="telvilia/bale/pkcs11/crypto/DefaultDelegationManager.properties";
  /** Fallback software crypto provider */
  public static final String FALLBACK_SOFTWARE_PROVIDER="FALLBACK_SOFTWARE_PROVIDER";
  /** Message digest delegation */
  public static final String MESSAGE_DIGEST_DELEGATION="MESSAGE_DIGEST_DELEGATION";
  /** Cipher delegation */
  public static final String CIPHER_DELEGATION="CIPHER_DELEGATION";
  /** Key agreement delegation */
  public static final String KEY_AGREEMENT_DELEGATION="KEY_AGREEMENT_DELEGATION";
  /** Key factory delegation */
  public static final String KEY_FACTORY_DELEGATION="KEY_FACTORY_DELEGATION";
  /** MAC delegation */
  public static final String MAC_DELEGATION="MAC_DELEGATION";
  /** SecretKeyFactory delegation */
  public static final String SECRET_KEY_FACTORY_DELEGATION="SECRET_KEY_FACTORY_DELEGATION";
  /** Secure random delegation */
  public static final String SECURE_RANDOM_DELEGATION="SECURE_RANDOM_DELEGATION";
  /** Signature delegation */
  public static final String SIGNATURE_DELEGATION="SIGNATURE_DELEGATION";
  
  /** default configuration properties */
  protected static Properties defaultProperties;
  
  /** configuration properties */
  protected Properties properties;
  
  /**
   * Runs once per class load. A required defaults resource is loaded first, then an optional
   * override is layered on top of it.
   */
  static
  {
      // initialize default properties
      
      Class clazz=Util.Instance().getClass();
      // Both resources are found through the loader of Util's instance class, not this class's
      // loader, so they must be visible to that loader.
      ClassLoader loader = clazz.getClassLoader();
      // load default properties file
      InputStream inputStream=null;
      try
      {                                              
         URL url=loader.getResource(DefaultDelegationManager.DEFAULT_PROPERTIES_NAME);
         if(url==null)
            throw new IOException("Resource not found: "+DefaultDelegationManager.DEFAULT_PROPERTIES_NAME);
         // Any IOException while reading either resource goes to the catch below.
         inputStream=url.openStream();
         // load defaults
         Properties properties=new Properties();
         properties.load(inputStream);
         inputStream.close();
         // check if an override properties file exists
         url=loader.getResource(DefaultDelegationManager.PROPERTIES_NAME);
         if(url!=null)
         {
            inputStream=url.openStream();
            // Passing the defaults to the constructor makes them a fallback layer. getProperty
            // looks in the override first, then the defaults file, so only keys present in the
            // override win.
            Properties overrides=new Properties(properties);
            overrides.load(inputStream);
            inputStream.close();
            // overrides comes from properties
            properties=overrides;
         }
         // set the default properties
         defaultProperties=properties;
      }
      catch(IOException ioEx)
      {
          // The message names both resource paths and the loader class, so a file that is present
          // but not visible to that loader can be told apart from one that is absent.
          StringBuffer message=new StringBuffer();
          message.setLength(0);
          message.append("Unable to load ");
          message.append(DefaultDelegationManager.class.getSimpleName());
          message.append(" configuration properties.");
          message.append(Util.CRLF);
          message.append("Please provide the default ");
          message.append(DefaultDelegationManager.DEFAULT_PROPERTIES_NAME);
          message.append (Util.CRLF);
          message.append("and optionally the current ");
          message.append(DefaultDelegationManager.PROPERTIES_NAME);
          message.append(".");
          message.append(Util.CRLF);
          message.append("Maybe the file is present but is not loadable by this ClassLoader: ");
          message.append(loader.getClass().getName());
          // If this returns normally, defaultProperties stays null and constructors get an empty
          // default layer.
          Util.RunError(message.toString(), ioEx);
      }
  }
  
  /** Empty constructor */
  public DefaultDelegationManager()
  {
    // Null means only the default configuration applies.
    this(null);
  }
  /** constructor with properties */
  public DefaultDelegationManager(Properties properties)
  {
    super();
    // configure properties
    Properties internal=null;
    // Caller entries sit over the shared defaults without copying them. putAll takes only the
    // caller's own entries, not any defaults chain behind them.
    internal=new Properties(defaultProperties);
    if(properties!=null)
        internal.putAll(properties);
    // set the configuration properties
    this.properties=internal;
  }
  /**
   * Gets a Cipher object that implements the specified transformation.
   *
   * This method traverses the list of registered security Providers,
   * starting with the most preferred Provider.
   * A new Cipher object encapsulating the
   * CipherSpi implementation from the first
   * Provider that supports the specified algorithm is returned.
   *
   * Note that the list of registered providers may be
   * retrieved via the Security.getProviders() method.
   *
   * @param transformation the name of the transformation,
   * e.g., DES/CBC/PKCS5Padding.
   * See the Cipher section in the
   * Java Cryptography Architecture API Specification &amp; Reference
   * for information about standard transformation names.
   *
   * @return a cipher that implements the requested transformation
   *
   * @exception Pkcs11ProviderException if the delegate engine cannot be instantiated
   *
   */
  public Cipher getCipher(String transformation)
  {
    Cipher result=null;
    try
    {
      String delegate=this.properties.getProperty(CIPHER_DELEGATION);
      // An unset key means the first provider in preference order. A named provider that is not
      // installed throws NoSuchProviderException, which is caught below.
      if(delegate==null)
        result=Cipher.getInstance(transformation);
      else
        result=Cipher.getInstance(transformation,delegate);
      // check if the cipher is PKCS#11
      if(Pkcs11Provider.IsPkcs11Provider(result.getProvider()))
      {
        // use a software provider (fallback)
        delegate=this.properties.getProperty(FALLBACK_SOFTWARE_PROVIDER);
        // Reached only when the first lookup picked a PKCS#11 provider. The second result is
        // returned without another check.
        if(delegate==null)
          result=Cipher.getInstance(transformation);
        else
          result=Cipher.getInstance(transformation,delegate);
      }
    }
    catch(GeneralSecurityException generalSecurityEx)
    {
      // Any lookup failure becomes the unchecked Pkcs11ProviderException, and only its text is
      // kept in the message.
      throw new Pkcs11ProviderException("Unable to instantiate delegate cipher engine: "+generalSecurityEx);
    }
    return(result);
  }
  /**
   * Generates a KeyAgreement object that implements the specified algorithm.
   *
   * This method traverses the list of registered security Providers,
   * starting with the most preferred Provider.
   * A new KeyAgreement object encapsulating the  KeyAgreementSpi implementation from the first Provider that supports the specified algorithm is returned.
   *
   * Note that the list of registered providers may be retrieved via the  Security.getProviders() method.
   *
   * @param algorithm the standard name  of the requested key agreement algorithm. See the KeyAgreement section in the Java Cryptography Architecture API Specification & Reference  for information about standard algorithm names.
   *
   * @return the new KeyAgreement object
   *
   * @exception Pkcs11ProviderException if the delegate engine cannot be instantiated
   */
  public KeyAgreement getKeyAgreement(String algorithm)
  {
    KeyAgreement result=null;
    try
    {
      // Same two-step lookup as getCipher, keyed by KEY_AGREEMENT_DELEGATION, with
      // FALLBACK_SOFTWARE_PROVIDER used when the first pick is PKCS#11.
      String delegate=this.properties.getProperty(KEY_AGREEMENT_DELEGATION);
      if(delegate==null)
        result=KeyAgreement.getInstance(algorithm);
      else
        result=KeyAgreement.getInstance(algorithm,delegate);
      // check if the engine is PKCS#11
      if(Pkcs11Provider.IsPkcs11Provider(result.getProvider()))
      {
        // use a software provider (fallback)
        delegate=this.properties.getProperty(FALLBACK_SOFTWARE_PROVIDER);
        if(delegate==null)
          result=KeyAgreement.getInstance(algorithm);
        else
          result=KeyAgreement.getInstance(algorithm,delegate);
      }
    }
    catch(GeneralSecurityException generalSecurityEx)
    {
      throw new Pkcs11ProviderException("Unable to instantiate delegate key agreement engine: "+generalSecurityEx);
    }
    return(result);
  }
  /**
   * Generates a KeyFactory object that implements the specified algorithm.
   *
   * This method traverses the list of registered security Providers,
   * starting with the most preferred Provider.
   * A new KeyFactory object encapsulating the  KeyFactorySpi implementation from the first Provider that supports the specified algorithm is returned.
   *
   * Note that the list of registered providers may be retrieved via the  Security.getProviders() method.
   *
   * @param algorithm the name of the requested key factory algorithm. See the KeyFactory section in the Java Cryptography Architecture API Specification & Reference  for information about standard algorithm names.
   *
   * @return the new KeyFactory object
   *
   * @exception Pkcs11ProviderException if the delegate engine cannot be instantiated
   *
   */
  public KeyFactory getKeyFactory(String algorithm)
  {
    KeyFactory result=null;
    try
    {
      // Same two-step lookup as getCipher, keyed by KEY_FACTORY_DELEGATION, with the same software
      // fallback.
      String delegate=this.properties.getProperty(KEY_FACTORY_DELEGATION);
      if(delegate==null)
        result=KeyFactory.getInstance(algorithm);
      else
        result=KeyFactory.getInstance(algorithm,delegate);
      // check if the engine is PKCS#11
      if(Pkcs11Provider.IsPkcs11Provider(result.getProvider()))
      {
        // use a software provider (fallback)
        delegate=this.properties.getProperty(FALLBACK_SOFTWARE_PROVIDER);
        if(delegate==null)
          result=KeyFactory.getInstance(algorithm);
        else
          result=KeyFactory.getInstance(algorithm,delegate);
      }
    }
    catch(GeneralSecurityException generalSecurityEx)
    {
      throw new Pkcs11ProviderException("Unable to instantiate delegate key factory engine: "+generalSecurityEx);
    }
    return(result);
  }
  /**
   * Returns a Mac object that implements the specified MAC algorithm.
   * <p>This method traverses the list of registered security Providers,
   * starting with the most preferred Provider.
   * A new Mac  object encapsulating the
   * MacSpi implementation from the first
   * Provider that supports the specified algorithm is returned.
   *
   * <p>
   * Note that the list of registered providers may be retrieved via
   * the Security.getProviders() method.
   *
   * @param algorithm the standard name of the requested MAC algorithm.
   * See the Mac section in the
   * Java Cryptography Architecture Standard Algorithm Name Documentation
   * for information about standard algorithm names.
   *
   * @return the new Mac object.
   *
   * @exception Pkcs11ProviderException if the delegate engine cannot be instantiated
   *
   *@see java.security.Provider
   *
   */
  public Mac getMac(String algorithm)
  {
    Mac result=null;
    try
    {
      // Same two-step lookup as getCipher, keyed by MAC_DELEGATION, with the same software
      // fallback.
      String delegate=this.properties.getProperty(MAC_DELEGATION);
      if(delegate==null)
        result=Mac.getInstance(algorithm);
      else
        result=Mac.getInstance(algorithm,delegate);
      // check if the engine is PKCS#11
      if(Pkcs11Provider.IsPkcs11Provider(result.getProvider()))
      {
        // use a software provider (fallback)
        delegate=this.properties.getProperty(FALLBACK_SOFTWARE_PROVIDER);
        if(delegate==null)
          result=Mac.getInstance(algorithm);
        else
          result=Mac.getInstance(algorithm,delegate);
      }
    }
    catch(GeneralSecurityException generalSecurityEx)
    {
      throw new Pkcs11ProviderException("Unable to instantiate delegate MAC engine: "+generalSecurityEx);
    }
    return(result);
  }
  /**
   * Returns a MessageDigest object that implements
   * the specified digest algorithm.
   *
   * <p> This method traverses the list of registered security
   * Providers, starting with the most preferred Provider.
   * A new MessageDigest object encapsulating the
   * MessageDigestSpi implementation from the first
   * Provider that supports the specified algorithm is returned.
   *
   * <p> Note that the list of registered providers may be
   * retrieved via the Security.getProviders() method.
   *
   * @param algorithm the name of the algorithm
   * requested.  See the Java Cryptography Architecture API Specification &amp; Reference
   *for information about standard algorithm names.
   *
   *
   * @return the new MessageDigest object
   *
   * @exception Pkcs11ProviderException if the delegate engine cannot be instantiated
   */
  public MessageDigest getMessageDigest(String algorithm)
  {
    MessageDigest result=null;
    try
    {
      // Same two-step lookup as getCipher, keyed by MESSAGE_DIGEST_DELEGATION, with the same
      // software fallback.
      String delegate=this.properties.getProperty(MESSAGE_DIGEST_DELEGATION);
      if(delegate==null)
        result=MessageDigest.getInstance(algorithm);
      else
        result=MessageDigest.getInstance(algorithm,delegate);
      // check if the engine is PKCS#11
      if(Pkcs11Provider.IsPkcs11Provider(result.getProvider()))
      {
        // use a software provider (fallback)
        delegate=this.properties.getProperty(FALLBACK_SOFTWARE_PROVIDER);
        if(delegate==null)
          result=MessageDigest.getInstance(algorithm);
        else
          result=MessageDigest.getInstance(algorithm,delegate);
      }
    }
    catch(GeneralSecurityException generalSecurityEx)
    {
      throw new Pkcs11ProviderException("Unable to instantiate delegate message digest engine: "+generalSecurityEx);
    }
    return(result);
  }
  /**
   * Generates a SecretKeyFactory object that implements the specified algorithm.
   *
   * This method traverses the list of registered security Providers,
   * starting with the most preferred Provider.
   * A new SecretKeyFactory object encapsulating the  SecretKeyFactorySpi implementation from the first Provider that supports the specified algorithm is returned.
   *
   * Note that the list of registered providers may be retrieved via the  Security.getProviders() method.
   *
   * @param algorithm the standard name of the requested secret key factory algorithm.
   * See the SecretKeyFactory section in the Java Cryptography Architecture Standard Algorithm Name Documentation for information about standard algorithm names.
   *
   * @return the new SecretKeyFactory object
   *
   * @exception Pkcs11ProviderException if the delegate engine cannot be instantiated
   */
  public SecretKeyFactory getSecretKeyFactory(String algorithm)
  {
    SecretKeyFactory result=null;
    try
    {
      // Same two-step lookup as getCipher, keyed by SECRET_KEY_FACTORY_DELEGATION, with the same
      // software fallback.
      String delegate=this.properties.getProperty(SECRET_KEY_FACTORY_DELEGATION);
      if(delegate==null)
        result=SecretKeyFactory.getInstance(algorithm);
      else
        result=SecretKeyFactory.getInstance(algorithm,delegate);
      // check if the engine is PKCS#11
      if(Pkcs11Provider.IsPkcs11Provider(result.getProvider()))
      {
        // use a software provider (fallback)
        delegate=this.properties.getProperty(FALLBACK_SOFTWARE_PROVIDER);
        if(delegate==null)
          result=SecretKeyFactory.getInstance(algorithm);
        else
          result=SecretKeyFactory.getInstance(algorithm,delegate);
      }
    }
    catch(GeneralSecurityException generalSecurityEx)
    {
      throw new Pkcs11ProviderException("Unable to instantiate delegate secret key factory engine: "+generalSecurityEx);
    }
    return(result);
  }
  /**
   * Generates a SecureRandom object that implements the specified Random Number Generator (RNG) algorithm.
   *
   * This method traverses the list of registered security Providers,
   * starting with the most preferred Provider.
   * A new SecureRandom object encapsulating the  SecureRandomSpi implementation from the first Provider that supports a SecureRandom (RNG) algorithm of the specified algorithm is returned.
   *
   * Note that the list of registered providers may be retrieved via the  Security.getProviders() method.
   *
   * @param algorithm the name of the RNG algorithm. See the SecureRandom section in the Java Cryptography Architecture API Specification & Reference  for information about standard RNG algorithm names.
   *
   * @return the new SecureRandom object
   *
   * @exception Pkcs11ProviderException if the delegate engine cannot be instantiated
   *
   *@see java.security.Provider
   */
  public SecureRandom getSecureRandom(String algorithm)
  {
    SecureRandom result=null;
    try
    {
      // Same two-step lookup as getCipher, keyed by SECURE_RANDOM_DELEGATION, with the same
      // software fallback.
      String delegate=this.properties.getProperty(SECURE_RANDOM_DELEGATION);
      if(delegate==null)
        result=SecureRandom.getInstance(algorithm);
      else
        result=SecureRandom.getInstance(algorithm,delegate);
      // check if the engine is PKCS#11
      if(Pkcs11Provider.IsPkcs11Provider(result.getProvider()))
      {
        // use a software provider (fallback)
        delegate=this.properties.getProperty(FALLBACK_SOFTWARE_PROVIDER);
        if(delegate==null)
          result=SecureRandom.getInstance(algorithm);
        else
          result=SecureRandom.getInstance(algorithm,delegate);
      }
    }
    catch(GeneralSecurityException generalSecurityEx)
    {
      throw new Pkcs11ProviderException("Unable to instantiate delegate secure random engine: "+generalSecurityEx);
    }
    return(result);
  }
  /**
   * Returns a Signature object that implements the specified signature algorithm.
   *
   * This method traverses the list of registered security Providers,
   * starting with the most preferred Provider.
   * A new Signature object encapsulating the  SignatureSpi implementation from the first Provider that supports the specified algorithm is returned.
   *
   * Note that the list of registered providers may be retrieved via
   * the  Security.getProviders() method.
   *
   * @param algorithm the standard string name of the algorithm. See the Signature section in the Java Cryptography Architecture API Specification & Reference  for information about standard algorithm names.
   *
   * @return the new Signature object
   *
   * @exception Pkcs11ProviderException if the delegate engine cannot be instantiated
   */
  public Signature getSignature(String algorithm)
  {
    Signature result=null;
    try
    {
      // Same two-step lookup as getCipher, keyed by SIGNATURE_DELEGATION, with the same software
      // fallback.
      String delegate=this.properties.getProperty(SIGNATURE_DELEGATION);
      if(delegate==null)
        result=Signature.getInstance(algorithm);
      else
        result=Signature.getInstance(algorithm,delegate);
      // check if the engine is PKCS#11
      if(Pkcs11Provider.IsPkcs11Provider(result.getProvider()))
      {
        // use a software provider (fallback)
        delegate=this.properties.getProperty(FALLBACK_SOFTWARE_PROVIDER);
        if(delegate==null)
          result=Signature.getInstance(algorithm);
        else
          result=Signature.getInstance(algorithm,delegate);
      }
    }
    catch(GeneralSecurityException generalSecurityEx)
    {
      throw new Pkcs11ProviderException("Unable to instantiate delegate signature engine: "+generalSecurityEx);
    }
    return(result);
  }
  /**
   * Sets Properties
   * @param properties New properties
   */
  public void setProperties(Properties properties)
  {
      // Null resets to a clone of the defaults, so later edits to it leave the shared static table
      // untouched.
      if(properties==null)
          properties=(Properties)defaultProperties.clone();
      // A non-null argument replaces the configuration as is. Unlike the constructor, it is not
      // layered over the defaults, so any key it lacks means default provider lookup.
      this.properties=properties;
  }
  /**
   * Gets Properties
   * @return properties
   */
  public Properties getProperties()
  {
      // The live object is returned, and changes to it affect every later lookup.
      return(this.properties);
  }
}
