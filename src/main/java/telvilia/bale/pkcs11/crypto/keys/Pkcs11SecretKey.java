/*
 * Exposes a token-held symmetric key as a Java SecretKey with the RAW format. getEncoded returns
 * the key's VALUE attribute bytes directly. When the attribute is missing, absent or sensitive,
 * the exception is caught locally and null is returned.
 */
package telvilia.bale.pkcs11.crypto.keys;

import javax.crypto.SecretKey;

import telvilia.bale.pkcs11.bridge.objects.Attribute;
import telvilia.bale.pkcs11.bridge.objects.ByteArrayAttribute;
import telvilia.bale.pkcs11.crypto.TokenManager;

public class Pkcs11SecretKey extends Pkcs11Key implements SecretKey
{
	protected Pkcs11SecretKey(TokenManager tokenManager, telvilia.bale.pkcs11.bridge.objects.SecretKey keyObject)
	{
		super (tokenManager, keyObject);
	}

	public static Pkcs11SecretKey Create (TokenManager tokenManager, telvilia.bale.pkcs11.bridge.objects.SecretKey keyObject)
	{
		return new Pkcs11SecretKey (tokenManager, keyObject);
	}

	public byte[] getEncoded ()
	{
		byte [] encoded = null;
		try
		{
			// A VALUE entry that is not a ByteArrayAttribute fails this cast, and the catch below
			// turns that into null as well.
			ByteArrayAttribute value = (ByteArrayAttribute)(((telvilia.bale.pkcs11.bridge.objects.SecretKey)m_keyobject).getAttributeTable ().get (Attribute.VALUE));
			if (value==null || !value.isPresent ())
				throw new UnsupportedOperationException ("SecretKey Value is not present.");
			if (value.isSensitive ())
				throw new UnsupportedOperationException ("SecretKey Value is sensitive.");
			encoded = value.getByteArrayValue ();
		}
		catch (Exception e) {} // Key can't be encoded
		return encoded;
	}

	public String getFormat (){return "RAW";}
}
