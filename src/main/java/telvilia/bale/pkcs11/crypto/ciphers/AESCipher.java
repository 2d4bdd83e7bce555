/*
 * Runs AES through a PKCS#11 token by filling in the hooks of BlockCipher. BlockCipher builds a
 * lowercase "mode/padding" string and looks it up in the table returned here, then clones the AES
 * mechanism it finds. Keys are accepted only when the wrapped token object is an AESSecretKey. The
 * block size is 16 bytes, and the key size in bits comes from the key object's value length.
 */
package telvilia.bale.pkcs11.crypto.ciphers;

import java.security.InvalidKeyException;
import java.util.Hashtable;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.objects.AESSecretKey;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.objects.SecretKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

public class AESCipher extends BlockCipher {

    protected static final String algorithmName = "AES";
    protected static final Mechanism defaultMechanism = Mechanism.AES_ECB;
    

    /**
     * Static, so every AESCipher instance shares one table; it is filled on the first
     * getMechanismTable call, which BlockCipher's field initializer makes while any instance is
     * being constructed.
     */
    protected static Hashtable modeMechanisms = null;

   /**
    * Called by BlockCipher.initOperation on the token object unwrapped from the Pkcs11SecretKey,
    * before any mode or IV checks.
    */
   protected void validateKeyObject(Key key) throws InvalidKeyException {
     if(key==null) throw new NullPointerException("null keyobject");
     if(!(key instanceof AESSecretKey)) throw new InvalidKeyException("PKCS#11 key object of Pkcs11SecretKey must be type of AESSecretKey");

   }

  protected String getBaseAlgorithmName() {
    return algorithmName;
  }

  protected Mechanism createMechanism() {
    return defaultMechanism;
  }

  protected Hashtable getMechanismTable() {
    if(modeMechanisms==null) {
      // The table is published only after all three entries are in place.
      Hashtable table = new Hashtable(3);
      // Keys must be lowercase because lookupMechanism lowercases "mode/padding" before lookup.
      // ECB with PKCS#5 padding has no entry and is rejected at init.
      table.put("ecb/nopadding", Mechanism.AES_ECB);
      table.put("cbc/nopadding", Mechanism.AES_CBC);
      table.put("cbc/pkcs5padding", Mechanism.AES_CBC_PAD);

      modeMechanisms = table;
    }
    return modeMechanisms;
  }

  protected int getPaddedLength(int outlen) {
    // Adds one block less one byte to the input length, e.g. 20 gives 20 + 16 - 1 = 35; any
    // negative length yields -1.
    return outlen<0 ? -1 : outlen + 16 - 1;
  }

protected Mechanism[] getMechanismArray() {
        // The array is created only while the field is still null, so later calls return the same
        // three-element array.
        if (mechanisms == null) {
             mechanisms = new Mechanism[3];
             mechanisms[0] = Mechanism.AES_CBC_PAD;
             mechanisms[1] = Mechanism.AES_ECB;
             mechanisms[2] = Mechanism.AES_CBC;
       
         }
         return mechanisms;
     }

protected int getInternalBlockSize() {
    return 16;
  }

protected int getInternalKeySize(java.security.Key key) throws InvalidKeyException {
    if (key==null) throw new NullPointerException("null key");
    if (key instanceof Pkcs11SecretKey) {
      SecretKey ko = (SecretKey)((Pkcs11SecretKey)key).getKeyObject();
      if ((ko instanceof AESSecretKey)) {
        // The PKCS#11 value length is in bytes, and the shift by 3 turns it into bits, e.g. 32
        // bytes << 3 = 256 bits.
        return ((AESSecretKey)ko).getValueLen().getLongValue().intValue()<<3;
      }
      throw new InvalidKeyException("Pkcs11SecretKey must be an AES secret key but contains: "+ko.toString());
    } else {
      throw new InvalidKeyException("Key must be an Pkcs11SecretKey but it is:"+key.toString());
    }
  }


}
