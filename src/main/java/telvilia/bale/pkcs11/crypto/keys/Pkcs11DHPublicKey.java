/*
 * Presents a Diffie-Hellman public key object held on a token through the standard DHPublicKey
 * interface. getParams and getY read prime, base and value attributes from the wrapped object only
 * when called. They throw UnsupportedOperationException if an attribute is absent or sensitive,
 * and otherwise convert its bytes to unsigned BigIntegers. createKeyFactory pairs the DH key
 * factory with the token manager's provider.
 */
package telvilia.bale.pkcs11.crypto.keys;

import java.math.BigInteger;
import java.security.KeyFactory;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import telvilia.bale.pkcs11.bridge.objects.ByteArrayAttribute;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.keyfactories.DHKeyFactory;
import telvilia.bale.pkcs11.crypto.keyfactories.KeyFactoryAdapter;

public class Pkcs11DHPublicKey
	extends Pkcs11PublicKey
	implements DHPublicKey
{
	public Pkcs11DHPublicKey(TokenManager token, telvilia.bale.pkcs11.bridge.objects.DHPublicKey keyobject)
	{
		super(token, keyobject);
	}

	public static Pkcs11DHPublicKey Create(TokenManager token, telvilia.bale.pkcs11.bridge.objects.DHPublicKey keyobject)
	{
		return new Pkcs11DHPublicKey(token, keyobject);
	}

	/**
	 * Fixed name DH, independent of the key-type attribute on the token.
	 */
	public String getAlgorithm()
	{
		return DH;
	}

	protected KeyFactory createKeyFactory()
	{
		return new KeyFactoryAdapter(new DHKeyFactory(), this.m_tokenmanager.getProvider(), this.getAlgorithm());
	}

	/**
	 * Unlike the private key, no value-bits attribute is read, so the returned spec always reports
	 * a private value length of 0.
	 */
	public DHParameterSpec getParams()
	{
		telvilia.bale.pkcs11.bridge.objects.DHPublicKey keyobject = (telvilia.bale.pkcs11.bridge.objects.DHPublicKey)m_keyobject;
		ByteArrayAttribute prime_wrapper = keyobject.getPrime();
		byte[] prime = null;
		// The prime is read and checked before the base, so when both are unusable the exception
		// names the prime.
		if (!prime_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DH public key Prime P is not present.");
		}
		else
		if (prime_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DH public key Prime P value is sensitive.");
		}
		else
		{
			prime = prime_wrapper.getByteArrayValue();
		}

		ByteArrayAttribute base_wrapper = keyobject.getBase();
		byte[] base = null;
		if (!base_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DH public key Base G is not present.");
		}
		else
		if (base_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DH public key Base G value is sensitive.");
		}
		else
		{
			base = base_wrapper.getByteArrayValue();
		}

		// Sign argument 1 treats each byte array as an unsigned magnitude, so a high first bit
		// never yields a negative prime or base.
		DHParameterSpec spec = new DHParameterSpec(
			new BigInteger(1, prime),
			new BigInteger(1, base));
		return spec;
	}

	public BigInteger getY()
	{
		telvilia.bale.pkcs11.bridge.objects.DHPublicKey keyobject = (telvilia.bale.pkcs11.bridge.objects.DHPublicKey)m_keyobject;
		ByteArrayAttribute value_wrapper = keyobject.getValue();
		byte[] value = null;
		if (!value_wrapper.isPresent())
		{
			throw new UnsupportedOperationException("DH public key Y is not present.");
		}
		else
		if (value_wrapper.isSensitive())
		{
			throw new UnsupportedOperationException("DH public key Y value is sensitive.");
		}
		else
		{
			value = value_wrapper.getByteArrayValue();
		}

		// An empty value array gives zero; absence or sensitivity has already been turned into an
		// exception above.
		return new BigInteger(1, value);
	}
}
