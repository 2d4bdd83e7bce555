/*
 * Presents a DSA public key object held on a token through the standard DSAPublicKey interface.
 * getParams fetches prime P, subprime Q and base G from the wrapped object in that order, and getY
 * fetches the public value. Any of these that is absent or sensitive causes
 * UnsupportedOperationException; otherwise the bytes are read as unsigned big-endian integers.
 * createKeyFactory pairs the DSA key factory with the provider from the token manager.
 */
package telvilia.bale.pkcs11.crypto.keys;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;

import telvilia.bale.pkcs11.bridge.objects.ByteArrayAttribute;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.keyfactories.DSAKeyFactory;
import telvilia.bale.pkcs11.crypto.keyfactories.KeyFactoryAdapter;

public class Pkcs11DSAPublicKey
	extends Pkcs11PublicKey
	implements DSAPublicKey
{
	public Pkcs11DSAPublicKey(TokenManager token, telvilia.bale.pkcs11.bridge.objects.DSAPublicKey keyobject)
	{
		super(token, keyobject);
	}

	public static Pkcs11DSAPublicKey Create(TokenManager token, telvilia.bale.pkcs11.bridge.objects.DSAPublicKey keyobject)
	{
		return new Pkcs11DSAPublicKey(token, keyobject);
	}

	/**
	 * Fixed name DSA, not derived from the key-type attribute.
	 */
	public String getAlgorithm()
	{
		return DSA;
	}

	/**
	 * Builds the DSA key factory adapter bound to this token's provider.
	 */
	protected KeyFactory createKeyFactory()
	{
		return new KeyFactoryAdapter(new DSAKeyFactory(), this.m_tokenmanager.getProvider(), this.getAlgorithm());
	}

	public DSAParams getParams()
	{
		// The cast holds because m_keyobject was set from a DSA public key object in the
		// constructor.
		telvilia.bale.pkcs11.bridge.objects.DSAPublicKey keyobject = (telvilia.bale.pkcs11.bridge.objects.DSAPublicKey)m_keyobject;
		ByteArrayAttribute prime_wrapper = keyobject.getPrime();
		byte[] prime = null;
		if (!prime_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DSA public key Prime P is not present.");
		}
		else
		if (prime_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DSA public key Prime P value is sensitive.");
		}
		else
		{
			prime = prime_wrapper.getByteArrayValue();
		}

		// Reached only after P was read successfully; a failure here reports Q even if G is also
		// unusable.
		ByteArrayAttribute subprime_wrapper = keyobject.getSubprime();
		byte[] subprime = null;
		if (!subprime_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DSA public key Subprime Q is not present.");
		}
		else
		if (subprime_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DSA public key Subprime Q value is sensitive.");
		}
		else
		{
			subprime = subprime_wrapper.getByteArrayValue();
		}

		ByteArrayAttribute base_wrapper = keyobject.getBase();
		byte[] base = null;
		if (!base_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DSA public key Base G is not present.");
		}
		else
		if (base_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DSA public key Base G value is sensitive.");
		}
		else
		{
			base = base_wrapper.getByteArrayValue();
		}

		// Returned as DSAParams through DSAParameterSpec; sign 1 makes a leading 0xFF byte count
		// as 255, not as a negative sign.
		DSAParameterSpec spec = new DSAParameterSpec(
			new BigInteger(1, prime),
			new BigInteger(1, subprime),
			new BigInteger(1, base));
		return spec;
	}

	public BigInteger getY()
	{
		telvilia.bale.pkcs11.bridge.objects.DSAPublicKey keyobject = (telvilia.bale.pkcs11.bridge.objects.DSAPublicKey)m_keyobject;
		ByteArrayAttribute value_wrapper = keyobject.getValue();
		byte[] value = null;
		if (!value_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DSA public key Y is not present.");
		}
		else
		if (value_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DSA public key Y value is sensitive.");
		}
		else
		{
			value = value_wrapper.getByteArrayValue();
		}

		// The public value Y is converted as an unsigned magnitude; an empty array yields zero.
		return new BigInteger(1, value);
	}
}
