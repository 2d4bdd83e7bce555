package telvilia.bale.pkcs11.crypto.keyfactories;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.Token;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11Key;

/**
 * Base of the PKCS#11 key factories of public and private keys. A subclass turns the key
 * specification of a {@link Pkcs11KeySpec} into a template, and {@link #createKey} puts it on the
 * token named by the spec.
 */
public abstract class Pkcs11KeyFactory extends KeyFactorySpi
{
	/**
	 * The spec of the last makePrivateKey or makePublicKey call.
	 */
	protected Pkcs11KeySpec pkcs11KeySpec;

	protected abstract String getKeyAlgorithm();

	protected abstract PrivateKey makePrivateKey(KeySpec keySpec) throws InvalidKeySpecException;

	protected abstract PublicKey makePublicKey(KeySpec keySpec) throws InvalidKeySpecException;

	protected abstract KeySpec toKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException;

	protected abstract Key translateKey(Key key) throws InvalidKeyException;

	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
	{
		return makePrivateKey(keySpec);
	}

	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
	{
		return makePublicKey(keySpec);
	}

	protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException
	{
		return toKeySpec(key, keySpec);
	}

	protected Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		return translateKey(key);
	}

	/**
	 * Creates the key object of the template on the token of the current spec.
	 */
	protected Key createKey(telvilia.bale.pkcs11.bridge.objects.Object template)
	{
		return CreateKey(pkcs11KeySpec, template);
	}

	/**
	 * Creates a key object from the template on the token of the spec, in a session of the
	 * spec's mode (logged in as user if the spec says so). A session object keeps its session,
	 * which the returned key then holds; for a token object the session goes back to the pool.
	 */
	static Key CreateKey(Pkcs11KeySpec spec, telvilia.bale.pkcs11.bridge.objects.Object template)
	{
		TokenManager tokenManager = spec.getTokenManager();
		Session session = null;
		try {
			session = tokenManager.getSession(spec.isUseROSession() ? Token.RO_SESSION : Token.RW_SESSION);
			if (spec.isUseUserSession()) {
				tokenManager.makeAuthorizedSession(session, null);
			}
			telvilia.bale.pkcs11.bridge.objects.Key keyObject =
				(telvilia.bale.pkcs11.bridge.objects.Key) session.createObject(template);
			Pkcs11Key key = Pkcs11Key.Create(tokenManager, keyObject);
			Boolean onToken = keyObject.getToken().getBooleanValue();
			if (onToken == null || !onToken.booleanValue()) {
				key.setSession(session);
			}
			else {
				tokenManager.disposeSession(session);
			}
			return key;
		}
		catch (TokenException e) {
			if (session != null) {
				tokenManager.disposeSession(session);
			}
			throw new Pkcs11ProviderException("Cannot create the key on the token: " + e.toString());
		}
	}
}
