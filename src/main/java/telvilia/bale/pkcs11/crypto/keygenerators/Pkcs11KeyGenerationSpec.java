/*
 * Bundles a secret key template with the token manager, read-only session flag and private flag
 * held by the Pkcs11Spec superclass, so the whole set can be passed to a key generator's
 * engineInit as one AlgorithmParameterSpec.
 */
package telvilia.bale.pkcs11.crypto.keygenerators;

import java.security.spec.AlgorithmParameterSpec;

import telvilia.bale.pkcs11.bridge.objects.SecretKey;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.spec.Pkcs11Spec;

public class Pkcs11KeyGenerationSpec extends Pkcs11Spec implements AlgorithmParameterSpec
{
	protected SecretKey keyTemplate;
	public Pkcs11KeyGenerationSpec(TokenManager tokenManager, SecretKey template,
					boolean useROSession, boolean isPrivate)
	{ 
		super(tokenManager, useROSession, isPrivate);
		this.keyTemplate = template;    
	}

	public SecretKey getKeyTemplate() { return keyTemplate; }
}
