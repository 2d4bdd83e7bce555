package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * This class implements the <code>RawRSA/PKCS1</code> signature
 * algorithm.
 */

public class RSAPKCS1Signature extends Pkcs11BufferedSignature
{
  /**
   * Name used to look up the software engine when the key is not a PKCS#11 key.
   */
  protected static String rsaAlgorithmName = "RawRSA";


  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getAlgorithmName()
   */
  protected String getAlgorithmName()
  {
    return rsaAlgorithmName;
  }

  
  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getMechanism()
   */
  protected Mechanism getMechanism()
  {
    // Buffered: the whole message goes to the token in one call with this mechanism.
    return Mechanism.RSA_PKCS;
  }


}
