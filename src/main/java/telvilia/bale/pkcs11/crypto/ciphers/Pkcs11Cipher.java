/*
 * Implements a JCA cipher engine that sends each call either to a PKCS#11 token session or, for
 * keys that are not Pkcs11Key instances, to a software Cipher from a delegation manager, with the
 * choice fixed at init time by the delegated flag. A token init runs engineInit, initOperation
 * (which builds the mechanism and validates the key object), startOperation, initCipher and
 * acquireSession, ending with an encryptInit or decryptInit on the session. Data then flows
 * through updateInternal and finishInternal, and wrap and unwrap go through their own internal
 * methods. These share the session, operationActive, hasUpdated and initialized fields: finishing
 * an operation releases the session, and the next call re-runs initCipher when operationActive is
 * false. Subclasses supply the mechanism, the supported modes and paddings, and the key
 * validation.
 */
package telvilia.bale.pkcs11.crypto.ciphers;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.MechanismInfo;
import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.objects.Attribute;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.objects.LongAttribute;
import telvilia.bale.pkcs11.bridge.objects.ObjectClassTypes;
import telvilia.bale.pkcs11.bridge.objects.PrivateKey;
import telvilia.bale.pkcs11.bridge.objects.PublicKey;
import telvilia.bale.pkcs11.bridge.objects.SearchTemplate;
import telvilia.bale.pkcs11.crypto.DelegationManager;
import telvilia.bale.pkcs11.crypto.Pkcs11Engine;
import telvilia.bale.pkcs11.crypto.Pkcs11Provider;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11Key;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PublicKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

/**
 * Base class for PKCS#11 cipher engines, with optional delegation of software keys
 * to a software cipher.
 */
public abstract class Pkcs11Cipher extends CipherSpi implements Pkcs11Engine {

    /**
     * Static, so this single mutable element is shared by every instance of every subclass.
     */
    protected static final byte[] ONE_BYTE_BUFFER = new byte[1];

    /**
     * Held from acquireSession until releaseSession nulls it, or until unwrapKeyInternal hands it
     * to an unwrapped session-object key.
     */
    protected Session session;

    /**
     * Re-read from the current key on every acquireSession. loadDelegate uses it to reach the
     * provider's delegation manager and falls back to the global manager while it is null.
     */
    protected TokenManager tokenManager;

    /**
     * Assigned only by initOperation, so it stays null until the first token-key init. Every
     * internal operation rejects a null key with IllegalStateException.
     */
    protected Pkcs11Key key;

    /**
     * Stored only after validateKeyObject accepts it. The token calls in this class read
     * key.getKeyObject() again instead of using this field.
     */
    protected Key keyObject;

    /**
     * One of the four Cipher mode constants. initCipher issues a token init only for ENCRYPT_MODE
     * and DECRYPT_MODE, so wrap and unwrap only get a session.
     */
    protected int mode;

    /**
     * First set by createMechanism in the constructor, then replaced by buildMechanism on every
     * token-key init.
     */
    protected Mechanism mechanism;

    /**
     * Set by startOperation only after initCipher returns without an exception, and checked by
     * every internal data, wrap and unwrap method.
     */
    protected boolean initialized;

    /**
     * True from initCipher until a final, single-shot or unwrap step clears it. releaseSession
     * reads it to choose between closing the session and returning it, and the internal methods
     * call initCipher again when it is false.
     */
    protected boolean operationActive;

    /**
     * Reset by initCipher and set by each update. finishInternal reads it to choose between a
     * single-shot encrypt or decrypt and an update followed by a final call.
     */
    protected boolean hasUpdated;

    // software delegation fields

    /**
     * true when a delegate is used for this cipher
     */
    protected boolean delegated;

    /**
     * The delegate.
     */
    protected javax.crypto.Cipher delegate;

    /**
     * Recorded by engineSetMode only after isModeSupported accepts it. getFullAlgorithmName uses
     * the long form only when both this and paddingName are set.
     */
    protected String modeName;

    /**
     * Recorded by engineSetPadding before the mode/padding combination is checked, so a rejected
     * combination still leaves the name set.
     */
    protected String paddingName;

    /**
     * Returned as-is by getInternalParameters; this class never assigns it.
     */
    protected AlgorithmParameters parameters;

    /**
     * Is the mode for the cipher set?
     */
    protected boolean modeSet;

    /**
     * Is the padding for the cipher set?
     */
    protected boolean paddingSet;

    /**
     * Built on the first getMechanismArray call and cached, so later mode or padding changes do
     * not rebuild it.
     */
    protected Mechanism[] mechanisms;

    /**
     * Cached by getMechanismInfos on its first call.
     */
    protected MechanismInfo[][] mechanismInfos;

    /**
     * A Java superclass constructor runs before subclass field initializers, so createMechanism
     * must not rely on fields of the subclass.
     */
    protected Pkcs11Cipher() {
        mechanism = createMechanism();
    }

    // CipherSpi spi methods

    protected abstract void validateKeyObject(Key keyObject) throws InvalidKeyException;

    /**
     * The delegated flag chosen at init picks the path. If software delegation has been switched
     * off since then, the call throws instead of using the delegate already loaded.
     */
    protected byte[] engineDoFinal(byte[] data, int offset, int length)
        throws BadPaddingException, IllegalBlockSizeException {
        byte[] result = null;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled())
                result = this.delegate.doFinal(data, offset, length);
            else
                throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
        } else {
            result = finishInternal(data, offset, length);
        }
        return result;
    }

    /**
     * The software path writes through the delegate. The token path goes through finishInto, which
     * returns the count of bytes copied into output.
     */
    protected int engineDoFinal(byte[] data, int inputOffset, int inputLength, byte[] output, int outputOffset)
        throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        int result = 0;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled())
                result = this.delegate.doFinal(data, inputOffset, inputLength,
                                               output, outputOffset);
            else
                throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
        } else {
            result = finishInto(data, inputOffset, inputLength,
                                output, outputOffset);
        }
        return result;
    }

    /**
     * The method that must return the block size as reported by the cryptographic provider.
     *
     * @return the block size reported by the cryptographic provider
     */
    protected int engineGetBlockSize() {
        // On the token path this gives -1 unless a subclass overrides getInternalBlockSize.
        int result = -1;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled())
                result = this.delegate.getBlockSize();
            else
                throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
        } else {
            result = getInternalBlockSize();
        }
        return result;
    }

    /**
     * On the token path this gives null unless a subclass overrides getInternalIV.
     */
    protected byte[] engineGetIV() {
        byte[] result = null;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled())
                result = this.delegate.getIV();
            else
                throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
        } else {
            result = getInternalIV();
        }
        return result;
    }

    /**
     * Decided by the key's type, not by the delegated flag. For example, a software SecretKey with
     * a 16-byte encoding gives 16 << 3 = 128 bits, while software keys that are not secret keys
     * are always rejected.
     */
    protected int engineGetKeySize(java.security.Key key)
        throws InvalidKeyException {
        int result = 0;
        if (key instanceof Pkcs11Key) {
            result = getInternalKeySize(key);
        } else if (key instanceof SecretKey) {
            byte[] keyBytes = key.getEncoded();
            if (keyBytes == null)
                throw new InvalidKeyException("Unable to determine the size of software secret key. Key encoding is null.");
            else
                result = keyBytes.length << 3;
        } else
            throw new InvalidKeyException("Unable to determine the size of software key");
        return result;
    }

    /**
     * The token path returns -1 unless getInternalOutputSize is overridden.
     */
    protected int engineGetOutputSize(int inputLen) {
        int result = 0;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled())
                result = this.delegate.getOutputSize(inputLen);
            else
                throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
        } else {
            result = getInternalOutputSize(inputLen);
        }
        return result;
    }

    /**
     * The token path returns the parameters field through getInternalParameters.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters result = null;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled())
                result = this.delegate.getParameters();
            else
                throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
        } else {
            result = getInternalParameters();
        }
        return result;
    }

    /**
     * The token path ignores params, since initWithParameters passes a null spec on. delegated is
     * set only after the init succeeds, so a failed init leaves the earlier routing in place.
     */
    protected void engineInit(int mode, java.security.Key key, AlgorithmParameters params,
                              SecureRandom sr)  throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (key instanceof Pkcs11Key) {
            initWithParameters(mode, key, params, sr);
            this.delegated = false;
        } else if (Pkcs11Provider.IsSoftwareDelegationEnabled()) {
            // The delegate is created once and then reused, so its transformation name is fixed by
            // the mode and padding set before the first software-key init.
            if (this.delegate == null) loadDelegate();
            this.delegate.init(mode, key, params, sr);
            this.delegated = true;
        } else
            throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
    }

    /**
     * engineInit without parameters. A token key goes through initWithRandom, and any other key
     * goes to the software delegate when delegation is enabled.
     */
    protected void engineInit(int mode, java.security.Key key, SecureRandom sr)
        throws InvalidKeyException {
        if (key instanceof Pkcs11Key) {
            initWithRandom(mode, key, sr);
            this.delegated = false;
        } else if (Pkcs11Provider.IsSoftwareDelegationEnabled()) {
            if (this.delegate == null) loadDelegate();
            this.delegate.init(mode, key, sr);
            this.delegated = true;
        } else
            throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
    }

    /**
     * The only engineInit variant whose token path receives the caller's spec. initOperation still
     * does not read it.
     */
    protected void engineInit(int mode, java.security.Key key, AlgorithmParameterSpec params,
                              SecureRandom sr) throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (key instanceof Pkcs11Key) {
            initOperation(mode, key, params, sr);
            this.delegated = false;
        } else if (Pkcs11Provider.IsSoftwareDelegationEnabled()) {
            if (this.delegate == null) loadDelegate();
            this.delegate.init(mode, key, params, sr);
            this.delegated = true;
        } else
            throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
    }

    /**
     * Only records the mode name. The mechanism is built later, when the padding is set or the
     * cipher is initialized.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (isModeSupported(mode)) {
            this.modeName = mode;
            this.modeSet = true;
        } else
            throw new NoSuchAlgorithmException("Mode not supported: " + mode);
    }

    /**
     * The combination check uses whatever modeName is set at this moment, which is null if no mode
     * was set first.
     */
    protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
        if (isPaddingSupported(paddingName)) {
            this.paddingName = paddingName;
            this.paddingSet = true;
            // This mechanism is built only to test the combination and is then discarded;
            // initOperation builds the one actually used.
            Mechanism mech = buildMechanism();
            if (mech == null) {
                StringBuffer sbuf = new StringBuffer();
                sbuf.append("Padding not supported with this mode: ");
                sbuf.append(this.modeName);
                sbuf.append("/");
                sbuf.append(this.paddingName);
                throw new NoSuchPaddingException(sbuf.toString());
            }
        } else
            throw new NoSuchPaddingException("Padding not supported: " + paddingName);
    }

    /**
     * Unwrap follows the delegated flag chosen at init, like the other engine methods.
     */
    protected java.security.Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws NoSuchAlgorithmException, InvalidKeyException {
        java.security.Key result = null;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled())
                result = this.delegate.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
            else
                throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
        } else {
            result = unwrapKeyInternal(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
        }
        return result;
    }

    /**
     * Returns the delegate's output, or the token's update output from updateInternal.
     */
    protected byte[] engineUpdate(byte[] data, int offset, int length) {
        byte[] result = null;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled())
                result = this.delegate.update(data, offset, length);
            else
                throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
        } else {
            result = updateInternal(data, offset, length);
        }
        return result;
    }

    /**
     * The token path goes through updateInto, which copies the update output into the caller's
     * buffer and returns its length.
     */
    protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
        throws ShortBufferException {
        int result = 0;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled())
                result = this.delegate.update(input, offset, length, output, outputOffset);
            else
                throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
        } else {
            result = updateInto(input, offset, length, output, outputOffset);
        }
        return result;
    }

    /**
     * Unlike the other engine methods, this one throws InvalidKeyException rather than
     * Pkcs11ProviderException when delegation has been disabled since init.
     */
    protected byte[] engineWrap(java.security.Key keyToBeWrapped) throws InvalidKeyException, IllegalBlockSizeException {
        byte[] result = null;
        if (delegated) {
            if (Pkcs11Provider.IsSoftwareDelegationEnabled())
                result = this.delegate.wrap(keyToBeWrapped);
            else
                throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
        } else {
            result = wrapKeyInternal(keyToBeWrapped);
        }
        return result;
    }

    protected void finalize() throws Throwable {
        // A session still held when the cipher is collected is closed if an operation is still
        // running on it, and otherwise returned to the manager.
        if (this.session != null)
            releaseSession();
        // The superclass finalizer runs after any session has been released.
        super.finalize();
    }

    /**
     * Release acquired session. If an operation is still active, the session is closed via the Token Manager;
     * otherwise it is handed back to the Token Manager for reuse. Then the session reference is set to NULL.
     */
    protected void releaseSession() {
        // A session with an unfinished token operation is closed rather than pooled, since a new
        // init would be refused on it. Both paths clear operationActive and null the session.
        if (this.operationActive) {
            this.operationActive = false;
            this.tokenManager.closeSession(this.session);
            this.session = null;
        } else {
            this.operationActive = false;
            this.tokenManager.disposeSession(this.session);
            this.session = null;
        }
    }

    /**
     * The method to get the 'core' name without mode and padding.
     *
     * @return the algorithm name without mode and padding
     */
    protected abstract String getBaseAlgorithmName();

    protected abstract Mechanism createMechanism();

    /**
     * The method to get the full algorithm name. Should return what is returned by <CODE>getAlgorithm()</CODE> in a
     * javax.crypto.Cipher crypto object.
     * {<algBase> | <algBase>/<mode>/<padding>}.
     * @return the full algorithm name
     */
    protected String getFullAlgorithmName() {
        // For example, base "AES" with mode "CBC" and padding "PKCS5Padding" gives
        // "AES/CBC/PKCS5Padding". If either name is null the result is plain "AES".
        String coreName = getBaseAlgorithmName();
        StringBuffer sbuf = null;
        if ((this.modeName != null) && (this.paddingName != null)) {
            sbuf = new StringBuffer();
            sbuf.append(coreName);
            sbuf.append('/');
            sbuf.append(this.modeName);
            sbuf.append('/');
            sbuf.append(this.paddingName);
        }
        return (sbuf == null) ? coreName : sbuf.toString();
    }

    /**
     * Builds the mechanism for the current mode and padding; returns null if the combination is not supported.
     * @return the mechanism, or null
     */
    protected abstract Mechanism buildMechanism();

    /**
     * Built once: a single row of four infos, each with exactly one flag set, for encrypt,
     * decrypt, wrap and unwrap in that order.
     */
    protected MechanismInfo[][] getMechanismInfos() {
        if (this.mechanismInfos == null) {
        MechanismInfo encryptInfo = new MechanismInfo();
        encryptInfo.setEncrypt(true);
        MechanismInfo decryptInfo = new MechanismInfo();
        decryptInfo.setDecrypt(true);
        MechanismInfo wrapInfo = new MechanismInfo();
        wrapInfo.setWrap(true);
        MechanismInfo unwrapInfo = new MechanismInfo();
        unwrapInfo.setUnwrap(true);
        this.mechanismInfos = new MechanismInfo[][] {{encryptInfo, decryptInfo, wrapInfo, unwrapInfo}};
        }
        return this.mechanismInfos;
    }

    /**
     * buildMechanism can return null for an unsupported combination, so the cached array may hold
     * a null element.
     */
    protected Mechanism[] getMechanismArray() {
        if (this.mechanisms == null) {
            this.mechanisms = new Mechanism[] {buildMechanism()};
        }
        return this.mechanisms;
    }

    /**
     * After exiting this method, there is guaranteed to be an active PKCS#11 session with init operation in place.
     *
     * @throws InvalidAlgorithmParameterException This exception indicates that an error was occured while initializing
     *          cipher
     * @throws InvalidKeyException This exception indicates that an error was occured while initializing cipher
     */
    protected void startOperation() throws InvalidAlgorithmParameterException, InvalidKeyException {
        // initialized is set only after initCipher returns, so a failed init leaves it unchanged.
        // A session still held from an earlier init is released first, since the token refuses a
        // new init on a session whose operation is still running.
        if (this.session != null)
            releaseSession();
        initCipher();
        this.initialized = true;
    }

    /**
     * Initializes cipher (and session). Needs to be called before any cipher operation to ensure that there is an
     * active cipher with an open session set up. Cipher should be initialized before calling this method.
     *
     * @throws InvalidAlgorithmParameterException
     *          This exception indicates that an error was occured while initializing cipher
     * @throws InvalidKeyException
     *          This exception indicates that an error was occured while initializing cipher
     */
    protected void initCipher() throws InvalidAlgorithmParameterException, InvalidKeyException {
        // The session must exist before the init call below. acquireSession reuses a session that
        // is already held.
        acquireSession();
        // Do the actual cryptoki call to prepare the operation
        try {
            if (this.mode == Cipher.DECRYPT_MODE) {
                this.session.decryptInit(this.mechanism, this.key.getKeyObject());
            } else if (this.mode == Cipher.ENCRYPT_MODE) {
                this.session.encryptInit(this.mechanism, this.key.getKeyObject());
            }
        } catch (TokenException ex) {
            // The token failure is reported as a key problem. The session acquired above stays in
            // the session field.
            throw new InvalidKeyException("Unable to initialize the PKCS#11 cipher: " + ex.toString());
        }
        // Cleared so that a doFinal with no update in between can take the single-shot path.
        this.hasUpdated = false;
        this.operationActive = true;
    }

    /**
     * Acquire session and keep active until released. Retrieves a session from the token manager if none is held
     * and makes it an authorized session. The instance variables
     * <CODE>session</CODE> and <CODE>tokenManager</CODE> are set.
     */
    protected void acquireSession() {
        try {
            // Taken from the key each time, so the session always comes from the key's own token
            // manager.
            this.tokenManager = this.key.getTokenManager();
            // A new session is requested only when none is held, so a session left over from an
            // earlier step is reused.
            if (this.session == null)
                this.session = this.tokenManager.getSession(false);
            // Every acquire, including reuse of a held session, goes through
            // makeAuthorizedSession.
            this.tokenManager.makeAuthorizedSession(this.session, null);
        } catch (TokenException e) {
            // Converted to an unchecked exception because acquireSession declares no checked
            // exceptions.
            throw new Pkcs11ProviderException(e.toString());
        }
    }

    /**
     * The delegate is looked up by getFullAlgorithmName, so the mode and padding set at this
     * moment choose the software transformation.
     */
    protected void loadDelegate() {
        DelegationManager dm = null;
        // A tokenManager exists only after a token-key init, so a cipher that has only seen
        // software keys uses the global delegation manager.
        if (this.tokenManager != null) dm = this.tokenManager.getProvider().getDelegationManager();
        else dm = Pkcs11Provider.GetGlobalDelegationManager();
        String algName = getFullAlgorithmName();
        this.delegate = dm.getCipher(algName);
        if (this.delegate == null)
            throw new Pkcs11ProviderException("Unable to get delegate cipher engine for " + algName);
    }

    protected abstract boolean isModeSupported(String mode);

    protected abstract boolean isPaddingSupported(String paddingName);

    /**
     * Any TokenException from the feature query yields false rather than propagating.
     */
    public boolean isSupportedBy(TokenManager tm) {
        boolean result = false;
        try {
            result = tm.isMechanismFeatureSupported(getMechanismArray(), getMechanismInfos());
        } catch (TokenException ex) {
            result = false;
        }
        return result;
    }

    /**
     * Finishes the current operation and releases the session afterwards.
     * The assumption made is, that operator has been inited.
     */
    protected byte[] finishInternal(byte[] data, int offset, int length)
        throws BadPaddingException, IllegalBlockSizeException {
        // On every path through the token calls the session is released in finally. A success
        // clears operationActive first, so the session is returned for reuse; a token error leaves
        // it set, so the session is closed.
        byte[] result = null;
        if (this.initialized && this.key != null) {
            // The bounds check applies only to non-null data. A null input skips the copy and goes
            // straight to the final call.
            if (data != null && (offset + length) > data.length) {
                throw new IllegalArgumentException("Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
            }
            // A previous finish released the session and cleared operationActive, so a fresh token
            // init is started before the data is processed.
            if (!operationActive) {
                try {
                    initCipher();
                } catch (InvalidKeyException ex) {
                    throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
                } catch (InvalidAlgorithmParameterException ex) {
                    throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
                }
            }
            // No update since the init means the whole input fits one encrypt or decrypt call that
            // also finishes the operation.
            if (!this.hasUpdated && data != null) {
                // Whole work can be done with a single operation: update and finalization together
                // We do not have to copy the data, if the whole buffer is encrypted and not more than
                // the length of the buffer
                byte[] buffer = null;
                // For example, doFinal(buf, 0, 16) on a 16-byte buf passes buf itself, while
                // doFinal(buf, 4, 8) copies those 8 bytes into a new array.
                if (offset == 0 && length == data.length) {
                    buffer = data;
                } else {
                    buffer = new byte[length];
                    System.arraycopy(data, offset, buffer, 0, length);
                }
                try {
                    if (this.mode == Cipher.ENCRYPT_MODE) {
                        result = this.session.encrypt(buffer);
                    } else if (this.mode == Cipher.DECRYPT_MODE) {
                        result = this.session.decrypt(buffer);
                    } else {
                        // WRAP_MODE and UNWRAP_MODE reach this and are rejected here; the finally
                        // block still releases the session.
                        throw new UnsupportedOperationException("Method only supported in state encrypt or decrypt.");
                    }
                    // Cleared before the finally block runs, so releaseSession returns this
                    // session to the manager instead of closing it.
                    this.operationActive = false;
                } catch (TokenException ex) {
                    throw new Pkcs11ProviderException("Error updating cipher: " + ex);
                } finally {
                    releaseSession();
                }
            } else {
                // Reached after earlier updates, or with null data, in which case the token is
                // only asked for the final block.
                try {
                    // See if there is data left to update the operation
                    if (data != null) updateInternal(data, offset, length);
                    // Calling public final method as operation has been started previously
                    if (this.mode == Cipher.ENCRYPT_MODE) {
                        result = this.session.encryptFinal();
                    } else if (this.mode == Cipher.DECRYPT_MODE) {
                        result = this.session.decryptFinal();
                    } else {
                        throw new UnsupportedOperationException("Method only supported in state encrypt or decrypt.");
                    }
                    // Same ordering as the single-shot branch: clearing the flag before release
                    // sends the session back for reuse.
                    this.operationActive = false;
                } catch (TokenException ex) {
                    throw new Pkcs11ProviderException("Error updating cipher: " + ex);
                } finally {
                    releaseSession();
                }
            }
        } else
            throw new IllegalStateException("Cipher is not initialized.");
        return result;
    }

    /**
     * The size check runs only after finishInternal has finished the token operation and released
     * the session, so a ShortBufferException leaves the cipher ready for a new operation with the
     * output gone.
     */
    protected int finishInto(byte[] inputBuffer, int inputOffset, int inputLength, byte[] outputBuffer, int outputOffset)
        throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        if (this.initialized && this.key != null) {
            // Starts a token operation again if the previous one was finished.
            if (!operationActive) {
                try {
                    initCipher();
                } catch (InvalidKeyException ex) {
                    throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
                } catch (InvalidAlgorithmParameterException ex) {
                    throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
                }
            }
            byte[] buffer = finishInternal(inputBuffer, inputOffset, inputLength);
            if (buffer != null && outputBuffer != null) {
                // For example, a 32-byte result with a 40-byte output and outputOffset 16 leaves
                // 24 bytes of room, so the exception is thrown.
                if ((outputBuffer.length - outputOffset) < buffer.length) {
                    StringBuffer sbuf = new StringBuffer();
                    sbuf.append("Output is ");
                    sbuf.append(buffer.length);
                    sbuf.append(" bytes long.");
                    sbuf.append("The given buffer has only place for ");
                    sbuf.append(outputBuffer.length - outputOffset);
                    sbuf.append(" bytes.");
                    throw new ShortBufferException(sbuf.toString());
                }
                System.arraycopy(buffer, 0, outputBuffer, outputOffset, buffer.length);
            }
            // Returns the result length even when outputBuffer is null and nothing was copied.
            return buffer.length;
        } else
            throw new IllegalStateException("Cipher is not initialized.");
    }

    /**
     * Return the block size as reported by the cryptographic provider.
     *
     * @return the block size reported by the cryptographic provider
     */
    protected int getInternalBlockSize() {
        // engineGetBlockSize passes this -1 through unchanged on the token path.
        return -1;
    }

    protected byte[] getInternalIV() {
        // engineGetIV passes this null through unchanged on the token path.
        return null;
    }

    protected int getInternalKeySize(java.security.Key key) throws InvalidKeyException {
        // engineGetKeySize returns this -1 for any Pkcs11Key unless a subclass overrides it.
        return -1;
    }

    protected int getInternalOutputSize(int inputLen) {
        // engineGetOutputSize passes this -1 through unchanged on the token path.
        return -1;
    }

    protected AlgorithmParameters getInternalParameters() {
        return this.parameters;
    }

    protected void initWithParameters(int mode, java.security.Key key, AlgorithmParameters params, SecureRandom sr)
        throws InvalidAlgorithmParameterException, InvalidKeyException {
        // The AlgorithmParameters argument is dropped; initOperation receives a null spec.
        initOperation(mode, key, (AlgorithmParameterSpec) null, sr);
    }

    protected void initWithRandom(int mode, java.security.Key key, SecureRandom sr)
        throws InvalidKeyException {
        try {
            // The checked parameter exception is wrapped because the engineInit variant that calls
            // this may throw only InvalidKeyException.
            initOperation(mode, key, (AlgorithmParameterSpec) null, sr);
        } catch (InvalidAlgorithmParameterException e) {
            throw new Pkcs11ProviderException(e.toString());
        }
    }

    /**
     * JDK crypto interface, after successful exec. method must be acquired session, if something went wrong, by now
     * the session must be nullified.
     *
     * @param mode Operation mode - one of
     *             javax.crypto.Cipher.[ENCRYPT_MODE|DECRYPT_MODE|WRAP_MODE|UNWRAP_MODE]
     * @param key java.security.Key wrapper for key object
     * @param params algorithm specific params
     * @param sr java.security.SecureRandom object
     *
     * @exception InvalidKeyException If the given key is inappropriate for this operation
     * @exception InvalidAlgorithmParameterException If params are inappropriate for this operation
     * @exception Pkcs11ProviderException If mode is incorrect
     */
    protected void initOperation(int mode, java.security.Key key, AlgorithmParameterSpec params, SecureRandom sr)
        throws InvalidAlgorithmParameterException, InvalidKeyException {
        // Accepted modes are: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, UNWRAP_MODE
        if (mode == Cipher.ENCRYPT_MODE || mode == Cipher.DECRYPT_MODE
            || mode == Cipher.WRAP_MODE || mode == Cipher.UNWRAP_MODE) {
                // A null mechanism here means the current mode/padding pair is unsupported, and
                // the check fails before any field of this cipher changes.
                this.mechanism = buildMechanism();
                if (this.mechanism == null)
                    throw new Pkcs11ProviderException("This cipher has not been initialized corretly.");
                // mode and key are assigned before validation, so a key rejected by
                // validateKeyObject still leaves these two fields updated, while keyObject and the
                // session stay as they were.
                this.mode = mode;
                // The engineInit methods call this only after an instanceof Pkcs11Key check.
                this.key = (Pkcs11Key) key;
                Key keyObject = this.key.getKeyObject();
                validateKeyObject(keyObject);
                this.keyObject = keyObject;
            } else
                throw new Pkcs11ProviderException("Unknown operation mode: " + mode);
        // Runs for all four modes, so wrap and unwrap inits also acquire and hold a session.
        startOperation();
    }

    protected java.security.Key unwrapKeyInternal(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws NoSuchAlgorithmException, InvalidKeyException {
        // Also fails until a token-key init has succeeded, even if a software key is in use.
        if (!this.initialized || this.key == null)
            throw new IllegalStateException("Cipher is not initialized.");
        if (wrappedKey == null)
            throw new NullPointerException("null wrappedKey");
        // A previous unwrap that handed its session to a session-object key cleared
        // operationActive, so a new session is set up here.
        if (!this.operationActive) {
            try {
                initCipher();
            } catch (InvalidKeyException ex) {
                releaseSession();
                throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
            } catch (InvalidAlgorithmParameterException ex) {
                releaseSession();
                throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
            }
        }
        // The mode is checked only after the re-init above, so a wrong mode throws with a session
        // still held.
        if (this.mode != Cipher.UNWRAP_MODE)
            throw new UnsupportedOperationException("Method only supported in state unwrap.");
        SearchTemplate keyTemplate = null;
        // Only the three JCA key-type constants get a template with the matching CLASS attribute;
        // any other value leaves the template null.
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY:
                keyTemplate = new SearchTemplate();
                LongAttribute objClass = new LongAttribute(Attribute.CLASS);
                objClass.setLongValue(ObjectClassTypes.PUBLIC_KEY);
                keyTemplate.addAttribute(objClass);
                break;
            case Cipher.PRIVATE_KEY:
                keyTemplate = new SearchTemplate();
                objClass = new LongAttribute(Attribute.CLASS);
                objClass.setLongValue(ObjectClassTypes.PRIVATE_KEY);
                keyTemplate.addAttribute(objClass);
                break;
            case Cipher.SECRET_KEY:
                keyTemplate = new SearchTemplate();
                objClass = new LongAttribute(Attribute.CLASS);
                objClass.setLongValue(ObjectClassTypes.SECRET_KEY);
                keyTemplate.addAttribute(objClass);
                break;
            default:
                keyTemplate = null;
                break;
        }
        if (keyTemplate != null) {
            // The KEY_TYPE attribute comes from the algorithm name. For example, SECRET_KEY with
            // "AES" gives a template with CLASS set to the secret-key class and KEY_TYPE set to
            // the code Pkcs11Key maps "AES" to.
            Long algCode = Pkcs11Key.getAlgorithmCode(wrappedKeyAlgorithm);
            LongAttribute attr = new LongAttribute(Attribute.KEY_TYPE);
            attr.setLongValue(algCode);
            keyTemplate.addAttribute(attr);
        }
        Key key = null;
        Pkcs11Key pk = null;
        try {
            // The wrapping key is the cipher's own key object, and the template fixes the class
            // and type of the new object.
            key = this.session.unwrapKey(this.mechanism, this.key.getKeyObject(), wrappedKey, keyTemplate);
        } catch (TokenException ex) {
            releaseSession();
            throw new Pkcs11ProviderException("Error unwrapping key: " + ex);
        }
        // The wrapper type follows the class of the returned token object; any other class
        // releases the session and is rejected.
        if (key instanceof PrivateKey) pk = Pkcs11Key.Create(this.tokenManager, key);
        else if (key instanceof PublicKey) pk = Pkcs11PublicKey.Create(this.tokenManager, (PublicKey) key);
        else if (key instanceof telvilia.bale.pkcs11.bridge.objects.SecretKey)
            pk = Pkcs11SecretKey.Create(this.tokenManager, (telvilia.bale.pkcs11.bridge.objects.SecretKey) key);
        else {
            releaseSession();
            throw new InvalidKeyException("Unableto handle this type of PKCS#11 key: " + key);
        }
        // A token object outlives the session, so the session can be released. Because
        // operationActive is still true here, releaseSession closes it.
        if (key.getToken().getBooleanValue()) {
            releaseSession();
        } else {
            // The unwrapped key is a session object, so the session stays with the key
            pk.setSession(this.session);
            // A session object lives only as long as its session, so the session moves to the key
            // and this cipher forgets it. operationActive is cleared so the next call starts a
            // fresh session.
            this.session = null;
            this.operationActive = false;
        }
        return (java.security.Key) pk;
    }

    /**
     * Internal implementation of update.
     */
    protected byte[] updateInternal(byte[] data, int offset, int length) {
        byte[] result = null;
        if (!this.initialized || this.key == null)
            throw new IllegalStateException("Cipher is not initialized.");
        // Re-initializes when the previous operation was finished; a failure releases the session
        // before the error is thrown.
        if (!this.operationActive) {
            try {
                initCipher();
            } catch (InvalidKeyException ex) {
                releaseSession();
                throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
            } catch (InvalidAlgorithmParameterException ex) {
                releaseSession();
                throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
            }
        }
        // Checked only after the re-init, so a null input leaves a token operation active on the
        // held session.
        if (data == null)
            throw new NullPointerException("null data");
        if ((offset + length) > data.length)
            throw new IllegalArgumentException("Arguments must satisfy ((offset+length) <= data.length).");
        byte[] buf = null;
        // The whole array is passed without copying; any sub-range is copied, as in
        // finishInternal.
        if (offset == 0 && length == data.length) {
            buf = data;
        } else {
            buf = new byte[length];
            System.arraycopy(data, offset, buf, 0, length);
        }
        try {
            if (this.mode == Cipher.ENCRYPT_MODE) {
                result = this.session.encryptUpdate(buf);
            } else if (this.mode == Cipher.DECRYPT_MODE) {
                result = this.session.decryptUpdate(buf);
            } else {
                throw new UnsupportedOperationException("Method only supported in state encrypt or decrypt.");
            }
        } catch (TokenException ex) {
            // A token error releases the session while operationActive is still true, so the
            // session is closed rather than reused.
            releaseSession();
            throw new Pkcs11ProviderException("Update error: " + ex);
        }
        // Makes the next doFinal use the update-then-final path instead of a single-shot call.
        this.hasUpdated = true;
        return result;
    }

    /**
     * Internal implementation of update into a caller supplied output buffer.
     */
    protected int updateInto(byte[] input, int inputOffset,
                             int inputLength, byte[] output, int outputOffset)
        throws ShortBufferException {
        if (!this.initialized || this.key == null)
            throw new IllegalStateException("Cipher is not initialized.");
        if (input == null)
            throw new NullPointerException("null input");
        // Bounds checks and the token call happen in updateInternal; this method only copies the
        // result into the output buffer.
        byte[] temp = updateInternal(input, inputOffset, inputLength);
        if (temp != null && output != null) {
            // The token has already consumed the input when this check fails, so the update output
            // is lost on ShortBufferException.
            if ((output.length - outputOffset) < temp.length) {
                StringBuffer sbuf = new StringBuffer();
                sbuf.append("Output is ");
                sbuf.append(temp.length);
                sbuf.append(" bytes long.");
                sbuf.append("The given buffer has only place for ");
                sbuf.append(output.length - outputOffset);
                sbuf.append(" bytes.");
                throw new ShortBufferException(sbuf.toString());
            }
            System.arraycopy(temp, 0, output, outputOffset, temp.length);
        }
        this.hasUpdated = true;
        // A null update result from the token counts as zero bytes written.
        return (temp == null) ? 0 : temp.length;
    }

    /**
     * Internal implementation of key wrapping.
     */
    protected byte[] wrapKeyInternal(java.security.Key keyToBeWrapped)
        throws InvalidKeyException, IllegalBlockSizeException {
        if (!this.initialized || this.key == null)
            throw new IllegalStateException("Cipher is not initialized.");
        if (keyToBeWrapped == null)
            throw new NullPointerException("null Key");
        // Only keys with a token object can be wrapped, because the token call takes object
        // handles, not key bytes.
        if (!(keyToBeWrapped instanceof Pkcs11Key))
            throw new InvalidKeyException("Argument key must be instance of telvilia.bale.pkcs11.crypto.keys.Pkcs11Key");
        // Restarts a token operation the same way as updateInternal.
        if (!this.operationActive) {
            try {
                initCipher();
            } catch (InvalidKeyException ex) {
                releaseSession();
                throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
            } catch (InvalidAlgorithmParameterException ex) {
                releaseSession();
                throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
            }
        }
        // The key being wrapped is passed to the token by its object, so no key bytes pass through
        // this method.
        Key key = ((Pkcs11Key) keyToBeWrapped).getKeyObject();
        try {
            // Any mode other than WRAP_MODE is rejected, but the finally block still releases the
            // session.
            if (this.mode == Cipher.WRAP_MODE) {
                return this.session.wrapKey(this.mechanism, this.key.getKeyObject(), key);
            } else {
                throw new UnsupportedOperationException("Method only supported in state wrap.");
            }
        } catch (TokenException ex) {
            throw new Pkcs11ProviderException("Key wrap error: " + ex);
        } finally {
            // operationActive stays true after a successful wrap, so this release closes the
            // session instead of pooling it.
            releaseSession();
        }
    }

}
