package telvilia.bale.pkcs11.crypto.signatures;

import java.security.spec.AlgorithmParameterSpec;

import telvilia.bale.pkcs11.bridge.parameters.Parameters;

/**
 * This class is the Pkcs11SignatureParameterSpec to set parameters 
 * for signature algorithms.
 */

public class Pkcs11SignatureParameterSpec implements AlgorithmParameterSpec
{
  /**
   * Never null, because the constructor and setParameters both reject null. A set spec therefore
   * always replaces the mechanism's parameters.
   */
  protected Parameters parameters;


  /**
	 * Creates a parameter specification for a Pkcs11SignatureParameterSpec.<br>
	 * It must be not <code>null</code>.
	 *
	 * @throws NullPointerException
	 *    if <code>parameters</code> is null
	 */
	public Pkcs11SignatureParameterSpec(Parameters parameters)
	{
    if(parameters==null)
    {
      throw new NullPointerException("null Paramaters");
    }
    this.parameters = parameters;
	}

  /**
   * get the parameters.
   *
   * @return the parameters currently set.
   */
  public Parameters getParameters() 
  {
    // Returns the held object itself, so changing it changes this spec.
    return parameters;
  }

  /**
   * set the parameters to be used for this user-defined signature 
   * parameter. It is not allowed to be <code>null</code>. 
   * 
   * @param parameters The parameters to be used for this user-defined 
   * 									 signature parameter.
   */
  public void setParameters(Parameters parameters) 
  {
    if(parameters==null)
    {
      throw new NullPointerException("null Parameters");
    }
    this.parameters = parameters;
  }

}
