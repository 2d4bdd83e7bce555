package telvilia.bale.pkcs11.crypto.keyfactories;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import telvilia.bale.pkcs11.bridge.UTIL;
import telvilia.bale.pkcs11.bridge.objects.SearchTemplate;
import telvilia.bale.pkcs11.crypto.Pkcs11Provider;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.Util;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PrivateKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PublicKey;

/**
 * A DSAKeyFactory for creating DSAPublicKey and DSAPrivateKey objects.
 */
public class DSAKeyFactory extends Pkcs11KeyFactory {
  /**
   * Shared by every instance. The same name selects the software KeyFactory that decodes and
   * encodes DSA keys below.
   */
  protected static String algorithm = "DSA";

  /**
   * Returns the algorithm supported by this factory.
   * 
   * @return the algorithm supported by this factory.
   */
  protected String getKeyAlgorithm() {
    return algorithm;
  }

  /**
   * Generates a private key object from the specifed key specification.
   * 
   * @param keySpec a Pkcs11KeySpec wrapping a DSAPrivateKeySpec or a PKCS8EncodedKeySpec.
   * @return a private key object with the supplied key specification.
   * @throws InvalidKeySpecException if the wrapped key specification is not supported or cannot be decoded.
   * @throws IllegalArgumentException if keySpec is not an instance of Pkcs11KeySpec.
   */
  protected PrivateKey makePrivateKey(KeySpec keySpec) throws InvalidKeySpecException {
    // Checked before instanceof. instanceof is false for null and would otherwise report
    // IllegalArgumentException instead of NullPointerException.
    if (keySpec == null) {
      throw new NullPointerException("null KeySpec");
    }

    if (!(keySpec instanceof Pkcs11KeySpec)) {
      throw new IllegalArgumentException("KeySpec must be instance of telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec");
    }

    pkcs11KeySpec = (Pkcs11KeySpec)keySpec;

    KeySpec ks = pkcs11KeySpec.getKeySpec();
    // Every branch below either assigns all four arrays or throws.
    byte[] base     = null,
           prime    = null,
           subprime = null,
           value     = null;

    if (ks instanceof DSAPrivateKeySpec) {
      DSAPrivateKeySpec privateKeySpec = (DSAPrivateKeySpec)ks;

      base     = UTIL.UnsignedBigIntegerToByteArray(privateKeySpec.getG());
      prime    = UTIL.UnsignedBigIntegerToByteArray(privateKeySpec.getP());
      subprime = UTIL.UnsignedBigIntegerToByteArray(privateKeySpec.getQ());
      value    = UTIL.UnsignedBigIntegerToByteArray(privateKeySpec.getX());
    } else if (ks instanceof PKCS8EncodedKeySpec) {
      PKCS8EncodedKeySpec pkcs8EncodedKeySpec = (PKCS8EncodedKeySpec)ks;

      try {
        // A software factory parses the PKCS#8 encoding. Only the extracted g, p, q and x are
        // written to the token.
        KeyFactory factory = Pkcs11Provider.GetSoftwareKeyFactory(algorithm);
        DSAPrivateKey key = (DSAPrivateKey)factory.generatePrivate(pkcs8EncodedKeySpec);

        base     = UTIL.UnsignedBigIntegerToByteArray(key.getParams().getG());
        prime    = UTIL.UnsignedBigIntegerToByteArray(key.getParams().getP());
        subprime = UTIL.UnsignedBigIntegerToByteArray(key.getParams().getQ());
        value    = UTIL.UnsignedBigIntegerToByteArray(key.getX());
      } catch (Throwable t) {
        Util.RunError("Unable to decode DSAPrivateKey from PKCS8EncodedKeySpec", t);

        throw new InvalidKeySpecException("Unable to decode DSAPrivateKey from PKCS8EncodedKeySpec: " + t);
      }
    } else {
      // Any other wrapped spec is rejected here, including an X.509 or public-key spec.
      throw new InvalidKeySpecException("KeySpec of Pkcs11KeySpec must be java.security.spec.DSAPrivateKeySpec");
    }

    // Create a PKCS#11 DSAPrivateKey object.
    telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey key = new telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey();
    key.getBase().setByteArrayValue(base);                                  // CKA_BASE
    key.getPrime().setByteArrayValue(prime);                                // CKA_PRIME
    key.getSubprime().setByteArrayValue(subprime);                          // CKA_SUBPRIME
    key.getValue().setByteArrayValue(value);                                // CKA_VALUE

    // Create a SearchTemplate for creating a DSAPrivateKey object on a token.
    SearchTemplate template = new SearchTemplate();
    // The four DSA attributes go in first. Any caller-supplied attributes are added after them.
    template.addAllPresentAttributes(key);

    // Add the key template to the search template.
    telvilia.bale.pkcs11.bridge.objects.Object o = pkcs11KeySpec.getKeyTemplate();
    // The key template is optional. Without it, only the DSA values are in the template passed to
    // createKey.
    if (o != null) {
      template.addAllPresentAttributes(o);
    }

    // Create the PKCS#11 DSAPrivateKey object on the token using the specified object template.
    return (PrivateKey)createKey(template);
  }

  /**
   * Generates a public key object from the specifed key specification.
   * 
   * @param keySpec a Pkcs11KeySpec wrapping a DSAPublicKeySpec or an X509EncodedKeySpec.
   * @return a public key object with the supplied key specification.
   * @throws InvalidKeySpecException if the wrapped key specification is not supported or cannot be decoded.
   * @throws IllegalArgumentException if keySpec is not an instance of Pkcs11KeySpec.
   */
  protected PublicKey makePublicKey(KeySpec keySpec) throws InvalidKeySpecException{
    if (keySpec == null) {
      throw new NullPointerException("null KeySpec");
    }

    if (!(keySpec instanceof Pkcs11KeySpec)) {
      throw new IllegalArgumentException("KeySpec must be instance of telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec");
    }

    pkcs11KeySpec = (Pkcs11KeySpec)keySpec;

    KeySpec ks = pkcs11KeySpec.getKeySpec();
    byte[] base     = null,
           prime    = null,
           subprime = null,
           value    = null;

    if (ks instanceof DSAPublicKeySpec) {
      DSAPublicKeySpec publicKeySpec = (DSAPublicKeySpec)ks;

      base      = UTIL.UnsignedBigIntegerToByteArray(publicKeySpec.getG());
      prime     = UTIL.UnsignedBigIntegerToByteArray(publicKeySpec.getP());
      subprime  = UTIL.UnsignedBigIntegerToByteArray(publicKeySpec.getQ());
      value     = UTIL.UnsignedBigIntegerToByteArray(publicKeySpec.getY());
    } else if (ks instanceof X509EncodedKeySpec) {
      X509EncodedKeySpec x509EncodedKeySpec = (X509EncodedKeySpec)ks;

      try {
        KeyFactory factory = Pkcs11Provider.GetSoftwareKeyFactory(algorithm);
        DSAPublicKey key = (DSAPublicKey)factory.generatePublic(x509EncodedKeySpec);

        base     = UTIL.UnsignedBigIntegerToByteArray(key.getParams().getG());
        prime    = UTIL.UnsignedBigIntegerToByteArray(key.getParams().getP());
        subprime = UTIL.UnsignedBigIntegerToByteArray(key.getParams().getQ());
        value    = UTIL.UnsignedBigIntegerToByteArray(key.getY());
      } catch (Throwable t) {
        Util.RunError("Unable to decode DSAPublicKey from X509EncodedKeySpec", t);

        throw new InvalidKeySpecException("Unable to decode DSAPublicKey from X509EncodedKeySpec: " + t);
      }
    } else {
      // Any other wrapped spec is rejected here, including a PKCS#8 or private-key spec.
      throw new InvalidKeySpecException("KeySpec of Pkcs11KeySpec must be java.security.spec.DSAPublicKeySpec");
    }

    // Create a PKCS#11 DSAPublicKey object.
    telvilia.bale.pkcs11.bridge.objects.DSAPublicKey key = new telvilia.bale.pkcs11.bridge.objects.DSAPublicKey();
    key.getBase().setByteArrayValue(base);                                  // CKA_BASE
    key.getPrime().setByteArrayValue(prime);                                // CKA_PRIME
    key.getSubprime().setByteArrayValue(subprime);                          // CKA_SUBPRIME
    key.getValue().setByteArrayValue(value);                                // CKA_VALUE

    // Create a SearchTemplate for creating a DSAPublicKey object on a token.
    SearchTemplate template = new SearchTemplate();
    template.addAllPresentAttributes(key);

    // Add the key template to the search template.
    telvilia.bale.pkcs11.bridge.objects.Object o = pkcs11KeySpec.getKeyTemplate();
    if (o != null) {
      template.addAllPresentAttributes(o);
    }

    // Create the PKCS#11 DSAPublicKey object on the token using the specified object template.
    return (PublicKey)createKey(template);
  }

  /**
   * Returns the specification for the key in the requested format.
   * 
   * @param key the key from which the specification is to be returned.
   * @param keySpecClass the class of the key specification.
   * 
   * @return a specification for the given key.
   * 
   * @throws InvalidKeySpecException if the class of the key specification is invalid.
   */
  protected KeySpec toKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
    if (key == null) {
      throw new NullPointerException("null Key");
    }

    if (keySpecClass == null) {
      throw new NullPointerException("null keySpecClass");
    }

    // Matched by exact class, so a subclass of a supported spec class falls through to the final
    // else.
    if (keySpecClass == DSAPublicKeySpec.class) {
      if (!(key instanceof Pkcs11PublicKey)) {
        throw new InvalidKeySpecException("Key must be instance of Pkcs11PublicKey to get a RSAPublicKeySpec");
      }

      telvilia.bale.pkcs11.bridge.objects.Key keyObject = ((Pkcs11PublicKey)key).getKeyObject();

      if (!(keyObject instanceof telvilia.bale.pkcs11.bridge.objects.DSAPublicKey)) {
        throw new InvalidKeySpecException("DSAKeyFactory accepts only DSA keys, but the PKCS#11 key object is: " + keyObject);
      }

      telvilia.bale.pkcs11.bridge.objects.DSAPublicKey k = (telvilia.bale.pkcs11.bridge.objects.DSAPublicKey)keyObject;
      // Validate before reading. An absent or sensitive attribute then fails with a named
      // Pkcs11ProviderException instead of producing a spec from unusable bytes.
      validatePublicKey(k);

      byte[] base     = k.getBase().getByteArrayValue();
      byte[] prime    = k.getPrime().getByteArrayValue();
      byte[] subprime = k.getSubprime().getByteArrayValue();
      byte[] value    = k.getValue().getByteArrayValue();

      // DSAPublicKeySpec takes (y, p, q, g), so value comes first and base last. Signum 1 reads
      // each array as an unsigned magnitude: a leading byte 0x80 gives 128, not -128.
      return new DSAPublicKeySpec(new BigInteger(1, value), new BigInteger(1, prime), new BigInteger(1, subprime), new BigInteger(1, base)); 
    } else if (keySpecClass == DSAPrivateKeySpec.class) {
      if (!(key instanceof Pkcs11PrivateKey)) {
        throw new InvalidKeySpecException("Key must be instance of Pkcs11PrivateKey to get a DSAPrivateKeySpec");
      }

      telvilia.bale.pkcs11.bridge.objects.Key keyObject = ((Pkcs11PrivateKey)key).getKeyObject();

      if (!(keyObject instanceof telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey)) {
        throw new InvalidKeySpecException("DSAKeyFacytor accepts only DSA keys, but the PKCS#11 key object in the given key is: " + keyObject);
      }

      telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey k = (telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey)keyObject;
      validatePrivateKey(k);

      byte[] base     = k.getBase().getByteArrayValue();                    // CKA_BASE
      byte[] prime    = k.getPrime().getByteArrayValue();                   // CKA_PRIME
      byte[] subprime = k.getSubprime().getByteArrayValue();                // CKA_SUBPRIME
      byte[] value     = k.getValue().getByteArrayValue();                 // CKA_VALUE

      // Same (x, p, q, g) order and unsigned reading as the public case.
      return new DSAPrivateKeySpec(new BigInteger(1, value), new BigInteger(1, prime), new BigInteger(1, subprime), new BigInteger(1, base)); 
    } else if (keySpecClass == X509EncodedKeySpec.class) {
      if (!(key instanceof Pkcs11PublicKey)) {
        throw new InvalidKeySpecException("Key must be instance of Pkcs11PublicKey to get a X509EncodedKeySpec");
      }

      telvilia.bale.pkcs11.bridge.objects.Key keyObject = ((Pkcs11PublicKey)key).getKeyObject();

      if (!(keyObject instanceof telvilia.bale.pkcs11.bridge.objects.DSAPublicKey)) {
        throw new InvalidKeySpecException("DSAKeyFactory accepts only DSA keys, but the PKCS#11 key object is: " + keyObject);
      }

      telvilia.bale.pkcs11.bridge.objects.DSAPublicKey k = (telvilia.bale.pkcs11.bridge.objects.DSAPublicKey)keyObject;
      validatePublicKey(k);

      try {
        byte[] base     = k.getBase().getByteArrayValue();
        byte[] prime    = k.getPrime().getByteArrayValue();
        byte[] subprime = k.getSubprime().getByteArrayValue();
        byte[] value    = k.getValue().getByteArrayValue();

        DSAPublicKeySpec keySpec = new DSAPublicKeySpec(new BigInteger(1, value), new BigInteger(1, prime), new BigInteger(1, subprime), new BigInteger(1, base)); 

        // The token does not produce the X.509 encoding. The public key is rebuilt in software
        // from the token attributes, and the software factory encodes it.
        KeyFactory factory = Pkcs11Provider.GetSoftwareKeyFactory(algorithm);

        DSAPublicKey publicKey = (DSAPublicKey)factory.generatePublic(keySpec);
        return factory.getKeySpec(publicKey, X509EncodedKeySpec.class); 
      } catch (Throwable t) {
        Util.RunError("Unable to create X509EncodedKeySpec for DSAPublicKey", t);

        throw new InvalidKeySpecException("Unable to create X509EncodedKeySpec for DSAPublicKey: " + t);
      }
    } else if (keySpecClass == PKCS8EncodedKeySpec.class) {
      if (!(key instanceof Pkcs11PrivateKey)) {
        throw new InvalidKeySpecException("Key must be instance of Pkcs11PrivateKey to get a PKCS8EncodedKeySpec");
      }

      telvilia.bale.pkcs11.bridge.objects.Key keyObject = ((Pkcs11PrivateKey)key).getKeyObject();

      if (!(keyObject instanceof telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey)) {
        throw new InvalidKeySpecException("DSAKeyFactory accepts only DSA keys, but the PKCS#11 key object is: " + keyObject);
      }

      telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey k = (telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey)keyObject;
      validatePrivateKey(k);

      try {
        byte[] base     = k.getBase().getByteArrayValue();
        byte[] prime    = k.getPrime().getByteArrayValue();
        byte[] subprime = k.getSubprime().getByteArrayValue();
        byte[] value    = k.getValue().getByteArrayValue();

        DSAPrivateKeySpec keySpec = new DSAPrivateKeySpec(new BigInteger(1, value), new BigInteger(1, prime), new BigInteger(1, subprime), new BigInteger(1, base)); 

        // Same round trip for PKCS#8. The private value x is read out of the token in plain form,
        // which is why validatePrivateKey rejects sensitive attributes.
        KeyFactory factory = Pkcs11Provider.GetSoftwareKeyFactory(algorithm);

        DSAPrivateKey privateKey = (DSAPrivateKey)factory.generatePrivate(keySpec);
        return factory.getKeySpec(privateKey, PKCS8EncodedKeySpec.class); 
      } catch (Throwable t) {
        Util.RunError("Unable to create X509EncodedKeySpec for DSAPrivateKey", t);

        throw new InvalidKeySpecException("Unable to create PKCS8EncodedKeySpec for DSAPrivateKey: " + t);
      }
    } else {
        throw new InvalidKeySpecException("KeySpec must be instance of DSAPublicKeySpec, X509EncodedKeySpec, RSAPrivateKeySpec, DSAPrivateKeySpec or PKCS8EncodedKeySpec");
    }
  }

  /**
   * This method is unsupported by this key factory.
   */
  protected Key translateKey(Key key) throws InvalidKeyException {
    // Always throws UnsupportedOperationException, never InvalidKeyException.
    throw new UnsupportedOperationException("This method is unsupported by this factory.");
  }

  /**
   * Checks that a PKCS#11 DSA private key has base, prime, subprime and value attributes that are present and not sensitive.
   * 
   * @param key the DSAPrivateKey to validate.
   * @throws Pkcs11ProviderException if the DSAPrivateKey object does not contain all the required attributes
   *         or if one or more attributes are sensitive.
   */
  protected void validatePrivateKey(telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey key) throws Pkcs11ProviderException {
    // All four presence checks run before any sensitivity check. A missing attribute is therefore
    // reported even when another attribute is also sensitive.
    if (!key.getBase().isPresent()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object does not possess a base attribute.");
    }
  
    if (!key.getPrime().isPresent()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object does not possess a prime attribute.");
    }
  
    if (!key.getSubprime().isPresent()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object does not possess a subprime attribute.");
    }
  
    if (!key.getValue().isPresent()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object does not possess a value attribute.");
    }
  
    // A sensitive attribute cannot be exported, so none of these keys can be turned back into a
    // key spec.
    if (key.getBase().isSensitive()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object's base attribute is sensitive.");
    }
  
    if (key.getPrime().isSensitive()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object's prime attribute is sensitive.");
    }
  
    if (key.getSubprime().isSensitive()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object's subprime attribute is sensitive.");
    }
  
    if (key.getValue().isSensitive()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object's value attribute is sensitive.");
    }
  }

  /**
   * Checks that a PKCS#11 DSA public key has base, prime, subprime and value attributes that are present and not sensitive.
   * 
   * @param key the DSAPublicKey to validate.
   * @throws Pkcs11ProviderException if the DSAPublicKey object does not contain all the required attributes
   *         or if one or more attributes are sensitive.
   */
  protected void validatePublicKey(telvilia.bale.pkcs11.bridge.objects.DSAPublicKey key) throws Pkcs11ProviderException {
    key.getBase();                        // CKA_BASE
    key.getPrime();                       // CKA_PRIME
    key.getSubprime();                    // CKA_SUBPRIME
    key.getValue();                       // CKA_VALUE

    // Same order as validatePrivateKey: presence of all four first, then sensitivity.
    if (!key.getBase().isPresent()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object does not possess a base attribute.");
    }
  
    if (!key.getPrime().isPresent()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object does not possess a prime attribute.");
    }
  
    if (!key.getSubprime().isPresent()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object does not possess a subprime attribute.");
    }
  
    if (!key.getValue().isPresent()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object does not possess a value attribute.");
    }
  
    if (key.getBase().isSensitive()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object's base attribute is sensitive.");
    }
  
    if (key.getPrime().isSensitive()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object's prime attribute is sensitive.");
    }
  
    if (key.getSubprime().isSensitive()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object's subprime attribute is sensitive.");
    }
  
    if (key.getValue().isSensitive()) {
      throw new Pkcs11ProviderException("The PKCS#11 DSA key object's value attribute is sensitive.");
    }
  }
}
