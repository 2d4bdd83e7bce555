/*
 * Adapts the shared block-cipher base to RC2 and, unlike the fixed-key ciphers, carries parameters
 * for each operation. initOperation checks the operation mode and the key, stores the caller's
 * RC2ParameterSpec for ECB or CBC and raises needsParams. It then calls buildMechanism, which
 * looks up the mechanism for the current mode and padding and attaches RC2Parameters or
 * RC2CbcParameters built from that spec. A rebuild happens only when mode, padding or parameters
 * have changed, as tracked by three flags that buildMechanism clears. The key size is read from
 * the token key's value length.
 */
package telvilia.bale.pkcs11.crypto.ciphers;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.objects.RC2SecretKey;
import telvilia.bale.pkcs11.bridge.objects.SecretKey;
import telvilia.bale.pkcs11.bridge.parameters.RC2CbcParameters;
import telvilia.bale.pkcs11.bridge.parameters.RC2Parameters;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

/**
* Implementation of the RC2 block cipher. It supports ECB, CBC, CBC-Padding mode and needs
* Pkcs11SecretKeys with RC2SecretKey as keyobject.
* 
*
*/

public class RC2Cipher extends BlockCipher
{
  protected static final String algorithmName = "RC2";
  protected static final Mechanism defaultMechanism = Mechanism.RC2_ECB;
  protected static java.util.Hashtable modeMechanisms = null;
  /**
   * Holds the last spec accepted by initOperation; it stays set across later inits whose mode is
   * neither ecb nor cbc.
   */
  protected RC2ParameterSpec paramSpec;

  /**
   * initOperation sets this so that a new spec forces a rebuild even when mode and padding are
   * unchanged.
   */
  protected boolean needsParams;
  
  
  protected void validateKeyObject(Key keyobject) throws java.security.InvalidKeyException {
    // A null object raises NullPointerException, not InvalidKeyException.
    if(keyobject == null) throw new NullPointerException("null keyobject");
    if(!(keyobject instanceof RC2SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object of Pkcs11SecretKey must be type of RC2SecretKey");
    }
  }
  
  protected String getBaseAlgorithmName() {
    return algorithmName;
  }
  
  protected Mechanism createMechanism() {
    return defaultMechanism;
  }
  
  /**
   * Creates a new mechanism and its parameters if mode, padding or parameters
   * have been changed since the last call.
   */
  protected Mechanism buildMechanism() {
    // With no flag set, the mechanism built earlier and held in the field is returned unchanged,
    // because the local variable below exists only inside this block.
    if(modeSet || paddingSet || needsParams) {
      Mechanism mechanism = null;
      // A failed lookup is swallowed and leaves the mechanism null; that null is stored and
      // returned, so initOperation can report the unsupported mode/padding pair.
      try {
        // create mechanism
        mechanism = lookupMechanism();
      } catch (java.security.NoSuchAlgorithmException nsae) {}
      // build parameter block after changing mode or padding
      if(mechanism!=null && modeName.equalsIgnoreCase("ecb") && paramSpec!=null) {
        // The ECB parameter carries only the effective key bits from the spec.
        int ekb = paramSpec.getEffectiveKeyBits();
        mechanism.setParameters(new RC2Parameters(ekb));
      } else if(mechanism!=null && modeName.equalsIgnoreCase("cbc") && paramSpec!=null) {
        // Padded and unpadded CBC both reach this branch, since only the mode name is tested; the
        // spec's IV is sent along with the effective key bits.
        int ekb = paramSpec.getEffectiveKeyBits();
        byte[] iv = paramSpec.getIV();
        mechanism.setParameters(new RC2CbcParameters(ekb,iv));
      }
      this.mechanism = mechanism;
      // The flags are cleared only after the new mechanism is stored, so later calls reuse it
      // until something changes again.
      modeSet = false;
      paddingSet = false;
      needsParams = false;
    }
    return mechanism;
  }

  protected java.util.Hashtable getMechanismTable() {
    if(modeMechanisms!=null) return modeMechanisms;        
    // Only three lower-case mode/padding pairs map to a mechanism; a pair such as ecb/pkcs5padding
    // finds no entry.
    modeMechanisms = new java.util.Hashtable(3);       
    modeMechanisms.put("ecb/nopadding",Mechanism.RC2_ECB);
    modeMechanisms.put("cbc/nopadding",Mechanism.RC2_CBC);
    modeMechanisms.put("cbc/pkcs5padding",Mechanism.RC2_CBC_PAD);        
    return modeMechanisms;
  }
  
  protected Mechanism[] getMechanismArray() {
    // The array is cached in the inherited mechanisms field, with the padded CBC mechanism listed
    // first.
    if(mechanisms != null) return mechanisms;
    Mechanism[] m = new Mechanism[3];
    m[0] = Mechanism.RC2_CBC_PAD;
    m[1] = Mechanism.RC2_ECB;
    m[2] = Mechanism.RC2_CBC;
    mechanisms = m;
    return mechanisms;
  }
  
  protected int getInternalBlockSize() {
    return 8;
  }
  
  protected int getInternalKeySize(java.security.Key key) throws java.security.InvalidKeyException {
    if(key == null) throw new NullPointerException("null key");    
    if(key instanceof Pkcs11SecretKey) { 
      Pkcs11SecretKey Pkcs11Key = (Pkcs11SecretKey) key;
      SecretKey keyObject = (SecretKey) Pkcs11Key.getKeyObject();

      if(keyObject instanceof RC2SecretKey) {
        // The token value length is in bytes, and a left shift by three turns it into bits, so a
        // 16-byte key reports 128.
        RC2SecretKey rc2SecretKey = (RC2SecretKey) keyObject;
        // convert bytes to bits
        return rc2SecretKey.getValueLen().getLongValue().intValue()<<3;
      } else {
        throw new InvalidKeyException("Pkcs11SecretKey must be a RC2 secret key but contains: "+keyObject.toString());
      }
    } else {
      throw new InvalidKeyException("Key must be an Pkcs11SecretKey but it is: "+key.toString());
    }
  }
  
  protected int getInternalOutputSize(int inlen) {
    // Negative lengths give -1; otherwise the result is the input plus 15, so 8 bytes give 23.
    if(inlen<0) return -1;
    // worst case
    return inlen+15;
  }

  protected void initOperation(int opmode, java.security.Key key, AlgorithmParameterSpec params, SecureRandom sr) throws InvalidAlgorithmParameterException, InvalidKeyException {
    // Only the four standard Cipher operation modes are accepted; anything else fails before mode
    // is stored.
    if(!(opmode==Cipher.ENCRYPT_MODE || opmode==Cipher.DECRYPT_MODE || opmode==Cipher.WRAP_MODE || opmode==Cipher.UNWRAP_MODE)) 
      throw new Pkcs11ProviderException("Unknown operation mode: "+opmode);

    mode = opmode;

    // check key
    if(!(key instanceof Pkcs11SecretKey))
      throw new InvalidKeyException("key must be of type telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey!"); 

    // set key
    this.key = (Pkcs11SecretKey) key;
    // The token object inside the wrapper, not the wrapper itself, decides whether the key fits
    // RC2.
    keyObject = this.key.getKeyObject();
    // check key object type. something like private cannot be used
    validateKeyObject(keyObject);

    if(modeName.equalsIgnoreCase("ecb")) {
      // ECB and CBC both require an RC2ParameterSpec, and a null or other spec type is rejected
      // with its value in the message.
      if(!(params instanceof RC2ParameterSpec)) {
        throw new InvalidAlgorithmParameterException("RC2ParameterSpec required, but algorithmparameterspec is: "+params);
      }
      paramSpec = (RC2ParameterSpec) params;
      needsParams = true;
    }
    else if(modeName.equalsIgnoreCase("cbc")) {
      if(!(params instanceof RC2ParameterSpec)) {
        throw new InvalidAlgorithmParameterException("RC2ParameterSpec required, but algorithmparameterspec is: "+params);
      }
      paramSpec = (RC2ParameterSpec) params;
      needsParams = true;
      // CBC also needs an IV in the spec, because buildMechanism passes it into RC2CbcParameters.
      if(paramSpec.getIV()==null) {
        throw new InvalidAlgorithmParameterException("Initialization vector required in RC2ParameterSpec in CBC mode but it is null");
      }
    }

    // This call must follow the parameter handling above so that the rebuilt mechanism carries the
    // new spec.
    mechanism =	buildMechanism(); 

    // A null result means the mode/padding pair had no mechanism, and the message names that pair.
    if(mechanism == null) {
      StringBuffer buf = new StringBuffer();
      buf.append("The currently selected combination of mode and padding is not supported: ");
      buf.append(modeName);
      buf.append("/");
      buf.append(paddingName);
      throw new Pkcs11ProviderException(buf.toString());
    }
    // The operation starts only once a mechanism and its parameters are in place.
    startOperation();
  }
  
}
