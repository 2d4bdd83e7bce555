/*
 * Wraps a bridge-layer public-key object as a Java PublicKey. Create picks the RSA, DSA or DH
 * wrapper by the object's runtime type and otherwise falls back to this class. getEncoded builds a
 * subclass-supplied KeyFactory on first use, keeps it for the instance, and asks it for an X.509
 * spec of this key. The fallback class supplies no factory, so its getEncoded returns null.
 */
package telvilia.bale.pkcs11.crypto.keys;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import telvilia.bale.pkcs11.bridge.objects.DHPublicKey;
import telvilia.bale.pkcs11.bridge.objects.DSAPublicKey;
import telvilia.bale.pkcs11.bridge.objects.RSAPublicKey;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.Util;

public class Pkcs11PublicKey extends Pkcs11Key implements PublicKey
{
	protected Pkcs11PublicKey(TokenManager tokenManager, telvilia.bale.pkcs11.bridge.objects.PublicKey keyObject)
	{
		super (tokenManager, keyObject);
	}

	public static Pkcs11PublicKey Create (TokenManager tokenManager, telvilia.bale.pkcs11.bridge.objects.PublicKey keyObject)
	{
		Pkcs11PublicKey key = null;
		// The checks run in this order, and a key object that matches none of the three types gets
		// the generic wrapper, which cannot encode.
		if (keyObject instanceof RSAPublicKey)
			key = Pkcs11RSAPublicKey.Create (tokenManager, (RSAPublicKey)keyObject);
		else if (keyObject instanceof DSAPublicKey)
			key = Pkcs11DSAPublicKey.Create (tokenManager, (DSAPublicKey)keyObject);
		else if (keyObject instanceof DHPublicKey)
			key = Pkcs11DHPublicKey.Create (tokenManager, (DHPublicKey)keyObject);
		else
			key = new Pkcs11PublicKey (tokenManager, keyObject);
		return key;
	}

	public byte [] getEncoded ()
	{
		if (keyFactory==null)
			synchronized (this)
			{
				// The second check under the lock stops a thread that waited on the lock from
				// building a second factory.
				if (keyFactory==null)
					keyFactory = createKeyFactory ();
			}
		byte [] encoded = null;
		if (keyFactory!=null)
		{
			try
			{
				// The spec class is looked up on first use and kept in the static field, and the
				// bytes of the returned spec are the X.509 encoding.
				java.security.spec.X509EncodedKeySpec keySpec = (java.security.spec.X509EncodedKeySpec) keyFactory.getKeySpec (this, x509EncodedKeySpecClass==null ? (x509EncodedKeySpecClass = classForName ("java.security.spec.X509EncodedKeySpec")) : x509EncodedKeySpecClass);
				encoded = keySpec.getEncoded ();
			}
			catch (Exception e)
			{
				// On any failure, encoded stays null unless RunError throws.
				Util.RunError (e);
			}
		}
		return encoded;
	}

	public String getFormat (){return x509Format;}

	// Subclasses supply the key factory used for encoding
	protected KeyFactory createKeyFactory ()
	{
		return null;
	}

	static Class classForName (String className)
	{
		// A missing class is rethrown as an Error, so callers need no checked-exception handling.
		try {return Class.forName (className);}
		catch (ClassNotFoundException cnfe) {throw new NoClassDefFoundError (cnfe.getMessage ());}
	}

	protected KeyFactory keyFactory;
	protected static final String x509Format = "X.509";
	static Class x509EncodedKeySpecClass;
}
