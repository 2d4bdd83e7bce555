/*
 * Adapts the shared block-cipher base to IDEA by supplying the accepted key object type, the
 * algorithm name, the default ECB mechanism, a static mode/padding table built on first use, the
 * supported mechanism list, the 8-byte block and the fixed 128-bit key size. Only a
 * Pkcs11SecretKey wrapping an IDEASecretKey passes the key checks.
 */
package telvilia.bale.pkcs11.crypto.ciphers;

import java.security.InvalidKeyException;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.objects.IDEASecretKey;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.objects.SecretKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

/**
* Implementation of the IDEA block cipher. It supports ECB, CBC, CBC-Padding mode and needs
* Pkcs11SecretKeys with IDEASecretKey as keyobject.
* 
*
*/

public class IDEACipher extends BlockCipher
{
 protected static final String algorithmName = "IDEA";
 protected static final Mechanism defaultMechanism = Mechanism.IDEA_ECB;
 protected static java.util.Hashtable modeMechanisms = null;
  
 
 protected void validateKeyObject(Key keyobject) throws java.security.InvalidKeyException {
   // A null object raises NullPointerException rather than InvalidKeyException.
   if(keyobject == null) throw new NullPointerException("null keyobject");
   if(!(keyobject instanceof IDEASecretKey)) {
     throw new InvalidKeyException("PKCS#11 key object of Pkcs11SecretKey must be type of IDEASecretKey");
   }
 }
 
 protected String getBaseAlgorithmName() {
  return algorithmName;
 }
  
 protected Mechanism createMechanism() {
   return defaultMechanism;
 }
  
 protected java.util.Hashtable getMechanismTable() {
	 if(modeMechanisms!=null) return modeMechanisms;
	 // The table is built once and reused by every instance; only ecb/nopadding, cbc/nopadding and
	 // cbc/pkcs5padding map to a mechanism.
	 modeMechanisms = new java.util.Hashtable(3);
	 modeMechanisms.put("ecb/nopadding",Mechanism.IDEA_ECB);
	 modeMechanisms.put("cbc/nopadding",Mechanism.IDEA_CBC);
	 modeMechanisms.put("cbc/pkcs5padding",Mechanism.IDEA_CBC_PAD);
	 return modeMechanisms;
 }

 protected Mechanism[] getMechanismArray() {
	 // The array is cached in the inherited mechanisms field, with the padded CBC mechanism first.
	 if(mechanisms != null) return mechanisms;
	 Mechanism[] m = new Mechanism[3];
	 m[0] = Mechanism.IDEA_CBC_PAD;
	 m[1] = Mechanism.IDEA_ECB;
	 m[2] = Mechanism.IDEA_CBC;
	 mechanisms = m;
	 return mechanisms;
 }
  
 protected int getInternalBlockSize() {
	 return 8;
 }
 
 protected int getInternalKeySize(java.security.Key key) throws java.security.InvalidKeyException {
   if(key == null) throw new NullPointerException("null key");    
    if(key instanceof Pkcs11SecretKey) { 
      Pkcs11SecretKey pkcs11SecretKey = (Pkcs11SecretKey) key;
      // The cast throws ClassCastException for a key object that is not a SecretKey, before the
      // IDEA check runs.
      SecretKey keyObject = (SecretKey) pkcs11SecretKey.getKeyObject();
      if(keyObject instanceof IDEASecretKey) {
    	  // IDEA keys are always 128 bits, so no length is read from the token object.
    	  return 128;
      } else {
    	  throw new InvalidKeyException("Pkcs11SecretKey must be an IDEA secret key but contains: "+keyObject.toString());
      }
    } else {
    	throw new InvalidKeyException("Key must be an Pkcs11SecretKey but it is: "+key.toString());
    }
  }

  protected int getInternalOutputSize(int inlen) {
    // Negative lengths give -1; otherwise the result is the input plus 15, which is twice the
    // 8-byte block minus one, so 16 bytes give 31.
    if(inlen<0) return -1;
    // worst case
    return inlen+15;
  }
  
}
