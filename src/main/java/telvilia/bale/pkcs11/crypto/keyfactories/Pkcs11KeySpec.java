package telvilia.bale.pkcs11.crypto.keyfactories;

import java.security.spec.KeySpec;

import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.spec.Pkcs11Spec;

/**
 * A key specification for the PKCS#11 key factories: the plain key specification to put on the
 * token, the token manager, an optional template whose present attributes are added to the new
 * key object, and the session mode to create it in.
 */
public class Pkcs11KeySpec extends Pkcs11Spec
{
	protected KeySpec keySpec;
	protected telvilia.bale.pkcs11.bridge.objects.Object keyTemplate;

	/**
	 * The template may be null.
	 */
	public Pkcs11KeySpec(KeySpec keySpec, TokenManager tokenManager,
					telvilia.bale.pkcs11.bridge.objects.Object keyTemplate,
					boolean useROSession, boolean useUserSession)
	{
		super(tokenManager, useROSession, useUserSession);
		if (keySpec == null) {
			throw new NullPointerException("null KeySpec");
		}
		this.keySpec = keySpec;
		this.keyTemplate = keyTemplate;
	}

	public KeySpec getKeySpec() { return keySpec; }

	public telvilia.bale.pkcs11.bridge.objects.Object getKeyTemplate() { return keyTemplate; }
}
