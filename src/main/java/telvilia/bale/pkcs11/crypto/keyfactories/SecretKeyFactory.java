package telvilia.bale.pkcs11.crypto.keyfactories;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import telvilia.bale.pkcs11.bridge.objects.Attribute;
import telvilia.bale.pkcs11.bridge.objects.ByteArrayAttribute;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.objects.SearchTemplate;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

/**
 * Serves as a factory for {@link SecretKey secret keys}.
 */
public abstract class SecretKeyFactory extends Pkcs11SecretKeyFactory
{
	/**
	 * Resolved lazily by convertToKeySpec on first use and then reused; the compare there is by
	 * identity, so only these exact classes match.
	 */
	static Class secretKeySpecClass;
	static Class pkcs11KeySpecClass;
	
	/*** Template Methods ***/
	
	/**
	 * Transforms the given <code>KeySpec</code> into a token key
	 * object.
	 * 
	 * @param keySpec  a key specification
	 * @return the key object representing this key spec used to retrieve and instantiate
	 * 			the key from the token
	 * @throws InvalidKeySpecException if the given key specification is inappropriate for
	 * 		this key factory to produce a secret key.
	 */
	protected abstract telvilia.bale.pkcs11.bridge.objects.Object createKeyObject(KeySpec keySpec) throws InvalidKeySpecException;

	/**
	 * A string indicating the algorithm for the key(s) produced by this factory.
	 * 
	 * @return algorithm name indicator
	 */
	protected abstract String getAlgorithmName();

	/*** *** ***/
	/**
	 * Returns the value of the given <code>key</code> object.
	 * 
	 * @param key  a PKCS#11 secret key object
	 * @return key value (in its raw form)
	 * @throws InvalidKeySpecException if the given key is inappropriate.
	 */
	protected byte[] getKeyValueBytes(Key key) throws InvalidKeySpecException
	{
		// The VALUE attribute is assumed to be a ByteArrayAttribute; any other type makes this
		// cast throw ClassCastException.
		ByteArrayAttribute valueAttr = (ByteArrayAttribute) key.getAttributeTable().get(Attribute.VALUE);

		// A key object without a VALUE attribute has no raw material to export.
		if (!valueAttr.isPresent()) {
			throw new Pkcs11ProviderException("The PKCS#11 key object does not have a value attribute.");
		}
		
		// Sensitive values are never returned, so only keys whose value the token exposes can be
		// turned into a spec.
		if (valueAttr.isSensitive()) {
			throw new Pkcs11ProviderException("The PKCS#11 key object's value attribute is sensitive.");
		}
		
		// ok it's not sensitive
		return valueAttr.getByteArrayValue();
	}

	/**
	 * Indicates whether the given algorithm name is supported by this factory.
	 */
	protected abstract boolean isAlgorithmSupported(String algorithm);

	/**
	 * Returns the algorithm name of the keys produced by this factory.
	 */
	protected String getKeyAlgorithm() { return getAlgorithmName(); }

	/**
	 * Secret key spi method isFormatSupported - all are supported
	 */
	protected boolean isFormatSupported(String format)
	{
		// Every encoding format passes, so validateKeySpec only ever rejects a spec on its type or
		// algorithm.
		return true;
	}

	/**
	 * Creates a <code>SecretKey</code> object from the provided key
	 * specification (key material).
	 *
	 * @param spec  the specification (key material) of the secret key
	 * @return the secret key
	 * @throws InvalidKeySpecException if the given key specification
	 *        is inappropriate for this key factory to produce a
	 *        secret key.
	 */
	protected SecretKey createSecretKey(KeySpec spec) throws InvalidKeySpecException {
		if (spec == null) {
			throw new NullPointerException("null KeySpec");
		}

		// Only a Pkcs11KeySpec is accepted here; other specs are rejected with
		// IllegalArgumentException, not InvalidKeySpecException.
		if (!(spec instanceof Pkcs11KeySpec)) {
			throw new IllegalArgumentException("KeySpec must be of instance " +
								"telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec");
		}

		// Stored in a field, not a local, so the spec stays on the factory after this call.
		pkcs11KeySpec = (Pkcs11KeySpec) spec;

		// create key template (capable of retreival
		//  and instantiating key object in application)
		telvilia.bale.pkcs11.bridge.objects.Object keyObject = createKeyObject(pkcs11KeySpec.getKeySpec());

		// create an obj, find the keys and return it!
		SearchTemplate searchTemplate = new SearchTemplate();
		// Only attributes marked present are copied; a null template adds nothing, and the key
		// object's attributes are added after it.
		telvilia.bale.pkcs11.bridge.objects.Object keyTemplate = pkcs11KeySpec.getKeyTemplate();
		if (keyTemplate != null) {
			searchTemplate.addAllPresentAttributes(keyTemplate);
		}

		searchTemplate.addAllPresentAttributes(keyObject);
		// The combined search template is handed to isKeyObjectSupported and its result is
		// returned as the secret key.
		return (SecretKey) isKeyObjectSupported(searchTemplate);
	}

	/**
	 * Returns a specification (key material) of the given key object
	 * in the requested format.
	 *
	 * @param key  the key object
	 * @param keySpec  the requested format in which the key material shall be
	 *                returned
	 * @return the underlying key specification (key material) in an
	 *        appropriate format
	 * @throws InvalidKeySpecException if the requested key specification is
	 *        not <code>SecretKeySpec</code> or <code>Pkcs11KeySpec</code>,
	 *        or the given key is not a <code>Pkcs11SecretKey</code>.
	 */
	protected KeySpec convertToKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
		if (key == null) {
			throw new NullPointerException("Null SecretKey");
		}
		
		if (keySpec == null) {
			throw new NullPointerException("Null KeySpecClass");
		}

		if (!(key instanceof Pkcs11SecretKey)) {
			throw new InvalidKeySpecException("Key must be instance of Pkcs11SecretKey for this factory");
		}
		Pkcs11SecretKey pkcs11SecretKey = (Pkcs11SecretKey) key;
		Key keyObj = pkcs11SecretKey.getKeyObject();

		// Runs before the requested spec class is checked, so a missing or sensitive value fails
		// even for an unsupported spec class.
		byte[] keyMaterial = getKeyValueBytes(keyObj);
		KeySpec keySpecObj = null;

		// Matches the exact class only; a subclass of SecretKeySpec falls through to the error
		// branch.
		if (keySpec == (secretKeySpecClass == null ? (secretKeySpecClass = loadClass("javax.crypto.spec.SecretKeySpec")) : secretKeySpecClass)) {
			keySpecObj = (KeySpec) new SecretKeySpec(keyMaterial, getAlgorithmName());
		}
		else if (keySpec == (pkcs11KeySpecClass == null ? (pkcs11KeySpecClass = loadClass("telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec")) : pkcs11KeySpecClass))
		{
			SecretKeySpec tempKeySpec = new SecretKeySpec(keyMaterial, getAlgorithmName());
			// Reads the key's private flag from the token object; it sets both the session type
			// and the private flag of the returned spec.
			boolean keyIsPrivate = keyObj.getPrivate().getBooleanValue();

			// set PKCS#11 session type rw or ro appropriately
			boolean roAccess = false;
			// A non-private key gets a read-only session; a private key gets a read/write one.
			if (!keyIsPrivate) { roAccess = true; }
			// No key template is passed, so the returned spec carries only the raw value,
			// algorithm and session settings.
			keySpecObj = (KeySpec) new Pkcs11KeySpec(tempKeySpec, pkcs11SecretKey.getTokenManager(),
															null, roAccess, keyIsPrivate);
		}
		else 
		{
			StringBuffer message = new StringBuffer();
			message.append("Invalid KeySpec class: ");
			message.append(keySpec.getName());
			message.append(". Must be javax.crypto.spec.SecretKeySpec.class or ");
			message.append("telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec.class !");
			throw new InvalidKeySpecException(message.toString());
		}
		return keySpecObj;
	}

	/**
	 * Translating keys is not supported by this factory.
	 *
	 * @param key  the key whose provider is unknown or untrusted
	 * @return never returns
	 */
	protected SecretKey translateSecretKey(SecretKey key)
					throws InvalidKeyException
	{
		// Always throws, so keys from other providers cannot be imported through this factory.
		throw new UnsupportedOperationException("This method is unsupported by this factory.");
	}

	/**
	 * Checks whether this secret key factory will accept
	 * the provided key specification.
	 *
	 *	@param spec  	the specific key specification object
	 *
	 * @throws InvalidKeySpecException if the key specification is not accepted
	 */
	protected void validateKeySpec(KeySpec spec) throws InvalidKeySpecException
	{
		if (spec == null) {
			throw new NullPointerException("null KeySpec");
		}

		// Accepts SecretKeySpec or a subclass; a null spec has already raised NullPointerException
		// above.
		if (!(spec instanceof SecretKeySpec)) {
			throw new InvalidKeySpecException("The key spec must be instance of " +
											"javax.crypto.spec.SecretKeySpec");
		}

		SecretKeySpec keySpec = (SecretKeySpec) spec;
		String algName  = keySpec.getAlgorithm();
		if (!isAlgorithmSupported(algName)) {
			StringBuffer message = new StringBuffer();
			message.append("Unsupported algorithm: ");
			message.append(algName);
			throw new InvalidKeySpecException(message.toString());
		}

		String format = keySpec.getFormat();
		if (!isFormatSupported(format)) {
			StringBuffer message = new StringBuffer();
			message.append("Unsupported key encoding format: ");
			message.append(format);
			throw new InvalidKeySpecException(message.toString());
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error so callers need not catch it.
	 */
	static Class loadClass(String name)
	{
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
