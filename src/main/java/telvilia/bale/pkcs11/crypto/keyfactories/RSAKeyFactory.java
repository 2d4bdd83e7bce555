package telvilia.bale.pkcs11.crypto.keyfactories;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import telvilia.bale.pkcs11.bridge.UTIL;
import telvilia.bale.pkcs11.bridge.objects.SearchTemplate;
import telvilia.bale.pkcs11.crypto.Pkcs11Provider;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.Util;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PrivateKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PublicKey;

/**
 * KeyFactory for PKCS#11 RSA key objects.
 * 
 * 	A specialization of {@link Pkcs11KeyFactory} for RSA keys.
 *	
 */
public class RSAKeyFactory
extends Pkcs11KeyFactory
{
	/**
	 * PKCS#1 encapsulation version.
	 */
	public static final int	PKCS1_VERSION=0;
	
	/**
	 * Algorithm under which the factory is available.
	 */
	protected static String keyAlgorithm = "RSA";


	/**
	 * Return the factory's algorithm name.
	 * 
	 * @return the name of the algorithm.
	 * 
	 * @see Pkcs11KeyFactory#getKeyAlgorithm()
	 */
	protected String getKeyAlgorithm()
	{
		// The same static value also names the software KeyFactory used for the X.509 and PKCS#8
		// specs, so changing it changes both uses together.
		return keyAlgorithm;
	}


	////////////////////////////////////////////////////////////////////////////////
	///                                                                          ///
	/// makePrivateKey related methods, constants and variables                  ///
	///                                                                          ///
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Create a {@link PrivateKey} from the miscellaneous private key definitions
	 * given in a list of miscellaneous specifications.
	 * <p>
	 * The services of the factory are base on the capability of the mapped PKCS#11,
	 * which allows the user to create his own keys. These keys are created by
	 * storing the encoding of the key components to the token.
	 * <p>
	 * This key factory supports more then one key specification/construction approach:
	 * <dl>
	 * <dt>RSAPrivateKeySpec</dt>
	 * <dd>conforming to the {@link Pkcs11KeySpec} and containing the private keys modulus, and
	 * private exponent</dd>
	 * <dt>RSAPrivateCrtKeySpec</dt>
	 * <dd>conforming to the {@link Pkcs11KeySpec} and containing the private keys modulus,
	 * public exponent, private exponent, CRT prime P, CRT prime Q, CRT prime exponent P,
	 * CRT prime exponent Q, and CRT coefficient</dd>
	 * <dt>PKCS8EncodedKeySpec</dt>
	 * <dd>conforming to the {@link Pkcs11KeySpec}</dd>
	 * </dl>
	 * <p>
	 * For RSAPrivateKeySpec and PKCS8EncodedKeySpec only the modulus and the private exponent
	 * are stored, regardless of the other components.
	 * 
	 * @param	keySpec a miscellaneous key specification.
	 * 
	 * @return	the "created" private key object.
	 * 
	 * @throws	InvalidKeySpecException if the key specification is invalid.
	 * 
	 * @see RSAPrivateKeySpec#getModulus()
	 * @see RSAPrivateKeySpec#getPrivateExponent()
	 * @see RSAPrivateCrtKeySpec#getPublicExponent()
	 * @see RSAPrivateCrtKeySpec#getPrimeP()
	 * @see RSAPrivateCrtKeySpec#getPrimeQ()
	 * @see RSAPrivateCrtKeySpec#getPrimeExponentP()
	 * @see RSAPrivateCrtKeySpec#getPrimeExponentQ()
	 * @see RSAPrivateCrtKeySpec#getCrtCoefficient()
	 * @see Pkcs11KeySpec
	 */
	protected PrivateKey makePrivateKey(
		KeySpec keySpec
		)
	throws
		InvalidKeySpecException
	{

	/// /// ///
	/// Check argument, and other preliminary decisions
	/// /// //
		
		// Null constructor argument:
		if ( keySpec == null )
		throw new NullPointerException("null KeySpec");

		// Invalid implementation of KeySpec:
		if ( ! ( keySpec instanceof Pkcs11KeySpec ) )
		throw new IllegalArgumentException("KeySpec must be instance of telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec");
		
		// The spec is stored in the pkcs11KeySpec field, not in a local, so it stays set after
		// this call until the next makePrivateKey or makePublicKey call replaces it.
		pkcs11KeySpec = (Pkcs11KeySpec)keySpec;
		KeySpec spec = pkcs11KeySpec.getKeySpec();
		
	/// /// ///
	/// Transform the key specification to an telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey
	/// /// //
		
	/// RSAPrivateKeySpec
			
		byte []	modulus = null;
		// A null component means the spec did not supply it. Only the optional components that are
		// non-null are set on the token key below.
		byte []	privateExponent = null;
		byte []	publicExponent = null;
		byte []	primeP = null;
		byte []	primeQ = null;
		byte []	primeExponentP = null;
		byte []	primeExponentQ = null;
		byte []	crtCoefficient = null;
		
				
		/**
		 * 
		 * RSAPrivateCrtKeySpec
		 * 
		 * extends RSAPrivateKeySpec so instanceof order is important
		 */
		if ( spec instanceof RSAPrivateKeySpec ) {
			// RSAPrivateCrtKeySpec is a subclass of RSAPrivateKeySpec, so a CRT spec also passes
			// the outer test. Testing for it here first is what keeps the public exponent and the
			// five CRT values. With the tests swapped, a CRT spec would fall into the plain branch
			// and only modulus and private exponent would reach the token.
			if ( spec instanceof RSAPrivateCrtKeySpec ) {
				RSAPrivateCrtKeySpec crtSpec = (RSAPrivateCrtKeySpec)spec;
				
				// Values go to the token through UTIL.UnsignedBigIntegerToByteArray and come back
				// in toKeySpec through new BigInteger(1, ...), which reads the bytes as an
				// unsigned magnitude.
				modulus            = UTIL.UnsignedBigIntegerToByteArray(crtSpec.getModulus());
				privateExponent    = UTIL.UnsignedBigIntegerToByteArray(crtSpec.getPrivateExponent());
				publicExponent     = UTIL.UnsignedBigIntegerToByteArray(crtSpec.getPublicExponent());
				primeP             = UTIL.UnsignedBigIntegerToByteArray(crtSpec.getPrimeP());
				primeQ             = UTIL.UnsignedBigIntegerToByteArray(crtSpec.getPrimeQ());
				primeExponentP     = UTIL.UnsignedBigIntegerToByteArray(crtSpec.getPrimeExponentP());
				primeExponentQ     = UTIL.UnsignedBigIntegerToByteArray(crtSpec.getPrimeExponentQ());
				crtCoefficient     = UTIL.UnsignedBigIntegerToByteArray(crtSpec.getCrtCoefficient());
	
			} else {
				// A plain RSAPrivateKeySpec carries only modulus and private exponent, so the
				// other components stay null.
				RSAPrivateKeySpec privateSpec = (RSAPrivateKeySpec)spec;
				
				modulus            = UTIL.UnsignedBigIntegerToByteArray(privateSpec.getModulus());
				privateExponent    = UTIL.UnsignedBigIntegerToByteArray(privateSpec.getPrivateExponent());
			}
		/**
		 * 
		 * PKCS8EncodedKeySpec
		 * 
		 */
		} else if ( spec instanceof PKCS8EncodedKeySpec ) {
			PKCS8EncodedKeySpec bytesSpec = (PKCS8EncodedKeySpec)spec;
			
			try {
				// The encoding is decoded by a software KeyFactory for the same algorithm name.
				// Only the modulus and private exponent are taken, even when the encoded key
				// carries CRT values, so the token key gets no public exponent or primes. A key
				// that is not RSA fails the cast and ends in the catch below.
				RSAPrivateKey tmpkey = (RSAPrivateKey)Pkcs11Provider.GetSoftwareKeyFactory(keyAlgorithm).generatePrivate(bytesSpec);
				
				modulus            = UTIL.UnsignedBigIntegerToByteArray(tmpkey.getModulus());
				privateExponent    = UTIL.UnsignedBigIntegerToByteArray(tmpkey.getPrivateExponent());
			} catch ( Throwable exc ) {
				Util.RunError("Unable to decode RSAPrivateKey from PKCS8EncodedKeySpec",exc);
				// Any failure, including a failed cast, is handed to Util.RunError with the
				// original exception. It is then reported as an InvalidKeySpecException that
				// carries only that exception's text.
				throw new InvalidKeySpecException("Unable to decode RSAPrivateKey from PKCS8EncodedKeySpec: " + exc);
			}
		/**
		 * 
		 * This basic implementation support no other specs, so throw exception.
		 * 
		 */
		} else {
			throw new InvalidKeySpecException("KeySpec of Pkcs11KeySpec must be java.security.spec.RSAPrivateKeySpec");
		}
		
		
	/// /// ///
	/// Create the PKCS#11 key
	/// /// //
		
		telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey tokenKey = 
			new telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey();
		// Every branch that reaches here has set modulus and private exponent or has thrown, so
		// these two attributes are always written.
		tokenKey.getModulus().setByteArrayValue(modulus);
		tokenKey.getPrivateExponent().setByteArrayValue(privateExponent);
		// Only the CRT branch sets the public exponent, so plain and PKCS#8 specs leave it off the
		// token key.
		if ( publicExponent != null ) tokenKey.getPublicExponent().setByteArrayValue(publicExponent);
		// The five CRT values are either all set or all left absent. In the branches above they
		// are set together only for an RSAPrivateCrtKeySpec, so this test is true exactly for that
		// spec.
		if ( primeP         != null &&
		     primeQ         != null &&
		     primeExponentP != null &&
		     primeExponentQ != null &&
			 crtCoefficient != null ) {
			tokenKey.getPrime1().setByteArrayValue(primeP);
			tokenKey.getPrime2().setByteArrayValue(primeQ);
			tokenKey.getExponent1().setByteArrayValue(primeExponentP);
			tokenKey.getExponent2().setByteArrayValue(primeExponentQ);
			tokenKey.getCoefficient().setByteArrayValue(crtCoefficient);
		}

		SearchTemplate seatemp = new SearchTemplate();
		// The search template gets the key material first. Then, if the caller supplied one, it
		// gets the attributes of the spec's key template. createKey receives this combined
		// template.
		seatemp.addAllPresentAttributes(tokenKey);

		telvilia.bale.pkcs11.bridge.objects.Object tatemp = pkcs11KeySpec.getKeyTemplate();
		// With no key template, only the RSA attributes set above go into the search template.
		if ( tatemp != null ) {
			seatemp.addAllPresentAttributes(tatemp);
		}
		
		return (PrivateKey)createKey(seatemp);
	}



	////////////////////////////////////////////////////////////////////////////////
	///                                                                          ///
	/// makePublicKey related methods, constants and variables                   ///
	///                                                                          ///
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Create a {@link PublicKey} from the miscellaneous public key definitions
	 * given in a list of miscellaneous specifications.
	 * <p>
	 * The services of the factory are base on the capability of the mapped PKCS#11,
	 * which allows the user to create his own keys. These keys are created by
	 * storing the encoding of the key components to the token.
	 * <p>
	 * This key factory supports more then one key specification/construction approach:
	 * <dl>
	 * <dt>RSAPublicKeySpec</dt>
	 * <dd>conforming to the {@link Pkcs11KeySpec} and containing the public keys modulus, and
	 * public exponent</dd>
	 * <dt>X509EncodedKeySpec</dt>
	 * <dd>conforming to the {@link Pkcs11KeySpec}</dd>
	 * </dl>
	 * <p>
	 * 
	 * @param	keySpec a miscellaneous key specification.
	 * 
	 * @return	the "created" public key object.
	 * 
	 * @throws	InvalidKeySpecException if the key specification is invalid.
	 * 
	 * @see RSAPublicKeySpec#getModulus()
	 * @see RSAPublicKeySpec#getPublicExponent()
	 * @see Pkcs11KeySpec
	 */
	protected PublicKey makePublicKey(
		KeySpec keySpec
		)
	throws
		InvalidKeySpecException
	{

	/// /// ///
	/// Check argument, and other preliminary decisions
	/// /// //
		
		// Null constructor argument:
		if ( keySpec == null )
		throw new NullPointerException("null KeySpec");

		// Invalid implementation of KeySpec:
		if ( ! ( keySpec instanceof Pkcs11KeySpec ) )
		throw new IllegalArgumentException("KeySpec must be instance of telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec");
		
		pkcs11KeySpec = (Pkcs11KeySpec)keySpec;
		KeySpec spec = pkcs11KeySpec.getKeySpec();
		
	/// /// ///
	/// Transform the key specification to an telvilia.bale.pkcs11.bridge.objects.RSAPublicKey
	/// /// //
		
		byte []	modulus = null;
		byte []	publicExponent = null;
		
				
		/**
		 * 
		 * RSAPublicKeySpec
		 * 
		 */
		if ( spec instanceof RSAPublicKeySpec ) {
			RSAPublicKeySpec publicSpec = (RSAPublicKeySpec)spec;
			modulus            = UTIL.UnsignedBigIntegerToByteArray(publicSpec.getModulus());
			publicExponent    = UTIL.UnsignedBigIntegerToByteArray(publicSpec.getPublicExponent());
		/**
		 * 
		 * X509EncodedKeySpec
		 * 
		 */
		} else if ( spec instanceof X509EncodedKeySpec ) {
			X509EncodedKeySpec bytesSpec = (X509EncodedKeySpec)spec;
			
			try {
				// As in the PKCS#8 case of makePrivateKey, the X.509 encoding is decoded in
				// software and only modulus and public exponent go to the token. A key that is not
				// RSA fails the cast and is reported through the catch below.
				RSAPublicKey tmpkey = (RSAPublicKey)Pkcs11Provider.GetSoftwareKeyFactory(keyAlgorithm).generatePublic(bytesSpec);
				
				modulus            = UTIL.UnsignedBigIntegerToByteArray(tmpkey.getModulus());
				publicExponent    = UTIL.UnsignedBigIntegerToByteArray(tmpkey.getPublicExponent());
			} catch ( Throwable exc ) {
				Util.RunError("Unable to decode RSAPublicKey from X509EncodedKeySpec",exc);
				throw new InvalidKeySpecException("Unable to decode RSAPublicKey from X509EncodedKeySpec: " + exc);
			}
		/**
		 * 
		 * This basic implementation support no other specs, so throw exception.
		 * 
		 */
		} else {
			throw new InvalidKeySpecException("KeySpec of Pkcs11KeySpec must be java.security.spec.RSAPublicKeySpec");
		}
		
		
	/// /// ///
	/// Create the PKCS#11 key
	/// /// //
		
		telvilia.bale.pkcs11.bridge.objects.RSAPublicKey tokenKey = 
			 
new telvilia.bale.pkcs11.bridge.objects.RSAPublicKey();
		// Both branches that reach here set modulus and public exponent, so both attributes are
		// always written.
		tokenKey.getModulus().setByteArrayValue(modulus);
		tokenKey.getPublicExponent().setByteArrayValue(publicExponent);

		SearchTemplate seatemp = new SearchTemplate();
		seatemp.addAllPresentAttributes(tokenKey);

		telvilia.bale.pkcs11.bridge.objects.Object tatemp = pkcs11KeySpec.getKeyTemplate();
		if ( tatemp != null ) {
			seatemp.addAllPresentAttributes(tatemp);
		}
		
		return (PublicKey)createKey(seatemp);
	}


	
	////////////////////////////////////////////////////////////////////////////////
	///                                                                          ///
	/// toKeySpec related methods, constants and variables                       ///
	///                                                                          ///
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns a specification (key material) of the given key object.
	 * <em>keySpec</em> identifies the specification class in which the key
	 * material should be returned. It could, for example, be
	 * <tt>RSAPublicKeySpec.class</tt>, to indicate that the key should be
	 * returned in an RSAPublicKeySpec.
	 * <p>
	 * A request for a PKCS8EncodedKeySpec is answered with the encoding produced by the software KeyFactory.
	 * 
	 * @param	key a miscellaneous key specification.
	 * @param	keySpecClass a miscellaneous key specification class.
	 * 
	 * @return	a specification (key material) of the given key object.
	 * 
	 * @throws	InvalidKeySpecException 
	 *	if the requested key specification is inappropriate for the given
	 * 	key, or the given key cannot be dealt with (e.g., if it has an
	 *	unrecognized algorithm type).
	 * 
	 * @see RSAPrivateKeySpec#getModulus()
	 * @see RSAPrivateKeySpec#getPrivateExponent()
	 * @see RSAPrivateCrtKeySpec#getPublicExponent()
	 * @see RSAPrivateCrtKeySpec#getPrimeP()
	 * @see RSAPrivateCrtKeySpec#getPrimeQ()
	 * @see RSAPrivateCrtKeySpec#getPrimeExponentP()
	 * @see RSAPrivateCrtKeySpec#getPrimeExponentQ()
	 * @see RSAPrivateCrtKeySpec#getCrtCoefficient()
	 * @see RSAPublicKeySpec#getModulus()
	 * @see RSAPublicKeySpec#getPublicExponent()
	 * @see X509EncodedKeySpec
	 * @see PKCS8EncodedKeySpec
	 * 
	 */
	protected KeySpec toKeySpec(
		Key key,
		Class keySpecClass
		)
	throws
		InvalidKeySpecException
	{
		// Resulting key specification:
		KeySpec keySpec = null;

		// Null constructor argument:
		if ( key == null )
		throw new NullPointerException("null Key");
		// The requested class is compared with == against each spec class, so only those exact
		// classes match, and a subclass of one of them falls through to the final exception. The
		// class objects are loaded by name on first use and then cached in the static fields.
		if ( keySpecClass == null )
		throw new NullPointerException("null keySpecClass");
		
		/**
		 * RSAPublicKeySpec
		 */
		if ( keySpecClass == ( rsaPublicKeySpecClass==null?rsaPublicKeySpecClass=loadClass("java.security.spec.RSAPublicKeySpec"):rsaPublicKeySpecClass ) ) {
			// Check instance of key:
			if( !(key instanceof Pkcs11PublicKey) )
			throw new InvalidKeySpecException("Key must be instance of Pkcs11PublicKey to get a RSAPublicKeySpec");

			// Analyse the Key object:
			telvilia.bale.pkcs11.bridge.objects.Key keyObject = ((Pkcs11PublicKey)key).getKeyObject();
			// The Pkcs11PublicKey may wrap any PKCS#11 key type. Anything other than an RSA public
			// key object is refused before its attributes are read.
			if ( ! (keyObject instanceof telvilia.bale.pkcs11.bridge.objects.RSAPublicKey) )
			throw new InvalidKeySpecException("RSAKeyFactory accepts only RSA keys, but the PKCS#11 key object is: "
			 
+keyObject);
			// Get and check the RSA key object:
			telvilia.bale.pkcs11.bridge.objects.RSAPublicKey rsakeyobject = ( telvilia.bale.pkcs11.bridge.objects.
			 
RSAPublicKey)keyObject;
			checkRsaPublicKey(rsakeyobject);
			
			// PKCS#11 holds big integers as unsigned big-endian bytes, and signum 1 reads them as
			// a positive magnitude. For example the single byte 0x80 gives 128 here, whereas the
			// one-argument constructor would read it as -128. A modulus whose bit length is a
			// multiple of 8, such as 2048, always has the top bit of its first byte set.
			byte [] modulus = rsakeyobject.getModulus().getByteArrayValue();
			byte [] publicExponent = rsakeyobject.getPublicExponent().getByteArrayValue();
			
			// Get and return key spec
			keySpec = new RSAPublicKeySpec(new BigInteger(1,modulus),new BigInteger(1,publicExponent));
		}
		else
		/**
		 * RSAPrivateKeySpec
		 */
		if ( keySpecClass == ( rsaPrivateKeySpecClass==null?rsaPrivateKeySpecClass=loadClass("java.security.spec.RSAPrivateKeySpec"):rsaPrivateKeySpecClass ) ) {
			// Check instance of key:
			if( !(key instanceof Pkcs11PrivateKey) )
			throw new InvalidKeySpecException("Key must be instance of Pkcs11PrivateKey to get a RSAPrivateKeySpec");

			// Analyse the Key object:
			telvilia.bale.pkcs11.bridge.objects.Key keyObject = ((Pkcs11PrivateKey)key).getKeyObject();
			if ( ! (keyObject instanceof telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey) )
			throw new InvalidKeySpecException("RSAKeyFactory accepts only RSA keys, but the PKCS#11 key object is: "
			 
+keyObject);
			// Get and check the RSA key object:
			telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey rsakeyobject = ( telvilia.bale.pkcs11.bridge.objects.
			 
RSAPrivateKey)keyObject;
			// Only modulus and private exponent are checked here, so a token key without CRT
			// attributes can still be returned as a plain RSAPrivateKeySpec.
			checkRsaPrivateKeyBasic(rsakeyobject);
			
			byte [] modulus = rsakeyobject.getModulus().getByteArrayValue();
			byte [] privateExponent = rsakeyobject.getPrivateExponent().getByteArrayValue();
			
			// Get and return key spec
			keySpec = new RSAPrivateKeySpec(new BigInteger(1,modulus),new BigInteger(1,privateExponent));
		}
		else
		/**
		 * RSAPrivateCrtKeySpec
		 */
		if ( keySpecClass == ( rsaPrivateCrtKeySpecClass==null?rsaPrivateCrtKeySpecClass=loadClass("java.security.spec.RSAPrivateCrtKeySpec"):rsaPrivateCrtKeySpecClass ) ) {
			// Check instance of key:
			if( !(key instanceof Pkcs11PrivateKey) )
			throw new InvalidKeySpecException("Key must be instance of Pkcs11PrivateKey to get a RSAPrivateCrtKeySpec");

			// Analyse the Key object:
			telvilia.bale.pkcs11.bridge.objects.Key keyObject = ((Pkcs11PrivateKey)key).getKeyObject();
			if ( ! (keyObject instanceof telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey) )
			throw new InvalidKeySpecException("RSAKeyFactory accepts only RSA keys, but the PKCS#11 key object is: "
			 
+keyObject);
			// Get and check the RSA key object:
			telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey rsakeyobject = ( telvilia.bale.pkcs11.bridge.objects.
			 
RSAPrivateKey)keyObject;
			// All eight attributes must be present and not sensitive before any is read, since
			// RSAPrivateCrtKeySpec needs every one of them.
			checkRsaPrivateKey(rsakeyobject);

			byte [] modulus = rsakeyobject.getModulus().getByteArrayValue();
			byte [] privateExponent = rsakeyobject.getPrivateExponent().getByteArrayValue();
			byte [] publicExponent = rsakeyobject.getPublicExponent().getByteArrayValue();
			byte [] prime1 = rsakeyobject.getPrime1().getByteArrayValue();
			byte [] prime2 = rsakeyobject.getPrime2().getByteArrayValue();
			byte [] exponent1 = rsakeyobject.getExponent1().getByteArrayValue();
			byte [] exponent2 = rsakeyobject.getExponent2().getByteArrayValue();
			byte [] coefficient = rsakeyobject.getCoefficient().getByteArrayValue();
			
			// Get and return key spec
			keySpec = new RSAPrivateCrtKeySpec(
				new BigInteger(1,modulus),
				new BigInteger(1,publicExponent),
				new BigInteger(1,privateExponent),
				new BigInteger(1,prime1),
				new BigInteger(1,prime2),
				new BigInteger(1,exponent1),
				new BigInteger(1,exponent2),
				new BigInteger(1,coefficient)
				);
		}
		else
		/**
		 * X509EncodedKeySpec
		 */
		if ( keySpecClass == ( x509EncodedKeySpecClass==null?x509EncodedKeySpecClass=loadClass("java.security.spec.X509EncodedKeySpec"):x509EncodedKeySpecClass ) ) {
			// Check instance of key:
			if( !(key instanceof Pkcs11PublicKey) )
			throw new InvalidKeySpecException("Key must be instance of Pkcs11PublicKey to get a X509EncodedKeySpec");

			// Analyse the Key object:
			telvilia.bale.pkcs11.bridge.objects.Key keyObject = ((Pkcs11PublicKey)key).getKeyObject();
			if ( ! (keyObject instanceof telvilia.bale.pkcs11.bridge.objects.RSAPublicKey) )
			throw new InvalidKeySpecException("RSAKeyFactory accepts only RSA keys, but the PKCS#11 key object is: "
			 
+keyObject);
			// Get and check the RSA key object:
			telvilia.bale.pkcs11.bridge.objects.RSAPublicKey rsakeyobject = ( telvilia.bale.pkcs11.bridge.objects.
			 
RSAPublicKey)keyObject;
			checkRsaPublicKey(rsakeyobject);

			try {
				// Get key material:
				byte [] modulus = rsakeyobject.getModulus().getByteArrayValue();
				byte [] publicExponent = rsakeyobject.getPublicExponent().getByteArrayValue();

				// Convert to RSAPublicKeySpec:
				RSAPublicKeySpec tmpkspec = new RSAPublicKeySpec(new BigInteger(1,modulus),new BigInteger(1,publicExponent));

				// Create a software-based RSA public key:
				KeyFactory softKF = Pkcs11Provider.GetSoftwareKeyFactory(keyAlgorithm);
				// The X.509 encoding is not built here. The token values become a software RSA
				// public key, and the software factory encodes it through getKeySpec. The X.509
				// class is already cached by the test above, so the lookup on the next line does
				// not load it again.
				RSAPublicKey softKey = (RSAPublicKey)softKF.generatePublic(tmpkspec);

				// Get key specification:
				keySpec = softKF.getKeySpec(softKey,x509EncodedKeySpecClass==null?x509EncodedKeySpecClass=loadClass("java.security.spec.X509EncodedKeySpec"):x509EncodedKeySpecClass);
			} catch (Throwable exc) {
				Util.RunError("Unable to create X509EncodedKeySpec for RSAPublicKey",exc);
				throw new InvalidKeySpecException("Unable to create X509EncodedKeySpec for RSAPublicKey: " + exc);
			}
		}
		else
		/**
		 * PKCS8EncodedKeySpec
		 */
		if ( keySpecClass == ( pkcs8EncodedKeySpecClass==null?pkcs8EncodedKeySpecClass=loadClass("java.security.spec.PKCS8EncodedKeySpec"):pkcs8EncodedKeySpecClass ) ) {
			// Check instance of key:
			if( !(key instanceof Pkcs11PrivateKey) )
			throw new InvalidKeySpecException("Key must be instance of Pkcs11PrivateKey to get a PKCS8EncodedKeySpec");

			// Analyse the Key object:
			telvilia.bale.pkcs11.bridge.objects.Key keyObject = ((Pkcs11PrivateKey)key).getKeyObject();
			if ( ! (keyObject instanceof telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey) )
			throw new InvalidKeySpecException("RSAKeyFayctory accepts RSA keys, but the PKCS#11 key object is: "
			 
+keyObject);
			// Get and check the RSA key object:
			telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey rsakeyobject = ( telvilia.bale.pkcs11.bridge.objects.
			 
RSAPrivateKey)keyObject;
			checkRsaPrivateKey(rsakeyobject);

			// The same eight attributes as in the branch above become a software RSA private key,
			// and the software factory encodes it as a PKCS8EncodedKeySpec.
			byte [] modulus = rsakeyobject.getModulus().getByteArrayValue();
			byte [] privateExponent = rsakeyobject.getPrivateExponent().getByteArrayValue();
			byte [] publicExponent = rsakeyobject.getPublicExponent().getByteArrayValue();
			byte [] prime1 = rsakeyobject.getPrime1().getByteArrayValue();
			byte [] prime2 = rsakeyobject.getPrime2().getByteArrayValue();
			byte [] exponent1 = rsakeyobject.getExponent1().getByteArrayValue();
			byte [] exponent2 = rsakeyobject.getExponent2().getByteArrayValue();
			byte [] coefficient = rsakeyobject.getCoefficient().getByteArrayValue();
			
			// Get and return key spec:
			try {
				RSAPrivateCrtKeySpec tmpkspec = new RSAPrivateCrtKeySpec(
					new BigInteger(1,modulus),
					new BigInteger(1,publicExponent),
					new BigInteger(1,privateExponent),
					new BigInteger(1,prime1),
					new BigInteger(1,prime2),
					new BigInteger(1,exponent1),
					new BigInteger(1,exponent2),
					new BigInteger(1,coefficient)
					);
				KeyFactory softKF = Pkcs11Provider.GetSoftwareKeyFactory(keyAlgorithm);
				PrivateKey softKey = softKF.generatePrivate(tmpkspec);
				keySpec = softKF.getKeySpec(softKey,pkcs8EncodedKeySpecClass);
			} catch (Throwable exc) {
				Util.RunError("Unable to create PKCS8EncodedKeySpec for RSAPrivateKey",exc);
				throw new InvalidKeySpecException("Unable to create PKCS8EncodedKeySpec for RSAPrivateKey: " + exc);
			}
		}
		else {
		throw new InvalidKeySpecException("KeySpec must be instance of RSAPublicKeySpec, X509EncodedKeySpec, RSAPrivateKeySpec," +
				" RSAPrivateCrtKeySpec or PKCS8EncodedKeySpec");
		}		
		
		// Every branch either assigns keySpec or throws, so the returned value is never null.
		return keySpec;
	}
	
	

	////////////////////////////////////////////////////////////////////////////////
	///                                                                          ///
	/// translateKey related methods, constants and variables                    ///
	///                                                                          ///
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Translate a key object whose provider may be unknown or potentially
	 * untrusted into a corresponding key object of this key factory.
	 * <p>
	 * Key translation is not supported by this factory.
	 * 
	 * @param	key the key whose provider is unknown or untrusted.
	 * 
	 * @return	never returns.
	 *
	 * @exception	UnsupportedOperationException always.
	 * 
	 */
	protected Key translateKey(
		Key key
		)
	throws
		InvalidKeyException
	{
		// Throw unsupported operation exception:
		throw new UnsupportedOperationException("This method is unsupported by this factory.");
	}



	////////////////////////////////////////////////////////////////////////////////
	///                                                                          ///
	/// Helper methods                                                           ///
	///                                                                          ///
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Checks the presence and sensitivity of all the attributes of a RSA
	 * private key.
	 *  
	 * @param	key the PKCS#11 key object storage.
	 * 
	 * @throws	Pkcs11ProviderException
	 *			if any of the attributes is not present, or any of them is sensitive.
	 * 
	 */
	protected void checkRsaPrivateKey(
		telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey key
		)
	throws
		Pkcs11ProviderException
	{
		// Every attribute is checked for presence before any is checked for sensitivity, so a key
		// that both lacks one attribute and marks another sensitive is reported as missing. A
		// PKCS#11 attribute marked sensitive cannot be read out of the token, which is why such
		// keys are refused before any value is read.
		if ( !key.getModulus().isPresent() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object does not possess a modulus attribute.");
		if ( !key.getPrivateExponent().isPresent() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object does not possess a private exponent attribute.");
		if ( !key.getPublicExponent().isPresent() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object does not possess a public exponent attribute.");
		if ( !key.getPrime1().isPresent() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object does not possess a prime 1 attribute.");
		if ( !key.getPrime2().isPresent() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object does not possess a prime 2 attribute.");
		if ( !key.getExponent1().isPresent() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object does not possess a exponent 1 attribute.");
		if ( !key.getExponent2().isPresent() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object does not possess a exponent 2 attribute.");
		if ( !key.getCoefficient().isPresent() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object does not possess a CRT coefficent attribute.");

		if ( key.getModulus().isSensitive() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object's modulus attribute is sensitive.");
		if ( key.getPrivateExponent().isSensitive() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object's private exponent attribute is sensitive.");
		if ( key.getPublicExponent().isSensitive() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object's public exponent attribute is sensitive.");
		if ( key.getPrime1().isSensitive() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object's prime 1 attribute is sensitive.");
		if ( key.getPrime2().isSensitive() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object's prime 2 attribute is sensitive.");
		if ( key.getExponent1().isSensitive() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object's exponent 1 attribute is sensitive.");
		if ( key.getExponent2().isSensitive() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object's exponent 2 attribute is sensitive.");
		if ( key.getCoefficient().isSensitive() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object's CRT coefficent attribute is sensitive.");
	}


	/**
	 * Checks the presence and sensitivity of the basic attributes in a RSA
	 * private key.
	 *  
	 * @param	key the PKCS#11 key object storage.
	 * 
	 * @throws	Pkcs11ProviderException
	 *			if &lt;modulus&gt; or &lt;private exponent&gt; is not present, or any of them is sensitive.
	 * 
	 */
	protected void checkRsaPrivateKeyBasic(
		telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey key
		)
	throws
		Pkcs11ProviderException
	{
		// Presence is checked before sensitivity for both attributes. The CRT attributes are not
		// looked at.
		if ( !key.getModulus().isPresent() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object does not possess a modulus attribute.");
		if ( !key.getPrivateExponent().isPresent() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object does not possess a private exponent attribute.");
		if ( key.getModulus().isSensitive() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object's modulus attribute is sensitive.");
		if ( key.getPrivateExponent().isSensitive() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object's private exponent attribute is sensitive.");
	}


	/**
	 * Checks the presence and sensitivity of the basic attributes in a RSA
	 * public key.
	 *  
	 * @param	key the PKCS#11 key object storage.
	 * 
	 * @throws	Pkcs11ProviderException
	 *			if &lt;modulus&gt; or &lt;public exponent&gt; is not present, or any of them is sensitive.
	 * 
	 */
	protected void checkRsaPublicKey(
		telvilia.bale.pkcs11.bridge.objects.RSAPublicKey key
		)
	throws
		Pkcs11ProviderException
	{
		// Modulus and public exponent are the only values that the RSAPublicKeySpec and
		// X509EncodedKeySpec branches of toKeySpec read.
		if ( !key.getModulus().isPresent() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object does not possess a modulus attribute.");
		if ( !key.getPublicExponent().isPresent() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object does not possess a public exponent attribute.");
		if ( key.getModulus().isSensitive() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object's modulus attribute is sensitive.");
		if ( key.getPublicExponent().isSensitive() )
		throw new Pkcs11ProviderException("The PKCS#11 RSA key object's public exponent attribute is sensitive.");
	}



	////////////////////////////////////////////////////////////////////////////////
	///                                                                          ///
	/// Reflective methods and variables                                         ///
	///                                                                          ///
	////////////////////////////////////////////////////////////////////////////////

	/*
	 * Key specification classes, resolved lazily by name through loadClass.
	 */
	/**
	 * Class of RSA public key specification.
	 */
	static Class rsaPublicKeySpecClass;
	/**
	 * Class of RSA private key specification.
	 */
	static Class rsaPrivateKeySpecClass;
	/**
	 * Class of RSA CRT private key specification.
	 */
	static Class rsaPrivateCrtKeySpecClass;
	/**
	 * Class of X.509 encoded key specification.
	 */
	static Class x509EncodedKeySpecClass;
	/**
	 * Class of PKCS#8 encoded key specification.
	 */
	static Class pkcs8EncodedKeySpecClass;

	/**
	 * Load a class by its name, rethrowing a ClassNotFoundException
	 * as a NoClassDefFoundError.
	 * 
	 * @param	className the name of the class to be loaded.
	 * 
	 * @return	a class object holding the class.
	 * 
	 * @throws	NoClassDefFoundError if the class is not found.
	 */
	static Class loadClass(
		String className
		)
	{
		try {
			// ClassNotFoundException is checked. Rethrowing it as the unchecked
			// NoClassDefFoundError lets loadClass be called inside the conditions of toKeySpec
			// without a try block.
			return Class.forName(className);
		} catch ( ClassNotFoundException exc) {
			throw new NoClassDefFoundError(exc.getMessage());
		}
	}

}
