/*
 * Exposes a token-held RSA public key through Java's RSAPublicKey interface. The modulus and
 * public exponent are read from the bridge key object's attributes and turned into non-negative
 * BigIntegers. Absent or sensitive attributes raise UnsupportedOperationException. The key factory
 * built here is the one the inherited getEncoded uses to produce the X.509 encoding.
 */
package telvilia.bale.pkcs11.crypto.keys;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;

import telvilia.bale.pkcs11.bridge.objects.ByteArrayAttribute;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.keyfactories.KeyFactoryAdapter;
import telvilia.bale.pkcs11.crypto.keyfactories.RSAKeyFactory;

public class Pkcs11RSAPublicKey extends Pkcs11PublicKey implements RSAPublicKey
{
	public Pkcs11RSAPublicKey (TokenManager tokenManager, telvilia.bale.pkcs11.bridge.objects.RSAPublicKey keyObject)
	{
		super (tokenManager, keyObject);
	}

	public static Pkcs11RSAPublicKey Create (TokenManager tokenManager, telvilia.bale.pkcs11.bridge.objects.RSAPublicKey keyObject)
	{
		return new Pkcs11RSAPublicKey (tokenManager, keyObject);
	}

	public String getAlgorithm (){return "RSA";}

	protected KeyFactory createKeyFactory ()
	{
		// getEncoded caches this adapter in keyFactory, so it is built once per key instance.
		return new KeyFactoryAdapter (new RSAKeyFactory (), m_tokenmanager.getProvider (), getAlgorithm ());
	}

	public java.math.BigInteger getModulus ()
	{
		ByteArrayAttribute attribute = ((telvilia.bale.pkcs11.bridge.objects.RSAPublicKey)m_keyobject).getModulus ();
		if (!attribute.isPresent ())
			throw new UnsupportedOperationException ("RSA public key Modulus is not present.");
		if (attribute.isSensitive ())
			throw new UnsupportedOperationException ("RSA public key Modulus value is sensitive.");
		byte [] bytes = attribute.getByteArrayValue ();
		// Signum 1 reads the bytes as unsigned, so a modulus with its high bit set stays positive
		// rather than turning negative.
		return new BigInteger (1, bytes); // 1 for unsigned
	}

	public java.math.BigInteger getPublicExponent ()
	{
		ByteArrayAttribute attribute = ((telvilia.bale.pkcs11.bridge.objects.RSAPublicKey)m_keyobject).getPublicExponent ();
		if (!attribute.isPresent ())
			throw new UnsupportedOperationException ("RSA public key Public Exponent is not present.");
		if (attribute.isSensitive ())
			throw new UnsupportedOperationException ("RSA public key Public Exponent value is sensitive.");
		byte [] bytes = attribute.getByteArrayValue ();
		return new BigInteger (1, bytes); // 1 for unsigned
	}
}
