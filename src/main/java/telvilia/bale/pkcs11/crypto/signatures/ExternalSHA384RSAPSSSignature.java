/*
 * Supplies its ExternalDigestSignature base with SHA-384 RSA-PSS signing: the digest name, the raw
 * RSA_PKCS_PSS mechanism and its PSS parameters. getMechanism copies the parameters of any spec
 * set through setParameterSpec on each call; when there are none, it installs fixed SHA-384
 * defaults that then remain.
 */
package telvilia.bale.pkcs11.crypto.signatures;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.parameters.RSAPkcsPssParameters;

public class ExternalSHA384RSAPSSSignature extends ExternalDigestSignature
{
	protected static String digestName = "SHA-384";
	protected static String pssAlgorithmName = "SHA384withRSAPSS";
	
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
			// The clone is created once per instance, so setParameters never touches the shared
			// constant.
			pssMechanism = (Mechanism) Mechanism.RSA_PKCS_PSS.clone();
		}
		
		if (pssParameterSpec != null)
		{
			pssMechanism.setParameters(pssParameterSpec.getParameters());
		}
		
		// This covers both the no-spec case and a spec with null parameters; later calls keep
		// these defaults.
		if (pssMechanism.getParameters() == null)
		{
			// default parameters
			RSAPkcsPssParameters params = new RSAPkcsPssParameters(
					Mechanism.SHA384, 
					3L, 
	                48L
	                );
			pssMechanism.setParameters(params);
		}
		return pssMechanism;
	}
	
	protected String getDigestName()
	{
		return digestName;
	}
	
	@Override
	protected void setParameterSpec(AlgorithmParameterSpec parametersSpec)
			throws InvalidAlgorithmParameterException
	{
		// A null spec is not an instance of anything, so it is rejected here as well.
		if (!(parametersSpec instanceof Pkcs11SignatureParameterSpec))
		{
			throw new InvalidAlgorithmParameterException(
					"parametersSpec must be type of Pkcs11SignatureParameterSpec!");
		}
		
		pssParameterSpec = (Pkcs11SignatureParameterSpec) parametersSpec;
	}
}
