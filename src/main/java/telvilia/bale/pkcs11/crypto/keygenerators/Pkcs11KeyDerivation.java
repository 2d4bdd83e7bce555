package telvilia.bale.pkcs11.crypto.keygenerators;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.MechanismInfo;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

/**
 * Base class for PKCS#11 derived keys, built as a subclass of the key generator.
 */
public abstract class Pkcs11KeyDerivation extends Pkcs11KeyGenerator
{
	/**
	 * Same session handling as key generation, but it derives from the spec's base key instead of
	 * generating a new key.
	 */
	protected SecretKey engineGenerateKey()
	{
		if (!initialized) {
			throw new IllegalStateException("Key generator is not initialized!");
		}
		
		Mechanism mechanism = getMechanism();

		// get the base key
		Pkcs11KeyDerivationSpec keySpec = (Pkcs11KeyDerivationSpec) this.keySpec;
		telvilia.bale.pkcs11.bridge.objects.SecretKey baseKey = keySpec.getBaseKey();
		telvilia.bale.pkcs11.bridge.objects.SecretKey keyTemplate = keySpec.getKeyTemplate();
		telvilia.bale.pkcs11.bridge.objects.SecretKey derivedKey = null;
		
		// if for some reason no session prepared
		if (!prepared) { prepareSession(); }

		try {
			// then derive the key
			derivedKey = (telvilia.bale.pkcs11.bridge.objects.SecretKey) session.deriveKey(mechanism, baseKey, keyTemplate);
		} 
		catch (TokenException pte) {
			// Frees the session before rethrowing so a failed derivation does not leak it.
			releaseSession();	// have to release the open session
			throw new Pkcs11ProviderException(pte.toString());
		}

		// return a pkcs11 secret key object
		Pkcs11SecretKey pkcs11SecretKey = Pkcs11SecretKey.Create(tokenManager, derivedKey);

		// if session object the keep the session open else dispose
		if (!derivedKey.getToken().getBooleanValue()) {
			// A session object lives only as long as its session, so the key takes over this
			// session and the next call opens a new one.
			pkcs11SecretKey.setSession(session);
			session = null;	// keep the secret key's session don't dispose of it
			prepared = false;
		} 
		else releaseSession();  

		return pkcs11SecretKey;
	}

	protected void engineInit(AlgorithmParameterSpec alg_param_spec, SecureRandom secure_random)
					throws InvalidAlgorithmParameterException
	{
		// Only a Pkcs11KeyDerivationSpec is accepted, which makes the downcast in
		// engineGenerateKey valid; null is rejected too.
		if ((alg_param_spec != null) && (alg_param_spec instanceof Pkcs11KeyDerivationSpec)) {
			super.engineInit(alg_param_spec, secure_random);
		} 
		else {
			throw new InvalidAlgorithmParameterException(
											"AlgorithmParameterSpec must be null or instance of " +
											"Pkcs11KeyDerivationSpec");
		}
	}

	/**
	 * Built once on first call; the token must support derivation, not generation, for this
	 * mechanism.
	 */
	protected MechanismInfo[][] getMechanismInfo()
	{
		// return a key derivation mechanism info block
		if (mechanismInfo == null) {
			MechanismInfo info = new MechanismInfo();
			info.setDerive(true);
			mechanismInfo = new MechanismInfo[][] { { info } };
		}
		
		return mechanismInfo;
	}
}
