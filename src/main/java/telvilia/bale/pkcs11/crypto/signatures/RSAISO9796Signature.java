package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * This class implements the <code>RawRSA/ISO9796</code> signature
 * algorithm.
 */

public class RSAISO9796Signature extends Pkcs11BufferedSignature
{
  /**
   * This is the delegation key; a name the delegation manager lacks makes delegation throw
   * Pkcs11ProviderException.
   */
  protected static String algorithmName = "RawRSAIso9796";


  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getAlgorithmName()
   */
  protected String getAlgorithmName()
  {
    return algorithmName;
  }

  
  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getMechanism()
   */
  protected Mechanism getMechanism()
  {
    // As a buffered subclass, all input reaches the token in a single sign or verify call.
    return Mechanism.RSA_9796;
  }


}
