/*
 * Base PKCS#11 private key that adds PKCS#8 encoding on top of Pkcs11Key and picks the RSA, DSA or
 * DH subclass from the key object's type, falling back to a generic instance. getEncoded builds a
 * key factory once through the createKeyFactory hook and asks it for a PKCS8EncodedKeySpec. The
 * base hook returns null, so generic private keys return a null encoding.
 */
package telvilia.bale.pkcs11.crypto.keys;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import telvilia.bale.pkcs11.bridge.objects.DHPrivateKey;
import telvilia.bale.pkcs11.bridge.objects.DSAPrivateKey;
import telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.Util;

public class Pkcs11PrivateKey 
	extends Pkcs11Key
	implements PrivateKey
{
	/**
	 * Created on the first getEncoded call; stays null when createKeyFactory returns null, and the
	 * hook is then called again on later calls.
	 */
	protected KeyFactory m_keyfactory; 

	protected Pkcs11PrivateKey(TokenManager token, telvilia.bale.pkcs11.bridge.objects.PrivateKey keyobject)
	{
		super(token, keyobject);
	}

	/**
	 * Unmatched private key types get a generic instance, so this never returns null.
	 */
	public static Pkcs11PrivateKey Create(TokenManager token, telvilia.bale.pkcs11.bridge.objects.PrivateKey keyobject)
	{
		Pkcs11PrivateKey pkcs11key = null;
		if (keyobject instanceof RSAPrivateKey)
		{
			pkcs11key = Pkcs11RSAPrivateKey.Create(token, (RSAPrivateKey)keyobject);
		}
		else
		if (keyobject instanceof DSAPrivateKey)
		{
			pkcs11key = Pkcs11DSAPrivateKey.Create(token, (DSAPrivateKey)keyobject);
		}
		else
		if (keyobject instanceof DHPrivateKey)
		{
			pkcs11key = Pkcs11DHPrivateKey.Create(token, (DHPrivateKey)keyobject);
		}
		else
		{
			pkcs11key = new Pkcs11PrivateKey(token, keyobject);
		}
		return pkcs11key;
	}

	public byte[] getEncoded()
	{
		if (m_keyfactory == null)
		{
			synchronized (this)
			{
				// Re-checked inside the lock so that two threads arriving together do not both
				// build a factory.
				if (m_keyfactory == null)
				{
					m_keyfactory = createKeyFactory();
				}
			}
		}
		byte[] encoded = null;
		if (m_keyfactory != null)
		{
			try
			{
				// A failure is passed to Util.RunError; if that returns, the method returns null.
				KeySpec spec = m_keyfactory.getKeySpec(this, PKCS8EncodedKeySpec.class);
				PKCS8EncodedKeySpec spec2 = (PKCS8EncodedKeySpec)spec;
				encoded = spec2.getEncoded();
			}
			catch (Exception e)
			{
				Util.RunError(e);
			}
		}
		return encoded;
	}

	public String getFormat()
	{
		return "PKCS#8";
	}

	/**
	 * Hook for subclasses; returning null means the key has no encoding.
	 */
	protected KeyFactory createKeyFactory()
	{
		return null;
	}
}
