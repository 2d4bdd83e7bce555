/*
 * Binds SHA256withRSAPSS to a private clone of the combined SHA256_RSA_PKCS_PSS mechanism, so no
 * digest name is supplied. getMechanism reapplies a spec's parameters on each call, or installs
 * SHA-256 defaults when none are present.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.parameters.RSAPkcsPssParameters;

public class InternalSHA256RSAPSSSignature extends Pkcs11Signature
{
	protected static String pssAlgorithmName = "SHA256withRSAPSS";
	
	protected Pkcs11SignatureParameterSpec pssParameterSpec;
	protected Mechanism pssMechanism;
	
	protected String getAlgorithmName()
	{
		return pssAlgorithmName;
	}
	
	@Override
	protected Mechanism getMechanism()
	{
		if (pssMechanism == null)
		{
			// The clone is made once per instance and keeps parameter changes away from the shared
			// constant.
			pssMechanism = (Mechanism) Mechanism.SHA256_RSA_PKCS_PSS.clone();
		}
		
		if (pssParameterSpec != null)
		{
			pssMechanism.setParameters(pssParameterSpec.getParameters());
		}
		
		// This covers the cases of no spec and of a spec with null parameters; the defaults then
		// persist.
		if (pssMechanism.getParameters() == null)
		{
			// default parameters
			RSAPkcsPssParameters params = new RSAPkcsPssParameters(
					Mechanism.SHA256, 
					2L, 
	                32L
	                );
			pssMechanism.setParameters(params);
		}
		return pssMechanism;
	}
	
	@Override
	protected void setParameterSpec(AlgorithmParameterSpec parametersSpec)
			throws InvalidAlgorithmParameterException
	{
		// Since null fails instanceof, a null spec throws here.
		if (!(parametersSpec instanceof Pkcs11SignatureParameterSpec))
		{
			throw new InvalidAlgorithmParameterException(
					"parametersSpec must be type of Pkcs11SignatureParameterSpec!");
		}
		
		pssParameterSpec = (Pkcs11SignatureParameterSpec) parametersSpec;
	}
}
