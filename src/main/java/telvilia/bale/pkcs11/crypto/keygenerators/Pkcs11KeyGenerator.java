/*
 * Generates secret keys on a PKCS#11 token through a session taken from a token manager.
 * engineInit stores the spec and its token manager and opens a session. engineGenerateKey asks
 * that session to generate a key with the subclass's mechanism and the spec's template, then wraps
 * the result as a Pkcs11SecretKey. The prepared flag records whether a session is ready for the
 * next generate call. isSupportedBy asks a token manager whether the mechanism offers the generate
 * feature.
 */
package telvilia.bale.pkcs11.crypto.keygenerators;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.MechanismInfo;
import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.Token;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.crypto.Pkcs11Engine;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

/**
 * Base class for PKCS#11 key generators.
 */
public abstract class Pkcs11KeyGenerator extends KeyGeneratorSpi implements Pkcs11Engine
{
	// state variables
	protected TokenManager tokenManager;
	protected Session session;
	protected Pkcs11KeyGenerationSpec keySpec;

	// some engine related flags
	protected boolean initialized;
	protected boolean prepared;

	// the engine behaviour
	protected Mechanism[] mechanisms;
	protected MechanismInfo[][] mechanismInfo;

	/**
	 * Fails with IllegalStateException until engineInit has succeeded; a TokenException during
	 * generation disposes of the session before it is rethrown as Pkcs11ProviderException.
	 */
	protected SecretKey engineGenerateKey()
	{
		if (!initialized) {
			throw new IllegalStateException("Key generator is not initialized!");
		}
		
		Mechanism mechanism = getMechanism();
		telvilia.bale.pkcs11.bridge.objects.SecretKey keyTemplate = keySpec.getKeyTemplate();
		telvilia.bale.pkcs11.bridge.objects.SecretKey generatedKey = null;
		// if for some reason no session prepared
		if (!prepared) { prepareSession(); }

		try {
			// then generate the key
			generatedKey = (telvilia.bale.pkcs11.bridge.objects.SecretKey) session.generateKey(mechanism,keyTemplate);
		} 
		catch (TokenException pte) {
			releaseSession();	// have to release the open session
			throw new Pkcs11ProviderException(pte.toString());
		}

		// return a pkcs11 secret key object
		Pkcs11SecretKey pkcs11SecretKey = Pkcs11SecretKey.Create(tokenManager, generatedKey);

		// if session object the keep the session open else dispose
		if (!generatedKey.getToken().getBooleanValue()) {
			// A key whose token attribute is false is a session object, so the key takes over this
			// session and the engine drops its reference; the next call then opens a fresh session
			// through prepareSession.
			pkcs11SecretKey.setSession(session);
			session = null;	// keep the secret key's session don't dispose of it
			prepared = false;
		} 
		else releaseSession();

		return pkcs11SecretKey;
	}

	/**
	 * Only the AlgorithmParameterSpec form of init is accepted, because a session cannot be chosen
	 * without the spec's token manager and flags.
	 */
	protected void engineInit(int keySize, SecureRandom secure_random)
	{
		throw new UnsupportedOperationException("This method is not supported. Use " +
										"engineInit(AlgorithmParameterSpec, SecureRandom) instead.");
	}

	protected void engineInit(SecureRandom secure_random)
	{
		throw new UnsupportedOperationException("This method is not supported. Use " +
										"engineInit(AlgorithmParameterSpec, SecureRandom) instead.");
	}

	protected void engineInit(AlgorithmParameterSpec alg_param_spec, SecureRandom secure_random)
												throws InvalidAlgorithmParameterException
	{
		// A null spec fails the instanceof test as well; initialized becomes true only if
		// prepareSession does not throw.
		if ((alg_param_spec != null) && (alg_param_spec instanceof Pkcs11KeyGenerationSpec)) {
			keySpec = (Pkcs11KeyGenerationSpec) alg_param_spec;
			tokenManager = keySpec.getTokenManager();
			prepareSession(); // prepare to generate
			initialized = true;
		} 
		else {
			throw new InvalidAlgorithmParameterException(
												"AlgorithmParameterSpec must be null or instance of " +
												"Pcs11KeyGenerationSpec");
		}
	}

	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	protected abstract Mechanism getMechanism();

	/**
	 * Needs tokenManager to be set, which only engineInit does.
	 */
	protected void releaseSession()
	{
		prepared = false;
		tokenManager.disposeSession(session);
		// release open session
		session = null;
	}

	/**
	 * Built once and cached, with only the generate feature set; Pkcs11KeyDerivation overrides
	 * this to ask for derive instead.
	 */
	protected MechanismInfo[][] getMechanismInfo() 
	{ 
		if (mechanismInfo == null) {
			MechanismInfo mechanismInfoBlock = new MechanismInfo();
			mechanismInfoBlock.setGenerate(true);
			mechanismInfo = new MechanismInfo[][] { { mechanismInfoBlock } };
		}
		
		return mechanismInfo; 
	}

	/**
	 * Caches a one-element array holding the subclass mechanism.
	 */
	protected Mechanism[] getMechanisms()
	{
		if (mechanisms == null) {
			mechanisms = new Mechanism[] { getMechanism() };
		}
		return mechanisms;
	}
	
	protected void prepareSession()
	{
		// we prepare the session!
		openSession();
		prepared = true;
	}
	
	protected void openSession()
	{
		// gets session using session spec...
		try {
			// An existing session is reused, otherwise a read-write one is opened unless the spec
			// asks for read-only.
			if (session == null) {
				// we don't have an open session so get one!
				boolean sessionType = Token.RW_SESSION;
				if (keySpec.isUseROSession()) { sessionType = Token.RO_SESSION; }
				session = tokenManager.getSession(sessionType);
			}
			// User authorization runs on every call when the spec asks for it, including on a
			// reused session.
			if (keySpec.isUseUserSession()) {
				tokenManager.makeAuthorizedSession(session, null);
			}
		} catch (TokenException pte) {
			throw new Pkcs11ProviderException(pte.toString());
		}
	}

	/**
	 * A TokenException from the query counts as not supported rather than propagating.
	 */
	public boolean isSupportedBy(TokenManager tokenManager)
	{
		try {
			return tokenManager.isMechanismFeatureSupported(getMechanisms(),
				getMechanismInfo());
		} 
		catch (TokenException pte) { return false; }
	}
}
