package telvilia.bale.pkcs11.crypto.macs;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.MechanismInfo;
import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.crypto.DelegationManager;
import telvilia.bale.pkcs11.crypto.Pkcs11Engine;
import telvilia.bale.pkcs11.crypto.Pkcs11Provider;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

/**
 * Base class of the PKCS#11 MAC engines. A key of this provider is MACed on its token with the
 * subclass's mechanism (the token's sign operation); any other key goes to a software delegate
 * if delegation is enabled.
 */
public abstract class Pkcs11Mac extends MacSpi implements Pkcs11Engine
{
	protected TokenManager tokenManager;
	protected Session session;
	protected Pkcs11SecretKey key;
	/**
	 * true while a sign operation is open on the session.
	 */
	protected boolean operationActive;
	protected boolean delegated;
	protected Mac delegate;
	protected Mechanism[] mechanisms;
	protected MechanismInfo[][] mechanismInfos;

	protected abstract String getAlgorithmName();

	protected abstract Mechanism getMechanism();

	protected abstract int getMacLength();

	protected int engineGetMacLength()
	{
		return delegated ? delegate.getMacLength() : getMacLength();
	}

	protected void engineInit(Key key, AlgorithmParameterSpec params)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (key == null) {
			throw new InvalidKeyException("null Key");
		}
		releaseSession();
		if (key instanceof Pkcs11SecretKey) {
			if (params != null) {
				throw new InvalidAlgorithmParameterException(getAlgorithmName() + " takes no parameters.");
			}
			this.key = (Pkcs11SecretKey) key;
			this.tokenManager = this.key.getTokenManager();
			this.delegated = false;
			try {
				startOperation();
			}
			catch (TokenException e) {
				releaseSession();
				throw new InvalidKeyException("Unable to initialize the PKCS#11 MAC: " + e.toString());
			}
		}
		else if (Pkcs11Provider.IsSoftwareDelegationEnabled()) {
			if (delegate == null) {
				loadDelegate();
			}
			delegate.init(key, params);
			this.delegated = true;
		}
		else {
			throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
		}
	}

	protected void engineUpdate(byte input)
	{
		engineUpdate(new byte[] { input }, 0, 1);
	}

	protected void engineUpdate(byte[] input, int offset, int length)
	{
		if (delegated) {
			delegate.update(input, offset, length);
			return;
		}
		byte[] part = new byte[length];
		System.arraycopy(input, offset, part, 0, length);
		try {
			ensureOperation();
			session.signUpdate(part);
		}
		catch (TokenException e) {
			releaseSession();
			throw new Pkcs11ProviderException("Unable to update the MAC: " + e.toString());
		}
	}

	protected byte[] engineDoFinal()
	{
		if (delegated) {
			return delegate.doFinal();
		}
		try {
			ensureOperation();
			byte[] mac = session.signFinal();
			// the token ends the operation; the next update starts a new one with the same key
			operationActive = false;
			return mac;
		}
		catch (TokenException e) {
			releaseSession();
			throw new Pkcs11ProviderException("Unable to compute the MAC: " + e.toString());
		}
	}

	protected void engineReset()
	{
		if (delegated) {
			delegate.reset();
		}
		else if (operationActive) {
			// An open operation can only be ended by finishing it; its result is dropped.
			try {
				session.signFinal();
			}
			catch (TokenException ignored) {
			}
			operationActive = false;
		}
	}

	/**
	 * Opens a sign operation with the key's object on a session of the key's token.
	 */
	protected void startOperation() throws TokenException
	{
		if (session == null) {
			session = tokenManager.getSession(false);
		}
		tokenManager.makeAuthorizedSession(session, null);
		session.signInit(getMechanism(), key.getKeyObject());
		operationActive = true;
	}

	protected void ensureOperation() throws TokenException
	{
		if (key == null) {
			throw new IllegalStateException("MAC not initialized");
		}
		if (!operationActive) {
			startOperation();
		}
	}

	protected void releaseSession()
	{
		if (session != null) {
			engineReset();
			tokenManager.disposeSession(session);
			session = null;
		}
		operationActive = false;
	}

	protected void loadDelegate()
	{
		DelegationManager dm = (tokenManager != null) ? tokenManager.getProvider().getDelegationManager()
			: Pkcs11Provider.GetGlobalDelegationManager();
		delegate = dm.getMac(getAlgorithmName());
		if (delegate == null) {
			throw new Pkcs11ProviderException("Unable to get delegate MAC engine for " + getAlgorithmName());
		}
	}

	protected Mechanism[] getMechanisms()
	{
		if (mechanisms == null) {
			mechanisms = new Mechanism[] { getMechanism() };
		}
		return mechanisms;
	}

	protected MechanismInfo[][] getMechanismInfos()
	{
		if (mechanismInfos == null) {
			// A MAC is computed with the token's sign operation.
			MechanismInfo mi = new MechanismInfo();
			mi.setSign(true);
			mechanismInfos = new MechanismInfo[][] { { mi } };
		}
		return mechanismInfos;
	}

	public boolean isSupportedBy(TokenManager tokenManager)
	{
		try {
			return tokenManager.isMechanismFeatureSupported(getMechanisms(), getMechanismInfos());
		}
		catch (TokenException ignored) {
			return false;
		}
	}

	protected void finalize() throws Throwable
	{
		releaseSession();
		super.finalize();
	}
}
