package telvilia.bale.pkcs11.crypto;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.MechanismInfo;
import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.Token;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.TokenInfo;
import telvilia.bale.pkcs11.bridge.UTIL;
import telvilia.bale.pkcs11.bridge.objects.Attribute;
import telvilia.bale.pkcs11.bridge.objects.BooleanAttribute;
import telvilia.bale.pkcs11.bridge.objects.ByteArrayAttribute;
import telvilia.bale.pkcs11.bridge.objects.CharArrayAttribute;
import telvilia.bale.pkcs11.bridge.objects.DHPrivateKey;
import telvilia.bale.pkcs11.bridge.objects.DHPublicKey;
import telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey;
import telvilia.bale.pkcs11.bridge.objects.ECDSAPrivateKey;
import telvilia.bale.pkcs11.bridge.objects.ECDSAPublicKey;
import telvilia.bale.pkcs11.bridge.objects.KEAPrivateKey;
import telvilia.bale.pkcs11.bridge.objects.KEAPublicKey;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.objects.PrivateKey;
import telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey;
import telvilia.bale.pkcs11.bridge.objects.SearchTemplate;
import telvilia.bale.pkcs11.bridge.objects.SecretKey;
import telvilia.bale.pkcs11.bridge.objects.StorageObject;
import telvilia.bale.pkcs11.bridge.objects.X509AttributeCertificate;
import telvilia.bale.pkcs11.bridge.objects.X509PublicKeyCertificate;
import telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11Key;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PrivateKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PublicKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

public class Pkcs11TokenKeyStoreSpi extends KeyStoreSpi
  implements Pkcs11Engine {

  public static final String KEY_STORE_TYPE = "TokenKeyStoreSpi";

  /** The associated TokenManager. */
  protected TokenManager tokenManager;

  /** A Session which can be used only to search for token objects. */
  protected Session searchSession;

  /** A Session which is authorized. */
  protected Session session;

  /** A Set containing the aliases of the entries in the KeyStore. */
  protected HashSet aliases;

  /**
   * A Hashtable contining Pkcs11Keys for the private and public
   * keys wrapped by the keys in the KeyStore.
   * The entries in the Hashtable are indexed by the aliases of the keys.
   */
  protected Hashtable keys;

  /** The certificate chains containing certificates for the aliases of the keys. */
  protected Hashtable certificateChains;

  /** The trusted certificates of the KeyStore indexed by their string names. */
  protected Hashtable trustedCertificates;

  /** The PKCS#11 key objects indexed by the names of the entries containing the keys. */
  protected Hashtable keyObjectsByAlias;

  /** The PKCS#11 mirror objects for the X509Certificates in the certificate chains. */
  protected Hashtable certificateChainObjects;

  /** The PKCS#11 certificate objects for the keys trusted by the KeyStore. */
  protected Hashtable trustedCertificateObjects;

  /** Tells whether the local entries correspond to the current state of the token. */
  protected boolean entriesValid;

  /** Tells whether the search session is authorized before every access to the KeyStore. */
  protected boolean loginOnDemand;

  /** The previous TokenInfo associated to the Token associated to this KeyStore. */
  protected TokenInfo tokenInfo;

  /** The PKCS#11 identifier issued most recently. */
  protected byte[] lastId;

  /** The name of the Provider which supports the cryptographic operations of the keystore. */
  protected String keystoreSupportProviderName;

  /** Mechanisms supported by the token. */
  protected Mechanism[] mechanisms;

  /** Information on the capabilities of mechanisms supported by the token. */
  protected MechanismInfo[] mechanismInfos;

  /** The user PIN. */
  protected char[] pin;


  /**
   * Creates an unitialized Pkcs11TokenKeyStoreSpi.
   */
  public Pkcs11TokenKeyStoreSpi() {
  }

  /**
   * Creates an intitialized Pkcs11TokenKeyStoreSpi
   * from the specified TokenManager.
   *
   * @param    tokenManager The associated TokenManager.
   */
  public Pkcs11TokenKeyStoreSpi(TokenManager tokenManager) {
    if (tokenManager == null) {
      throw new NullPointerException("null TokenManager");
    }

    this.tokenManager = tokenManager;
    initializeRegistries();
  }


  // Sub-routines of engineXXX methods.

  /**
   * Clears the keystore entries registries. It is useful if the token was changed.
   */
  protected synchronized void clearEntries() {
    // All seven registries are cleared together so no alias is left pointing into only some of
    // them.
    aliases.clear();
    keys.clear();
    certificateChains.clear();
    trustedCertificates.clear();
    keyObjectsByAlias.clear();
    certificateChainObjects.clear();
    trustedCertificateObjects.clear();
  }

  /**
   * Synchronizes the Keystore with the token.
   * Marks the entries of the keystore as valid.
   */
  protected synchronized void synchronizeWithToken() {
    // tokenInfo is stored before loading, so later change checks compare against this token state.
    try {
      // Update the TokenInfo object according to the current state of the token.
      tokenInfo = tokenManager.getToken().getTokenInfo();
      // Load the objects from the current token.
      loadTokenObjects();
      // Mark the entries as valid.
      setEntriesValid(true);
    }
    catch (KeyStoreException kse) {
      Util.RunError("Unable to synchronize the KeyStore with the token", kse);
    }
    catch (TokenException te) {
      Util.RunError("Unable to synchronize the KeyStore with the token", te);
    }
  }

  /**
   * Checks whether the local entries of the keystore are invalidated
   * due to a token change by using the field <code>entriesValid</code>
   * of the Pkcs11TokenKeyStoreSpi.
   * If the entries are not valid, then the entire registries of the
   * keystore are renewed from the token. If the token is absent, the
   * registries are cleared.
   *
   * @throws   Pkcs11ProviderException If neccesary a synchronization with the token
   *         has been failed.
   */
  protected synchronized void refreshStore()
    throws Pkcs11ProviderException {
    try {
      if (tokenManager.isTokenPresent()) {
        // On the first access tokenInfo is null, so the registries are always loaded once.
        if (isTokenUnchanged() == false) {
          // The registries are cleared before loading because loadTokenObjects only adds entries
          // and derives aliases from what is already in the set.
          clearEntries();
          synchronizeWithToken();
        }
      }
      else {
        // Forgetting tokenInfo makes any token inserted later compare as changed and be loaded in
        // full.
        clearEntries();
        tokenInfo = null;
      }
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
  }

  /**
   * Tells whether the local entries of the keystore are invalidated
   * due to a token change. This method does not re-synchronizes with
   * the token if neccesary.
   *
   * @return   True if the token has not removed or changed.
   *
   * @throws   TokenException If a synchronization with the token
   *         has been failed.
   */
  protected synchronized boolean isTokenUnchanged()
    throws TokenException {
    if (tokenManager.isTokenPresent()) {
      TokenInfo currentTokenInfo = tokenManager.getToken().getTokenInfo();
      // Besides label, manufacturer, model and serial number, a change in either free-memory count
      // also counts as a token change. Objects added or removed on the same token then trigger a
      // reload.
      if ((tokenInfo == null) ||
        (tokenInfo.getLabel().equals(currentTokenInfo.getLabel()) == false) ||
        (tokenInfo.getManufacturerID().equals(currentTokenInfo.getManufacturerID()) == false) ||
        (tokenInfo.getModel().equals(currentTokenInfo.getModel()) == false) ||
        (tokenInfo.getSerialNumber().equals(currentTokenInfo.getSerialNumber()) == false) ||
        (tokenInfo.getFreePrivateMemory() != currentTokenInfo.getFreePrivateMemory()) ||
        (tokenInfo.getFreePublicMemory() != currentTokenInfo.getFreePublicMemory())) {
        entriesValid = false;
      }
    }
    else if (tokenInfo != null) {
      entriesValid = false;
    }
    // This method only ever clears entriesValid. It returns true only if synchronizeWithToken set
    // it earlier and no change has been seen since.
    return entriesValid;
  }

  /**
   * Creates an X.509 certifcate object from the specified
   * certificate, id and label. If an id is not specified then it generates
   * one for the identifier attribute of the X.509 object.
   * If a label is not specified, then it generates one for the label of the object.
   *
   * @param    certificate The certificate that the created PKCS#11 object will
   *         represent.
   * @param    id The id for the id attribute of the PKCS#11 certificate object,
   *         or null, if an id is to be generated.
   * @param    label The label for the label attribute of the PKCS#11 certificate object,
   *         or null, if a label is to be generated.
   *
   * @return   The created PKCS#11 certificate object.
   *
   * @throws   NullPointerException If the specified certificate is null.
   * @throws   KeyStoreException If an error occurs during the creation
   *         of the PKCS#11 object.
   */
  protected synchronized telvilia.bale.pkcs11.bridge.objects.Object createCertificateObject(
    Certificate certificate, byte[] id, char[] label)
    throws KeyStoreException {
    telvilia.bale.pkcs11.bridge.objects.Object tokenObject = null;

    if (certificate == null) {
      throw new NullPointerException("null certificate");
    }

    // Authorize the session.
    try {
      ensureAuthorizedSession();
      tokenObject = null;
    }
    catch (TokenException te) {
      throw new KeyStoreException(te.toString());
    }

    // Any failure in this block, including the KeyStoreExceptions thrown inside it, is re-wrapped
    // with its toString as the message.
    try {
      // A PKCS#11 certificate object will be created only if the specified
      // certificate is an X509Certificate.
      if (certificate instanceof X509Certificate) {
        X509Certificate x509Certificate = (X509Certificate)certificate;
        tokenObject = null;

        // Compute an appropriate id if an id is not specified.
        byte[] currentId;
        // An explicit id bypasses the key-type check. Only certificates without a given id must
        // carry an RSA or DSA public key.
        if (id == null) {
          MessageDigest md = null;
          PublicKey pk = x509Certificate.getPublicKey();
          byte[] idHash;
          if (pk instanceof RSAPublicKey) {
            // Hash the modulus of the RSA public key.
            if (md == null) {
              md = (keystoreSupportProviderName == null) ? MessageDigest.getInstance("SHA-1") :
                MessageDigest.getInstance("SHA-1", keystoreSupportProviderName);
            }
            BigInteger modulus = ((RSAPublicKey)pk).getModulus();
            // BigInteger.toByteArray is two's complement, so a modulus with its top bit set gets a
            // leading 0x00 byte. A 2048-bit modulus is hashed as 257 bytes. Changing this encoding
            // changes every id generated here.
            idHash = md.digest(modulus.toByteArray());
          }
          else if (pk instanceof DSAPublicKey) {
            // Hash the public value Y of the DSA public key.
            if (md == null) {
              md = (keystoreSupportProviderName == null) ? MessageDigest.getInstance("SHA-1") :
                MessageDigest.getInstance("SHA-1", keystoreSupportProviderName);
            }
            BigInteger base = ((DSAPublicKey)pk).getY();
            idHash = md.digest(base.toByteArray());
          }
          else {
            throw new KeyStoreException("This keystore suppors only RSA and DSA signed certificates.");
          }
          // The 20-byte SHA-1 hash is passed in as the starting value, so the id is the hash plus
          // at least one. For example, a hash ending in 0x7F yields an id ending in 0x80 if that
          // id is still free.
          currentId = generateId(idHash);
        }
        else {
          currentId = id;
        }

        // Build the X509PublicKeyCertificate.
        X509PublicKeyCertificate certificateObject = new X509PublicKeyCertificate();
        byte[] currentSerialNumber = UTIL.UnsignedBigIntegerToByteArray(
          x509Certificate.getSerialNumber());

        // Create an appropriate label if the label is not specified.
        if (label == null) {
          // Compute the subject's and issuer's distinguished names.
          String subjectName = x509Certificate.getSubjectDN().getName();
          String issuerName = x509Certificate.getIssuerDN().getName();
          // The default label reads, for example, "CN=A (issued by: CN=B) certificate".
          StringBuffer tmp = new StringBuffer();

          // Append the subject's DN and the <i>issued by</i> DN to the label.
          tmp.append(subjectName);
          tmp.append(" (issued by: ");
          tmp.append(issuerName);
          tmp.append(") certificate");
          label = tmp.toString().toCharArray();
        }

        // Set up the PKCS#11 object representing the specified x509Certificate.
        certificateObject.getToken().setBooleanValue(Boolean.TRUE);
        // Certificates are stored as persistent, non-private objects, so they can be read from the
        // token without login.
        certificateObject.getPrivate().setBooleanValue(Boolean.FALSE);
        certificateObject.getLabel().setCharArrayValue(label);
        certificateObject.getID().setByteArrayValue(currentId);
        certificateObject.getSubject().setByteArrayValue(
          x509Certificate.getSubjectX500Principal().getEncoded());
        certificateObject.getIssuer().setByteArrayValue(
          x509Certificate.getIssuerX500Principal().getEncoded());
        certificateObject.getSerialNumber().setByteArrayValue(
          currentSerialNumber);
        certificateObject.getValue().setByteArrayValue(
          Pkcs11Provider.X509CertificateToBERencodedBytes(x509Certificate));

        // Create the PKCS#11 object on the token.
        tokenObject = session.createObject(certificateObject);
      }
      else {
        throw new KeyStoreException("Unsupported certificate type: " +
          certificate.getClass().getName());
      }
    }
    catch (Exception ex) {
      throw new KeyStoreException(ex.toString());
    }

    return tokenObject;
  }

  /**
   * Builds a certificate chain from the specified first certificate
   * and the map for the containment of the rest of the chain.
   *
   * @param    firstCertificate   The first certificate of the chain.
   * @param    certificateMap     A Map which cotains the X509Certificates
   *                              indexed by X509Certificate.getSubjectX500Principal().getName("RFC2253")
   * @return   An array of X509Certificates containing the built chain.
   * @throws   NullPointerException If the firstCertificate is null or the certificateMap
   *           is null.
   */
  protected synchronized X509Certificate[] buildCertificateChain
    (X509Certificate firstCertificate, Map certificateMap) {

    if (firstCertificate == null) {
      throw new NullPointerException("null X509Certificate");
    }

    if (certificateMap == null) {
      throw new NullPointerException("null Map");
    }

    // The returned chain always has at least one element, the first certificate, even if the walk
    // fails.
    Vector tmpCert = new Vector();
    tmpCert.add(firstCertificate);
    X509Certificate currentCert = firstCertificate;
    String currentIssuerName = currentCert.getIssuerX500Principal().getName("RFC2253");
    // The counter caps the walk at 100 issuers, so a chain holds at most 101 certificates. This
    // also ends issuer loops such as A issued by B, B issued by A.
    int i = 100;
    try {
      do {
        // Stop at the root, at a missing issuer or after too many steps.
        X509Certificate tmpNext = (X509Certificate)certificateMap.get(currentIssuerName);
        // The walk stops at a self-signed certificate, whose issuer name maps back to itself, or
        // when no certificate with that subject name exists.
        if ((tmpNext == null) || (tmpNext.equals(currentCert)) || (i == 0)) {
          break;
        }

        // Get the current certificate.
        currentCert = tmpNext;
        currentIssuerName = currentCert.getIssuerX500Principal().getName("RFC2253");
        i--;
        tmpCert.add(tmpNext);
      }
      while (true);
    }
    catch (Exception ex) {
      Util.RunError("Unable to build certificate chain", ex);
    }

    X509Certificate certChain[] = (X509Certificate[])tmpCert.toArray(
      new X509Certificate[tmpCert.size()]);

    return certChain;
  }

  /**
   * Strips the attributes of the specified key generated artificially by the provider.
   *
   * @param    v  The key with specified attributes.
   * @return   The stripped key.
   */
  protected Key stripKeyAttributes(Key v) {
    if (v == null) {
      throw new NullPointerException("null key");
    }

    // The key is cloned, so the caller's object keeps all its attributes. The key-generation
    // mechanism, local, always-sensitive, never-extractable, modulus-bits, value-length and
    // value-bits attributes are marked absent.
    Key stripped = (Key)v.clone();

    // Mark the attributes set by the token as absent.
    stripped.getKeyGenMechanism().setPresent(false);
    stripped.getLocal().setPresent(false);
    // Dependent on the class of the specified key.
    if (stripped instanceof PrivateKey) {
      PrivateKey privateKey = (PrivateKey)stripped;
      privateKey.getAuthPinFlags().setPresent(false);
      privateKey.getAlwaysSensitive().setPresent(false);
      privateKey.getNeverExtractable().setPresent(false);
      if (stripped instanceof DHPrivateKey) {
        ((DHPrivateKey)stripped).getValueBits().setPresent(false);
      }
    }
    else if (stripped instanceof telvilia.bale.pkcs11.bridge.objects.PublicKey) {
      if (stripped instanceof telvilia.bale.pkcs11.bridge.objects.RSAPublicKey) {
        ((telvilia.bale.pkcs11.bridge.objects.RSAPublicKey)stripped).getModulusBits().setPresent(false);
      }
    }
    else if (stripped instanceof SecretKey) {
      // Get the attributes of the specified secret key.
      SecretKey secretKey = (SecretKey)stripped;
      secretKey.getAlwaysSensitive().setPresent(false);
      secretKey.getNeverExtractable().setPresent(false);
      // Not every secret key class has a value-length attribute, so it is looked up in the table
      // and may be missing.
      Attribute keyLenAttribute = (Attribute)secretKey.getAttributeTable().get(Attribute.VALUE_LEN);
      if (keyLenAttribute != null) {
        keyLenAttribute.setPresent(false);
      }
    }
    return stripped;
  }

  /**
   * Creates a KeySpec object of the specified key and KeySpec subclass.
   *
   * @param    key               The Key to create KeySpec for.
   * @param    keySpecClass      The KeySpec class of which the specification is to be created.
   * @return   The KeySpec object for the specified Key.
   * @throws   NullPointerException     If either <code>key</code> or <code>keySpecClass</code>
   *                                    is null.
   * @throws   NoSuchProviderException  If a specified provider does not exist.
   * @throws   NoSuchAlgorithmException If the algorithm of the Key is missing.
   * @throws   InvalidKeySpecException  If the specified Key cannot be converted to
   *                                    the specified KeySpec.
   */
  protected KeySpec getKeySpec(java.security.Key key, Class keySpecClass)
    throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException,
    KeyStoreException {

    if (key == null) {
      throw new NullPointerException("null Key");
    }

    if (keySpecClass == null) {
      throw new NullPointerException("null KeySpecClass");
    }

    KeyFactory keyFactory = null;
    try {
      // When the support provider lacks the algorithm or is not installed, the default provider
      // order is used. Exceptions from that retry propagate to the caller.
      keyFactory = (keystoreSupportProviderName == null) ? KeyFactory.getInstance(key.getAlgorithm()) :
        KeyFactory.getInstance(key.getAlgorithm(), keystoreSupportProviderName);
    }
    catch (NoSuchAlgorithmException nsae) {
      keyFactory = KeyFactory.getInstance(key.getAlgorithm());
    }
    catch (NoSuchProviderException nspe) {
      keyFactory = KeyFactory.getInstance(key.getAlgorithm());
    }
    return keyFactory.getKeySpec(key, keySpecClass);
  }

  static Class rsaPrivateCrtKeySpecClass;
  static Class rsaPrivateKeySpecClass;
  static Class dsaPrivateKeySpecClass;
  static Class pkcs8EncodedKeySpecClass;
  static Class dhPrivateKeySpecClass;

  /**
   * Creates a KeySpec object of the specified private key.
   *
   * @param    key The private key to create a KeySpec object for
   * @return   The created KeySpec object of the specified key
   * @throws   NullPointerException     If the specified key is null.
   * @throws   NoSuchProviderException  If a specified provider does not exist.
   * @throws   NoSuchAlgorithmException If the algorithm of the Key is missing.
   * @throws   InvalidKeySpecException  If the specified private key cannot be converted
   *                                    to the corresponding KeySpec.
   */
  protected KeySpec getPrivateKeySpec(java.security.Key key)
    throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException,
    KeyStoreException {
    if (key == null) {
      throw new NullPointerException("null Key");
    }

    // Create KeySpec depending on the algorithm of the specified private key.
    KeySpec keySpec = null;
    String algName = key.getAlgorithm();
    if (algName.equalsIgnoreCase("RSA")) {
      // Create a RSAPrivateCrtKeySpec or a RSAPrivateKeySpec.
      Class keySpecClass;
      if (key instanceof RSAPrivateCrtKey) {
        // The Class objects are loaded once and cached in static fields. Threads racing here store
        // the same Class, so the race is harmless.
        keySpecClass = (rsaPrivateCrtKeySpecClass == null) ?
          (rsaPrivateCrtKeySpecClass = classForName("java.security.spec.RSAPrivateCrtKeySpec")) : rsaPrivateCrtKeySpecClass;
      }
      else {
        keySpecClass = (rsaPrivateKeySpecClass == null) ?
          (rsaPrivateKeySpecClass = classForName("java.security.spec.RSAPrivateKeySpec")) : rsaPrivateKeySpecClass;
      }
      keySpec = getKeySpec(key, keySpecClass);
    }
    else if (algName.equalsIgnoreCase("DSA")) {
      // Create a DSAPrivateKeySpec.
      dsaPrivateKeySpecClass = (dsaPrivateKeySpecClass == null) ? (dsaPrivateKeySpecClass = (classForName("java.security.spec.DSAPrivateKeySpec"))) : dsaPrivateKeySpecClass;
      keySpec = getKeySpec(key, dsaPrivateKeySpecClass);
    }
    else if (algName.equalsIgnoreCase("ECDSA")) {
      // Create a PKCS8EncodedKeySpec.
      pkcs8EncodedKeySpecClass = (pkcs8EncodedKeySpecClass == null) ? (pkcs8EncodedKeySpecClass = (classForName("java.security.spec.PKCS8EncodedKeySpec"))) : pkcs8EncodedKeySpecClass;
      // ECDSA keys are exported in encoded form because there is no algorithm-specific spec used
      // for them here.
      keySpec = getKeySpec(key, pkcs8EncodedKeySpecClass);
    }
    else if (algName.equalsIgnoreCase("DH")) {
      // Create a DHPrivateKeySpec.
      dhPrivateKeySpecClass = dhPrivateKeySpecClass == null ? (dhPrivateKeySpecClass = classForName("javax.crypto.spec.DHPrivateKeySpec")) : dhPrivateKeySpecClass;
      keySpec = getKeySpec(key, dhPrivateKeySpecClass);
    }
    else {
      throw new KeyStoreException("Unable to create KeySpec for algorithm: " + algName);
    }
    return keySpec;
  }

  static Class rsaPublicKeySpecClass;
  static Class dsaPublicKeySpecClass;
  static Class x509EncodedKeySpecClass;
  static Class dhPublicKeySpecClass;

  /**
   * Creates a KeySpec object of the specified public key.
   *
   * @param    key The public key to create a KeySpec object for
   * @return   The created KeySpec object of the specified key
   * @throws   NullPointerException     If the specified key is null.
   * @throws   NoSuchProviderException  If a specified provider does not exist.
   * @throws   NoSuchAlgorithmException If the algorithm of the Key is missing.
   * @throws   InvalidKeySpecException  If the specified public key cannot be converted
   *                                    to the corresponding KeySpec.
   */
  protected KeySpec getPublicKeySpec(java.security.Key key)
    throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException,
    KeyStoreException {
    if (key == null) {
      throw new NullPointerException("null Key");
    }

    // Create KeySpec depending on the algorithm of the specified public key.
    KeySpec keySpec = null;
    String algName = key.getAlgorithm();
    if (algName.equalsIgnoreCase("RSA")) {
      // Create a RSAPublicKeySpec.
      rsaPublicKeySpecClass = rsaPublicKeySpecClass == null ? (rsaPublicKeySpecClass = classForName("java.security.spec.RSAPublicKeySpec")) : rsaPublicKeySpecClass;
      keySpec = getKeySpec(key, rsaPublicKeySpecClass);
    }
    else if (algName.equalsIgnoreCase("DSA")) {
      // Create a DSAPublicKeySpec.
      dsaPublicKeySpecClass = dsaPublicKeySpecClass == null ? (dsaPublicKeySpecClass = classForName("java.security.spec.DSAPublicKeySpec")) : dsaPublicKeySpecClass;
      keySpec = getKeySpec(key, dsaPublicKeySpecClass);
    }
    else if (algName.equalsIgnoreCase("ECDSA")) {
      // Create a X509EncodedKeySpec.
      x509EncodedKeySpecClass = x509EncodedKeySpecClass == null ? (x509EncodedKeySpecClass = classForName("java.security.spec.X509EncodedKeySpec")) : x509EncodedKeySpecClass;
      keySpec = getKeySpec(key, x509EncodedKeySpecClass);
    }
    else if (algName.equalsIgnoreCase("DH")) {
      // Create a DHPublicKeySpec.
      dhPublicKeySpecClass = dhPublicKeySpecClass == null ? (dhPublicKeySpecClass = classForName("javax.crypto.spec.DHPublicKeySpec")) : dhPublicKeySpecClass;
      keySpec = getKeySpec(key, dhPublicKeySpecClass);
    }
    else {
      throw new KeyStoreException("Unable to create KeySpec for algorithm: " + algName);
    }
    return keySpec;
  }


  static Class secretKeySpecClass;
  /**
   * Creates a KeySpec object of the specified secret key.
   *
   * @param    key The secret key to create a KeySpec object for
   * @return   The created KeySpec object of the specified key
   * @throws   NullPointerException     If the specified key is null.
   * @throws   NoSuchProviderException  If a specified provider does not exist.
   * @throws   NoSuchAlgorithmException If the algorithm of the Key is missing.
   * @throws   InvalidKeySpecException  If the specified secret key cannot be converted
   *                                    to the corresponding KeySpec.
   */
  protected KeySpec getSecretKeySpec(javax.crypto.SecretKey key)
    throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException,
    KeyStoreException {
    if (key == null) {
      throw new NullPointerException(
        "Argument \"key\" must not be null.");
    }

    // Create KeySpec depending on the algroithm of the specified secret key.
    SecretKeyFactory keyFactory = null;
    String algName = key.getAlgorithm();

    // Create a SecretKeySpec.
    secretKeySpecClass = secretKeySpecClass == null ? (secretKeySpecClass = classForName("javax.crypto.spec.SecretKeySpec")) : secretKeySpecClass;
    // Unlike getKeySpec, there is no fallback: a missing provider or algorithm propagates to the
    // caller.
    keyFactory = (keystoreSupportProviderName == null) ? SecretKeyFactory.getInstance(algName) :
        SecretKeyFactory.getInstance(algName, keystoreSupportProviderName);
    return keyFactory.getKeySpec(key, secretKeySpecClass);
  }


  /**
   * Generates an alias for the specified PKCS#11 object, by using
   * the CKA_LABEL attribute of the object. If the object has no label attribute,
   * then the name of the object class is used for alias. If the derived alias is
   * already in the specified set, then the object handle is appended to it.
   *
   * @param    ob The PKCS#11 object to do generate an alias for.
   * @param    aliases A Set containing the aliases of the objects already in the
   *         Pkcs11TokenKeyStoreSpi.
   * @return   An appropriate alias for the specified object.
   * @throws   NullPointerException If the specified object or aliases argument is null.
   */
  protected synchronized String generateAlias(telvilia.bale.pkcs11.bridge.objects.Object ob, Set aliases) {
    String alias = null;

    if (ob == null) {
      throw new NullPointerException("null PKCS#11 object");
    }

    if (aliases == null) {
      throw new NullPointerException("null Set");
    }

    // A label specifiec for the key object will be used as an alias.
    if (ob instanceof StorageObject) {
      // A label present but with no value yields the object handle as the alias. A missing label
      // attribute yields the object class name.
      CharArrayAttribute labelAttribute = ((StorageObject)ob).getLabel();
      if (labelAttribute != null) {
        char[] labelChars = labelAttribute.getCharArrayValue();
        alias = (labelChars == null) ? String.valueOf(ob.getObjectHandle()) :
            new String(labelChars);
      }
      else {
        alias = new String(telvilia.bale.pkcs11.bridge.objects.Object.GetObjectClassName(
          ob.getObjectClass().getLongValue()));
      }
    }
    else {
      alias = new String(telvilia.bale.pkcs11.bridge.objects.Object.GetObjectClassName(
        ob.getObjectClass().getLongValue()));
    }

    // Generate an appropriate alias if the derived alias is already in the aliases
    // registry of the Keystore.
    alias = new String(alias);
    if (aliases.contains(alias)) {
      // A taken alias gets the handle appended, for example "mykey" with handle 42 becomes
      // "mykey(42)". The buffer reserves 16 extra characters for that.
      StringBuffer tmp = new StringBuffer(alias.length() + 2 * 8);
      tmp.append(alias);
      tmp.append('(');
      tmp.append(ob.getObjectHandle());
      tmp.append(')');
      alias = tmp.toString();
    }

    int n = 2;
    String tmpAlias = alias;
    while (aliases.contains(tmpAlias)) {
      StringBuffer tmp = new StringBuffer();
      tmp.append(alias);
      tmp.append('[');
      tmp.append(n);
      tmp.append(']');
      tmpAlias = tmp.toString();
      n++;
    }
    return tmpAlias;
  }

  /**
   * Deletes the PKCS#11 token object of the trusted certificate indexed by the specified alias.
   * Updates the registeries.
   *
   * @param    deletedAlias The alias which indexes the required registered trusted certificate object.
   * @throws   TokenException If an error occurs during the destruction.
   */
  protected synchronized void deleteTokenObjectOfTrustedCertificate
    (String deletedAlias) throws TokenException {
    if (deletedAlias == null) {
      return;
    }

    // Check the existence of the PKCS#11 certificate object.
    telvilia.bale.pkcs11.bridge.objects.Object tokenObject =
      (telvilia.bale.pkcs11.bridge.objects.Object)trustedCertificateObjects.get(deletedAlias);
    // When no token object was registered, only the local entry is removed.
    if (tokenObject != null) {
      // Destroy the token bject and the registries.
      session.destroyObject(tokenObject);
      trustedCertificateObjects.remove(deletedAlias);
    }
    trustedCertificates.remove(deletedAlias);
  }

  /**
   * Deletes the PKCS#11 objects of the certificate chain indexed by the
   * specified alias. The objects will be deleted only if the
   * CKA_LABEL string is equal to the deleted alias, i.e. a PKCS#11 object
   * will be not deleted if it represents an instantiating certificate of the
   * registered certificate chain in the keystore.
   * Updates the registeries.
   *
   * @param    deletedAlias The alias which indexes the required registered certifiacate chain.
   *         The object in the chain will be deleted.
   * @throws   TokenException If an error occurs during the destruction.
   */
  protected synchronized void deleteTokenObjectsOfCertificateChain
    (String deletedAlias)
    throws TokenException {
    if (deletedAlias == null) {
      return;
    }

    // The indexed certificates chain will deleted from the token.
    telvilia.bale.pkcs11.bridge.objects.Object[] objects =
      (telvilia.bale.pkcs11.bridge.objects.Object[])certificateChainObjects.get(deletedAlias);
    if (objects != null) {
      for (int i = 0; i < objects.length; i++) {
        if (objects[i] != null) {
          StorageObject storageObject = (StorageObject)objects[i];
          CharArrayAttribute labelAtt = storageObject.getLabel();
          char[] label = labelAtt.getCharArrayValue();
          if (label != null) {
            String labelStr = new String(label);
            // Only objects labelled with this alias are destroyed. Issuer certificates loaded from
            // the token under other labels, which other chains may share, stay on the token.
            if (deletedAlias.equals(labelStr)) {
              session.destroyObject(objects[i]);
            }
          }
        }
      }
      // The registered certificate chain will be deleted.
      certificateChainObjects.remove(deletedAlias);
    }
    certificateChains.remove(deletedAlias);
  }

  /**
   * Deletes the PKCS#11 object of the private/public key indexed by the specified alias.
   * Updates the registeries.
   *
   * @param    deletedAlias The alias which indexes the registered key's token object.
   * @throws   TokenException If an error occurs during the destruction of the object.
   */
  protected synchronized void deleteTokenObjectOfKey
    (String deletedAlias) throws TokenException {
    if (deletedAlias == null) {
      return;
    }

    // The private key indexed by the deleted alias will deleted.
    telvilia.bale.pkcs11.bridge.objects.Object tokenObject =
      (telvilia.bale.pkcs11.bridge.objects.Object)keyObjectsByAlias.get(deletedAlias);
    if (tokenObject != null) {
      session.destroyObject(tokenObject);
      keyObjectsByAlias.remove(deletedAlias);
    }
    keys.remove(deletedAlias);
  }


  // The KeyStoreSpi implementation of the Pkcs11TokenKeyStoreSpi class.

  /**
   * Lists all the aliases of this keystore.
   */
  public synchronized Enumeration engineAliases() {
    Set aliasesCopy = null;

    updateProviderName();
    // Every engine method follows the same pattern: open a session, refresh the registries from
    // the token, read or write, then release the sessions in finally. No session is kept between
    // calls.
    try {
      ensureSession();
      refreshStore();
      aliasesCopy = (Set)aliases.clone();
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
    finally {
      // The alias set is cloned while synchronized, so the returned enumeration is not affected by
      // later reloads.
      releaseSessions();
    }
    return Collections.enumeration(aliasesCopy);
  }

  /**
   * Checks if the specified alias exists in this keystore.
   */
  public synchronized boolean engineContainsAlias(String alias) {
    updateProviderName();
    try {
      ensureSession();
      refreshStore();
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
    finally {
      releaseSessions();
    }
    return aliases.contains(alias);
  }

  /**
   * Delete an alias and related entries from the keystore.
   */
  public synchronized void engineDeleteEntry(String alias)
    throws KeyStoreException {
    if (alias == null) {
      throw new NullPointerException("null alias");
    }

    updateProviderName();
    // Deletion checks the alias set after reloading it from the token if necessary.
    try {
      ensureAuthorizedSession();
      refreshStore();
    }
    catch (TokenException te) {
      throw new KeyStoreException(te.toString());
    }
    finally {
      releaseSessions();
    }
    if (aliases.contains(alias)) {
      try {
        ensureAuthorizedSession();
        if (keyObjectsByAlias.containsKey(alias)) {
          deleteTokenObjectOfKey(alias);
        }
        if (certificateChainObjects.containsKey(alias)) {
          deleteTokenObjectsOfCertificateChain(alias);
        }
        if (trustedCertificateObjects.containsKey(alias)) {
          deleteTokenObjectOfTrustedCertificate(alias);
        }
        // The alias is removed only after every destroy has succeeded. A TokenException leaves it
        // registered.
        aliases.remove(alias);
      }
      catch (TokenException te) {
        throw new KeyStoreException(te.toString());
      }
      finally {
        // Release the sessions.
        releaseSessions();
      }
    }
    else {
      throw new KeyStoreException("No entry with alias \"" + alias +
        "\".");
    }

  }

  /**
   * Returns the certificate associated with the alias on this keystore.
   */
  public synchronized Certificate engineGetCertificate(String alias) {
    if (alias == null) {
      throw new NullPointerException("null alias");
    }

    updateProviderName();
    Certificate ret = null;
    try {
      ensureSession();
      refreshStore();
      // Trusted certificates are checked first; otherwise the first element of a key entry's chain
      // is returned.
      if (trustedCertificates.containsKey(alias)) {
        ret = (Certificate)trustedCertificates.get(alias);
      }
      else {
        Certificate[] chain = (Certificate[])certificateChains.get(alias);
        if ((chain != null) && (chain.length > 0)) {
          ret = chain[0];
        }
      }
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
    finally {
      releaseSessions();
    }
    return ret;
  }

  /**
   * Returns the certificate alias for the specified certificate.
   */
  public synchronized String engineGetCertificateAlias(Certificate certificate) {
    if (certificate == null) {
      throw new NullPointerException("null Certificate");
    }

    updateProviderName();
    String ret = null;
    Object ob = null;
    try {
      ensureSession();
      refreshStore();
      // Find the alias for the specified certificate.
      if (ret == null) {
        Certificate tmp;
        // Hashtable enumeration order is not fixed. If the same certificate appears under several
        // aliases, which one is returned is not predictable.
        Enumeration enumeration = trustedCertificates.keys();
        while (enumeration.hasMoreElements()) {
          String tmpAlias = enumeration.nextElement().toString();
          tmp = (Certificate)trustedCertificates.get(tmpAlias);
          if (certificate.equals(tmp)) {
            ret = tmpAlias;
            break;
          }
        }
      }
      // Chains are matched only on their first certificate, not on issuer certificates.
      if (ret == null) {
        Certificate[] tmp;
        Enumeration enumeration = certificateChains.keys();
        while (enumeration.hasMoreElements()) {
          String tmpAlias = enumeration.nextElement().toString();
          tmp = (Certificate[])certificateChains.get(tmpAlias);
          if ((tmp != null) && (tmp.length > 0) && (certificate.equals(tmp[0]))) {
            ret = tmpAlias;
            break;
          }
        }
      }
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
    finally {
      releaseSessions();
    }
    return ret;
  }

  /**
   * Returns the certificate chain associated with the specified alias.
   */
  public synchronized Certificate[] engineGetCertificateChain(String alias) {
    if (alias == null) {
      throw new NullPointerException("null alias");
    }

    updateProviderName();
    Object ob = null;
    try {
      ensureSession();
      refreshStore();
      // Get the certificate chain for the specified alias.
      // Null will be returned if none certificate chain identified by the alias.
      return (X509Certificate[])certificateChains.get(alias);
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
    finally {
      releaseSessions();
    }
  }

  /**
   * Returns the creation date of the obj associated with the alias on this keystore.
   */
  public Date engineGetCreationDate(String alias) {
    // This implementation of the KeyStore does not support to get
    // the creation date of a Key.
    return null;
  }

  /**
   * Returns the obj associated with the alias on this keystore.
   */
  public synchronized java.security.Key engineGetKey(String alias, char[] pass)
    throws NoSuchAlgorithmException, UnrecoverableKeyException {
    updateProviderName();
    java.security.Key ret = null;
    Object ob = null;
    try {
      ensureSession();
      refreshStore();
      // Get the key associated with the alias.
      // NULL is returned if the alias does not represent a key.
      ret = (java.security.Key)keys.get(alias);
      // The password argument is not used. A missing alias is looked up again only while a token
      // is present.
      if (ret == null) {
        try {
          // Re-authorization will be effected if it is necessary to
          // get a valid key alias.
          if (tokenManager.isTokenPresent()) {
            // Private objects are visible only to an authorized session. When authorizeSession
            // returns true the entries are marked invalid, so the following refreshStore reloads
            // every object.
            if (authorizeSession()) {
              setEntriesValid(false);
            }
            refreshStore();
            ret = (java.security.Key)keys.get(alias);
          }
        }
        catch (TokenException te) {
          throw new Pkcs11ProviderException(te.toString());
        }

      }
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
    finally {
      releaseSessions();
    }
    return ret;
  }

  /**
   * Reports if the specified alias represents a cetificate entry in the keystore.
   */
  public synchronized boolean engineIsCertificateEntry(String alias) {
    updateProviderName();
    try {
      ensureSession();
      refreshStore();
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
    finally {
      releaseSessions();
    }
    return trustedCertificates.containsKey(alias);
  }

  /**
   * Tells whether the entry associated with an alias is a key entry.
   */
  public synchronized boolean engineIsKeyEntry(String alias) {
    updateProviderName();
    try {
      ensureSession();
      refreshStore();
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
    finally {
      releaseSessions();
    }
    // An alias with a chain counts as a key entry even if no key was loaded for it.
    return keys.containsKey(alias) || certificateChains.containsKey(alias);
  }

  /**
   * Loads the keyStore
   */
  public synchronized void engineLoad(InputStream stream, char[] password)
    throws IOException, UnsupportedOperationException {
    // The stream is expected to hold only the provider name, in UTF-8, as written by engineStore.
    // Only instance numbers above zero are accepted.
    if (stream != null) {
      String providerName = readStreamAsString(stream);
      int instanceNumber = Pkcs11Provider.GetProviderInstanceNumber(providerName);
      if (instanceNumber > 0) {
        Pkcs11Provider provider = Pkcs11Provider.GetProviderInstance(instanceNumber);
        tokenManager = provider.getTokenManager();
      }
      else {
        throw new Pkcs11ProviderException("Referenced Pkcs11Provider does not exist.");
      }
    }
    else if (tokenManager == null) {
      // Without a stream, provider instance 1 is used only if no TokenManager was set through the
      // constructor or an earlier load.
      Pkcs11Provider provider = Pkcs11Provider.GetProviderInstance(1);
      if (provider != null) {
        tokenManager = provider.getTokenManager();
      }
      else {
        throw new UnsupportedOperationException("Unable to initialize key store. Could not find a Pkcs11Provider.");
      }
    }
    if (password != null) {
      try {
        // Login the user with the specified password.
        tokenManager.loginUser(null, password);
        // The caller's array is kept by reference, not copied. engineStore passes it as the old
        // PIN, so clearing the array afterwards changes what is sent.
        pin = password;
      }
      catch (TokenException te) {
        throw new Pkcs11ProviderException("Login the user with the provided PIN has been failed: " + te);
      }
    }
    // Loading always discards the registries, so the next access reloads from the token.
    initializeRegistries();
  }

  /**
   * Assigns the given certificate to the given alias, whether or not the certificate already exists.
   */
  public synchronized void engineSetCertificateEntry(String alias, Certificate certificate)
    throws KeyStoreException {
    if (alias == null) {
      throw new NullPointerException("null alias");
    }

    if (certificate == null) {
      throw new NullPointerException("null Certificate");
    }

    updateProviderName();
    try {
      ensureAuthorizedSession();
      refreshStore();
      // Check the existence of the key belonged to the alias in the PKCS#11 token.
      if (keys.containsKey(alias) || certificateChains.containsKey(alias)) {
        // A certificate entry may not take over an alias used by a key or chain.
        throw new KeyStoreException("Alias (" + alias + ") already belongs to a key entry");
      }

      // Check the existence of an alrady trsuted certificate entry indexed by the
      // alias and delete the previous certificate object from the token.
      if (trustedCertificates.containsKey(alias)) {
        // The old certificate object is destroyed before the new one is created, so the label and
        // alias become free for the replacement.
        telvilia.bale.pkcs11.bridge.objects.Object oldObject =
          (telvilia.bale.pkcs11.bridge.objects.Object)trustedCertificateObjects.get(alias);
        if (oldObject != null) {
          try {
            session.destroyObject(oldObject);
          }
          catch (TokenException te) {
            throw new KeyStoreException("Could not remove already existing certificate" +
              " with this alias: " + te.toString());
          }
        }
        trustedCertificateObjects.remove(alias);
        trustedCertificates.remove(alias);
        aliases.remove(alias);
      }
      // Save the specified trusted certificate into the token.
      telvilia.bale.pkcs11.bridge.objects.Object tokenObject =
        createCertificateObject(certificate, null, alias.toCharArray());

      // Register the new certificate as a trusted certificate named by the alias.
      trustedCertificateObjects.put(alias, tokenObject);
      trustedCertificates.put(alias, certificate);
      aliases.add(alias);
    }
    catch (TokenException te) {
      throw new KeyStoreException(te.toString());
    }
    finally {
      // Release the sessions.
      releaseSessions();
    }
  }

  /**
   * Assigns the given key to the given alias.
   */
  public synchronized void engineSetKeyEntry(String alias, java.security.Key key, char[] password,
    Certificate[] chain)
    throws KeyStoreException {
    if (alias == null) {
      throw new NullPointerException("null alias");
    }

    if (key == null) {
      throw new NullPointerException("null Key");
    }

    updateProviderName();
    try {
      ensureAuthorizedSession();
      refreshStore();
      // Check the existence of the key belonned to the alias in the PKCS#11 token.
      if (trustedCertificates.containsKey(alias)) {
        // An alias is either a key entry or a trusted-certificate entry, never both.
        // engineSetCertificateEntry enforces the reverse check.
        throw new KeyStoreException("Alias (" + alias + ") already belongs to a trusted certificyte entry");
      }

      // Arrage the certifcate chain by converting the object type to X.509 certificats.
      X509Certificate[] tmp = Pkcs11Provider.ConvertCertificateChainToX509(chain);
      X509Certificate[] certChain = null;
      X509Certificate instantCertificate = null;
      if ((tmp != null) && (tmp.length > 0)) {
        // Arrange the certificate chain.
        certChain = Pkcs11Provider.ArrangeCertificateChain(tmp, false);
        // After arranging, element 0 is the certificate whose id will equal the key's id.
        instantCertificate = certChain[0];
      }

      // Save the specified key into the PKCS#11 token.
      telvilia.bale.pkcs11.bridge.objects.Object tokenObject = null;
      boolean keySpecified = false;
      // Any old chain under the alias is dropped before the new key and chain are written. The old
      // key object is handled by the branches below.
      if (aliases.contains(alias)) {
        if (keys.containsKey(alias)) {
          tokenObject = (telvilia.bale.pkcs11.bridge.objects.Object)keyObjectsByAlias.get(alias);
          keySpecified = true;
        }
        if (certificateChains.containsKey(alias)) {
          deleteTokenObjectsOfCertificateChain(alias);
        }
      }
      Key tokenKey = null;
      Pkcs11Key wrappedKey = null;
      byte[] newId = null;
      if (key instanceof Pkcs11Key) {
        Pkcs11Key pkcs11Key = (Pkcs11Key)key;
        // A key from the same token is copied inside the token with CKA_TOKEN set. A key from
        // another token is rebuilt from its attributes with createObject.
        if (pkcs11Key.getTokenManager().getToken().equals(tokenManager.getToken())) {
          Key baseTokenKey = pkcs11Key.getKeyObject();
          SearchTemplate template = new SearchTemplate();
          CharArrayAttribute labelAttribute;
          char[] label = baseTokenKey.getLabel().getCharArrayValue();
          char[] charAlias = alias.toCharArray();

          // Add a label attribute to the key in order to use the label as alias.
          if ((label == null) && (Arrays.equals(label, charAlias) == false)) {
            // A label is added only when the key has none; an existing label is kept as it is.
            labelAttribute = new CharArrayAttribute(Attribute.LABEL);
            labelAttribute.setCharArrayValue(charAlias);
            template.addAttribute(labelAttribute);
          }

          // Add an id attribute to the key if it is missing.
          byte[] id = baseTokenKey.getID().getByteArrayValue();
          if (id == null) {
            ByteArrayAttribute idAttribute = new ByteArrayAttribute(Attribute.ID);
            // Generate an id.
            newId = generateId(null);
            idAttribute.setByteArrayValue(newId);
            template.addAttribute(idAttribute);
          }

          // keySpecified means the alias is already a key entry. tokenObject is the object
          // currently stored under it.
          if (keySpecified && (tokenObject != null)) {
            if (tokenObject.equals(baseTokenKey)) {
              // The specified key is the stored key object.
              if (baseTokenKey.getToken().getBooleanValue() == true) {
                // A key that already is a token object is updated in place. setAttributeValues is
                // called only when the template carries at least one attribute.
                if (template.getSetAttributes().size() > 0) {
                  session.setAttributeValues(baseTokenKey, template);
                  // The local mirror object also gets the new id, because the leaf certificate
                  // reads its id from tokenKey.
                  if (newId != null) {
                    baseTokenKey.getID().setByteArrayValue(newId);
                  }
                }
                tokenKey = baseTokenKey;
              }
              else {
                // Set the CKA_TOKEN attribute to true.
                BooleanAttribute tokenAttribute = new BooleanAttribute(Attribute.TOKEN);
                tokenAttribute.setBooleanValue(Boolean.TRUE);
                template.addAttribute(tokenAttribute);
                tokenKey = (Key)session.copyObject(baseTokenKey, template);
                // The session object is destroyed only after the persistent copy exists.
                session.destroyObject(tokenObject);
              }
              // Set the id of the public key if the private key is given a newly
              // generated id.
              if ((tokenKey instanceof PrivateKey) && (newId != null)) {
                // A public key found by its parameters gets the private key's new id only if it
                // has none. This keeps the pair linked by id.
                telvilia.bale.pkcs11.bridge.objects.PublicKey publicKey = (telvilia.bale.pkcs11.bridge.objects.PublicKey)
                  findPublicKeyObject(tokenKey);
                if ((publicKey != null) && (publicKey.getID().getByteArrayValue() == null)) {
                  SearchTemplate pubTemplate = new SearchTemplate();
                  ByteArrayAttribute idAttribute = new ByteArrayAttribute(Attribute.ID);
                  idAttribute.setByteArrayValue(newId);
                  pubTemplate.addAttribute(idAttribute);
                  session.setAttributeValues(publicKey, pubTemplate);
                }
              }
            }
            else {
              // A different object stored under the alias is replaced by a copy of the given key.
              session.destroyObject(tokenObject);
              // Create new key object from the specified key with the modified attributes.
              // Always set the CKA_TOKEN to true.
              BooleanAttribute tokenAttribute = new BooleanAttribute(Attribute.TOKEN);
              tokenAttribute.setBooleanValue(Boolean.TRUE);
              template.addAttribute(tokenAttribute);
              tokenKey = (Key)session.copyObject(baseTokenKey, template);
            }
          }
          else {
            // Set the CKA_TOKEN attribute to true.
            BooleanAttribute tokenAttribute = new BooleanAttribute(Attribute.TOKEN);
            tokenAttribute.setBooleanValue(Boolean.TRUE);
            template.addAttribute(tokenAttribute);
            tokenKey = (Key)session.copyObject(baseTokenKey, template);
          }
        }
        else {
          if (keySpecified && (tokenObject != null)) {
            session.destroyObject(tokenObject);
          }
          // The clone drops the attributes a token sets itself, which a creation template may not
          // carry. A fresh id and the alias as label are then set on it.
          Key keyPrototype = stripKeyAttributes(pkcs11Key.getKeyObject());
          // By default every key generated inside the token will have an identifier.
          keyPrototype.getID().setByteArrayValue(generateId(null));
          // Set the label attribute of the key prototype according to the specified alias.
          keyPrototype.getLabel().setCharArrayValue(alias.toCharArray());
          tokenKey = (Key)session.createObject(keyPrototype);
        }
        if (tokenKey instanceof PrivateKey) {
          wrappedKey = Pkcs11PrivateKey.Create(tokenManager, (PrivateKey)tokenKey);
        }
        else if (tokenKey instanceof telvilia.bale.pkcs11.bridge.objects.PublicKey) {
          wrappedKey = Pkcs11PublicKey.Create(tokenManager, (telvilia.bale.pkcs11.bridge.objects.PublicKey)tokenKey);
        }
        else if (tokenKey instanceof SecretKey) {
          wrappedKey = Pkcs11SecretKey.Create(tokenManager, (SecretKey)tokenKey);
        }
        else {
          throw new KeyStoreException("Unknown key type: " + tokenKey.getClass().getName());
        }
        keyObjectsByAlias.put(alias, tokenKey);
        keys.put(alias, wrappedKey);
        aliases.add(alias);
      }
      else {
        // If the specified key is not a Pkcs11Key then it will
        // be de-capsulated by its algorithm and key-specification and
        // re-capsulated for this Keystore implementation.
        if (keySpecified && (tokenObject != null)) {
          session.destroyObject(tokenObject);
        }
        // Always generate identifiers for the generated PKCS#11 keys.
        byte[] id = generateId(null);
        String algName = key.getAlgorithm();
        if (key instanceof java.security.PrivateKey) {
          // Create a new PrivateKey
          PrivateKey privateKeyPrototype = new PrivateKey();
          // Set the prototype's attributes according to the parameters.
          privateKeyPrototype.getToken().setBooleanValue(Boolean.TRUE);
          privateKeyPrototype.getID().setByteArrayValue(id);
          privateKeyPrototype.getLabel().setCharArrayValue(alias.toCharArray());
          privateKeyPrototype.getPrivate().setBooleanValue(Boolean.TRUE);
          privateKeyPrototype.getSensitive().setBooleanValue(Boolean.TRUE);
          KeySpec keySpec = getPrivateKeySpec(key);
          // The combined MechanismInfo is null when the token is absent or the algorithm is not
          // listed in buildMechanismInfo. It is only handed to the validation hook.
          MechanismInfo mechanismInfo = buildMechanismInfo(algName);
          // Simulate the validation of the prototype.
          // A CertificateException will be thrown in the cases of errors.
          validatePrivateKey(privateKeyPrototype, instantCertificate, mechanismInfo);

          // Create a Pkcs11KeySpec.
          Pkcs11KeySpec pkcs11KeySpec = new Pkcs11KeySpec(keySpec,
            tokenManager, privateKeyPrototype, false, true);
          // The key factory comes from the provider owning tokenManager, so the token key is
          // created by that provider rather than by the key's own provider.
          KeyFactory keyFactory = KeyFactory.getInstance(algName,
            tokenManager.getProvider().getName());
          wrappedKey = (Pkcs11Key)keyFactory.generatePrivate(pkcs11KeySpec);
        }
        else if (key instanceof PublicKey) {
          // Create a new PublicKey
          telvilia.bale.pkcs11.bridge.objects.PublicKey publicKeyPrototype = new telvilia.bale.pkcs11.bridge.objects.PublicKey();
          // Set the prototype's attributes according to the parameters.
          publicKeyPrototype.getToken().setBooleanValue(Boolean.TRUE);
          publicKeyPrototype.getID().setByteArrayValue(id);
          publicKeyPrototype.getLabel().setCharArrayValue(alias.toCharArray());
          KeySpec keySpec = getPublicKeySpec(key);
          MechanismInfo mechanismInfo = buildMechanismInfo(algName);
          // Simulate the validation of the prototype.
          // A CertificateException will be thrown in the cases of errors.
          validatePublicKey(publicKeyPrototype, instantCertificate, mechanismInfo);

          // Create a Pkcs11KeySpec.
          Pkcs11KeySpec pkcs11KeySpec = new Pkcs11KeySpec(keySpec,
            tokenManager, publicKeyPrototype, false, true);
          KeyFactory keyFactory = KeyFactory.getInstance(algName,
            tokenManager.getProvider().getName());
          wrappedKey = (Pkcs11Key)keyFactory.generatePublic(pkcs11KeySpec);
        }
        else if (key instanceof javax.crypto.SecretKey) {
          // Create a new SecretKey prototype.
          SecretKey secretKeyPrototype = new SecretKey();
          // Set the prototype's attributes to the parameters.
          secretKeyPrototype.getToken().setBooleanValue(Boolean.TRUE);
          secretKeyPrototype.getID().setByteArrayValue(id);
          secretKeyPrototype.getLabel().setCharArrayValue(alias.toCharArray());
          secretKeyPrototype.getPrivate().setBooleanValue(Boolean.TRUE);
          secretKeyPrototype.getSensitive().setBooleanValue(Boolean.TRUE);
          KeySpec keySpec = getSecretKeySpec((javax.crypto.SecretKey)key);

          // Create a Pkcs11KeySpec.
          Pkcs11KeySpec pkcs11KeySpec = new Pkcs11KeySpec(keySpec,
            tokenManager, secretKeyPrototype, false, true);
          SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algName,
            tokenManager.getProvider().getName());
          wrappedKey = (Pkcs11Key)keyFactory.generateSecret(pkcs11KeySpec);
        }
        else {
          throw new KeyStoreException("Unknown key type: " + key.getClass().getName());
        }
        // tokenKey must be set on every branch, since the certificate step reads its id.
        tokenKey = wrappedKey.getKeyObject();
        keyObjectsByAlias.put(alias, tokenKey);
        keys.put(alias, wrappedKey);
        aliases.add(alias);
      }
      // The chain is written only after the key has been stored, because the leaf needs tokenKey's
      // id.
      if ((certChain != null) && (certChain.length > 0)) {
        // Save the specififed certificate chain into the PKCS#11 token.
        telvilia.bale.pkcs11.bridge.objects.Object[] tokenObjects =
          new telvilia.bale.pkcs11.bridge.objects.Object[certChain.length];
        // The leaf certificate gets the same CKA_ID as the stored key. loadTokenObjects pairs a
        // private key with its chain only through this equal id. The other chain certificates get
        // fresh hash-based ids.
        tokenObjects[0] = createCertificateObject(instantCertificate,
          tokenKey.getID().getByteArrayValue(), alias.toCharArray());
        // Every certificate of the chain is labelled with the alias. On reload, certificates whose
        // label equals an alias that owns a chain are therefore not listed as trusted
        // certificates. deleteTokenObjectsOfCertificateChain also only destroys objects carrying
        // that label.
        for (int i = 1; i < certChain.length; i++) {
          tokenObjects[i] = createCertificateObject(certChain[i], null,
            alias.toCharArray());
        }
        // Register the certificate chain linked to the inserted certificate chain.
        certificateChainObjects.put(alias, tokenObjects);
        certificateChains.put(alias, certChain);
      }
    }
    catch (TokenException te) {
      throw new KeyStoreException(te.toString());
    }
    catch (Exception ex) {
      // Every other failure, such as a missing algorithm or an invalid key spec, is reported as a
      // KeyStoreException, the only checked exception this method declares.
      throw new KeyStoreException(ex.toString());
    }
    finally {
      // Release the sessions.
      releaseSessions();
    }
  }

  /**
   * Assigns the given already protected key to the given alias.
   */
  public void engineSetKeyEntry(String alias, byte[] key,
    Certificate[] chain) throws KeyStoreException {
    // This Keystore does not support storing already protected keys.
    throw new KeyStoreException("Pkcs11TokenKeyStore does not support" +
      " storing already protected keys");
  }

  /**
   * Retrieves the number of entries in the keystore.
   */
  public synchronized int engineSize() {
    updateProviderName();
    try {
      ensureSession();
      refreshStore();
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
    finally {
      releaseSessions();
    }
    return aliases.size();
  }

  /**
   * Stores this keystore.
   */
  public synchronized void engineStore(OutputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException {
    try {
      // password becomes the new user PIN, with the PIN given to engineLoad as the old one. That
      // old PIN is null if engineLoad got no password.
      ensureAuthorizedSession();
      // Set the specified password for the CKU_USER, i.e. store the keystore.
      tokenManager.setUserPIN(session, pin, password);
      // Only the provider name is written, so engineLoad can find the same provider again.
      if (stream != null) {
        writeProviderName(tokenManager.getProvider().getName(), stream);
      }
    }
    catch (TokenException te) {
      throw new IOException("Error at setting new user PIN: " +
        te.toString());
    }
    finally {
      releaseSessions();
    }
  }



  // Special utility methods, which are not part of the KeyStoreSpi class.

  /**
   * Some local utility methods are processed under a Session with the protected
   * KeyStore entries. This method ensures a valid session by using the
   * searchSession of the Pkcs11TokenKeyStoreSpi and checks the state
   * of the session.
   *
   * @throws   TokenException If a required method of the corresponding TokenManager
   *         is failed.
   * @see      #ensureAuthorizedSession()
   * @see      #openSearchSession()
   * @see      #authorizeSession()
   */
  protected synchronized void ensureSession()
    throws TokenException, Pkcs11ProviderException {
    if (searchSession == null) {
      openSearchSession();
    }
    if (loginOnDemand) {
      authorizeSession();
    }
  }

  /**
   * Updates the field <code>keystoreSupportProviderName</code> from the
   * current setting of the associated provider.
   */
  protected void updateProviderName() {
    keystoreSupportProviderName = tokenManager.getProvider().getKeystoreSupportProvider();
  }

  /**
   * Some local utility methods are processed under an authorized Session with the
   * protected KeyStore entries. This method ensures an authorized session by using the
   * <code>tokenManager</code> field of the Pkcs11TokenKeyStoreSpi.
   *
   * @throws   TokenException If a required method of the corresponding TokenManager
   *         is failed.
   * @see      #ensureSession()
   * @see      #openSession()
   * @see      #authorizeSession()
   */
  protected synchronized void ensureAuthorizedSession()
    throws TokenException, Pkcs11ProviderException {
    // session is opened first so that authorizeSession, which authorizes searchSession, gets the
    // same session object through openSearchSession. Objects created later through session are
    // then made under that authorization.
    if (session == null) {
      openSession();
    }
    authorizeSession();
  }

  /**
   * Drops all active Sessions before the this Object is removed from the
   * heap.
   */
  protected void finalize()
    throws Throwable {
    if (tokenManager != null) {
      tokenManager.disposeSession(searchSession);
      // The same guard as in releaseSessions keeps a shared session from being disposed twice.
      if (searchSession != session) {
        tokenManager.disposeSession(session);
      }
    }
    super.finalize();
  }

  /**
   * Returns the real public key object for the specified PKCS#11 private key
   * parameter template or the real private key object for the specified PKCS#11
   * public key parameter template. May be null if the corresponding public object
   * does not exist.
   *
   * @param    ob The PKCS#11 private object to find the corresponding public
   *            object for, or The PKCS#11 public object to find the corresponding
   *            private object for.
   * @return   The corresponding PKCS#11 public object for the specified private object,
   *         or The corresponding PKCS#11 private object for the specified public
   *         object, or null, if the corresponding object does not exist.
   *
   * @throws   TokenException If a required token action failed.
   */
  protected synchronized Key findPublicKeyObject(Key ob)
    throws TokenException {
    // A KEA private key or any other key class builds no template and yields null.
    Key publicObTemplate = null;

    // Create template for the real corresponding object.
    if (ob instanceof PrivateKey) {
      // Create a public key template for the specified private key.
      if (ob instanceof RSAPrivateKey) {
        telvilia.bale.pkcs11.bridge.objects.RSAPublicKey
          rsaPublicObTemplate = new telvilia.bale.pkcs11.bridge.objects.RSAPublicKey();
        rsaPublicObTemplate.getModulus().setByteArrayValue(
          ((RSAPrivateKey)ob).getModulus().getByteArrayValue());
        publicObTemplate = rsaPublicObTemplate;
      }
      else if (ob instanceof DSAPrivateKey) {
        telvilia.bale.pkcs11.bridge.objects.DSAPublicKey
          dsaPublicObTemplate = new telvilia.bale.pkcs11.bridge.objects.DSAPublicKey();
        dsaPublicObTemplate.getBase().setByteArrayValue(
          ((DSAPrivateKey)ob).getBase().getByteArrayValue());
        dsaPublicObTemplate.getPrime().setByteArrayValue(
          ((DSAPrivateKey)ob).getPrime().getByteArrayValue());
        dsaPublicObTemplate.getSubprime().setByteArrayValue(
          ((DSAPrivateKey)ob).getSubprime().getByteArrayValue());
        publicObTemplate = dsaPublicObTemplate;
      }
      else if (ob instanceof ECDSAPrivateKey) {
        ECDSAPublicKey ecdsaPublicObTemplate = new ECDSAPublicKey();
        ecdsaPublicObTemplate.getEcdsaParams().setByteArrayValue(
          ((ECDSAPrivateKey)ob).getEcdsaParams().getByteArrayValue());
        publicObTemplate = ecdsaPublicObTemplate;
      }
      else if (ob instanceof DHPrivateKey) {
        DHPublicKey dhPublicObTemplate = new DHPublicKey();
        dhPublicObTemplate.getBase().setByteArrayValue(
          ((DHPrivateKey)ob).getBase().getByteArrayValue());
        dhPublicObTemplate.getPrime().setByteArrayValue(
          ((DHPrivateKey)ob).getPrime().getByteArrayValue());
        publicObTemplate = dhPublicObTemplate;
      }
    }
    else if (ob instanceof telvilia.bale.pkcs11.bridge.objects.PublicKey) {
      // Create a private key template for the specified public key.
      if (ob instanceof telvilia.bale.pkcs11.bridge.objects.RSAPublicKey) {
        RSAPrivateKey rsaPrivateObTemplate = new RSAPrivateKey();
        rsaPrivateObTemplate.getModulus().setByteArrayValue(
          ((telvilia.bale.pkcs11.bridge.objects.RSAPublicKey)ob).getModulus().getByteArrayValue());
        publicObTemplate = rsaPrivateObTemplate;
      }
      else if (ob instanceof telvilia.bale.pkcs11.bridge.objects.DSAPublicKey) {
        DSAPrivateKey dsaPrivateObTemplate = new DSAPrivateKey();
        dsaPrivateObTemplate.getBase().setByteArrayValue(
          ((telvilia.bale.pkcs11.bridge.objects.DSAPublicKey)ob).getBase().getByteArrayValue());
        dsaPrivateObTemplate.getPrime().setByteArrayValue(
          ((telvilia.bale.pkcs11.bridge.objects.DSAPublicKey)ob).getPrime().getByteArrayValue());
        dsaPrivateObTemplate.getSubprime().setByteArrayValue(
          ((telvilia.bale.pkcs11.bridge.objects.DSAPublicKey)ob).getSubprime().getByteArrayValue());
        publicObTemplate = dsaPrivateObTemplate;
      }
      else if (ob instanceof ECDSAPublicKey) {
        ECDSAPrivateKey ecdsaPrivateObTemplate = new ECDSAPrivateKey();
        ecdsaPrivateObTemplate.getEcdsaParams().setByteArrayValue(
          ((ECDSAPublicKey)ob).getEcdsaParams().getByteArrayValue());
        publicObTemplate = ecdsaPrivateObTemplate;
      }
      else if (ob instanceof DHPublicKey) {
        DHPrivateKey dhPrivateObTemplate = new DHPrivateKey();
        dhPrivateObTemplate.getBase().setByteArrayValue(
          ((DHPublicKey)ob).getBase().getByteArrayValue());
        dhPrivateObTemplate.getPrime().setByteArrayValue(
          ((DHPublicKey)ob).getPrime().getByteArrayValue());
        publicObTemplate = dhPrivateObTemplate;
      }
      else if (ob instanceof KEAPublicKey) {
        KEAPrivateKey keaPrivateObTemplate = new KEAPrivateKey();
        keaPrivateObTemplate.getBase().setByteArrayValue(
          ((KEAPublicKey)ob).getBase().getByteArrayValue());
        keaPrivateObTemplate.getPrime().setByteArrayValue(
          ((KEAPublicKey)ob).getPrime().getByteArrayValue());
        keaPrivateObTemplate.getSubprime().setByteArrayValue(
          ((KEAPublicKey)ob).getSubprime().getByteArrayValue());
        publicObTemplate = keaPrivateObTemplate;
      }
    }

    // Search for a corresponding public object for the specified object.
    Key publicOb = null;
    // Matching uses only the shared parameters: modulus for RSA, domain parameters for DSA, DH and
    // KEA, curve parameters for ECDSA. With several keys sharing domain parameters, the first
    // object the token returns is used.
    if (publicObTemplate != null) {
      ensureSession();
      searchSession.findObjectsInit(publicObTemplate);
      telvilia.bale.pkcs11.bridge.objects.Object[] result = searchSession.findObjects(1);
      searchSession.findObjectsFinal();
      // Only the first match is fetched.
      if (result.length > 0) {
        publicOb = (Key)result[0];
      }
    }
    return publicOb;
  }

  /**
   * Loads the token objects into the Pkcs11TokenKeyStoreSpi
   * in four steps:
   * <ol>
   * <li>Loads the certifiacates of the token into a HashMap.</li>
   * <li>Finds private keys and registers the certificate chains of the loaded keys.</li>
   * <li>Registers the public and secret keys.</li>
   * <li>Creates simple trusted-certificate aliases
   *        for Certificates that have no private Key associated with them.</li>
   * </ol>
   *
   * @throws   TokenException If a required token action failed.
   * @throws   KeyStoreException If an unsupported certificate or key type
   *         is found on the token.
   */
  protected synchronized void loadTokenObjects()
    throws TokenException, KeyStoreException {
    // Initialize find operation for all objects.
    telvilia.bale.pkcs11.bridge.objects.Certificate certTemplate = new telvilia.bale.pkcs11.bridge.objects.Certificate();
    // The first pass searches with a null template, which matches every object. Non-certificate
    // objects are skipped there and found again by the key search below.
    searchSession.findObjectsInit(null);

    // Recreate the X.509 certificate and register the token objects representing
    // certificates to the local storage.
    // Register the corresponding X.509 certificate for the token certificate.
    HashMap tokenCertificates = new HashMap();
    HashMap notCompleteChain = new HashMap();
    telvilia.bale.pkcs11.bridge.objects.Object[] certObjs = null;
    // Objects are fetched one at a time until the token returns an empty array.
    while ((certObjs = searchSession.findObjects(1)).length > 0) {
      if (certObjs[0] instanceof telvilia.bale.pkcs11.bridge.objects.Certificate) {
        // Create the X.509 certificate corresponding to the current
        // PKCS#11 X509PublicKeyCertificate.
        if (certObjs[0] instanceof X509PublicKeyCertificate) {
          X509PublicKeyCertificate x509PubObject = (X509PublicKeyCertificate)certObjs[0];
          byte[] value = x509PubObject.getValue().getByteArrayValue();
          if (value != null) {
            try {
              X509Certificate cert =
                Pkcs11Provider.BERencodedBytesToX509Certificate(value);
              String subjectName = cert.getSubjectX500Principal().getName("RFC2253");
              // Certificate.equals compares encodings, so the same certificate stored twice on the
              // token collapses into one entry here.
              tokenCertificates.put(cert, x509PubObject);
              // Issuers are found by subject name, so if two certificates share a subject the one
              // seen last wins as issuer for every chain.
              notCompleteChain.put(subjectName, cert);
            }
            catch (Exception ex) {
              Util.RunError("Unable to create X509Certificate from token", ex);
            }
          }
        }
        // X509AttributeCertificates are not supported.
        else if (certObjs[0] instanceof X509AttributeCertificate) {
          throw new KeyStoreException("Unsupported certificate type: " +
            certObjs[0].getClass().getName());
        }
      }
    }
    // The find operation has to be finished before the next findObjectsInit on the same session.
    // PKCS#11 allows only one active search per session.
    searchSession.findObjectsFinal();

    //  Register the certificate and aliases of the certificate chains
    // identified by the id attributes of the certificates.
    Hashtable tmpCertificateChain = new Hashtable();
    Hashtable tmpCertificateChainLabels = new Hashtable();
    Hashtable tmpNumberedCertificateChains = new Hashtable(tokenCertificates.size());
    Hashtable tmpNumberedCertificateChainObjects = new Hashtable(tokenCertificates.size());

    HashSet currentCertificates = new HashSet(tokenCertificates.size());
    currentCertificates.addAll(tokenCertificates.keySet());
    // The numbers only serve as temporary keys linking an id to its chain, label and objects. They
    // are never used as aliases.
    int n = 0;
    for (Iterator it = currentCertificates.iterator(); it.hasNext();) {
      Certificate cert = (Certificate)it.next();
      if (cert == null) {
        continue;
      }
      telvilia.bale.pkcs11.bridge.objects.Object certObject =
        (telvilia.bale.pkcs11.bridge.objects.Object)tokenCertificates.get(cert);
      if ((certObject == null) || !(cert instanceof X509Certificate)) {
        continue;
      }
      X509Certificate x509Cert = (X509Certificate)cert;
      X509PublicKeyCertificate x509PubObject =
        (X509PublicKeyCertificate)certObject;
      // Certificates without an id cannot head a key's chain. They can only end up as trusted
      // certificates or as issuers inside another chain.
      byte[] id = x509PubObject.getID().getByteArrayValue();
      if (id != null) {
        // Cast the id byte[] into a ComparabaleByteArray used as aliases
        // of the a X509 certificate chains by their id attribute.
        ComparableByteArray key = new ComparableByteArray(id);
        Integer tmpAlias = new Integer(n++);
        // If two certificates share an id, the later one in iteration order replaces the mapping.
        // The earlier numbered chain is then never claimed by a key, and its leaf is later
        // registered as a trusted certificate.
        tmpCertificateChain.put(key, tmpAlias);
        char[] labelChars = x509PubObject.getLabel().getCharArrayValue();
        if (labelChars != null) {
          tmpCertificateChainLabels.put(tmpAlias, new String(labelChars));
        }

        // The certificates in the chain will be built by using the
        // the X500 distinguished names of the issuers.
        // The issuers of a certificate chain are resolved by using
        // the HashMap notCompleteChain containing the X.509 certificates
        // indexed by their subjects' distinguished names.
        X509Certificate[] certChain = buildCertificateChain(x509Cert, notCompleteChain);
        // Each chain starts with the certificate carrying the id, followed by issuers resolved by
        // issuer name.
        tmpNumberedCertificateChains.put(tmpAlias, certChain);
        telvilia.bale.pkcs11.bridge.objects.Object[] tmpCertObjectChain =
          new telvilia.bale.pkcs11.bridge.objects.Object[certChain.length];
        for (int i = 0; i < certChain.length; i++) {
          tmpCertObjectChain[i] = (telvilia.bale.pkcs11.bridge.objects.Object)tokenCertificates.get(certChain[i]);
        }
        tmpNumberedCertificateChainObjects.put(tmpAlias, tmpCertObjectChain);
      }
    }

    // Initialize find operation for key objects.
    Key ob = new Key();
    // An empty Key template matches key objects of every class. Anything else returned is skipped
    // by the instanceof test.
    searchSession.findObjectsInit(ob);

    // Lists for non-Private PKCS#11 keys.
    // These keys will be processed in a later step.
    LinkedList publicKeyList = new LinkedList();
    LinkedList secretKeyList = new LinkedList();

    telvilia.bale.pkcs11.bridge.objects.Object[] searchResultObs = null;
    // Get Private and corresponding public Keys.
    while ((searchResultObs = searchSession.findObjects(1)).length > 0) {
      if (!(searchResultObs[0] instanceof Key)) {
        continue;
      }
      Key key = (Key)searchResultObs[0];
      telvilia.bale.pkcs11.crypto.keys.Pkcs11Key tokenKey = null;
      String alias = null;
      if (key instanceof PrivateKey) {
        PrivateKey privateKey = (PrivateKey)key;
        // Wrap the PrivateKey with a Pkcs11PrivateKey.
        tokenKey = Pkcs11PrivateKey.Create(tokenManager, privateKey);
        // A private key without an id cannot be matched to a certificate chain and becomes a key
        // entry without a chain.
        if (privateKey.getID().getByteArrayValue() != null) {
          // Generate an appropriate alias for the private key.
          Integer tmpAlias = (Integer)tmpCertificateChain.get(
            new ComparableByteArray(privateKey.getID().getByteArrayValue()));
          // The alias comes from the private key's own label or handle, not from the certificate's
          // label.
          alias = generateAlias(key, aliases);
          if (tmpAlias != null) {
            X509Certificate[] crtChn = (X509Certificate[])tmpNumberedCertificateChains.remove(tmpAlias);
            if ((crtChn != null) && (crtChn.length > 0)) {
              telvilia.bale.pkcs11.bridge.objects.Object[] objs =
                (telvilia.bale.pkcs11.bridge.objects.Object[])tmpNumberedCertificateChainObjects.remove(tmpAlias);
              if (objs != null) {
                // Update the local registrations of certificate chain objects.
                certificateChainObjects.put(alias, objs);
              }
              // Registered the instantiating certificate as certificate chain.
              certificateChains.put(alias, crtChn);
              // Remove the certificate from the trustedCertificates registry.
              if (crtChn.length > 0) {
                // The leaf is removed so that the final step does not also register it as a
                // trusted certificate. Issuer certificates stay in the map and are filtered by
                // label later.
                tokenCertificates.remove(crtChn[0]);
              }
            }
          }
        }
        else {
          alias = generateAlias(key, aliases);
        }
        if (tokenKey != null) {
          keyObjectsByAlias.put(alias, key);
          keys.put(alias, tokenKey);
          aliases.add(alias);
        }
      }
      else if (key instanceof telvilia.bale.pkcs11.bridge.objects.PublicKey) {
        // Every public key will be set aside to the non-private keys list
        // and will be processed later.
        publicKeyList.add(key);
      }
      else if (key instanceof SecretKey) {
        // Every secret key will be set aside to the non-private keys list
        // and will be processed later.
        secretKeyList.add(key);
      }
      else {
        throw new KeyStoreException("Unknown key type: " + key.getClass().getName());
      }
    }
    searchSession.findObjectsFinal();

    // Public and secret keys are registered only after all private keys. Private keys therefore
    // claim their labels first, and a public key with the same label gets the handle suffix, for
    // example "mykey(42)".
    for (Iterator it = publicKeyList.iterator(); it.hasNext();) {
      telvilia.bale.pkcs11.bridge.objects.PublicKey pubKey = (telvilia.bale.pkcs11.bridge.objects.PublicKey)it.next();
      telvilia.bale.pkcs11.crypto.keys.Pkcs11PublicKey tokenPublicKey = Pkcs11PublicKey.Create(tokenManager, pubKey);
      String alias = generateAlias(pubKey, aliases);
      keyObjectsByAlias.put(alias, pubKey);
      keys.put(alias, tokenPublicKey);
      aliases.add(alias);
    }

    for (Iterator it = secretKeyList.iterator(); it.hasNext();) {
      SecretKey secKey = (SecretKey)it.next();
      telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey tokenSecretKey = Pkcs11SecretKey.Create(tokenManager, secKey);
      String alias = generateAlias(secKey, aliases);
      keyObjectsByAlias.put(alias, secKey);
      keys.put(alias, tokenSecretKey);
      aliases.add(alias);
    }

    // Register the remaining certificates as trusted certificates.
    HashSet tmpCertificatesSet = new HashSet(tokenCertificates.size());
    tmpCertificatesSet.addAll(tokenCertificates.keySet());
    for (Iterator it = tmpCertificatesSet.iterator(); it.hasNext();) {
      Certificate cert = (Certificate)it.next();
      if (cert == null) {
        continue;
      }
      telvilia.bale.pkcs11.bridge.objects.Object certObject =
        (telvilia.bale.pkcs11.bridge.objects.Object)tokenCertificates.get(cert);
      if (certObject != null) {
        // Register corresponding alias of the certificate.
        // Tells if the processed certificate is an instantiating one.
        boolean instTrustedCertificate = true;
        if (certObject instanceof X509PublicKeyCertificate) {
          char[] label = ((X509PublicKeyCertificate)certObject).getLabel().getCharArrayValue();
          if (label != null) {
            String alias = new String(label);
            // A certificate whose label is already the alias of a key entry with a chain belongs
            // to that chain and is not exposed as a trusted certificate.
            if (certificateChains.containsKey(alias)) {
              instTrustedCertificate = false;
            }
          }
        }
        if (instTrustedCertificate) {
          String alias = generateAlias(certObject, aliases);
          trustedCertificateObjects.put(alias, certObject);
          trustedCertificates.put(alias, cert);
          aliases.add(alias);
        }
      }
      // Removing each processed certificate leaves tokenCertificates empty when loading ends.
      tokenCertificates.remove(cert);
    }
  }

  /**
   * Generate an id for a PKCS#11 object by incrementing
   * the byte array of the last generated id with one,
   * until the id is not found on the token. The bytes of ids are incremented
   * as they represented an unsigned BigInteger.
   * The specified array is incremented if its length is greater than zero,
   * otherwise the last generated id or a newly allocated array is used.
   *
   * @param    id The array in which the generated id will be set.
   * @return   id The array which contains the generated id.
   */
  protected synchronized byte[] generateId(byte[] id)
    throws TokenException {
    // The array is incremented in place. It is the caller's array when one with at least one byte
    // is passed, otherwise lastId. The returned array is then kept as lastId, so the next call
    // continues counting from it.
    byte[] result = null;
    // Generate an id, until a found id is unique.
    if ((id != null) && (id.length > 0)) {
      result = id;
    }
    else if (lastId == null) {
      // The first generated id is 20 bytes, the length of a SHA-1 digest, which matches the
      // hash-based ids from createCertificateObject. Starting from all zeros, the first candidate
      // tried is 0x00...0x01.
      result = new byte[20];
    }
    else {
      result = lastId;
    }
    boolean finished = false;
    SearchTemplate template = new SearchTemplate();
    ByteArrayAttribute idAttribute = new ByteArrayAttribute(Attribute.ID);
    idAttribute.setByteArrayValue(result);
    template.addAttribute(idAttribute);
    while (!finished) {
      // Increment result as it is an unsigned BigInteger represented in bytes.
      int byteInd = result.length - 1;
      // The id is incremented like an unsigned big-endian number, rightmost byte first. For
      // example, ...0x12 0xFF becomes ...0x13 0x00, and ...0x00 0x07 becomes ...0x00 0x08. If
      // every byte is 0xFF the carry runs off the left end and the array wraps to all zeros.
      boolean incrOverflow = false;
      do {
        byte previous = result[byteInd];
        result[byteInd]++;
        // Carry into the next byte if the incremented byte wrapped around.
        incrOverflow = (previous & 0xFF) > (result[byteInd] & 0xFF);
        // A carry is needed only when the byte wrapped from 0xFF to 0x00. That is the only case
        // where the unsigned new value is smaller than the unsigned previous one.
        byteInd--;
      }
      while (incrOverflow && (byteInd >= 0));

      // Check the uniqueness of the generated identifier.
      session.findObjectsInit(template);
      // The uniqueness check runs on the authorized session, not the search session. The caller
      // must therefore have called ensureAuthorizedSession so that session is not null.
      telvilia.bale.pkcs11.bridge.objects.Object[] objs = session.findObjects(1);
      session.findObjectsFinal();
      if (objs.length == 0) {
        finished = true;
      }
    }
    // The loop ends only after a search finds no object with the candidate id. Each iteration is a
    // full find operation on the token, closed before the next one starts.
    lastId = result;
    return lastId;
  }

  /**
   * Builds a MechanismInfo object by or-ing the
   * MechanismInfo objects of the token mechanisms which can be used
   * for the algorithm specified in algName ("RSA", "DSA", "DH", "ECDSA" or "KEA").
   *
   * @param    algName The name of the algorithm ("RSA", "DSA", "DH", "ECDSA", "KEA").
   *
   * @return   The combined MechanismInfo, or null, if there is no token or
   *         the algorithm is not supported.
   */
  protected MechanismInfo buildMechanismInfo(String algName)
    throws TokenException {

    MechanismInfo mechanismInfo = null;

    Token token = tokenManager.getToken();
    if (token == null) {
      return mechanismInfo;
    }

    // Supported mechanisms are put into a set so each check is a lookup, not a scan of the array.
    Set supportedMechanisms = new HashSet(Arrays.asList(token.getMechanismList()));

    if (algName.equalsIgnoreCase("RSA")) {
      // Create MechanismInfo for RSA algorithm.
      mechanismInfo = new MechanismInfo();
      if (supportedMechanisms.contains(Mechanism.RSA_PKCS)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.RSA_PKCS);
        // The flags of every supported mechanism for the algorithm are or-ed together. An
        // algorithm with none of them supported yields an empty MechanismInfo, not null.
        mechanismInfo = mechanismInfo.or(info);
      }
      if (supportedMechanisms.contains(Mechanism.MD2_RSA_PKCS)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.MD2_RSA_PKCS);
        mechanismInfo = mechanismInfo.or(info);
      }
      if (supportedMechanisms.contains(Mechanism.MD5_RSA_PKCS)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.MD5_RSA_PKCS);
        mechanismInfo = mechanismInfo.or(info);
      }
      if (supportedMechanisms.contains(Mechanism.SHA1_RSA_PKCS)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.SHA1_RSA_PKCS);
        mechanismInfo = mechanismInfo.or(info);
      }
      if (supportedMechanisms.contains(Mechanism.RIPEMD128_RSA_PKCS)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.RIPEMD128_RSA_PKCS);
        mechanismInfo = mechanismInfo.or(info);
      }
      if (supportedMechanisms.contains(Mechanism.RIPEMD160_RSA_PKCS)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.RIPEMD160_RSA_PKCS);
        mechanismInfo = mechanismInfo.or(info);
      }
      if (supportedMechanisms.contains(Mechanism.RSA_X_509)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.RSA_X_509);
        mechanismInfo = mechanismInfo.or(info);
      }
      if (supportedMechanisms.contains(Mechanism.RSA_9796)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.RSA_9796);
        mechanismInfo = mechanismInfo.or(info);
      }
      if (supportedMechanisms.contains(Mechanism.RSA_PKCS_OAEP)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.RSA_PKCS_OAEP);
        mechanismInfo = mechanismInfo.or(info);
      }
    }
    // Create MechanismInfo for DSA algorithm.
    else if (algName.equalsIgnoreCase("DSA")) {
      mechanismInfo = new MechanismInfo();
      if (supportedMechanisms.contains(Mechanism.DSA)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.DSA);
        mechanismInfo = mechanismInfo.or(info);
      }
      if (supportedMechanisms.contains(Mechanism.DSA_SHA1)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.DSA_SHA1);
        mechanismInfo = mechanismInfo.or(info);
      }
    }
    // Create MechanismInfo for DH algorithm.
    else if (algName.equalsIgnoreCase("DH")) {
      mechanismInfo = new MechanismInfo();
      if (supportedMechanisms.contains(Mechanism.DH_PKCS_DERIVE)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.DH_PKCS_DERIVE);
        mechanismInfo = mechanismInfo.or(info);
      }
    }
    // Create MechanismInfo for ECDSA algorithm.
    else if (algName.equalsIgnoreCase("ECDSA")) {
      mechanismInfo = new MechanismInfo();
      if (supportedMechanisms.contains(Mechanism.ECDSA)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.ECDSA);
        mechanismInfo = mechanismInfo.or(info);
      }
      if (supportedMechanisms.contains(Mechanism.ECDSA_SHA1)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.ECDSA_SHA1);
        mechanismInfo = mechanismInfo.or(info);
      }
      if (supportedMechanisms.contains(Mechanism.ECDH1_COFACTOR_DERIVE)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.ECDH1_COFACTOR_DERIVE);
        mechanismInfo = mechanismInfo.or(info);
      }
      if (supportedMechanisms.contains(Mechanism.ECDH1_DERIVE)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.ECDH1_DERIVE);
        mechanismInfo = mechanismInfo.or(info);
      }
      if (supportedMechanisms.contains(Mechanism.ECMQV_DERIVE)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.ECMQV_DERIVE);
        mechanismInfo = mechanismInfo.or(info);
      }
    }
    // Create MechanismInfo for KEA algorithm.
    else if (algName.equalsIgnoreCase("KEA")) {
      mechanismInfo = new MechanismInfo();
      if (supportedMechanisms.contains(Mechanism.KEA_KEY_DERIVE)) {
        MechanismInfo info = token.getMechanismInfo(Mechanism.KEA_KEY_DERIVE);
        mechanismInfo = mechanismInfo.or(info);
      }
    }
    // Names other than RSA, DSA, DH, ECDSA and KEA, matched without regard to case, return null.
    return mechanismInfo;
  }


  // Specialized Pkcs11Engine methods.

  /**
   * Returns the negation of the <code>loginOnDemand</code> field.
   */
  protected boolean isNotLoginOnDemand() {
    return !loginOnDemand;
  }

  /**
   * Returns the TokenManager of this Pkcs11Engine.
   */
  public TokenManager getTokenManager() {
    return tokenManager;
  }


  //  This an initializer routine for the local registry objects of the KeyStore as
  // containers of the locally held PKCS#11 objects. This method also marks the
  // registries as not yet synchronized with the token.
  protected synchronized void initializeRegistries()
    throws Pkcs11ProviderException {
    // Instantiate dynamic and NamedHashtables as containers for the PKCS#11
    // mirror objects of the KeyStore.
    aliases = new HashSet();
    keys = new NamedHashtable("KeysRegistry");
    certificateChains = new NamedHashtable("CertificateChainsRegistry");
    trustedCertificates = new NamedHashtable("TrustedCertificatesRegistry");
    keyObjectsByAlias = new NamedHashtable("PKCS11ObjectsByKeyAlias");
    certificateChainObjects = new NamedHashtable("PKCS11ObjectsByCertificateChainAlias");
    trustedCertificateObjects = new NamedHashtable("PKCS11ObjectsByTrustedCertificateAlias");
    // The entries will be synchronized with the token as it will be needed.
    loginOnDemand = !tokenManager.getProvider().isLoginKeystoreOnDemand();
    // The registries start out invalid, so the first access reloads them. loginOnDemand holds the
    // negation of the provider setting, and ensureSession authorizes only when it is true.
    setEntriesValid(false);
  }

  /**
   * Tells whether the specified certificate can be put into the Keystore.
   * This implementation accepts every certificate.
   *
   * @return   True if the specified certificate valid and can be a put into the Keystore.
   */
  protected boolean validateCertificate(X509Certificate cert)
    throws CertificateException {
    return true;
  }

  public boolean isSupportedBy(TokenManager tk) {
    // This keystore can work with any tokens.
    return true;
  }

  // Methods which call their 'compatible' private KeyStoreSpi counterparts and catch
  // the generated TokenException instances.

  protected synchronized boolean authorizeSession() {
    boolean userRemembered = false;
    try {
      // Ensure a valid session in the token which will be authorized.
      if (searchSession == null) {
        openSearchSession();
      }
      // Authorize the session through the TokenManager.
      return tokenManager.makeAuthorizedSession(searchSession, null);
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
  }

  protected synchronized void logoutSession() {
    try {
      if (searchSession != null) {
        tokenManager.logout(searchSession);
      }
      else if (session != null) {
        tokenManager.logout(session);
      }
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
  }

  protected synchronized void openSearchSession() {
    try {
      // When an authorized session is open, the search session reuses it instead of taking a
      // second one from the pool.
      searchSession = (session == null) ? tokenManager.getSession(false) : session;
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
  }

  protected synchronized void openSession() {
    try {
      session = tokenManager.getSession(true);
    }
    catch (TokenException te) {
      throw new Pkcs11ProviderException(te.toString());
    }
  }

  protected String readStreamAsString(InputStream input)
    throws IOException {
    final int buf_size = 64;

    char[] charBuf = new char[buf_size];
    InputStreamReader reader = new InputStreamReader(input, "UTF-8");
    CharArrayWriter writer = new CharArrayWriter(buf_size);
    int count = 0;
    // The stream is read to its end and is not closed here.
    while ((count = reader.read(charBuf, 0, charBuf.length)) >= 0) {
      writer.write(charBuf, 0, count);
    }
    writer.flush();
    return new String(writer.toCharArray());
  }

  protected void writeProviderName(String name, OutputStream output)
    throws IOException {
    // UTF-8 is used to match readStreamAsString.
    output.write(name.getBytes("UTF-8"));
  }

  /**
   * Releases the used ressources. At first drops the <code>searchSession</code>
   * and than drops the <code>session</code> of this Pkcs11TokenKeyStoreSpi.
   *
   * @see      #searchSession
   * @see      #session
   */
  protected synchronized void releaseSessions() {
    if (searchSession != null) {
      // searchSession may be the same object as session. It is disposed only through the session
      // branch so the same session is not disposed twice.
      if (searchSession != session) {
        tokenManager.disposeSession(searchSession);
      }
      searchSession = null;
    }
    if (session != null) {
      tokenManager.disposeSession(session);
      session = null;
    }
  }

  /**
   * Closes every active session of the associated TokenManager.
   * This service method is useful if the keeping of a session
   * is not required.
   */
  protected synchronized void clearSessionPool() {
    tokenManager.clearSessionPool(true);
  }

  /**
   * Validates the specified PKCS#11 private key according to the specified certificate.
   * Returns normally, if the specified PKCS#11 object is valid.
   * This implementation only checks the key for null; a subclass may override
   * this method and throw a CertificateException in case of errors.
   *
   * @param    privatekey A PKCS#11 private key object template.
   * @param    certificate A certificate which contains the public key belonging
   *         to the specified private key.
   * @param    mechanismInfo The mechanisms of the token which can be used for the key.
   * @throws   CertificateException If an errors are occurred by the validation of the
   *         specified privatekey.
   * @throws   NullPointerException If the specified privatekey is null.
   */
  protected void validatePrivateKey(
    PrivateKey privatekey, X509Certificate certificate, MechanismInfo mechanismInfo)
    throws CertificateException {
    if (privatekey == null) {
      throw new NullPointerException("null privatekey");
    }
  }

  /**
   * Validates the specified PKCS#11 public key according to the specified certificate.
   * Returns normally, if the specified PKCS#11 public key is valid.
   * This implementation only checks the key for null; a subclass may override
   * this method and throw a CertificateException in case of errors.
   *
   * @param    publickey A PKCS#11 public key object template.
   * @param    certificate A certificate which contains the specified public key
   *         publickey.
   * @param    mechanismInfo The mechanisms of the token which can be used for the key.
   * @throws   CertificateException If an errors are occurred by the validation of the
   *         specified publickey.
   * @throws   NullPointerException If the specified publickey is null.
   */
  protected void validatePublicKey(
    telvilia.bale.pkcs11.bridge.objects.PublicKey publickey, X509Certificate certificate, MechanismInfo mechanismInfo)
    throws CertificateException {
    if (publickey == null) {
      throw new NullPointerException("null PublicKey");
    }
  }

  protected synchronized void setLoginOnDemand(boolean b) {
    if (b == loginOnDemand) {
      loginOnDemand = !b;
      setEntriesValid(false);
    }
  }

  protected void setEntriesValid(boolean valid) {
    entriesValid = valid;
  }

  /**
   * Tells whether the token has been removed or changed since the last
   * synchronization. This method does not re-synchronizes with
   * the token if neccessary.
   *
   * @return   True if the token has been removed or changed.
   *
   * @throws   TokenException If a synchronization with the token
   *         has been failed.
   */
  protected synchronized boolean hasTokenChanged()
    throws TokenException {
    if (tokenManager.isTokenPresent()) {
      TokenInfo currentTokenInfo = tokenManager.getToken().getTokenInfo();
      // Unlike isTokenUnchanged, free memory is ignored here and entriesValid is left untouched.
      if ((tokenInfo == null) ||
        (tokenInfo.getLabel().equals(currentTokenInfo.getLabel()) == false) ||
        (tokenInfo.getManufacturerID().equals(currentTokenInfo.getManufacturerID()) == false) ||
        (tokenInfo.getModel().equals(currentTokenInfo.getModel()) == false) ||
        (tokenInfo.getSerialNumber().equals(currentTokenInfo.getSerialNumber()) == false)) {
        return true;
      }
    }
    else if (tokenInfo != null) {
      return true;
    }
    return false;
  }


  /**
   * A Hashtable with a name informs about the purpose of the hashtable.
   */
  static class NamedHashtable extends Hashtable {

    String name;

    NamedHashtable(String name) {
      // The name only labels the table for identification; put behaves exactly like Hashtable.put.
      this.name = new String(name);
    }

    /**
     * Puts the (key, value) pair into the hashtable.
     *
     * @param    key   The key of the entry.
     * @param    value The value of the entry.
     */
    public Object put(Object key, Object value) {
      return super.put(key, value);
    }
  }

  static Class classForName(String className) {
    Class result = null;
    try {
      // A missing standard class is reported as an error instead of a checked exception, since the
      // callers do not declare one.
      result = Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return result;
  }

}
