/*
 * Provides the shared KeyPairGeneratorSpi flow for PKCS#11 tokens: subclasses name a mechanism and
 * may build templates, while this class manages the token session and returns JCA key wrappers.
 * initialize must run first; it takes a Pkcs11KeyPairGenerationSpec, validates the inner
 * parameters through checkParams, and opens a session that is kept in the session field. Each
 * generateKeyPair builds both templates, calls the token and wraps the resulting keys. It then
 * either hands the session to the key wrappers, when a key is a session object, or disposes of it.
 * isSupportedBy asks a token manager whether the mechanism can generate keys.
 */
package telvilia.bale.pkcs11.crypto.keypairgenerators;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.MechanismInfo;
import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.Token;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.objects.PrivateKey;
import telvilia.bale.pkcs11.bridge.objects.PublicKey;
import telvilia.bale.pkcs11.crypto.Pkcs11Engine;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PrivateKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PublicKey;

/**
 * This abstract class is a superclass of any key pair generator capable to work with PKCS#11 tokens. 
 * This KeyPairGeneratorSpi implementation must be initialized with an instance of type 
 * telvilia.bale.pkcs11.crypto.keypairgenerators.Pkcs11KeyPairGenerationSpec which must not be null.
 *    
 */
public abstract class Pkcs11KeyPairGenerator
	extends KeyPairGeneratorSpi
	implements Pkcs11Engine
{
	//------------------------------------------------------------------------
	//	CLASS MEMBERS
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	//	INSTANCE MEMBERS
	//------------------------------------------------------------------------
	protected TokenManager tokenManager;
	/**
	 * Open session shared between initialize and the next generateKeyPair; it is null once it has
	 * been disposed of or handed to session keys.
	 */
	protected Session session;
	protected Pkcs11KeyPairGenerationSpec spec;	
	protected boolean initialized;
	/**
	 * True while session holds an open session that this generator may reuse; generateKeyPair
	 * opens a new one when it is false.
	 */
	protected boolean sessionReady;
	
	protected Mechanism[] mechanisms;
	protected MechanismInfo[][] mechanismInfos;
	
	//------------------------------------------------------------------------
	//	CONSTRUCTORS
	//------------------------------------------------------------------------
	protected Pkcs11KeyPairGenerator()
	{
	}

	//------------------------------------------------------------------------
	//	STATIC METHODS
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	//	INSTANCE METHODS
	//------------------------------------------------------------------------
	protected Pkcs11PrivateKey wrapPrivateKey(TokenManager tokenManager, PrivateKey privateKey)
	{
		return Pkcs11PrivateKey.Create(tokenManager, privateKey);
	}
	
	protected Pkcs11PublicKey wrapPublicKey(TokenManager tokenManager, PublicKey publicKey)
	{
		return Pkcs11PublicKey.Create(tokenManager, publicKey);
	 }
	
	 protected telvilia.bale.pkcs11.bridge.objects.Object createPrivateTemplate(Pkcs11KeyPairGenerationSpec spec)
	 {
		return this.spec.getPrivateKeyTemplate();
	 }

	 protected telvilia.bale.pkcs11.bridge.objects.Object createPublicTemplate(Pkcs11KeyPairGenerationSpec spec)
	 {
		return this.spec.getPublicKeyTemplate();
	 }
	 
	 protected void finalize() throws Throwable
	 {
		super.finalize();
	 }
	 
	 protected void releaseSession()
	 {
		 // The flag is cleared before disposal so that a later generateKeyPair opens a new session
		 // instead of reusing this one.
		 sessionReady = false;
		 tokenManager.disposeSession(session);
		 session = null;
	 }

	 /**
	  * Generate key pair.
	  * 
	  * @return
	  */
	 public KeyPair generateKeyPair()
	 {
		telvilia.bale.pkcs11.bridge.objects.KeyPair kp = null;

	 	// Templates are built before the session check and depend only on spec, which initialize
	 	// must already have set.
	 	Mechanism mechanism = getMechanism();
	 	telvilia.bale.pkcs11.bridge.objects.Object privTemplate = createPrivateTemplate(spec);
	 	telvilia.bale.pkcs11.bridge.objects.Object pubTemplate = createPublicTemplate(spec);
	 	
	 	PrivateKey priv = null;
	 	PublicKey pub = null;

	 	if(!sessionReady) {
			initSession();
	   	}

	 	try {
			kp = session.generateKeyPair(mechanism, pubTemplate, privTemplate);
		} catch (TokenException e) {
			// A failed generation disposes of the session so the next call opens a new one; the
			// unchecked provider exception fits the JCA signature, which declares no checked
			// exceptions.
			releaseSession();
			throw new Pkcs11ProviderException(e.toString());
		}
		priv = kp.getPrivateKey();
		pub = kp.getPublicKey();
		session.getToken();
		
		Pkcs11PrivateKey pkcs11Priv = wrapPrivateKey(tokenManager, priv);
		boolean needSession = false;
		// A false token attribute marks a session object that lives only as long as its session,
		// so the wrapper keeps that session.
		if(!priv.getToken().getBooleanValue()) {
			pkcs11Priv.setSession(session);
			needSession = true;
			
		} 
		
		Pkcs11PublicKey pkcs11Pub = wrapPublicKey(tokenManager, pub);
		if(	!pub.getToken().getBooleanValue()) {
			pkcs11Pub.setSession(session);
			needSession = true;
		} 
		
		// Example: a persistent private key with a session public key still sets needSession, so
		// the session stays with the public key wrapper and is not disposed of.
		if(needSession) {
			// we must detach session from context since session keys are bound to it
			session = null;
			sessionReady = false;
		} else {
			// Both keys are token objects, so nothing needs the session and it goes back to the
			// token manager.
			releaseSession();
		}
		
		
		return new java.security.KeyPair(pkcs11Pub, pkcs11Priv);
	 }
	 
	 protected abstract Mechanism getMechanism();
	 
	 protected MechanismInfo[][] getMechanismInfos()
	 {
		// Built once, with one row holding one entry that asks only for key generation support.
		if(mechanismInfos == null)
		{
			MechanismInfo mi = new MechanismInfo();
			mi.setGenerate(true);

			mechanismInfos = new MechanismInfo[][] {new MechanismInfo[] {mi}};	
		}

		return mechanismInfos;
	 }
	 
	 protected Mechanism[] getMechanisms()
	 {
		 if(mechanisms == null)
		 {
		    mechanisms = new Mechanism[] {getMechanism()};
		 }
		 
		 return mechanisms;
		 
	 }
	 
	 
	 public void initialize(int keysize, SecureRandom random)
	 {
	 	throw new UnsupportedOperationException("This method is not supported. Use initialize(AlgorithmParameterSpec, SecureRandom) instead.");
	 }
	 
	 
	 /**
	  * The parameter check runs before the token manager is read and a session is opened, so a
	  * rejected spec opens no session; a session that is already held is reused by openSession.
	  */
	 public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	 {
	 	if(params != null && params instanceof Pkcs11KeyPairGenerationSpec) {
			spec = (Pkcs11KeyPairGenerationSpec) params;
		} else {
			throw new InvalidAlgorithmParameterException("params must be an instance of Pkcs11KeyPairGenerationSpec and must not be null");
		}
		checkParams(spec.getAlgorithmParameterSpec());
		
		tokenManager = spec.getTokenManager();
		initSession();
		
		
		initialized = true;

		
	  }
	 
	 protected void initSession()
	 {
	 	openSession();
	 	sessionReady = true;
	 }

	 
	/**
	 * Open PKCS#11 session with token, if  useROSession property of this spi spec is set to true, 
	 * RO session is open. Otherwise RW session is created. If useUserSessionProperty is true
	 * if is switched to authorized state that user can perform operations with private objects
	 * which require authorization.
	 * 
	 */
	protected void openSession()
	{
		try {
			// An existing session is reused, and only the authorization step below runs again.
			if(session == null) {
				boolean type = Token.RW_SESSION;

				if(spec.isUseROSession()) {
					type = Token.RO_SESSION;
				}

				session = tokenManager.getSession(type);

			}

			if(spec.isUseUserSession()) {
				tokenManager.makeAuthorizedSession(session, null);
			}
		} catch (TokenException e) {
			throw new Pkcs11ProviderException(e.toString());
		}
	}
	
	/**
	 * Checks if engine can work with given tokenManager-
	 */
	public boolean isSupportedBy(TokenManager tm)
	{
		boolean result = false;
		
		try {
		   // Any TokenException while querying the token counts as unsupported instead of
		   // propagating.
		   result = tm.isMechanismFeatureSupported(getMechanisms(), getMechanismInfos());
		} catch (TokenException te) {
			result = false;
		}
		
		return result;
	}

	/**
	 * Default for mechanisms without parameters: null passes and any spec is refused; subclasses
	 * that take domain parameters override it.
	 */
	protected void checkParams(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException 
	{
		if(spec != null)
		   throw new InvalidAlgorithmParameterException("This KeyPairGenerator does not accept parameters.");
	}
}
