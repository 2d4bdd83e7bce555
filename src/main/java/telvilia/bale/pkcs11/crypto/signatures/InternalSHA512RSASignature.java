package telvilia.bale.pkcs11.crypto.signatures;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * This class implements the <code>SHA512withRSA</code> signature algorithm.
 */

public class InternalSHA512RSASignature extends Pkcs11Signature
{
  protected static String sha512RsaAlgorithmName = "SHA512withRSA";

  
  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getAlgorithmName()
   */
  protected String getAlgorithmName()
  {
    return sha512RsaAlgorithmName;
  }


  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getMechanism()
   */
  protected Mechanism getMechanism()
  {
    // The shared constant is returned unchanged because no parameters are set on it; the input is
    // streamed to the token through signUpdate/verifyUpdate.
    return Mechanism.SHA512_RSA_PKCS;
  }

	
}
