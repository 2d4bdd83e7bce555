package telvilia.bale.pkcs11.crypto.keygenerators;

import telvilia.bale.pkcs11.bridge.objects.SecretKey;
import telvilia.bale.pkcs11.crypto.TokenManager;

/**
 * Provides the specification for generating keys based
 * on deriving a key from a base key.
 */
public class Pkcs11KeyDerivationSpec extends Pkcs11KeyGenerationSpec
{
	/**
	 * The existing token key that the derived key is computed from.
	 */
	protected SecretKey baseKey;

	/**
	 * The template describes the derived key, while the base key is its input.
	 */
	public Pkcs11KeyDerivationSpec(TokenManager inManager,SecretKey inBaseKey,
		SecretKey inKeyTemplate,boolean useROMode,boolean inIsPrivate) { 
		super(inManager,inKeyTemplate,useROMode,inIsPrivate);  
		baseKey = inBaseKey;
	 
	}

	public SecretKey getBaseKey() { return baseKey; }
}
