package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * This class implements the <code>RawRSA/X.509</code> signature
 * algorithm.
 */

public class RSASignature extends Pkcs11BufferedSignature
{
  /**
   * Software algorithm name looked up through the delegation manager for keys that are not PKCS#11
   * keys.
   */
  protected static String x509AlgorithmName = "RawRSAX509";

  
  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getAlgorithmName()
   */
  protected String getAlgorithmName()
  {
    return x509AlgorithmName;
  }

  
  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getMechanism()
   */
  protected Mechanism getMechanism()
  {
    // Buffered: the token receives the whole message at once with this mechanism.
    return Mechanism.RSA_X_509;
  }


}
