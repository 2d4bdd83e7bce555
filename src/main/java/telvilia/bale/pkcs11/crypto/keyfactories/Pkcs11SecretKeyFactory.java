package telvilia.bale.pkcs11.crypto.keyfactories;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Base of the PKCS#11 secret key factories: a subclass turns the key specification of a
 * {@link Pkcs11KeySpec} into a template, which is created on the spec's token.
 */
public abstract class Pkcs11SecretKeyFactory extends SecretKeyFactorySpi
{
	/**
	 * The spec of the last createSecretKey call.
	 */
	protected Pkcs11KeySpec pkcs11KeySpec;

	protected abstract SecretKey createSecretKey(KeySpec spec) throws InvalidKeySpecException;

	protected abstract KeySpec convertToKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException;

	protected abstract SecretKey translateSecretKey(SecretKey key) throws InvalidKeyException;

	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException
	{
		return createSecretKey(keySpec);
	}

	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException
	{
		return convertToKeySpec(key, keySpec);
	}

	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException
	{
		return translateSecretKey(key);
	}

	/**
	 * Creates the key object of the template on the token of the current spec and returns it as
	 * a key of this provider.
	 */
	protected java.security.Key isKeyObjectSupported(telvilia.bale.pkcs11.bridge.objects.Object template)
	{
		return Pkcs11KeyFactory.CreateKey(pkcs11KeySpec, template);
	}
}
