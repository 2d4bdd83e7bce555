/*
 * Runs CAST-128 through a PKCS#11 token on top of BlockCipher. It accepts token key objects of
 * type CAST5SecretKey or CAST128SecretKey and maps three lowercase mode/padding pairs to CAST-128
 * mechanisms. It reports 8-byte blocks and gives the key size in bits from the object's value
 * length.
 */
package telvilia.bale.pkcs11.crypto.ciphers;

import java.security.InvalidKeyException;
import java.util.Hashtable;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.objects.CAST128SecretKey;
import telvilia.bale.pkcs11.bridge.objects.CAST5SecretKey;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.objects.SecretKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

public class CAST128Cipher extends BlockCipher {

    protected static final String algorithmName = "CAST128";
    protected static final Mechanism defaultMechanism = Mechanism.CAST128_ECB;

  

    /**
     * Static and filled on first use, so every CAST128Cipher instance shares the table that
     * BlockCipher.lookupMechanism reads and clones from.
     */
    protected static Hashtable modeMechanisms = null;

    protected void validateKeyObject(Key key) throws InvalidKeyException {
        if(key==null) throw new NullPointerException("null keyobject");
     // Either key class is accepted, so a key stored under the CAST5 type also works here.
     if(!((key instanceof CAST5SecretKey) || (key instanceof CAST128SecretKey))) throw new InvalidKeyException("PKCS#11 key object of Pkcs11SecretKey must be type of CAST5SecretKey or CAST128SecretKey");

   }

  protected String getBaseAlgorithmName() {
    return algorithmName;
  }

  protected Mechanism createMechanism() {
    return defaultMechanism;
  }

  protected Hashtable getMechanismTable() {
    if(modeMechanisms==null) {
      // The capacity of 128 only sizes the hash table; it holds three entries.
      Hashtable table = new Hashtable(128);
      // Keys must be lowercase because lookupMechanism lowercases the lookup key. ECB with PKCS#5
      // padding has no entry.
      table.put("ecb/nopadding", Mechanism.CAST128_ECB);
      table.put("cbc/nopadding", Mechanism.CAST128_CBC);
      table.put("cbc/pkcs5padding", Mechanism.CAST128_CBC_PAD);

      modeMechanisms = table;
    }
    return modeMechanisms;
  }

    protected Mechanism[] getMechanismArray() {
        if (mechanisms == null) {
             // The array is built only while the field is null and is reused afterwards.
             mechanisms = new Mechanism[3];
             mechanisms[0] = Mechanism.CAST128_CBC_PAD;
             mechanisms[1] = Mechanism.CAST128_ECB;
             mechanisms[2] = Mechanism.CAST128_CBC;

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
      // Both key classes give the same bit count, value length in bytes times 8, e.g. 16 bytes <<
      // 3 = 128 bits.
      if (ko instanceof CAST5SecretKey) {
        return ((CAST5SecretKey)ko).getValueLen().getLongValue().intValue()<<3;
      } else if (ko instanceof CAST128SecretKey) {
        return ((CAST128SecretKey)ko).getValueLen().getLongValue().intValue()<<3;
      } else {
      throw new InvalidKeyException("Pkcs11SecretKey must be a CAST128 or CAST5 secret "+
                                    "key but contains: "+ko.toString());
      }
    } else {
      throw new InvalidKeyException("Key must be a Pkcs11SecretKey but it is: "+key.toString());
    }
  }

  protected int getInternalOutputSize(int inputLen) {
    // Adds 15 to the input length, e.g. 8 gives 23; a negative length yields -1.
    return (inputLen < 0) ? -1 : inputLen+15;
  }
}
