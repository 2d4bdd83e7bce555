/*
 * Provides raw RSA-PSS signing and verification on a PKCS#11 token. It buffers all input through
 * the inherited Pkcs11BufferedSignature and passes it to the token in a single sign or verify
 * call. The base class calls getMechanism each time it starts a token operation. That mechanism
 * carries PSS parameters from a caller's Pkcs11SignatureParameterSpec or, if none was given, fixed
 * defaults.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.parameters.RSAPkcsPssParameters;

/**
 * This class implements the <code>RawRSA/PSS</code> signature
 * algorithm.
 */

public class RSAPSSSignature extends Pkcs11BufferedSignature
{
  protected static String rawPssAlgorithmName = "RawRSAPSS";
  protected Pkcs11SignatureParameterSpec parameterSpec;
  protected Mechanism mechanism;

  
  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getAlgorithmName()
   */
  protected String getAlgorithmName()
  {
    return rawPssAlgorithmName;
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
      // The clone keeps these parameter changes off the shared static constant.
      mechanism = (Mechanism)Mechanism.RSA_PKCS_PSS.clone();
    }
    if(parameterSpec!=null)
    {
      mechanism.setParameters( parameterSpec.getParameters() );
    }
    // Reached only while no spec has been set. These defaults stay in the cached mechanism until a
    // spec replaces them.
    if(mechanism.getParameters()==null)
    {
      // default parameters: SHA-1, MGF type 1, 20 byte salt
      RSAPkcsPssParameters params = new RSAPkcsPssParameters( 
      	 Mechanism.SHA_1, 
  	    1L, 20L );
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
    // A null argument also fails this check.
    if(params instanceof Pkcs11SignatureParameterSpec==false)
    {
      throw new InvalidAlgorithmParameterException("algorithmparameterspec must be instance of Pkcs11SignatureParameterSpec");
    }
    parameterSpec = (Pkcs11SignatureParameterSpec)params;
  }
  
}
