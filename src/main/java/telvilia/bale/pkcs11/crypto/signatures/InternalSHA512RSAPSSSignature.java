/*
 * Provides SHA512withRSAPSS signatures on a PKCS#11 token. It gives the base class two things: an
 * algorithm name, used to find a software delegate for keys that are not PKCS#11 keys, and a PSS
 * mechanism. That mechanism's parameters come from a caller's Pkcs11SignatureParameterSpec or, if
 * none was set, from fixed defaults. Data streams to the token through the inherited update, sign
 * and verify path, which calls getMechanism whenever it starts a token operation.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.parameters.RSAPkcsPssParameters;

/**
 * This class implements the <code>SHA512withRSAPSS</code> signature algorithm.
 */

public class InternalSHA512RSAPSSSignature extends Pkcs11Signature
{
  protected static String sha512RsaPssAlgorithmName = "SHA512withRSAPSS";
  protected Pkcs11SignatureParameterSpec parameterSpec;
  protected Mechanism mechanism;

  
  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getAlgorithmName()
   */
  protected String getAlgorithmName()
  {
    return sha512RsaPssAlgorithmName;
  }


  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getMechanism()
   */
  protected Mechanism getMechanism()
  {
    if(mechanism==null)
    {
      // Parameters are set on this per-instance clone, so the shared static constant is left
      // unchanged.
      mechanism = (Mechanism)Mechanism.SHA512_RSA_PKCS_PSS.clone();
    }
    if(parameterSpec!=null)
    {
      // The spec is reapplied on every call, so a spec set after init takes effect when the next
      // token operation starts. Its parameters are never null because the spec rejects null.
      mechanism.setParameters( parameterSpec.getParameters() );
    }
    if(mechanism.getParameters()==null)
    {
      // default parameters: SHA-512, MGF type 4, 64 byte salt
	    RSAPkcsPssParameters params = new RSAPkcsPssParameters( Mechanism.SHA512, 
  	    4L, 64L );
      mechanism.setParameters(params);
    }
    return mechanism;
  }


  /**
   * 
   * @see Pkcs11Signature#setParameterSpec(AlgorithmParameterSpec)
   */
  protected void setParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
  {
    // A null argument also fails this test and is rejected here.
    if(params instanceof Pkcs11SignatureParameterSpec==false)
    {
      throw new InvalidAlgorithmParameterException("parametersSpec must be type of Pkcs11SignatureParameterSpec!");
    }
    parameterSpec = (Pkcs11SignatureParameterSpec)params;
  }
	
	
}
