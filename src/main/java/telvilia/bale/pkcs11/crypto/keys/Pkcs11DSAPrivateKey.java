/*
 * Presents a DSA private key object held on a token through the standard DSAPrivateKey interface,
 * reading attributes only when asked. getParams reads prime P, subprime Q and base G in that
 * order. getX reads the private value. Each attribute that is absent or marked sensitive ends the
 * call with UnsupportedOperationException; readable bytes become unsigned BigIntegers.
 * createKeyFactory provides the DSA key factory that the inherited getEncoded of Pkcs11PrivateKey
 * uses for the PKCS#8 form.
 */
package telvilia.bale.pkcs11.crypto.keys;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.DSAParameterSpec;

import telvilia.bale.pkcs11.bridge.objects.ByteArrayAttribute;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.keyfactories.DSAKeyFactory;
import telvilia.bale.pkcs11.crypto.keyfactories.KeyFactoryAdapter;

public class Pkcs11DSAPrivateKey
	extends Pkcs11PrivateKey
	implements DSAPrivateKey
{
	public Pkcs11DSAPrivateKey(TokenManager token, telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey keyobject)
	{
		super(token, keyobject);
	}

	public static Pkcs11DSAPrivateKey Create(TokenManager token, telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey keyobject)
	{
		return new Pkcs11DSAPrivateKey(token, keyobject);
	}

	/**
	 * Returns the fixed name DSA instead of looking up the key-type attribute.
	 */
	public String getAlgorithm()
	{
		return DSA;
	}

	/**
	 * The adapter wraps the DSA key factory with the token manager's provider and the algorithm
	 * name DSA.
	 */
	protected KeyFactory createKeyFactory()
	{
		return new KeyFactoryAdapter(new DSAKeyFactory(), this.m_tokenmanager.getProvider(), this.getAlgorithm());
	}

	public DSAParams getParams()
	{
		// The cast relies on the constructor having stored a DSA private key object.
		telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey keyobject = (telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey)m_keyobject;
		ByteArrayAttribute prime_wrapper = keyobject.getPrime();
		byte[] prime = null;
		if (!prime_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DSA private key Prime P is not present.");
		}
		else
		if (prime_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DSA private key Prime P value is sensitive.");
		}
		else
		{
			prime = prime_wrapper.getByteArrayValue();
		}

		// Q is checked only after P has been read, so the first unusable attribute in the order P,
		// Q, G decides the message.
		ByteArrayAttribute subprime_wrapper = keyobject.getSubprime();
		byte[] subprime = null;
		if (!subprime_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DSA private key Subprime Q is not present.");
		}
		else
		if (subprime_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DSA private key Subprime Q value is sensitive.");
		}
		else
		{
			subprime = subprime_wrapper.getByteArrayValue();
		}

		ByteArrayAttribute base_wrapper = keyobject.getBase();
		byte[] base = null;
		if (!base_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DSA private key Base G is not present.");
		}
		else
		if (base_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DSA private key Base G value is sensitive.");
		}
		else
		{
			base = base_wrapper.getByteArrayValue();
		}

		// DSAParameterSpec implements DSAParams, so it is returned directly; sign 1 keeps each
		// value non-negative, for example 0x80 reads as 128.
		DSAParameterSpec spec = new DSAParameterSpec(
			new BigInteger(1, prime),
			new BigInteger(1, subprime),
			new BigInteger(1, base));
		return spec;
	}

	public BigInteger getX()
	{
		telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey keyobject = (telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey)m_keyobject;
		ByteArrayAttribute value_wrapper = keyobject.getValue();
		byte[] value = null;
		if (!value_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DSA private key X is not present.");
		}
		else
		if (value_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DSA private key X value is sensitive.");
		}
		else
		{
			value = value_wrapper.getByteArrayValue();
		}

		// The private value X goes through the same unsigned conversion; an empty array gives
		// zero.
		return new BigInteger(1, value);
	}
}
