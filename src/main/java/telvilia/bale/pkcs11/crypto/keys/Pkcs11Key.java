/*
 * Wraps a PKCS#11 key object and its token manager as a java.security.Key, and keeps global tables
 * that translate PKCS#11 key-type codes to algorithm names and back. A static initializer fills
 * the code-to-name map from built-in entries plus an optional properties resource, then inverts it
 * into the name-to-code map. Create picks the private, public or secret subclass from the object's
 * type. A key can hold one session, whose close lock it takes and releases through the token
 * manager in setSession; finalize releases it.
 */
package telvilia.bale.pkcs11.crypto.keys;

import java.io.InputStream;
import java.security.Key;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.objects.ByteArrayAttribute;
import telvilia.bale.pkcs11.bridge.objects.LongAttribute;
import telvilia.bale.pkcs11.bridge.objects.PrivateKey;
import telvilia.bale.pkcs11.bridge.objects.PublicKey;
import telvilia.bale.pkcs11.bridge.objects.SecretKey;
import telvilia.bale.pkcs11.crypto.Constants;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.Util;

public abstract class Pkcs11Key
	implements Key
{
	/**
	 * Algorithm names used as values in the code maps and returned by subclasses' getAlgorithm.
	 */
	public static final String RSA = "RSA";
	public static final String DSA = "DSA";
	public static final String DH = "DH";
	public static final String ECDSA = "ECDSA";
	public static final String KEA = "KEA";
	public static final String GENERIC_SECRET = "GENERIC_SECRET";
	public static final String RC2 = "RC2";
	public static final String RC4 = "RC4";
	public static final String DES = "DES";
	public static final String DES2 = "DES2";
	public static final String DESede = "DESede";
	public static final String CAST = "CAST";
	public static final String CAST3 = "CAST3";
	public static final String CAST5 = "CAST5";
	public static final String CAST128 = "CAST128";
	public static final String RC5 = "RC5";
	public static final String IDEA = "IDEA";
	public static final String SKIPJACK = "SKIPJACK";
	public static final String BATON = "BATON";
	public static final String JUNIPER = "JUNIPER";
	public static final String CDMF = "CDMF";
	public static final String AES = "AES";
	public static final String VENDOR_DEFINED = "VENDOR_DEFINED";

	/**
	 * Key-type code as Long to algorithm name; filled once in the static initializer and only read
	 * afterwards in the code shown.
	 */
	protected static Map m_codetoname;
	/**
	 * Inverse of m_codetoname, built after all codes, including those from the resource, are in
	 * place.
	 */
	protected static Map m_nametocode;

	protected TokenManager m_tokenmanager;
	/**
	 * The wrapped token object; the constructor guarantees it is non-null.
	 */
	protected telvilia.bale.pkcs11.bridge.objects.Key m_keyobject;
	protected String m_alias;
	/**
	 * Session whose close lock this key currently holds, or null; changed only through setSession.
	 */
	protected Session m_session;

	/**
	 * Looked up through a class loader, so the path is relative to the classpath root.
	 */
	protected static String keyCodesResource = "telvilia/bale/pkcs11/crypto/keys/Pkcs11KeyCodes.properties";

	static
	{
		m_codetoname = new HashMap(32);
		m_codetoname.put(new Long(0L), RSA);
		m_codetoname.put(new Long(1L), DSA);
		m_codetoname.put(new Long(2L), DH);
		m_codetoname.put(new Long(3L), ECDSA);
		m_codetoname.put(new Long(5L), KEA);
		m_codetoname.put(new Long(16L), GENERIC_SECRET);
		m_codetoname.put(new Long(17L), RC2);
		m_codetoname.put(new Long(18L), RC4);
		m_codetoname.put(new Long(19L), DES);
		m_codetoname.put(new Long(20L), DES2);
		m_codetoname.put(new Long(21L), DESede);
		m_codetoname.put(new Long(22L), CAST);
		m_codetoname.put(new Long(23L), CAST3);
		m_codetoname.put(new Long(24L), CAST5);
		// Code 24 is put a second time, so CAST128 replaces CAST5 and getAlgorithmName(24) returns
		// CAST128.
		m_codetoname.put(new Long(24L), CAST128);
		m_codetoname.put(new Long(25L), RC5);
		m_codetoname.put(new Long(26L), IDEA);
		m_codetoname.put(new Long(27L), SKIPJACK);
		m_codetoname.put(new Long(28L), BATON);
		m_codetoname.put(new Long(29L), JUNIPER);
		m_codetoname.put(new Long(30L), CDMF);
		m_codetoname.put(new Long(31L), AES);
		// This is 0x80000000; getAlgorithmName masks its int argument to unsigned so that
		// -2147483648 still finds this entry.
		m_codetoname.put(new Long(2147483648L), VENDOR_DEFINED);

		// optional resource adding key type codes (hex) and their names
		String keycode = null;
		String keyname = null;
		// Any exception that escapes loading, including one thrown by Util.RunError, is swallowed
		// by the empty catch below, leaving the built-in codes and any entries already added.
		try
		{
			InputStream rscstream = Util.Instance().getClass().getClassLoader().getResourceAsStream(keyCodesResource);
			// A null stream means the resource is absent, and only built-in codes are used.
			if (rscstream != null)
			{
				Properties props = new Properties();
				try
				{
					props.load(rscstream);
				}
				finally
				{
					rscstream.close();
				}

				for (
					Iterator itrkeys = props.keySet().iterator()
					; itrkeys.hasNext()
					;)
				{
					keycode = (String)itrkeys.next();
					keyname = props.getProperty(keycode);
					try
					{
						// Keys are hex with an optional 0x prefix; for example 0x80000001 parses
						// to 2147483649. Entries are added after the built-ins, so one can replace
						// a built-in name.
						if (keycode.startsWith("0x"))
						{
							keycode = keycode.substring(2);
						}
						Long code = Long.valueOf(keycode, 16);
						m_codetoname.put(code, keyname);
					}
					catch (Exception e2)
					{
						// A malformed key is reported through Util.RunError and skipped; if
						// RunError returns, the loop moves on to the next entry.
						StringBuffer message = new StringBuffer();
						message.append("Invalid format in ");
						message.append(keyCodesResource);
						message.append(".");
						message.append(Util.CRLF);
						message.append("Ignored entry: ");
						message.append("  Key=");
						message.append(keycode);
						message.append(", Name=");
						message.append(keyname);
						message.append(".");
						Util.RunError(message.toString(), e2);
					}
				}
			}
		}
		catch (Exception e1)
		{
		}

		m_nametocode = new HashMap(32);
		// Added first because the inversion below only sees CAST128 at code 24; this keeps CAST5
		// resolvable, so getAlgorithmCode gives 24 for both names.
		m_nametocode.put(CAST5, new Long(24L));
		Set keyset = Pkcs11Key.m_codetoname.keySet();
		for (
			Iterator itr = keyset.iterator()
			; itr.hasNext()
			;)
		{
			Long code = (Long)itr.next();
			String name = (String)Pkcs11Key.m_codetoname.get(code);
			// If two codes share a name, the code that survives depends on HashMap iteration
			// order.
			Pkcs11Key.m_nametocode.put(name, code);
		}
	}

	/**
	 * Both arguments are required, since every accessor reads m_keyobject and several use
	 * m_tokenmanager.
	 */
	protected Pkcs11Key(TokenManager token, telvilia.bale.pkcs11.bridge.objects.Key keyobject)
	{
		if (token == null)
		{
			throw new NullPointerException("null TokenManager");
		}
		if (keyobject == null)
		{
			throw new NullPointerException("null keyobject");
		}

		m_tokenmanager = token;
		m_keyobject = keyobject;
	}

	/**
	 * Dispatches on the key object's class; a null keyobject fails every instanceof test and then
	 * throws NullPointerException at getClass.
	 */
	public static Pkcs11Key Create(TokenManager token, telvilia.bale.pkcs11.bridge.objects.Key keyobject)
	{
		Pkcs11Key pkcs11key = null;
		if (keyobject instanceof PrivateKey)
		{
			pkcs11key = Pkcs11PrivateKey.Create(token, (PrivateKey)keyobject);
		}
		else
		if (keyobject instanceof PublicKey)
		{
			pkcs11key = Pkcs11PublicKey.Create(token, (PublicKey)keyobject);
		}
		else
		if (keyobject instanceof SecretKey)
		{
			pkcs11key = Pkcs11SecretKey.Create(token, (SecretKey)keyobject);
		}
		else
		{
			String msg = "Unrecognized PKCS#11 key object: " + keyobject.getClass().getName();
			throw new Pkcs11ProviderException(msg);
		}
		return pkcs11key;
	}

	public String getAlgorithm()
	{
		// The code is narrowed to int here and restored as unsigned in getAlgorithmName; a code
		// with no entry yields null.
		LongAttribute type = m_keyobject.getKeyType();
		int typeval = type.getLongValue().intValue();
		return getAlgorithmName(typeval);
	}

	public static Long getAlgorithmCode(String name)
	{
		// Returns null for a name not in the map.
		return (Long)m_nametocode.get(name);
	}

	public static String getAlgorithmName(int type)
	{
		// Masking undoes sign extension: int -2147483648 becomes long 2147483648 and maps to
		// VENDOR_DEFINED.
		return (String)m_codetoname.get(new Long(type & 0xFFFFFFFFL));
	}

	public String getAlias()
	{
		// The label is read once and cached; if its characters are null the alias stays null and
		// is read again on the next call.
		if (m_alias == null)
		{
			char[] chardata = m_keyobject.getLabel().getCharArrayValue();
			if (chardata != null)
			{
				m_alias = new String(chardata);
			}
		}
		return m_alias;
	}

	public byte[] getEncoded()
	{
		// The generic key exposes no encoding; Pkcs11PrivateKey overrides this and getFormat.
		return null;
	}

	public String getFormat()
	{
		return null;
	}

	public byte[] getKeyID()
	{
		ByteArrayAttribute keyid = m_keyobject.getID();
		return keyid.getByteArrayValue();
	}

	public telvilia.bale.pkcs11.bridge.objects.Key getKeyObject()
	{
		return m_keyobject;
	}

	public TokenManager getTokenManager()
	{
		return m_tokenmanager;
	}

	public Session getSession()
	{
		return m_session;
	}

	/**
	 * A non-null session is stored and its close lock taken; null releases the lock on the held
	 * session and clears it, and does nothing when none is held.
	 */
	public void setSession(Session session)
	{
		if (session != null)
		{
			m_session = session;
			m_tokenmanager.acquireSessionCloseLock(session);
		}
		else 
		if (m_session != null)
		{
			m_tokenmanager.releaseSessionCloseLock(m_session);
			m_session = null;
		}
	}

	public void finalize()
		throws Throwable
	{
		// Releases any held session close lock when the key is collected, before the superclass
		// finalizer runs.
		this.setSession(null);
		super.finalize();
	}	

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("PKCS#11 key: ");
		buf.append(Constants.LINE_SEPARATOR);
		buf.append(m_keyobject.toString());
		buf.append(Constants.LINE_SEPARATOR);
		buf.append("on token: ");
		buf.append(Constants.LINE_SEPARATOR);
		try
		{
			// A failure to get token info is written into the text instead of propagating.
			buf.append(this.m_tokenmanager.getToken().getTokenInfo().toString());
		}
		catch (TokenException exc)
		{
			buf.append("Unable to get token info: ");
			buf.append(exc.toString());
		}
		return buf.toString();
	}	
}
