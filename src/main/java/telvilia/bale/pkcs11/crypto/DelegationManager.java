package telvilia.bale.pkcs11.crypto;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * This interface represents the delegation of cryptographic services to software
 * crypto provider and/or to another hardware cryptographic component
 */
public interface DelegationManager 
{
  /**
   * Gets a Cipher object that implements the specified transformation.
   *
   * @param algorithm the name of the transformation,
   * e.g., DES/CBC/PKCS5Padding.
   * See the Cipher section in the
   * Java Cryptography Architecture API Specification &amp; Reference
   * for information about standard transformation names.
   *
   * @return a cipher that implements the requested transformation
   *
   */
  public Cipher getCipher(String algorithm);
  /**
   * Generates a KeyAgreement object that implements the specified algorithm.
   *
   * @param algorithm the standard name  of the requested key agreement algorithm. See the KeyAgreement section in the Java Cryptography Architecture API Specification & Reference  for information about standard algorithm names.
   *
   * @return the new KeyAgreement object
   */
  public KeyAgreement getKeyAgreement(String algorithm);
  /**
   * Generates a KeyFactory object that implements the specified algorithm.
   *
   * @param algorithm the name of the requested key factory algorithm. See the KeyFactory section in the Java Cryptography Architecture API Specification & Reference  for information about standard algorithm names.
   *
   * @return the new KeyFactory object
   *
   */
  public KeyFactory getKeyFactory(String algorithm);
  /**
   * Returns a Mac object that implements the specified MAC algorithm.
   *
   * @param algorithm the standard name of the requested MAC algorithm.
   * See the Mac section in the
   * Java Cryptography Architecture Standard Algorithm Name Documentation
   * for information about standard algorithm names.
   *
   * @return the new Mac object.
   *
   *@see java.security.Provider
   *
   */
  public Mac getMac(String algorithm);
  /**
   * Returns a MessageDigest object that implements
   * the specified digest algorithm.
   *
   * @param algorithm the name of the algorithm
   * requested.  See the Java Cryptography Architecture API Specification &amp; Reference
   *for information about standard algorithm names.
   *
   *
   * @return the new MessageDigest object
   */
  public MessageDigest getMessageDigest(String algorithm);
  /**
   * Generates a SecretKeyFactory object that implements the specified algorithm.
   *
   * @param algorithm the standard name of the requested secret key factory algorithm.
   * See the SecretKeyFactory section in the Java Cryptography Architecture Standard Algorithm Name Documentation for information about standard algorithm names.
   *
   * @return the new SecretKeyFactory object
   */
  public SecretKeyFactory getSecretKeyFactory(String algorithm);
  /**
   * Generates a SecureRandom object that implements the specified Random Number Generator (RNG) algorithm.
   *
   * @param algorithm the name of the RNG algorithm. See the SecureRandom section in the Java Cryptography Architecture API Specification & Reference  for information about standard RNG algorithm names.
   *
   * @return the new SecureRandom object
   *
   *@see java.security.Provider
   */
  public SecureRandom getSecureRandom(String algorithm);
  /**
   * Returns a Signature object that implements the specified signature algorithm.
   *
   * @param algorithm the standard string name of the algorithm. See the Signature section in the Java Cryptography Architecture API Specification & Reference  for information about standard algorithm names.
   *
   * @return the new Signature object
   */
  public Signature getSignature(String algorithm);
}
