/*
 * Adapts the shared block-cipher base to Triple DES by supplying the accepted key object types,
 * the algorithm name, the default ECB mechanism, a mode/padding lookup table, the supported
 * mechanism list, the 8-byte block size, the key size in bits and an output bound. Key checks
 * accept a Pkcs11SecretKey only when its token key object is a two- or three-key DES key. The
 * lookup table is built once and kept in a static field, so all instances share it.
 */
package telvilia.bale.pkcs11.crypto.ciphers;

import java.security.InvalidKeyException;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.objects.DES2SecretKey;
import telvilia.bale.pkcs11.bridge.objects.DES3SecretKey;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.objects.SecretKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

/**
 * Implementation of the Triple-DES block cipher. It supports ECB, CBC, CBC-Padding mode and needs
 * Pkcs11SecretKeys with DES2SecretKey or DES3SecretKey as keyobject, so the key length is
 * at least 112 bits.
 * 
 *
 */

public class DESEDECipher extends BlockCipher
{
  protected static final String algorithmName = "DESede";
  protected static final Mechanism defaultMechanism = Mechanism.DES3_ECB;
  protected static java.util.Hashtable modeMechanisms = null;
  
  
  /**
   * Checks if secret key object belongs to a double- or triple-length DES key.
   */
  protected void validateKeyObject(Key keyobject) throws java.security.InvalidKeyException {
    // A null object raises NullPointerException, not InvalidKeyException.
    if(keyobject == null) throw new NullPointerException("null keyobject");
    if(!((keyobject instanceof DES3SecretKey) || (keyobject instanceof DES2SecretKey))) 
      throw new InvalidKeyException("PKCS#11 key object of Pkcs11SecretKey must be of type DES2SecretKey or DES3SecretKey");
  }
  
  protected String getBaseAlgorithmName() {
    return algorithmName;
  }
  
  protected Mechanism createMechanism() {
    return defaultMechanism;
  }
  
  protected java.util.Hashtable getMechanismTable() {
    if(modeMechanisms!=null) return modeMechanisms;
    // Only three lower-case mode/padding pairs are mapped, so a pair such as ecb/pkcs5padding
    // finds no entry.
    modeMechanisms = new java.util.Hashtable(3);
    modeMechanisms.put("ecb/nopadding",Mechanism.DES3_ECB);
    modeMechanisms.put("cbc/nopadding",Mechanism.DES3_CBC);
    modeMechanisms.put("cbc/pkcs5padding",Mechanism.DES3_CBC_PAD);
    return modeMechanisms;
  }

  protected Mechanism[] getMechanismArray() {
    // The array is cached in the inherited mechanisms field after the first call, with the padded
    // CBC mechanism listed first.
    if(mechanisms != null) return mechanisms;
    Mechanism[] m = new Mechanism[3];
    m[0] = Mechanism.DES3_CBC_PAD;
    m[1] = Mechanism.DES3_ECB;
    m[2] = Mechanism.DES3_CBC;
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
      // Sizes count key bits without parity, so three 56-bit keys give 168 and two give 112.
      if(keyObject instanceof DES3SecretKey) return 168;
      if(keyObject instanceof DES2SecretKey) return 112;
      throw new InvalidKeyException("Pkcs11SecretKey must be a DES2 or DES3 secret key but contains: "+keyObject.toString());
    }
    throw new InvalidKeyException("Key must be an Pkcs11SecretKey but it is: "+key.toString());
  }

  protected int getInternalOutputSize(int inlen) {
    // Negative lengths yield -1; otherwise the bound is the input plus twice the 8-byte block
    // minus one, so 10 input bytes give 25.
    if(inlen<0) return -1;
    // worst case
    return inlen+15;
  }
  
}
