package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * This class implements the <code>RawRSA/X9.31</code> signature
 * algorithm.
 */

public class RSAX931Signature extends Pkcs11BufferedSignature
{
  /**
   * Delegation looks up the software engine by this name when the key is not a PKCS#11 key.
   */
  protected static String x931AlgorithmName = "RawRSAX931";

  
  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getAlgorithmName()
   */
  protected String getAlgorithmName()
  {
    return x931AlgorithmName;
  }

  
  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getMechanism()
   */
  protected Mechanism getMechanism()
  {
    // Buffered: the whole input is passed to one sign or verify call with this mechanism.
    return Mechanism.RSA_X9_31;
  }


}
