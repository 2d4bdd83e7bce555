/*
 * Runs CAST3 through a PKCS#11 token on top of BlockCipher. It accepts only CAST3SecretKey token
 * objects, maps ECB without padding and CBC with or without PKCS#5 padding to CAST3 mechanisms,
 * and reports 8-byte blocks. The key size in bits comes from the object's value length.
 */
package telvilia.bale.pkcs11.crypto.ciphers;

import java.security.InvalidKeyException;
import java.util.Hashtable;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.objects.CAST3SecretKey;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.objects.SecretKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

public class CAST3Cipher extends BlockCipher {

    protected static final String algorithmName = "CAST3";
    protected static final Mechanism defaultMechanism = Mechanism.CAST3_ECB;

 
    /**
     * Static and built lazily, so every CAST3Cipher instance shares it, and lookupMechanism clones
     * entries so IVs never touch it.
     */
    protected static Hashtable modeMechanisms = null;

    protected void validateKeyObject(Key key) throws InvalidKeyException {
    if(key==null) throw new NullPointerException("null keyobject");
    if(!(key instanceof CAST3SecretKey)) throw new InvalidKeyException("PKCS#11 key object of Pkcs11SecretKey must be type of CAST3SecretKey");

  }

  protected String getBaseAlgorithmName() {
    return algorithmName;
  }

  protected Mechanism createMechanism() {
    return defaultMechanism;
  }

  protected Hashtable getMechanismTable() {
    if(modeMechanisms==null) {
      Hashtable table = new Hashtable(3);
      // Keys must be lowercase because lookupMechanism lowercases the lookup key.
      table.put("ecb/nopadding", Mechanism.CAST3_ECB);
      table.put("cbc/nopadding", Mechanism.CAST3_CBC);
      table.put("cbc/pkcs5padding", Mechanism.CAST3_CBC_PAD);

      modeMechanisms = table;
    }
    return modeMechanisms;
    }
    
    protected Mechanism[] getMechanismArray() {
        // Created only while the field is null; later calls return the same array.
        if (mechanisms == null) {
            mechanisms = new Mechanism[3];
            mechanisms[0] = Mechanism.CAST3_CBC_PAD;
            mechanisms[1] = Mechanism.CAST3_ECB;
            mechanisms[2] = Mechanism.CAST3_CBC;

        }
        return mechanisms;
    }
    
  protected int getInternalBlockSize() {
    return 8;
  }

  protected int getInternalKeySize(java.security.Key key) throws InvalidKeyException {
    if (key==null) throw new NullPointerException("null key");
    if (key instanceof Pkcs11SecretKey) {
      SecretKey ko = (SecretKey)((Pkcs11SecretKey)key).getKeyObject();
      if ((ko instanceof CAST3SecretKey)) {
        // The byte length shifted by 3 gives bits, e.g. 8 bytes << 3 = 64.
        return ((CAST3SecretKey)ko).getValueLen().getLongValue().intValue()<<3;
      }
      // This branch covers token objects that are secret keys of another algorithm.
      throw new InvalidKeyException("Pkcs11SecretKey must be a CAST3 secret key but contains: "+ko.toString());
    } else {
      throw new InvalidKeyException("Key must be an Pkcs11SecretKey but it is: "+key.toString());
    }
  }

  protected int getInternalOutputSize(int inputLen) {
        // The input length plus 15, e.g. 16 gives 31; any negative input yields -1.
        return (inputLen < 0) ? -1 : inputLen+15;
  }
    
}
