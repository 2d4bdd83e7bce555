/*
 * Presents a Diffie-Hellman private key object held on a token through the standard DHPrivateKey
 * interface, reading its attributes only when asked. getParams and getX each fetch attributes from
 * the wrapped key object. They throw UnsupportedOperationException when an attribute is absent or
 * marked sensitive, and otherwise turn the raw bytes into unsigned BigIntegers. createKeyFactory
 * supplies the DH key factory that the inherited getEncoded of Pkcs11PrivateKey uses to build the
 * PKCS#8 encoding.
 */
package telvilia.bale.pkcs11.crypto.keys;

import java.math.BigInteger;
import java.security.KeyFactory;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

import telvilia.bale.pkcs11.bridge.objects.ByteArrayAttribute;
import telvilia.bale.pkcs11.bridge.objects.LongAttribute;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.keyfactories.DHKeyFactory;
import telvilia.bale.pkcs11.crypto.keyfactories.KeyFactoryAdapter;

public class Pkcs11DHPrivateKey
	extends Pkcs11PrivateKey
	implements DHPrivateKey
{
	public Pkcs11DHPrivateKey(TokenManager token, telvilia.bale.pkcs11.bridge.objects.DHPrivateKey keyobject)
	{
		super(token, keyobject);
	}

	public static Pkcs11DHPrivateKey Create(TokenManager token, telvilia.bale.pkcs11.bridge.objects.DHPrivateKey keyobject)
	{
		return new Pkcs11DHPrivateKey(token, keyobject);
	}

	/**
	 * Returns the fixed name DH rather than using the base class lookup of the key-type attribute.
	 */
	public String getAlgorithm()
	{
		return DH;
	}

	/**
	 * Pairs the DH key factory with the token manager's provider; Pkcs11PrivateKey.getEncoded
	 * calls this once and caches the result.
	 */
	protected KeyFactory createKeyFactory()
	{
		return new KeyFactoryAdapter(new DHKeyFactory(), this.m_tokenmanager.getProvider(), this.getAlgorithm());
	}

	public DHParameterSpec getParams()
	{
		// The cast holds because the only constructor stores a DH private key object in
		// m_keyobject.
		telvilia.bale.pkcs11.bridge.objects.DHPrivateKey keyobject = (telvilia.bale.pkcs11.bridge.objects.DHPrivateKey)m_keyobject;
		ByteArrayAttribute prime_wrapper = keyobject.getPrime();
		byte[] prime = null;
		// The token may withhold attribute values, so a missing or sensitive prime is an error
		// here rather than a null parameter.
		if (!prime_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DH private key Prime P is not present.");
		}
		else
		if (prime_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DH private key Prime P value is sensitive.");
		}
		else
		{
			prime = prime_wrapper.getByteArrayValue();
		}

		ByteArrayAttribute base_wrapper = keyobject.getBase();
		byte[] base = null;
		if (!base_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DH private key Base G is not present.");
		}
		else
		if (base_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DH private key Base G value is sensitive.");
		}
		else
		{
			base = base_wrapper.getByteArrayValue();
		}

		LongAttribute bits_wrapper = keyobject.getValueBits();
		// Value bits is optional: -1 marks it unknown when it is absent or sensitive, and the
		// two-argument spec is then used, which reports a private value length of 0.
		long valuebits = -1L;
		if (bits_wrapper.isPresent() && !bits_wrapper.isSensitive())
		{
			valuebits = bits_wrapper.getLongValue();
		}

		if (valuebits < 0)
		{
			// Sign argument 1 reads the bytes as an unsigned big-endian magnitude, so a single
			// 0xFF byte gives 255 rather than -1.
			DHParameterSpec spec = new DHParameterSpec(
				new BigInteger(1, prime),
				new BigInteger(1, base));
			return spec;
		}
		else
		{
			// The cast to int keeps only the low 32 bits of the token's long value.
			DHParameterSpec spec = new DHParameterSpec(
				new BigInteger(1, prime),
				new BigInteger(1, base),
				(int)valuebits);
			return spec;
		}
	}

	public BigInteger getX()
	{
		telvilia.bale.pkcs11.bridge.objects.DHPrivateKey keyobject = (telvilia.bale.pkcs11.bridge.objects.DHPrivateKey)m_keyobject;
		ByteArrayAttribute value_wrapper = keyobject.getValue();
		byte[] value = null;
		if (!value_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DH private key X is not present.");
		}
		else
		if (value_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DH private key X value is sensitive.");
		}
		else
		{
			value = value_wrapper.getByteArrayValue();
		}

		// Uses the same unsigned conversion as the parameters; an empty byte array yields zero.
		return new BigInteger(1, value);
	}
}
