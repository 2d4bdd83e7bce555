/*
 * Converts Diffie-Hellman keys between JCA key specs and PKCS#11 key objects. makePrivateKey and
 * makePublicKey unwrap a Pkcs11KeySpec that holds either a DH component spec or an encoded spec
 * (PKCS#8 or X.509). Encoded forms are decoded through a software DH KeyFactory from
 * Pkcs11Provider. The base, prime and value are written into a bridge DH key object, merged with
 * the spec's optional key template into a SearchTemplate and passed to createKey. toKeySpec goes
 * the other way: it reads the three attributes back after validation and, for encoded formats,
 * builds a software key so the software factory does the encoding.
 */
package telvilia.bale.pkcs11.crypto.keyfactories;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

import telvilia.bale.pkcs11.bridge.UTIL;
import telvilia.bale.pkcs11.bridge.objects.ByteArrayAttribute;
import telvilia.bale.pkcs11.bridge.objects.SearchTemplate;
import telvilia.bale.pkcs11.crypto.Pkcs11Provider;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.Util;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PrivateKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PublicKey;

public class DHKeyFactory extends Pkcs11KeyFactory
{


  /**
   * Serves as the name returned by getKeyAlgorithm and selects the software KeyFactory used to
   * decode and encode DER forms.
   */
  protected static String algorithm = "DH";

  protected String getKeyAlgorithm() {
    return algorithm;
  }

  // ------------------------------------------------------------------------
  //               Key Creation Routines
  // ------------------------------------------------------------------------
  
  protected java.security.PrivateKey makePrivateKey(KeySpec keySpec) throws InvalidKeySpecException
  {
    // A null spec gives NullPointerException and a spec of the wrong wrapper type gives
    // IllegalArgumentException; neither is an InvalidKeySpecException.
    if (keySpec == null)
      throw new NullPointerException("null KeySpec");
    if (!(keySpec instanceof telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec))
      throw new IllegalArgumentException("KeySpec must be instance of telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec");
    // The cast wrapper is kept in the pkcs11KeySpec field and read back below for both its inner
    // spec and its key template.
    pkcs11KeySpec = (Pkcs11KeySpec)keySpec;

    KeySpec actualKeySpec = pkcs11KeySpec.getKeySpec();
    PKCS8EncodedKeySpec pkcs8Spec = null;
    BigInteger g = null, p = null, x = null;
    // A component spec supplies the private value x, the prime p and the base g directly, with no
    // decoding.
    if (actualKeySpec instanceof javax.crypto.spec.DHPrivateKeySpec)
    {
      javax.crypto.spec.DHPrivateKeySpec dhKeySpec = (javax.crypto.spec.DHPrivateKeySpec)actualKeySpec;
      g = dhKeySpec.getG();
      p = dhKeySpec.getP();
      x = dhKeySpec.getX();
    }
    else if (actualKeySpec instanceof PKCS8EncodedKeySpec)
    {
      pkcs8Spec = (PKCS8EncodedKeySpec)actualKeySpec;
      pkcs8Spec.getEncoded();
      // These zeros never reach the token: decoding either overwrites all three or throws.
      g = BigInteger.ZERO;
      p = BigInteger.ZERO;
      x = BigInteger.ZERO;
      try
      {
        // Any Throwable is logged through Util.RunError and rethrown as InvalidKeySpecException,
        // including a ClassCastException when the decoded key is not a DHPrivateKey. The cause
        // survives only as text in the message.
        java.security.KeyFactory SWKF = Pkcs11Provider.GetSoftwareKeyFactory(algorithm);
        DHPrivateKey DHPriv = (DHPrivateKey) SWKF.generatePrivate(pkcs8Spec);
        x = DHPriv.getX();
        p = DHPriv.getParams().getP();
        g = DHPriv.getParams().getG();
      }
      catch (Throwable t)
      {
        Util.RunError("Unable to decode DHPrivateKey from PKCS8EncodedKeySpec", t);
        throw new InvalidKeySpecException("Unable to decode DHPrivateKey from PKCS8EncodedKeySpec: " + t);
      }
    }
    else
    {
      throw new InvalidKeySpecException("KeySpec of Pkcs11KeySpec must be java.security.spec.DHPrivateKeySpec");
    }

    // toKeySpec reads these arrays back with new BigInteger(1, bytes), treating them as unsigned
    // big-endian magnitudes.
    byte[] _g = UTIL.UnsignedBigIntegerToByteArray(g);
    byte[] _p = UTIL.UnsignedBigIntegerToByteArray(p);
    byte[] _x = UTIL.UnsignedBigIntegerToByteArray(x);

    // The mapping is base = g, prime = p and value = x; toKeySpec and both validate methods rely
    // on the same mapping.
    telvilia.bale.pkcs11.bridge.objects.DHPrivateKey privateKey = new telvilia.bale.pkcs11.bridge.objects.DHPrivateKey();
    privateKey.getBase().setByteArrayValue(_g);
    privateKey.getPrime().setByteArrayValue(_p);
    privateKey.getValue().setByteArrayValue(_x);

    // Here the key's own attributes are added before the template's, while makePublicKey adds the
    // template first.
    SearchTemplate st = new SearchTemplate();
    st.addAllPresentAttributes(privateKey);

    telvilia.bale.pkcs11.bridge.objects.Object keyTemplate = pkcs11KeySpec.getKeyTemplate();
    // A null template is allowed, and then only the attributes present on privateKey form the
    // search template.
    if (keyTemplate != null)
      st.addAllPresentAttributes(keyTemplate);

    // The object returned by the inherited createKey is cast, so anything that is not a PrivateKey
    // raises ClassCastException.
    return (java.security.PrivateKey)createKey(st);
  }

  protected java.security.PublicKey makePublicKey(KeySpec keySpec) throws InvalidKeySpecException
  {
    // The preconditions match makePrivateKey: null gives NullPointerException and a
    // non-Pkcs11KeySpec gives IllegalArgumentException.
    if (keySpec == null)
      throw new NullPointerException("null KeySpec");
    if (!(keySpec instanceof Pkcs11KeySpec))
      throw new IllegalArgumentException("KeySpec must be instance of telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec");
    pkcs11KeySpec = (Pkcs11KeySpec)keySpec;

    KeySpec actualKeySpec = pkcs11KeySpec.getKeySpec();
    X509EncodedKeySpec x509KeySpec = null;
    BigInteger g = null, p = null, y = null;
    // A component spec supplies the public value y, the prime p and the base g.
    if (actualKeySpec instanceof javax.crypto.spec.DHPublicKeySpec)
    {
      javax.crypto.spec.DHPublicKeySpec dhKeySpec = (javax.crypto.spec.DHPublicKeySpec)actualKeySpec;
      g = dhKeySpec.getG();
      p = dhKeySpec.getP();
      y = dhKeySpec.getY();
    }
    else if (actualKeySpec instanceof X509EncodedKeySpec)
    {
      x509KeySpec = (X509EncodedKeySpec)actualKeySpec;
      // As on the private path, these zeros are replaced after decoding or discarded when decoding
      // throws.
      g = BigInteger.ZERO;
      p = BigInteger.ZERO;
      y = BigInteger.ZERO;
      try 
      {
        // The software factory parses the X.509 SubjectPublicKeyInfo encoding. Any failure,
        // including a non-DH key, is logged and turned into InvalidKeySpecException.
        KeyFactory SWKF = Pkcs11Provider.GetSoftwareKeyFactory(algorithm);
        DHPublicKey DHPub = (DHPublicKey) SWKF.generatePublic(x509KeySpec);
        y = DHPub.getY();
        p = DHPub.getParams().getP();
        g = DHPub.getParams().getG();
      }
      catch (Throwable t)
      {
        Util.RunError("Unable to decode DHPublicKey from X509EncodedKeySpec", t);
        throw new InvalidKeySpecException("Unable to decode DHPublicKey from X509EncodedKeySpec: " + t);
      }
    }
    else
    {
      throw new InvalidKeySpecException("KeySpec of Pkcs11KeySpec must be java.security.spec.DHPublicKeySpec");
    }

    byte[] _g = UTIL.UnsignedBigIntegerToByteArray(g);
    byte[] _p = UTIL.UnsignedBigIntegerToByteArray(p);
    byte[] _y = UTIL.UnsignedBigIntegerToByteArray(y);

    // Here value holds the public y, mirroring how the private path stores x.
    telvilia.bale.pkcs11.bridge.objects.DHPublicKey publicKey = new telvilia.bale.pkcs11.bridge.objects.DHPublicKey();
    publicKey.getBase().setByteArrayValue(_g);
    publicKey.getPrime().setByteArrayValue(_p);
    publicKey.getValue().setByteArrayValue(_y);

    SearchTemplate st = new SearchTemplate();

    telvilia.bale.pkcs11.bridge.objects.Object keyTemplate = pkcs11KeySpec.getKeyTemplate();
    if (keyTemplate != null)
      st.addAllPresentAttributes(keyTemplate);
    // The key's base, prime and value are added after the template attributes.
    st.addAllPresentAttributes(publicKey);

    return (java.security.PublicKey)createKey(st);
  }


  /**
   * Resolves the four spec classes once, when the class loads. The fields below have no
   * initializers, so these assignments are not undone even though the declarations come later. A
   * missing class becomes NoClassDefFoundError and fails class initialization.
   */
  static 
  {
    dhPublicKeySpecClass = classForName("javax.crypto.spec.DHPublicKeySpec");
    dhPrivateKeySpecClass = classForName("javax.crypto.spec.DHPrivateKeySpec");
    x509KeySpecClass = classForName("java.security.spec.X509EncodedKeySpec");
    pkcs8KeySpecClass = classForName("java.security.spec.PKCS8EncodedKeySpec");
  }
  
  static Class dhPublicKeySpecClass;
  static Class dhPrivateKeySpecClass;
  static Class x509KeySpecClass;
  static Class pkcs8KeySpecClass;

  /**
   * Dispatches on the requested class by identity (==), so only these exact four classes match and
   * subclasses fall through to the final error. Each branch checks the JCA wrapper type, then the
   * bridge key object type, then validates the attributes, and only then reads them.
   */
  protected KeySpec toKeySpec(Key key, Class keySpec) throws InvalidKeySpecException
  {
    // Null key and null class are rejected with NullPointerException before any dispatch.
    if (key == null) throw new NullPointerException("null Key");
    if (keySpec == null) throw new NullPointerException("null keySpecClass");

    KeySpec spec = null;

    if (keySpec == dhPublicKeySpecClass)
    {
      if (!(key instanceof Pkcs11PublicKey))
        throw new InvalidKeySpecException("Key must be instance of Pkcs11PublicKey to get a DHPublicKeySpec");

      telvilia.bale.pkcs11.bridge.objects.Key keyObj = ((Pkcs11PublicKey)key).getKeyObject();

      if (!(keyObj instanceof telvilia.bale.pkcs11.bridge.objects.DHPublicKey))
        throw new InvalidKeySpecException("DHKeyFactory accepts only DH keys, but the PKCS#11 key object is: " + keyObj);

      telvilia.bale.pkcs11.bridge.objects.DHPublicKey DHKey = (telvilia.bale.pkcs11.bridge.objects.DHPublicKey)keyObj;

      // Validation runs before any attribute is read, so a missing or sensitive attribute stops
      // the call before any BigInteger is built.
      validatePublicKey(DHKey);

      byte[] _g = DHKey.getBase().getByteArrayValue();
      byte[] _p = DHKey.getPrime().getByteArrayValue();
      byte[] _y = DHKey.getValue().getByteArrayValue();

      // The signum of 1 keeps the high bit from making values negative: a one-byte value 0xFF
      // becomes 255 rather than -1. The constructor order is (y, p, g), unlike the order the
      // attributes are read in.
      spec = new javax.crypto.spec.DHPublicKeySpec(new BigInteger(1, _y), new BigInteger(1, _p), new BigInteger(1, _g));
    }
    else if (keySpec == dhPrivateKeySpecClass)
    {
      if (!(key instanceof Pkcs11PrivateKey))
        throw new InvalidKeySpecException("Key must be instance of Pkcs11PrivateKey to get a DHPrivateKeySpec");

      telvilia.bale.pkcs11.bridge.objects.Key keyObj = ((Pkcs11PrivateKey)key).getKeyObject();

      if (!(keyObj instanceof telvilia.bale.pkcs11.bridge.objects.DHPrivateKey))
        throw new InvalidKeySpecException("DHKeyFactory accepts only DH keys, but the PKCS#11 key object is: " + keyObj);

      telvilia.bale.pkcs11.bridge.objects.DHPrivateKey DHKey = (telvilia.bale.pkcs11.bridge.objects.DHPrivateKey)keyObj;

      validatePrivateKey(DHKey);

      byte[] _g = DHKey.getBase().getByteArrayValue();
      byte[] _p = DHKey.getPrime().getByteArrayValue();
      byte[] _x = DHKey.getValue().getByteArrayValue();

      // This uses the same unsigned conversion as the public branch, with the private value x
      // first.
      spec = new javax.crypto.spec.DHPrivateKeySpec(new BigInteger(1, _x), new BigInteger(1, _p), new BigInteger(1, _g));
    }
    else if (keySpec == x509KeySpecClass)
    {
      if (!(key instanceof Pkcs11PublicKey))
        throw new InvalidKeySpecException("Key must be instance of Pkcs11PublicKey to get a X509EncodedKeySpec");

      telvilia.bale.pkcs11.bridge.objects.Key keyObj = ((Pkcs11PublicKey)key).getKeyObject();

      if (!(keyObj instanceof telvilia.bale.pkcs11.bridge.objects.DHPublicKey))
        throw new InvalidKeySpecException("DHKeyFactory accepts only DH keys, but the PKCS#11 key object is: " + keyObj);

      telvilia.bale.pkcs11.bridge.objects.DHPublicKey DHKey = (telvilia.bale.pkcs11.bridge.objects.DHPublicKey)keyObj;

      validatePublicKey(DHKey);

      try 
      {
        byte[] _g = DHKey.getBase().getByteArrayValue();
        byte[] _p = DHKey.getPrime().getByteArrayValue();
        byte[] _y = DHKey.getValue().getByteArrayValue();

        // The token object cannot produce DER itself, so a software DHPublicKey is built from the
        // components. The software factory's getKeySpec then yields the X.509 encoding.
        DHPublicKeySpec tempKeySpec = new DHPublicKeySpec(new BigInteger(1, _y), new BigInteger(1, _p), new BigInteger(1, _g));

        KeyFactory SWFactory = Pkcs11Provider.GetSoftwareKeyFactory(algorithm);
        DHPublicKey tempKey = (DHPublicKey) SWFactory.generatePublic(tempKeySpec);
        spec = SWFactory.getKeySpec(tempKey, x509KeySpecClass);
      }
      catch (Throwable t)
      {
        Util.RunError("Unable to create X509EncodedKeySpec for DHPublicKey", t);
        throw new InvalidKeySpecException("Unable to create X509EncodedKeySpec for DHPublicKey: " + t);
      }
    }
    else if (keySpec == pkcs8KeySpecClass)
    {
      if (!(key instanceof Pkcs11PrivateKey))
        throw new InvalidKeySpecException("Key must be instance of Pkcs11PrivateKey to get a PKCS8EncodedKeySpec");

      telvilia.bale.pkcs11.bridge.objects.Key keyObj = ((Pkcs11PrivateKey)key).getKeyObject();

      if (!(keyObj instanceof telvilia.bale.pkcs11.bridge.objects.DHPrivateKey))
        throw new InvalidKeySpecException("DHKeyFactory accepts only DH keys, but the PKCS#11 key object is: " + keyObj);

      telvilia.bale.pkcs11.bridge.objects.DHPrivateKey DHKey = (telvilia.bale.pkcs11.bridge.objects.DHPrivateKey)keyObj;
      
      validatePrivateKey(DHKey);

      try 
      {
        byte[] _g = DHKey.getBase().getByteArrayValue();
        byte[] _p = DHKey.getPrime().getByteArrayValue();
        byte[] _x = DHKey.getValue().getByteArrayValue();

        DHPrivateKeySpec tempKeySpec = new DHPrivateKeySpec(new BigInteger(1, _x), new BigInteger(1, _p), new BigInteger(1, _g));

        // The literal "DH" names the same algorithm as the algorithm field used elsewhere.
        KeyFactory SWFactory = Pkcs11Provider.GetSoftwareKeyFactory("DH");
        DHPrivateKey tempKey = (DHPrivateKey) SWFactory.generatePrivate(tempKeySpec);
        // Failures here, such as a prime the software provider rejects, are logged and rethrown as
        // InvalidKeySpecException.
        spec = SWFactory.getKeySpec(tempKey, pkcs8KeySpecClass);
      }
      catch (Throwable t)
      {
        Util.RunError("Unable to create PKCS8EncodedKeySpec for DHPrivateKey", t);
        throw new InvalidKeySpecException("Unable to create PKCS8EncodedKeySpec for DHPrivateKey: " + t);
      }
    }
    else
      throw new InvalidKeySpecException("Key spec class is invalid. It must be of either DHPublicKeySpec, DHPrivateKeySpec, X509EncodedKeySpec or PKCS8EncodedKeySpec.");

    return spec;
  }

  /*
    Cannot be implemented (unsupported)
  */
  protected java.security.Key translateKey(java.security.Key key) throws InvalidKeyException
  {
    // The exception is unchecked, so callers expecting only InvalidKeyException will not catch it.
    throw new UnsupportedOperationException("This method is unsupported by this factory.");
  }



  // ------------------------------------------------------------------------
  //                 Helper Methods:
  // ------------------------------------------------------------------------

  protected void validatePrivateKey(telvilia.bale.pkcs11.bridge.objects.DHPrivateKey privateKey)  throws Pkcs11ProviderException
  {
    // Presence of all three attributes is checked before any sensitivity check, so a key that is
    // both incomplete and sensitive reports the missing attribute first.
    ByteArrayAttribute base = privateKey.getBase();
    ByteArrayAttribute prime = privateKey.getPrime();
    ByteArrayAttribute value = privateKey.getValue();

    if (!base.isPresent()) throw new Pkcs11ProviderException("The PKCS#11 DH key object does not possess a base attribute.");
    if (!prime.isPresent()) throw new Pkcs11ProviderException("The PKCS#11 DH key object does not possess a prime attribute.");
    if (!value.isPresent()) throw new Pkcs11ProviderException("The PKCS#11 DH key object does not possess a value attribute.");

    // A sensitive attribute cannot be read back from the token, so conversion stops with
    // Pkcs11ProviderException rather than building a spec from unreadable data.
    if (base.isSensitive()) throw new Pkcs11ProviderException("The PKCS#11 DH key object's base attribute is sensitive.");
    if (prime.isSensitive()) throw new Pkcs11ProviderException("The PKCS#11 DH key object's prime attribute is sensitive.");
    if (value.isSensitive()) throw new Pkcs11ProviderException("The PKCS#11 DH key object's value attribute is sensitive.");
  }

  /**
   * Applies the same presence-then-sensitivity checks as validatePrivateKey, to the public key's
   * base, prime and value.
   */
  protected void validatePublicKey(telvilia.bale.pkcs11.bridge.objects.DHPublicKey publicKey) throws Pkcs11ProviderException
  {
    ByteArrayAttribute base = publicKey.getBase();
    ByteArrayAttribute prime = publicKey.getPrime();
    ByteArrayAttribute value = publicKey.getValue();

    if (!base.isPresent()) throw new Pkcs11ProviderException("The PKCS#11 DH key object does not possess a base attribute.");
    if (!prime.isPresent()) throw new Pkcs11ProviderException("The PKCS#11 DH key object does not possess a prime attribute.");
    if (!value.isPresent()) throw new Pkcs11ProviderException("The PKCS#11 DH key object does not possess a value attribute.");

    if (base.isSensitive()) throw new Pkcs11ProviderException("The PKCS#11 DH key object's base attribute is sensitive.");
    if (prime.isSensitive()) throw new Pkcs11ProviderException("The PKCS#11 DH key object's prime attribute is sensitive.");
    if (value.isSensitive()) throw new Pkcs11ProviderException("The PKCS#11 DH key object's value attribute is sensitive.");
  }

  /**
   * Wraps Class.forName so the static initializer needs no try block, turning the checked
   * ClassNotFoundException into an Error that carries the same message.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
