/*
 * Shared base for the PKCS#11 block ciphers, which supply the mechanism table, key-object check,
 * block size and key size. A new cipher starts in "ecb" mode with "nopadding". initWithParameters
 * extracts an IvParameterSpec from AlgorithmParameters and passes it to initOperation.
 * initOperation checks the operation mode, the key wrapper and the token key object, then matches
 * the spec against the mode: none is allowed for ECB and an IV is required for CBC. It then stores
 * the state, forces buildMechanism to rebuild, and starts the token operation. buildMechanism
 * looks up a clone of the "mode/padding" entry and attaches the IV for CBC.
 */
package telvilia.bale.pkcs11.crypto.ciphers;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.MechanismInfo;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.parameters.InitializationVectorParameters;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

  public abstract class BlockCipher extends Pkcs11Cipher {

    
    /**
     * The default mode is ECB
     */
    protected static final String defaultMode = "ecb";

    /** The default padding is no padding */
    protected static final String defaultPadding = "nopadding";


    /**
     * Both vectors are static and filled lazily on first use, so every subclass shares the same
     * two lists.
     */
    protected static Vector validModes = null;
    protected static Vector validPaddings = null;

    /**
     * Evaluated during construction, before the subclass constructor body runs; it still works
     * because each subclass's getMechanismTable uses only its own static table.
     */
    protected Hashtable mechanismTable = getMechanismTable();
    
  /**
   * Set on each initOperation; it stays null in ECB mode because any spec is rejected there.
   */
  protected IvParameterSpec ivSpec;



  /**
   * Set to <tt>true</tt> when a property that influences the
   * mechanism was set.
   */
  protected boolean mechanismDirty;



  public BlockCipher() {
    super();

    modeName = getDefaultMode();
    paddingName = getDefaultPadding();

   }

    @Override
    protected void validateKeyObject(Key key) throws InvalidKeyException {
        if(key==null) throw new NullPointerException("null keyobject");
     if(!(key instanceof SecretKey)) throw new InvalidKeyException("PKCS#11 key object of Pkcs11SecretKey must be type of SecretKey");
    }

    protected abstract Mechanism createMechanism();

    protected String getDefaultMode() {
        return defaultMode;
    }

    protected String getDefaultPadding() {
        return defaultPadding;
    }

    /**
     * This method does the actual creation of the mechanism.
     */
    protected Mechanism buildMechanism() {

        Mechanism mech = null;

        // With none of the three flags set, the cached mechanism is returned unchanged, so
        // repeated calls cost no lookup.
        if (modeSet || paddingSet || mechanismDirty) {

            try {
                mech = lookupMechanism();
            } catch (NoSuchAlgorithmException e) {
                // An unsupported combination leaves the mechanism null; initOperation turns that
                // into a Pkcs11ProviderException.
                mech = null;
            }
            // The IV is set only on the cloned mechanism, so the shared static table entry never
            // carries a previous caller's IV.
            if (mech != null && modeName.equalsIgnoreCase("cbc") && ivSpec != null) {
                byte[] iv = ivSpec.getIV();
                mech.setParameters(new InitializationVectorParameters(iv));
            }
                 
            mechanism = mech;
            // Clearing all flags makes the next call reuse this mechanism until mode, padding or
            // init changes again.
            modeSet    = false;
            paddingSet = false;
            mechanismDirty = false;
        }

        return mechanism;
    }

    protected Mechanism lookupMechanism() throws NoSuchAlgorithmException {

            Mechanism mech = null;
            StringBuffer sb = new StringBuffer();

            sb.append(modeName);
            sb.append('/');
            sb.append(paddingName);

            // Lowercasing makes user input case-insensitive, e.g. "CBC" and "PKCS5Padding" become
            // "cbc/pkcs5padding".
            String key = sb.toString().toLowerCase();

            // A missing key and a key mapped to null both end in NoSuchAlgorithmException with the
            // same message.
            if (mechanismTable.containsKey(key)) {
                mech = (Mechanism)mechanismTable.get(key);
                if (mech != null) {
                    return (Mechanism)mech.clone();
                } else {
                    throw new NoSuchAlgorithmException("Combination of mode and padding not supported: " + key);
                }
            } else {
                throw new NoSuchAlgorithmException("Combination of mode and padding not supported: " + key);
            }
    }

    protected abstract Hashtable getMechanismTable();

    protected MechanismInfo[][] getMechanismInfos() {

        if (mechanismInfos == null) {

            // one encrypt info and one decrypt info for each mechanism
            MechanismInfo encryptInfo;
            encryptInfo = new MechanismInfo();
            encryptInfo.setEncrypt(true);
            MechanismInfo decryptInfo = new MechanismInfo();
            decryptInfo.setDecrypt(true);

            // There are three rows because each subclass offers three mechanisms, and every row
            // reuses the same encrypt info and decrypt info objects.
            mechanismInfos = new MechanismInfo[][]{{encryptInfo, decryptInfo}, {encryptInfo, decryptInfo}, {encryptInfo, decryptInfo}};
        }

        return mechanismInfos;
    }


   protected boolean isModeSupported(String mode) {

    boolean b = false;

    if (mode != null) {

      if (validModes == null) {
        Vector vm = new Vector(2);
        vm.add("ecb");
        vm.add("cbc");
        validModes = vm;
      }
      // The mode is lowercased before the check, so "ECB" and "Cbc" pass; null is rejected without
      // building the list.
      b = validModes.contains(mode.toLowerCase());
    }

    return b;
  }

  protected boolean isPaddingSupported(String padding) {

    boolean b = false;

    if(padding != null) {

      if (validPaddings == null) {
        Vector vm = new Vector(2);
        vm.add("nopadding");
        vm.add("pkcs5padding");
        validPaddings = vm;
      }

      b = validPaddings.contains(padding.toLowerCase());
    }

    return b;
  }

     protected int getInternalBlockSize() {
         // A placeholder that the shown subclasses override with 16 or 8.
         return -1;
     }

    protected byte[] getInternalIV() {
        return ivSpec == null ? null : ivSpec.getIV();
    }


    protected abstract int getInternalKeySize(java.security.Key key) throws InvalidKeyException;
    
    /**
     * Initializes this cipher and provides a parameter set of the
     * appropriate type.
     * @param opmode the operation mode.
     * @param key the PKCS#11 key object. This key must be of type Pkcs11SecretKey.
     * @param params parameters set, or <tt>null</tt> if the predefined set is to be used
     * @param random source of randomness
     * @exception InvalidAlgorithmParameterException if the parameters hold no
     * IvParameterSpec or do not fit the mode
     * @exception InvalidKeyException If the key is not an instance of Pkcs11SecretKey
     * or its key object is not accepted.
     */
    protected void initWithParameters(int opmode, java.security.Key key,
                                    AlgorithmParameters params, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException {
    try {

        AlgorithmParameterSpec paramSpec = null;
      if (params != null) {
          // The IvParameterSpec class is loaded once and cached in a static field. If the
          // parameters cannot yield an IV spec, the InvalidParameterSpecException is rethrown
          // below as InvalidAlgorithmParameterException.
          paramSpec =
            params.getParameterSpec(
                ivParameterSpecClass == null ?
                (ivParameterSpecClass = loadClass("javax.crypto.spec.IvParameterSpec")) :
                ivParameterSpecClass);
      }
      parameters = params;
      initOperation(opmode, key, paramSpec, random);
    } catch (InvalidParameterSpecException ipse) {
      throw new InvalidAlgorithmParameterException(ipse.toString());
    }


  }

 protected void initOperation(int opmode, java.security.Key key, 
          AlgorithmParameterSpec paramSpec, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {

    // An unknown opmode raises Pkcs11ProviderException rather than one of the declared checked
    // exceptions.
    if(opmode!=Cipher.ENCRYPT_MODE && opmode!=Cipher.DECRYPT_MODE && opmode!=Cipher.UNWRAP_MODE && opmode!=Cipher.WRAP_MODE)
      throw new Pkcs11ProviderException("Unknown operation mode: "+opmode);
    if(!(key instanceof Pkcs11SecretKey)) {
      throw new InvalidKeyException("Key must be type of telvilia.bale.pkcs11.crypto.keys.Pcs11SecretKey!");
    }
    Pkcs11SecretKey pkcs11Key = (Pkcs11SecretKey)key;
    Key keyObject = pkcs11Key.getKeyObject();

     // The key object is checked by the subclass override, e.g. AESCipher accepts only an
     // AESSecretKey.
     validateKeyObject(keyObject);

    // check paramSpec
    if (modeName.equalsIgnoreCase("ecb") &&
        paramSpec != null) {
        throw new InvalidAlgorithmParameterException(
            "AlgorithmParameterSpec not supported in ECB mode, "+
            "but parameterSpecs is: "+paramSpec);
    }
    if (modeName.equalsIgnoreCase("cbc") &&
        (paramSpec==null || !(paramSpec instanceof IvParameterSpec))) {
        throw new InvalidAlgorithmParameterException(
            "AlgorithmParameterSpec IvParameterSpec required "+
            "in CBC mode, "+
            "but parameterSpecs is: "+paramSpec);
    }

    this.key = pkcs11Key;
    this.keyObject = keyObject;
    mode = opmode;
    ivSpec = (IvParameterSpec)paramSpec;
    // Forcing the flag makes buildMechanism rebuild even when mode and padding are unchanged, so a
    // new IV from this init is attached.
    mechanismDirty = true;
    mechanism = buildMechanism();


    // A null mechanism here means the table lacks the pair, e.g. "ecb/pkcs5padding".
    if(mechanism==null) {
      StringBuffer sb = new StringBuffer();
      sb.append("Combination of mode and padding is not supported: ");
      sb.append(modeName);
      sb.append("/");
      sb.append(paddingName);
      throw new Pkcs11ProviderException(sb.toString());
    }

    // startOperation must run only after key, opmode and mechanism are stored.
    startOperation();


  } 

  static Class ivParameterSpecClass = null;   // javax.crypto.spec.IvParameterSpec
  /**
   * A missing class becomes a NoClassDefFoundError, an unchecked error, so callers need no extra
   * catch.
   */
  static Class loadClass(String className){
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }   


}
