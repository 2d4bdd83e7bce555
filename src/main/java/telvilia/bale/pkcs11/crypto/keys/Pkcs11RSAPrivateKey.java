/*
 * Exposes a token-held RSA private key through Java's RSAPrivateCrtKey interface by reading each
 * CRT component straight from the bridge key object. Every getter follows the same steps: fetch
 * the matching attribute, reject it if it is absent or marked sensitive, then turn its bytes into
 * a non-negative BigInteger. A token that hides sensitive parts therefore makes those getters
 * throw UnsupportedOperationException instead of returning a value. createKeyFactory gives
 * encoding code an RSA key factory tied to the token manager's provider.
 */
package telvilia.bale.pkcs11.crypto.keys;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;

import telvilia.bale.pkcs11.bridge.objects.ByteArrayAttribute;
import telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.keyfactories.KeyFactoryAdapter;
import telvilia.bale.pkcs11.crypto.keyfactories.RSAKeyFactory;

public class Pkcs11RSAPrivateKey extends Pkcs11PrivateKey implements RSAPrivateCrtKey
{
	public Pkcs11RSAPrivateKey (TokenManager tokenManager, RSAPrivateKey keyObject)
	{
		super (tokenManager, keyObject);
	}

	public static Pkcs11RSAPrivateKey Create (TokenManager tokenManager, RSAPrivateKey keyObject)
	{
		return new Pkcs11RSAPrivateKey (tokenManager, keyObject);
	}

	public String getAlgorithm (){return "RSA";}

	protected KeyFactory createKeyFactory ()
	{
		// A new adapter is built on every call, wrapping RSAKeyFactory with the provider and the
		// algorithm name "RSA".
		return new KeyFactoryAdapter (new RSAKeyFactory (), m_tokenmanager.getProvider (), getAlgorithm ());
	}

	public java.math.BigInteger getCrtCoefficient ()
	{
		// The cast relies on the constructor taking only the bridge RSAPrivateKey type. The CRT
		// coefficient is stored in the attribute named coefficient.
		ByteArrayAttribute attribute = ((RSAPrivateKey)m_keyobject).getCoefficient ();
		if (!attribute.isPresent ())
			throw new UnsupportedOperationException ("RSA private key CRT Coefficient is not present.");
		if (attribute.isSensitive ())
			throw new UnsupportedOperationException ("RSA private key CRT Coefficient value is sensitive.");
		byte [] bytes = attribute.getByteArrayValue ();
		// With signum 1 the bytes are read as an unsigned big-endian magnitude, so {0xFF} gives
		// 255, not -1. {0x01, 0x00, 0x01} gives 65537, and an empty array gives zero.
		return new BigInteger (1, bytes); // 1 for unsigned
	}

	public java.math.BigInteger getModulus ()
	{
		ByteArrayAttribute attribute = ((RSAPrivateKey)m_keyobject).getModulus ();
		if (!attribute.isPresent ())
			throw new UnsupportedOperationException ("RSA private key Modulus is not present.");
		if (attribute.isSensitive ())
			throw new UnsupportedOperationException ("RSA private key Modulus value is sensitive.");
		byte [] bytes = attribute.getByteArrayValue ();
		return new BigInteger (1, bytes); // 1 for unsigned
	}

	public java.math.BigInteger getPrimeExponentP ()
	{
		// Prime exponent P comes from the attribute named exponent1, matching the pairing of
		// prime1 with P below.
		ByteArrayAttribute attribute = ((RSAPrivateKey)m_keyobject).getExponent1 ();
		if (!attribute.isPresent ())
			throw new UnsupportedOperationException ("RSA private key Prime Exponent P is not present.");
		if (attribute.isSensitive ())
			throw new UnsupportedOperationException ("RSA private key Prime Exponent P value is sensitive.");
		byte [] bytes = attribute.getByteArrayValue ();
		return new BigInteger (1, bytes); // 1 for unsigned
	}

	public java.math.BigInteger getPrimeExponentQ ()
	{
		// Prime exponent Q comes from exponent2, paired with prime2.
		ByteArrayAttribute attribute = ((RSAPrivateKey)m_keyobject).getExponent2 ();
		if (!attribute.isPresent ())
			throw new UnsupportedOperationException ("RSA private key Prime Exponent Q is not present.");
		if (attribute.isSensitive ())
			throw new UnsupportedOperationException ("RSA provate key Prime Exponent Q value is sensitive.");
		byte [] bytes = attribute.getByteArrayValue ();
		return new BigInteger (1, bytes); // 1 for unsigned
	}

	public java.math.BigInteger getPrimeP ()
	{
		// Prime P is read from prime1.
		ByteArrayAttribute attribute = ((RSAPrivateKey)m_keyobject).getPrime1 ();
		if (!attribute.isPresent ())
			throw new UnsupportedOperationException ("RSA private key Prime P is not present.");
		if (attribute.isSensitive ())
			throw new UnsupportedOperationException ("RSA private key Prime P value is sensitive.");
		byte [] bytes = attribute.getByteArrayValue ();
		return new BigInteger (1, bytes); // 1 for unsigned
	}

	public java.math.BigInteger getPrimeQ ()
	{
		// Prime Q is read from prime2.
		ByteArrayAttribute attribute = ((RSAPrivateKey)m_keyobject).getPrime2 ();
		if (!attribute.isPresent ())
			throw new UnsupportedOperationException ("RSA private key Prime Q is not present.");
		if (attribute.isSensitive ())
			throw new UnsupportedOperationException ("RSA private key Prime Q value is sensitive.");
		byte [] bytes = attribute.getByteArrayValue ();
		return new BigInteger (1, bytes); // 1 for unsigned
	}

	public java.math.BigInteger getPrivateExponent ()
	{
		// The private exponent is the attribute a token is most likely to mark sensitive. When it
		// does, this getter throws instead of returning a value.
		ByteArrayAttribute attribute = ((RSAPrivateKey)m_keyobject).getPrivateExponent ();
		if (!attribute.isPresent ())
			throw new UnsupportedOperationException ("RSA private key Private Exponent is not present.");
		if (attribute.isSensitive ())
			throw new UnsupportedOperationException ("RSA private key Private Exponent value is sensitive.");
		byte [] bytes = attribute.getByteArrayValue ();
		return new BigInteger (1, bytes); // 1 for unsigned
	}

	public java.math.BigInteger getPublicExponent ()
	{
		// The public exponent is read from the private key object itself, so it is available only
		// if the token stored it there.
		ByteArrayAttribute attribute = ((RSAPrivateKey)m_keyobject).getPublicExponent ();
		if (!attribute.isPresent ())
			throw new UnsupportedOperationException ("RSA private key Public Exponent is not present.");
		if (attribute.isSensitive ())
			throw new UnsupportedOperationException ("RSA private key Public Exponent value is sensitive.");
		byte [] bytes = attribute.getByteArrayValue ();
		return new BigInteger (1, bytes); // 1 for unsigned
	}
}
