/*
 * Implements an RSA cipher whose work runs on a PKCS#11 token through a bridge session. A
 * mode/padding pair is lowercased, looked up in a table shared by all instances and turned into a
 * token mechanism, with OAEP paddings also getting their hash parameter. initOperation checks the
 * key and resolves the mechanism, and initCipher opens the session and starts a token decrypt,
 * encrypt or sign operation. updateInternal only buffers bytes, and finishInternal sends the whole
 * buffer in one call, then releases the session. A later update or finish starts a new token
 * operation with the same key and mechanism.
 */
package telvilia.bale.pkcs11.crypto.ciphers;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.MechanismInfo;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.objects.PrivateKey;
import telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey;
import telvilia.bale.pkcs11.bridge.objects.RSAPublicKey;
import telvilia.bale.pkcs11.bridge.parameters.RSAPkcsOaepParameters;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11Key;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PrivateKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PublicKey;

public class RSACipher extends Pkcs11Cipher
{
  /**
   * Name, mode and padding constants mirror the values returned by getBaseAlgorithmName,
   * getDefaultMode and getDefaultPadding.
   */
  protected static final String ALGORITHM_NAME = "RSA";
  protected static final String DEFAULT_MODE = "ecb";
  protected static final String DEFAULT_PADDING = "pkcs1padding";
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.RSA_PKCS;
  /**
   * These values are the same as Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE, which the code
   * compares against instead.
   */
  protected static final int ENCRYPT_MODE = 1;
  protected static final int DECRYPT_MODE = 2;
  /**
   * These three static caches are filled lazily on first use and then shared by every RSACipher
   * instance.
   */
  protected static Vector supportedModes;
  protected static Vector supportedPaddings;
  protected static Hashtable mechanismCache;
  /**
   * Runs during field initialization, before the constructor body, so every instance points at the
   * one shared static table.
   */
  protected Hashtable modeMechanisms = buildMechanismTable();
  // 1 when the encrypt mode runs as a signature with a private key, 2 for plain encrypt/decrypt
  protected int operationKind;
  /**
   * Holds all input from update calls until finish, because the token gets the whole RSA input in
   * a single call; it starts at 128 bytes and grows.
   */
  protected ByteArrayOutputStream buffer;

  public RSACipher()
  {
    this.modeName = getDefaultMode();
    this.paddingName = getDefaultPadding();
    this.buffer = new ByteArrayOutputStream(128);
  }

  /**
   * Accepts only RSA private or public key objects; a null object raises NullPointerException
   * rather than InvalidKeyException.
   */
  protected void validateKeyObject(telvilia.bale.pkcs11.bridge.objects.Key keyObject)
    throws InvalidKeyException
  {
    if (keyObject == null) {
      throw new NullPointerException("null keyobject");
    }
    if (!((keyObject instanceof RSAPrivateKey)) && 
      (!(keyObject instanceof RSAPublicKey)))
    {
      throw new InvalidKeyException("PKCS#11 key object of Pkcs11Key must be type of RSA");
    }
  }

  /**
   * Token keys go through getInternalKeySize; software RSA keys report their modulus bit length,
   * so a 2048-bit modulus yields 2048.
   */
  protected int engineGetKeySize(java.security.Key key)
    throws InvalidKeyException
  {
    int result = -1;
    if ((key instanceof Pkcs11Key)) {
      result = getInternalKeySize(key);
    }
    else if ((key instanceof java.security.interfaces.RSAPrivateKey)) {
      result = ((java.security.interfaces.RSAPrivateKey)key).getModulus().bitLength();
    }
    else if ((key instanceof java.security.interfaces.RSAPublicKey)) {
      result = ((java.security.interfaces.RSAPublicKey)key).getModulus().bitLength();
    }
    else
    {
      throw new UnsupportedOperationException("Cannot determine size of software key. Key is not a RSA key. Key is of class: " + (key == null ? "null" : key.getClass().toString()));
    }return result;
  }

  protected String getBaseAlgorithmName()
  {
    return "RSA";
  }

  protected Mechanism createMechanism()
  {
    return DEFAULT_MECHANISM;
  }

  protected String getDefaultMode()
  {
    return "ecb";
  }

  protected String getDefaultPadding()
  {
    return "pkcs1padding";
  }

  /**
   * Re-resolves the mechanism only when either the mode or padding flag is set, then clears both
   * flags so later inits reuse the stored mechanism. An unsupported pair leaves the mechanism
   * null, which initOperation turns into an exception.
   */
  protected Mechanism buildMechanism()
  {
    if ((this.modeSet) || (this.paddingSet))
    {
      try
      {
        this.mechanism = resolveMechanism();
      }
      catch (NoSuchAlgorithmException e)
      {
        this.mechanism = null;
      }
      this.modeSet = false;
      this.paddingSet = false;
    }

    return this.mechanism;
  }

  /**
   * Looks up the lowercased "mode/padding" key, e.g. "ECB/OAEPWithSHA-1AndMGF1Padding" becomes
   * "ecb/oaepwithsha-1andmgf1padding", which maps to RSA_PKCS_OAEP. A key missing from the table,
   * or present with a null value, raises NoSuchAlgorithmException.
   */
  protected Mechanism resolveMechanism()
    throws NoSuchAlgorithmException
  {
    Mechanism result = null;
    StringBuffer cacheKeyBuffer = new StringBuffer();
    cacheKeyBuffer.append(this.modeName);
    cacheKeyBuffer.append('/');
    cacheKeyBuffer.append(this.paddingName);
    String cacheKey = cacheKeyBuffer.toString().toLowerCase();

    if (this.modeMechanisms.containsKey(cacheKey))
    {
      result = (Mechanism)this.modeMechanisms.get(cacheKey);
      if (result == null) {
        throw new NoSuchAlgorithmException("Combination of mode and padding not supported: " + cacheKey);
      }
      // Parameters are set on a clone so the shared mechanism constant stored in the table stays
      // unchanged.
      result = (Mechanism)result.clone();

      if (result.equals(Mechanism.RSA_PKCS_OAEP))
      {
        String lowerPadding = this.paddingName.toLowerCase();
        // OAEP uses SHA-1 unless the padding name selects another hash
        Mechanism messageDigest = Mechanism.SHA_1;
        String mgf1_sha1 = "oaepwith";
        if (lowerPadding.startsWith(mgf1_sha1))
        {
          // For "oaepwithsha-1andmgf1padding" the rest is "sha-1andmgf1padding", which picks SHA_1
          // and passes the MGF1 suffix check; "oaep" and "oaeppadding" never enter this branch and
          // keep SHA_1.
          String hash = lowerPadding.substring("oaepwith".length());
          if ((hash.startsWith("sha-1")) || (hash.startsWith("sha1")))
            messageDigest = Mechanism.SHA_1;
          else if (hash.startsWith("md5"))
            messageDigest = Mechanism.MD5;
          else if (hash.startsWith("md2"))
            messageDigest = Mechanism.MD2;
          else if ((hash.startsWith("ripemd128")) || (hash.startsWith("ripemd-128")))
            messageDigest = Mechanism.RIPEMD128;
          else if ((hash.startsWith("ripemd160")) || (hash.startsWith("ripemd-160")))
            messageDigest = Mechanism.RIPEMD160;
          else {
            throw new NoSuchAlgorithmException("Requested hash algorithm for padding not supported: " + cacheKey);
          }

          if (!hash.endsWith("andmgf1padding"))
          {
            throw new NoSuchAlgorithmException("Unknown message generation function (MGF) in requested padding: " + cacheKey);
          }
        }

        RSAPkcsOaepParameters rsaPkcsOaepParameters = new RSAPkcsOaepParameters(messageDigest, 1L, 1L, null);
        result.setParameters(rsaPkcsOaepParameters);
      }
    }
    else {
      throw new NoSuchAlgorithmException("Combination of mode and padding not supported: " + cacheKey);
    }

    return result;
  }

  /**
   * Keys are "ecb/" plus each of the 15 padding names that isPaddingSupported accepts, so any pair
   * that passes both support checks resolves here. Several aliases share a mechanism, e.g.
   * "nopadding" and "rawx509" both map to RSA_X_509.
   */
  protected Hashtable buildMechanismTable() {
    if (mechanismCache == null)
    {
      int i = 15;
      Hashtable table = new Hashtable(i);

      Mechanism m = this.mechanism;
      String mode = "ecb";
      String padding = "nopadding";
      table.put(mode + '/' + padding, Mechanism.RSA_X_509);

      m = this.mechanism;
      mode = "ecb";
      padding = "pkcs1padding";
      table.put(mode + '/' + padding, Mechanism.RSA_PKCS);

      m = this.mechanism;
      mode = "ecb";
      padding = "oaeppadding";
      table.put(mode + '/' + padding, Mechanism.RSA_PKCS_OAEP);

      m = this.mechanism;
      mode = "ecb";
      padding = "oaep";
      table.put(mode + '/' + padding, Mechanism.RSA_PKCS_OAEP);

      m = this.mechanism;
      mode = "ecb";
      padding = "oaepwithmd5andmgf1padding";
      table.put(mode + '/' + padding, Mechanism.RSA_PKCS_OAEP);

      m = this.mechanism;
      mode = "ecb";
      padding = "oaepwithmd2andmgf1padding";
      table.put(mode + '/' + padding, Mechanism.RSA_PKCS_OAEP);

      m = this.mechanism;
      mode = "ecb";
      padding = "oaepwithsha1andmgf1padding";
      table.put(mode + '/' + padding, Mechanism.RSA_PKCS_OAEP);

      m = this.mechanism;
      mode = "ecb";
      padding = "oaepwithsha-1andmgf1padding";
      table.put(mode + '/' + padding, Mechanism.RSA_PKCS_OAEP);

      m = this.mechanism;
      mode = "ecb";
      padding = "oaepwithripemd128andmgf1padding";
      table.put(mode + '/' + padding, Mechanism.RSA_PKCS_OAEP);

      m = this.mechanism;
      mode = "ecb";
      padding = "oaepwithripemd-128andmgf1padding";
      table.put(mode + '/' + padding, Mechanism.RSA_PKCS_OAEP);

      m = this.mechanism;
      mode = "ecb";
      padding = "oaepwithripemd160andmgf1padding";
      table.put(mode + '/' + padding, Mechanism.RSA_PKCS_OAEP);

      m = this.mechanism;
      mode = "ecb";
      padding = "oaepwithripemd-160andmgf1padding";
      table.put(mode + '/' + padding, Mechanism.RSA_PKCS_OAEP);

      m = this.mechanism;
      mode = "ecb";
      padding = "iso9796padding";
      table.put(mode + '/' + padding, Mechanism.RSA_9796);

      m = this.mechanism;
      mode = "ecb";
      padding = "iso9796";
      table.put(mode + '/' + padding, Mechanism.RSA_9796);

      m = this.mechanism;
      mode = "ecb";
      padding = "rawx509";
      table.put(mode + '/' + padding, Mechanism.RSA_X_509);

      mechanismCache = table;
    }

    return mechanismCache;
  }

  /**
   * Builds the capability rows once per instance: the ecb and cbc rows allow all six operations,
   * the none row lacks sign and verify, and the unknown row has only sign and verify.
   */
  protected MechanismInfo[][] getMechanismInfos()
  {
    if (this.mechanismInfos == null)
    {
      MechanismInfo encryptMI = new MechanismInfo();
      encryptMI.setEncrypt(true);

      MechanismInfo decryptMI = new MechanismInfo();
      decryptMI.setDecrypt(true);

      MechanismInfo signUpdateMI = new MechanismInfo();
      signUpdateMI.setSign(true);

      MechanismInfo verifyUpdateMI = new MechanismInfo();
      verifyUpdateMI.setVerify(true);

      MechanismInfo keyWrapMI = new MechanismInfo();
      keyWrapMI.setWrap(true);

      MechanismInfo keyUnwrapMI = new MechanismInfo();
      keyUnwrapMI.setUnwrap(true);

      MechanismInfo[] ecb = { encryptMI, decryptMI, signUpdateMI, verifyUpdateMI, keyWrapMI, keyUnwrapMI };

      MechanismInfo[] cbc = { encryptMI, decryptMI, signUpdateMI, verifyUpdateMI, keyWrapMI, keyUnwrapMI };

      MechanismInfo[] none = { encryptMI, decryptMI, keyWrapMI, keyUnwrapMI };

      MechanismInfo[] unknown = { signUpdateMI, verifyUpdateMI };

      this.mechanismInfos = new MechanismInfo[][] { ecb, cbc, none, unknown };
    }

    return this.mechanismInfos;
  }

  /**
   * Lists the four token mechanisms this cipher can resolve to, created once and then cached on
   * the instance.
   */
  protected Mechanism[] getMechanismArray()
  {
    if (this.mechanisms == null)
    {
      this.mechanisms = new Mechanism[] { this.mechanism.RSA_PKCS, this.mechanism.RSA_X_509, this.mechanism.RSA_PKCS_OAEP, this.mechanism.RSA_9796 };
    }

    return this.mechanisms;
  }

  /**
   * Acquires a session first, so a token failure surfaces as InvalidKeyException and the caller
   * must release the session. In wrap or unwrap mode no token operation starts, yet the flags
   * below are still set.
   */
  protected void initCipher()
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    acquireSession();
    try
    {
      // Only decrypt and encrypt mode start a token operation here; decrypt always uses decryptInit.
      if (this.mode == Cipher.DECRYPT_MODE)
      {
        this.session.decryptInit(this.mechanism, this.key.getKeyObject());
        this.operationKind = 2;
      }
      else if (this.mode == Cipher.ENCRYPT_MODE)
      {
        telvilia.bale.pkcs11.bridge.objects.Key keyObject = this.key.getKeyObject();

        // encrypting with a private key is carried out as a raw signature on the token
        if ((keyObject instanceof PrivateKey))
        {
          this.session.signInit(this.mechanism, keyObject); this.operationKind = 1;
        }
        else
        {
          this.session.encryptInit(this.mechanism, keyObject); this.operationKind = 2;
        }
      }
    }
    catch (TokenException e)
    {
      throw new InvalidKeyException("Unable to initialize the PKCS#11 RSA cipher: " + e.toString());
    }

    // Marks a fresh operation, so later update and finish calls skip reinitializing until finish
    // clears operationActive.
    this.hasUpdated = false;
    this.operationActive = true;
  }

  /**
   * The check ignores case, and null gives false; "ecb" is the only mode accepted.
   */
  protected boolean isModeSupported(String mode)
  {
    boolean result = false;
    if (mode != null)
    {
      if (supportedModes == null)
      {
        Vector modes = new Vector(1);

        modes.add("ecb");

        supportedModes = modes;
      }

      result = supportedModes.contains(mode.toLowerCase());
    }
    return result;
  }

  /**
   * The padding names match the keys in the mechanism table; null gives false and case is ignored.
   */
  protected boolean isPaddingSupported(String padding)
  {
    boolean result = false;
    if (padding != null)
    {
      if (supportedPaddings == null)
      {
        Vector padds = new Vector(15);

        padds.add("nopadding");
        padds.add("pkcs1padding");
        padds.add("oaeppadding");
        padds.add("oaep");
        padds.add("oaepwithmd5andmgf1padding");
        padds.add("oaepwithmd2andmgf1padding");
        padds.add("oaepwithsha1andmgf1padding");
        padds.add("oaepwithsha-1andmgf1padding");
        padds.add("oaepwithripemd128andmgf1padding");
        padds.add("oaepwithripemd-128andmgf1padding");
        padds.add("oaepwithripemd160andmgf1padding");
        padds.add("oaepwithripemd-160andmgf1padding");
        padds.add("iso9796padding");
        padds.add("iso9796");
        padds.add("rawx509");

        supportedPaddings = padds;
      }

      result = supportedPaddings.contains(padding.toLowerCase());
    }
    return result;
  }

  /**
   * Requires an earlier initOperation; offset plus length must not run past the end of input, and
   * a null input just finishes whatever is buffered.
   */
  protected byte[] finishInternal(byte[] input, int inputOffset, int inputLength)
    throws BadPaddingException, IllegalBlockSizeException
  {
    byte[] result;
    if ((this.initialized) && (this.key != null))
    {
      if ((input != null) && (inputOffset + inputLength > input.length))
      {
        throw new NullPointerException("Arguments must satisfy ((inputoffset+inputlength) <= input.length).");
      }

      // After a finish, operationActive is false, so the next finish with the same key starts a
      // new token operation here.
      if (!this.operationActive) {
        try
        {
          initCipher();
        }
        catch (InvalidKeyException e)
        {
          releaseSession();
          throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 cipher for next cipher operation: " + e.toString());
        }
        catch (InvalidAlgorithmParameterException e)
        {
          releaseSession();
          throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 cipher for next cipher operation: " + e.toString());
        }

      }

      if (input != null)
      {
        this.buffer.write(input, inputOffset, inputLength);
      }
      // The buffer is cleared before the token call, so a failed operation does not carry its data
      // into the next one.
      byte[] tempInput = this.buffer.toByteArray();
      this.buffer.reset();
      try
      {
        if (this.mode == Cipher.ENCRYPT_MODE)
        {
          // operationKind 1 means initCipher started a sign operation because the key was private.
          if (this.operationKind == 1) {
            result = this.session.sign(tempInput);
          }
          else
            result = this.session.encrypt(tempInput);
        }
        else
        {
          if (this.mode == Cipher.DECRYPT_MODE) {
            result = this.session.decrypt(tempInput);
          }
          else {
            throw new UnsupportedOperationException("Method only supported in state encrypt or decrypt.");
          }
        }
        // The operation is marked done only on success, but the session is released in every case.
        this.operationActive = false;
      }
      catch (TokenException e)
      {
        throw new Pkcs11ProviderException("Unable to finish cipher operation: " + e);
      }
      finally
      {
        releaseSession();
      }
    }
    else {
      throw new IllegalStateException("Cipher is not initialized.");
    }
    return result;
  }

  protected int getInternalBlockSize()
  {
    return getInternalOutputSize(1);
  }

  /**
   * Private token keys count modulus bytes times 8, so a 256-byte modulus gives 2048; public token
   * keys read the stored modulus-bits attribute.
   */
  protected int getInternalKeySize(java.security.Key key)
    throws InvalidKeyException
  {
    int result = -1;
    if (key == null) {
      throw new NullPointerException("null key");
    }
    if ((key instanceof Pkcs11PrivateKey))
      result = ((RSAPrivateKey)((Pkcs11PrivateKey)key).getKeyObject()).getModulus().getByteArrayValue().length << 3;
    else if ((key instanceof Pkcs11PublicKey))
      result = ((RSAPublicKey)((Pkcs11PublicKey)key).getKeyObject()).getModulusBits().getLongValue().intValue();
    else if ((key instanceof java.security.interfaces.RSAPrivateKey))
      result = ((java.security.interfaces.RSAPrivateKey)key).getModulus().bitLength();
    else if ((key instanceof java.security.interfaces.RSAPublicKey))
      result = ((java.security.interfaces.RSAPublicKey)key).getModulus().bitLength();
    else {
      throw new InvalidKeyException("Kkey must be an Pkcs11PrivateKey or an Pkcs11PublicKey but it is : " + key.toString());
    }

    return result;
  }

  /**
   * The result does not depend on inputLength: the key size in bits rounds up to whole bytes, so
   * 2048 gives (2048+7)>>3 = 256 and 1023 gives 128.
   */
  protected int getInternalOutputSize(int inputLength)
  {
    int result = -1;
    if (this.initialized)
      try {
        result = getInternalKeySize(this.key) + 7 >> 3;
      }
      catch (InvalidKeyException e)
      {
        throw new Pkcs11ProviderException(e.toString());
      }
    else {
      throw new Pkcs11ProviderException("Cipher object is not initialized.");
    }
    return result;
  }

  /**
   * Mode is checked first, then the buffer is emptied and any parameter spec rejected; a key that
   * is not a Pkcs11Key fails on the cast with ClassCastException.
   */
  protected void initOperation(int mode, java.security.Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    this.delegated = false;
    if ((mode != Cipher.ENCRYPT_MODE) && (mode != Cipher.DECRYPT_MODE) && (mode != Cipher.WRAP_MODE) && (mode != Cipher.UNWRAP_MODE)) {
      throw new Pkcs11ProviderException("Unknown operation mode: " + mode);
    }
    this.mode = mode;
    this.buffer.reset();
    if (params != null) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec not supported: " + params);
    }
    this.key = ((Pkcs11Key)key);
    this.keyObject = this.key.getKeyObject();

    validateKeyObject(this.keyObject);

    // The mechanism must be resolved before startOperation, since initCipher passes it to the
    // token.
    this.mechanism = buildMechanism();
    if (this.mechanism == null) {
      StringBuffer errorString = new StringBuffer();
      errorString.append("The currently selected combination of mode and padding is not supported: ");
      errorString.append(this.modeName);
      errorString.append("/");
      errorString.append(this.paddingName);
      throw new Pkcs11ProviderException(errorString.toString());
    }

    startOperation();
  }

  /**
   * Only buffers the bytes and returns null; all output comes from finishInternal. It restarts the
   * token operation if the previous one was finished, so the session is held while data is
   * collected.
   */
  protected byte[] updateInternal(byte[] data, int offset, int length)
  {
    if ((this.initialized) && (this.key != null)) {
      if (data == null) {
        throw new NullPointerException("null data");
      }
      // Only the upper bound is checked here; the range is then copied into the buffer.
      if (offset + length > data.length) {
        throw new NullPointerException("Arguments must satisfy ((offset+length) <= data.length).");
      }

      if (!this.operationActive) {
        try
        {
          initCipher();
        }
        catch (InvalidKeyException e)
        {
          releaseSession();
          throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 cipher for next cipher operation: " + e.toString());
        }
        catch (InvalidAlgorithmParameterException e)
        {
          releaseSession();
          throw new Pkcs11ProviderException("Uanle to reinitialize PKCS#11 cipher for next cipher operation: " + e.toString());
        }

      }

      this.buffer.write(data, offset, length);
    } else {
      throw new IllegalStateException("Cipher is not initialized.");
    }
    return null;
  }
}
