/*
 * Serves as the JCE KeyAgreementSpi for token keys: each engine entry point either forwards to a
 * software KeyAgreement delegate or runs the agreement on the token. The delegate is used when the
 * init key is not a Pkcs11Key and delegation is enabled. The token path needs an init with a
 * Pkcs11KeyAgreementSpec, which stores the own key object, token manager and session flags and
 * opens a session. doPhase then derives a secret key object on the token with the subclass's
 * mechanism, and generateSecret returns that key or its raw value. Subclasses supply the key
 * checks, the algorithm name and the derive mechanism.
 */
package telvilia.bale.pkcs11.crypto.keyagreements;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.MechanismInfo;
import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.Token;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.objects.Attribute;
import telvilia.bale.pkcs11.bridge.objects.ByteArrayAttribute;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.crypto.DelegationManager;
import telvilia.bale.pkcs11.crypto.Pkcs11Engine;
import telvilia.bale.pkcs11.crypto.Pkcs11Provider;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11Key;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

/**
 * The base class for JCE key agreement engines for PKCS11 calling the
 * C_DeriveKey() function.
 *
 */

public abstract class Pkcs11KeyAgreement extends KeyAgreementSpi implements Pkcs11Engine {
    
    protected static final String delegationDisabledMessage
    = "The current key is not a key of this provider, but software delegation is disabled.";
    
    /* the TokenManager cache */
    protected TokenManager tokenManager;
    
    /* the current session or null */
    protected Session session;
    
    /* the Algorithm Parameter Spec */
    protected Pkcs11KeyAgreementSpec spec;
    
    /* specifies whether the next operation has to create a new mechanism */
    protected boolean mechanismPending;
    
    /* is this engine initialized ? */
    protected boolean initialized;
    
    /* specifies whether an underlying session is open */
    protected boolean sessionActive;
    
    /* the key initialized with */
    protected Pkcs11Key ownKey;
    
    /* the key object cache used for setting up the parameters of key derivation */
    protected Key localKey;
    
    /* the peer's key */
    protected Pkcs11Key peerKey;
    
    /* the key object cache used for setting up the parameters of key derivation */
    protected Key peerKeyObject;
    
    /* the derived secret */
    protected Pkcs11SecretKey secretKey;
    
    /* specifies whether to delegate key agreement operations to the software provider */
    protected boolean delegated;
    
    /* the delegate provided by the software provider */
    protected KeyAgreement delegate;
    
    /* a cache of the mechanisms supported */
    protected Mechanism[] mechanismsCache;
    
    /* the mechanism info objects required to check mechanism support */
    protected MechanismInfo[][] mechanismInfoCache;
    
    // abstract methods
    protected abstract void checkPrivateKey(Key key) throws InvalidKeyException;
    
    protected abstract void checkPublicKey(Key key) throws InvalidKeyException;
    
    protected abstract String getAlgorithmName();
    
    protected abstract Mechanism deriveMechanism();
    
    /**
     * The delegated flag set by the last successful init picks the path. If delegation was
     * switched off after a delegated init, the call fails instead of falling back to the token.
     */
    protected java.security.Key engineDoPhase(java.security.Key key, boolean lastPhase)
    throws InvalidKeyException, IllegalStateException {
        java.security.Key result = null;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled()) {
                result = delegate.doPhase(key, lastPhase);
            } else {
                throw new InvalidKeyException(delegationDisabledMessage);
            }
        } else {
            result = doPhaseWithToken(key, lastPhase);
        }
        return result;
    }
    
    protected byte[] engineGenerateSecret() throws IllegalStateException {
        byte[] result = null;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled()) {
                result = delegate.generateSecret();
            } else {
                // This throws the unchecked Pkcs11ProviderException because this signature
                // declares no InvalidKeyException to reuse.
                throw new Pkcs11ProviderException(delegationDisabledMessage);
            }
        } else {
            result = extractSecret();
        }
        return result;
    }
    
    protected SecretKey engineGenerateSecret(String algorithm)
    throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
        SecretKey result = null;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled()) {
                result = delegate.generateSecret(algorithm);
            } else {
                throw new InvalidKeyException(delegationDisabledMessage);
            }
        } else {
            result = getSecretKey(algorithm);
        }
        return result;
    }
    
    /**
     * On the token path, generateSecretInto copies the raw value, and returns -1 when the token
     * does not reveal it.
     */
    protected int engineGenerateSecret(byte[] sharedSecret, int offset)
    throws IllegalStateException, ShortBufferException {
        int result = -1;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled()) {
                result = delegate.generateSecret(sharedSecret, offset);
            } else {
                throw new Pkcs11ProviderException(delegationDisabledMessage);
            }
        } else {
            result = generateSecretInto(sharedSecret, offset);
        }
        return result;
    }
    
    /**
     * A Pkcs11Key takes the token path, which in this class always throws
     * UnsupportedOperationException from initWithoutSpec unless a subclass overrides it. Any other
     * key goes to the software delegate, which is created once and reused by later inits.
     */
    protected void engineInit(java.security.Key key, SecureRandom random)
    throws InvalidKeyException {
        if (key instanceof Pkcs11Key) {
            initWithoutSpec(key, random);
            delegated = false;
        } else {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled()) {
                if (delegate == null) {
                    initDelegate();
                }
                // perform the initialization
                delegate.init(key, random);
                delegated = true;
            } else {
                throw new InvalidKeyException(delegationDisabledMessage);
            }
        }
    }
    
    /**
     * Uses the same split as the spec-less init, but the token path needs a
     * Pkcs11KeyAgreementSpec. delegated changes only after the chosen init returns normally, so a
     * failing init keeps the previous path.
     */
    protected void engineInit(java.security.Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (key instanceof Pkcs11Key) {
            initWithSpec(key, params, random);
            delegated = false;
        } else {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled()) {
                if (delegate == null) {
                    initDelegate();
                }
                // perform the initialization
                delegate.init(key, params, random);
                delegated = true;
            } else {
                throw new InvalidKeyException(delegationDisabledMessage);
            }
        }
    }
    
    // non-specific utility methods
    
    protected byte[] getSecretValue(telvilia.bale.pkcs11.bridge.objects.SecretKey sk) {
        if (sk == null) {
            throw new NullPointerException("null SecretKey");
        }
        // Yields null when the VALUE attribute is absent, not present or marked sensitive, so
        // callers get raw bytes only for readable keys.
        Attribute attr = (ByteArrayAttribute)(sk.getAttributeTable().get(Attribute.VALUE));
        byte[] result = null;
        if (attr != null && attr.isPresent()) {
            // the value is only readable if it is not sensitive
            if (!attr.isSensitive()) {
                result = ((ByteArrayAttribute)attr).getByteArrayValue();
            }
        }
        return result;
    }
    
    /**
     * Returns a session still held by the engine to the token manager. Sessions handed to a
     * derived secret key were already nulled here and are not disposed.
     */
    protected void finalize() throws Throwable {
        if (session != null) {
            tokenManager.disposeSession(session);
        }
        super.finalize();
    }
    
// non-public methods
    
    protected void releaseSession() {
        // Called after a failed or unexpected derive; clearing session makes the next doPhase open
        // a new one.
        sessionActive = false;
        tokenManager.disposeSession(session);
        session = null;
    }
    
    /**
     * Builds one MechanismInfo row per entry of getMechanisms, requiring only the derive
     * capability, so isSupportedBy asks whether the token can derive with that single mechanism.
     */
    protected MechanismInfo[][] getMechanismInfo() {
        if (mechanismInfoCache == null) {
            MechanismInfo info = new MechanismInfo();
            info.setDerive(true);
            mechanismInfoCache = new MechanismInfo[][] {{ info }};
        }
        return mechanismInfoCache;
    }
    
    /**
     * Calls the subclass's deriveMechanism, which may clear mechanismPending. DHKeyAgreement
     * overrides this with a fixed list.
     */
    protected Mechanism[] getMechanisms() {
        if (mechanismsCache == null) {
            mechanismsCache = new Mechanism[] {deriveMechanism()};
        }
        return mechanismsCache;
    }
    
    protected void activateSession() {
        openSession();
        sessionActive = true;
    }
    
    /**
     * Requests a new session only when none is held, read-write unless the spec asks for
     * read-only. The user-session authorization is requested on every call, including for a reused
     * session. A TokenException becomes an unchecked Pkcs11ProviderException.
     */
    protected void openSession() {
        try {
            if (session == null) {
                boolean writable = Token.RW_SESSION;
                if (spec.isUseROSession()) {
                    writable = Token.RO_SESSION;
                }
                session = tokenManager.getSession(writable);
            }
            if (spec.isUseUserSession()) {
                tokenManager.makeAuthorizedSession(session, null);
            }
        } catch (TokenException e) {
            throw new Pkcs11ProviderException(e.toString());
        }
    }
    
    /**
     * Uses the provider's delegation manager once a token init has set tokenManager, otherwise the
     * global one. It asks for an engine by getAlgorithmName, for example "DiffieHellman" for
     * DHKeyAgreement.
     */
    protected void initDelegate() {
        // get the delegation manager
        DelegationManager manager = null;
        if (tokenManager != null) {
            manager = tokenManager.getProvider().getDelegationManager();
        } else {
            manager = Pkcs11Provider.GetGlobalDelegationManager();
        }
        // get the delegate from the delegate manager
        String algo = getAlgorithmName();
        delegate = manager.getKeyAgreement(algo);
        if (delegate == null) {
            throw new Pkcs11ProviderException("Unable to get delegate key agreement engine for " + algo);
        }
    }
    
    /**
     * Any TokenException raised while querying the token yields false.
     */
    public boolean isSupportedBy(TokenManager manager) {
        boolean result = false;
        try {
            Mechanism[] mechanisms = getMechanisms();
            MechanismInfo[][] infos = getMechanismInfo();
            result = manager.isMechanismFeatureSupported(mechanisms, infos);
        } catch (TokenException e) {
        }
        return result;
    }
    
    // key agreement specific methods
    
    protected java.security.Key doPhaseWithToken(java.security.Key key, boolean lastPhase)
    throws InvalidKeyException, IllegalStateException {
        // initialized is set only by a successful token init.
        if (!initialized) {
            throw new IllegalStateException("Key agreement is not initialized !");
        }
        if (key == null) {
            throw new NullPointerException("null Key");
        }
        if (key instanceof Pkcs11Key) {
            peerKey = (Pkcs11Key) key;
        } else {
            throw new InvalidKeyException(new StringBuffer()
            .append("Invalid key type: ")
            .append(key.getClass().getName()).toString());
        }
        
        // The peer's key object must pass the subclass check before deriveMechanism reads it,
        // since the DH mechanism takes the peer's public value from peerKeyObject.
        peerKeyObject = peerKey.getKeyObject();
        checkPublicKey(peerKeyObject);
        
        Mechanism mech = deriveMechanism();
        Key keyTemplate = spec.getKeyTemplate();
        
        Key keyrtval = null;
        // The session can be missing here after an earlier doPhase handed it to a derived session
        // key, or after a failed derive released it.
        if (session == null) {
            activateSession();
        }
        try {
            // Derives with the own private key object saved at init and the spec's template, which
            // sets the attributes of the new secret key.
            keyrtval = session.deriveKey(mech, localKey, keyTemplate);
        } catch (TokenException e) {
            releaseSession();
            throw new Pkcs11ProviderException(e.toString());
        }
        if (keyrtval instanceof telvilia.bale.pkcs11.bridge.objects.SecretKey) {
            // This is the only success path, and it returns null; the result is read later through
            // generateSecret.
            secretKey = Pkcs11SecretKey.Create(tokenManager,
                    (telvilia.bale.pkcs11.bridge.objects.SecretKey) keyrtval);
            // give the session handle to the Pkcs11SecretKey object only if it is a session object
            // and remove the reference from this engine
            if (!keyrtval.getToken().getBooleanValue()) {
                // keep the session alive
                secretKey.setSession(session);
                // A non-token (session) object lives only as long as its session, so ownership
                // moves to the secret key and the engine forgets it. For a token object, the
                // engine keeps its session.
                session = null;
                sessionActive = false;
            }
            return null;
        }
        // at this line a problem has occurred
        releaseSession();
        // Reached for any derive result that is not a secret key; the session is released before
        // failing.
        throw new Pkcs11ProviderException(new StringBuffer()
        .append("Expected a secret key, but key derivation returned a ")
        .append(keyrtval.getClass().getName()).toString());
    }
    
    /**
     * Returns null unless the derived key object is extractable and not sensitive. The checked
     * exceptions from getSecretKey are rethrown as Pkcs11ProviderException.
     */
    protected byte[] extractSecret() throws IllegalStateException {
        Pkcs11SecretKey sk = null;
        byte[] result = null;
        try {
            sk = (Pkcs11SecretKey) getSecretKey(null);
        } catch (NoSuchAlgorithmException e) {
            throw new Pkcs11ProviderException(e.toString());
        } catch (InvalidKeyException e) {
            throw new Pkcs11ProviderException(e.toString());
        }
        telvilia.bale.pkcs11.bridge.objects.SecretKey sko =
                (telvilia.bale.pkcs11.bridge.objects.SecretKey) sk.getKeyObject();
        if (sko.getExtractable().getBooleanValue()) {
            if (!sko.getSensitive().getBooleanValue()) {
                result = getSecretValue(sko);
            }
        }
        return result;
    }
    
    /**
     * Returns the derived key as is, whatever algorithm is requested, and fails until doPhase has
     * produced one.
     */
    protected SecretKey getSecretKey(String algorithm)
    throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
        SecretKey result = null;
        if (!initialized) {
            throw new IllegalStateException("Key agreement is not initialized!");
        }
        if (secretKey != null) {
            result = secretKey;
        } else {
            throw new IllegalStateException("Key agreement is not finished yet. Call doPhase(Key, boolean) before.");
        }
        return result;
    }
    
    /**
     * For example, a 32-byte secret with a 40-byte buffer and offset 10 leaves 30 bytes, so
     * ShortBufferException is thrown. With offset 8, 32 bytes remain and positions 8 to 39 are
     * filled. An unreadable secret returns -1 without touching the buffer.
     */
    protected int generateSecretInto(byte[] sharedSecret, int offset)
    throws IllegalStateException, ShortBufferException {
        int result = -1;
        byte[] secret = engineGenerateSecret();
        if (secret != null) {
            result = secret.length;
            if (sharedSecret == null) {
                throw new NullPointerException("null sharedsecretkey");
            }
            if (result > sharedSecret.length - offset) {
                throw new ShortBufferException(new StringBuffer()
                .append("Buffer too small. Bytes available: ")
                .append(sharedSecret.length - offset)
                .append(", bytes needed: ")
                .append(result).toString());
            }
            System.arraycopy(secret, 0, sharedSecret, offset, result);
        }
        return result;
    }
    
    protected void initWithoutSpec(java.security.Key key, SecureRandom random)
    throws InvalidKeyException {
        throw new UnsupportedOperationException("This method is not supported. Use engineInit(Key, AlgorithmParameterSpec, SecureRandom) instead.");
    }
    
    protected void initWithSpec(java.security.Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        // check if key is ok
        if (key == null) {
            throw new NullPointerException("null Key");
        }
        if (!(key instanceof Pkcs11Key)) {
            throw new NullPointerException(new StringBuffer()
            .append("Invalid key type: ")
            .append(key.getClass().getName()).toString());
        }
        
        // check if params is ok
        if (params == null || !(params instanceof Pkcs11KeyAgreementSpec)) {
            throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec must be null or instance of Pkcs11KeyAgreementSpec");
        }
        
        ownKey = (Pkcs11Key) key;
        
        // check the key object
        Key keyObject = ownKey.getKeyObject();
        // All key and parameter checks run before any state changes, so a rejected init leaves the
        // previous configuration intact.
        checkPrivateKey(keyObject);
        
        // store it for later use
        localKey = keyObject;
        
        spec = (Pkcs11KeyAgreementSpec) params;
        // tokenManager must be set from the spec before activateSession opens a session through
        // it. mechanismPending forces a fresh mechanism for the new key, and clearing secretKey
        // makes generateSecret fail until doPhase runs again.
        tokenManager = spec.getTokenManager();
        
        // it's a new key, thus a pending mechanism
        mechanismPending = true;
        // open the session
        activateSession();
        // now it's initialized
        initialized = true;
        // Don't forget to clear former result if any.
        secretKey = null;
    }
}
