/*
 * A MessageDigest implementation that hashes on a PKCS#11 token, or in software when the token
 * lacks the mechanism and delegation is enabled. The first engine call runs initialize, which
 * makes this choice once. On the token path, startDigest gets an authorized session and opens a
 * digest operation. Updates stream bytes into that operation. engineDigest finishes it and returns
 * the session through releaseSession, and the next update opens a new operation. On the delegate
 * path, every call forwards to a software MessageDigest from the DelegationManager.
 */
package telvilia.bale.pkcs11.crypto.hashes;

import java.security.MessageDigest;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.MechanismInfo;
import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.crypto.DelegationManager;
import telvilia.bale.pkcs11.crypto.Pkcs11Engine;
import telvilia.bale.pkcs11.crypto.Pkcs11Provider;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.TokenManager;

public abstract class Pkcs11Digest extends MessageDigest implements Pkcs11Engine {
	
	protected TokenManager tokenManager;
	protected Session session;
	protected int digestLength;
	protected Mechanism mechanism;
	protected Mechanism[] mechanisms;
	protected MechanismInfo[][] mechanismInfos;
	/**
	 * initialized records that the token-or-delegate choice has been made. digestInitialized
	 * records that a token digest operation is open on the session.
	 */
	protected boolean initialized, digestInitialized;
	protected boolean delegated;
	protected MessageDigest delegateDigest;

	protected Pkcs11Digest(String name, int digestLength, Mechanism mechanism) {
		super(name);
		
		// Rejects negative lengths; zero is accepted.
		if (digestLength < 0){
			throw new NullPointerException("hashvaluelength must be >=0");
		}

		if (mechanism == null) {
			throw new NullPointerException("null Mechanism");
		}
	
		this.digestLength = digestLength;
		this.mechanism = mechanism;
	}

	protected byte[] engineDigest(){
		if ( !initialized ){
			initialize();
		}
		byte[] result = null;
		if ( delegated ){
			result = delegateDigest.digest();
		}else{
			try {
				if ( !digestInitialized ){
					startDigest();
				}
				// digestFinal closes the token operation. The flag is cleared before
				// releaseSession runs, so it does not call digestFinal a second time. The finally
				// block returns the session even on error.
				result = session.digestFinal();
				digestInitialized = false;
			} catch (TokenException te) {
				throw new Pkcs11ProviderException("Unable to update digest: "+te);
			}finally{
				releaseSession();				
			}
		}
		return result;
	}

	protected int engineGetDigestLength(){
		int result;
		if ( delegated ){
			result = delegateDigest.getDigestLength();
		}else{
			// The fixed constructor value, for example 32 for SHA256Digest. This is also what is
			// returned before initialization.
			result = digestLength;
		}
		return result;
	}

	protected void engineReset(){
		if ( delegated ){
			if ( !initialized ){
				initialize();
			}
			delegateDigest.reset();
		} else {
			// On first use, initialize already opens a digest. Afterwards, releasing the session
			// closes any pending operation and discards it, and a fresh operation is started.
			if (! initialized){
				initialize();
			}else{
				releaseSession();
				try {
					startDigest();
				} catch (TokenException te) {
					throw new Pkcs11ProviderException( "Error at initializing  PKCS#11 digest: "+ te );
				}									
			}
		}
    }

	protected void engineUpdate(byte b) {
		if (! initialized){
			initialize();
		}
		if ( delegated ){
			delegateDigest.update(b);
		}else{
			if ( !digestInitialized ){
				try {
					startDigest();
				} catch (TokenException te) {
					throw new Pkcs11ProviderException( "Unable to reinitialize PKCS#11 hash for next operation: "+ te );									
				}									
			}
			// The token API takes arrays, so the single byte is wrapped in a one-element array.
			byte[] data = new byte[1];
			data[0] = b;
			try {
				session.digestUpdate(data);
			} catch (TokenException te){
				releaseSession();
				throw new Pkcs11ProviderException("Unable to update digest: "+te);									
			}
		}
	}

	protected void engineUpdate(byte[] data, int start, int length) {
		if ( data == null){
			throw new NullPointerException("null data");
		}
		// For example, with a 10-byte array, start 4 and length 6 passes, but length 7 is
		// rejected.
		if ( (start + length) > data.length ){
			throw new IllegalArgumentException( "Arguments must satisfy ((offset+length)<=data.length)");
		}
		if (! initialized){
			initialize();
		}
		if ( delegated ){
			delegateDigest.update(data, start, length);
		}else{
			if ( !digestInitialized ){
				try {
					startDigest();
				} catch (TokenException te) {
					throw new Pkcs11ProviderException( "Unable to reinitialize PKCS#11 hash for next operation: "+ te );									
				}									
			}
			byte[] hashData = null;
			// The whole array is passed as is. A sub-range is copied first, so start 2 and length
			// 3 sends bytes 2 to 4.
			if ( (start == 0) && ( length == data.length )){
				hashData = data;
			}else{
				hashData = new byte[length];
				System.arraycopy(data, start, hashData, 0, length);
			}
			try {
				session.digestUpdate(hashData);
			} catch (TokenException te){
				releaseSession();
				throw new Pkcs11ProviderException("Unable to update digest: "+te);									
			}
		}
	}

	protected void finalize() throws Throwable{
		if ( session != null ){
			releaseSession();
		}
		super.finalize();
	}

	// finishes any pending token digest and returns the session to the manager
	protected void releaseSession(){
		// Any open token digest is finished and its result discarded, with errors ignored, so the
		// session goes back to the manager with no operation pending.
		if ( digestInitialized ){
			try{
				session.digestFinal();
			}catch (TokenException e){}
		}
		digestInitialized = false;
		tokenManager.disposeSession(session);
		session = null;
	}

	public TokenManager getTokenManager (){
		return tokenManager;
	}

	/**
	 * Lazily built capability requirement: digest support for the single mechanism from
	 * getMechanisms. The two arrays are passed together to isMechanismFeatureSupported.
	 */
	protected MechanismInfo[][] getMechanismInfos() {
		if (mechanismInfos == null) {
			MechanismInfo mi = new MechanismInfo();
			mi.setDigest(true);
			mechanismInfos = new MechanismInfo[][] { { mi } };
		}
		return mechanismInfos;
	}

	protected Mechanism[] getMechanisms() {
		if (mechanisms == null) {
			mechanisms = new Mechanism[] { mechanism };
		}
		return mechanisms;
	}

	// uses the token if it supports the mechanism, else a software delegate
    protected void initialize (){
		if ( tokenManager == null ){
			tokenManager = ((Pkcs11Provider)getProvider()).getTokenManager();
		}

		try {
			// The token path opens a digest here, so a session is held from initialization onward.
			if (isSupportedBy (tokenManager)){
				startDigest();
				delegated = false;
			} else if (Pkcs11Provider.IsSoftwareDelegationEnabled()) {
				initDelegate();
				delegated = true; 
			} else {
				throw new Pkcs11ProviderException( "Software delegation is disabled and the current token does not support: " + mechanism.toString() );
			}
		} catch (TokenException te){
			throw new Pkcs11ProviderException("Unable to initicalize PKCS#11 digest: "+te);
		}
		// Only reached on success; after a throw, initialized stays false and the next call tries
		// again.
		initialized = true;
    }

	protected void startDigest() throws TokenException {
		ensureSession();
		session.digestInit(mechanism);
		digestInitialized = true;
	}

	protected void ensureSession() throws TokenException {
		if ( session == null ){
			session = tokenManager.getSession(false);
		}
		// Authorization is requested each time a digest starts, including when the session is
		// reused.
		tokenManager.makeAuthorizedSession(session, null); 
	} 

	protected void initDelegate(){
		DelegationManager dm = null;
		// Uses the token manager's provider when one is set, and the global delegation manager
		// otherwise.
		if ( tokenManager != null ){
			dm = tokenManager.getProvider().getDelegationManager();
		}else{
			dm =Pkcs11Provider.GetGlobalDelegationManager();
		}

		String algorithm = getAlgorithm();
		delegateDigest = dm.getMessageDigest(algorithm);
		if ( delegateDigest == null ){
			throw new Pkcs11ProviderException("Unable to delegate digest for "+algorithm);
		}
	}

	public boolean isSupportedBy(TokenManager tokenManager) {
		boolean result;

		try {
			result = tokenManager.isMechanismFeatureSupported(
                    getMechanisms(), getMechanismInfos()
				);
		} catch (TokenException ignored) {
            // A token error during the capability check counts as unsupported, so initialize falls
            // back to delegation or throws.
            result = false;
        }
		return result;
	}
	
    public void setTokenManager( TokenManager tokenManager ){
    	if (tokenManager == null){
    		throw new NullPointerException( "null TokenManager" );
    	}
    	this.tokenManager = tokenManager;
		// Initializes at once if needed; an already-made token-or-delegate choice is not
		// re-evaluated.
		if (! initialized){
			initialize();
		}
    }
	
}
